/**
 * Hands the class editor to the program: MT.menu is the MainMenu that FileBrowserCanvas opens
 * .class files with.
 */
final class MenuBuilder {
    MenuBuilder(MainMenu menu) {
        // The constructor itself publishes the menu; the object is not used beyond that.
        MT.menu = menu;
    }
}

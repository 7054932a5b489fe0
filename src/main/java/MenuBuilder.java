// Placeholder until its issue is done.
final class MenuBuilder {
    MenuBuilder(MainMenu menu) {
    }
}

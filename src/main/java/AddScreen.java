// Placeholder until its issue is done.
final class AddScreen {
    AddScreen(MainMenu menu, int index) {
    }
}

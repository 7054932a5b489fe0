// Placeholder until its issue is done.
final class NewFileDialog {
    NewFileDialog() {
    }
}

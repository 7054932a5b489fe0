// Placeholder until its issue is done.
final class PasteDialog {
    PasteDialog() {
    }
}

// Placeholder until its issue is done.
final class RenameDialog {
    RenameDialog() {
    }
}

// Placeholder until its issue is done.
final class FileInfoDialog {
    FileInfoDialog() {
    }
}

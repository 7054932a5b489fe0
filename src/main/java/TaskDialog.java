// Placeholder until its issue is done.
final class TaskDialog {
    TaskDialog(int mode) {
    }
}

// Placeholder until its issue is done.
final class DeleteConfirm {
    DeleteConfirm() {
    }
}

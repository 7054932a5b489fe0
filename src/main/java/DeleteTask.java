// Placeholder until its issue is done.
final class DeleteTask {
    DeleteTask() {
    }
}

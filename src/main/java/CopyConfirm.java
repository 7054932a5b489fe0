// Placeholder until its issue is done.
final class CopyConfirm {
    CopyConfirm() {
    }
}

// Placeholder until its issue is done.
final class ArchiveOpener {
    ArchiveOpener() {
    }
}

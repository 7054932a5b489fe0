// Placeholder until its issue is done.
final class ZipOpener {
    ZipOpener() {
    }
}

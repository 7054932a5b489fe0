// Placeholder until its issue is done.
final class DataStore {
    static void init() {
    }
}

// Placeholder until its issue is done.
abstract class RecordBase {
    abstract int getType();
}

/*
 * Only the type differs from its parent, and both constructors pass the stream or the two pool
 * indices straight to it.
 */
import java.io.DataInputStream;
import java.io.IOException;

/** A Methodref constant (tag 10). */
final class MethodRecord extends RecordEntry {
    MethodRecord(DataInputStream stream) throws IOException {
        super(stream);
    }

    MethodRecord(int tag, int subIndex) {
        super(tag, subIndex);
    }

    int getType() {
        return 10;
    }
}

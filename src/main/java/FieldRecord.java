/*
 * A Fieldref constant-pool entry; RecordEntry reads or builds its body, and getType reports tag 9.
 */
import java.io.DataInputStream;
import java.io.IOException;

/** A Fieldref constant (tag 9). */
final class FieldRecord extends RecordEntry {
    FieldRecord(DataInputStream stream) throws IOException {
        super(stream);
    }

    FieldRecord(int tag, int subIndex) {
        super(tag, subIndex);
    }

    int getType() {
        return 9;
    }
}

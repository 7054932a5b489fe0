/*
 * An InterfaceMethodref constant-pool entry, built by RecordEntry from a stream or from given
 * values; getType reports tag 11.
 */
import java.io.DataInputStream;
import java.io.IOException;

/** A InterfaceMethodref constant (tag 11). */
final class InterfaceRecord extends RecordEntry {
    InterfaceRecord(DataInputStream stream) throws IOException {
        super(stream);
    }

    InterfaceRecord(int tag, int subIndex) {
        super(tag, subIndex);
    }

    int getType() {
        return 11;
    }
}

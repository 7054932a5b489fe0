/*
 * The parent keeps both pool indices, and Library.constant reads the tag as the name and the
 * sub-index as the descriptor.
 */
import java.io.DataInputStream;
import java.io.IOException;

/** A NameAndType constant (tag 12). */
final class NameTypeRecord extends RecordEntry {
    NameTypeRecord(DataInputStream stream) throws IOException {
        super(stream);
    }

    NameTypeRecord(int tag, int subIndex) {
        super(tag, subIndex);
    }

    int getType() {
        return 12;
    }
}

/*
 * Base for record entries identified by a tag and a sub-index, each read from a stream as an
 * unsigned 16-bit value or passed in directly. writeTo emits the getType byte and then both values
 * as shorts, while the stream constructor reads only the two shorts. Equality and hashing rest on
 * these values.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class RecordEntry extends RecordBase {

    private final int tag;
    private final int subIndex;
    private final int hash;

    RecordEntry(DataInputStream stream) throws IOException {
        this.tag = stream.readUnsignedShort();
        this.subIndex = stream.readUnsignedShort();
        // Computed once because every field it uses is final; multiplication binds tighter than ^,
        // so this is (31 * class hash) ^ (37 * tag) ^ (41 * subIndex).
        this.hash = 31 * this.getClass().hashCode() ^ 37 * this.tag ^ 41 * this.subIndex;
    }

    RecordEntry(int tag, int subIndex) {
        this.tag = tag;
        this.subIndex = subIndex;
        this.hash = 31 * this.getClass().hashCode() ^ 37 * this.tag ^ 41 * this.subIndex;
    }

    public final int getTag() {
        return tag;
    }

    public final int getSubIndex() {
        return subIndex;
    }

    public final void writeTo(DataOutputStream stream) throws IOException {
        stream.writeByte(getType());
        stream.writeShort(tag);
        stream.writeShort(subIndex);
    }

    public int hashCode() {
        return hash;
    }

    /**
     * Two entries are equal when getType, tag and subIndex all match; the concrete class is not
     * compared here.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof RecordEntry)) {
            return false;
        } else if (this.getType() != ((RecordEntry) other).getType()) {
            return false;
        } else {
            return this.tag == ((RecordEntry) other).tag && this.subIndex == ((RecordEntry) other).subIndex;
        }
    }
}

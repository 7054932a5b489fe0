import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A constant-pool entry other than the RecordEntry kinds: Utf8 keeps its text, the others the
 * bytes of their body as the class file has them.
 */
final class ValueRecord extends RecordBase {
    /**
     * The class-file tag of the entry; number() reads a type 3 body as a signed int.
     */
    private final int type;
    final String text;
    final byte[] body;

    ValueRecord(int type, String text, byte[] body) {
        this.type = type;
        this.text = text;
        this.body = body;
    }

    /** An entry whose body is the low size bytes of value. */
    ValueRecord(int type, long value, int size) {
        this(type, null, new byte[size]);
        for (int k = 0; k < size; k++) {
            // Big-endian, as class files keep numbers: value 0x1234 with size 2 gives {0x12,
            // 0x34}.
            body[k] = (byte) (value >> 8 * (size - 1 - k));
        }
    }

    /** The body as one number: an index for Class and String, the bits of a number. */
    long number() {
        long value = 0;
        for (int k = 0; k < body.length; k++) {
            value = value << 8 | body[k] & 255;
        }
        // Type 3 bodies sign-extend: four bytes 0xFFFFFFFF read as -1, not 4294967295.
        return type == 3 ? (int) value : value;
    }

    int index() {
        return (int) number();
    }

    public boolean equals(Object other) {
        if (!(other instanceof ValueRecord) || ((ValueRecord) other).type != type) {
            return false;
        }
        ValueRecord value = (ValueRecord) other;
        // Utf8 entries match by text, the others by number, so equal bodies match.
        return text != null ? text.equals(value.text) : value.text == null && number() == value.number();
    }

    public int hashCode() {
        return text != null ? text.hashCode() : (int) number() + type;
    }

    int getType() {
        return type;
    }

    void writeTo(DataOutputStream stream) throws IOException {
        stream.writeByte(type);
        if (text != null) {
            stream.writeUTF(text);
        } else {
            stream.write(body);
        }
    }
}

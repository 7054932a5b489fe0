import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A constant-pool entry other than the RecordEntry kinds: Utf8 keeps its text, the others the
 * bytes of their body as the class file has them.
 */
final class ValueRecord extends RecordBase {
    private final int type;
    final String text;
    final byte[] body;

    ValueRecord(int type, String text, byte[] body) {
        this.type = type;
        this.text = text;
        this.body = body;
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

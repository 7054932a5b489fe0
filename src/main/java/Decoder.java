import java.io.IOException;

// Placeholder until its issue is done.
final class Decoder {
    Decoder(byte[] data, byte flags) {
    }

    void decode(ByteBuffer buffer) throws IOException {
        throw new IOException("not done");
    }

    void encode(ByteBuffer buffer) {
    }
}

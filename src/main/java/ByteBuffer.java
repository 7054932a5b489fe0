// Placeholder until its issue is done.
final class ByteBuffer {
    ByteBuffer(int size) {
    }

    byte[] toByteArray() {
        return new byte[0];
    }
}

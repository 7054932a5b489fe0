import java.io.ByteArrayOutputStream;

/**
 * A growing byte array: Decoder.encode writes the class into it, toByteArray() hands it out.
 */
final class ByteBuffer extends ByteArrayOutputStream {
    /**
     * size is only the starting capacity; the array grows as bytes are written.
     */
    ByteBuffer(int size) {
        super(size);
    }
}

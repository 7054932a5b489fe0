import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One constant-pool entry; getType() is its tag.
 */
abstract class RecordBase {
    /**
     * ResponseReader uses 1 for UTF-8 text and 7 for a class.
     */
    abstract int getType();

    /** Writes the tag and the entry's body. */
    abstract void writeTo(DataOutputStream stream) throws IOException;
}

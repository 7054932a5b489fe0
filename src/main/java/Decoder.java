/*
 * Parses class-file bytes into header values, a constant pool of RecordBase entries, and raw byte
 * slices for each field, each method and the class attributes, then writes them back out in
 * class-file order. decode reads the array given to the constructor through a DataInputStream,
 * working out offsets from the stream's remaining count so that member and attribute spans can be
 * copied without parsing them. encode writes the same layout into a reset ByteBuffer. decode must
 * run before encode, because interfaces and attributes stay null until decode has run.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The class file model: the constant pool as RecordBase entries (slot 0 and the slot after a Long
 * or Double are null), the header values, and each field, each method and the class attributes
 * kept as their bytes.
 */
final class Decoder {
    private final byte[] data;
    /**
     * Set by decode and shared with readMembers, skipAttributes, position and slice, which all
     * read from the current stream.
     */
    private DataInputStream in;
    int minor, major, access, thisClass, superClass;
    Vector pool = new Vector();
    int[] interfaces;
    Vector fields = new Vector();
    Vector methods = new Vector();
    byte[] attributes;

    Decoder(byte[] data, byte flags) {
        this.data = data;
    }

    /** Reads the data given to the constructor; the buffer is only filled by encode. */
    void decode(ByteBuffer buffer) throws IOException {
        in = new DataInputStream(new ByteArrayInputStream(data));
        // The u4 magic number is checked before anything else is read.
        if (in.readInt() != 0xCAFEBABE) {
            throw new IOException("not a class file");
        }
        minor = in.readUnsignedShort();
        major = in.readUnsignedShort();
        int count = in.readUnsignedShort();
        // Slot 0 is held by null so that Vector indexes match constant-pool indexes; count is the
        // pool count, which is one more than the highest index.
        pool.addElement(null);
        while (pool.size() < count) {
            int tag = in.readUnsignedByte();
            RecordBase entry;
            if (tag == 9) {
                entry = new FieldRecord(in);
            } else if (tag == 10) {
                entry = new MethodRecord(in);
            } else if (tag == 11) {
                entry = new InterfaceRecord(in);
            } else if (tag == 12) {
                entry = new NameTypeRecord(in);
            } else if (tag == 1) {
                entry = new ValueRecord(tag, in.readUTF(), null);
            } else {
                // Body sizes by tag: Class, String, MethodType, Module, Package 2; MethodHandle 3;
                // Integer, Float, Dynamic, InvokeDynamic 4; Long, Double 8.
                int size = tag == 5 || tag == 6 ? 8 : tag == 15 ? 3 : tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20 ? 2 : 4;
                // Tags 1, 9, 10, 11 and 12 are handled above, so this rejects 0, 2, 13, 14 and
                // anything above 20 before any body bytes are read.
                if (tag < 3 || tag > 20 || tag == 13 || tag == 14) {
                    throw new IOException("bad constant tag " + tag + " at " + pool.size());
                }
                byte[] body = new byte[size];
                in.readFully(body);
                entry = new ValueRecord(tag, null, body);
            }
            pool.addElement(entry);
            // Long and Double take two pool slots; the extra null keeps later indexes aligned, and
            // encode skips it.
            if (tag == 5 || tag == 6) {
                pool.addElement(null);
            }
        }
        access = in.readUnsignedShort();
        thisClass = in.readUnsignedShort();
        superClass = in.readUnsignedShort();
        interfaces = new int[in.readUnsignedShort()];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = in.readUnsignedShort();
        }
        readMembers(fields);
        readMembers(methods);
        // Everything from here to the end of the attribute table becomes one slice, and that slice
        // includes its count.
        int start = position();
        skipAttributes();
        attributes = slice(start);
    }

    /** Keeps each member (flags, name, descriptor, attributes) as its bytes. */
    private void readMembers(Vector members) throws IOException {
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            int start = position();
            // The access flags, name index and descriptor index, each a u2, are kept only through
            // the slice.
            in.readFully(new byte[6]);
            skipAttributes();
            members.addElement(slice(start));
        }
    }

    private void skipAttributes() throws IOException {
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            in.readUnsignedShort();
            // The u2 name index is discarded and the u4 length gives how many body bytes to skip.
            in.readFully(new byte[in.readInt()]);
        }
    }

    private int position() throws IOException {
        // ByteArrayInputStream.available reports the bytes that remain, so data.length minus that
        // is the current offset.
        return data.length - in.available();
    }

    private byte[] slice(int start) throws IOException {
        // The slice covers start up to the current offset, so it must be taken right after the
        // span it copies has been read.
        byte[] bytes = new byte[position() - start];
        System.arraycopy(data, start, bytes, 0, bytes.length);
        return bytes;
    }

    /** Empties the buffer and writes the class into it. */
    void encode(ByteBuffer buffer) throws IOException {
        buffer.reset();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(0xCAFEBABE);
        out.writeShort(minor);
        out.writeShort(major);
        // pool.size() counts slot 0 and the null second halves of Long and Double, so it matches
        // the count decode read.
        out.writeShort(pool.size());
        for (int i = 1; i < pool.size(); i++) {
            if (pool.elementAt(i) != null) {
                ((RecordBase) pool.elementAt(i)).writeTo(out);
            }
        }
        out.writeShort(access);
        out.writeShort(thisClass);
        out.writeShort(superClass);
        out.writeShort(interfaces.length);
        for (int i = 0; i < interfaces.length; i++) {
            out.writeShort(interfaces[i]);
        }
        writeMembers(out, fields);
        writeMembers(out, methods);
        // The attributes slice already begins with its own count, so no count is written here.
        out.write(attributes);
        out.flush();
    }

    private static void writeMembers(DataOutputStream out, Vector members) throws IOException {
        out.writeShort(members.size());
        for (int i = 0; i < members.size(); i++) {
            out.write((byte[]) members.elementAt(i));
        }
    }
}

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The class open in the class editor, through Decoder: its methods (MainMenu's list) and its fields
 * (the other list). Members are kept as their class-file bytes: flags, name, descriptor, attributes.
 */
final class Library {
    Decoder decoder;
    // The method whose code was read last, and the labels ResponseReader placed in its new code.
    int lastMethod;
    Hashtable labels;

    void load(byte[] data) throws IOException {
        decoder = new Decoder(data, (byte) 0);
        decoder.decode(null);
    }

    byte[] toBytes() {
        ByteBuffer buffer = new ByteBuffer(4096);
        try {
            decoder.encode(buffer);
        } catch (IOException e) {
            // not thrown by a byte array
        }
        return buffer.toByteArray();
    }

    private byte[] method(int i) {
        return (byte[]) decoder.methods.elementAt(i);
    }

    private byte[] field(int i) {
        return (byte[]) decoder.fields.elementAt(i);
    }

    /**
     * Big-endian unsigned 16 bits, e.g. bytes 0x01 0x02 give 258.
     */
    static int u2(byte[] b, int at) {
        return (b[at] & 255) << 8 | b[at + 1] & 255;
    }

    /**
     * Big-endian 32 bits; a length with the top bit set comes out negative.
     */
    static int u4(byte[] b, int at) {
        return u2(b, at) << 16 | u2(b, at + 2);
    }

    String utf(int index) {
        return ((ValueRecord) decoder.pool.elementAt(index)).text;
    }

    int size() {
        return decoder.methods.size();
    }

    /**
     * A member's bytes hold flags at 0, the name index at 2, the descriptor index at 4, the
     * attribute count at 6, and the attributes from 8.
     */
    String getMethodName(int i) {
        return utf(u2(method(i), 2));
    }

    String getMethodDescriptor(int i) {
        return utf(u2(method(i), 4));
    }

    int getMethodFlags(int i) {
        return u2(method(i), 0);
    }

    String getFieldName(int i) {
        return utf(u2(field(i), 2));
    }

    String getFieldDescriptor(int i) {
        return utf(u2(field(i), 4));
    }

    int getFieldFlags(int i) {
        return u2(field(i), 0);
    }

    void removeMethod(int i) {
        decoder.methods.removeElementAt(i);
    }

    void removeField(int i) {
        decoder.fields.removeElementAt(i);
    }

    /** Where the Code attribute starts in a member's bytes, or -1 without one. */
    private int codeAt(byte[] m) {
        // Attributes start after flags, name, descriptor and count.
        int at = 8;
        for (int n = u2(m, 6); n > 0; n--) {
            if (utf(u2(m, at)).equals("Code")) {
                return at;
            }
            // Each attribute is a 2-byte name index and a 4-byte length, then that many bytes, so
            // the next one is 6 + length further on.
            at += 6 + u4(m, at + 2);
        }
        return -1;
    }

    int[] readCode(int i) {
        // Set even when the method has no Code attribute.
        lastMethod = i;
        byte[] m = method(i);
        int at = codeAt(m);
        if (at < 0) {
            return null;
        }
        // Inside Code: max_stack at +6, max_locals at +8, code_length at +10, and the code bytes
        // from +14.
        int[] code = new int[u4(m, at + 10)];
        for (int k = 0; k < code.length; k++) {
            code[k] = m[at + 14 + k] & 255;
        }
        return code;
    }

    Category[] getCategories(int i) {
        byte[] m = method(i);
        int at = codeAt(m);
        if (at < 0) {
            return null;
        }
        // The exception table follows the code: a count, then 8-byte rows of start, end, handler
        // and catch type.
        at += 14 + u4(m, at + 10);
        Category[] table = new Category[u2(m, at)];
        for (int k = 0; k < table.length; k++) {
            int e = at + 2 + 8 * k;
            table[k] = new Category(u2(m, e), u2(m, e + 2), u2(m, e + 4), u2(m, e + 6));
        }
        return table;
    }

    /** The name of a Class constant. */
    String getClassName(int id) {
        return utf(((ValueRecord) decoder.pool.elementAt(id)).index());
    }

    /** Where method i's code lies in the class as it would be written now. */
    int getStart(int i) {
        // The methods are written just before the class's own attributes, so walking back from
        // there over methods i..last finds where method i begins.
        int at = toBytes().length - decoder.attributes.length;
        for (int k = size() - 1; k >= i; k--) {
            at -= method(k).length;
        }
        int code = codeAt(method(i));
        // Without Code, the member's own start is returned.
        return code < 0 ? at : at + code + 14;
    }

    int getEnd(int i) {
        int code = codeAt(method(i));
        // The end is the start plus the code length; a method without Code has an empty range.
        return getStart(i) + (code < 0 ? 0 : u4(method(i), code + 10));
    }

    /**
     * Puts new code into method i: the exception table follows the labels of its old offsets
     * (rows whose labels are gone are dropped), the code's own attributes (line numbers, stack
     * maps) go, and the class is marked version 50 at most so the JVM verifies it without stack
     * maps. Null (code that did not assemble) leaves the method as it was.
     */
    void writeCode(int i, int[] code) {
        if (code == null) {
            return;
        }
        byte[] m = method(i);
        int at = codeAt(m);
        Category[] table = getCategories(i);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // No instruction grows the stack by more than two slots, so twice the count bounds its
            // depth; a local counts two slots in case it holds a long or a double.
            int stack = 0;
            // Starts from the old max_locals and only grows.
            int locals = u2(m, at + 8);
            for (int pc = 0; pc < code.length; pc += DataStore.length(code, pc)) {
                stack += 2;
                // 196 is wide, and the real opcode is the next byte.
                int op = code[pc] == 196 ? code[pc + 1] : code[pc];
                // 26..45 load and 59..78 store local 0..3 with no operand; e.g. 43 gives (43 - 26)
                // % 4 = 1.
                int local = op >= 26 && op <= 45 ? (op - 26) % 4 : op >= 59 && op <= 78 ? (op - 59) % 4 : -1;
                if (code[pc] == 196) {
                    // The wide form names the local in the next two bytes.
                    local = code[pc + 2] << 8 | code[pc + 3];
                } else if (DataStore.kinds[op] == 3 || op == 132) {
                    // Instructions of kind 3 and iinc (132) name the local in their next byte.
                    local = code[pc + 1];
                }
                // Adding 2 leaves room for a long or double at the highest slot, e.g. local 5
                // needs at least 7; -1 only asks for 1.
                locals = Math.max(locals, local + 2);
            }
            Vector rows = new Vector();
            for (int k = 0; k < table.length; k++) {
                Object start = labels.get("L" + table[k].start);
                Object end = labels.get("L" + table[k].end);
                Object handler = labels.get("L" + table[k].handler);
                if (start != null && end != null && handler != null) {
                    // Offsets are the new ones from the labels; the catch type is kept.
                    rows.addElement(new int[] {((Integer) start).intValue(), ((Integer) end).intValue(), ((Integer) handler).intValue(), table[k].id});
                }
            }
            out.write(m, 0, at);
            out.writeShort(u2(m, at));
            // 2 max_stack + 2 max_locals + 4 code_length + code + 2 table count + 8 a row + 2
            // attribute count; 5 code bytes and one row give 25.
            out.writeInt(12 + code.length + 8 * rows.size());
            // Never below the old max_stack, and capped to the u2 range.
            out.writeShort(Math.min(65535, Math.max(u2(m, at + 6), stack)));
            out.writeShort(locals);
            out.writeInt(code.length);
            for (int k = 0; k < code.length; k++) {
                out.writeByte(code[k]);
            }
            out.writeShort(rows.size());
            for (int k = 0; k < rows.size(); k++) {
                int[] row = (int[]) rows.elementAt(k);
                for (int n = 0; n < 4; n++) {
                    out.writeShort(row[n]);
                }
            }
            // Zero attributes of the code itself.
            out.writeShort(0);
            // Skips the old Code attribute and copies the member's attributes after it unchanged.
            int after = at + 6 + u4(m, at + 2);
            out.write(m, after, m.length - after);
        } catch (IOException e) {
            // not thrown by a byte array
        }
        decoder.methods.setElementAt(bytes.toByteArray(), i);
        decoder.major = Math.min(decoder.major, 50);
    }

    /**
     * Sets member i of the list to name, descriptor and flags; i at the end of the list adds a
     * member with those attributes (count first).
     */
    void setMember(Vector list, int i, String name, String desc, int flags, byte[] attributes) {
        byte[] m = i < list.size() ? (byte[]) list.elementAt(i) : null;
        // An existing member keeps everything from its attribute count on; a new one takes
        // attributes, which must begin with the count.
        byte[] rest = m == null ? attributes : new byte[m.length - 6];
        if (m != null) {
            System.arraycopy(m, 6, rest, 0, rest.length);
        }
        byte[] bytes = new byte[6 + rest.length];
        // Name and descriptor go through add, so an equal type 1 constant is reused, not added
        // twice.
        int[] head = {flags, add(new ValueRecord(1, name, null)), add(new ValueRecord(1, desc, null))};
        for (int k = 0; k < 3; k++) {
            // Each of the three head values goes in as big-endian u2.
            bytes[2 * k] = (byte) (head[k] >> 8);
            bytes[2 * k + 1] = (byte) head[k];
        }
        System.arraycopy(rest, 0, bytes, 6, rest.length);
        if (m == null) {
            // i equal to the size appends.
            list.insertElementAt(bytes, i);
        } else {
            list.setElementAt(bytes, i);
        }
    }

    /** Adds a method at i whose code returns at once (none when abstract or native). */
    void addMethod(int i, String name, String desc, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // 0x500 is abstract (0x400) or native (0x100); such a method gets no Code, only an
            // attribute count of 0.
            if ((flags & 0x500) != 0) {
                out.writeShort(0);
            } else {
                // The return type is the character after ')'.
                char type = desc.charAt(desc.indexOf(')') + 1);
                // Pushes the zero or null of the return type and returns it: return,
                // lconst_0/lreturn, fconst_0/freturn, dconst_0/dreturn, aconst_null/areturn,
                // iconst_0/ireturn.
                int[] code = type == 'V' ? new int[] {177} : type == 'J' ? new int[] {9, 173} : type == 'F' ? new int[] {11, 174}
                        : type == 'D' ? new int[] {14, 175} : type == 'L' || type == '[' ? new int[] {1, 176} : new int[] {3, 172};
                out.writeShort(1);
                out.writeShort(add(new ValueRecord(1, "Code", null)));
                // Code bytes and no exception rows or attributes.
                out.writeInt(12 + code.length);
                // Two slots hold even a long or a double.
                out.writeShort(2);
                // Argument slots, plus one for this unless the method is static (flag 8).
                out.writeShort(slots(desc) + ((flags & 8) == 0 ? 1 : 0));
                out.writeInt(code.length);
                for (int k = 0; k < code.length; k++) {
                    out.writeByte(code[k]);
                }
                // Writes the exception table count and attribute count, both 0.
                out.writeInt(0);
            }
        } catch (IOException e) {
            // not thrown by a byte array
        }
        setMember(decoder.methods, i, name, desc, flags, bytes.toByteArray());
    }

    /** The index of an equal constant, added at the end when there is none. */
    int add(RecordBase entry) {
        int index = decoder.pool.indexOf(entry);
        if (index < 0) {
            index = decoder.pool.size();
            decoder.pool.addElement(entry);
            // Long (5) and double (6) take two pool slots; the null keeps later indexes in step
            // with the class file.
            if (entry.getType() == 5 || entry.getType() == 6) {
                decoder.pool.addElement(null);
            }
        }
        return index;
    }

    /** A constant as the listing writes it. */
    String constant(int index) {
        RecordBase entry = (RecordBase) decoder.pool.elementAt(index);
        int type = entry.getType();
        // Field, method and interface method refs give a class index and a NameAndType index,
        // shown as class.name:descriptor.
        if (type >= 9 && type <= 11) {
            RecordEntry ref = (RecordEntry) entry;
            RecordEntry nat = (RecordEntry) decoder.pool.elementAt(ref.getSubIndex());
            return getClassName(ref.getTag()) + "." + utf(nat.getTag()) + ":" + utf(nat.getSubIndex());
        }
        ValueRecord value = (ValueRecord) entry;
        if (type == 7) {
            return getClassName(index);
        } else if (type == 8) {
            String text = utf(value.index());
            StringBuffer quoted = new StringBuffer("\"");
            for (int k = 0; k < text.length(); k++) {
                char c = text.charAt(k);
                // Quote, backslash, newline, CR and tab are escaped, e.g. a newline becomes
                // backslash n.
                int escape = "\"\\\n\r\t".indexOf(c);
                quoted.append(escape < 0 ? String.valueOf(c) : "\\" + "\"\\nrt".charAt(escape));
            }
            return quoted.append('"').toString();
        } else if (type == 3) {
            return String.valueOf(value.number());
        } else if (type == 4) {
            // A float is kept as its int bits.
            return Float.intBitsToFloat((int) value.number()) + "F";
        } else if (type == 5) {
            return value.number() + "L";
        } else if (type == 6) {
            return Double.longBitsToDouble(value.number()) + "D";
        }
        // Other types show only their index.
        return "#" + index;
    }

    /** The argument slots of a method descriptor. */
    static int slots(String desc) {
        int count = 0;
        // Starts past '(' and counts one slot a type, two for J and D; an array takes one slot
        // whatever its element. "(I[JLjava/lang/String;D)V" gives 1 + 1 + 1 + 2 = 5.
        for (int k = 1; desc.charAt(k) != ')'; k++) {
            char c = desc.charAt(k);
            count += c == 'J' || c == 'D' ? 2 : 1;
            while (desc.charAt(k) == '[') {
                k++;
            }
            if (desc.charAt(k) == 'L') {
                k = desc.indexOf(';', k);
            }
        }
        return count;
    }
}

/*
 * Assembles one instruction per text line into a byte buffer. Labels are recorded at their byte
 * offset, and branch fields are written as zero placeholders with a fixup. After the last line,
 * parse patches each fixup with the label's offset minus the branching instruction's start,
 * converts the bytes to unsigned ints for getResult and gives the label table to the library.
 * Constant operands become pool indexes through library.add, with nested parts such as a class's
 * UTF-8 name added first. Any RuntimeException is rethrown as an IOException naming the one-based
 * line.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Assembles the text BookTextReader writes back into code, adding the constants it names to the
 * pool when the pool has no equal one.
 */
final class ResponseReader {
    /**
     * Set only when parse fails, and holds the same text as the thrown IOException.
     */
    String error;
    private final Library library;
    private final ByteBuffer buffer = new ByteBuffer(256);
    private final DataOutputStream out = new DataOutputStream(buffer);
    private final Hashtable labels = new Hashtable();
    // Branches to fill in once every label is known: {label, line, offset of the field,
    // offset of the instruction, width}.
    private final Vector fixups = new Vector();
    /**
     * This is the line being assembled, and while patching it is the fixup's line, so an error
     * names the source line it came from.
     */
    private int line;
    private int[] result;

    ResponseReader(Library library) {
        this.library = library;
    }

    /** On success the labels go to the library, which moves the exception table with them. */
    void parse(String text) throws IOException {
        LineList lines = new LineList(text, "\n");
        try {
            for (line = 0; line < lines.size(); line++) {
                assemble(lines.get(line).trim());
            }
            byte[] bytes = buffer.toByteArray();
            for (int k = 0; k < fixups.size(); k++) {
                Object[] fixup = (Object[]) fixups.elementAt(k);
                line = ((Integer) fixup[1]).intValue();
                Integer target = (Integer) labels.get(fixup[0]);
                if (target == null) {
                    throw new IllegalArgumentException("no label " + fixup[0]);
                }
                int at = ((Integer) fixup[2]).intValue();
                int width = ((Integer) fixup[4]).intValue();
                int offset = target.intValue() - ((Integer) fixup[3]).intValue();
                for (int n = 0; n < width; n++) {
                    // Offsets are written big-endian. With width 2 and offset 300 (0x012C) the
                    // bytes become 0x01 then 0x2C. A label earlier in the code gives a negative
                    // offset, stored in two's complement.
                    bytes[at + n] = (byte) (offset >> 8 * (width - 1 - n));
                }
            }
            result = new int[bytes.length];
            for (int k = 0; k < bytes.length; k++) {
                // Masking with 255 maps signed bytes to 0..255, so byte -78 becomes 178.
                result[k] = bytes[k] & 255;
            }
            library.labels = labels;
        } catch (RuntimeException e) {
            error = "line " + (line + 1) + ": " + (e.getMessage() == null ? e.toString() : e.getMessage());
            throw new IOException(error);
        }
    }

    /** The assembled code, or null when the text did not assemble. */
    int[] getResult() {
        return result;
    }

    private void assemble(String text) throws IOException {
        // pc is where this line's bytes begin, so a label line records the position of the
        // instruction that follows it.
        int pc = buffer.size();
        if (text.length() == 0) {
            return;
        } else if (text.endsWith(":")) {
            // A label defined twice keeps only its last position.
            labels.put(text.substring(0, text.length() - 1), new Integer(pc));
            return;
        }
        int space = text.indexOf(' ');
        String name = space < 0 ? text : text.substring(0, space);
        String rest = space < 0 ? "" : text.substring(space + 1).trim();
        LineList args = new LineList(rest, " ");
        int op = DataStore.opcode(name);
        if (op < 0) {
            throw new IllegalArgumentException("unknown " + name);
        }
        int kind = DataStore.kinds[op];
        // These kinds take a pool operand. Kind 12 has a trailing number after the constant, so
        // only the text before the last space names the constant.
        if (kind == 4 || kind == 5 || kind == 9 || kind == 10 || kind == 12) {
            int index = constant(kind == 12 ? rest.substring(0, rest.lastIndexOf(' ')) : rest, op);
            if (op >= 18 && op <= 20) {
                int type = ((RecordBase) library.decoder.pool.elementAt(index)).getType();
                // For ops 18 to 20 the encoding follows the constant. Tags 5 and 6 use op 20, an
                // index above 255 uses op 19 with two index bytes, and anything else uses op 18
                // with one byte. For example, an int at index 300 is written as op 19.
                op = type == 5 || type == 6 ? 20 : index > 255 ? 19 : 18;
            }
            out.writeByte(op);
            if (op == 18) {
                out.writeByte(index);
            } else {
                out.writeShort(index);
            }
            if (kind == 9) {
                // The byte written is the slot count of the descriptor after the colon, plus one.
                out.writeByte(Library.slots(rest.substring(rest.indexOf(':') + 1)) + 1);
            }
            if (kind == 9 || kind == 10) {
                out.writeByte(0);
            }
            // Kind 10 ends with two zero bytes, one from the check above and one here.
            if (kind == 10) {
                out.writeByte(0);
            }
            if (kind == 12) {
                out.writeByte(Integer.parseInt(args.get(args.size() - 1)));
            }
            return;
        }
        out.writeByte(op);
        if (kind == 1 || kind == 3 || kind == 11) {
            out.writeByte(Integer.parseInt(rest));
        } else if (kind == 2) {
            out.writeShort(Integer.parseInt(rest));
        } else if (kind == 6 || kind == 7) {
            // Kind 6 gets a 2-byte and kind 7 a 4-byte offset, both measured from this
            // instruction's pc.
            branch(rest, pc, kind == 6 ? 2 : 4);
        } else if (kind == 8) {
            out.writeByte(Integer.parseInt(args.get(0)));
            out.writeByte(Integer.parseInt(args.get(1)));
        } else if (kind == 13 || kind == 14) {
            // Zeros are added until the buffer length is a multiple of 4, so the switch operands
            // start on a 4-byte boundary counted from the start of the code.
            while (buffer.size() % 4 != 0) {
                out.writeByte(0);
            }
            // Kind 13 text is "low default label..." and kind 14 text is "default value:label...";
            // first is the index of the default label.
            int first = kind == 13 ? 1 : 0;
            branch(args.get(first), pc, 4);
            if (kind == 13) {
                int low = Integer.parseInt(args.get(0));
                out.writeInt(low);
                // The high bound is low plus the target count minus one. For "0 d a b c" there are
                // five args, so high is 0 + 5 - 3 = 2, with three targets.
                out.writeInt(low + args.size() - 3);
            } else {
                // The pair count is every argument after the default label.
                out.writeInt(args.size() - 1);
            }
            for (int k = first + 1; k < args.size(); k++) {
                String arg = args.get(k);
                if (kind == 14) {
                    out.writeInt(Integer.parseInt(arg.substring(0, arg.indexOf(':'))));
                    arg = arg.substring(arg.indexOf(':') + 1);
                }
                branch(arg, pc, 4);
            }
        } else if (kind == 15) {
            int inner = DataStore.opcode(args.get(0));
            out.writeByte(inner);
            out.writeShort(Integer.parseInt(args.get(1)));
            // Only inner opcode 132 carries a second 16-bit operand.
            if (inner == 132) {
                out.writeShort(Integer.parseInt(args.get(2)));
            }
        }
    }

    private void branch(String label, int pc, int width) throws IOException {
        // The fixup keeps the placeholder's offset, taken before its zero bytes are written.
        fixups.addElement(new Object[] {label, new Integer(line), new Integer(buffer.size()), new Integer(pc), new Integer(width)});
        for (int n = 0; n < width; n++) {
            out.writeByte(0);
        }
    }

    private int utf8(String text) {
        return library.add(new ValueRecord(1, text, null));
    }

    private int classIndex(String name) {
        return library.add(new ValueRecord(7, utf8(name), 2));
    }

    /** The pool index of a constant written as BookTextReader writes it, for instruction op. */
    private int constant(String text, int op) {
        char first = text.charAt(0);
        int colon = text.indexOf(':');
        // "#n" names a pool index directly and adds nothing to the pool.
        if (first == '#') {
            return Integer.parseInt(text.substring(1));
        } else if (first == '"') {
            StringBuffer value = new StringBuffer();
            // The opening and closing quotes are skipped. Escaped n, r and t become newline,
            // carriage return and tab, and any other escaped character stands for itself.
            for (int k = 1; k < text.length() - 1; k++) {
                char c = text.charAt(k);
                if (c == '\\') {
                    c = text.charAt(++k);
                    int escape = "nrt".indexOf(c);
                    c = escape < 0 ? c : "\n\r\t".charAt(escape);
                }
                value.append(c);
            }
            return library.add(new ValueRecord(8, utf8(value.toString()), 2));
        } else if (op >= 178 && op <= 185 && colon > 0) {
            int dot = text.lastIndexOf('.', colon);
            int owner = classIndex(text.substring(0, dot));
            int type = library.add(new NameTypeRecord(utf8(text.substring(dot + 1, colon)), utf8(text.substring(colon + 1))));
            // Ops below 182 build a field reference, op 185 an interface method reference and the
            // rest a method reference.
            return library.add(op < 182 ? (RecordBase) new FieldRecord(owner, type) : op == 185 ? (RecordBase) new InterfaceRecord(owner, type) : new MethodRecord(owner, type));
        } else if (first == '-' || Character.isDigit(first)) {
            char last = text.charAt(text.length() - 1);
            // A trailing L, F or D selects long, float or double with the suffix dropped. Any
            // other number is parsed whole as an int, so "-5" is an int and "2.5D" a double.
            String number = text.substring(0, text.length() - 1);
            if (last == 'L') {
                return library.add(new ValueRecord(5, Long.parseLong(number), 8));
            } else if (last == 'F') {
                return library.add(new ValueRecord(4, Float.floatToIntBits(Float.parseFloat(number)), 4));
            } else if (last == 'D') {
                return library.add(new ValueRecord(6, Double.doubleToLongBits(Double.parseDouble(number)), 8));
            }
            return library.add(new ValueRecord(3, Integer.parseInt(text), 4));
        }
        // Any other text is taken as a class name.
        return classIndex(text);
    }
}

/**
 * Writes a method's code as text: one instruction a line, "L<offset>:" before each branch target
 * and each offset of the exception table, constants written out ("text", java/lang/String,
 * Owner.name:desc, 5L, 1.5F, 2.5D).
 */
final class BookTextReader {
    private final Library library;

    BookTextReader(Library library) {
        this.library = library;
    }

    String read(int[] code) {
        // The array has one extra slot because an exception range may end at code.length. A label
        // at that end offset is written after the last instruction.
        boolean[] target = new boolean[code.length + 1];
        Category[] table = library.getCategories(library.lastMethod);
        for (int k = 0; k < table.length; k++) {
            target[table[k].start] = target[table[k].end] = target[table[k].handler] = true;
        }
        // This first pass discards the text and only marks the offsets that branches and switches
        // jump to, so that the second pass can put each label before its instruction.
        for (int pc = 0; pc < code.length; pc += DataStore.length(code, pc)) {
            line(code, pc, target);
        }
        StringBuffer text = new StringBuffer();
        for (int pc = 0; pc <= code.length; pc += DataStore.length(code, pc)) {
            if (target[pc]) {
                text.append('L').append(pc).append(":\n");
            }
            // The loop also reaches pc == code.length, so that a trailing label is written before
            // it stops.
            if (pc == code.length) {
                break;
            }
            text.append(line(code, pc, null)).append('\n');
        }
        return text.toString();
    }

    private static String label(int at, boolean[] target) {
        if (target != null) {
            target[at] = true;
        }
        return "L" + at;
    }

    /** The instruction at pc as text; with target, marks the offsets it branches to. */
    private String line(int[] code, int pc, boolean[] target) {
        int op = code[pc];
        // The two bytes after the opcode form an unsigned big-endian value, or 0 when fewer than
        // two bytes remain.
        int u2 = pc + 2 < code.length ? code[pc + 1] << 8 | code[pc + 2] : 0;
        StringBuffer text = new StringBuffer(DataStore.names[op]).append(' ');
        switch (DataStore.kinds[op]) {
            case 1:
                // The operand is sign-extended, so 0xFF prints as -1.
                return text.append((byte) code[pc + 1]).toString();
            case 2:
                return text.append((short) u2).toString();
            case 3:
            case 11:
                return text.append(code[pc + 1]).toString();
            case 4:
                return text.append(library.constant(code[pc + 1])).toString();
            case 5:
            case 9:
            case 10:
                return text.append(library.constant(u2)).toString();
            case 6:
                // Branch offsets count from the opcode's own pc: at pc 10, 0xFFFA becomes (short)
                // -6 and the label is L4.
                return text.append(label(pc + (short) u2, target)).toString();
            case 7:
                return text.append(label(pc + DataStore.s4(code, pc + 1), target)).toString();
            case 8:
                return text.append(code[pc + 1]).append(' ').append((byte) code[pc + 2]).toString();
            case 12:
                return text.append(library.constant(u2)).append(' ').append(code[pc + 3]).toString();
            case 13:
            case 14: {
                // Switch operands start at the next multiple of 4 after the opcode: pc 5 gives 8,
                // and pc 8 gives 12.
                int at = pc + 4 - pc % 4;
                int low = DataStore.s4(code, at + 4);
                // For tableswitch (170), count is high - low + 1, so low 1 and high 3 give three
                // offsets at at+12, at+16 and at+20. For lookupswitch, the word at at+4 is the
                // number of 8-byte match:offset pairs.
                int count = op == 170 ? DataStore.s4(code, at + 8) - low + 1 : low;
                if (op == 170) {
                    text.append(low).append(' ');
                }
                text.append(label(pc + DataStore.s4(code, at), target));
                for (int k = 0; k < count; k++) {
                    text.append(' ');
                    if (op == 170) {
                        text.append(label(pc + DataStore.s4(code, at + 12 + 4 * k), target));
                    } else {
                        text.append(DataStore.s4(code, at + 8 + 8 * k)).append(':').append(label(pc + DataStore.s4(code, at + 12 + 8 * k), target));
                    }
                }
                return text.toString();
            }
            case 15:
                // A wide instruction names the opcode it widens and a 16-bit local index. Only
                // iinc (132) carries the extra signed 16-bit increment.
                text.append(DataStore.names[code[pc + 1]]).append(' ').append(code[pc + 2] << 8 | code[pc + 3]);
                return code[pc + 1] == 132 ? text.append(' ').append((short) (code[pc + 4] << 8 | code[pc + 5])).toString() : text.toString();
            default:
                // With no operand, trim drops the trailing space.
                return text.toString().trim();
        }
    }
}

/**
 * The opcode table of the class editor: each opcode's mnemonic and the kind of its operands.
 */
final class DataStore {
    /**
     * The index is the opcode; entries after jsr_w stay null, and that null is what ends the
     * search in opcode.
     */
    static String[] names = new String[256];
    /**
     * Each entry holds 0 to 15, read from the matching KINDS character; length uses it to size an
     * instruction.
     */
    static int[] kinds = new int[256];

    // Operand kinds, one hex digit an opcode: 0 none, 1 signed byte, 2 signed short, 3 local,
    // 4 constant u1, 5 constant u2, 6 branch s2, 7 branch s4, 8 iinc, 9 invokeinterface,
    // a invokedynamic, b newarray, c multianewarray, d tableswitch, e lookupswitch, f wide.
    private static final String KINDS = "000000000000000012455333330000000000000000000000000000"
            + "333330000000000000000000000000000000000000000000000000000000000000000000000000"
            + "80000000000000000000066666666666666663"
            + "de00000055555559a5b5005500fc6677";

    /**
     * Must run before opcode or length. The mnemonics are listed in opcode order, so a word's
     * position after splitting on spaces is its opcode.
     */
    static void init() {
        String all = "nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3 iconst_4 iconst_5 lconst_0"
                + " lconst_1 fconst_0 fconst_1 fconst_2 dconst_0 dconst_1 bipush sipush ldc ldc_w ldc2_w"
                + " iload lload fload dload aload iload_0 iload_1 iload_2 iload_3 lload_0 lload_1 lload_2"
                + " lload_3 fload_0 fload_1 fload_2 fload_3 dload_0 dload_1 dload_2 dload_3 aload_0 aload_1"
                + " aload_2 aload_3 iaload laload faload daload aaload baload caload saload istore lstore"
                + " fstore dstore astore istore_0 istore_1 istore_2 istore_3 lstore_0 lstore_1 lstore_2"
                + " lstore_3 fstore_0 fstore_1 fstore_2 fstore_3 dstore_0 dstore_1 dstore_2 dstore_3"
                + " astore_0 astore_1 astore_2 astore_3 iastore lastore fastore dastore aastore bastore"
                + " castore sastore pop pop2 dup dup_x1 dup_x2 dup2 dup2_x1 dup2_x2 swap iadd ladd fadd"
                + " dadd isub lsub fsub dsub imul lmul fmul dmul idiv ldiv fdiv ddiv irem lrem frem drem"
                + " ineg lneg fneg dneg ishl lshl ishr lshr iushr lushr iand land ior lor ixor lxor iinc"
                + " i2l i2f i2d l2i l2f l2d f2i f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl fcmpg dcmpl"
                + " dcmpg ifeq ifne iflt ifge ifgt ifle if_icmpeq if_icmpne if_icmplt if_icmpge if_icmpgt"
                + " if_icmple if_acmpeq if_acmpne goto jsr ret tableswitch lookupswitch ireturn lreturn"
                + " freturn dreturn areturn return getstatic putstatic getfield putfield invokevirtual"
                + " invokespecial invokestatic invokeinterface invokedynamic new newarray anewarray"
                + " arraylength athrow checkcast instanceof monitorenter monitorexit wide multianewarray"
                + " ifnull ifnonnull goto_w jsr_w";
        LineList words = new LineList(all, " ");
        for (int op = 0; op < words.size(); op++) {
            names[op] = words.get(op);
            // Character.digit with radix 16 turns 'a' into 10 and 'f' into 15, so each kind fits
            // in one character.
            kinds[op] = Character.digit(KINDS.charAt(op), 16);
        }
    }

    /** The opcode of a mnemonic, or -1. */
    static int opcode(String name) {
        // Before init, names[0] is null, so the loop does not run and the result is -1.
        for (int op = 0; names[op] != null; op++) {
            if (names[op].equals(name)) {
                return op;
            }
        }
        return -1;
    }

    /** The length in bytes of the instruction at pc. */
    static int length(int[] code, int pc) {
        // code holds unsigned byte values as ints, so an opcode can index kinds directly.
        int kind = kinds[code[pc]];
        if (kind == 13 || kind == 14) {
            // at is the first multiple of 4 after the opcode: pc 5 gives 8, and pc 4 also gives 8,
            // after three padding bytes.
            int at = pc + 4 - pc % 4;
            // For tableswitch, default, low and high come first, then high - low + 1 offsets: pc
            // 0, low 1, high 3 gives 4 + 12 + 12 = 28. For lookupswitch, default and npairs come
            // first, then 8 bytes for each pair: pc 1 with 2 pairs gives 3 + 8 + 16 = 27.
            return kind == 13 ? at - pc + 12 + 4 * (s4(code, at + 8) - s4(code, at + 4) + 1) : at - pc + 8 + 8 * s4(code, at + 4);
        }
        if (kind == 15) {
            // A wide iinc (opcode 132) takes 6 bytes; a wide load, store or ret takes 4.
            return code[pc + 1] == 132 ? 6 : 4;
        }
        // The length for kinds 0 to 12, indexed by kind: kind 6, a two-byte branch, gives '3',
        // meaning opcode plus two bytes.
        return "1232233535524".charAt(kind) - '0';
    }

    /**
     * Big-endian 32-bit value from four unsigned byte values; a top byte of 0xFF makes the result
     * negative.
     */
    static int s4(int[] code, int at) {
        return code[at] << 24 | code[at + 1] << 16 | code[at + 2] << 8 | code[at + 3];
    }
}

public final class StringBox {

    private boolean finished = false;
    private StringBuffer buffer;
    public String text;
    private String separator;

    public StringBox(String separator) {
        // Lower case, as the finished text is, so containsWord finds a separator with letters.
        this.separator = separator.toLowerCase();
        // The buffer starts with the separator, so every appended word ends up with a separator on
        // both sides.
        this.buffer = new StringBuffer(separator);
    }

    public final void append(String word) {
        buffer.append(word).append(separator);
    }

    public final void finish() {
        this.text = buffer.toString().toLowerCase();
        // The buffer is dropped, so finish must come after the last append and before
        // containsWord.
        this.buffer = null;
    }

    public final boolean containsWord(String word) {
        String lower = word.toLowerCase();
        // Wrapping the word in separators makes this a whole-word, case-insensitive match.
        String check = new StringBuffer().append(separator).append(lower).append(separator).toString();
        return text.indexOf(check) != -1;
    }
}

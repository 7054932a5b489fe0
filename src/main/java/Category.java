/**
 * One row of a method's exception table: the code range, the handler, and id, the caught class's
 * constant (0 catches any).
 */
final class Category {
    int start, end, handler, id;

    /**
     * Code offsets; end is exclusive and may equal the code's length.
     */
    Category(int start, int end, int handler, int id) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.id = id;
    }
}

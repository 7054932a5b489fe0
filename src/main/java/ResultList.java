// Placeholder until its issue is done.
final class ResultList extends OptionMenu {
    LineList items = new LineList();

    ResultList(String root) {
        super(root);
    }

    void add(String name) {
        items.add(name);
    }

    void show() {
    }
}

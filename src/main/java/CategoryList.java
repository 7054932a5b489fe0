// Placeholder until its issue is done.
final class CategoryList extends OptionMenu {
    CategoryList(MainMenu menu) {
        super(null);
    }
}

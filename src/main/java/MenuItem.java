/**
 * A menu node that is either a leaf carrying an index or a group carrying child items. select
 * ignores an index past the last child and leaves the children unchanged, while a negative index
 * clears every child.
 */
public final class MenuItem {

    public String label;
    public boolean isGroup;
    public MenuItem[] children;
    public int index;
    public boolean selected = false;

    public MenuItem(String label, int index) {
        this.label = label;
        this.index = index;
        this.isGroup = false;
    }

    public MenuItem(String label, MenuItem[] children) {
        this.label = label;
        this.children = children;
        this.isGroup = true;
    }

    /**
     * Selects the child at the given index and deselects all others.
     */
    public final void select(int index) {
        if (children == null || index > children.length - 1) {
            return;
        }
        for (int i = 0; i < children.length; ++i) {
            children[i].selected = (index == i);
        }
    }
}

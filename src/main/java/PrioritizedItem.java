import java.util.Vector;

public final class PrioritizedItem {

    public String name;
    public int priority;
    public int weight;

    public PrioritizedItem(String name, int priority, int weight) {
        this.name = name;
        this.priority = priority;
        this.weight = weight;
    }

    /**
     * weight is left at 0.
     */
    public PrioritizedItem(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    /**
     * Returns a list of names sorted by priority (ascending).
     * Each item is inserted before the first item whose priority is not lower,
     * so among equal priorities later items come first.
     */
    public static Vector namesByPriority(PrioritizedItem[] items) {
        int i;
        Vector sorted = new Vector();
        Vector result = new Vector();
        // items must hold at least one element; items[0] is read unconditionally.
        sorted.addElement(items[0]);

        if (items.length > 1) {
            for (i = 1; i < items.length; ++i) {
                // The size is captured before the scan. The loop breaks right after an insert, so
                // the growth never matters.
                int sortedSize = sorted.size();
                for (int j = 0; j < sortedSize; ++j) {
                    if (items[i].priority <= ((PrioritizedItem) sorted.elementAt(j)).priority) {
                        sorted.insertElementAt(items[i], j);
                        break;
                    } else if (j == sortedSize - 1) {
                        sorted.addElement(items[i]);
                    }
                }
            }
        }

        i = sorted.size();
        for (int j = 0; j < i; ++j) {
            result.addElement(((PrioritizedItem) sorted.elementAt(j)).name);
        }

        return result;
    }
}

/**
 * Stores up to 100 PathNode copies in preallocated slots, each tagged 1 while open or 2 once
 * removeAt() closes it. find() looks up a coordinate among open or closed slots, and
 * findCheapest() returns the lowest-cost open slot. count holds the open entries and size the
 * slots used; clear() zeroes both without wiping slots, since every scan stops at size.
 */
public class SlotTable {
    private int count;
    private int size;
    private byte[] states;
    private PathNode[] entries;

    public SlotTable() {
        count = 0;
        size = 0;
        states = new byte[100];
        entries = new PathNode[100];
        for (int i = 0; i < 100; i++)
            entries[i] = new PathNode();

    }

    /**
     * Copies the fields into the slot's own node, so the caller may reuse its argument; returns
     * false once all 100 slots are used.
     */
    public boolean add(PathNode pathNode) {
        if (size == entries.length) {
            return false;
        } else {
            entries[size].cost = pathNode.cost;
            entries[size].parent = pathNode.parent;
            entries[size].steps = pathNode.steps;
            entries[size].x = pathNode.x;
            entries[size].y = pathNode.y;
            states[size] = 1;
            count++;
            size++;
            return true;
        }
    }

    public void removeAt(int i) {
        states[i] = 2;
        count--;
    }

    public PathNode find(PathNode pathNode, boolean open) {
        int state = open ? 1 : 2;
        for (int j = 0; j < size; j++)
            if (states[j] == state && entries[j].x == pathNode.x && entries[j].y == pathNode.y)
                return entries[j];

        return null;
    }

    public PathNode get(int i) {
        if (i >= 0 && i < 100)
            return entries[i];
        return null;
    }

    public int findCheapest() {
        if (!hasEntries())
            return -1;
        int i = -1;
        // Returns the open entry with the smallest cost; ties keep the earliest slot.
        for (int j = 0; j < size; j++)
            if (states[j] == 1 && (i == -1 || entries[j].cost < entries[i].cost))
                i = j;

        return i;
    }

    public boolean hasEntries() {
        return count != 0;
    }

    public void clear() {
        size = 0;
        count = 0;
    }
}

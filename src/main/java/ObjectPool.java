/**
 * Keeps a static table of 99 reusable BattleUnit objects in slots 1–99, with slot 0 left null so
 * id 0 can mean none. acquire first reuses the oldest released slot if its counter has reached
 * zero, else hands out the next never-used slot, and returns null when neither is possible.
 * release sets a slot's counter to 10 and queues its id in a 100-entry ring, and tick counts
 * queued slots down and resets each one that reaches zero. reset must run first, because it
 * creates the arrays every other method reads. computeBounds fills one shared buffer with a box
 * beside a unit.
 */
public class ObjectPool {

    public static int freeHead;
    public static int lastHit;
    public static int hitCount;
    public static BattleUnit pendingActor;
    public static BattleUnit activeHook;
    public static BattleUnit[] slots;
    /**
     * Ring of released ids stored as bytes; readIndex is the oldest entry and writeIndex the next
     * position to fill.
     */
    private static byte[] slotOrder;
    /**
     * Next never-used slot; once it reaches slots.length, every slot has been handed out once.
     */
    private static int nextFree;
    private static int writeIndex;
    private static int readIndex;

    public static void reset() {
        slots = new BattleUnit[100];
        slotOrder = new byte[100];
        slots[0] = null;
        for (int i = 1; i < slots.length; i++) {
            slots[i] = new BattleUnit();
        }
        freeHead = 0;
        lastHit = 0;
        hitCount = 0;
        nextFree = 1;
        writeIndex = readIndex = 0;
        pendingActor = activeHook = null;
    }

    public static BattleUnit acquire() {
        BattleUnit selected = null;
        // Only the oldest released slot is checked. & 0xFF turns the stored byte back into a
        // non-negative id.
        if (readIndex != writeIndex && slots[slotOrder[readIndex] & 0xFF].stamina == 0) {
            selected = slots[slotOrder[readIndex] & 0xFF];
            // ticks is set to the slot id of the unit being handed out.
            selected.ticks = slotOrder[readIndex] & 0xFF;
            readIndex++;
            if (readIndex >= 100) {
                readIndex = 0;
            }
        } else if (nextFree < slots.length) {
            selected = slots[nextFree];
            selected.ticks = nextFree;
            nextFree++;
        } else {
            return null;
        }
        return selected;
    }

    public static void release(int actorId) {
        // Id 0 and out-of-range ids are ignored.
        if (actorId <= 0 || actorId >= slots.length) {
            return;
        }
        slots[actorId].stamina = 10;

        // The ring has no full check, so 100 or more pending releases overwrite the oldest
        // entries. writeIndex wraps as soon as it reaches 100, as readIndex does, so the ring is
        // empty when the two are equal.
        slotOrder[writeIndex++] = (byte) actorId;
        if (writeIndex >= 100) {
            writeIndex = 0;
        }
    }

    // Counts down the released slots in the ring buffer and resets each one whose counter reaches zero.
    public static void tick() {
        if (writeIndex == readIndex) {
            return;
        }
        // Walks from the newest entry back toward the oldest and stops at the first slot whose
        // counter is already zero. After a release, ten calls bring that slot to zero and reset
        // it.
        if (writeIndex > readIndex) {
            for (int i = writeIndex - 1; i >= readIndex && slots[slotOrder[i]].stamina > 0; i--) {
                slots[slotOrder[i]].stamina--;
                if (slots[slotOrder[i]].stamina == 0) {
                    slots[slotOrder[i]].reset();
                }
            }
        } else {
            // The ring has wrapped, so the newest part sits at 0 to writeIndex-1 and the older
            // part at readIndex to 99. Each half is walked from its top down.
            for (int i = writeIndex - 1; i >= 0 && slots[slotOrder[i]].stamina > 0; i--) {
                slots[slotOrder[i]].stamina--;
                if (slots[slotOrder[i]].stamina == 0) {
                    slots[slotOrder[i]].reset();
                }
            }
            for (int i = 99; i >= readIndex && slots[slotOrder[i]].stamina > 0; i--) {
                slots[slotOrder[i]].stamina--;
                if (slots[slotOrder[i]].stamina == 0) {
                    slots[slotOrder[i]].reset();
                }
            }
        }
    }

    public static BattleUnit getSlot(int index) {
        if (index <= 0 || index >= slots.length) {
            return null;
        }
        return slots[index];
    }
    /**
     * Shared result buffer: each computeBounds call overwrites it, so callers copy the values
     * before calling again.
     */
    private static int[] rectBuffer = new int[4];

    /**
     * Fills indices 0–3 with x, y, the extent along x and the extent along y.
     */
    public static int[] computeBounds(BattleUnit unit, int width, int height) {
        if (width == 0 || height == 0) {
            rectBuffer[0] = 0;
            rectBuffer[2] = 0;
            rectBuffer[1] = 0;
            rectBuffer[3] = 0;
            return rectBuffer;
        }
        // The box sits next to the unit's tile on its facing side, with width across the facing
        // and height away from it. Facing 0 puts it above, 1 to the right, 2 below and 3 to the
        // left.
        switch (unit.facing) {
            case 0:
                // Centering uses (width-1)>>>1, so width 3 at tileX 10 starts at 9 and covers
                // 9–11. An even width 4 also starts at 9 and covers 9–12, leaning toward higher x.
                rectBuffer[0] = unit.tileX - ((width - 1) >>> 1);
                rectBuffer[2] = width;
                rectBuffer[1] = unit.tileY - height;
                rectBuffer[3] = height;
                break;
            case 1:
                rectBuffer[0] = unit.tileX + 1;
                rectBuffer[2] = height;
                rectBuffer[1] = unit.tileY - ((width - 1) >>> 1);
                rectBuffer[3] = width;
                break;
            case 2:
                rectBuffer[0] = unit.tileX - ((width - 1) >>> 1);
                rectBuffer[2] = width;
                rectBuffer[1] = unit.tileY + 1;
                rectBuffer[3] = height;
                break;
            case 3:
                rectBuffer[0] = unit.tileX - height;
                rectBuffer[2] = height;
                rectBuffer[1] = unit.tileY - ((width - 1) >>> 1);
                rectBuffer[3] = width;
                break;
        }
        return rectBuffer;
    }
}

/**
 * Collects game events in a fixed pool of 40 reusable PackedValue slots and delivers them in one
 * batch. add fills the back buffer. flush swaps front and back, resets the count and dispatches
 * the swapped-out events in order. Events added by handlers during a flush go into the other
 * buffer and wait for the next flush. init must run before add or flush.
 */
public class RenderQueue {

    private static final int MAX_EVENTS = 40;
    private static PackedValue[] front, back;
    private static int count = 0;
    private static GameCanvas2 renderer;

    public static void init(GameCanvas2 canvas) {
        renderer = canvas;
        front = new PackedValue[MAX_EVENTS];
        back = new PackedValue[MAX_EVENTS];


        int i = 0;
        for (; i < MAX_EVENTS; i++) {
            front[i] = new PackedValue();
            back[i] = new PackedValue();
        }
    }

    public static void flush() {
        if (count == 0) {
            return;
        }


        PackedValue[] b;
        b = front;
        front = back;
        back = b;


        // count is reset before dispatching, so handlers can queue new events while the front
        // buffer is being read.
        int pending = count;
        count = 0;




        for (int i = 0; i < pending; i++) {
            dispatch(front[i]);
        }
    }

    public static void add(int packed, int tag, int index, int amount) {


        // When all slots are used, further events are dropped without notice.
        if (count < MAX_EVENTS) {
            back[count].packed = packed;
            back[count].tag = tag;
            back[count].index = index;
            back[count].count = amount;
            count++;
        }
    }

    // routes the event by its group code (the top bits of the packed value)
    private static void dispatch(PackedValue event) {
        // Every event goes to CommandChecker first; a group that matches no case reaches only
        // that.
        CommandChecker.dispatch(event);
        switch (event.getGroup()) {
            case 16777216:
                GameCanvas2.gameWorld.handleCommand(event);
                break;
            case 33554432:
                renderer.handleEvent(event);
                break;
            case 536870912:
                GameCanvas2.gameWorld.level.monsterAi.onEvent(event);
                break;
            case -2147483648:
                GameCanvas2.gameWorld.level.unitMover.handleEvent(event);
                break;
            case 134217728:
                GameCanvas2.gameWorld.view.handleEvent(event);
                break;
            case 1073741824:
                GameCanvas2.gameWorld.level.combat.handleEvent(event);
                break;
        }
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The rules that play rests on: paths around blocked tiles, the choice of a hero's skill slot, the
 * reuse of released unit slots, and a script's actions.
 */
public class RulesTest {
    // a 5x5 map, the tiles of column 2 in rows 0..wallRows-1 tagged 1
    private static PathFinder finder(int wallRows) {
        TileMap map = new TileMap(176, 208);
        map.mapWidth = 5;
        map.mapHeight = 5;
        map.tileData = new int[5][5];
        for (int y = 0; y < wallRows; y++) {
            map.tileData[y][2] = 1 << 24;
        }
        return new PathFinder(map);
    }

    @Test
    public void pathGoesRoundBlockedTilesStepByStep() {
        int[][] path = finder(4).findPath(0, 0, 4, 0, 1);
        assertEquals(12, path.length);
        int x = 0, y = 0;
        for (int i = 0; i < path.length; i++) {
            assertEquals(1, Math.abs(path[i][0] - x) + Math.abs(path[i][1] - y));
            x = path[i][0];
            y = path[i][1];
            assertTrue(x != 2 || y == 4);
        }
        assertArrayEquals(new int[] {4, 0}, path[11]);
    }

    @Test
    public void pathIgnoresTagsOutsideTheMaskAndFailsWhenWalledOff() {
        assertEquals(4, finder(5).findPath(0, 0, 4, 0, 2).length);
        assertNull(finder(5).findPath(0, 0, 4, 0, 1));
        assertEquals(2, finder(5).findPath(0, 0, 2, 0, 1).length);
    }

    @Test
    public void nextSlotSkipsEmptySlotsBothWays() {
        BattleUnit hero = new BattleUnit();
        hero.statModifiers = new byte[] {0, 3, 0, -1};
        hero.activeTarget = 1;
        ObjectPool.pendingActor = new BattleUnit();
        ObjectPool.pendingActor.follower = hero;
        if (hero.isPlayerUnit()) {
            ObjectPool.pendingActor = hero;
        }
        assertTrue(GameCanvas2.selectNextSlot(true));
        assertEquals(3, hero.activeTarget);
        assertTrue(GameCanvas2.selectNextSlot(true));
        assertEquals(1, hero.activeTarget);
        assertTrue(GameCanvas2.selectNextSlot(false));
        assertEquals(3, hero.activeTarget);
        hero.statModifiers[1] = 0;
        assertFalse(GameCanvas2.selectNextSlot(true));
        GameCanvas2.resetSlotCache();
        assertTrue(GameCanvas2.anyWeaponSet);
    }

    @Test
    public void releasedSlotIsHandedOutOnceAfterTheRingWraps() {
        ObjectPool.reset();
        BattleUnit unit = ObjectPool.acquire();
        for (int i = 0; i < 100; i++) {
            ObjectPool.release(unit.ticks);
            for (int tick = 0; tick < 10; tick++) {
                ObjectPool.tick();
            }
            assertEquals(1, (unit = ObjectPool.acquire()).ticks);
        }
        assertEquals(2, ObjectPool.acquire().ticks);
    }

    @Test
    public void scriptPairOpcodeSendsBothArguments() throws Exception {
        ActionQueue.INSTANCE.allocate();
        CommandDispatcher script = new CommandDispatcher();
        script.initStack();
        script.stack[0] = 5;
        script.stack[1] = 7;
        script.stackPointer = 2;
        script.callBuiltin(20, 2, 0);
        Field opcodes = ActionQueue.class.getDeclaredField("opcodes");
        opcodes.setAccessible(true);
        assertEquals(0x7000000 | 7 << 16 | 5, ((int[]) opcodes.get(ActionQueue.INSTANCE))[0]);
    }
}

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;

/**
 * Plays the game in MicroEmulator once TryMIDlet shows it, pressing keys through MainCanvas, and
 * records for each job "ok" or what went wrong, in the system property "game.checks" (a
 * Hashtable) that GameTest reads. It runs in the MIDlet's class loader, so it sees the game's own
 * statics.
 */
public class GameCheckMIDlet extends TryMIDlet {
    private static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4;
    private final Hashtable results = new Hashtable();
    private String job;
    private static int polls;

    public void run() {
        super.run();
        try {
            check("start");
            while (GameCanvas2.resources == null || !MainCanvas.instance.isShown()) {
                poll("shown");
            }
            expect(GameCanvas2.screenState == 0, "title screen");
            expect(Platform.getScreenWidth() == MainCanvas.instance.getWidth()
                    && Platform.getScreenHeight() == MainCanvas.instance.getHeight(), "screen size");
            expect("en".equals(LangStrings.langNames[0]) && "/font".equals(TextUtil.currentFontPath), "language");
            expect("New game".equals(GameCanvas2.getText(0)), "text table");

            check("version and demo");
            expect("1.0.0".equals(Platform.getVersion()) && !Platform.isDemoMode(), "descriptor");
            expect("http://127.0.0.1:8080/portal".equals(LangStrings.portalUrl), "link " + LangStrings.portalUrl);

            check("menus");
            press('5');
            expect(GameCanvas2.screenState == 1, "menu after a key");
            press(DOWN);
            expect(field("menuIndex").equals(1), "down");
            press(UP);
            press(UP);
            expect(field("menuIndex").equals(3), "up wraps");
            press(DOWN);
            press('*');
            expect(GameCanvas2.screenState == 1 && field("menuIndex").equals(0), "* ignored");

            check("new game");
            press(FIRE);
            expect(GameCanvas2.screenState == 2, "play screen");
            expect(GameCanvas2.gameWorld.view.tileImages[0] != null && MapViewport.buffer != null, "map drawn");
            expect(ObjectPool.slots[4] != null && ObjectPool.slots[4].unitType == 29, "units loaded");

            check("save");
            expect(Platform.readRecord(0)[0] == 0, "level saved");

            check("play");
            press(RIGHT);
            expect(GameCanvas2.screenState == 2, "frames run");
            // behind the check no unit counts as a player unit, and a hero has no follower
            RenderQueue.add(16777218, 0, ObjectPool.pendingActor.ticks, 0);
            frames();
            expect(GameCanvas2.screenState == 2, "aim with no follower ignored");

            check("map");
            expect(MapViewport.layerWidths[0] == 16 && MapViewport.layerTileImages[0][0] != null, "layer built");
            expect(MapViewport.activeRegion == -1 && MapViewport.tileOnlyMode, "outside the region at the start");
            ObjectPool.pendingActor.tileX = 15;
            while (MapViewport.activeRegion != 0) {
                poll("entered as the view follows the hero");
            }
            MapViewport.needsRedraw = true;
            while (MapViewport.needsRedraw) {
                poll("redrawn");
            }
            expect(MapViewport.activeRegion == 0 && !MapViewport.tileOnlyMode, "region drawn");
            ObjectPool.pendingActor.tileX = 0;
            while (MapViewport.activeRegion != -1 || !MapViewport.tileOnlyMode) {
                poll("left as the view follows back");
            }

            check("dialog");
            GameCanvas2.openDialog(0, "Title", "Some text", -1, -1);
            expect(field("dialogText") != null, "open");
            press('5');
            expect(field("dialogText") == null, "closed by a key");
            expect(TextRenderer.wrapText(0, "One^Two", 200).length == 2, "^ breaks a line");
            expect(TextRenderer.wrapText(0, "word word word word word word word", 40).length > 2, "wrapped");

            check("sound");
            GameCanvas2.queueSound((byte) 3, (byte) 1);
            frames();
            expect(((Object[]) field("sounds"))[3] != null, "player made");
            GameCanvas2.vibrate(10);

            check("level end");
            RenderQueue.add(33554434, 0, 0, 0);
            frames();
            expect(GameCanvas2.screenState == 3, "message");
            press('5');
            expect(GameCanvas2.screenState == 1, "back to the menu, no next level");

            check("continue");
            press(DOWN);
            press(FIRE);
            expect(GameCanvas2.screenState == 2 && GameCanvas2.currentMapIndex == 0, "level loaded again");

            check("game over");
            RenderQueue.add(33554433, 0, 0, 0);
            frames();
            expect(GameCanvas2.screenState == 3 && "Game over".equals(field("message")), "message");
            press('5');

            check("pause");
            PlatformMIDlet.display.setCurrent(new Form(""));
            while (MainCanvas.instance.isShown()) {
                poll("hidden");
            }
            MapViewport.needsRedraw = false;
            PlatformMIDlet.display.setCurrent(PlatformMIDlet.canvas);
            while (!MapViewport.needsRedraw) {
                poll("redrawn on resume");
            }

            check("link and exit");
            press(DOWN);
            expect(field("menuIndex").equals(2), "more games");
            MainCanvas.instance.keyPressed(FIRE);
            loop().join(10000);
            expect(!loop().isAlive(), "loop ended");
            results.put(job, "ok");
        } catch (Throwable e) {
            results.put(job, e.toString());
        }
        System.getProperties().put("game.checks", results);
    }

    private void check(String name) {
        if (job != null) {
            results.put(job, "ok");
        }
        job = name;
        polls = 0;
    }

    private static void expect(boolean condition, String what) {
        if (!condition) {
            throw new IllegalStateException(what);
        }
    }

    private static void poll(String what) {
        expect(++polls < 500, what);
        Platform.sleep(20);
    }

    // The second frame takes what was given before.
    private static void frames() {
        for (int end = GameCanvas2.blinkCounter + 2; GameCanvas2.blinkCounter < end;) {
            poll("no frames");
        }
    }

    private static void press(int key) {
        MainCanvas.instance.keyPressed(key);
        MainCanvas.instance.keyReleased(key);
        frames();
    }

    private static Object field(String name) throws Exception {
        Field field = GameCanvas2.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Thread loop() throws Exception {
        Field field = MainCanvas.class.getDeclaredField("thread");
        field.setAccessible(true);
        return (Thread) field.get(null);
    }
}

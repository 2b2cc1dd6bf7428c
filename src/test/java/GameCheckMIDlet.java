import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Plays the game in MicroEmulator as TryMIDlet starts it, pressing keys through MainCanvas, and
 * records for each job "ok" or what went wrong, in the system property "game.checks" (a
 * Hashtable) that GameTest reads. It runs in the MIDlet's class loader, so it sees the game's own
 * statics.
 */
public class GameCheckMIDlet extends TryMIDlet implements Runnable {
    private static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4, STAR = '*';
    private final Hashtable results = new Hashtable();
    private String job;

    protected void startApp() throws MIDletStateChangeException {
        super.startApp();
        new Thread(this).start();
    }

    public void run() {
        try {
            check("start");
            while (GameCanvas2.resources == null || MainCanvas.suspended) {
                Platform.sleep(50);
            }
            Platform.sleep(300);
            expect(GameCanvas2.screenState == 0, "title screen");
            expect("en".equals(LangStrings.langNames[0]) && "/font".equals(TextUtil.currentFontPath), "language");
            expect("New game".equals(GameCanvas2.getText(0)), "text table");

            check("version and demo");
            expect("1.0.0".equals(Platform.getVersion()) && !Platform.isDemoMode(), "descriptor");
            expect("http://127.0.0.1:8080/portal".equals(LangStrings.portalUrl), "link " + LangStrings.portalUrl);

            check("menus");
            press('5');
            expect(GameCanvas2.screenState == 1, "menu after a key");
            press(DOWN);
            expect(((Integer) field("menuIndex")).intValue() == 1, "down");
            press(UP);
            press(UP);
            expect(((Integer) field("menuIndex")).intValue() == 3, "up wraps");
            press(DOWN);
            press(STAR);
            expect(GameCanvas2.screenState == 1 && ((Integer) field("menuIndex")).intValue() == 0, "* ignored");

            check("new game");
            press(FIRE);
            expect(GameCanvas2.screenState == 2, "play screen");
            expect(GameCanvas2.gameWorld.view.tileImages[0] != null && MapViewport.buffer != null, "map drawn");
            expect(ObjectPool.slots[4] != null && ObjectPool.slots[4].unitType == 29, "units loaded");

            check("save");
            expect(Platform.readRecord(0)[0] == 0, "level saved");

            check("play");
            int frames = GameCanvas2.blinkCounter;
            press(RIGHT);
            expect(GameCanvas2.blinkCounter > frames && GameCanvas2.screenState == 2, "frames run");

            check("dialog");
            GameCanvas2.openDialog(0, "Title", "Some text", -1, -1);
            expect(field("dialogText") != null, "open");
            press('5');
            expect(field("dialogText") == null, "closed by a key");
            expect(TextRenderer.wrapText("One^Two", 200).length == 2, "^ breaks a line");
            expect(TextRenderer.wrapText("word word word word word word word", 40).length > 2, "wrapped");

            check("sound");
            GameCanvas2.queueSound((byte) 3, (byte) 1);
            Platform.sleep(300);
            expect(((Object[]) field("sounds"))[3] != null, "player made");
            GameCanvas2.vibrate(10);

            check("level end");
            RenderQueue.add(33554434, 0, 0, 0);
            Platform.sleep(300);
            expect(GameCanvas2.screenState == 3, "message");
            press('5');
            expect(GameCanvas2.screenState == 1, "back to the menu, no next level");

            check("continue");
            press(DOWN);
            press(FIRE);
            expect(GameCanvas2.screenState == 2 && GameCanvas2.currentMapIndex == 0, "level loaded again");

            check("game over");
            RenderQueue.add(33554433, 0, 0, 0);
            Platform.sleep(300);
            expect(GameCanvas2.screenState == 3 && "Game over".equals(field("message")), "message");
            press('5');

            check("pause");
            PlatformMIDlet.display.setCurrent(new Form(""));
            Platform.sleep(300);
            expect(!MainCanvas.instance.isShown(), "hidden");
            MapViewport.needsRedraw = false;
            PlatformMIDlet.display.setCurrent(PlatformMIDlet.canvas);
            Platform.sleep(500);
            expect(MapViewport.needsRedraw, "redrawn on resume");

            check("link and exit");
            press(DOWN);
            press(DOWN);
            press(FIRE);
            Platform.sleep(1000);
            expect(MainCanvas.game != null && !threadAlive(), "loop ended");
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
    }

    private static void expect(boolean condition, String what) {
        if (!condition) {
            throw new IllegalStateException(what);
        }
    }

    private static void press(int key) {
        MainCanvas.instance.keyPressed(key);
        Platform.sleep(150);
        MainCanvas.instance.keyReleased(key);
        Platform.sleep(150);
    }

    private static Object field(String name) throws Exception {
        Field field = GameCanvas2.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static boolean threadAlive() throws Exception {
        Field field = MainCanvas.class.getDeclaredField("thread");
        field.setAccessible(true);
        return ((Thread) field.get(null)).isAlive();
    }
}

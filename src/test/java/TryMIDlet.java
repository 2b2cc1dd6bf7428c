import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Tries the game behind GameCanvas's start-up check: MicroEmulator starts this MIDlet, which makes
 * the game's own PlatformMIDlet and starts it as a later start does (startApp after the first,
 * which goes through initDisplay). GameCanvas's check is not run and stays in force: its guards,
 * clock and sounds answer as they do when it has not passed. GameCanvas only gets the MIDlet
 * that its constructor (the check) would have kept, since MainCanvas asks it for the display.
 * MainCanvas sets its canvas current once more when the check has not run, and MicroEmulator ends
 * that with a hideNotify, which suspends the first screen: the try then brings the canvas back
 * to the front, as a phone does after a call.
 */
public class TryMIDlet extends MIDlet implements Runnable {
    private PlatformMIDlet game;

    protected void startApp() throws MIDletStateChangeException {
        if (game == null) {
            game = new PlatformMIDlet();
            try {
                Field midlet = GameCanvas.class.getDeclaredField("midlet");
                midlet.setAccessible(true);
                midlet.set(null, game);
            } catch (Exception e) {
                throw new MIDletStateChangeException(e.toString());
            }
            PlatformMIDlet.startCount = 1;
        }
        game.startApp();
        new Thread(this).start();
    }

    public void run() {
        while (MainCanvas.game == null) {
            Platform.sleep(100);
        }
        PlatformMIDlet.display.setCurrent(new Form(""));
        while (MainCanvas.instance.isShown()) {
            Platform.sleep(20);
        }
        PlatformMIDlet.display.setCurrent(PlatformMIDlet.canvas);
    }

    protected void pauseApp() {
        game.pauseApp();
    }

    protected void destroyApp(boolean unconditional) {
        game.destroyApp(unconditional);
    }
}

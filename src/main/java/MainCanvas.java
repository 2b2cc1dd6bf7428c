/*
 * Drives the game from its own thread: run() repaints a splash image every 100 ms until a key
 * press or the paint count ends it. gameLoop() then makes this canvas current, creates a
 * GameCanvas2 and calls its tick() until stopThread() sets stopFlag, after which the MIDlet is
 * destroyed. showNotify() and hideNotify() set the suspended, shown and pauseRequested flags that
 * the loop reads. Game drawing happens only in paint() while a repaintAndWait() request is
 * pending, and keys reach the game as codes from mapKey().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements Runnable {
    public static MainCanvas instance;
    /**
     * Written by stopThread() and polled by the game thread, hence volatile; the value 1 ends
     * gameLoop().
     */
    private static volatile int stopFlag = 0;
    private static Thread thread;
    public static int screenWidth;
    public static int screenHeight;
    private boolean visible;
    private volatile boolean shown;
    public volatile boolean pauseRequested;
    public static Scene game;
    /**
     * While true, the splash loop does not repaint and the game loop neither pauses nor ticks.
     */
    public static volatile boolean suspended = false;
    public int lastKey;
    private static volatile boolean repaintPending = false;
    public static Image splashImage = null;
    public static boolean splashShowing = true;
    /**
     * Counts down once per splash paint, and the splash ends when it drops below 0, which happens
     * after 11 paints.
     */
    public static int splashFrames = 10;

    public MainCanvas() {
        lastKey = -1000;
        instance = this;
    }

    public void startThread() {
        stopFlag = 0;
        thread = new Thread(this);
        thread.start();
    }

    public void stopThread() {
        stopFlag = 1;
        ChainedTask.runAll();
    }

    public void showNotify() {
        if (splashShowing) {
            suspended = false;
            return;
        }
        // With screenState 0, showing again clears suspended and restarts introStartTime from
        // GameCanvas.getTime().
        if (GameCanvas2.screenState == 0) {
            suspended = false;
            GameCanvas2.introStartTime = GameCanvas.getTime();
        }
        visible = true;
        shown = true;
    }

    public void hideNotify() {
        if (splashShowing) {
            suspended = true;
            return;
        }
        if (GameCanvas2.screenState == 0) {
            suspended = true;
        }
        visible = false;
        // The game thread picks this up on its next pass and calls game.onHide().
        pauseRequested = true;
        shown = false;
        ChainedTask.runAll();
    }

    public void run() {
        do {
            if (!splashShowing)
                break;
            if (!suspended) {
                repaint();
                try {
                    Thread.sleep(100L);
                }
                catch (Exception exception) {
                }
            }
        } while (true);
        // Any exception from the game loop is swallowed so that notifyDestroyed() is still
        // reached.
        try {
            gameLoop();
        }
        catch (Exception exception) {
        }
        PlatformMIDlet.instance.notifyDestroyed();
    }

    private void gameLoop() {
        if (GameCanvas.getCurrentDisplayable() != this)
            PlatformMIDlet.display.setCurrent(this);
        screenWidth = getWidth();
        screenHeight = getHeight();
        Platform.initFonts();
        game = new GameCanvas2();
        game.start();
        while (stopFlag != 1) {
            if (!suspended) {
                handlePause();
                game.tick();
            }
        }

        game.stop();
    }

    private void handlePause() {
        if (pauseRequested) {
            game.onHide();
            // Waits in 100 ms steps until shown is true. If another hide sets pauseRequested again
            // meanwhile, the outer loop repeats the wait, and onShow() runs once at the end.
            while (pauseRequested) {
                pauseRequested = false;
                do {
                    Platform.sleep(100);
                    if (shown) {
                        break;
                    }
                } while (true);
            }
            game.onShow();
        }
    }

    public void keyPressed(int keyCode) {
        if (splashShowing) {
            // The first key during the splash only ends it and is not passed to the game.
            splashShowing = false;
            return;
        }
        // These four codes are dropped before they reach lastKey or the game.
        switch (keyCode) {
            case -50:
            case -12:
            case -10:
            case -8:
                return;

            default:
                lastKey = keyCode;
                break;
        }
        if (game != null) {
            game.keyPressed(mapKey(keyCode));
            return;
        }
    }

    public void keyReleased(int keyCode) {
        if (splashShowing)
            return;
        switch (keyCode) {
            case -50:
            case -12:
            case -10:
            case -8:
                return;

            default:
                if (game != null) {
                    game.keyReleased(mapKey(keyCode));
                    return;
                }
        }
    }

    /**
     * Digit keys map to 1 to 10, e.g. KEY_NUM5 (53) gives 1 + (53 - 48) = 6. Star and pound give
     * 11 and 12, the listed negative codes give 13 to 20, and any other key gives -1.
     */
    public static int mapKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return 1 + (keyCode - KEY_NUM0);

            case KEY_STAR:
                return 11;

            case KEY_POUND:
                return 12;

            case -8:
                return 13;

            case -7:
                return 15;

            case -6:
                return 14;

            case -5:
                return 16;

            case -4:
                return 20;

            case -3:
                return 19;

            case -2:
                return 18;

            case -1:
                return 17;
        }
        return -1;
    }

    public synchronized void paint(Graphics g) {
        if (splashShowing) {
            if (splashImage == null) {
                try {
                    splashImage = Image.createImage("/cmcc.png");
                }
                catch (Exception exception) {
                }
            }
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            // The image is anchored at its top edge, so it is vertically centred
            // by subtracting half its height.
            g.drawImage(splashImage, getWidth()>>1, (getHeight()>>1) - (splashImage.getHeight()>>1), Graphics.HCENTER | Graphics.TOP);
            splashFrames--;
            if (splashFrames < 0)
                splashShowing = false;
            return;
        }
        // After the splash, a loaded splash image is still painted as the background before the
        // game.
        if (splashImage != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(splashImage, getWidth()>>1, (getHeight()>>1) - (splashImage.getHeight()>>1), Graphics.HCENTER | Graphics.TOP);
        }
        if (GameCanvas2.screenState == -2)
            return;
        // System-initiated repaints stop here; only a repaintAndWait() request reaches
        // game.draw().
        if (!repaintPending)
            return;
        Platform.graphics = g;
        Platform.painter.graphics = g;
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            // Resets any translation left on g, so the game draws from the canvas origin.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            game.draw();
        }
        catch (Exception exception) {
        }
        // Cleared even when draw() throws, so repaintAndWait() does not wait forever.
        repaintPending = false;
    }

    public static void repaintAndWait() {
        repaintPending = true;
        instance.repaint();
        // serviceRepaints() normally blocks until paint() has run, and the 10 ms poll also waits
        // until paint() clears the flag.
        instance.serviceRepaints();
        while (repaintPending)
            Platform.sleep(10);
    }

    public void sizeChanged(int width, int height) {
        if (game != null)
            game.sizeChanged(width, height);
    }
}

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the game, played once in MicroEmulator (headless) by GameCheckMIDlet behind the
 * start-up check.
 */
public class GameTest {
    private static Hashtable results;

    @BeforeClass
    public static void playTheGame() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclasspath",
                "target/classes:target/test-classes", "--propertiesjad", "target/classes/game.jad",
                "GameCheckMIDlet"});
        for (int i = 0; i < 600 && results == null; i++) {
            Thread.sleep(100);
            results = (Hashtable) System.getProperties().get("game.checks");
        }
    }

    private static void job(String name) {
        Object result = results == null ? null : results.get(name);
        assertEquals(name, "ok", result == null ? "not reached" : result);
    }

    @Test public void start() { job("start"); }
    @Test public void versionAndDemo() { job("version and demo"); }
    @Test public void menus() { job("menus"); }
    @Test public void newGame() { job("new game"); }
    @Test public void save() { job("save"); }
    @Test public void play() { job("play"); }
    @Test public void map() { job("map"); }
    @Test public void dialog() { job("dialog"); }
    @Test public void sound() { job("sound"); }
    @Test public void levelEnd() { job("level end"); }
    @Test public void continueGame() { job("continue"); }
    @Test public void gameOver() { job("game over"); }
    @Test public void pause() { job("pause"); }
    @Test public void linkAndExit() { job("link and exit"); }
}

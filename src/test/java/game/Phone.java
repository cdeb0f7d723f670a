package game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Headless;

import unnamed.GameCanvas;
import unnamed.SoundPlayer;

/**
 * Runs DOGMIDlet in MicroEmulator's Headless device inside the test JVM (one MIDlet per JVM) and
 * sends keys to its canvas as the device does.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    private Phone() {
    }

    /** Starts the MIDlet with extra emulator arguments and waits for the sound question. */
    public static GameCanvas start(String... extra) {
        List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system", "--resizableDevice", "240", "320"));
        args.addAll(Arrays.asList(extra));
        args.add("game.DOGMIDlet");
        Headless.main(args.toArray(new String[0]));
        waitFor("intro", () -> DOGMIDlet.game != null && DOGMIDlet.game.intro.step == 24);
        return DOGMIDlet.game;
    }

    /** Starts, answers the sound question and waits for the title. */
    public static GameCanvas title(int answer, String... extra) {
        GameCanvas game = start(extra);
        press(answer);
        waitState(101);
        return game;
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    public static void waitState(int state) {
        waitFor("state " + state + " (now " + GameCanvas.state + ")", () -> GameCanvas.state == state);
    }

    /** Waits for n passes of the game loop. */
    public static void frames(int n) {
        int until = GameCanvas.tick + n;
        waitFor(n + " frames", () -> GameCanvas.tick >= until);
    }

    /** A press, handled by the loop, then its release. */
    public static void press(int key) {
        hold(key);
        release(key);
    }

    public static void hold(int key) {
        DOGMIDlet.game.keyPressed(key);
        waitFor("key " + key, () -> !DOGMIDlet.game.keyPending);
        frames(1);
    }

    public static void release(int key) {
        DOGMIDlet.game.keyReleased(key);
        frames(2);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static SoundPlayer sound() {
        return (SoundPlayer) field(GameCanvas.class, null, "soundPlayer");
    }
}

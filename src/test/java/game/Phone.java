package game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import unnamed.GameCanvas;
import unnamed.SoundPlayer;

/**
 * Runs DOGMIDlet in MicroEmulator's Headless device inside the test JVM (one MIDlet per JVM) and
 * sends keys to its canvas as the device does.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, NUM4 = 52, NUM8 = 56;

    private Phone() {
    }

    /** Starts the MIDlet with extra emulator arguments and waits for the sound question. */
    public static GameCanvas start(String... extra) {
        return start(null, extra);
    }

    /**
     * Does what Headless.main does, storing the given DOG record (when not null) in the memory
     * record store before the MIDlet is made.
     */
    public static GameCanvas start(byte[] save, String... extra) {
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320"));
        args.addAll(Arrays.asList(extra));
        args.add("game.DOGMIDlet");
        Common emulator = (Common) field(Headless.class, new Headless(), "emulator");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (save != null) {
            try {
                RecordStore store = emulator.getRecordStoreManager().openRecordStore("DOG", true);
                store.addRecord(save, 0, save.length);
                store.closeRecordStore();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        emulator.initMIDlet(true);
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

    /**
     * From the title, opens the level (five stars first for levels past 1), closes the level's
     * opening dialog and waits for the start overlay to unlock input.
     */
    public static GameCanvas play(GameCanvas game, int level) {
        for (int k = 0; level > 1 && k < 5; ++k) {
            press(STAR);
        }
        press(FIRE);
        waitState(110);
        for (int k = 1; k < level; ++k) {
            press(DOWN);
        }
        press(FIRE);
        waitState(109);
        press(FIRE);
        waitState(14);
        closeDialog();
        waitFor("start overlay", () -> !GameCanvas.inputLocked);
        return game;
    }

    public static void closeDialog() {
        while (GameCanvas.state == 14) {
            press(SOFT_RIGHT);
        }
        assertTrue(GameCanvas.state == 11);
    }

    /** Holds a key for n loop passes, then lets go. */
    public static void walk(int key, int n) {
        hold(key);
        frames(n);
        release(key);
    }

    /** Puts the hero at a map point (multiples of 16) through the restart that run() does on needsInit. */
    public static void teleport(int x, int y, int direction) {
        GameCanvas.savedX = x;
        GameCanvas.savedY = y;
        GameCanvas.savedDir = (byte) direction;
        GameCanvas.needsInit = true;
        waitFor("restart", () -> !GameCanvas.needsInit);
        frames(1);
    }

    /** The level's sprites of one type, in spawn order. */
    public static java.util.List<unnamed.ActorSprite> sprites(int type) {
        java.util.List<unnamed.ActorSprite> found = new ArrayList<unnamed.ActorSprite>();
        for (int k = 4; k < GameCanvas.spriteCount; ++k) {
            if (GameCanvas.sprites[k].type == type) {
                found.add(GameCanvas.sprites[k]);
            }
        }
        return found;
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
        waitFor(n + " frames", () -> GameCanvas.tick >= until || DOGMIDlet.instance == null);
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

    /** Writes a JAD that sets URL_ECAP_GMG and returns the emulator arguments that read it. */
    public static String[] urlJad(String url) {
        try {
            java.io.File jad = java.io.File.createTempFile("dog", ".jad");
            jad.deleteOnExit();
            java.nio.file.Files.write(jad.toPath(), ("URL_ECAP_GMG: " + url + "\n").getBytes("UTF-8"));
            return new String[] {"--propertiesjad", jad.getPath()};
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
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

    /** The state of the canvas's music Player: 400 while it plays. */
    public static int musicState() {
        return ((SoundPlayer) field(GameCanvas.class, null, "soundPlayer")).player.getState();
    }

    /** Collects the URLs that the MIDlet hands to platformRequest from now on. */
    public static List<String> platformRequests() {
        List<String> messages = new java.util.concurrent.CopyOnWriteArrayList<String>();
        org.microemu.app.ui.Message.addListener((level, title, text, throwable) -> messages.add(text));
        return messages;
    }
}

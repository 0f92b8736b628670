import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Runs the MIDlet once per test JVM in MicroEmulator's headless mode, as the phone does, and
// reads and steers the running game.
final class Emulator {

    static long introSkipMillis;

    static synchronized void start() {
        if (gameMidlet.gameCanvas != null) return;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "gameMidlet"});
        await("the intro", () -> gameMidlet.gameCanvas != null && gameMidlet.gameCanvas.introFrame > 0);
        long pressed = System.currentTimeMillis();
        gameMidlet.gameCanvas.keyPressed(50);
        await("the main menu", () -> gameMidlet.gameCanvas.introDone);
        introSkipMillis = System.currentTimeMillis() - pressed;
    }

    static GameCanvas menu() {
        return gameMidlet.gameCanvas;
    }

    static StageCanvas stage() {
        return gameMidlet.stageScreen;
    }

    // The main menu with no saved progress.
    static GameCanvas showMenu() {
        start();
        menu().maxStage = 0;
        menu().showMenu();
        settle();
        return menu();
    }

    // Start on the main menu, then wait for play.
    static StageCanvas play() {
        showMenu().keyPressed(-6);
        settle();
        await("play", () -> stage().gameState == 1);
        return stage();
    }

    // Puts the player at rest somewhere while the game is paused by its own pause key.
    static void place(int x, int y) {
        stage().keyPressed(-6);
        // Let the tick that was running end before the fields are set.
        sleep(60);
        set(stage(), "playerX", x);
        set(stage(), "playerY", y);
        set(stage(), "velocityX", 0);
        set(stage(), "fallTicks", 0);
        set(stage(), "attackTimer", -1);
        set(stage(), "jumpStep", 10);
        stage().keyPressed(-6);
    }

    // Waits for the game loop to run n more gameplay ticks.
    static void ticks(int n) {
        int end = (int) get(stage(), "tick") + n;
        await(n + " ticks", () -> (int) get(stage(), "tick") >= end);
    }

    // Waits for the host to handle its queued events. A screen change queues the old screen's
    // hideNotify behind it, hence two rounds.
    static void settle() {
        for (int round = 0; round < 2; round++) {
            AtomicBoolean done = new AtomicBoolean();
            gameMidlet.display.callSerially(() -> done.set(true));
            await("the host's events", done::get);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            sleep(2);
        }
    }

    // A paint into a mutable 240x320 image, as RGB values row by row.
    static int[] screen(Consumer<Graphics> paint) {
        Image image = Image.createImage(240, 320);
        paint.accept(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    static int pixel(Consumer<Graphics> paint, int x, int y) {
        return screen(paint)[y * 240 + x];
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int[][] array(Object target, String name) {
        return (int[][]) get(target, name);
    }

    private static Field field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

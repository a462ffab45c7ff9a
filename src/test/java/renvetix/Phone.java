package renvetix;

import static org.junit.Assert.fail;

import game.AppController;
import game.MenuScreen;
import game.SplashScreen;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet in MicroEmulator without a window, started as Headless starts it (the
 * record store in memory), driven with the key codes the phone delivers, and read back.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet on a new, empty record store. */
    static void launch() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "renvetix.Renvetix"});
    }

    /** Starts the MIDlet on a new, empty record store and skips the title with a key. */
    static void start() {
        launch();
        skipTitle();
    }

    /** Starts the MIDlet again on the same record store, as the phone does after it was closed. */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        skipTitle();
    }

    private static void skipTitle() {
        waitFor("the title", () -> scene() instanceof SplashScreen);
        press('0');
        waitForMenu();
    }

    static void waitForMenu() {
        waitFor("the menu", () -> scene() instanceof MenuScreen);
    }

    /** The right soft key, back to the menu. */
    static void backToMenu() {
        press(RIGHT_SOFT);
        waitForMenu();
    }

    /** The quit prompt of a level, answered Yes: the game is saved and the menu shows. */
    static void quitWithYes() {
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitForMenu();
    }

    /** Ends the MIDlet the way the Exit entry does, once no level is half loaded. */
    static void stop() {
        if (!(MIDletBridge.getCurrentMIDlet() instanceof Renvetix)) {
            return;
        }
        if (scene() instanceof GameLevel) {
            GameLevel level = (GameLevel) scene();
            waitFor("loading to end", () -> !level.showingLoading);
        }
        AppController.instance.navigate(AppController.actionExit);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then waits until the scene's update has taken it. */
    static void press(int keyCode) {
        Object scene = scene();
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        delivered();
        waitFor("key " + keyCode + " handled", () -> !flag(scene, "leftPressed")
                && !flag(scene, "rightPressed") && !flag(scene, "firePressed"));
    }

    static void hold(int keyCode) {
        display().keyPressed(keyCode);
        delivered();
    }

    static void release(int keyCode) {
        display().keyReleased(keyCode);
        delivered();
    }

    /** Waits until the phone has handed the scene every key event sent so far. */
    private static void delivered() {
        boolean[] ran = {false};
        display().getDisplay().callSerially(() -> ran[0] = true);
        waitFor("the key events", () -> ran[0]);
    }

    static Object scene() {
        return AppController.canvas == null ? null : get(AppController.canvas, "screen");
    }

    static MainGamelet gamelet() {
        return (MainGamelet) AppController.instance;
    }

    static String record(int id) {
        return new String(gamelet().store.getRecord(id));
    }

    /** Opens the menu entry at index (0 is the first shown) and waits for a scene of that type. */
    static Object open(int index, Class sceneType) {
        MenuScreen menu = (MenuScreen) scene();
        while (((Integer) get(menu, "selectedIndex")).intValue() != index) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor(sceneType.getName(), () -> sceneType.isInstance(scene()));
        return scene();
    }

    /** Opens New game and waits until level 1 has loaded. */
    static GameLevel newGame() {
        GameLevel level = (GameLevel) open(0, GameLevel.class);
        waitLoaded(level);
        return level;
    }

    static void waitLoaded(GameLevel level) {
        waitFor("the level to load", () -> !level.showingLoading && level.mapReady && level.curtainWidth == 0);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Holds right, jumps what is in the way and shoots the walkers ahead, until the tally shows. */
    static void playToExit(GameLevel level) {
        int held = RIGHT;
        hold(RIGHT);
        while (!bool(level, "levelWon")) {
            int tile = integer(level, "tileWidth");
            int x = worldX(level);
            int feet = integer(level, "scrollY") + integer(level, "playerY") + integer(level, "playerOffsetY")
                    + integer(level, "playerHeight");
            int col = (x + tile / 2) / tile, row = (feet - 1) / tile;
            byte[][] map = (byte[][]) get(level, "map");
            boolean walkerAhead = false, inTheWay = false;
            for (int i = 0; i < level.walkerCount; i++) {
                int walkerX = level.walkers[i][1] * tile + level.walkers[i][4];
                walkerAhead |= level.walkers[i][0] == 0 && walkerX > x && walkerX - x < 6 * tile;
            }
            for (int c = col + 1; c <= col + 2; c++) {
                int t = map[c][row];
                inTheWay |= t == 1 || t == 2 || t == 6 || t == 7 || t == 11 || t == 28 || t == 29
                        || map[c][row + 1] == 0 || map[c][row + 1] == 8;
            }
            if (walkerAhead && level.ammo > 0 && !level.projectileActive) {
                release(held);
                hold('5');
                held = '5';
            } else if (inTheWay && level.grounded) {
                release(held);
                hold('2');
                held = '2';
            } else if (held != RIGHT) {
                release(held);
                hold(RIGHT);
                held = RIGHT;
            }
            sleep(40);
        }
        release(held);
    }

    /** The player's x on the map, in pixels. */
    static int worldX(GameLevel level) {
        return integer(level, "scrollX") + integer(level, "playerX") + integer(level, "playerOffsetX");
    }

    /** Changes a level's state between two of its frames. */
    static void change(GameLevel level, Runnable change) {
        synchronized (level) {
            change.run();
        }
    }

    /** Puts the player at a map column on the ground row it stands on. */
    static void placeAt(GameLevel level, int column) {
        change(level, () -> {
            set(level, "scrollX", new Integer(column * integer(level, "tileWidth") - 64));
            set(level, "playerX", new Integer(64));
            set(level, "playerOffsetX", new Integer(0));
        });
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int integer(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    static boolean bool(Object target, String name) {
        return ((Boolean) get(target, name)).booleanValue();
    }

    /** A boolean field's value, or false where the object has no such field. */
    private static boolean flag(Object target, String name) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                c.getDeclaredField(name);
                return bool(target, name);
            } catch (NoSuchFieldException e) {
            }
        }
        return false;
    }

    private static Field field(Object target, String name) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new IllegalArgumentException(name);
    }
}

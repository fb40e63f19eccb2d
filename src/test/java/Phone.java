import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless phone and plays it with the phone's keys. Keys are
 * pressed under the canvas lock, the one its game loop ticks under, as the phone's key events
 * would arrive between two ticks.
 */
public class Phone {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int KEY_7 = 55;
    private static boolean started = false;

    /** Starts the MIDlet, once per test JVM, as the phone does. */
    public static void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] { "--appclassloader", "system", "Master" });
        }
    }

    /** Starts the MIDlet on its first logo: the first time as the phone does, then again as 返回菜单 does. */
    public static void boot() {
        if (started) {
            synchronized (Master.canvas) {
                Master.canvas.stopThread();
                Master.lastState = -4;
                Master.ready = false;
                MechCanvas.inMenuAction = false;
            }
            Master.app.startApp();
        }
        start();
    }

    /** Shows the title menu, with a key skipping each logo. */
    public static void title() throws Exception {
        boot();
        for (settled(); Master.lastState != -1; settled()) {
            press(FIRE);
        }
    }

    /** Starts a new game for the side (0 red, 1 blue) and skips the intro to the recruit screen. */
    public static void newGame(int side) throws Exception {
        title();
        press(FIRE);
        if (side == 1) {
            press(DOWN);
        }
        // The side is taken from the last painted side selection.
        waitFor("side painted", () -> MainMenu.selectedSide == side);
        press(FIRE);
        waitFor("intro", () -> Master.lastState == side && !Master.canvas.inTransition);
        press(FIRE);
        waitFor("recruit screen", () -> MechCanvas.screenMode == 0 && !Master.canvas.inTransition);
    }

    /**
     * Starts a red game at the map's progress and recruits one unit of each kind given, with energy
     * enough for all; returns in the player's first phase of the battle.
     */
    public static void battle(int map, int... kinds) throws Exception {
        newGame(0);
        Master.savedState = map;
        MechCanvas.energy = 20000;
        press(FIRE);
        for (int i = 0; i < kinds.length; i++) {
            repeat(DOWN, kinds[i]);
            press(FIRE);
            repeat(UP, kinds[i]);
        }
        press(RIGHT_SOFT);
        repeat(DOWN, 2);
        press(FIRE);
        waitFor("battle", () -> MechCanvas.screenMode == 1 && MechCanvas.currentState == 11);
        // A key cuts the hint or banner short.
        press(FIRE);
        playersPhase();
        // Every roll hits and no pickup turns up, unless a test rolls otherwise.
        rolls(0);
    }

    public static MainMenu hud() throws Exception {
        return (MainMenu) field(Master.canvas, "hud");
    }

    /** Reads a private field of the game's, for what a test must see but the game shows only on screen. */
    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void playersPhase() throws Exception {
        waitFor("player's phase", () -> MechCanvas.currentState == 4 && MechCanvas.playerPhase);
        settled();
    }

    public static void press(int key) {
        synchronized (Master.canvas) {
            Master.canvas.keyPressed(key);
            Master.canvas.keyReleased(key);
        }
    }

    public static void repeat(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Moves the battle cursor with the arrows until it stands on the cell and has been drawn there. */
    public static void cursorTo(int col, int row) throws Exception {
        while (MechCanvas.cursorPoint.col != col) {
            press(MechCanvas.cursorPoint.col < col ? RIGHT : LEFT);
        }
        while (MechCanvas.cursorPoint.row != row) {
            press(MechCanvas.cursorPoint.row < row ? DOWN : UP);
        }
        waitFor("cursor drawn", () -> Unit.hoverUnit == Unit.units[row][col]);
    }

    /** Puts a unit on a cell, as the grid and its drawn position keep it. */
    public static void put(Unit unit, int col, int row) {
        synchronized (Master.canvas) {
            Unit.units[unit.row][unit.col] = null;
            Unit.units[row][col] = unit;
            unit.jumpTo(col, row);
        }
    }

    /** Makes the game's random numbers come from the values, round and round. */
    public static void rolls(final int... values) {
        Master.random = new Random() {
            private int next = 0;

            public int nextInt() {
                return values[next++ % values.length];
            }
        };
    }

    /** Opens the unit's menu, or the battle menu on an empty cell. */
    public static void select(int col, int row) throws Exception {
        cursorTo(col, row);
        press(FIRE);
        waitFor("menu", () -> MechCanvas.currentState == 3);
    }

    /** Orders the unit on the first cell to 移动 to the second. */
    public static void move(int col, int row, int toCol, int toRow) throws Exception {
        select(col, row);
        choose(0);
        waitFor("reach", () -> MechCanvas.currentState == 6);
        cursorTo(toCol, toRow);
        press(FIRE);
    }

    /** Moves the open menu's selection to the item and fires it. */
    public static void choose(int item) throws Exception {
        Menu menu = (Menu) field(Master.canvas, "activeMenu");
        for (int i = 0; menu.selected != item; i++) {
            if (i == menu.size) {
                fail("item " + item + " cannot be selected");
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits for the current screen to finish its transition and the view to settle. */
    public static void settled() throws Exception {
        waitFor("settled", () -> !Master.canvas.inTransition && (MechCanvas.screenMode != 1
                || !MechCanvas.camera.moving && !MechCanvas.cursorPoint.moving));
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + MechCanvas.currentState + ", screen "
                        + MechCanvas.screenMode + ", lastState " + Master.lastState + ")");
            }
            Thread.sleep(10);
        }
    }
}

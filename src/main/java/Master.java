/*
 * Runs the application's lifecycle and holds the state that other classes read through statics. On
 * first start it unpacks images from the "/h" resource, builds the effect sheets from them, then
 * has MechCanvas set up resources, load the save and the level, and start its thread. On a resume
 * it only shows the canvas again. loadGame and saveGame move a fixed 306-byte record in and out of
 * the "AngelWarSave" record store. updateAnimation advances the shared blink, pulse and fade
 * counters.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Master extends MIDlet {
    private boolean paused = false;

    public static Image[] tiles = null;
    public static SpriteSheet effects1 = null;
    public static SpriteSheet effects2 = null;
    public static SpriteSheet transition = null;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int lastState = -1;
    public static int savedState = 0;
    public static MechCanvas canvas = null;
    public static Master app = null;
    public static int blinkPhase = 0;
    public static int pulsePhase = 0;
    public static Class classRef = null;
    private static int tick = 0;
    private static int counter = 0;
    public static int fadeLevel = 0;
    private static boolean fadingUp = true;
    public static Random random = new Random();
    public static boolean ready = false;
    public static boolean saved = false;
    public static boolean saveDone = false;
    public static boolean vibrate = true;
    /**
     * Sets the length of every save record. The offsets written in saveGame run up to the enemy
     * block ending within these bytes.
     */
    public static int saveSize = 306;
    public static byte[] saveData = null;
    private boolean firstRun = true;

    public Master() {
        // Sets lastState before the canvas is built, so the canvas constructor sees -4 rather than
        // the -1 default.
        lastState = -4;
        canvas = new MechCanvas(false);
        app = this;
    }

    public void startApp() {
        // paused is set only by pauseApp, so this branch covers the first start. A resume skips
        // all loading.
        if (!paused) {
            if (tiles == null) {
                try {
                    // Packed resource: image count, a 6-byte gap, then length-prefixed PNG data
                    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/h"));
                    byte[] header = new byte[4];
                    in.readFully(header);
                    // Each header byte counts 16 times the next one, not 256 times. For example,
                    // bytes 0, 0, 1, 2 give 16 + 2 = 18 images.
                    int count = header[0] * 16 * 16 * 16 + header[1] * 16 * 16 + header[2] * 16 + header[3];
                    tiles = new Image[count];
                    byte[] lengthBytes = new byte[4];
                    byte[] skipped = new byte[6];
                    in.readFully(skipped);
                    for (int i = 0; i < tiles.length; i++) {
                        in.readFully(lengthBytes);
                        // Each image's length uses the same four-byte weighting as the count. The
                        // bytes that follow are passed straight to Image.createImage as encoded
                        // image data.
                        byte[] offset = new byte[lengthBytes[0] * 16 * 16 * 16 + lengthBytes[1] * 16 * 16 + lengthBytes[2] * 16 + lengthBytes[3]];
                        in.readFully(offset);
                        tiles[i] = Image.createImage(offset, 0, offset.length);
                    }
                    in.close();
                    in = null;
                    System.gc();
                } catch (Exception e) {
                }
            }

            // These sheets take their images from tiles[1], tiles[2] and tiles[0], so they must be
            // built after unpacking and before tiles is cleared below.
            effects1 = new SpriteSheet("/effects1.png", 10);
            effects2 = new SpriteSheet("/effects2.png", 9);
            transition = new SpriteSheet("/trans.png", 2);

            // The sheets keep their own references to the images they need, so clearing the array
            // lets the rest be collected.
            tiles = null;
            System.gc();
            MechCanvas.initResources();
            // The save is read before loadLevel, so the level can use the energy and units that
            // loadSaveData restored.
            loadGame();
            System.gc();
            canvas.loadLevel();
            System.gc();
            canvas.startThread();
        } else {
            paused = false;
        }

        Display.getDisplay(app).setCurrent(canvas);
    }

    /**
     * Clears the buffer first, so a missing or failed read leaves all zeros. When the store is
     * empty it adds a zeroed record as record 1, which is the record saveGame overwrites.
     */
    public static void loadGame() {
        RecordStore store = null;
        if (saveData == null) {
            saveData = new byte[saveSize];
        }

        for (int i = 0; i < saveSize; i++) {
            saveData[i] = 0;
        }
        try {
            store = RecordStore.openRecordStore("AngelWarSave", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveSize);
            } else {
                saveData = store.getRecord(1);
                // Byte 8 is set to 1 by saveGame, so only a record that was written by a save is
                // applied. Energy is read big-endian from bytes 3 and 4. For example, 1 and 44
                // give 256 + 44 = 300.
                if (saveData[8] == 1) {
                    MechCanvas.energy = toUnsigned(saveData[3]) * 256 + toUnsigned(saveData[4]);
                    savedState = saveData[7];
                    saved = true;
                    vibrate = saveData[11] == 1;
                    MechCanvas.loadSaveData();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a fresh record from the current game and writes it over record 1. Fields not set
     * here, including the cells when energyCell or toolboxCell is null, stay 0.
     */
    public static void saveGame() {
        RecordStore store = null;
        saveData = new byte[saveSize];
        saveData[0] = canvas == null ? 0 : (byte) 1;
        saveData[1] = canvas == null ? 0 : (byte) MechCanvas.turnNumber;
        saveData[2] = (byte) MechCanvas.difficulty;
        // Splits energy into a high byte and a low byte, so 300 becomes 1 and 44. This matches how
        // loadGame reads it.
        saveData[3] = (byte) (MechCanvas.energy / 256);
        saveData[4] = (byte) (MechCanvas.energy % 256);
        saveData[5] = (byte) Unit.playerCount;
        saveData[6] = (byte) Unit.enemyUnitCount;
        saveData[7] = (byte) lastState;
        saveData[8] = 1;
        saveData[9] = 0;
        saveData[10] = 1;
        saveData[11] = vibrate ? (byte) 1 : 0;
        saveData[12] = 1;
        saveData[13] = (byte) canvas.lostCount;
        saveData[14] = (byte) canvas.killCount;
        // The battle's starting energy uses the same two-byte split, at offsets 48 and 49, between
        // the rank table (30 to 43) and the experience table (50 to 63).
        saveData[48] = (byte) (canvas.energyStart / 256);
        saveData[49] = (byte) (canvas.energyStart % 256);
        if (MechCanvas.energyCell != null) {
            saveData[15] = (byte) MechCanvas.energyCell.col;
            saveData[16] = (byte) MechCanvas.energyCell.row;
        }
        if (MechCanvas.toolboxCell != null) {
            saveData[17] = (byte) MechCanvas.toolboxCell.col;
            saveData[18] = (byte) MechCanvas.toolboxCell.row;
        }
        for (int i = 0; i < 14; i++) {
            saveData[30 + i] = (byte) MechCanvas.unitRank[i];
        }
        for (int i = 0; i < 14; i++) {
            saveData[50 + i] = (byte) MechCanvas.unitExp[i];
        }
        int baseOffset = 70;
        // Player units take 8 bytes each from offset 70, which leaves room for 8 units before the
        // enemy block at 134: cell, kind, hp and whether the unit has acted. Bytes 5 to 7 stay 0.
        for (int i = 0; i < Unit.playerCount; i++) {
            saveData[baseOffset + 0] = (byte) Unit.playerUnits[i].col;
            saveData[baseOffset + 1] = (byte) Unit.playerUnits[i].row;
            saveData[baseOffset + 2] = (byte) Unit.playerUnits[i].kind;
            saveData[baseOffset + 3] = (byte) Unit.playerUnits[i].hp;
            saveData[baseOffset + 4] = (byte) (Unit.playerUnits[i].acted ? 1 : 0);
            baseOffset += 8;
        }
        baseOffset = 134;
        // Enemy units use the same 8-byte records from 134. With a 306-byte buffer that fits 21
        // units.
        for (int i = 0; i < Unit.enemyUnitCount; i++) {
            saveData[baseOffset + 0] = (byte) Unit.enemyUnits[i].col;
            saveData[baseOffset + 1] = (byte) Unit.enemyUnits[i].row;
            saveData[baseOffset + 2] = (byte) Unit.enemyUnits[i].kind;
            saveData[baseOffset + 3] = (byte) Unit.enemyUnits[i].hp;
            saveData[baseOffset + 4] = (byte) (Unit.enemyUnits[i].acted ? 1 : 0);
            baseOffset += 8;
        }
        // Cleared before the write, so saveDone is true only after setRecord has succeeded. The
        // finally block closes the store even when the write throws.
        saveDone = false;
        try {
            store = RecordStore.openRecordStore("AngelWarSave", true);
            try {
                store.setRecord(1, saveData, 0, saveSize);
                saved = true;
                saveDone = true;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // Runs whether or not the write succeeded, because any exception above is swallowed.
        savedState = lastState;
    }

    /**
     * Only records the pause. startApp reads the flag to skip reloading on resume.
     */
    public void pauseApp() {
        if (!paused) {
            paused = true;
        }
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static void updateAnimation() {


        // counter toggles pulsePhase when its value before the increment exceeds keyRepeat, then
        // restarts at 0. With keyRepeat 3 that is once every 5 calls.
        if (counter++ > canvas.keyRepeat) {
            counter = 0;
            if (pulsePhase == 0) {
                pulsePhase = 1;
            } else {
                pulsePhase = 0;
            }
        }
        // tick toggles blinkPhase once every 3 calls: at 0 and 1 it only increments, and at 2 it
        // flips and resets.
        if (tick++ > 1) {
            tick = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
        }
        // fadeLevel moves as a triangle wave in steps of 40: 0, 40 and so on to 240, then 255,
        // then down through 215 to 15, then 0, and up again.
        if (fadingUp) {
            fadeLevel += 40;
            if (fadeLevel > 255) {
                fadeLevel = 255;
                fadingUp = false;
            }
        } else {
            fadeLevel -= 40;
            if (fadeLevel < 0) {
                fadeLevel = 0;
                fadingUp = true;
            }
        }
    }

    /**
     * Reads a signed byte as 0 to 255, so (byte) -1 gives 255. Multi-byte save fields depend on
     * this.
     */
    public static int toUnsigned(byte value) {
        return value & 255;
    }
}

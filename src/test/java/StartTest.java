/*
 * Checks the start and the title menu through Phone. boot puts the MIDlet on its first logo with
 * lastState -4, and each key moves lastState one step up to -1, the title. The later tests walk
 * the title menu's cursor, help pages and sound setting, reading MainMenu's private fields by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, the logos and the title menu's items. */
public class StartTest {
    @Test
    public void startReadsThePackedImagesAndAKeySkipsEachLogo() throws Exception {
        Phone.boot();
        assertEquals(-4, Master.lastState);
        // The effect sheets take their frames from /h: ten 20-pixel frames in effects1.
        assertEquals(20, Master.effects1.frameWidth);
        assertEquals(20, Master.effects2.frameWidth);
        // Each pass waits for the screen to settle so the key lands after its transition, then
        // expects lastState to step -3, -2, -1.
        for (int next = -3; next <= -1; next++) {
            Phone.settled();
            Phone.press(Phone.RIGHT);
            final int logo = next;
            Phone.waitFor("next screen", () -> Master.lastState == logo);
        }
        assertFalse(Phone.hud().started);
    }

    @Test
    public void titleMenuSlidesOverItsItemsAndSkipsThreeAndFive() throws Exception {
        Phone.title();
        MainMenu hud = Phone.hud();
        // Alternate DOWN and RIGHT give the same steps: 0, 1, 2, 4, 6, then 6 wraps to 0, with 3
        // and 5 never selected.
        int[] down = { 1, 2, 4, 6, 0 };
        for (int i = 0; i < down.length; i++) {
            Phone.press(i % 2 == 0 ? Phone.DOWN : Phone.RIGHT);
            assertEquals(down[i], hud.selectedItem);
        }
        // From 0, UP wraps to 6, and UP or LEFT then steps 6, 4, 2, 1, leaving the cursor on item
        // 1.
        int[] up = { 6, 4, 2, 1 };
        for (int i = 0; i < up.length; i++) {
            Phone.press(i % 2 == 0 ? Phone.UP : Phone.LEFT);
            assertEquals(up[i], hud.selectedItem);
        }
        // 读取进度 is grey without a save, and fire on it does nothing.
        assertFalse(Master.saved);
        Phone.press(Phone.FIRE);
        // Fire starts no transition, so the title stays at lastState -1.
        assertFalse(Master.canvas.inTransition);
        assertEquals(-1, Master.lastState);
    }

    @Test
    public void newGameOnTheBlueSideRecruitsTheBlueKinds() throws Exception {
        Phone.newGame(1);
        assertEquals(1, MechCanvas.difficulty);
        assertEquals(1300, MechCanvas.energy);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The blue side's kinds start at index 7, so the first row buys kind 7 and not kind 0.
        assertEquals(1, MechCanvas.unitCounts[7]);
        assertEquals(0, MechCanvas.unitCounts[0]);
    }

    @Test
    public void helpPagesTurnWithEitherKeyAndWrap() throws Exception {
        Phone.title();
        MainMenu hud = Phone.hud();
        // Two DOWNs go from item 0 to 1 to 2, the help item.
        Phone.repeat(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertTrue(hud.entered);
        byte pages = ((Byte) Phone.field(hud, "pageCount")).byteValue();
        assertTrue(pages > 2);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, ((Byte) Phone.field(hud, "currentPage")).byteValue());
        // From page 2, pages - 1 presses wrap to page 1; with three pages that is 2, 3, 1.
        Phone.repeat(Phone.FIRE, pages - 1);
        assertEquals(1, ((Byte) Phone.field(hud, "currentPage")).byteValue());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(hud.entered);
        assertEquals(-1, Master.lastState);
    }

    @Test
    public void soundSettingIsKeptOnConfirmAndDroppedOnBack() throws Exception {
        Phone.title();
        MainMenu hud = Phone.hud();
        MechCanvas.soundEnabled = false;
        // By the skip rule three DOWNs go 0, 1, 2, 4: the sound item.
        Phone.repeat(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(MechCanvas.soundEnabled);
        assertFalse(hud.entered);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        // RIGHT_SOFT drops the toggle back to off, so sound stays on as the earlier confirm left
        // it.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(MechCanvas.soundEnabled);
    }
}

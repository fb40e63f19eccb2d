/*
 * Each test starts a fresh red game through Phone, drives the recruit screen with key presses and
 * checks the game's static unit counts and energy, reading its private menus by reflection. The
 * screen's items are buy (first), dismiss (second, after RIGHT_SOFT leaves the buy list) and start
 * battle (third). The prices asserted are 150 for kind 0, 200 for kind 1 and 800 for kind 4,
 * against a starting energy of 1300.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The recruit screen: buying, dismissing and going into battle. */
public class RecruitTest {
    /**
     * Returns a private Menu field of the canvas by its name, such as buyTypeMenu or sellMenu.
     */
    private static Menu list(String name) throws Exception {
        return (Menu) Phone.field(Master.canvas, name);
    }

    @Test
    public void recruitBuysTheHighlightedKindWhileEnergySuffices() throws Exception {
        Phone.newGame(0);
        // FIRE on the first item opens the kind list, and four DOWNs then highlight row 4.
        Phone.press(Phone.FIRE);
        Phone.repeat(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertEquals(1, MechCanvas.unitCounts[4]);
        assertEquals(1300 - 800, MechCanvas.energy);
        // 500 no longer buys the 800 row: it turns grey and the cursor goes back to the first row.
        Menu kinds = list("buyTypeMenu");
        assertFalse(kinds.enabled[4]);
        assertEquals(0, kinds.selected);
        Phone.press(Phone.FIRE);
        assertEquals(1, MechCanvas.unitCounts[0]);
        assertEquals(500 - 150, MechCanvas.energy);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void recruitStopsAtEightUnits() throws Exception {
        Phone.newGame(0);
        // 5000 pays for nine buys at 150 (1350), so only the eight-unit cap can refuse the ninth
        // press.
        MechCanvas.energy = 5000;
        Phone.press(Phone.FIRE);
        Phone.repeat(Phone.FIRE, 9);
        assertEquals(8, MechCanvas.unitCounts[0]);
        assertEquals(5000 - 8 * 150, MechCanvas.energy);
        assertTrue(list("buyTypeMenu").hideCursor);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void dismissRefundsTwoThirdsOfThePrice() throws Exception {
        Phone.newGame(0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The list opens on the first kind in stock.
        assertEquals(1, list("sellMenu").selected);
        Phone.press(Phone.FIRE);
        assertEquals(0, MechCanvas.unitCounts[1]);
        // 133 is two thirds of the 200 price with the fraction dropped.
        assertEquals(1300 - 200 + 133, MechCanvas.energy);
        assertTrue(list("sellMenu").hideCursor);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void startBattleNeedsARecruitAndBackWithNoneReturnsToTheTitle() throws Exception {
        Phone.newGame(0);
        Phone.repeat(Phone.DOWN, 2);
        // With no recruit, start battle begins no transition.
        Phone.press(Phone.FIRE);
        assertFalse(Master.canvas.inTransition);
        // Backing out with no units goes to the title: screen mode 2 and lastState -1.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, MechCanvas.screenMode);
        assertEquals(-1, Master.lastState);
    }

    @Test
    public void startBattleLoadsTheMapOfTheProgress() throws Exception {
        Phone.newGame(0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.repeat(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("battle", () -> MechCanvas.screenMode == 1 && !Master.canvas.inTransition);
        // lastState 0 is the red side picked in newGame, and the one recruit becomes the one
        // player unit.
        assertEquals(0, Master.lastState);
        assertEquals(1, Master.savedState);
        assertEquals(1, Unit.playerCount);
    }
}

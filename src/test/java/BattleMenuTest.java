/*
 * Drives the battle menu, opened by fire on an empty cell, with key presses and checks the static
 * state of Master, MechCanvas and Unit after each step. Tests wait on that state because the game
 * advances on its own. The save test saves mid-turn, plays on, loads through the menu and again
 * after a restart, and both loads must match the snapshot that assertResumed checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The battle menu that fire on an empty cell opens, with saving and resuming a battle. */
public class BattleMenuTest {
    @Test
    public void helpOpensFromTheBattleMenuAndNoKeepsTheBattle() throws Exception {
        Phone.battle(0, 0);
        // No unit stands on (5, 5) in this battle, so fire there opens the main menu and not a
        // unit's menu.
        Phone.select(5, 5);
        assertSame(Master.canvas.mainMenu, Phone.field(Master.canvas, "activeMenu"));
        Phone.choose(3);
        assertTrue(MechCanvas.inMenuAction);
        assertTrue(Phone.hud().entered);
        Phone.press(Phone.LEFT_SOFT);
        // The left soft key turns the help to the page the field reports as 2.
        assertEquals(2, ((Byte) Phone.field(Phone.hud(), "currentPage")).byteValue());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(MechCanvas.inMenuAction);
        Phone.playersPhase();
        Phone.select(5, 5);
        // Item 4 asks about going back to the title; answering with item 1 keeps the battle, so
        // screenMode stays 1.
        Phone.choose(4);
        Phone.choose(1);
        Phone.playersPhase();
        assertEquals(1, MechCanvas.screenMode);

        // A menu that is reset after its selection moved is filled again from its first item.
        Menu menu = Master.canvas.mainMenu;
        menu.selectFirst();
        menu.selectNext();
        menu.reset();
        for (int i = 0; i < menu.size; i++) {
            menu.addItem("" + i, null, (byte) 0);
        }
        assertEquals("0", menu.labels[0]);
    }

    @Test
    public void returnToTheTitleFromTheBattle() throws Exception {
        Phone.battle(0, 0);
        Phone.select(5, 5);
        Phone.choose(4);
        Phone.choose(0);
        // Item 0 of the same question leaves for the title, and the saved map goes back to 0.
        Phone.waitFor("title", () -> MechCanvas.screenMode == 2 && Master.lastState == -1);
        assertFalse(Phone.hud().started);
        assertEquals(0, Master.savedState);
    }

    @Test
    public void retreatGoesBackToTheRecruitScreenOfTheSameMap() throws Exception {
        Phone.battle(0, 0);
        // During the battle savedState reads 1; retreating sets it to 0 and keeps the recruited
        // gunner counted.
        assertEquals(1, Master.savedState);
        Phone.select(5, 5);
        Phone.choose(2);
        Phone.waitFor("recruit screen", () -> MechCanvas.screenMode == 0 && !Master.canvas.inTransition);
        assertEquals(0, Master.savedState);
        assertEquals(1, MechCanvas.unitCounts[0]);
    }

    /** Saves mid-turn with a unit moved, a foe struck and a unit hurt. */
    @Test
    public void aSavedBattleComesBackWholeFromTheBattleMenuAndAfterARestart() throws Exception {
        Phone.battle(0, 0, 1, 2);
        // The gunner, rocket and assault unit stand down column 0 in that order, so the rocket is
        // at row 1.
        Unit rocket = Unit.units[1][0];
        Phone.put(Unit.enemyUnits[0], 1, 1);
        Phone.move(0, 0, 3, 0);
        Phone.waitFor("after-move menu", () -> MechCanvas.currentState == 3);
        // Item 1 of the after-move menu stands the moved gunner by.
        Phone.choose(1);
        Phone.playersPhase();
        Phone.select(0, 1);
        Phone.choose(1);
        Phone.waitFor("target drawn", () -> Unit.hoverUnit == Unit.enemyUnits[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("strike and counter", () -> rocket.acted);
        Phone.playersPhase();
        // A value no game step gives, so 777 after a load can only have come from the save.
        MechCanvas.energy = 777;
        int turn = MechCanvas.turnNumber;
        Phone.select(5, 5);
        Phone.choose(0);
        Phone.waitFor("saving notice", () -> "\u4FDD\u5B58\u4E2D...".equals(Master.canvas.dialogText[2]));
        Phone.playersPhase();
        assertTrue(Master.saved);

        // Play on: the last unit stands by, the computer moves, energy is spent.
        Phone.select(0, 2);
        Phone.choose(3);
        Phone.waitFor("computer's phase", () -> !MechCanvas.playerPhase);
        Phone.playersPhase();
        MechCanvas.energy = 5;
        // A loaded battle builds new units, so another object at (3, 0) shows the load has
        // happened.
        Unit before = Unit.units[0][3];
        Phone.select(5, 5);
        Phone.choose(1);
        Phone.waitFor("resumed", () -> Unit.units != null && Unit.units[0][3] != before
                && Unit.units[0][3] != null && !Master.canvas.inTransition);
        assertResumed(turn);

        // A new start reads the save from the record store and offers it on the title.
        Master.saveData = null;
        Master.saved = false;
        MechCanvas.energy = 0;
        Phone.title();
        assertTrue(Master.saved);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("resumed", () -> MechCanvas.screenMode == 1 && MechCanvas.currentState == 4
                && !Master.canvas.inTransition);
        assertResumed(turn);
    }

    /** With the store gone there is no record to write: no notice, the menu stays, the store is closed. */
    @Test
    public void aSaveThatCannotBeWrittenIsNotShownAsDone() throws Exception {
        Phone.battle(0, 0);
        RecordStore.deleteRecordStore("AngelWarSave");
        Phone.select(5, 5);
        Phone.choose(0);
        assertFalse(Master.saveDone);
        assertEquals(3, MechCanvas.currentState);
        // Removed once more so the store does not carry into later tests.
        RecordStore.deleteRecordStore("AngelWarSave");
    }

    private static void assertResumed(int turn) {
        assertEquals(0, Master.lastState);
        assertEquals(777, MechCanvas.energy);
        assertEquals(turn, MechCanvas.turnNumber);
        assertEquals(3, Unit.playerCount);
        assertEquals(3, Unit.enemyUnitCount);
        Unit gunner = Unit.units[0][3];
        Unit rocket = Unit.units[1][0];
        Unit assault = Unit.units[2][0];
        Unit foe = Unit.units[1][1];
        // Kind 7 shares kind 0's stats through kind % 7: 50 hp, attack 12, so the foe took the
        // rocket's 16 and gave back 12.
        assertEquals(0, gunner.kind);
        assertTrue(gunner.acted);
        assertEquals(50, gunner.hp);
        assertEquals(1, rocket.kind);
        assertTrue(rocket.acted);
        assertEquals(50 - 12, rocket.hp);
        assertEquals(2, assault.kind);
        assertFalse(assault.acted);
        assertEquals(7, foe.kind);
        assertEquals(50 - 16, foe.hp);
        // Map 0's kinds 0, 0, 1 become 7, 7, 8 on column 13, rows 0 to 2; the first was moved to
        // (1, 1).
        assertEquals(50, Unit.units[1][13].hp);
        assertEquals(8, Unit.units[2][13].kind);
        // Gunner and rocket have acted, so nextUnit lands on the assault unit.
        assertSame(assault, Unit.currentUnit);
    }
}

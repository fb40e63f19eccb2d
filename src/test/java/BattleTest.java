/*
 * Plays battles on map 0, and map 8 for the ending, through key presses, and checks the results
 * against Unit's stat tables. Helpers set a gunner beside a computer gunner, move the aim onto a
 * foe and fix the game's random rolls so hits and damage are known: a roll of 0 passes every
 * accuracy check and adds nothing, so a gunner's hit does exactly its attack of 12. Printed output
 * is captured to count sound plays, and restore puts System.out back after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/** A battle on map 0 with the red side, played with the keys. */
public class BattleTest {
    /**
     * The console stream from before the test, so a test that captures output cannot leave it
     * redirected.
     */
    private PrintStream out = System.out;

    @After
    public void restore() {
        System.setOut(out);
    }

    /** Strikes the foe with the unit through its menu's 攻击, the aim cursor cycling to the foe. */
    private static void strike(Unit unit, Unit foe) throws Exception {
        Phone.select(unit.col, unit.row);
        Phone.choose(1);
        Phone.waitFor("targets", () -> MechCanvas.currentState == 7);
        // Pressed until the cursor's cell is the foe's cell.
        while (MechCanvas.cursorPoint.col != foe.col || MechCanvas.cursorPoint.row != foe.row) {
            Phone.press(Phone.RIGHT);
        }
        // Fire waits until the draw pass, which sets hoverUnit from the cursor cell, has seen the
        // foe there.
        Phone.waitFor("target drawn", () -> Unit.hoverUnit == foe);
        Phone.press(Phone.FIRE);
    }

    /** A battle with one gunner at (0, 0) and a computer gunner beside it; returns the foe. */
    private static Unit foeBesideGunner() throws Exception {
        Phone.battle(0, 0);
        Unit foe = Unit.enemyUnits[0];
        Phone.put(foe, 1, 0);
        return foe;
    }

    /** The gunner strikes its foe, the game's rolls all giving the value; returns what is printed. */
    private static ByteArrayOutputStream gunnerStrikes(Unit foe, int roll, boolean sound) throws Exception {
        Unit gunner = Unit.units[0][0];
        // Every roll gives the value: 0 is under the gunner's accuracy of 80 and adds 0 damage,
        // while 99 is not under 80 and misses.
        Phone.rolls(roll);
        MechCanvas.soundEnabled = sound;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so each printed line is in the buffer when the test reads it.
        System.setOut(new PrintStream(printed, true));
        strike(gunner, foe);
        Phone.waitFor("strikes", () -> gunner.acted);
        return printed;
    }

    @Test
    public void battleSetsOutBothSidesShowsTheHintAndThenTheRounds() throws Exception {
        Phone.newGame(0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.repeat(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("hint", () -> MechCanvas.currentState == 11 && Master.canvas.dialogs[2] != null
                && !Master.canvas.inTransition);
        // infoMode is 0 on this hint and 1 on the result screen after a win.
        assertEquals(0, ((Integer) Phone.field(Master.canvas, "infoMode")).intValue());
        assertEquals(14, MechCanvas.mapCols);
        // The two recruits take the first free cells of column 0, the second being a rocket at row
        // 1.
        assertEquals(2, Unit.playerCount);
        assertSame(Unit.playerUnits[0], Unit.units[0][0]);
        assertEquals(1, Unit.units[1][0].kind);
        // Map 0's computer units, of the blue kinds, stand on the right edge.
        assertEquals(3, Unit.enemyUnitCount);
        // place fills column 13 from the top, so map 0's kinds 0, 0, 1, shifted by 7, stand at
        // rows 0, 1 and 2.
        assertEquals(7, Unit.units[0][13].kind);
        assertEquals(8, Unit.units[2][13].kind);
        // objectiveStatus starts as playerCount, here 2.
        assertTrue(Unit.objectiveStatus != 0);
        Phone.press(Phone.FIRE);
        Phone.playersPhase();
        Phone.select(0, 0);
        // Standing all by ends the player's phase; after the computer's phase the round-2 banner
        // shows.
        Phone.choose(3);
        Phone.waitFor("round banner", () -> "\u7B2C 2 \u56DE\u5408".equals(Master.canvas.dialogText[2]));
        Phone.playersPhase();
    }

    @Test
    public void cursorMovesCellByCellWithinTheMapAndTheViewFollows() throws Exception {
        Phone.battle(0, 0);
        Phone.repeat(Phone.RIGHT, 20);
        // Twenty presses stop at column 13, the last of 14, and rows stop at 12, the last of 13.
        assertEquals(13, MechCanvas.cursorPoint.col);
        Phone.repeat(Phone.DOWN, 20);
        assertEquals(12, MechCanvas.cursorPoint.row);
        Phone.settled();
        // The view stops at the map's far corner: 14 x 13 cells of 20 pixels on a 176 x 220 screen.
        assertEquals(14 * 20 - 176, MechCanvas.camera.drawX);
        assertEquals(13 * 20 - 220, MechCanvas.camera.drawY);
        Phone.press(Phone.LEFT);
        assertEquals(12, MechCanvas.cursorPoint.col);
    }

    @Test
    public void moveWalksTheUnitToAReachableCellAndTakesThePickup() throws Exception {
        Phone.battle(0, 0, 1);
        Unit gunner = Unit.units[0][0];
        Unit rocket = Unit.units[1][0];
        int energy = MechCanvas.energy;
        // The pickup is 4 cells from the gunner's start, exactly its move of 4.
        MechCanvas.energyCell = new Cursor();
        MechCanvas.energyCell.jumpTo(4, 0);
        Phone.select(0, 0);
        Phone.choose(0);
        Phone.waitFor("reach", () -> MechCanvas.currentState == 6);
        // Move 4 reaches (4, 0) but not (5, 0); fire on a cell out of reach does nothing.
        Phone.cursorTo(5, 0);
        Phone.press(Phone.FIRE);
        // State 6, the reach display, stays up after fire on (5, 0).
        assertEquals(6, MechCanvas.currentState);
        Phone.cursorTo(4, 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("energy popup", () -> MechCanvas.currentState == 20);
        assertSame(gunner, Unit.units[0][4]);
        assertNull(Unit.units[0][0]);
        assertEquals(4, gunner.col);
        assertNull(MechCanvas.energyCell);
        // Only a lower bound is checked for the energy gain.
        assertTrue(MechCanvas.energy >= energy + 30);
        assertTrue(Master.canvas.dialogText[2].startsWith("\u83B7\u5F97\u80FD\u6E90"));
        // After the popup the unit's second menu offers 攻击 (no foe in range) and 待机.
        Phone.press(Phone.FIRE);
        Phone.waitFor("after-move menu", () -> MechCanvas.currentState == 3);
        Menu after = (Menu) Phone.field(Master.canvas, "activeMenu");
        // Two items: attack, disabled since no foe is within range 1, and stand by.
        assertEquals(2, after.size);
        assertFalse(after.enabled[0]);
        Phone.choose(1);
        Phone.playersPhase();
        assertTrue(gunner.acted);
        // A toolbox gives full hp.
        rocket.hp = 20;
        rocket.hpTarget = 20;
        MechCanvas.toolboxCell = new Cursor();
        MechCanvas.toolboxCell.jumpTo(0, 2);
        Phone.move(0, 1, 0, 2);
        Phone.waitFor("toolbox popup", () -> MechCanvas.currentState == 20);
        Phone.waitFor("hp restored", () -> rocket.hp == rocket.maxHp);
        assertNull(MechCanvas.toolboxCell);
    }

    @Test
    public void afterAMoveOnlyKindsThatMayStrikeOfferTheAttack() throws Exception {
        Phone.battle(0, 0, 6);
        Unit gunner = Unit.units[0][0];
        Unit foe = Unit.enemyUnits[0];
        Phone.put(foe, 3, 0);
        // At (2, 0) the gunner is one cell from the foe at (3, 0), inside its range of 1, so
        // attack is enabled.
        Phone.move(0, 0, 2, 0);
        Phone.waitFor("after-move menu", () -> MechCanvas.currentState == 3);
        Phone.choose(0);
        Phone.waitFor("target drawn", () -> Unit.hoverUnit == foe);
        Phone.press(Phone.FIRE);
        Phone.waitFor("strikes", () -> gunner.acted);
        assertEquals(50 - 12, foe.hp);
        // The commander has the foe in range after its move, but may not strike.
        Phone.playersPhase();
        // From (1, 1) the foe at (3, 0) is 2 + 1 = 3 cells off, within the commander's range of 5,
        // yet attack stays disabled.
        Phone.move(0, 1, 1, 1);
        Phone.waitFor("after-move menu", () -> MechCanvas.currentState == 3);
        assertFalse(((Menu) Phone.field(Master.canvas, "activeMenu")).enabled[0]);
    }

    @Test
    public void moveIsBlockedByTheOtherSide() throws Exception {
        Phone.battle(0, 0);
        Unit foe = Unit.enemyUnits[0];
        Phone.put(foe, 1, 0);
        Phone.put(Unit.enemyUnits[1], 0, 1);
        Phone.select(0, 0);
        Phone.choose(0);
        Phone.waitFor("reach", () -> MechCanvas.currentState == 6);
        // Boxed in at the corner by two foes, the gunner has nowhere to go but its own cell.
        assertEquals(1, MechCanvas.reachMap.size());
        // Two backs close the reach display and the unit menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.playersPhase();
    }

    @Test
    public void attackHitsAndTheAdjacentTargetStrikesBackWithTheSound() throws Exception {
        Unit foe = foeBesideGunner();
        ByteArrayOutputStream printed = gunnerStrikes(foe, 0, true);
        assertEquals(50 - 12, foe.hp);
        // The adjacent computer gunner strikes back for its own 12.
        assertEquals(50 - 12, Unit.units[0][0].hp);
        // Each strike asks the Sound stand-in to play /0.ott.
        Phone.waitFor("sound", () -> printed.toString().split("Sound: play", -1).length >= 3);
    }

    @Test
    public void aMissDoesNoHarmAndWithSoundOffNothingPlays() throws Exception {
        Unit foe = foeBesideGunner();
        ByteArrayOutputStream printed = gunnerStrikes(foe, 99, false);
        assertEquals(50, foe.hp);
        // With the miss the gunner is unhurt too.
        assertEquals(50, Unit.units[0][0].hp);
        assertFalse(printed.toString().contains("Sound: play"));
    }

    @Test
    public void noCounterFromAKindThatNeverCountersNorFromAfar() throws Exception {
        Phone.battle(0, 0, 1);
        Unit gunner = Unit.units[0][0];
        Unit rocket = Unit.units[1][0];
        // The computer rocket, kind 8, taken from (13, 2) to (1, 0) beside the gunner.
        Phone.put(Unit.units[2][13], 1, 0);
        Unit rocketFoe = Unit.units[0][1];
        Unit gunnerFoe = Unit.enemyUnits[0];
        Phone.put(gunnerFoe, 2, 1);
        strike(gunner, rocketFoe);
        Phone.waitFor("strike", () -> gunner.acted);
        assertEquals(50 - 12, rocketFoe.hp);
        // Struck from the next cell, the rocket foe does not strike back.
        assertEquals(50, gunner.hp);
        // The rocket strikes from two cells away, out of the foe's reach.
        strike(rocket, gunnerFoe);
        Phone.waitFor("strike", () -> rocket.acted);
        // 16 is the rocket's attack at rank 0.
        assertEquals(50 - 16, gunnerFoe.hp);
        assertEquals(50, rocket.hp);
    }

    @Test
    public void aKilledUnitLeavesWithAnEnergyPopup() throws Exception {
        Unit foe = foeBesideGunner();
        Unit gunner = Unit.units[0][0];
        // 5 hp is below any hit of 12, so hpTarget drops to 0 and gainEnergy removes the foe.
        foe.hp = 5;
        foe.hpTarget = 5;
        int energy = MechCanvas.energy;
        strike(gunner, foe);
        // remove compacts enemyUnits, taking the count from 3 to 2.
        Phone.waitFor("death", () -> Unit.enemyUnitCount == 2);
        Phone.waitFor("turn over", () -> gunner.acted);
        assertNull(Unit.units[0][1]);
        // (30 + 0) * (map 0 + 1) / 2.
        assertEquals(energy + 15, MechCanvas.energy);
        assertEquals(1, Master.canvas.killCount);
        // gainEnergy cleared targetUnit, so no counter came.
        assertEquals(50, gunner.hp);
    }

    @Test
    public void theCommanderAimsAndAlsoHitsTheFoesAroundItsTarget() throws Exception {
        // The rocket takes (0, 0) and the commander, kind 6, takes (0, 1).
        Phone.battle(0, 1, 6);
        Unit rocket = Unit.units[0][0];
        Unit commander = Unit.units[1][0];
        Unit target = Unit.enemyUnits[0];
        // The target is 3 cells from the commander, within its range of 5; two foes and the
        // player's rocket stand next to it.
        Phone.put(target, 3, 1);
        Phone.put(Unit.enemyUnits[1], 4, 1);
        Phone.put(Unit.enemyUnits[2], 3, 2);
        Phone.put(rocket, 3, 0);
        Phone.select(0, 1);
        Phone.choose(1);
        Phone.waitFor("aim", () -> MechCanvas.currentState == 7);
        // The commander aims with the swaying cursor, as its kind % 7 is 6.
        assertTrue(Master.canvas.targetMode);
        while (MechCanvas.cursorPoint.col != 3 || MechCanvas.cursorPoint.row != 1) {
            Phone.press(Phone.RIGHT);
        }
        Phone.waitFor("target drawn", () -> Unit.hoverUnit == target);
        Phone.press(Phone.FIRE);
        Phone.waitFor("strike", () -> commander.acted);
        // Each foe beside the target loses as much as the target, while the player's own rocket
        // keeps its 50.
        assertEquals(50 - commander.attack, target.hp);
        assertEquals(50 - commander.attack, Unit.enemyUnits[1].hp);
        assertEquals(50 - commander.attack, Unit.enemyUnits[2].hp);
        assertEquals(50, rocket.hp);
    }

    @Test
    public void anAimingUnitHitsOnlyAsWellAsItsSwayingCursorIsCentred() throws Exception {
        Phone.battle(0, 6);
        Unit commander = Unit.units[0][0];
        Unit foe = Unit.enemyUnits[0];
        Phone.put(foe, 3, 0);
        // A roll of 50 hits the commander's 90 with a centred cursor, but not the 9 left with the
        // cursor at the edge of its sway.
        Phone.rolls(50);
        Phone.select(0, 0);
        Phone.choose(1);
        Phone.waitFor("target drawn", () -> Unit.hoverUnit == foe);
        // Under the canvas lock the game loop cannot change the sway between setting the offsets
        // and the fire press.
        synchronized (Master.canvas) {
            Master.canvas.shakeOffsetX = 6;
            Master.canvas.shakeOffsetY = 4;
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("strike", () -> commander.acted);
        // The missed strike leaves the foe at 50.
        assertEquals(50, foe.hp);
    }

    @Test
    public void enoughExperienceRanksTheKindUp() throws Exception {
        Unit foe = foeBesideGunner();
        Unit gunner = Unit.units[0][0];
        // Two points of three; a hit on a rank-0 foe gives the third.
        MechCanvas.unitExp[0] = 2;
        strike(gunner, foe);
        Phone.waitFor("rank-up popup", () -> MechCanvas.currentState == 20);
        assertEquals("\u673A\u7532\u673A\u67AA\u5175\u5347\u7EA7!", Master.canvas.dialogText[2]);
        // Rank 1 lifts attack from 12 to 12 + 1 * 3 = 15 for every gunner of the kind.
        assertEquals(1, MechCanvas.unitRank[0]);
        assertEquals(1, gunner.rank);
        assertEquals(15, gunner.attack);
        Phone.press(Phone.FIRE);
        Phone.waitFor("turn over", () -> gunner.acted);
        // Exp 3 is under the (1 + 1) * 3 = 6 rank 2 needs.
        assertFalse(Unit.canLevelUp(gunner));
    }

    @Test
    public void statusPanelOpensWithKeySevenOrTheMenuAndCloses() throws Exception {
        Phone.battle(0, 0);
        Phone.cursorTo(0, 0);
        Phone.press(Phone.KEY_7);
        Phone.waitFor("panel", () -> MechCanvas.currentState == 1 && Master.canvas.dialogs[1] != null);
        assertTrue(Master.canvas.dialogReady[1]);
        Phone.press(Phone.KEY_7);
        Phone.playersPhase();
        Phone.waitFor("panel gone", () -> Master.canvas.dialogs[1] == null);
        Phone.select(0, 0);
        Phone.choose(2);
        Phone.waitFor("panel", () -> MechCanvas.currentState == 1 && Master.canvas.dialogs[1] != null);
        Phone.press(Phone.FIRE);
        Phone.playersPhase();
    }

    @Test
    public void standByRestsOneUnitAndAllStandByEndsThePhase() throws Exception {
        Phone.battle(0, 0, 1);
        Unit gunner = Unit.units[0][0];
        Unit rocket = Unit.units[1][0];
        gunner.hp = 30;
        gunner.hpTarget = 30;
        // Back passes the turn round the units that have not acted.
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(rocket, Unit.currentUnit);
        // The cursor follows the turn to the rocket's row.
        assertEquals(1, MechCanvas.cursorPoint.row);
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(gunner, Unit.currentUnit);
        Phone.select(0, 0);
        // Item 4 rests the gunner: min(50, 30 + 50 / 5) = 40, and the turn passes to the rocket.
        Phone.choose(4);
        Phone.playersPhase();
        assertTrue(gunner.acted);
        assertEquals(40, gunner.hp);
        assertSame(rocket, Unit.currentUnit);
        assertFalse(rocket.acted);
        Phone.select(0, 1);
        // Item 3 stands every remaining unit by and ends the phase.
        Phone.choose(3);
        Phone.waitFor("computer's phase", () -> !MechCanvas.playerPhase);
        assertTrue(rocket.acted);
        Phone.playersPhase();
    }

    @Test
    public void computerUnitsCloseInAndStrikeWhileWeakOnesRest() throws Exception {
        Phone.battle(0, 0);
        Unit gunner = Unit.units[0][0];
        // At (8, 0) the gunner is 5 cells from the computer gunner at (13, 0), its move of 4 plus
        // range 1.
        Phone.put(gunner, 8, 0);
        Unit striker = Unit.units[0][13];
        Unit weak = Unit.units[1][13];
        Phone.put(weak, 12, 0);
        weak.hp = 5;
        weak.hpTarget = 5;
        Phone.select(8, 0);
        Phone.choose(3);
        Phone.waitFor("computer's phase", () -> !MechCanvas.playerPhase);
        Phone.playersPhase();
        assertEquals(1, Math.abs(striker.col - gunner.col) + Math.abs(striker.row - gunner.row));
        assertEquals(50 - 12, gunner.hp);
        // The counter of the gunner.
        assertEquals(50 - 12, striker.hp);
        assertEquals(12, weak.col);
        // The weak unit rested in place, gaining maxHp / 5 = 10.
        assertEquals(5 + 10, weak.hp);
    }

    @Test
    public void pickupsMayAppearAfterTheComputersPhase() throws Exception {
        Phone.battle(0, 0);
        // One roll over 80 finds an energy block; the next two place it.
        Phone.rolls(99, 5, 5);
        Phone.select(0, 0);
        Phone.choose(3);
        Phone.waitFor("pickup popup", () -> MechCanvas.currentState == 20);
        assertEquals("\u53D1\u73B0\u4E00\u4E2A\u80FD\u6E90\u5757!", Master.canvas.dialogText[2]);
        assertNotNull(MechCanvas.energyCell);
        // The rolls of 5 put the block at column 5.
        assertEquals(5, MechCanvas.energyCell.col);
        // 0 is not over 80, so no second pickup is found.
        Phone.rolls(0);
        Phone.press(Phone.FIRE);
        Phone.playersPhase();
    }

    @Test
    public void destroyingEveryComputerUnitWinsAndLeadsToTheNextMap() throws Exception {
        Phone.battle(0, 6);
        // With (3, 0) and (2, 1) next to (2, 0) and all three at 1 hp, one commander strike on (2,
        // 0) and its splash kill them all.
        Phone.put(Unit.enemyUnits[0], 2, 0);
        Phone.put(Unit.enemyUnits[1], 3, 0);
        Phone.put(Unit.enemyUnits[2], 2, 1);
        for (int i = 0; i < 3; i++) {
            Unit.enemyUnits[i].hp = 1;
            Unit.enemyUnits[i].hpTarget = 1;
        }
        Phone.select(0, 0);
        Phone.choose(1);
        Phone.waitFor("target drawn", () -> Unit.hoverUnit == Unit.enemyUnits[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("result", () -> MechCanvas.currentState == 2);
        assertEquals(0, Unit.enemyUnitCount);
        assertEquals(1, ((Integer) Phone.field(Master.canvas, "infoMode")).intValue());
        assertEquals(3, Master.canvas.killCount);
        Phone.press(Phone.FIRE);
        Phone.waitFor("recruit screen", () -> MechCanvas.screenMode == 0 && !Master.canvas.inTransition);
        // The win sets the saved map to the next one, 1.
        assertEquals(1, Master.savedState);
    }

    @Test
    public void losingTheLastUnitEndsTheGame() throws Exception {
        Phone.battle(0, 0);
        Unit gunner = Unit.units[0][0];
        // At (9, 0) with 1 hp the gunner is within reach of the computer gunner at (13, 0), so one
        // hit ends it.
        Phone.put(gunner, 9, 0);
        gunner.hp = 1;
        gunner.hpTarget = 1;
        Phone.select(9, 0);
        Phone.choose(3);
        Phone.waitFor("result", () -> MechCanvas.currentState == 2);
        assertEquals(0, Unit.objectiveStatus);
        assertEquals(1, Master.canvas.lostCount);
        // gainEnergy takes the lost gunner off its kind's recruited count.
        assertEquals(0, MechCanvas.unitCounts[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("game over", () -> Master.lastState == 4);
        assertEquals("\u6E38\u620F\u7ED3\u675F", Master.canvas.introLabelB);
        Phone.waitFor("logos", () -> Master.lastState == -4);
        assertEquals(0, Master.savedState);
    }

    @Test
    public void winningTheLastMapShowsVictoryAndTheSidesEnding() throws Exception {
        Phone.battle(8, 0);
        Unit gunner = Unit.units[0][0];
        // All but one of map 8's units are taken off as the game does with the dead.
        synchronized (Master.canvas) {
            // gainEnergy takes deadUnits' last element and compacts enemyUnits, so index 1 holds
            // another unit each pass until one is left; the lock keeps the game loop out of the
            // lists meanwhile.
            while (Unit.enemyUnitCount > 1) {
                Unit.enemyUnits[1].dead = true;
                Unit.deadUnits.addElement(Unit.enemyUnits[1]);
                Unit.gainEnergy(0);
            }
        }
        Unit foe = Unit.enemyUnits[0];
        Phone.put(foe, 1, 0);
        foe.hp = 1;
        foe.hpTarget = 1;
        strike(gunner, foe);
        Phone.waitFor("result", () -> MechCanvas.currentState == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("victory", () -> Master.lastState == 2);
        assertEquals("\u80DC\u5229", Master.canvas.introLabelB);
        Phone.waitFor("ending text", () -> Master.canvas.introPhase == 2);
        assertNotNull(Master.canvas.introImage);
        int y = Master.canvas.introY;
        // The ending text scrolls upward, so introY falls.
        Phone.waitFor("scrolling", () -> Master.canvas.introY < y - 5);
        assertEquals(2, Master.lastState);
        Phone.press(Phone.FIRE);
        Phone.waitFor("logos", () -> Master.lastState == -4);
    }

    @Test
    public void everyMapLoadsWithItsTilesAndUnits() throws Exception {
        Phone.battle(0, 0);
        for (int map = 0; map < 9; map++) {
            synchronized (Master.canvas) {
                Master.savedState = map;
                // With savedState set to the map, clearScene then loadMap loads it.
                Master.canvas.clearScene();
                Master.canvas.loadMap();
            }
            assertEquals(map, Master.lastState);
            // Every map is larger than the 176 x 220 screen both ways, so the view can scroll.
            assertTrue(MechCanvas.mapCols * 20 > 176 && MechCanvas.mapRows * 20 > 220);
            for (int row = 0; row < MechCanvas.mapRows; row++) {
                for (int col = 0; col < MechCanvas.mapCols; col++) {
                    int tile = MechCanvas.mapData[row][col];
                    assertTrue(tile >= 1 && tile < MechCanvas.mapTiles.length);
                }
            }
            // Each map gets the one recruited gunner and at least one computer unit.
            assertEquals(1, Unit.playerCount);
            assertTrue(Unit.enemyUnitCount > 0);
            assertEquals(20, MechCanvas.tileSet.frameWidth);
        }
    }
}

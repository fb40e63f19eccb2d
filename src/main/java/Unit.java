import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A unit on the battle map. The static part is the battle itself: the grid, both sides' lists and
 * the units taking part in the current action.
 */
public class Unit extends Cursor {
    /**
     * units is indexed [row][col]. Both lists stay compact as units die, so the first playerCount
     * and enemyUnitCount entries are the living units.
     */
    public static Unit[][] units = null;
    public static Unit[] playerUnits = null;
    public static int playerCount = 0;
    public static Unit[] enemyUnits = null;
    public static int enemyUnitCount = 0;
    public static int objectiveStatus = 0;
    public static Unit currentUnit = null;
    public static Unit targetUnit = null;
    public static Unit hoverUnit = null;
    public static Unit[] enemies = new Unit[10];
    public static int enemyCount = 0;
    public static Vector deadUnits = new Vector();
    public static boolean shakeRequested = false;
    // The status panel holds seven lines: the name, then six more lineHeight + 3 apart.
    public static int width = MechCanvas.charWidth * 8;
    public static int height = MechCanvas.lineHeight * 8 + 15;
    private static SpriteSheet redSheet = null;
    private static SpriteSheet blueSheet = null;
    private static SpriteSheet starSheet = null;
    /**
     * Per kind % 7: max hp, move, sight, attack range, attack at rank 0, accuracy.
     */
    private static int[][] stats = {
        { 50, 4, 6, 1, 12, 80 },
        { 50, 3, 6, 2, 16, 70 },
        { 70, 5, 6, 1, 18, 80 },
        { 100, 3, 6, 2, 22, 75 },
        { 60, 3, 7, 4, 26, 65 },
        { 90, 5, 7, 2, 28, 85 },
        { 80, 3, 8, 5, 34, 90 } };
    /**
     * The computer's units on each map, as kind % 7 of the other side.
     */
    private static byte[][] mapEnemies = {
        { 0, 0, 1 },
        { 0, 0, 1, 2 },
        { 0, 1, 2, 2 },
        { 0, 1, 2, 3 },
        { 1, 2, 3, 3, 4 },
        { 0, 2, 3, 4, 5 },
        { 1, 3, 4, 5, 5, 0 },
        { 2, 3, 4, 5, 6, 0, 1 },
        { 0, 1, 2, 3, 4, 5, 6, 6, 2, 3 } };

    public int kind;
    public boolean playerSide;
    public boolean faceLeft;
    public boolean acted = false;
    public boolean dead = false;
    public int hp;
    public int maxHp;
    public int hpTarget;
    public int rank;
    public int moveRange;
    public int attackRange;
    public int sightRange;
    public int attack;
    public int accuracy;

    private Unit(int kind, boolean playerSide) {
        int[] s = stats[kind % 7];
        this.kind = kind;
        this.playerSide = playerSide;
        maxHp = s[0];
        hp = maxHp;
        hpTarget = maxHp;
        moveRange = s[1];
        sightRange = s[2];
        attackRange = s[3];
        accuracy = s[5];
        setRank(MechCanvas.unitRank[kind]);
        // The two sides start out facing each other.
        faceLeft = !playerSide;
    }

    private void setRank(int newRank) {
        rank = newRank;
        attack = stats[kind % 7][4] + rank * 3;
    }

    public static void init() {
        units = new Unit[MechCanvas.mapRows][MechCanvas.mapCols];
        playerUnits = new Unit[8];
        enemyUnits = new Unit[10];
        playerCount = 0;
        enemyUnitCount = 0;
        enemyCount = 0;
        deadUnits.removeAllElements();
        redSheet = new SpriteSheet("/red.png", 7, 2);
        blueSheet = new SpriteSheet("/blue.png", 7, 2);
        starSheet = new SpriteSheet("/stars.png", 4);
        if (Master.ready) {
            load(70, Master.saveData[5], true);
            load(134, Master.saveData[6], false);
        } else {
            int base = MechCanvas.difficulty * 7;
            for (int kind = base; kind < base + 7; kind++) {
                for (int i = 0; i < MechCanvas.unitCounts[kind]; i++) {
                    place(kind, true);
                }
            }
            byte[] kinds = mapEnemies[Master.lastState];
            for (int i = 0; i < kinds.length; i++) {
                place((1 - MechCanvas.difficulty) * 7 + kinds[i], false);
            }
        }
        objectiveStatus = playerCount;
    }

    /**
     * Puts the unit on the first free ground cell, searched column by column from the map's left
     * edge for the player and from its right edge for the computer.
     */
    private static void place(int kind, boolean playerSide) {
        for (int i = 0; i < MechCanvas.mapCols; i++) {
            int col = playerSide ? i : MechCanvas.mapCols - 1 - i;
            for (int row = 0; row < MechCanvas.mapRows; row++) {
                if (units[row][col] == null && MechCanvas.mapTiles[MechCanvas.mapData[row][col]] == 1) {
                    add(kind, playerSide, col, row);
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds one side from the save records written by Master.saveGame: 8 bytes each, holding
     * column, row, kind, hp and the acted flag.
     */
    private static void load(int base, int count, boolean playerSide) {
        for (int i = 0; i < count; i++, base += 8) {
            Unit unit = add(Master.saveData[base + 2], playerSide, Master.saveData[base], Master.saveData[base + 1]);
            unit.hp = Master.toUnsigned(Master.saveData[base + 3]);
            unit.hpTarget = unit.hp;
            unit.acted = Master.saveData[base + 4] == 1;
        }
    }

    private static Unit add(int kind, boolean playerSide, int col, int row) {
        Unit unit = new Unit(kind, playerSide);
        unit.jumpTo(col, row);
        units[row][col] = unit;
        if (playerSide) {
            playerUnits[playerCount++] = unit;
        } else {
            enemyUnits[enemyUnitCount++] = unit;
        }
        return unit;
    }

    /**
     * enemyUnitCount and objectiveStatus are kept, because nextScreen reads them after clearScene.
     */
    public static void clearUnits() {
        units = null;
        playerUnits = null;
        enemyUnits = null;
        currentUnit = null;
        targetUnit = null;
        hoverUnit = null;
        enemyCount = 0;
        deadUnits.removeAllElements();
        redSheet = null;
        blueSheet = null;
        starSheet = null;
    }

    public static void clearSelection() {
        targetUnit = null;
        currentUnit = null;
        finishMove();
    }

    /**
     * The side is the one whose phase it is, since state 18 leaves no current unit to tell it.
     */
    public static void finishMove() {
        if (MechCanvas.playerPhase) {
            currentUnit = nextUnit(playerUnits, playerCount, currentUnit);
        } else {
            currentUnit = nextUnit(enemyUnits, enemyUnitCount, currentUnit);
        }
    }

    /**
     * The first unit after the given one, wrapping round to it last, that is alive and has not
     * acted. A unit that is no longer listed starts the search at the top.
     */
    private static Unit nextUnit(Unit[] list, int count, Unit after) {
        int start = -1;
        for (int i = 0; i < count; i++) {
            if (list[i] == after) {
                start = i;
            }
        }
        for (int i = 1; i <= count; i++) {
            Unit unit = list[(start + i) % count];
            if (!unit.acted && !unit.dead) {
                return unit;
            }
        }
        return null;
    }

    public static void beginTurn() {
        for (int i = 0; i < playerCount; i++) {
            playerUnits[i].acted = false;
        }
        for (int i = 0; i < enemyUnitCount; i++) {
            enemyUnits[i].acted = false;
        }
    }

    public static void skipTurn() {
        // Resting recovers a fifth of the unit's hp, never past its maximum.
        currentUnit.hp = Math.min(currentUnit.maxHp, currentUnit.hpTarget + currentUnit.maxHp / 5);
        currentUnit.hpTarget = currentUnit.hp;
    }

    public static void findEnemies(int range) {
        Unit[] list = currentUnit.playerSide ? enemyUnits : playerUnits;
        int count = currentUnit.playerSide ? enemyUnitCount : playerCount;
        enemyCount = 0;
        for (int i = 0; i < count && enemyCount < enemies.length; i++) {
            if (distance(currentUnit, list[i]) <= range) {
                enemies[enemyCount++] = list[i];
            }
        }
    }

    /**
     * Sorts the enemies found so that the nearest comes first, the one the computer goes for.
     */
    public static void sortEnemies() {
        for (int i = 1; i < enemyCount; i++) {
            Unit unit = enemies[i];
            int j = i;
            for (; j > 0 && distance(enemies[j - 1], currentUnit) > distance(unit, currentUnit); j--) {
                enemies[j] = enemies[j - 1];
            }
            enemies[j] = unit;
        }
    }

    private static int distance(Unit a, Unit b) {
        return Math.abs(a.col - b.col) + Math.abs(a.row - b.row);
    }

    /**
     * Returns the damage, or 0 for a miss. The defender's hpTarget drops at once; its shown hp
     * follows on the hit frame. A defender brought to 0 stays on the board until gainEnergy.
     */
    public static int attack(boolean counter, int aim, boolean splash) {
        Unit striker = counter ? targetUnit : currentUnit;
        Unit defender = counter ? currentUnit : targetUnit;
        if (!splash) {
            deadUnits.removeAllElements();
        }
        int chance = striker.accuracy;
        // The aiming kinds hit only as well as the swaying cursor was centred.
        if (striker.kind % 7 == 6) {
            chance = chance * aim / 100;
        }
        if (Math.abs(Master.random.nextInt() % 100) >= chance) {
            return 0;
        }
        int damage = striker.attack + Math.abs(Master.random.nextInt() % (striker.attack / 4 + 1));
        defender.hpTarget = Math.max(0, defender.hpTarget - damage);
        if (defender.hpTarget == 0) {
            defender.dead = true;
            deadUnits.addElement(defender);
        }
        // Experience is kept per kind, and a higher rank is worth more. A kind at the top rank
        // has nothing left to earn.
        if (MechCanvas.unitRank[striker.kind] < 3) {
            MechCanvas.unitExp[striker.kind] += 1 + defender.rank;
        }
        return damage;
    }

    public static void gainEnergy(int gain) {
        Unit unit = (Unit) deadUnits.lastElement();
        deadUnits.removeElement(unit);
        units[unit.row][unit.col] = null;
        // With its target gone, no counter follows.
        if (unit == targetUnit) {
            targetUnit = null;
        }
        if (unit.playerSide) {
            playerCount = remove(playerUnits, playerCount, unit);
            objectiveStatus = playerCount;
            Master.canvas.lostCount++;
            MechCanvas.unitCounts[unit.kind]--;
        } else {
            enemyUnitCount = remove(enemyUnits, enemyUnitCount, unit);
            MechCanvas.energy += gain;
            Master.canvas.killCount++;
        }
    }

    private static int remove(Unit[] list, int count, Unit unit) {
        int kept = 0;
        for (int i = 0; i < count; i++) {
            if (list[i] != unit) {
                list[kept++] = list[i];
            }
        }
        list[kept] = null;
        return kept;
    }

    public static boolean canLevelUp(Unit unit) {
        int rank = MechCanvas.unitRank[unit.kind];
        // Each rank needs 3 more experience than the one before: 3, 6 and 9 in all.
        if (rank >= 3 || MechCanvas.unitExp[unit.kind] < (rank + 1) * 3) {
            return false;
        }
        MechCanvas.unitRank[unit.kind] = rank + 1;
        Unit[] list = unit.playerSide ? playerUnits : enemyUnits;
        int count = unit.playerSide ? playerCount : enemyUnitCount;
        for (int i = 0; i < count; i++) {
            if (list[i].kind == unit.kind) {
                list[i].setRank(rank + 1);
            }
        }
        return true;
    }

    public static void drawUnits(Graphics g) {
        hoverUnit = units[MechCanvas.cursorPoint.row][MechCanvas.cursorPoint.col];
        for (int i = 0; i < playerCount; i++) {
            playerUnits[i].draw(g);
        }
        for (int i = 0; i < enemyUnitCount; i++) {
            enemyUnits[i].draw(g);
        }
        shakeRequested = false;
    }

    private void draw(Graphics g) {
        // The hit frame of a strike shows the new hp.
        if (shakeRequested) {
            hp = hpTarget;
        }
        (kind < 7 ? redSheet : blueSheet).drawTiled(g, kind % 7, drawX, drawY, faceLeft, true);
        starSheet.drawAt(g, rank, drawX, drawY);
    }

    /**
     * Shows the status panel in the slot, which drawPanel fills from hoverUnit. dialogsOpen stays
     * as it is, or later popups in slot 2 would be drawn as the hint box.
     */
    public void showStatus(int slot) {
        MechCanvas canvas = Master.canvas;
        canvas.dialogs[slot] = new ImageBuffer(1, width, height);
        canvas.dialogs[slot].flip();
        canvas.dialogSpeed[slot] = canvas.dialogTarget[slot];
        canvas.dialogReady[slot] = true;
    }
}

/*
 * Runs a turn-based tactics game on a full-screen canvas. A loop thread repaints and ticks about
 * every 80 ms, while keys arrive through keyPressed. screenMode picks the screen: 2 for the logos,
 * the title menu and the story or ending text, 0 for the town where units are recruited and
 * dismissed, and 1 for the battle map. On the map, currentState drives a state machine that
 * tickState advances each tick and handleKey advances on key presses, with pushState and popState
 * keeping a short history; player and computer phases alternate through state 11, and the computer
 * plans its moves with floodFill. A screen ends through a wipe started by buildFadeImage, after
 * which nextScreen frees the old screen with clearScene, loads the next one with loadLevel,
 * enterTownMenu or loadMap, and restarts the loop thread. Much of the state sits in static fields
 * beside Unit's and Master's, and damage animations and dialog panels live in small parallel
 * arrays indexed by slot.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is its own Runnable: startThread hands this object to a new Thread, and run keeps
 * looping only while that thread is still the one stored in gameThread. Key callbacks arrive on
 * the platform's event thread while ticks run on the loop thread, and both read and write the same
 * fields; only updateState, startThread and stopThread are synchronized.
 */
public class MechCanvas extends FullCanvas implements Runnable {
        /**
         * Identity of the loop thread. run compares Thread.currentThread() with this field on each
         * pass, so clearing it (stopThread) or replacing it (startThread after a stop) makes an
         * older thread leave its loop after its current sleep. It is volatile so the looping
         * thread sees that change.
         */
        private volatile Thread gameThread = null;
        /**
         * Becomes true at the end of the first updateState pass that does not throw. paint draws
         * nothing while it is false, so no frame is painted before at least one tick has set up
         * the screen's state.
         */
        private boolean running = false;
        /**
         * Saved translations for pushTranslate and popTranslate. The two stacks are pushed and
         * popped together, so each push must be matched by exactly one pop, or later pops restore
         * a translation saved by a different caller.
         */
        public static Stack transXStack = new Stack();
        public static Stack transYStack = new Stack();
        /**
         * Both start at -1 so that initScreen reads the canvas size only once. Because they are
         * static, the values are shared by every instance and by every layout computed against
         * them.
         */
        public static short screenWidth = -1, screenHeight = -1;
        public static short halfWidth = -1, halfHeight = -1;
        /**
         * Loaded on the -2 logo screen and kept across screens. titleImage holds the pointer art
         * that renderScene shows through two 7 by 9 clip windows beside the selected town menu
         * row. logoImage is dropped on entering the town and loaded again when returning to the
         * title menu.
         */
        public static Image titleImage = null;
        public static Image logoImage = null;
        public static Image spareImage = null;
        private int frameCounter = 0;
        /**
         * Pixel size used by drawDamage to offset the explosion bursts; unitSize / 4 gives 4 with
         * the value 18.
         */
        public static int unitSize = 18;
        public static boolean skipIntro;
        public static boolean soundEnabled = false;
        public static boolean inGame = false;
        private boolean pendingSound = false;
        private SoundPlayer sound = null;
        /**
         * Game action of the key currently held, cleared to 0 on release; it is static so it can
         * be polled without a canvas reference.
         */
        public static int keyHeld = 0;
        private MainMenu hud = null;
        /**
         * Selected row of the town menu: 0 opens recruiting, 1 opens dismissal and 2 starts the
         * battle. handleKey wraps it through 0..2 in both directions.
         */
        private int menuCursor = 0;
        /**
         * Side a battle menu slides in from, as returned by pickDirection: 1 left, 2 right, 3 top,
         * 4 bottom. renderScene resets it to 0, together with slideOffset, whenever state 4 is
         * drawn.
         */
        private int menuTop = 0;
        /**
         * Pixels the sliding battle menu has travelled so far. It grows by 30 per paint for
         * sideways slides and by 20 for vertical ones, until it reaches the menu's width or
         * height.
         */
        private int slideOffset = 0;
        /**
         * Anchor flags for drawString and drawImage; each combined value is small enough to store
         * as a byte.
         */
        public static byte textAnchor = Graphics.TOP | Graphics.LEFT;
        public static byte rightTopAnchor = Graphics.TOP | Graphics.RIGHT;
        public static byte centerTopAnchor = Graphics.TOP | Graphics.HCENTER;
        private int spare = 0;
        private int stepCounter = 0;
        /**
         * Set by tryAttack when it abandons an enemy search. State 13 then skips its own
         * sight-range search and keeps Unit.enemyCount as tryAttack left it.
         */
        private boolean noTargets = false;
        public int keyRepeat = 0;
        public static boolean showTileIds = false;
        /**
         * When true, drawHighlightText also outlines each string with a box sized from charWidth
         * and lineHeight.
         */
        private static boolean drawFocusBox = false;
        /**
         * One cellSize square shared by the transitions. For screenKind 0 it is filled black and
         * tiled over the screen in a growing diagonal. For screenKind 1 it is left as created and
         * only serves the non-null check in paint.
         */
        private static Image bufferImage = null;
        /**
         * fadeStep counts ticks since the current transition began and is reset by startThread.
         * gridSize is the number of cellSize squares per side needed to cover the screen height.
         */
        private static int fadeStep = 0, gridSize = 0;
        /**
         * Length of the transition in ticks: once fadeStep passes it, updateState ends the
         * transition. In the line wipe of screenKind 1 it is also the vertical spacing between the
         * lines.
         */
        private static int stepSize = 0;
        private static int cellSize = 30;
        public boolean inTransition = false;
        public boolean exitRequested = false;
        /**
         * When true, paint tiles bufferImage over the whole screen after drawing the scene and
         * then calls paintOverlay. renderScene also stops before drawing any dialog panel, leaving
         * that to paintOverlay.
         */
        public boolean drawDelayed = false;
        /**
         * Transition style chosen by loadLevel: 0 is the black diagonal wipe, 1 is the line wipe
         * used after the logo screens.
         */
        public byte screenKind = 0;
        private boolean flashing = false;
        /**
         * True only on the lastState 4 ending; it stops renderScene from blacking out the band
         * below introSprite2.
         */
        private boolean endScreen = false;
        /**
         * Set once a transition has fully covered the screen. paint then shows the black loading
         * frame, and after that exitRequested lets nextScreen run.
         */
        public boolean showingResult = false;
        /**
         * True while hud's help screen replaces the battle map. paint then asks hud to draw, and
         * state 3 in handleKey forwards keys to hud until Back is pressed.
         */
        public static boolean inMenuAction = false;
        public static int turnTimer = 0;
        public static int lastTimer = 0;
        public boolean saveRequested = false;
        public static boolean loadRequested = false;
        /**
         * False until loadMap finishes. renderScene draws nothing on the battle map until then, so
         * a paint that arrives mid-load never reads half-built map data.
         */
        private boolean mapReady = false;
        /**
         * Raw key code and game action of the last key press, both cleared on release. The select
         * and back checks and all cursor movement read these fields rather than the handleKey
         * argument.
         */
        public int lastKey = 0;
        public int lastGameAction = 0;
        /**
         * Fixed layout metrics used for every dialog and menu size. measureText assumes every
         * character is charWidth wide, so sizes are only as accurate as that assumption is for the
         * font in use.
         */
        public static int lineHeight = 12, charWidth = 12;
        /**
         * Current battle state. From the handlers: 1 status panel, 2 result dialog, 3 menu open, 4
         * free cursor, 6 choosing a move cell, 7 choosing a target, 8 walking, 10 attack, 11 phase
         * change, 12 end of a unit's action, 13 computer decision, 14 camera then nextAction, 15
         * damage animation, 16 wait, 17 counterattack, 18 all wait, 19 pickup spawn, 20 popup, 21
         * fade out, 22 save banner.
         */
        public static int currentState = 4;
        /**
         * Ring holding the last ten states left through pushState. Entries are overwritten after
         * ten pushes without a pop, so popState can go back at most ten steps.
         */
        private static int[] stateHistory = new int[10];
        private static int historyIndex = 0;
        /**
         * State that state 20 moves to when its popup is dismissed; showPopup sets it.
         */
        private static int pendingState = 4;
        /**
         * True while the player moves units. pushState, tickState and floodFill all branch on it,
         * and state 13 briefly changes it to steer floodFill.
         */
        public static boolean playerPhase = false;
        public static int turnNumber = 1;
        /**
         * Set by retreat. nextScreen then treats leaving the last map as a return to the town
         * rather than the ending.
         */
        private boolean skipped = false;
        /**
         * Move cost per tile index, read as mapTiles[mapData[row][col]]. State 19 also places
         * pickups only on tiles whose cost is 1.
         */
        public static byte[] mapTiles = null;
        /**
         * Tile indices by [row][col], read from the map resource in loadMap.
         */
        public static byte[][] mapData = null;
        public static SpriteSheet tileSet = null;
        public static int mapCols, mapRows;
        /**
         * Map positions of the energy pickup and the toolbox, or null when that pickup is not on
         * the map. State 8 collects one by comparing it with the cell the unit moved to.
         */
        public static Cursor energyCell = null;
        public static Cursor toolboxCell = null;
        /**
         * Player cursor on the battle map; the camera follows it in state 4.
         */
        public static Cursor cursorPoint = null;
        private Menu activeMenu = null;
        private Menu actionMenu = null;
        private Menu buyMenu = null;
        public Menu mainMenu = null;
        private Menu confirmMenu = null;
        /**
         * Countdown in ticks for the banners of states 11 and 22. At 10 the banner starts sliding
         * out and at 0 it is dismissed. A key press in those states sets it to 1, which skips the
         * slide.
         */
        private int waitFrames = 0;
        /**
         * Energy at the start of the battle, so the result dialog can show energy minus
         * energyStart as the amount gained.
         */
        public int energyStart = 0;
        public int killCount = 0;
        public int lostCount = 0;
        /**
         * Which screen is active: 0 the town menu, 1 the battle map, 2 a logo, title or story
         * screen. Most methods branch on it first.
         */
        public static int screenMode = 0;
        public final int screenCol = 0;
        public final int screenLayer = 1;
        public final int screenDepth = 2;
        /**
         * Images unpacked from the /g resource. They exist only while Unit.init runs and are set
         * to null straight after.
         */
        public static Image[] frameImages = null;
        /**
         * Index into Unit.enemies of the enemy the cursor sits on in state 7.
         */
        private int cursorIndex = 0;
        /**
         * Cells reached by the last floodFill, keyed by mapRows * x + y. With 12 rows, the cell at
         * x 3, y 5 has key 41; since y is always below mapRows, each cell gets its own key.
         */
        public static Hashtable reachMap = new Hashtable();
        /**
         * Path for the walking animation, stored from the destination back to the start.
         * advanceMove takes from the end, so the unit walks from the start first.
         */
        public static Vector pathNodes = new Vector();
        /**
         * Filled by floodFill when playerPhase is false. For each index i of Unit.enemies it keeps
         * up to 10 reached cells within attackRange of that enemy, and hasReach is set once any
         * cell is stored. resetFlags clears the counts before each search.
         */
        public static boolean hasReach = false;
        public static Node[][] reachNodes = new Node[10][10];
        public static int[] reachCounts = new int[10];
        private final int spriteSize = 5;
        /**
         * Five damage-animation slots. Slot 4 carries an ordinary attack or counterattack. Slots 0
         * to 3 carry the splash hits of a kind 6 attacker on its four neighbours and are reused to
         * show defeated units. panelDone marks a slot as idle.
         */
        private boolean[] panelDone;
        /**
         * Tick at which a slot finishes, and the tick it has reached so far; drawDamage advances
         * panelTick once per call.
         */
        private int[] panelTicks;
        private int[] panelTick;
        private boolean[] panelAlt;
        private int[] panelOrigin;
        /**
         * Position of the floating damage text, the line it bounces on, and its velocity per tick.
         */
        private int[] panelTextX;
        private int[] panelTextY;
        private int[] panelTextStart;
        private int[] panelVelY;
        private int[] panelVelX;
        /**
         * Flips sign every other tick, so the hit effect on the target jitters one pixel to the
         * left and right.
         */
        private int[] panelDir;
        private int[][] panelPath;
        /**
         * Ticks during which the attacker's own effect is drawn, and the tick on which the hit
         * lands on the target.
         */
        private int[] panelDuration;
        private int[] panelHitFrame;
        private int[] panelSpan;
        /**
         * Attacker's drawn position before the lunge. After panelDuration the attacker creeps back
         * to it one pixel per tick.
         */
        private int[] panelHomeX;
        private int[] panelHomeY;
        /**
         * Pixels the attacker is pushed back on the first tick of its animation.
         */
        private int[] panelLunge;
        /**
         * Units of each slot. They are cleared when the slot finishes, so no reference outlives
         * the animation.
         */
        public Unit[] panelTarget;
        public Unit[] panelAttacker;
        private boolean[] panelMissed;
        private String[] panelText;
        /**
         * True when a slot has no attacker, as for defeated units; drawDamage then draws
         * explosions instead of an attack.
         */
        private boolean[] panelNoAttacker;
        /**
         * Unit the computer is deciding for in state 13; tryAttack and findNearestReach read its
         * ranges.
         */
        private Unit selectedUnit = null;
        /**
         * State that state 14 enters after it has pointed the camera at the acting unit.
         */
        private int nextAction = 0;
        /**
         * Three dialog slots, each an image plus position and motion. loadMap makes slot 0 a small
         * panel that slides down from above and slot 1 the unit status panel. Slot 2 holds the
         * turn banners, popups, the save banner and the result dialog.
         */
        public ImageBuffer[] dialogs = new ImageBuffer[3];
        /**
         * Current offset of each slot from its home position; drawPanel adds it to dialogHomeX and
         * dialogHomeY.
         */
        public int[] dialogX = new int[3];
        public int[] dialogY = new int[3];
        /**
         * Pixels a slot moves per paint: positive slides in, negative slides out, 0 stays put.
         * dialogTarget holds the magnitude used when a slide starts.
         */
        public int[] dialogSpeed = new int[3];
        public int[] dialogHomeX = new int[3];
        public int[] dialogHomeY = new int[3];
        public int[] dialogW = new int[3];
        public int[] dialogH = new int[3];
        public int[] dialogTarget = new int[3];
        public int[] dialogPad = new int[3];
        public int[] dialogType = new int[3];
        public String[] dialogText = new String[3];
        /**
         * False until a slot's image is fully drawn; drawPanel skips a slot that is not ready.
         */
        public boolean[] dialogReady = new boolean[3];
        /**
         * True once a slot has been dismissed. While slot 2 is not closed, renderScene draws only
         * that slot and skips slots 0 and 1.
         */
        public boolean[] dialogClosed = new boolean[3];
        public int colorTop = 1711276032;
        public int colorMid = 6684672;
        public int colorBottom = -1157627904;
        public int colorEdge = -1140850689;
        public final int stateNone = 0;
        public final int stateTown = 1;
        public final int stateField = 2;
        public final int introBands = 3;
        /**
         * Set by showDialogBox. drawPanel then draws a plain box with text chosen by infoMode
         * instead of the slot's image. dismissDialog clears it.
         */
        private boolean dialogsOpen = false;
        /**
         * Text block drawPanel writes into slot 2: 0, 2 and 3 are the fixed pages shown on the
         * first map at turns 1, 4 and 8, and 1 is the battle result.
         */
        private int infoMode = 0;
        public int[] mapCache = null;
        public int extraState = 0;
        /**
         * Total units owned across all kinds. Recruiting stops at 8, and the battle cannot start
         * while it is 0.
         */
        public static int deployedCount = 0;
        public static int energy = 0;
        /**
         * Owned count, rank and experience for each of the 14 kinds. Only one half is used at a
         * time: difficulty 0 uses indexes 0 to 6 and difficulty 1 uses 7 to 13.
         */
        public static int[] unitCounts = new int[14];
        public static int[] unitRank = new int[14];
        public static int[] unitExp = new int[14];
        /**
         * Chooses the half of the unit tables the town menus use. base = difficulty * 14 / 2 gives
         * 0 or 7, and only 0 and 1 keep base + 6 within the 14 entries. nextScreen also uses it to
         * pick the story and ending screens.
         */
        public static int difficulty = 0;
        /**
         * Names for the 14 unit kinds, indexed by Unit.kind and by the town menus.
         */
        public static String[] unitNames = new String[] {
        		"\u673A\u7532\u673A\u67AA\u5175", "\u673A\u7532\u706B\u7BAD\u5175", "\u673A\u7532\u51B2\u950B\u5175", "\u673A\u7532\u5766\u514B\u5175",
        		"\u673A\u7532\u8F70\u70B8\u5175", "\u673A\u7532\u7279\u79CD\u5175", "\u673A\u7532\u6307\u6325\u5B98", "\u673A\u7532\u673A\u67AA\u5175", "\u673A\u7532\u706B\u7BAD\u5175", "\u673A\u7532\u51B2\u950B\u5175",
        		"\u673A\u7532\u5766\u514B\u5175", "\u673A\u7532\u8F70\u70B8\u5175", "\u673A\u7532\u7279\u79CD\u5175", "\u673A\u7532\u72D9\u51FB\u5175" };
        /**
         * Display names for unit ranks, indexed by unitRank and Unit.rank values 0 to 3.
         */
        public static String[] rankNames = new String[] { "\u4E0B\u58EB", "\u4E2D\u5C09", "\u5C11\u6821", "\u4E0A\u6821" };
        /**
         * Recruiting price per kind. Both halves hold the same seven prices, so a menu row index
         * and that row plus 7 give the same cost. Dismissing refunds two thirds: 300 gives 200 and
         * 500 gives 333.
         */
        public static int[] unitCosts = new int[] { 150, 200, 300, 500, 800, 1500, 2000, 150, 200, 300, 500, 800, 1500, 2000 };
        private SpriteSheet menuArt = null;
        private SpriteSheet selectArt = null;
        private Cursor pointerCursor = null;
        private Menu energyMenu = null;
        private Menu cancelMenu = null;
        private Menu buyTypeMenu = null;
        private Menu buyPriceMenu = null;
        private Menu sellMenu = null;
        private Menu sellCountMenu = null;
        private Menu sellPriceMenu = null;
        private Menu recycleMenu = null;
        /**
         * Sub-screens of the town menu held in menuState: menuRecruit is the three-row choice, and
         * menuBuy and menuSell are the recruiting and dismissal lists.
         */
        private final int menuRecruit = 0;
        private final int stateSub = 1;
        private final int menuBuy = 2;
        private final int menuSell = 3;
        private int menuState = menuRecruit;
        /**
         * Story screen data set by loadLevel. introLabelA and introLabelB hold the text "null"
         * when a phase has no label, and introText holds "/null" when there is no sprite; these
         * are compared as strings, not against null.
         */
        public Image introImage = null;
        public SpriteSheet introSprite = null;
        public SpriteSheet introSprite2 = null;
        public String introText = null;
        public String introLabelA = null;
        public String introLabelB = null;
        /**
         * Step of the story screen: 0 fades introLabelA, 1 fades introLabelB, 2 scrolls the text.
         * tickState moves on to the next phase each time a fade-out completes.
         */
        public int introPhase = 0;
        public int introFlags = 0;
        public boolean introShown = true;
        public boolean introHidden = false;
        /**
         * True while a label fades in. tickState turns it off when the timer runs out, handleKey
         * when a key is pressed, and it turns back on after the label has faded out.
         */
        public boolean fadeIn = true;
        /**
         * Ticks left on the screen timer started by setTimer; -1 or 0 means no timer is running.
         */
        public int timerTicks = -1;
        public int introTicks = 0;
        /**
         * Vertical position of the scrolling text; loadLevel sets it to one line above the bottom
         * before each scroll.
         */
        public int introY = screenHeight;
        /**
         * Lowest value introY may reach before the scroll ends. It is negative, so the text has
         * moved fully above the top by then.
         */
        public int introOffset = 0;
        /**
         * Brightness of the fading label, from 0 to 255.
         */
        public int fadeAlpha = 0;
        public int fadeSpeed = 15;
        public int introSpeed = 1;
        /**
         * Viewport of the battle map. updateCamera sets pixelX and pixelY to where the view should
         * be, and translateCamera draws from drawX and drawY.
         */
        public static Cursor camera = new Cursor();
        /**
         * Object the camera follows, or null to leave the view where it is.
         */
        public Cursor cameraTarget = null;
        /**
         * Tile range renderScene draws, recomputed each tick by updateCamera; the end values are
         * exclusive.
         */
        public int viewCol = 0, viewRow = 0, viewEndCol = 0, viewEndRow = 0;
        /**
         * Largest view offsets that keep the viewport inside the map.
         */
        public int camMaxX = 0, camMaxY = 0;
        public int cameraBias = 0;
        /**
         * Aim wobble used in targetMode. The offsets are added to the cursor and read by state 10
         * to scale the hit chance; the direction flags say which way each offset is currently
         * moving.
         */
        public int shakeOffsetX = 0;
        public int shakeOffsetY = 0;
        public boolean shakeDirX = false;
        public boolean shakeDirY = false;
        /**
         * True while a kind 6 or kind 13 unit aims. The cursor wobbles, and renderScene marks the
         * targets with a different sprite.
         */
        public boolean targetMode = false;

        public void initScreen() {
                // The -1 check makes the size readout happen once; later instances keep the first
                // values.
                if (screenWidth == -1) {
                        screenWidth = (short) getWidth();
                        screenHeight = (short) getHeight();
                        halfWidth = (short) (screenWidth / 2);
                        halfHeight = (short) (screenHeight / 2);
                        // The class object is kept so that loadMap can open map resources through
                        // Master.classRef.
                        Master.classRef = getClass();
                }
                keyRepeat = 6;
        }

        public synchronized void startThread() {
                // The transition flags are cleared before a new thread starts, so the next screen
                // is drawn without a leftover wipe.
                inTransition = false;
                exitRequested = false;
                fadeStep = 0;
                // A thread is started only when none is stored. After stopThread clears the field
                // this starts a fresh one, while the old loop ends at its next check.
                if (gameThread == null) {
                        gameThread = new Thread(this);
                        gameThread.start();
                }
        }

        public synchronized void stopThread() {
                // Only the fields are cleared. The thread is not interrupted and finishes the pass
                // it is in before leaving its loop.
                gameThread = null;
                running = false;
        }

        public void buildFadeImage() {
                // Setting inTransition makes updateState count fadeStep and paint draw the wipe in
                // place of the scene from the next frame on.
                inTransition = true;
                if (screenKind == 0) {
                        bufferImage = Image.createImage(cellSize, cellSize);
                        Graphics g = bufferImage.getGraphics();
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, cellSize, cellSize);
                        // With a 208 pixel screen and 30 pixel cells, gridSize is 208 / 30 + 1 = 7
                        // and the wipe lasts 49 ticks. paint fills every cell whose col + row is
                        // below fadeStep, so the diagonal has covered all cells by tick 13 and the
                        // screen stays black for the remaining ticks.
                        gridSize = screenHeight / cellSize + 1;
                        stepSize = gridSize * gridSize;
                } else {
                        bufferImage = Image.createImage(cellSize, cellSize);
                        stepSize = 5;
                }
        }

        public void run() {
                // The loop runs while this thread is still the one in gameThread. nextScreen
                // replaces it mid-loop, so the old thread exits after its sleep.
                Thread thisThread = Thread.currentThread();
                try {
                        while (thisThread == gameThread) {
                                // repaint only queues a paint. The paint runs on the event thread,
                                // before or after the updateState that follows.
                                repaint(0, 0, screenWidth, screenHeight);
                                updateState();
                                // Each pass sleeps 80 ms after its work, so a tick is never
                                // shorter than that; setTimer counts in these ticks.
                                Thread.sleep(80L);
                        }
                } catch (InterruptedException e) {
                }
        }

        // Some devices report a shorter canvas; map those heights to the usable screen height.
        public int getHeight() {
                // The mapped height also reaches screenHeight through initScreen, so every layout
                // uses it; a 144 pixel canvas, for example, is laid out as 208 pixels tall.
                int h = super.getHeight();
                if (h == 129) h = 160;
                else if (h == 144) h = 208;
                else if (h == 187 || h == 182) h = 204;
                return h;
        }

        /**
         * Nothing is paused or resumed when the canvas is hidden or shown; the loop thread keeps
         * running.
         */
        public void hideNotify() {}
        public void showNotify() {}

        public void keyPressed(int keyCode) {
                // lastKey and lastGameAction are stored before handleKey runs, because the
                // handlers read these fields rather than the keyCode argument.
                lastKey = keyCode;
                try {
                        // getGameAction can throw for codes that have no game action.
                        // lastGameAction then keeps its previous value, which is 0 after any
                        // release.
                        lastGameAction = getGameAction(keyCode);
                } catch (Exception e) {}
                keyHeld = lastGameAction;
                handleKey(lastKey);
        }

        public void keyReleased(int keyCode) {
                // Clearing both fields on release means handleKey runs once per press; no key
                // repeat is handled here.
                lastKey = 0;
                lastGameAction = 0;
                keyHeld = 0;
        }

        /**
         * index and loops go unchanged to the player held in sound, which loadLevel creates on the
         * -2 logo screen.
         */
        public void playSound(final int index, final int loops) {
                try {
                        // Sound plays only when soundEnabled is set. Otherwise the call does
                        // nothing. Each sound gets its own short-lived thread.
                        if (soundEnabled) {
                                new Thread(new Runnable() {
                                        public void run() {
                                                // The static accessor is reached with
                                                // MechCanvas.this because this code runs inside an
                                                // anonymous Runnable.
                                                MechCanvas.getSound(MechCanvas.this).play(index, loops);
                                        }
                                }).start();
                        }
                } catch (Exception e) {
                        // Only failures while starting the thread land here; errors inside the
                        // sound thread are not caught by this block.
                        System.out.println(new StringBuffer().append("sfsf ").append(e).toString());
                }
        }

        /**
         * Runs once per loop pass and is synchronized with startThread and stopThread. The order
         * matters: Master's animation counters first, then this screen's tick, then the transition
         * step, and finally nextScreen if the screen has asked to leave.
         */
        private synchronized void updateState() {
                try {
                        Master.updateAnimation();
                        tickState();
                        if (inTransition) {
                                // When the wipe ends in mode 0 or 1, or on a mode-2 screen that is
                                // not a logo, the title menu (-1) or the lastState 4 ending,
                                // showingResult is set so that paint shows the loading frame
                                // first. Every other screen goes to nextScreen directly.
                                if (++fadeStep > stepSize) {
                                        if (screenMode == 2 && Master.lastState != -1 && Master.lastState != -2 &&
                                                        Master.lastState != -3 && Master.lastState != -4 && Master.lastState != 4 ||
                                                        screenMode == 0 || screenMode == 1) {
                                                showingResult = true;
                                        } else {
                                                exitRequested = true;
                                        }
                                }
                        }
                        // nextScreen runs here on the loop thread itself, after the tick; it stops
                        // this thread and starts a new one.
                        if (exitRequested) nextScreen();
                        // Reached only when the tick did not throw. An exception skips this line
                        // and the rest of the pass, and the next pass tries again.
                        running = true;
                } catch (Exception e) {}
        }

        public static void resetClip(Graphics g) {
                // Translating by the negated current offsets moves the origin back to the screen
                // corner before the clip is widened to the whole screen.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.setClip(0, 0, screenWidth, screenHeight);
        }

        public static void pushTranslate(Graphics g) {
                transXStack.push(new Integer(g.getTranslateX()));
                transYStack.push(new Integer(g.getTranslateY()));
        }

        public static void popTranslate(Graphics g) {
                // Translates by the difference between the current offset and the saved one, so
                // the absolute offset becomes exactly what pushTranslate recorded.
                g.translate(-g.getTranslateX() + ((Integer) transXStack.pop()).intValue(),
                                -g.getTranslateY() + ((Integer) transYStack.pop()).intValue());
        }

        public void paint(Graphics g) {
                // Nothing is drawn once a screen has asked to leave, or before the first tick has
                // run.
                if (exitRequested) return;
                if (!running) return;
                try {
                        if (inTransition) {
                                // No wipe can be drawn until buildFadeImage has created the
                                // buffer.
                                if (bufferImage == null) return;
                                // Loading frame: a black screen with text. On the way from the
                                // town to a map it also shows the map number as Master.savedState
                                // + 1, so savedState 0 shows 1.
                                if (showingResult) {
                                        g.setColor(0);
                                        g.fillRect(0, 0, screenWidth, screenHeight);
                                        g.setFont(hud.font);
                                        if (screenMode == 0) {
                                                // The number line sits half a line above one third
                                                // of the height: with height 208 and lineHeight 12
                                                // that is 208 / 3 - 6 = 63.
                                                int arcSize = lineHeight / 2;
                                                int barY = screenHeight / 3 - arcSize;
                                                g.setClip(0, barY, screenWidth, lineHeight);
                                                g.setColor(255, 0, 0);
                                                g.drawString(
                                                                new StringBuffer().append("\u7B2C  ").append(Master.savedState + 1).append("  \u5173").toString(),
                                                                screenWidth / 2, barY, centerTopAnchor);
                                                // The loading text uses the bottom fifth, starting
                                                // at 208 * 4 / 5 = 166 on a 208 pixel screen.
                                                int loadY = screenHeight * 4 / 5;
                                                g.setClip(0, loadY, screenWidth, screenHeight / 5);
                                                g.setColor(255, 255, 255);
                                                g.drawString("\u52A0\u8F7D\u4E2D...", screenWidth / 2, loadY, centerTopAnchor);
                                        } else {
                                                int loadY = screenHeight * 4 / 5;
                                                g.setClip(0, loadY, screenWidth, screenHeight / 5);
                                                g.setColor(255, 255, 255);
                                                g.drawString("\u52A0\u8F7D\u4E2D...", screenWidth / 2, loadY, centerTopAnchor);
                                        }
                                        // The town-to-map frame stays up until frameCounter passes
                                        // 10 paints before exitRequested lets nextScreen load the
                                        // map; other modes leave after one paint.
                                        if (screenMode == 0) {
                                                if (++frameCounter > 10) exitRequested = true;
                                        } else {
                                                exitRequested = true;
                                        }
                                } else {
                                        if (screenKind == 0) {
                                                // Each cell is placed in screen coordinates by
                                                // subtracting the current translation in the
                                                // drawImage call.
                                                for (int col = 0; col < gridSize; col++)
                                                        for (int row = 0; row < gridSize; row++)
                                                                if (col + row < fadeStep)
                                                                        g.drawImage(bufferImage, -g.getTranslateX() + col * cellSize,
                                                                                        -g.getTranslateY() + row * cellSize, textAnchor);
                                        } else {
                                                // The line wipe draws in screen coordinates, so any
                                                // translation and clip are reset first.
                                                resetClip(g);
                                                g.setColor(16777215);
                                                for (int y = 0; y < screenHeight; y += stepSize)
                                                        g.drawLine(0, y + fadeStep, screenWidth, y + fadeStep);
                                        }
                                }
                                return;
                        }
                        // While the help screen is open it replaces the battle map entirely.
                        if (inMenuAction) {
                                hud.drawHelp(g);
                        } else {
                                renderScene(g);
                        }
                        // The covering tiles use the gridSize left by the last buildFadeImage with
                        // screenKind 0, followed by the overlay from Master.canvas.
                        if (drawDelayed) {
                                resetClip(g);
                                for (int col = 0; col < gridSize; col++)
                                        for (int row = 0; row < gridSize; row++)
                                                g.drawImage(bufferImage, col * cellSize, row * cellSize, textAnchor);
                                Master.canvas.paintOverlay(g);
                        }
                } catch (Exception e) {
                }
        }

        /**
         * FIRE also counts as select, so both the soft key and the centre key confirm.
         */
        public boolean isSelectPressed() {
                // Key code -6 is the left soft key on FullCanvas.
                return lastKey == -6 || lastGameAction == Canvas.FIRE;
        }

        public boolean isBackPressed() {
                // Key code -7 is the right soft key on FullCanvas; it is the only back key, and no
                // game action counts as back.
                return lastKey == -7;
        }

        /**
         * Draws at the origin of the current translation, so callers translate to the text
         * position first. Any exception thrown while drawing is dropped.
         */
        public static void drawHighlightText(Graphics g, String text) {
                try {
                        if (text != null) {
                                g.setFont(Menu.labelFont);
                                g.setColor(210, 253, 255);
                                g.drawString(text, 0, 0, textAnchor);
                                if (drawFocusBox) {
                                        g.setColor(255, 255, 255);
                                        // The box width assumes fixed-width characters: a 5
                                        // character string gives a 59 by 11 box with charWidth and
                                        // lineHeight at 12.
                                        g.drawRect(0, 0, charWidth * text.length() - 1, lineHeight - 1);
                                }
                        }
                } catch (Exception e) {}
        }

        /**
         * Same as drawHighlightText but in grey and without the focus box.
         */
        public static void drawText(Graphics g, String text) {
                try {
                        if (text != null) {
                                g.setFont(Menu.labelFont);
                                g.setColor(168, 168, 168);
                                g.drawString(text, 0, 0, textAnchor);
                        }
                } catch (Exception e) {}
        }

        public static int measureText(String text) {
                // A 4 character label measures 48 pixels; the width is not taken from the font.
                return text.length() * charWidth;
        }

        public MechCanvas(boolean fullScreen) {
                super();
                // Screen metrics are read as soon as the canvas exists, before any screen is
                // loaded.
                initScreen();
        }

        /**
         * Sets up a mode-2 screen for Master.lastState. Values -4, -3 and -2 are logo screens,
         * stepped through in that order by nextScreen. -1 is the menu drawn by hud. 2 and 3 show
         * a label and then scroll the 15 lines of the side's ending, 4 is the end screen, and any
         * other value scrolls 13 lines of text.
         */
        public void loadLevel() {
                // Each call resets the shared screen flags first, because the same fields serve
                // every mode-2 screen.
                fadeIn = true;
                endScreen = false;
                screenMode = 2;
                screenKind = 0;
                flashing = false;
                if (Master.lastState == -4) {
                        // The three logo screens use the line wipe and a 2 second timer of 24
                        // ticks, after which tickState starts the wipe.
                        screenKind = 1;
                        introSprite = new SpriteSheet("/logo1.png", 1);
                        setTimer(2000);
                        return;
                }
                if (Master.lastState == -3) {
                        screenKind = 1;
                        introSprite = new SpriteSheet("/logo2.png", 1);
                        setTimer(2000);
                        return;
                }
                if (Master.lastState == -2) {
                        screenKind = 1;
                        introSprite = new SpriteSheet("/logo3.png", 1);
                        setTimer(2000);
                        // The last logo screen also prepares what the title menu at -1 needs: the
                        // two images, the hud menu and the sound player. The gc calls around the
                        // image loads free memory first.
                        System.gc();
                        try {
                                if (logoImage == null) logoImage = Image.createImage("/title.png");
                                if (titleImage == null) titleImage = Image.createImage("/j.png");
                        } catch (Exception e) {}
                        System.gc();
                        // hud is created again each time this screen loads; handleKey, paint and
                        // renderScene use it on the later screens.
                        hud = new MainMenu(this, 7, 210, 253, 255, screenHeight - lineHeight * 2 - 2, true);
                        sound = new SoundPlayer(Master.app);
                        return;
                }
                if (Master.lastState == 4) {
                        endScreen = true;
                }
                int taskLines = 0;
                // The title menu at -1 is drawn entirely by hud and needs none of the setup below,
                // so it returns here after endScreen has been set.
                if (Master.lastState == -1) return;
                // The ending and the victory screens both get a 2 second timer, after which
                // tickState fades their label out.
                if (Master.lastState == 4) {
                        introLabelA = "null";
                        introLabelB = "\u6E38\u620F\u7ED3\u675F";
                        introText = "/null";
                        setTimer(2000);
                } else if (Master.lastState != 2 && Master.lastState != 3) {
                        introLabelA = "null";
                        introLabelB = "null";
                        introText = "/null";
                        // Scroll length in lines: 13 for the story screens and 15 for the two
                        // victory endings, the same row counts renderScene draws.
                        taskLines = 13;
                } else {
                        introLabelA = "null";
                        introLabelB = "\u80DC\u5229";
                        introText = "/null";
                        taskLines = 15;
                        setTimer(2000);
                }
                if (taskLines > 0) {
                        // introTicks only counts upward during a scroll, so it is reset here for
                        // the new one.
                        if (introTicks > 0) introTicks = 0;
                        int lineH = lineHeight + 5;
                        // The scroll ends when introY drops below minus the full text height; with
                        // lineHeight 12 and 13 lines that is -(13 * 17) = -221.
                        introOffset = -(taskLines * lineH);
                        // introImage only needs to exist: tickState ends the scroll at once when
                        // it is null, and renderScene then draws no text. The text itself comes
                        // from hud.helpTexts on every paint.
                        introImage = Image.createImage(2, 2);
                        Graphics ig = introImage.getGraphics();
                        ig.setColor(0, 0, 0);
                        ig.fillRect(0, 0, introImage.getWidth(), introImage.getHeight());
                        for (int i = 0; i < taskLines; i++) {
                                ig.setColor(210, 253, 255);
                                ig.setFont(Menu.labelFont);
                        }
                }
                System.gc();
                // A sprite path other than "/null" loads a header sprite, and the scroll limit
                // moves down by one line to make room for it.
                boolean hasImage = introText != null && !introText.equals("/null");
                if (hasImage) {
                        introSprite = new SpriteSheet(introText, 1);
                        introOffset += lineHeight;
                }
                fadeAlpha = 0;
                // The scroll starts one line above the bottom edge.
                introY = screenHeight - lineHeight;
                // The first phase is the first label that is not "null"; when neither label is
                // set, the screen goes straight to scrolling.
                if (!introLabelA.equals("null")) {
                        introPhase = 0;
                } else if (!introLabelB.equals("null")) {
                        introPhase = 1;
                } else {
                        introPhase = 2;
                }
        }

        public void renderOverlay(Graphics g) {
                // The title menu is drawn entirely by hud.
                hud.paint(g);
        }

        public void enterTownMenu() {
                // The title image is dropped on entering the town and reloaded when going back to
                // the title.
                if (logoImage != null) logoImage = null;
                System.gc();
                screenMode = 0;
                menuCursor = 0;
                if (mapReady) mapReady = false;
                // recycleMenu holds a single label, the refund line shown while dismissing units.
                recycleMenu = new Menu(1);
                recycleMenu.layout(charWidth * 4 + 3);
                deployedCount = 0;
                // deployedCount is rebuilt from the per-kind counts each time, so it matches
                // unitCounts however they last changed.
                for (int i = 0; i < 14; i++) deployedCount += unitCounts[i];
                // frameCounter restarts so that the next loading frame waits its full 10 paints.
                frameCounter = 0;
                System.gc();
        }

        public void loadMap() {
                System.gc();
                screenMode = 1;
                // The map index is savedState, which is then advanced so that a later save or
                // loading frame points at the next map; it stops at 8, the last map.
                Master.lastState = Master.savedState;
                if (Master.savedState < 8) Master.savedState++;
                // Dialog state left over from an earlier map is cleared before the new panels are
                // set up.
                if (dialogsOpen) dialogsOpen = false;
                drawDelayed = false;
                resetPanels();
                // Slot 0 slides down from above to its place at the top left; slot 1, the status
                // panel, is centred and slides in sideways.
                openInfoPanel(0, 3, 3, charWidth * 5, lineHeight + 8 + 6);
                dialogType[0] = 1;
                dialogTarget[0] = 8;
                openInfoPanel(1, (screenWidth - Unit.width) / 2, (screenHeight - Unit.height) / 2, Unit.width, Unit.height);
                dialogType[1] = 2;
                dialogTarget[1] = 40;
                skipped = false;
                // Master.ready means a saved game is being resumed: the player's phase continues
                // with the saved turn number and no banner. Otherwise the computer's phase is
                // current, and state 11 flips to the player's first turn.
                if (Master.ready) {
                        playerPhase = true;
                        turnNumber = Master.toUnsigned(Master.saveData[1]);
                        dismissDialog(2);
                        waitFrames = 0;
                        currentState = 4;
                } else {
                        playerPhase = false;
                        turnNumber = 1;
                        pushState(11);
                }
                InputStream is = null;
                DataInputStream dis = null;
                System.gc();
                // The map file starts with one byte each for columns and rows, followed by the
                // tile index of every cell, row by row.
                try {
                        is = Master.classRef.getResourceAsStream(
                                        new StringBuffer().append("/map").append(Master.lastState).append(".pr3").toString());
                        dis = new DataInputStream(is);
                        mapCols = dis.readByte();
                        mapRows = dis.readByte();
                        mapData = new byte[mapRows][mapCols];
                        for (int r = 0; r < mapRows; r++)
                                for (int c = 0; c < mapCols; c++)
                                        mapData[r][c] = dis.readByte();
                        dis.close();
                        is.close();
                } catch (IOException e) {
                } finally {
                        is = null;
                        dis = null;
                        System.gc();
                }
                // The move-cost table and tile sheet depend on the map: maps 0 to 3 use the first
                // set and maps 4 to 8 the second. In both, low tile indices cost 1 and higher ones
                // cost 10, so a unit with fewer than 10 move points left cannot enter those cells.
                switch (Master.lastState) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                                mapTiles = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1,
                                                10, 10, 10, 10, 10, 10, 10, 10, 10, 10 };
                                tileSet = new SpriteSheet("/guan1.png", 9, 2);
                                break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                                mapTiles = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 10, 10, 10, 10, 10, 10,
                                                10, 10, 10, 10, 10, 10 };
                                tileSet = new SpriteSheet("/guan2.png", 10, 2);
                                break;
                        default:
                                break;
                }
                // Pickups saved with the game are restored from save bytes 15 to 18, column before
                // row. A column byte of 0 means no pickup, which cannot clash with a real one
                // because pickups spawn at column 3 or more.
                if (Master.ready) {
                        if (Master.saveData[15] != 0) {
                                energyCell = new Cursor();
                                energyCell.jumpTo(Master.saveData[15], Master.saveData[16]);
                        }
                        if (Master.saveData[17] != 0) {
                                toolboxCell = new Cursor();
                                toolboxCell.jumpTo(Master.saveData[17], Master.saveData[18]);
                        }
                }
                System.gc();
                if (frameImages == null) {
                        try {
                                // Packed PNG frames: a 4-digit base-16 count, 6 header bytes, then size-prefixed images.
                                is = getClass().getResourceAsStream("/g");
                                dis = new DataInputStream(is);
                                byte[] countBytes = new byte[4];
                                dis.readFully(countBytes);
                                // The count is four bytes read as base-16 digits: bytes 0, 0, 1
                                // and 2 give 1 * 16 + 2 = 18 images.
                                frameImages = new Image[countBytes[0] * 16 * 16 * 16 + countBytes[1] * 16 * 16 + countBytes[2] * 16 + countBytes[3]];
                                byte[] sizeBytes = new byte[4];
                                // Six bytes after the count are skipped without being used.
                                dis.readFully(new byte[6]);
                                for (int i = 0; i < frameImages.length; i++) {
                                        dis.readFully(sizeBytes);
                                        // Each image's byte length is stored in the same
                                        // four-digit form, followed by that many bytes of PNG
                                        // data.
                                        byte[] data = new byte[sizeBytes[0] * 16 * 16 * 16 + sizeBytes[1] * 16 * 16 + sizeBytes[2] * 16 + sizeBytes[3]];
                                        dis.readFully(data);
                                        frameImages[i] = Image.createImage(data, 0, data.length);
                                }
                                is.close();
                                is = null;
                                System.gc();
                        } catch (Exception e) {}
                }
                // Unit.init runs while frameImages is loaded; the array is released right after to
                // free memory.
                Unit.init();
                frameImages = null;
                System.gc();
                cursorPoint = new Cursor();
                // The cursor starts on the current unit, and the camera is set to follow it.
                cursorPoint.speed = 15;
                Unit.clearSelection();
                cursorPoint.jumpTo(Unit.currentUnit.col, Unit.currentUnit.row);
                // centerCamera reads tileSet, so it must run after the tile sheet has been chosen
                // above.
                centerCamera();
                setCameraTarget(cursorPoint);
                System.gc();
                // buyMenu is the two-entry menu offered after a move; state 8 enables its first
                // entry only when an enemy is in range.
                buyMenu = new Menu(2);
                buyMenu.addItem("\u653B\u51FB", null, (byte) 2);
                buyMenu.addItem("\u5F85\u673A", null, (byte) 5);
                buyMenu.layout(charWidth * 2);
                // Action menu for a selected unit; state 4 in handleKey enables entry 1 only when
                // an enemy is within attackRange.
                actionMenu = new Menu(5);
                actionMenu.addItem("\u79FB\u52A8", null, (byte) 1);
                actionMenu.addItem("\u653B\u51FB", null, (byte) 2);
                actionMenu.addItem("\u72B6\u6001", null, (byte) 6);
                actionMenu.addItem("\u5168\u4F53\u5F85\u673A", null, (byte) 3);
                actionMenu.addItem("\u5F85\u673A", null, (byte) 5);
                actionMenu.layout(charWidth * 4);
                activeMenu = actionMenu;
                System.gc();
                // Confirmation submenu for leaving to the title. Its first entry carries action
                // 101, which state 3 in handleKey handles itself.
                confirmMenu = new Menu(2);
                confirmMenu.addItem("\u662F", null, (byte) 101);
                confirmMenu.addItem("\u5426", null, (byte) 12);
                confirmMenu.layout(charWidth * 1);
                // mainMenu opens on an empty cell. Entry 1 is enabled only when Master.saved is
                // set, and the last entry leads into confirmMenu.
                mainMenu = new Menu(5);
                mainMenu.addItem("\u4FDD\u5B58\u8FDB\u5EA6", null, (byte) 8);
                mainMenu.addItem("\u8BFB\u53D6\u8FDB\u5EA6", null, (byte) 9);
                mainMenu.addItem("\u64A4    \u9000", null, (byte) 11);
                mainMenu.addItem("\u6E38\u620F\u5E2E\u52A9", null, (byte) 100);
                mainMenu.addItem("\u8FD4\u56DE\u83DC\u5355", confirmMenu, (byte) 0);
                mainMenu.layout(charWidth * 5);
                System.gc();
                if (Master.ready) {
                        // Save bytes 48 and 49 hold the starting energy, high byte first: 5 and 20
                        // give 5 * 256 + 20 = 1300.
                        energyStart = Master.toUnsigned(Master.saveData[48]) * 256 +
                                        Master.toUnsigned(Master.saveData[49]);
                        lostCount = Master.saveData[13];
                        killCount = Master.saveData[14];
                } else {
                        energyStart = energy;
                        killCount = 0;
                        lostCount = 0;
                }
                initPanels();
                // Clearing Master.ready here makes later loadMap calls start fresh unless a new
                // load sets it again.
                Master.ready = false;
                mapReady = true;
        }

        public void clearScene() {
                // Frees the resources of whichever screen mode is current, so screenMode must
                // still name the old screen when this runs.
                if (screenMode == 2) {
                        introImage = null;
                        introText = null;
                        introSprite = null;
                        introSprite2 = null;
                        introLabelA = null;
                        introLabelB = null;
                        System.gc();
                        return;
                }
                if (screenMode == 0) {
                        clearMenus();
                        return;
                }
                if (screenMode != 1) return;
                // Leaving the battle map drops the map, the pickups, the units, the cursor, the
                // damage slots, the dialog images and the menus.
                mapData = null;
                tileSet = null;
                energyCell = null;
                toolboxCell = null;
                Unit.clearUnits();
                setCameraTarget(null);
                selectedUnit = null;
                cursorPoint = null;
                releasePanels();
                closeAllMenus();
                if (actionMenu != null) { actionMenu.reset(); actionMenu = null; }
                if (buyMenu != null) { buyMenu.reset(); buyMenu = null; }
                if (activeMenu != null) { activeMenu.reset(); activeMenu = null; }
                if (mainMenu != null) { mainMenu.reset(); mainMenu = null; }
        }

        public void exitGame() {
                // Asks the MIDlet to destroy itself unconditionally.
                Master.app.destroyApp(true);
        }

        public void tickState() {
                if (screenMode == 2) {
                        // The screen timer counts down once per tick. When it reaches 0, a logo
                        // screen starts its wipe and any other screen starts fading its label out.
                        if (timerTicks > 0) {
                                timerTicks--;
                                if (timerTicks == 0) {
                                        if (Master.lastState == -2 || Master.lastState == -3 || Master.lastState == -4)
                                                buildFadeImage();
                                        else
                                                fadeIn = false;
                                }
                        }
                        // Label fading and scrolling apply only to story and ending screens, not
                        // to the logos or the title menu.
                        if ((Master.lastState != -2 && Master.lastState != -3 && Master.lastState != -4) &&
                                        Master.lastState != -1) {
                                // At 20 per tick a label reaches full brightness in 13 ticks (13 *
                                // 20 = 260, clamped to 255) and fades out again in 13.
                                fadeSpeed = 20;
                                if (introPhase < 2) {
                                        if (fadeIn) {
                                                fadeAlpha += fadeSpeed;
                                                if (fadeAlpha > 255) fadeAlpha = 255;
                                        } else {
                                                fadeAlpha -= fadeSpeed;
                                                if (fadeAlpha < 0) {
                                                        // When the fade-out drops below 0, the timer is
                                                        // cleared and the next phase starts fading in.
                                                        cancelTimer();
                                                        fadeAlpha = 0;
                                                        introPhase++;
                                                        fadeIn = true;
                                                }
                                        }
                                } else if (introPhase == 2) {
                                        // The lastState 4 ending builds no text image, so its
                                        // screen ends here as soon as the label phases are over.
                                        if (introImage == null) {
                                                exitRequested = true;
                                                return;
                                        }
                                        // The text moves up introSpeed pixels per tick.
                                        // renderScene also lowers introY by 2 on each paint when a
                                        // header sprite is shown, so those screens scroll faster.
                                        introY -= introSpeed;
                                        introTicks += introSpeed;
                                        // Once past the end, a screen without a header sprite
                                        // leaves directly; one with a sprite goes through the wipe
                                        // first.
                                        if (introY < introOffset) {
                                                if (introSprite == null) exitRequested = true;
                                                else buildFadeImage();
                                        }
                                }
                        }
                        return;
                }
                if (screenMode == 0) return;
                if (screenMode != 1) return;
                // The cursor wobble and the camera move on every tick, but the battle states below
                // wait while the camera is still moving.
                updateCursorBlink(cursorPoint);
                updateCamera();
                if (camera.moving) return;
                switch (currentState) {
                        case 1:
                                // The status panel of the unit under the cursor slides in once.
                                if (dialogs[1] == null) Unit.hoverUnit.showStatus(1);
                                break;
                        case 8:
                                if (advanceMove()) {
                                        if (playerPhase) {
                                                // Kinds 6, 4, 13 and 11 cannot attack after moving.
                                                // For every other kind the attack entry is enabled
                                                // only if an enemy is within attackRange of the new
                                                // cell.
                                                if (Unit.currentUnit.kind != 6 &&
                                                                Unit.currentUnit.kind != 4 &&
                                                                Unit.currentUnit.kind != 13 &&
                                                                Unit.currentUnit.kind != 11) {
                                                        Unit.findEnemies(Unit.currentUnit.attackRange);
                                                        buyMenu.enabled[0] = Unit.enemyCount != 0;
                                                } else {
                                                        buyMenu.enabled[0] = false;
                                                }
                                                activeMenu = buyMenu;
                                                // Stepping onto a pickup consumes it and shows a
                                                // popup, which then leads to state 3 and the
                                                // post-move menu.
                                                if (energyCell != null &&
                                                                Unit.currentUnit.col == energyCell.col &&
                                                                Unit.currentUnit.row == energyCell.row) {
                                                        energyCell = null;
                                                        // The energy gained is 0 to 99 plus 30 per map
                                                        // number: on map 2 (lastState 2) that is 90 to 189.
                                                        int gain = Math.abs(Master.random.nextInt() % 100) + 30 * (Master.lastState + 1);
                                                        energy += gain;
                                                        showPopup(3,
                                                                        new StringBuffer().append("\u83B7\u5F97\u80FD\u6E90: ").append(gain).toString(),
                                                                        Unit.currentUnit, charWidth * 6);
                                                } else if (toolboxCell != null &&
                                                                Unit.currentUnit.col == toolboxCell.col &&
                                                                Unit.currentUnit.row == toolboxCell.row) {
                                                        toolboxCell = null;
                                                        // The toolbox restores full health through hpTarget
                                                        // and requests the shake effect.
                                                        Unit.currentUnit.hpTarget = Unit.currentUnit.maxHp;
                                                        Unit.shakeRequested = true;
                                                        showPopup(3, "\u56DE\u590D\u751F\u547D!", Unit.currentUnit, charWidth * 5);
                                                } else {
                                                        // With no pickup on the cell, the post-move menu
                                                        // opens straight away.
                                                        pushState(3);
                                                }
                                        } else if (Unit.targetUnit != null) {
                                                // A move made while playerPhase is false goes on to
                                                // attack if a target was chosen. Otherwise it ends
                                                // the unit's action.
                                                pushState(10);
                                        } else {
                                                pushState(12);
                                        }
                                }
                                break;
                        case 10:
                                {
                                        // The aim offsets move only while targetMode is on.
                                        // shakeOffsetX ranges -6..6 and shakeOffsetY ranges -4..4.
                                        // Offsets 3 and -2 give 100 - 9*5 = 55, the extremes 6 and
                                        // 4 give 10, and a centred cursor gives 100.
                                        int pct = 100 - 9 * (Math.abs(shakeOffsetX) + Math.abs(shakeOffsetY));
                                        // The hit chance pct goes to Unit.attack. A result of 0 is
                                        // shown with the miss text and passed on as the missed
                                        // flag.
                                        int dmg = Unit.attack(false, pct, false);
                                        showDamageExtra(4, Unit.currentUnit, Unit.targetUnit,
                                                        dmg == 0 ? "\u5931\u8BEF" :
                                                                        new StringBuffer().append("-").append(dmg).toString(),
                                                        -65536, dmg == 0, false);
                                        // A kind 6 attacker also hits each occupied neighbour of
                                        // the target that belongs to the other side, with the same
                                        // pct. Slots 0 to 3 are marked done first, so that
                                        // directions without a hit do not hold up state 15.
                                        if (Unit.currentUnit.kind == 6) {
                                                int tc = Unit.targetUnit.col;
                                                int tr = Unit.targetUnit.row;
                                                for (int i = 0; i < 4; i++) panelDone[i] = true;
                                                // Each direction checks the map edge first, so the
                                                // neighbour index stays inside Unit.units.
                                                if (tr > 0 && Unit.units[tr - 1][tc] != null) {
                                                        Unit.targetUnit = Unit.units[tr - 1][tc];
                                                        if (Unit.targetUnit.playerSide != Unit.currentUnit.playerSide) {
                                                                int dmg2 = Unit.attack(false, pct, true);
                                                                showDamage(0, Unit.currentUnit, Unit.units[tr - 1][tc],
                                                                                dmg2 == 0 ? "\u5931\u8BEF" :
                                                                                                new StringBuffer().append("-").append(dmg2).toString(),
                                                                                -65536, dmg2 == 0);
                                                        }
                                                }
                                                if (tr < mapRows - 1 && Unit.units[tr + 1][tc] != null) {
                                                        Unit.targetUnit = Unit.units[tr + 1][tc];
                                                        if (Unit.targetUnit.playerSide != Unit.currentUnit.playerSide) {
                                                                int dmg2 = Unit.attack(false, pct, true);
                                                                showDamage(1, Unit.currentUnit, Unit.units[tr + 1][tc],
                                                                                dmg2 == 0 ? "\u5931\u8BEF" :
                                                                                                new StringBuffer().append("-").append(dmg2).toString(),
                                                                                -65536, dmg2 == 0);
                                                        }
                                                }
                                                if (tc > 0 && Unit.units[tr][tc - 1] != null) {
                                                        Unit.targetUnit = Unit.units[tr][tc - 1];
                                                        if (Unit.targetUnit.playerSide != Unit.currentUnit.playerSide) {
                                                                int dmg2 = Unit.attack(false, pct, true);
                                                                showDamage(2, Unit.currentUnit, Unit.units[tr][tc - 1],
                                                                                dmg2 == 0 ? "\u5931\u8BEF" :
                                                                                                new StringBuffer().append("-").append(dmg2).toString(),
                                                                                -65536, dmg2 == 0);
                                                        }
                                                }
                                                if (tc < mapCols - 1 && Unit.units[tr][tc + 1] != null) {
                                                        Unit.targetUnit = Unit.units[tr][tc + 1];
                                                        if (Unit.targetUnit.playerSide != Unit.currentUnit.playerSide) {
                                                                int dmg2 = Unit.attack(false, pct, true);
                                                                showDamage(3, Unit.currentUnit, Unit.units[tr][tc + 1],
                                                                                dmg2 == 0 ? "\u5931\u8BEF" :
                                                                                                new StringBuffer().append("-").append(dmg2).toString(),
                                                                                -65536, dmg2 == 0);
                                                        }
                                                }
                                                // targetUnit is set back to the unit in the centre
                                                // cell, because the neighbour checks above overwrote
                                                // it.
                                                Unit.targetUnit = Unit.units[tr][tc];
                                        }
                                        // The camera and cursor move to the target, and the
                                        // attacker turns to face it when it stands in another
                                        // column.
                                        setCameraTarget(Unit.targetUnit);
                                        cursorPoint.jumpTo(Unit.targetUnit.col, Unit.targetUnit.row);
                                        if (cursorPoint.col < Unit.currentUnit.col) Unit.currentUnit.faceLeft = true;
                                        else if (cursorPoint.col > Unit.currentUnit.col) Unit.currentUnit.faceLeft = false;
                                        // pendingSound makes the next paint in state 15 play the
                                        // hit sound once.
                                        pendingSound = true;
                                        pushState(15);
                                }
                                break;
                        case 11:
                                // A running banner is counted down first; the phase flips only
                                // after waitFrames has reached 0.
                                if (waitFrames > 0) {
                                        waitFrames--;
                                        if (waitFrames == 10) slideOut(2);
                                        else if (waitFrames == 0) dismissDialog(2);
                                } else {
                                        // While playerPhase is true, state 4 runs and moves follow
                                        // the cursor keys. While it is false, state 13 picks each
                                        // unit's action automatically.
                                        playerPhase = !playerPhase;
                                        if (playerPhase) {
                                                // The turn number grows when the player's phase
                                                // begins, so one turn is a computer phase followed
                                                // by a player phase.
                                                turnNumber++;
                                                setCameraTarget(cursorPoint);
                                                Unit.beginTurn();
                                                Unit.clearSelection();
                                                cursorPoint.jumpTo(Unit.currentUnit.col, Unit.currentUnit.row);
                                                pushState(4);
                                        } else {
                                                setCameraTarget(null);
                                                Unit.clearSelection();
                                                pushState(13);
                                        }
                                }
                                break;
                        case 12:
                                {
                                        // The unit that just acted is marked first; then the end
                                        // of the battle is checked before moving on to the next
                                        // unit.
                                        if (Unit.currentUnit != null) Unit.currentUnit.acted = true;
                                        // A result of 0, or no units left in Unit.enemyUnitCount, ends
                                        // the battle with the result dialog. A result of 0 also
                                        // resets progress to the first map.
                                        if (Unit.objectiveStatus == 0 || Unit.enemyUnitCount == 0) {
                                                if (Unit.objectiveStatus == 0) Master.savedState = 0;
                                                // Result dialog size with charWidth and lineHeight
                                                // at 12: 108 by 84 pixels, centred.
                                                int dW = charWidth * 9;
                                                int dH = lineHeight * 5 + 24;
                                                int pad = 3;
                                                openInfoPanel(2, (screenWidth - dW) / 2, (screenHeight - dH) / 2, dW, dH);
                                                dialogPad[2] = pad;
                                                dialogType[2] = 2;
                                                dialogTarget[2] = 20;
                                                showDialogBox(2, 1);
                                                dialogs[2].flip();
                                                pushState(2);
                                        } else {
                                                // Unit.finishMove chooses the next unit. Null means
                                                // every unit of the side has acted, so state 19 may
                                                // spawn pickups and then state 11 changes the phase.
                                                Unit.finishMove();
                                                if (Unit.currentUnit != null) {
                                                        cursorPoint.setCell(Unit.currentUnit.col, Unit.currentUnit.row);
                                                        pushState(playerPhase ? 4 : 13);
                                                } else {
                                                        pushState(19);
                                                }
                                        }
                                }
                                break;
                        case 13:
                                if (camera.moving) break;
                                Unit.targetUnit = null;
                                selectedUnit = Unit.currentUnit;
                                // A unit below a fifth of its maximum health just waits: with
                                // maxHp 50, hp 9 waits and hp 10 goes on.
                                if (selectedUnit.hp < selectedUnit.maxHp / 5) {
                                        nextAction = 16;
                                        pushState(14);
                                        break;
                                }
                                // Ten kinds first try tryAttack, which moves them to a cell in
                                // range of an enemy. If it succeeds the block is skipped, and the
                                // unit walks (state 8) and then attacks. Kinds 4, 6, 11 and 13,
                                // and those whose tryAttack fails, run the block.
                                if (selectedUnit.kind != 8 && selectedUnit.kind != 12 &&
                                                selectedUnit.kind != 7 && selectedUnit.kind != 9 &&
                                                selectedUnit.kind != 10 && selectedUnit.kind != 1 &&
                                                selectedUnit.kind != 5 && selectedUnit.kind != 0 &&
                                                selectedUnit.kind != 2 && selectedUnit.kind != 3 || !tryAttack()) {
                                        // Kinds 13, 11, 4 and 6 attack from where they stand when
                                        // an enemy is within attackRange: kind 13 takes the first
                                        // enemy in sorted order that is not dead, the others
                                        // simply the first enemy.
                                        if (selectedUnit.kind == 13 || selectedUnit.kind == 11 ||
                                                        selectedUnit.kind == 4 || selectedUnit.kind == 6) {
                                                Unit.findEnemies(selectedUnit.attackRange);
                                                if (Unit.enemyCount > 0) {
                                                        Unit.sortEnemies();
                                                        Unit.targetUnit = null;
                                                        if (selectedUnit.kind == 13) {
                                                                for (int i = 0; i < Unit.enemyCount; i++) {
                                                                        if (!Unit.enemies[i].dead) {
                                                                                Unit.targetUnit = Unit.enemies[i];
                                                                                break;
                                                                        }
                                                                }
                                                        } else {
                                                                Unit.targetUnit = Unit.enemies[0];
                                                        }
                                                        if (Unit.targetUnit != null) {
                                                                nextAction = 10;
                                                                pushState(14);
                                                                break;
                                                        }
                                                }
                                        }
                                        // With no attack possible, the unit moves towards the
                                        // nearest enemy in sightRange that it can get closer to.
                                        Unit.targetUnit = null;
                                        if (!noTargets) {
                                                Unit.findEnemies(selectedUnit.sightRange);
                                                noTargets = false;
                                        }
                                        if (Unit.enemyCount > 0) {
                                                Unit.sortEnemies();
                                                // playerPhase is flipped to true just for this call
                                                // so floodFill runs in its plain mode (stopping
                                                // points only, no attack spots). It is restored
                                                // right after, because the rest of this state needs
                                                // the false value.
                                                playerPhase = true;
                                                floodFill(selectedUnit.col, selectedUnit.row, selectedUnit.moveRange, null);
                                                playerPhase = false;
                                                Node targetNode = null;
                                                // Enemies are tried in sorted order; the first one
                                                // with a reachable stopping point at least
                                                // attackRange away from it decides the move.
                                                for (int i = 0; i < Unit.enemyCount; i++) {
                                                        targetNode = findNearestReach(Unit.enemies[i]);
                                                        if (targetNode != null) break;
                                                }
                                                if (targetNode != null) {
                                                        // The unit turns towards its destination before
                                                        // walking.
                                                        if (targetNode.x < Unit.currentUnit.col) Unit.currentUnit.faceLeft = true;
                                                        else if (targetNode.x > Unit.currentUnit.col) Unit.currentUnit.faceLeft = false;
                                                        moveUnitTo(targetNode.x, targetNode.y);
                                                        nextAction = 8;
                                                        pushState(14);
                                                        break;
                                                }
                                        }
                                        // Nothing to attack or approach: the unit waits.
                                        nextAction = 16;
                                        pushState(14);
                                        break;
                                }
                                // Reached only when tryAttack succeeded and has already placed the
                                // unit; walking then leads on to the attack.
                                nextAction = 8;
                                pushState(14);
                                break;
                        case 14:
                                // The camera follows the acting unit unless it is only waiting.
                                if (nextAction != 16) setCameraTarget(Unit.currentUnit);
                                pushState(nextAction);
                                break;
                        case 15:
                                // A kind 6 attack may use all five slots and waits for every one
                                // of them to finish before going on.
                                if (Unit.currentUnit != null && Unit.currentUnit.kind == 6) {
                                        boolean allDone = true;
                                        if (!panelDone[4]) allDone = false;
                                        for (int i = 0; i < 4; i++) {
                                                if (!panelDone[i]) { allDone = false; break; }
                                        }
                                        if (!allDone) break;
                                        int deadCount = Unit.deadUnits.size();
                                        // For each of the 1 to 4 defeated units counted, a slot
                                        // from 0 upward replays the last element of Unit.deadUnits
                                        // with the energy award as text, or no text for an
                                        // own-side unit. The award is (30 + r) * (map + 1) / 2
                                        // with r from -9 to 9: 10 to 19 on map 0, 42 to 78 on map
                                        // 3. The state stays 15 and checks again next tick.
                                        if (deadCount > 0 && deadCount < 5) {
                                                for (int j = 0; j < deadCount; j++) {
                                                        Unit dead = (Unit) Unit.deadUnits.lastElement();
                                                        int gain = (30 + Master.random.nextInt() % 10) * (Master.lastState + 1) / 2;
                                                        showDamage(j, null, dead,
                                                                        dead.playerSide ? null : new StringBuffer().append("\u80FD\u6E90 ").append(gain).toString(),
                                                                        -1129, false);
                                                        Unit.gainEnergy(gain);
                                                }
                                                break;
                                        }
                                        // Once nothing is left to show, a popup announces a
                                        // level-up when Unit.canLevelUp allows it; otherwise the
                                        // unit's action ends.
                                        if (Unit.canLevelUp(Unit.currentUnit))
                                                showPopup(12, new StringBuffer().append(unitNames[Unit.currentUnit.kind]).append("\u5347\u7EA7!").toString(),
                                                                Unit.currentUnit, charWidth * 8);
                                        else
                                                pushState(12);
                                } else {
                                        // Single-target attacks wait only for slot 4.
                                        if (!panelDone[4]) break;
                                        // Each pass shows the last defeated unit in slot 4 with
                                        // its energy award, and Unit.gainEnergy is called with the
                                        // same amount.
                                        if (Unit.deadUnits.size() > 0) {
                                                int gain = (30 + Master.random.nextInt() % 10) * (Master.lastState + 1) / 2;
                                                Unit dead = (Unit) Unit.deadUnits.lastElement();
                                                showDamage(4, null, dead,
                                                                dead.playerSide ? null : new StringBuffer().append("\u80FD\u6E90 ").append(gain).toString(),
                                                                -1129, false);
                                                Unit.gainEnergy(gain);
                                        } else {
                                                setCameraTarget(Unit.currentUnit);
                                                if (Unit.targetUnit != null) {
                                                        // popState shows whether this animation came from an
                                                        // attack (10) or a counterattack (17); that state is
                                                        // pushed back, so the history is left as it was.
                                                        popState();
                                                        if (currentState == 10) {
                                                                pushState(10);
                                                                // After an attack, an adjacent target (distance 1)
                                                                // whose kind is not 8, 1, 11, 4, 13 or 6 strikes
                                                                // back in state 17.
                                                                if (Math.abs(Unit.currentUnit.col - Unit.targetUnit.col) +
                                                                                Math.abs(Unit.currentUnit.row - Unit.targetUnit.row) == 1 &&
                                                                                Unit.targetUnit.kind != 8 && Unit.targetUnit.kind != 1 &&
                                                                                Unit.targetUnit.kind != 11 && Unit.targetUnit.kind != 4 &&
                                                                                Unit.targetUnit.kind != 13 && Unit.targetUnit.kind != 6) {
                                                                        pushState(17);
                                                                        break;
                                                                }
                                                        } else if (currentState == 17) {
                                                                pushState(17);
                                                        }
                                                }
                                                if (Unit.canLevelUp(Unit.currentUnit))
                                                        showPopup(12, new StringBuffer().append(unitNames[Unit.currentUnit.kind]).append("\u5347\u7EA7!").toString(),
                                                                        Unit.currentUnit, charWidth * 8);
                                                else
                                                        pushState(12);
                                        }
                                }
                                break;
                        case 16:
                                Unit.skipTurn();
                                pushState(12);
                                break;
                        case 17:
                                {
                                        // The counterattack swaps roles: the target is the
                                        // attacker in the damage slot, and the acting unit takes
                                        // the hit.
                                        int dmg = Unit.attack(true, 0, false);
                                        showDamage(4, Unit.targetUnit, Unit.currentUnit,
                                                        dmg == 0 ? "\u5931\u8BEF" :
                                                                        new StringBuffer().append("-").append(dmg).toString(),
                                                        -65536, dmg == 0);
                                        setCameraTarget(Unit.currentUnit);
                                        cursorPoint.jumpTo(Unit.currentUnit.col, Unit.currentUnit.row);
                                        if (cursorPoint.col < Unit.targetUnit.col) Unit.targetUnit.faceLeft = true;
                                        else if (cursorPoint.col > Unit.targetUnit.col) Unit.targetUnit.faceLeft = false;
                                        pendingSound = true;
                                        pushState(15);
                                }
                                break;
                        case 18:
                                // Every remaining unit of the side waits in turn, until
                                // Unit.finishMove has no unit left.
                                do {
                                        Unit.skipTurn();
                                        Unit.currentUnit.acted = true;
                                        Unit.finishMove();
                                } while (Unit.currentUnit != null);
                                pushState(12);
                                break;
                        case 19:
                                // Pickups can spawn only when playerPhase is false and the turn is
                                // not 1, 4 or 8.
                                if (!playerPhase && turnNumber != 1 && turnNumber != 4 && turnNumber != 8) {
                                        // The chance is |r| % 100 above 80, which is 19 of the 100
                                        // values from 0 to 99.
                                        if (energyCell == null && Math.abs(Master.random.nextInt()) % 100 > 80) {
                                                energyCell = new Cursor();
                                                boolean found;
                                                int col, row;
                                                do {
                                                        found = true;
                                                        // Columns and rows are drawn from 3 up to mapCols -
                                                        // 4 and mapRows - 4: with 20 columns, r % 17 gives 0
                                                        // to 16 and the max raises it to 3 to 16. The search
                                                        // repeats until the cell costs 1, is empty and is
                                                        // not the other pickup's cell.
                                                        col = Math.max(3, Math.abs(Master.random.nextInt()) % (mapCols - 3));
                                                        row = Math.max(3, Math.abs(Master.random.nextInt()) % (mapRows - 3));
                                                        if (mapTiles[mapData[row][col]] != 1) found = false;
                                                        if (Unit.units[row][col] != null) found = false;
                                                        if (toolboxCell != null && toolboxCell.col == col && toolboxCell.row == row) found = false;
                                                } while (!found);
                                                energyCell.jumpTo(col, row);
                                                // After the popup the game goes to state 11, so at
                                                // most one pickup appears per phase change.
                                                showPopup(11, "\u53D1\u73B0\u4E00\u4E2A\u80FD\u6E90\u5757!", energyCell, charWidth * 8);
                                                break;
                                        }
                                        // The toolbox is tried only when no energy block was
                                        // placed in this pass.
                                        if (toolboxCell == null && Math.abs(Master.random.nextInt() % 100) > 80) {
                                                toolboxCell = new Cursor();
                                                boolean found;
                                                int col, row;
                                                do {
                                                        found = true;
                                                        col = Math.max(3, Math.abs(Master.random.nextInt()) % (mapCols - 3));
                                                        row = Math.max(3, Math.abs(Master.random.nextInt()) % (mapRows - 3));
                                                        if (mapTiles[mapData[row][col]] != 1) found = false;
                                                        if (Unit.units[row][col] != null) found = false;
                                                        if (energyCell != null && energyCell.col == col && energyCell.row == row) found = false;
                                                } while (!found);
                                                toolboxCell.jumpTo(col, row);
                                                showPopup(11, "\u53D1\u73B0\u4E00\u4E2A\u5DE5\u5177\u7BB1!", toolboxCell, charWidth * 8);
                                                break;
                                        }
                                        pushState(11);
                                        break;
                                }
                                pushState(11);
                                break;
                        case 21:
                                // Leaving the map: the wipe ends the transition, and nextScreen
                                // then chooses the next screen.
                                buildFadeImage();
                                break;
                        case 22:
                                // The save banner uses the same countdown as state 11 and returns
                                // to the free cursor when it is done.
                                if (waitFrames > 0) {
                                        waitFrames--;
                                        if (waitFrames == 10) slideOut(2);
                                        else if (waitFrames == 0) {
                                                dismissDialog(2);
                                                drawDelayed = false;
                                        }
                                } else {
                                        pushState(4);
                                }
                                break;
                        default:
                                break;
                }
        }

        public void nextScreen() {
                // Runs on the loop thread: the thread is stopped, the old screen's resources are
                // freed, the next screen is loaded, and a new thread starts at the end.
                stopThread();
                clearScene();
                if (screenMode == 2) {
                        // The logos advance from -4 to -3 to -2, and then to the title menu at -1.
                        if (Master.lastState == -2 || Master.lastState == -3 || Master.lastState == -4) {
                                Master.lastState++;
                                loadLevel();
                        } else if (Master.lastState == -1) {
                                // From the title menu, a loaded save goes straight to its map; a
                                // new game shows story screen 0 or 1 depending on difficulty.
                                if (Master.ready) {
                                        loadMap();
                                } else {
                                        if (difficulty == 0) {
                                                Master.lastState = 0;
                                                loadLevel();
                                        } else {
                                                Master.lastState = 1;
                                                loadLevel();
                                        }
                                }
                        } else if (Master.lastState == 4 || Master.lastState == 3 || Master.lastState == 2) {
                                // After an ending the game returns to the first logo.
                                Master.lastState = -4;
                                loadLevel();
                        } else {
                                // After a story screen a new campaign begins: energy and the unit
                                // tables are reset and the town opens.
                                initResources();
                                enterTownMenu();
                        }
                } else if (screenMode == 0) {
                        // The town always leads to the next map.
                        loadMap();
                } else if (screenMode == 1) {
                        // From the battle map: a load reopens the saved map; a win on map 8
                        // without a retreat shows the ending for the difficulty; any other win, or
                        // a retreat, returns to the town; a loss shows the lastState 4 ending.
                        if (Master.ready) {
                                loadMap();
                        } else {
                                if (Unit.objectiveStatus != 0) {
                                        if (Master.lastState == 8 && !skipped) {
                                                if (difficulty == 0)
                                                        Master.lastState = 2;
                                                else
                                                        Master.lastState = 3;
                                                loadLevel();
                                        } else {
                                                Master.lastState = 3;
                                                enterTownMenu();
                                        }
                                } else {
                                        Master.lastState = 4;
                                        loadLevel();
                                }
                        }
                }
                // Logos start without the loading frame flag; every other screen starts with it
                // set.
                if (Master.lastState == -2 || Master.lastState == -3 || Master.lastState == -4) {
                        if (showingResult) showingResult = false;
                } else {
                        showingResult = true;
                }
                startThread();
        }

        public void handleKey(int keyCode) {
                // Keys are ignored while a transition runs.
                if (inTransition) return;
                if (screenMode == 2) {
                        // On a logo, any key cancels the timer and starts the wipe at once.
                        if (Master.lastState == -2 || Master.lastState == -3 || Master.lastState == -4) {
                                cancelTimer();
                                buildFadeImage();
                        }
                        if (Master.lastState <= -2) return;
                        // While hud.started is false, keys go to hud's title menu: soft keys and
                        // FIRE act on the selection, and the arrows move it.
                        if (!hud.started) {
                                if (lastKey == -6 || lastKey == -7)
                                        hud.handleAction(lastKey);
                                switch (lastGameAction) {
                                        case Canvas.UP:
                                        case Canvas.LEFT:
                                        case Canvas.RIGHT:
                                        case Canvas.DOWN:
                                                if (lastKey == -6 && lastKey == -7) break;
                                                hud.moveSelection(lastGameAction);
                                                break;
                                        case Canvas.FIRE:
                                                hud.handleAction(lastKey);
                                                break;
                                        default:
                                                break;
                                }
                        } else if (introPhase < 2) {
                                // During a label, a key cuts the timer short and starts the
                                // fade-out.
                                cancelTimer();
                                fadeIn = false;
                        } else if (introPhase == 2) {
                                // During the scroll, either soft key skips ahead to the wipe.
                                if (isSelectPressed()) {
                                        buildFadeImage();
                                } else if (isBackPressed()) {
                                        buildFadeImage();
                                }
                        }
                        return;
                }
                if (screenMode == 0) {
                        switch (menuState) {
                                case menuRecruit:
                                        {
                                                // Select opens the buy or dismiss list, or starts
                                                // the battle when at least one unit is owned. The
                                                // list menus are rebuilt each time they open.
                                                if (isSelectPressed()) {
                                                        switch (menuCursor) {
                                                                case 0:
                                                                        menuState = menuBuy;
                                                                        buildBuyMenus();
                                                                        refreshBuyMenu();
                                                                        buyTypeMenu.selectFirst();
                                                                        buyPriceMenu.selectFirst();
                                                                        break;
                                                                case 1:
                                                                        menuState = menuSell;
                                                                        buildSellMenus();
                                                                        refreshSellMenu();
                                                                        sellMenu.selectFirst();
                                                                        sellCountMenu.selectFirst();
                                                                        refreshRecycleMenu();
                                                                        break;
                                                                case 2:
                                                                        if (deployedCount != 0) buildFadeImage();
                                                                        break;
                                                                default:
                                                                        break;
                                                        }
                                                        return;
                                                }
                                                // Back returns to the title menu only when no units
                                                // are owned; otherwise it does nothing.
                                                if (isBackPressed()) {
                                                        if (deployedCount == 0) {
                                                                try {
                                                                        logoImage = Image.createImage("/title.png");
                                                                } catch (Exception e) {}
                                                                screenMode = 2;
                                                                Master.lastState = -1;
                                                                hud.entered = false;
                                                                hud.started = false;
                                                        }
                                                        return;
                                                }
                                                // Up and left move the selection back, down and
                                                // right move it forward, wrapping between 0 and 2.
                                                if (lastGameAction == Canvas.DOWN) {
                                                        menuCursor++;
                                                        if (menuCursor > 2) menuCursor = 0;
                                                } else if (lastGameAction == Canvas.UP) {
                                                        menuCursor--;
                                                        if (menuCursor < 0) menuCursor = 2;
                                                } else if (lastGameAction == Canvas.LEFT) {
                                                        menuCursor--;
                                                        if (menuCursor < 0) menuCursor = 2;
                                                } else if (lastGameAction == Canvas.RIGHT) {
                                                        menuCursor++;
                                                        if (menuCursor > 2) menuCursor = 0;
                                                }
                                                break;
                                        }
                                case menuBuy:
                                        // hideCursor is set when no row can be bought, and select
                                        // then does nothing. The name and price lists move
                                        // together so their rows stay aligned.
                                        if (isSelectPressed()) {
                                                if (!buyTypeMenu.hideCursor)
                                                        buyUnit(buyTypeMenu.selected);
                                        } else if (isBackPressed()) {
                                                menuState = menuRecruit;
                                                // Back drops the buy list; it is rebuilt on the next
                                                // visit.
                                                buyTypeMenu = null;
                                        } else if (lastGameAction == Canvas.UP) {
                                                buyTypeMenu.selectPrevious();
                                                buyPriceMenu.selectPrevious();
                                        } else if (lastGameAction == Canvas.DOWN) {
                                                buyTypeMenu.selectNext();
                                                buyPriceMenu.selectNext();
                                        }
                                        break;
                                case menuSell:
                                        if (isSelectPressed()) {
                                                // Dismissal uses the same guard, and moving the
                                                // selection also refreshes the refund label.
                                                if (!sellMenu.hideCursor)
                                                        sellUnit(sellMenu.selected);
                                        } else if (isBackPressed()) {
                                                menuState = menuRecruit;
                                                sellMenu = null;
                                        } else if (lastGameAction == Canvas.UP) {
                                                sellMenu.selectPrevious();
                                                sellCountMenu.selectPrevious();
                                                refreshRecycleMenu();
                                        } else if (lastGameAction == Canvas.DOWN) {
                                                sellMenu.selectNext();
                                                sellCountMenu.selectNext();
                                                refreshRecycleMenu();
                                        }
                                        break;
                                default:
                                        break;
                        }
                        return;
                }
                if (screenMode == 1) {
                        switch (currentState) {
                                case 1:
                                        // The 7 key also opens the panel in state 4.
                                        if (isSelectPressed() || isBackPressed() || lastKey == Canvas.KEY_NUM7) {
                                                // Any of these keys slides the status panel out and
                                                // returns to the state before it.
                                                slideOut(1);
                                                drawDelayed = false;
                                                popState();
                                        }
                                        break;
                                case 2:
                                        // Any key on the result dialog starts the fade out of the
                                        // map.
                                        pushState(21);
                                        break;
                                case 3:
                                        // While help is shown, Back closes it and returns to the
                                        // previous state; every other key goes to hud.
                                        if (inMenuAction) {
                                                if (isBackPressed()) {
                                                        hud.entered = false;
                                                        hud.selectedItem = 0;
                                                        inMenuAction = false;
                                                        popState();
                                                } else {
                                                        hud.handleAction(keyCode);
                                                }
                                        } else if (isBackPressed()) {
                                                // Back leaves a submenu for its parent, or closes a
                                                // top-level menu.
                                                if (activeMenu.parent == null) popState();
                                                else activeMenu = activeMenu.parent;
                                        } else if (lastGameAction == Canvas.UP) {
                                                activeMenu.selectPrevious();
                                        } else if (lastGameAction == Canvas.DOWN) {
                                                activeMenu.selectNext();
                                        } else if (isSelectPressed()) {
                                                // Action 101 leaves the battle for the title.
                                                // clearScene runs once for each screenMode, because
                                                // it frees only the current mode's resources, and
                                                // the loop is stopped before Master.app.startApp
                                                // brings the title back.
                                                if (activeMenu.actions[activeMenu.selected] == 101) {
                                                        Master.savedState = 0;
                                                        gameThread = null;
                                                        screenMode = 1;
                                                        clearScene();
                                                        screenMode = 2;
                                                        clearScene();
                                                        screenMode = 0;
                                                        clearScene();
                                                        try {
                                                                if (logoImage == null)
                                                                        logoImage = Image.createImage("/title.png");
                                                        } catch (Exception e) {}
                                                        Master.lastState = -1;
                                                        hud.entered = false;
                                                        hud.started = false;
                                                        Master.app.startApp();
                                                        return;
                                                }
                                                // Other entries are handled by Menu.enter, which
                                                // returns the menu to show next.
                                                activeMenu = activeMenu.enter();
                                        }
                                        break;
                                case 4:
                                        if (isSelectPressed()) {
                                                // Select on an empty cell opens the main menu,
                                                // sliding vertically; on an own unit that has not
                                                // acted it opens the action menu, sliding sideways.
                                                // Enemy units and units that have acted ignore
                                                // select.
                                                if (Unit.hoverUnit == null) {
                                                        activeMenu = mainMenu;
                                                        mainMenu.enabled[1] = Master.saved;
                                                        menuTop = pickDirection(3);
                                                        pushState(3);
                                                } else if (Unit.hoverUnit.playerSide && !Unit.hoverUnit.acted) {
                                                        Unit.currentUnit = Unit.hoverUnit;
                                                        Unit.findEnemies(Unit.currentUnit.attackRange);
                                                        actionMenu.enabled[1] = Unit.enemyCount != 0;
                                                        activeMenu = actionMenu;
                                                        menuTop = pickDirection(1);
                                                        pushState(3);
                                                }
                                        } else if (isBackPressed()) {
                                                // Back hands control to the unit chosen by
                                                // Unit.finishMove and moves the cursor onto it.
                                                Unit.finishMove();
                                                cursorPoint.setCell(Unit.currentUnit.col, Unit.currentUnit.row);
                                        } else if (lastKey == Canvas.KEY_NUM7 && Unit.hoverUnit != null) {
                                                showUnitStatus();
                                        } else {
                                                moveCursor();
                                        }
                                        break;
                                case 6:
                                        if (isBackPressed()) {
                                                cursorPoint.setCell(Unit.currentUnit.col, Unit.currentUnit.row);
                                                popState();
                                        } else if (isSelectPressed()) {
                                                // Only cells that floodFill marked as stopping
                                                // points accept the move; the unit then walks in
                                                // state 8.
                                                if (isReachable(cursorPoint.col, cursorPoint.row)) {
                                                        moveUnitTo(cursorPoint.col, cursorPoint.row);
                                                        pushState(8);
                                                }
                                        } else {
                                                moveCursor();
                                                if (cursorPoint.col < Unit.currentUnit.col) Unit.currentUnit.faceLeft = true;
                                                else if (cursorPoint.col > Unit.currentUnit.col) Unit.currentUnit.faceLeft = false;
                                        }
                                        break;
                                case 7:
                                        if (isBackPressed()) {
                                                targetMode = false;
                                                cursorPoint.setCell(Unit.currentUnit.col, Unit.currentUnit.row);
                                                popState();
                                        } else if (isSelectPressed()) {
                                                // Select confirms only a unit found in Unit.enemies,
                                                // the list from the last enemy search.
                                                if (Unit.hoverUnit != null) {
                                                        for (int i = 0; i < Unit.enemyCount; i++) {
                                                                if (Unit.hoverUnit == Unit.enemies[i]) {
                                                                        Unit.targetUnit = Unit.hoverUnit;
                                                                        targetMode = false;
                                                                        pushState(10);
                                                                        break;
                                                                }
                                                        }
                                                }
                                        } else {
                                                moveCursor();
                                                if (cursorPoint.col < Unit.currentUnit.col) Unit.currentUnit.faceLeft = true;
                                                else if (cursorPoint.col > Unit.currentUnit.col) Unit.currentUnit.faceLeft = false;
                                        }
                                        break;
                                case 11:
                                        // Any key shortens the banner countdown so the next tick
                                        // dismisses it.
                                        waitFrames = 1;
                                        break;
                                case 20:
                                        // Any key closes the popup and moves on to the state
                                        // showPopup stored.
                                        dismissDialog(2);
                                        pushState(pendingState);
                                        break;
                                case 22:
                                        waitFrames = 1;
                                        break;
                                default:
                                        break;
                        }
                }
        }

        public void renderScene(Graphics g) {
                if (screenMode == 2) {
                        resetClip(g);
                        // Logo screens show their sprite centred on a white background.
                        if (Master.lastState == -2 || Master.lastState == -3 || Master.lastState == -4) {
                                g.setColor(16777215);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                introSprite.drawAt(g, 0,
                                                (screenWidth - introSprite.frameWidth) / 2,
                                                (screenHeight - introSprite.frameHeight) / 2);
                                return;
                        }
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // The band below y 104 is blacked out on every screen except the lastState
                        // 4 ending.
                        if (introSprite2 != null && introShown && !flashing) {
                                introSprite2.drawFrame(g, 0);
                                if (introShown && !endScreen) {
                                        g.setColor(0);
                                        g.fillRect(0, 104, screenWidth, screenHeight / 2);
                                }
                        }
                        if (Master.lastState == -1) renderOverlay(g);
                        // The label brightness goes into all three colour channels: fadeAlpha 120
                        // gives the grey 0x787878.
                        if (introPhase == 1) {
                                int alpha = fadeAlpha;
                                g.setColor(alpha * 65536 + alpha * 256 + alpha);
                                g.setFont(Master.font);
                                g.drawString(introLabelB, halfWidth, halfHeight - 10, centerTopAnchor);
                        } else if (introSprite != null) {
                                // Each paint also moves the text up 2 pixels, on top of the tick's
                                // own movement.
                                introY -= 2;
                                introSprite.drawAt(g, 0,
                                                (screenWidth - introSprite.frameWidth) / 2, 10);
                                // The text is clipped to the area between the sprite and 8 pixels
                                // above the bottom.
                                int clipY = 10 + introSprite.frameHeight + 10;
                                int clipH = screenHeight - 10 - introSprite.frameHeight - 10 - 8;
                                g.setClip(0, clipY, screenWidth, clipH);
                                g.drawImage(introImage, halfWidth, introY, centerTopAnchor);
                        } else {
                                if (introImage == null) return;
                                // The victory endings read 15 lines from hud.helpTexts, indexes 74
                                // to 88 for lastState 2 and 59 to 73 for lastState 3; other story
                                // screens read 13 lines from index 1.
                                if (Master.lastState == 2 || Master.lastState == 3) {
                                        g.setClip(0, 0, screenWidth, screenHeight);
                                        g.setColor(255, 255, 255);
                                        for (int row = 0; row < 15; row++) {
                                                if (Master.lastState == 2)
                                                        g.drawString(hud.helpTexts[row + 1 + 73],
                                                                        halfWidth, introY + row * (hud.font.getHeight() + 5), centerTopAnchor);
                                                else
                                                        g.drawString(hud.helpTexts[row + 1 + 58],
                                                                        halfWidth, introY + row * (hud.font.getHeight() + 5), centerTopAnchor);
                                        }
                                } else {
                                        g.setFont(Menu.labelFont);
                                        g.setColor(255, 255, 255);
                                        for (int row = 0; row < 13; row++)
                                                g.drawString(hud.helpTexts[row + 1],
                                                                halfWidth, introY + row * (Menu.labelFont.getHeight() + 5), centerTopAnchor);
                                }
                        }
                        return;
                }
                if (screenMode == 0) {
                        resetClip(g);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setFont(Menu.labelFont);
                        switch (menuState) {
                                case menuRecruit:
                                        {
                                                // The three rows sit at one, two and three quarters
                                                // of the height less 30: with height 208 that is 44,
                                                // 89 and 133. The selected row is red, and the start
                                                // row is red only when units are owned.
                                                g.setClip(0, 0, screenWidth, screenHeight);
                                                if (menuCursor == 0) g.setColor(255, 0, 0);
                                                else g.setColor(255, 255, 255);
                                                g.drawString("\u5F81\u52DF\u90E8\u961F", screenWidth / 2,
                                                                (screenHeight - 30) / 4, centerTopAnchor);
                                                if (menuCursor == 1) g.setColor(255, 0, 0);
                                                else g.setColor(255, 255, 255);
                                                g.drawString("\u89E3\u6563\u90E8\u961F", screenWidth / 2,
                                                                (screenHeight - 30) * 2 / 4, centerTopAnchor);
                                                if (menuCursor == 2 && deployedCount != 0) g.setColor(255, 0, 0);
                                                else g.setColor(255, 255, 255);
                                                g.drawString("\u5F00\u59CB\u6218\u6597", screenWidth / 2,
                                                                (screenHeight - 30) * 3 / 4, centerTopAnchor);
                                                // With no units owned, a warning below the start row
                                                // pulses with Master.fadeLevel.
                                                if (menuCursor == 2 && deployedCount == 0) {
                                                        g.setColor(Master.fadeLevel, 0, 0);
                                                        g.drawString("\u8BF7\u5148\u5F81\u52DF\u90E8\u961F",
                                                                        screenWidth / 2, (screenHeight - 30) * 3 / 4 + (screenHeight - 30) / 8 + 3, centerTopAnchor);
                                                }
                                                int arrowSize = 7;
                                                int arcSize = 9;
                                                // titleImage holds both pointers side by side. The
                                                // left clip starts 7 pixels into the image and shows
                                                // its columns 7 to 13, and the right clip starts at
                                                // the image's left edge and shows columns 0 to 6.
                                                g.setClip(screenWidth / 8, (screenHeight - 30) * (1 + menuCursor) / 4 +
                                                                (lineHeight - arcSize) / 2, arrowSize, arcSize);
                                                g.drawImage(titleImage, screenWidth / 8 - arrowSize,
                                                                (screenHeight - 30) * (1 + menuCursor) / 4 +
                                                                                (lineHeight - arcSize) / 2, textAnchor);
                                                g.setClip(screenWidth * 7 / 8 - arrowSize,
                                                                (screenHeight - 30) * (1 + menuCursor) / 4 +
                                                                                (lineHeight - arcSize) / 2, arrowSize, arcSize);
                                                g.drawImage(titleImage, screenWidth * 7 / 8 - arrowSize,
                                                                (screenHeight - 30) * (1 + menuCursor) / 4 +
                                                                                (lineHeight - arcSize) / 2, textAnchor);
                                                resetClip(g);
                                                break;
                                        }
                                case menuBuy:
                                        if (buyTypeMenu == null) return;
                                        if (!buyTypeMenu.ready) return;
                                        resetClip(g);
                                        // The name list sits 8 pixels in, under a one-line header,
                                        // and the price or count list is drawn 82 pixels further
                                        // right.
                                        g.translate(8, lineHeight + 1);
                                        buyTypeMenu.paint(g);
                                        g.translate(82, 0);
                                        buyPriceMenu.paint(g);
                                        resetClip(g);
                                        g.translate(5, 0);
                                        // Header bar with the free places, 8 minus deployedCount
                                        // (3 owned leaves 5), and the current energy.
                                        g.setColor(3355443);
                                        g.fillRoundRect(0, 0, 118, lineHeight, 3, 3);
                                        g.setColor(0);
                                        g.fillRoundRect(0, 0, 118, lineHeight, 3, 3);
                                        g.setFont(hud.font);
                                        g.setColor(255, 255, 255);
                                        g.drawString(
                                                        new StringBuffer().append("\u7A7A\u95F4: ").append(8 - deployedCount).toString(),
                                                        0, 0, textAnchor);
                                        g.drawString(
                                                        new StringBuffer().append("\u80FD\u6E90: ").append(energy).toString(),
                                                        screenWidth / 2 - 12, 0, textAnchor);
                                        break;
                                case menuSell:
                                        if (sellMenu == null) return;
                                        if (!sellMenu.ready) return;
                                        resetClip(g);
                                        g.translate(8, lineHeight + 1);
                                        sellMenu.paint(g);
                                        g.translate(82, 0);
                                        sellCountMenu.paint(g);
                                        resetClip(g);
                                        g.translate(5, 0);
                                        g.setColor(3355443);
                                        g.fillRoundRect(0, 0, 118, lineHeight, 3, 3);
                                        g.setColor(0);
                                        g.fillRoundRect(0, 0, 118, lineHeight, 3, 3);
                                        g.setFont(hud.font);
                                        g.setColor(255, 255, 255);
                                        g.drawString(
                                                        new StringBuffer().append("\u7A7A\u95F4: ").append(8 - deployedCount).toString(),
                                                        0, 0, textAnchor);
                                        g.drawString(
                                                        new StringBuffer().append("\u80FD\u6E90: ").append(energy).toString(),
                                                        screenWidth / 2 - 12, 0, textAnchor);
                                        break;
                                default:
                                        break;
                        }
                        resetClip(g);
                        g.setFont(Menu.labelFont);
                        g.setColor(255, 234, 0);
                        g.drawString("\u9009\u62E9", 2, screenHeight - lineHeight, textAnchor);
                        // The back label appears wherever Back does something: in the lists, and
                        // on the main screen only when no units are owned.
                        if (deployedCount == 0 || menuState != menuRecruit) {
                                g.drawString("\u8FD4\u56DE",
                                                screenWidth - 2 - Menu.labelFont.stringWidth("\u8FD4\u56DE"),
                                                screenHeight - lineHeight, textAnchor);
                        }
                        if (!sellMenu.hideCursor && menuState == menuSell) {
                                resetClip(g);
                                g.translate(charWidth * 2 + 2 + charWidth / 2, screenHeight - recycleMenu.height - 1);
                                g.setColor(255, 255, 255);
                                g.drawString(
                                                new StringBuffer().append("\u6536\u56DE: ").append(unitCosts[sellMenu.selected] * 2 / 3).toString(),
                                                0, 0, textAnchor);
                        }
                        resetClip(g);
                        return;
                }
                if (screenMode == 1) {
                        // Nothing is drawn until loadMap completes.
                        if (!mapReady) return;
                        resetClip(g);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // Tiles are drawn in map coordinates after the camera translation, and
                        // only within the visible range updateCamera computed.
                        translateCamera(g);
                        if (tileSet == null) return;
                        for (int i = viewCol; i < viewEndCol; i++)
                                for (int j = viewRow; j < viewEndRow; j++)
                                        tileSet.drawNumbered(g, mapData[j][i],
                                                        i * tileSet.frameWidth, j * tileSet.frameHeight, 1);
                        // The pickup sprites pulse between two frames with Master.pulsePhase.
                        if (energyCell != null)
                                Master.effects1.drawAt(g, 4 + Master.pulsePhase, energyCell.drawX, energyCell.drawY);
                        if (toolboxCell != null)
                                Master.effects1.drawAt(g, 2 + Master.pulsePhase, toolboxCell.drawX, toolboxCell.drawY);
                        Unit.drawUnits(g);
                        // State 6 marks the reachable cells; state 7 marks the enemies, with a
                        // different sprite while aiming in targetMode.
                        if (currentState == 6) {
                                drawReachable(g);
                        } else if (currentState == 7) {
                                g.setClip(0, 0, mapCols * tileSet.frameWidth, mapRows * tileSet.frameHeight);
                                for (int i = 0; i < Unit.enemyCount; i++) {
                                        if (targetMode) {
                                                Master.effects2.drawAt(g, 8,
                                                                Unit.enemies[i].col * tileSet.frameWidth,
                                                                Unit.enemies[i].row * tileSet.frameHeight);
                                        } else {
                                                Master.transition.drawAt(g, Master.blinkPhase,
                                                                Unit.enemies[i].col * tileSet.frameWidth,
                                                                Unit.enemies[i].row * tileSet.frameHeight);
                                                g.setClip(0, 0, mapCols * tileSet.frameWidth, mapRows * tileSet.frameHeight);
                                                g.drawRoundRect(Unit.enemies[i].col * tileSet.frameWidth,
                                                                Unit.enemies[i].row * tileSet.frameHeight,
                                                                tileSet.frameWidth - 1, tileSet.frameHeight - 1, 4, 4);
                                        }
                                }
                                g.setClip(0, 0, 176, 208);
                        }
                        if (currentState == 15) {
                                // The hit sound plays from paint, once per attack, after state 10
                                // or 17 has set pendingSound.
                                if (pendingSound) {
                                        playSound(0, 1);
                                        pendingSound = false;
                                }
                                // Damage animations advance only on paints where the camera has
                                // settled, because drawDamage also moves them on.
                                if (!camera.moving) {
                                        g.setClip(0, 0, mapCols * tileSet.frameWidth, mapRows * tileSet.frameHeight);
                                        drawDamage(4, g);
                                        if (Unit.currentUnit != null && Unit.currentUnit.kind == 6)
                                                for (int i = 0; i < 4; i++)
                                                        drawDamage(i, g);
                                }
                        }
                        // The cursor is shown only when playerPhase is true, and never during a
                        // damage animation.
                        if (playerPhase && currentState != 15)
                                drawCursor(cursorPoint, g);
                        if (drawDelayed) return;
                        // An open slot 2 covers the other panels and the menu; they are not drawn
                        // until it is dismissed.
                        if (!dialogClosed[2]) {
                                drawPanel(2, g);
                                return;
                        }
                        g.setClip(0, 0, 176, 208);
                        drawPanel(0, g);
                        drawPanel(1, g);
                        // The menu is drawn in screen coordinates once the cursor has stopped
                        // moving.
                        if (currentState == 3 && !cursorPoint.moving) {
                                resetClip(g);
                                translateCamera(g);
                                resetClip(g);
                                switch (menuTop) {
                                        case 1:
                                                // Slides in from the left: it starts one menu width
                                                // off screen and moves 30 pixels per paint. With
                                                // width 48 it is drawn at x -18, then 12, and from
                                                // the third paint on it stays 5 pixels from the left
                                                // edge.
                                                if (slideOffset < activeMenu.width) {
                                                        g.translate(-activeMenu.width,
                                                                        (screenHeight - 16 - 3 - activeMenu.height) / 2 + 8);
                                                        slideOffset += 30;
                                                        g.translate(slideOffset, 0);
                                                } else {
                                                        g.translate(5,
                                                                        (screenHeight - 16 - 3 - activeMenu.height) / 2 + 8);
                                                }
                                                break;
                                        case 2:
                                                // Mirrors the left slide: it enters from screenWidth
                                                // and settles 5 pixels from the right edge.
                                                if (slideOffset < activeMenu.width) {
                                                        g.translate(screenWidth,
                                                                        (screenHeight - 16 - 3 - activeMenu.height) / 2 + 8);
                                                        slideOffset += 30;
                                                        g.translate(-slideOffset, 0);
                                                } else {
                                                        g.translate(screenWidth - activeMenu.width - 5,
                                                                        (screenHeight - 16 - 3 - activeMenu.height) / 2 + 8);
                                                }
                                                break;
                                        case 3:
                                                // Vertical slides move 20 pixels per paint, either
                                                // from above the top to 13 pixels down, or from
                                                // below the bottom until the menu's lower edge is 21
                                                // pixels above the screen's.
                                                if (slideOffset < activeMenu.height) {
                                                        g.translate((screenWidth - 9 - activeMenu.width) / 2 + 3, -activeMenu.height);
                                                        slideOffset += 20;
                                                        g.translate(0, slideOffset);
                                                } else {
                                                        g.translate((screenWidth - 9 - activeMenu.width) / 2 + 3, 13);
                                                }
                                                break;
                                        case 4:
                                                if (slideOffset < activeMenu.height) {
                                                        g.translate((screenWidth - 9 - activeMenu.width) / 2 + 3, screenHeight);
                                                        slideOffset += 20;
                                                        g.translate(0, -slideOffset);
                                                } else {
                                                        g.translate((screenWidth - 9 - activeMenu.width) / 2 + 3,
                                                                        screenHeight - activeMenu.height - 16 - 5);
                                                }
                                                break;
                                        default:
                                                break;
                                }
                                activeMenu.paint(g);
                        } else if (currentState == 4) {
                                // Returning to state 4 resets the slide, so the next menu slides
                                // in again.
                                menuTop = 0;
                                slideOffset = 0;
                        }
                        resetClip(g);
                        if (frameCounter > 0)
                                frameCounter = 0;
                }
        }

        public void paintOverlay(Graphics g) {
                if (screenMode != 1) return;
                // Draws the panel that drawDelayed keeps out of renderScene, then the bottom-left
                // marker.
                if (currentState == 1)
                        drawPanel(1, g);
                else if (currentState == 22 || currentState == 2)
                        drawPanel(2, g);
                // Marker brightness is fadeLevel / 3 + 170: 170 when fadeLevel is 0 and 255 when
                // it is 255.
                int alpha = Master.fadeLevel / 3 + 170;
                g.setColor(-16777216 + alpha * 65536 + alpha * 256 + alpha);
                g.fillRoundRect(3, screenHeight - 8, 15, 5, 2, 2);
                g.setColor(-10066330);
                g.drawRoundRect(3, screenHeight - 8, 15, 5, 2, 2);
        }

        private boolean moveCursor() {
                // In state 7 the arrows step through Unit.enemies instead of moving freely: left
                // and up go back, right and down go forward, wrapping at both ends. With one enemy
                // the cursor stays on it.
                if (currentState == 7) {
                        if (lastGameAction == Canvas.LEFT) {
                                if (Unit.enemyCount > 1) {
                                        cursorIndex--;
                                        if (cursorIndex < 0) cursorIndex = Unit.enemyCount - 1;
                                }
                                cursorPoint.setCell(Unit.enemies[cursorIndex].col, Unit.enemies[cursorIndex].row);
                                return true;
                        }
                        if (lastGameAction == Canvas.RIGHT) {
                                if (Unit.enemyCount > 1) {
                                        cursorIndex++;
                                        if (cursorIndex > Unit.enemyCount - 1) cursorIndex = 0;
                                }
                                cursorPoint.setCell(Unit.enemies[cursorIndex].col, Unit.enemies[cursorIndex].row);
                                return true;
                        }
                        if (lastGameAction == Canvas.UP) {
                                if (Unit.enemyCount > 1) {
                                        cursorIndex--;
                                        if (cursorIndex < 0) cursorIndex = Unit.enemyCount - 1;
                                }
                                cursorPoint.setCell(Unit.enemies[cursorIndex].col, Unit.enemies[cursorIndex].row);
                                return true;
                        }
                        if (lastGameAction == Canvas.DOWN) {
                                if (Unit.enemyCount > 1) {
                                        cursorIndex++;
                                        if (cursorIndex > Unit.enemyCount - 1) cursorIndex = 0;
                                }
                                cursorPoint.setCell(Unit.enemies[cursorIndex].col, Unit.enemies[cursorIndex].row);
                                return true;
                        }
                        return false;
                }
                // Elsewhere the cursor moves one cell; the return value says whether an arrow key
                // was handled.
                if (lastGameAction == Canvas.LEFT) {
                        cursorPoint.move(-1, 0);
                } else if (lastGameAction == Canvas.RIGHT) {
                        cursorPoint.move(1, 0);
                } else if (lastGameAction == Canvas.UP) {
                        cursorPoint.move(0, -1);
                } else if (lastGameAction == Canvas.DOWN) {
                        cursorPoint.move(0, 1);
                } else {
                        return false;
                }
                return true;
        }

        private void pushState(int newState) {
                // Entering state 3 selects the first entry of the menu about to open, and entering
                // state 4 hands the camera back to the cursor.
                if (newState == 3) {
                        activeMenu.selectFirst();
                } else if (newState == 4) {
                        setCameraTarget(cursorPoint);
                } else if (newState == 11) {
                        // The banner is built only when entering the phase in which playerPhase
                        // will turn true. For the other phase the slot is cleared and the wait is
                        // zero, so state 11 flips the flag on its next tick.
                        if (playerPhase) {
                                dismissDialog(2);
                                waitFrames = 0;
                        } else if (Master.lastState == 0 && turnNumber == 1) {
                                int dW = charWidth * 6 + 6;
                                int dH = lineHeight * 4 + 15;
                                int pad = 3;
                                openInfoPanel(2, (screenWidth - dW) / 2, (screenHeight - dH) / 2, dW, dH);
                                dialogPad[2] = pad;
                                dialogType[2] = 2;
                                dialogTarget[2] = 20;
                                showDialogBox(2, 0);
                                dialogs[2].flip();
                                waitFrames = 150;
                        } else if (Master.lastState == 0 && turnNumber == 4) {
                                int dW = charWidth * 8 + charWidth / 2 + 6;
                                int dH = lineHeight * 5 + 21;
                                int pad = 3;
                                openInfoPanel(2, (screenWidth - dW) / 2, (screenHeight - dH) / 2, dW, dH);
                                dialogPad[2] = pad;
                                dialogType[2] = 2;
                                dialogTarget[2] = 20;
                                showDialogBox(2, 2);
                                dialogs[2].flip();
                                waitFrames = 150;
                        } else if (Master.lastState == 0 && turnNumber == 8) {
                                int dW = charWidth * 8 + charWidth / 2 + 6;
                                int dH = lineHeight * 5 + 21;
                                int pad = 3;
                                openInfoPanel(2, (screenWidth - dW) / 2, (screenHeight - dH) / 2, dW, dH);
                                dialogPad[2] = pad;
                                dialogType[2] = 2;
                                dialogTarget[2] = 20;
                                showDialogBox(2, 3);
                                dialogs[2].flip();
                                waitFrames = 150;
                        } else {
                                // Any other turn gets a one-line banner: with charWidth and
                                // lineHeight at 12 it is 4 * 12 + 12 = 60 by 24 pixels, held for
                                // 20 ticks.
                                String title = new StringBuffer().append("\u7B2C ").append(turnNumber).append(" \u56DE\u5408").toString();
                                int textW = charWidth * 4;
                                int pad = 6;
                                int dW = textW + 2 * pad;
                                int dH = lineHeight + 2 * pad;
                                openInfoPanel(2, (screenWidth - dW) / 2, (screenHeight - dH) / 2, dW, dH);
                                dialogPad[2] = pad;
                                dialogType[2] = 2;
                                dialogTarget[2] = 12;
                                dialogText[2] = title;
                                dialogReady[2] = false;
                                dialogs[2] = new ImageBuffer(1, dialogW[2], dialogH[2]);
                                Graphics dlg = dialogs[2].buffer[0].getGraphics();
                                dlg.setColor(0, 0, 0);
                                dlg.fillRect(1, 1, dialogW[2] - 2, dialogH[2] - 2);
                                dlg.translate(6, 6);
                                drawHighlightText(dlg, dialogText[2]);
                                dialogSpeed[2] = dialogTarget[2];
                                dialogReady[2] = true;
                                dialogs[2].flip();
                                waitFrames = 20;
                        }
                }
                // The state being left is recorded in the ring, which wraps after slot 9.
                stateHistory[historyIndex++] = currentState;
                if (historyIndex == 10) historyIndex = 0;
                currentState = newState;
        }

        private void showPopup(int nextState, String text, Cursor anchor, int width) {
                // The popup replaces currentState without recording the state it replaces; state
                // 20 later pushes pendingState.
                pendingState = nextState;
                currentState = 20;
                int textW = width;
                int pad = 4;
                int dW = textW + 2 * pad;
                int dH = lineHeight + 2 * pad;
                // The popup sits centred 5 pixels from the top and slides down (type 1) at 10
                // pixels per paint.
                openInfoPanel(2, (screenWidth - dW) / 2, 5, dW, dH);
                dialogPad[2] = pad;
                dialogType[2] = 1;
                dialogTarget[2] = 10;
                dialogText[2] = text;
                dialogReady[2] = false;
                dialogs[2] = new ImageBuffer(1, dialogW[2], dialogH[2]);
                Graphics dlg = dialogs[2].buffer[0].getGraphics();
                dlg.setColor(0, 0, 0);
                dlg.fillRect(1, 1, dialogW[2] - 1 - 1, dialogH[2] - 1 - 1);
                dlg.translate(4, 4);
                drawHighlightText(dlg, dialogText[2]);
                dialogSpeed[2] = dialogTarget[2];
                dialogReady[2] = true;
                dialogs[2].flip();
                // The camera moves to the anchor so that what the popup announces is in view.
                setCameraTarget(anchor);
        }

        private void popState() {
                // Steps back one slot, wrapping from 0 to 9. The array starts zeroed, so popping
                // more often than pushing yields state 0 or stale entries.
                historyIndex--;
                if (historyIndex == -1) historyIndex = 9;
                currentState = stateHistory[historyIndex];
        }

        public void openHelp() {
                // Selects hud item 2 and fires the left soft key on it, then lets paint draw hud's
                // help; a second call while help is open does nothing.
                if (!inMenuAction) {
                        hud.selectedItem = 2;
                        hud.handleAction(-6);
                        inMenuAction = true;
                }
        }

        public void showUnitStatus() {
                // currentState is set to 4 first, so leaving the panel always returns to the free
                // cursor, whatever state called this.
                currentState = 4;
                pushState(1);
        }

        public void startMove() {
                if (Unit.currentUnit == null) popState();
                pushState(6);
                // The reach map is rebuilt from the unit's cell for state 6, which draws it and
                // checks the chosen cell against it.
                reachMap.clear();
                floodFill(Unit.currentUnit.col, Unit.currentUnit.row, Unit.currentUnit.moveRange, null);
        }

        public void retreat() {
                skipped = true;
                // savedState is stepped back to undo the advance loadMap made, so the same map
                // comes up again after the town.
                if (Master.savedState > 0) Master.savedState--;
                buildFadeImage();
        }

        public void saveProgress() {
                Master.saveGame();
                // The banner is shown only when Master.saveGame reports success.
                if (!Master.saveDone) return;
                waitFrames = 20;
                pushState(22);
                String text = "\u4FDD\u5B58\u4E2D...";
                // The text is 6 characters long, so with charWidth 12 the box is 72 + 12 = 84 by
                // 24 pixels.
                int textW = measureText(text);
                int pad = 6;
                int dW = textW + 2 * pad;
                int dH = lineHeight + 2 * pad;
                openInfoPanel(2, (screenWidth - dW) / 2, (screenHeight - dH) / 2, dW, dH);
                dialogPad[2] = pad;
                dialogType[2] = 2;
                dialogTarget[2] = 20;
                dialogText[2] = text;
                dialogReady[2] = false;
                dialogs[2] = new ImageBuffer(1, dialogW[2], dialogH[2]);
                Graphics dlg = dialogs[2].buffer[0].getGraphics();
                dlg.setColor(0, 0, 0);
                dlg.fillRect(1, 1, dialogW[2] - 1 - 1, dialogH[2] - 1 - 1);
                dlg.translate(6, 6);
                drawHighlightText(dlg, dialogText[2]);
                dialogSpeed[2] = dialogTarget[2];
                dialogReady[2] = true;
                dialogs[2].flip();
        }

        public void endUnitTurn() {
                pushState(12);
        }

        public void waitUnit() {
                pushState(16);
        }

        public void cancelAction() {
                popState();
        }

        public void allUnitsWait() {
                pushState(18);
        }

        public void startAttack() {
                cursorIndex = 0;
                // The cursor starts on the first enemy from the last Unit.findEnemies call, so
                // that list must not be empty.
                cursorPoint.setCell(Unit.enemies[0].col, Unit.enemies[0].row);
                if (cursorPoint.col < Unit.currentUnit.col) Unit.currentUnit.faceLeft = true;
                else if (cursorPoint.col > Unit.currentUnit.col) Unit.currentUnit.faceLeft = false;
                pushState(7);
                if (Unit.currentUnit.kind == 6 || Unit.currentUnit.kind == 13)
                        targetMode = true;
        }

        public static void resetFlags() {
                // Clears the per-enemy attack-cell counts before a new floodFill fills them.
                hasReach = false;
                for (int i = 0; i < 10; i++) reachCounts[i] = 0;
        }

        // Spreads from (x, y) over the map, keeping the best remaining move points per cell.
        public static void floodFill(int x, int y, int speed, Node parent) {
                // A call with no parent starts a new search and clears the map; the recursive
                // calls pass the node they came from.
                if (parent == null) reachMap.clear();
                if (x < 0 || x >= mapCols || y < 0 || y >= mapRows) return;
                // Cells held by the other side stop the spread; cells with own-side units can be
                // passed through.
                if (Unit.units[y][x] != null && Unit.units[y][x].playerSide != Unit.currentUnit.playerSide) return;
                // The start cell costs nothing, and every other cell subtracts its mapTiles cost.
                // With 4 points, a cost-1 neighbour leaves 3 and a cost-10 one gives -6, which
                // stops the spread there.
                int remain = parent == null ? speed : speed - mapTiles[mapData[y][x]];
                Integer key = new Integer(mapRows * x + y);
                Node existing = null;
                boolean isBlocked = false;
                if (remain < 0) return;
                // A cell already reached is improved only if this path leaves more points. Its
                // parent is then switched so the stored path becomes the cheaper one, and the
                // spread goes on from it; otherwise this path is dropped.
                if (reachMap.containsKey(key)) {
                        existing = (Node) reachMap.get(key);
                        if (remain > existing.span) {
                                existing.span = remain;
                                existing.next = parent;
                                isBlocked = true;
                        }
                }
                if (existing != null && !isBlocked) return;
                if (existing == null) {
                        existing = new Node(x, y, remain, parent);
                        reachMap.put(key, existing);
                        // While playerPhase is true, this is the plain mode: only empty cells
                        // become stopping points and no attack spots are recorded. In the other
                        // mode, the mover's own cell also counts, and cells within attackRange of
                        // each enemy are stored for tryAttack.
                        if (playerPhase) {
                                if (Unit.units[y][x] == null) existing.visited = true;
                        } else if (Unit.units[y][x] == null || (y == Unit.currentUnit.row && x == Unit.currentUnit.col)) {
                                existing.visited = true;
                                for (int i = 0; i < Unit.enemyCount; i++) {
                                        // Each enemy keeps at most 10 such cells; further ones are
                                        // not recorded.
                                        if (Math.abs(Unit.enemies[i].col - x) + Math.abs(Unit.enemies[i].row - y) <= Unit.currentUnit.attackRange &&
                                                        reachCounts[i] < 10) {
                                                reachNodes[i][reachCounts[i]] = existing;
                                                reachCounts[i]++;
                                                hasReach = true;
                                        }
                                }
                        }
                }
                // The spread goes into the four neighbours only while points remain, so the
                // recursion depth is bounded by the starting points.
                if (remain > 0) {
                        floodFill(x, y + 1, remain, existing);
                        floodFill(x, y - 1, remain, existing);
                        floodFill(x + 1, y, remain, existing);
                        floodFill(x - 1, y, remain, existing);
                }
        }

        private static void drawReachable(Graphics g) {
                // Only stopping points are marked; cells that can be passed through but not
                // stopped on are not shown.
                Enumeration nodes = reachMap.elements();
                while (nodes.hasMoreElements()) {
                        Node node = (Node) nodes.nextElement();
                        if (node.visited) {
                                Master.transition.drawAt(g, Master.blinkPhase,
                                                node.x * tileSet.frameWidth, node.y * tileSet.frameHeight);
                                g.setClip(0, 0, mapCols * tileSet.frameWidth, mapRows * tileSet.frameHeight);
                                g.drawRoundRect(node.x * tileSet.frameWidth, node.y * tileSet.frameHeight,
                                                tileSet.frameWidth - 1, tileSet.frameHeight - 1, 4, 4);
                        }
                }
                g.setClip(0, 0, 176, 208);
        }

        private static boolean isReachable(int x, int y) {
                // A cell counts only if floodFill reached it and marked it as a stopping point.
                Integer key = new Integer(mapRows * x + y);
                if (reachMap.containsKey(key)) {
                        if (!((Node) reachMap.get(key)).visited) return false;
                        return true;
                }
                return false;
        }

        public static void moveUnitTo(int x, int y) {
                // The unit grid is updated at once, before the walk is animated, so later checks
                // of Unit.units already see the unit at its destination.
                Unit.units[Unit.currentUnit.row][Unit.currentUnit.col] = null;
                Unit.units[y][x] = Unit.currentUnit;
                Integer key = new Integer(mapRows * x + y);
                // The path is read through the next links from the destination node back to the
                // start, whose link is null. The cell must come from the last floodFill from the
                // unit's current cell; a missing key leaves the path empty.
                Node node = (Node) reachMap.get(key);
                pathNodes.removeAllElements();
                while (node != null) {
                        pathNodes.addElement(node);
                        node = node.next;
                }
        }

        private static boolean advanceMove() {
                // Takes one path cell per finished animation step. Nothing is taken while the unit
                // is still moving, and true is returned once the path is empty and the last step
                // has finished.
                Unit.currentUnit.animate();
                if (Unit.currentUnit.moving) return false;
                if (pathNodes.size() == 0) return true;
                Node next = (Node) pathNodes.lastElement();
                pathNodes.removeElement(next);
                Unit.currentUnit.setCell(next.x, next.y);
                return false;
        }

        private void initPanels() {
                panelDone = new boolean[5];
                panelTicks = new int[5];
                panelTick = new int[5];
                panelTextX = new int[5];
                panelTextY = new int[5];
                panelTextStart = new int[5];
                panelVelY = new int[5];
                panelVelX = new int[5];
                panelDir = new int[5];
                panelPath = new int[5][];
                panelDuration = new int[5];
                panelHitFrame = new int[5];
                panelSpan = new int[5];
                panelHomeX = new int[5];
                panelHomeY = new int[5];
                panelLunge = new int[5];
                panelTarget = new Unit[5];
                panelAttacker = new Unit[5];
                panelMissed = new boolean[5];
                panelText = new String[5];
                panelNoAttacker = new boolean[5];
                // Every slot starts idle, so state 15 and drawDamage skip slots nothing has used.
                for (int i = 0; i < 5; i++) {
                        panelDone[i] = true;
                        panelTicks[i] = 15;
                        panelTick[i] = 0;
                        panelTextX[i] = 0;
                        panelTextY[i] = 0;
                        panelDir[i] = 1;
                        panelDuration[i] = 15;
                        panelSpan[i] = 0;
                        panelTarget[i] = null;
                        panelAttacker[i] = null;
                        panelMissed[i] = false;
                        panelText[i] = null;
                        panelNoAttacker[i] = false;
                }
        }

        private void releasePanels() {
                panelDone = null;
                panelTicks = null;
                panelTick = null;
                panelAlt = null;
                panelOrigin = null;
                panelTextX = null;
                panelTextY = null;
                panelTextStart = null;
                panelVelY = null;
                panelVelX = null;
                panelDir = null;
                panelPath = null;
                panelDuration = null;
                panelHitFrame = null;
                panelSpan = null;
                panelHomeX = null;
                panelHomeY = null;
                panelLunge = null;
                for (int i = 0; i < 5; i++) {
                        panelTarget[i] = null;
                        panelAttacker[i] = null;
                        panelText[i] = null;
                }
                panelTarget = null;
                panelAttacker = null;
                panelText = null;
                panelMissed = null;
                panelNoAttacker = null;
        }

        private void showDamageExtra(int slot, Unit attacker, Unit target, String text, int type,
                        boolean missed, boolean greenHit) {
                // Used for the main hit of state 10; it hands the slot to showDamage.
                showDamage(slot, attacker, target, text, type, missed);
        }

        public void showDamage(int slot, Unit attacker, Unit target, String text, int type,
                        boolean missed) {
                // Starts a slot from tick 0 and records who hits whom; the text begins at the
                // target's drawn position.
                panelMissed[slot] = missed;
                panelDone[slot] = false;
                panelTick[slot] = 0;
                panelAttacker[slot] = attacker;
                panelTarget[slot] = target;
                if (panelAttacker[slot] == null) panelNoAttacker[slot] = true;
                else panelNoAttacker[slot] = false;
                panelTextX[slot] = panelTarget[slot].drawX;
                panelTextY[slot] = panelTarget[slot].drawY;
                if (text != null) panelText[slot] = text;
                else panelText[slot] = null;
                panelTextStart[slot] = panelTextY[slot];
                // The text drifts 3 pixels per tick to the right, or to the left when the target
                // is in one of the last two columns: with 20 columns, column 18 drifts left.
                panelVelX[slot] = 3 * (panelTarget[slot].col > mapCols - 3 ? -1 : 1);
                panelVelY[slot] = -9;
                // Without an attacker, explosions run until tick 1 and the slot lasts 5 extra
                // ticks.
                if (panelNoAttacker[slot]) {
                        panelHitFrame[slot] = 1;
                        panelSpan[slot] = 10;
                } else {
                        panelHomeX[slot] = panelAttacker[slot].drawX;
                        panelHomeY[slot] = panelAttacker[slot].drawY;
                        // Timing per attacker kind: kinds 5 and 12 lunge 6 and kinds 3, 10, 4 and
                        // 11 lunge 3, all with a 2 tick effect; kinds 1 and 8 use 4 ticks; kind 6
                        // uses a 20 tick effect with the hit at tick 10; every other kind uses a
                        // 10 tick effect with the hit at tick 2.
                        if (panelAttacker[slot].kind != 0 && panelAttacker[slot].kind != 7 &&
                                        panelAttacker[slot].kind != 2 && panelAttacker[slot].kind != 9) {
                                if (panelAttacker[slot].kind == 5 || panelAttacker[slot].kind == 12) {
                                        panelDuration[slot] = 2;
                                        panelHitFrame[slot] = 2;
                                        panelSpan[slot] = 10;
                                        panelLunge[slot] = 6;
                                } else if (panelAttacker[slot].kind == 3 || panelAttacker[slot].kind == 10) {
                                        panelDuration[slot] = 2;
                                        panelHitFrame[slot] = 2;
                                        panelSpan[slot] = 10;
                                        panelLunge[slot] = 3;
                                } else if (panelAttacker[slot].kind == 4 || panelAttacker[slot].kind == 11) {
                                        panelDuration[slot] = 2;
                                        panelHitFrame[slot] = 2;
                                        panelSpan[slot] = 10;
                                        panelLunge[slot] = 3;
                                } else if (panelAttacker[slot].kind == 1 || panelAttacker[slot].kind == 8) {
                                        panelDuration[slot] = 4;
                                        panelHitFrame[slot] = 4;
                                        panelSpan[slot] = 10;
                                } else if (panelAttacker[slot].kind == 6) {
                                        panelDuration[slot] = 20;
                                        panelHitFrame[slot] = 10;
                                        panelSpan[slot] = 18;
                                } else {
                                        panelDuration[slot] = 10;
                                        panelHitFrame[slot] = 2;
                                        panelSpan[slot] = 10;
                                }
                        } else {
                                panelDuration[slot] = 10;
                                panelHitFrame[slot] = 2;
                                panelSpan[slot] = 10;
                        }
                }
                // A slot lasts 10 ticks past the hit: a kind 6 attack lasts 20 ticks, and a slot
                // without an attacker 10 + 1 + 5 = 16.
                panelTicks[slot] = 10 + panelHitFrame[slot] + (panelNoAttacker[slot] ? 5 : 0);
        }

        public void drawDamage(int slot, Graphics g) {
                // Called once per paint for each active slot, so one call is one animation tick.
                if (panelDone[slot]) return;
                if (!panelNoAttacker[slot]) {
                        // The screen shake is requested on the hit tick.
                        if (panelTick[slot] == panelHitFrame[slot]) Unit.shakeRequested = true;
                        if (!panelMissed[slot]) {
                                if (panelTick[slot] % 2 == 0) panelDir[slot] = -panelDir[slot];
                                if (panelTick[slot] > panelHitFrame[slot]) {
                                        // After the hit, the tile under the target is repainted
                                        // and a hit frame is drawn over it, frame 8 for kinds
                                        // above 6 and frame 6 otherwise, jittering with panelDir.
                                        if (panelTarget[slot].kind > 6) {
                                                tileSet.drawNumbered(g, mapData[panelTarget[slot].row][panelTarget[slot].col],
                                                                panelTarget[slot].drawX, panelTarget[slot].drawY, 1);
                                                Master.effects1.drawOffset(1, g, 8, panelTarget[slot].drawX + panelDir[slot],
                                                                panelTarget[slot].drawY, panelTarget[slot].faceLeft);
                                        } else {
                                                tileSet.drawNumbered(g, mapData[panelTarget[slot].row][panelTarget[slot].col],
                                                                panelTarget[slot].drawX, panelTarget[slot].drawY, 1);
                                                Master.effects1.drawOffset(1, g, 6, panelTarget[slot].drawX + panelDir[slot],
                                                                panelTarget[slot].drawY, panelTarget[slot].faceLeft);
                                        }
                                        // The listed attacker kinds also throw debris at random
                                        // offsets every other tick.
                                        if ((panelAttacker[slot].kind == 1 || panelAttacker[slot].kind == 4 ||
                                                        panelAttacker[slot].kind == 5 || panelAttacker[slot].kind == 3 ||
                                                        panelAttacker[slot].kind == 6 || panelAttacker[slot].kind == 11 ||
                                                        panelAttacker[slot].kind == 12 || panelAttacker[slot].kind == 10 ||
                                                        panelAttacker[slot].kind == 8) && panelTick[slot] % 2 == 0) {
                                                Master.effects2.drawAt(g, 6,
                                                                panelTarget[slot].drawX + Master.random.nextInt() % 8,
                                                                panelTarget[slot].drawY + Master.random.nextInt() % 5);
                                        }
                                }
                        }
                        if (panelTick[slot] < panelDuration[slot]) {
                                // During panelDuration an effect is drawn beside the attacker:
                                // kinds 0, 7, 2 and 9 flash it in front every other tick, kinds 5,
                                // 12, 3, 10, 4 and 11 show it raised in front each tick, and kinds
                                // 1 and 8 show frames on the side opposite their facing.
                                if (panelAttacker[slot].kind == 0 || panelAttacker[slot].kind == 7) {
                                        if (panelTick[slot] % 2 == 0)
                                                Master.effects2.drawOffset(1, g, 0,
                                                                panelAttacker[slot].drawX + (panelAttacker[slot].faceLeft ? -6 : 6),
                                                                panelAttacker[slot].drawY,
                                                                panelAttacker[slot].faceLeft);
                                } else if (panelAttacker[slot].kind != 2 && panelAttacker[slot].kind != 9) {
                                        if (panelAttacker[slot].kind == 5 || panelAttacker[slot].kind == 12) {
                                                Master.effects2.drawOffset(1, g, 0,
                                                                panelAttacker[slot].drawX + (panelAttacker[slot].faceLeft ? -10 : 10),
                                                                panelAttacker[slot].drawY - 7,
                                                                panelAttacker[slot].faceLeft);
                                                // On tick 0 the attacker is pushed back against its
                                                // facing: with a lunge of 6 and facing right, its
                                                // drawX drops by 6.
                                                if (panelTick[slot] == 0) {
                                                        panelAttacker[slot].drawX -= panelAttacker[slot].faceLeft ?
                                                                        -panelLunge[slot] : panelLunge[slot];
                                                }
                                        } else if (panelAttacker[slot].kind == 3 || panelAttacker[slot].kind == 10) {
                                                Master.effects2.drawOffset(1, g, 0,
                                                                panelAttacker[slot].drawX + (panelAttacker[slot].faceLeft ? -8 : 8),
                                                                panelAttacker[slot].drawY - 5,
                                                                panelAttacker[slot].faceLeft);
                                                if (panelTick[slot] == 0) {
                                                        panelAttacker[slot].drawX -= panelAttacker[slot].faceLeft ?
                                                                        -panelLunge[slot] : panelLunge[slot];
                                                }
                                        } else if (panelAttacker[slot].kind == 4 || panelAttacker[slot].kind == 11) {
                                                Master.effects2.drawOffset(1, g, 0,
                                                                panelAttacker[slot].drawX + (panelAttacker[slot].faceLeft ? -8 : 8),
                                                                panelAttacker[slot].drawY - 7,
                                                                panelAttacker[slot].faceLeft);
                                                if (panelTick[slot] == 0) {
                                                        panelAttacker[slot].drawX -= panelAttacker[slot].faceLeft ?
                                                                        -panelLunge[slot] : panelLunge[slot];
                                                        panelAttacker[slot].drawY += panelLunge[slot];
                                                }
                                        } else if (panelAttacker[slot].kind == 1 || panelAttacker[slot].kind == 8) {
                                                // Kinds 1 and 8 show one frame for ticks 0 and 1 and
                                                // another on tick 2.
                                                if (panelTick[slot] < 2)
                                                        Master.effects2.drawOffset(1, g, 2,
                                                                        panelAttacker[slot].drawX + (panelAttacker[slot].faceLeft ? 8 : -8),
                                                                        panelAttacker[slot].drawY,
                                                                        panelAttacker[slot].faceLeft);
                                                else if (panelTick[slot] == 2)
                                                        Master.effects2.drawOffset(1, g, 4,
                                                                        panelAttacker[slot].drawX + (panelAttacker[slot].faceLeft ? 8 : -8),
                                                                        panelAttacker[slot].drawY,
                                                                        panelAttacker[slot].faceLeft);
                                        }
                                } else if (panelTick[slot] % 2 == 0) {
                                        Master.effects2.drawOffset(1, g, 0,
                                                        panelAttacker[slot].drawX + (panelAttacker[slot].faceLeft ? -6 : 6),
                                                        panelAttacker[slot].drawY,
                                                        panelAttacker[slot].faceLeft);
                                }
                        } else {
                                // After the effect, the attacker creeps back one pixel per axis
                                // per tick until it is home again.
                                if (panelAttacker[slot].drawX != panelHomeX[slot])
                                        panelAttacker[slot].drawX += panelHomeX[slot] > panelAttacker[slot].drawX ? 1 : -1;
                                if (panelAttacker[slot].drawY != panelHomeY[slot])
                                        panelAttacker[slot].drawY += panelHomeY[slot] > panelAttacker[slot].drawY ? 1 : -1;
                        }
                } else if (panelTick[slot] <= panelHitFrame[slot]) {
                        // A slot without an attacker shows four explosions at random offsets
                        // around the target until the hit tick.
                        Master.effects2.drawAt(g, 4,
                                        panelTarget[slot].drawX + unitSize / 4 + Master.random.nextInt() % 10 + 5,
                                        panelTarget[slot].drawY + unitSize / 4 + Master.random.nextInt() % 10 - 5);
                        Master.effects2.drawAt(g, 4,
                                        panelTarget[slot].drawX + unitSize / 4 + Master.random.nextInt() % 10 + 5,
                                        panelTarget[slot].drawY + unitSize / 4 + Master.random.nextInt() % 10 - 5);
                        Master.effects2.drawAt(g, 4,
                                        panelTarget[slot].drawX + unitSize / 4 + Master.random.nextInt() % 10 + 5,
                                        panelTarget[slot].drawY + unitSize / 4 + Master.random.nextInt() % 10 - 5);
                        Master.effects2.drawAt(g, 4,
                                        panelTarget[slot].drawX + unitSize / 4 + Master.random.nextInt() % 10 + 5,
                                        panelTarget[slot].drawY + unitSize / 4 + Master.random.nextInt() % 10 - 5);
                }
                if (panelTick[slot] > panelHitFrame[slot]) {
                        if (panelText[slot] != null) {
                                // The text is drawn twice: a shadow 1 pixel down and to the right,
                                // then the text itself.
                                g.setClip(0, 0, mapCols * tileSet.frameWidth, mapRows * tileSet.frameHeight);
                                g.setFont(Master.font);
                                g.setColor(0, 0, 0);
                                g.drawString(panelText[slot],
                                                panelTextX[slot] + 1, panelTextY[slot] + 1, textAnchor);
                                g.setColor(255, 0, 0);
                                g.drawString(panelText[slot],
                                                panelTextX[slot], panelTextY[slot], textAnchor);
                        }
                        // The damage text bounces on its start line, losing a tenth of its speed each bounce.
                        panelTextX[slot] += panelVelX[slot];
                        panelTextY[slot] += panelVelY[slot];
                        if (panelTextY[slot] > panelTextStart[slot]) {
                                panelTextY[slot] = panelTextStart[slot];
                                panelVelY[slot] = -panelVelY[slot] * 9 / 10;
                                panelVelX[slot] = panelVelX[slot] * 9 / 10;
                        }
                        // Gravity adds 8 per tick. From a velocity of -9 the text rises 9, then 1,
                        // falls 7 and then 15; that fourth step passes the start line, so it is
                        // set back there and the speed becomes -15 * 9 / 10 = -13, then -5 after
                        // gravity, while velX drops from 3 to 2.
                        panelVelY[slot] += 8;
                }
                // The slot finishes on the call where panelTick equals panelTicks, that is after
                // panelTicks + 1 calls, and its unit references are dropped then.
                if (panelTick[slot]++ == panelTicks[slot]) {
                        panelDone[slot] = true;
                        panelAttacker[slot] = null;
                        panelTarget[slot] = null;
                        panelText[slot] = null;
                }
        }

        private Node findNearestReach(Unit enemy) {
                // Among the stopping points, picks the one nearest the enemy by row plus column
                // distance but not nearer than attackRange. With attackRange 2, a cell at distance
                // 1 is skipped and one at 2 wins over one at 3; ties keep the cell met first in
                // the Hashtable's order.
                Enumeration nodes = reachMap.elements();
                Node best = null;
                int bestDist = 9999;
                while (nodes.hasMoreElements()) {
                        Node node = (Node) nodes.nextElement();
                        if (node.visited) {
                                int dist = Math.abs(node.x - enemy.col) + Math.abs(node.y - enemy.row);
                                if (dist < bestDist && dist >= selectedUnit.attackRange) {
                                        bestDist = dist;
                                        best = node;
                                }
                        }
                }
                return best;
        }

        private boolean tryAttack() {
                // The search radius is as far as the unit could move and still hit: with moveRange
                // 4, sightRange 6 and attackRange 1 it is 5.
                Unit.findEnemies(Math.min(selectedUnit.moveRange, selectedUnit.sightRange) + selectedUnit.attackRange);
                if (Unit.enemyCount > 0) {
                        Unit.sortEnemies();
                        // The counts and flags are cleared before floodFill refills them. The
                        // search records attack cells because playerPhase is false during the
                        // computer's turn.
                        resetFlags();
                        stepCounter++;
                        if (stepCounter / 10 >= 3) {
                                Unit.enemyCount = 0;
                                stepCounter = 0;
                                noTargets = true;
                                return false;
                        }
                        floodFill(selectedUnit.col, selectedUnit.row, selectedUnit.moveRange, null);
                        stepCounter = 0;
                        if (hasReach) {
                                // Enemies are tried in sorted order, and the first one with any
                                // attack cell is taken.
                                for (int i = 0; i < Unit.enemyCount; i++) {
                                        if (reachCounts[i] > 0) {
                                                int bestSpan = -1;
                                                int bestIdx = 0;
                                                Unit.targetUnit = Unit.enemies[i];
                                                // Kinds 1, 3, 5, 8, 10 and 12 first look for a cell
                                                // exactly 2 away from the target, keeping the one
                                                // with the most move points left. If there is none,
                                                // any attack cell with the most points left is
                                                // taken.
                                                if (selectedUnit.kind == 1 || selectedUnit.kind == 3 ||
                                                                selectedUnit.kind == 5 || selectedUnit.kind == 8 ||
                                                                selectedUnit.kind == 10 || selectedUnit.kind == 12) {
                                                        for (int j = 0; j < reachCounts[i]; j++) {
                                                                if (Math.abs(reachNodes[i][j].x - Unit.targetUnit.col) +
                                                                                Math.abs(reachNodes[i][j].y - Unit.targetUnit.row) == 2 &&
                                                                                reachNodes[i][j].span > bestSpan) {
                                                                        bestSpan = reachNodes[i][j].span;
                                                                        bestIdx = j;
                                                                }
                                                        }
                                                }
                                                if (bestSpan == -1) {
                                                        for (int j = 0; j < reachCounts[i]; j++) {
                                                                if (reachNodes[i][j].span > bestSpan) {
                                                                        bestSpan = reachNodes[i][j].span;
                                                                        bestIdx = j;
                                                                }
                                                        }
                                                }
                                                // The unit is placed at the chosen cell and its path
                                                // is stored; state 13 then walks it there and
                                                // attacks.
                                                moveUnitTo(reachNodes[i][bestIdx].x, reachNodes[i][bestIdx].y);
                                                if (reachNodes[i][bestIdx].x < selectedUnit.col) selectedUnit.faceLeft = true;
                                                else if (reachNodes[i][bestIdx].x > selectedUnit.col) selectedUnit.faceLeft = false;
                                                return true;
                                        }
                                }
                        }
                }
                return false;
        }

        public void resetPanels() {
                // All three slots return to empty defaults, with a slide speed of 20 and padding
                // of 2.
                for (int i = 0; i < 3; i++) {
                        dialogs[i] = null;
                        dialogX[i] = 0;
                        dialogY[i] = 0;
                        dialogSpeed[i] = 0;
                        dialogHomeX[i] = 0;
                        dialogHomeY[i] = 0;
                        dialogW[i] = 0;
                        dialogH[i] = 0;
                        dialogTarget[i] = 20;
                        dialogPad[i] = 2;
                        dialogType[i] = 0;
                        dialogText[i] = null;
                        dialogReady[i] = false;
                        dialogClosed[i] = false;
                }
        }

        public void openInfoPanel(int slot, int homeX, int homeY, int w, int h) {
                // Home is the resting position. The offset starts one full size up and to the
                // left, so the panel begins away from its spot, and the slot is marked open.
                dialogHomeX[slot] = homeX;
                dialogHomeY[slot] = homeY;
                dialogW[slot] = w;
                dialogH[slot] = h;
                dialogX[slot] = -dialogW[slot];
                dialogY[slot] = -dialogH[slot];
                dialogClosed[slot] = false;
        }

        public void dismissDialog(int slot) {
                // Releases the slot and marks it closed; for slot 2 that lets renderScene draw
                // slots 0 and 1 again.
                dialogs[slot] = null;
                dialogText[slot] = null;
                dialogClosed[slot] = true;
                System.gc();
                if (dialogsOpen) dialogsOpen = false;
        }

        public void closeAllMenus() {
                // Only the images and texts are dropped; positions and flags stay as they are.
                for (int i = 0; i < 3; i++) {
                        dialogs[i] = null;
                        dialogText[i] = null;
                }
                System.gc();
        }

        public void showDialogBox(int slot, int infoKind) {
                // The slot gets a 5 by 5 placeholder image, because with dialogsOpen set drawPanel
                // draws a plain box and the infoMode text instead. The slide starts at once at
                // dialogTarget speed.
                infoMode = infoKind;
                dialogReady[slot] = false;
                dialogs[slot] = new ImageBuffer(1, 5, 5);
                dialogs[slot].buffer[0].getGraphics();
                dialogsOpen = true;
                dialogSpeed[slot] = dialogTarget[slot];
                dialogReady[slot] = true;
        }

        public void slideOut(int slot) {
                // Reverses the slot's motion; drawPanel removes the image once the slot has left
                // the screen.
                dialogSpeed[slot] = -dialogTarget[slot];
        }

        public void drawPanel(int slot, Graphics g) {
                // Moves the slot one step and then draws it, so the motion happens per paint, not
                // per tick.
                if (!dialogReady[slot]) return;
                if (dialogs[slot] == null) return;
                // Type 0 slides in from the left to its home and back out to the left.
                if (dialogType[slot] == 0) {
                        dialogY[slot] = 0;
                        if (dialogSpeed[slot] != 0) {
                                dialogX[slot] += dialogSpeed[slot];
                                if (dialogSpeed[slot] > 0) {
                                        if (dialogX[slot] >= 0) {
                                                dialogX[slot] = 0;
                                                dialogSpeed[slot] = 0;
                                        }
                                } else if (dialogX[slot] <= -dialogW[slot]) {
                                        dialogX[slot] = -dialogW[slot];
                                        dialogSpeed[slot] = 0;
                                        dialogs[slot] = null;
                                }
                        }
                } else if (dialogType[slot] == 1 || dialogType[slot] == 3) {
                        // Types 1 and 3 slide vertically from above; type 3 draws with the offset
                        // negated, so it comes in from below instead.
                        dialogX[slot] = 0;
                        if (dialogSpeed[slot] != 0) {
                                dialogY[slot] += dialogSpeed[slot];
                                if (dialogSpeed[slot] > 0) {
                                        if (dialogY[slot] >= 0) {
                                                dialogY[slot] = 0;
                                                dialogSpeed[slot] = 0;
                                        }
                                } else if (dialogY[slot] <= -dialogH[slot]) {
                                        dialogY[slot] = -dialogH[slot];
                                        dialogSpeed[slot] = 0;
                                        dialogs[slot] = null;
                                }
                        }
                } else if (dialogType[slot] == 2) {
                        // Type 2 slides in from the left and leaves to the right. With speed 20
                        // and width 108, X runs -88, -68 and so on up to 12, which is clamped to 0
                        // on the sixth paint; leaving adds 20 per paint until X reaches
                        // screenWidth.
                        dialogY[slot] = 0;
                        if (dialogSpeed[slot] != 0) {
                                if (dialogSpeed[slot] > 0) {
                                        dialogX[slot] += dialogSpeed[slot];
                                        if (dialogX[slot] >= 0) {
                                                dialogX[slot] = 0;
                                                dialogSpeed[slot] = 0;
                                        }
                                } else {
                                        dialogX[slot] -= dialogSpeed[slot];
                                        if (dialogX[slot] >= screenWidth) {
                                                dialogX[slot] = -dialogW[slot];
                                                dialogSpeed[slot] = 0;
                                                dialogs[slot] = null;
                                        }
                                }
                        }
                }
                if (dialogs[slot] == null) return;
                if (dialogType[slot] == 3)
                        dialogY[slot] = -dialogY[slot];
                resetClip(g);
                // With dialogsOpen set, and always for slot 1, a black box with a white border is
                // drawn and text is written over it; otherwise the prepared image is drawn.
                if (dialogsOpen || slot == 1) {
                        g.setColor(0, 0, 0);
                        g.fillRect(dialogX[slot] + dialogHomeX[slot], dialogY[slot] + dialogHomeY[slot],
                                        dialogW[slot], dialogH[slot]);
                        g.setColor(255, 255, 255);
                        g.drawRect(dialogX[slot] + dialogHomeX[slot] - 1, dialogY[slot] + dialogHomeY[slot] - 1,
                                        dialogW[slot] + 1, dialogH[slot] + 1);
                } else {
                        dialogs[slot].draw(g, 0, dialogX[slot] + dialogHomeX[slot],
                                        dialogY[slot] + dialogHomeY[slot]);
                }
                // Slot 1 lists the hovered unit's name, rank, health, move range, attack range,
                // attack and accuracy, one line each.
                if (slot == 1) {
                        g.translate(dialogX[slot] + dialogHomeX[slot], dialogY[slot] + dialogHomeY[slot]);
                        g.setColor(0, 0, 0);
                        g.fillRect(1, 1, dialogW[slot] - 2, dialogH[slot] - 2);
                        int pad = 3;
                        g.translate(pad, pad);
                        drawHighlightText(g, unitNames[Unit.hoverUnit.kind]);
                        g.translate(0, lineHeight + pad + 3);
                        drawHighlightText(g, new StringBuffer().append("\u7EA7\u522B: ").append(rankNames[Unit.hoverUnit.rank]).toString());
                        g.translate(0, lineHeight + pad);
                        drawHighlightText(g, new StringBuffer().append("\u751F\u547D: ").append(Unit.hoverUnit.hp).append("/").append(Unit.hoverUnit.maxHp).toString());
                        g.translate(0, lineHeight + pad);
                        drawHighlightText(g, new StringBuffer().append("\u673A\u52A8\u529B: ").append(Unit.hoverUnit.moveRange).toString());
                        g.translate(0, lineHeight + pad);
                        drawHighlightText(g, new StringBuffer().append("\u653B\u51FB\u8DDD\u79BB: ").append(Unit.hoverUnit.attackRange).toString());
                        g.translate(0, lineHeight + pad);
                        drawHighlightText(g, new StringBuffer().append("\u653B\u51FB\u529B: ").append(Unit.hoverUnit.attack).toString());
                        g.translate(0, lineHeight + pad);
                        drawHighlightText(g, new StringBuffer().append("\u547D\u4E2D\u7387: ").append(Unit.hoverUnit.accuracy).append("/100").toString());
                }
                if (slot == 2 && dialogsOpen) {
                        int pad = 3;
                        g.translate(dialogX[slot] + dialogHomeX[slot], dialogY[slot] + dialogHomeY[slot]);
                        g.setColor(255, 255, 255);
                        g.setFont(Menu.labelFont);
                        // The fixed pages of infoMode 0, 2 and 3, and the result page of infoMode
                        // 1. The result lines show the outcome, turnNumber, lostCount, killCount
                        // and energy minus energyStart, for example 1500 - 1300 = 200.
                        if (infoMode == 0) {
                                g.translate(pad * 1, pad * 1);
                                drawHighlightText(g, "- \u9009\u62E9\u90E8\u961F");
                                g.translate(0, lineHeight + pad * 1);
                                drawHighlightText(g, "\u8FDB\u884C\u64CD\u4F5C");
                                g.translate(0, lineHeight + pad * 1);
                                drawHighlightText(g, "- \u9009\u62E9\u5730\u9762");
                                g.translate(0, lineHeight + pad * 1);
                                drawHighlightText(g, "\u5F39\u51FA\u63A7\u5236\u83DC\u5355");
                        } else if (infoMode == 1) {
                                g.translate(pad * 2, pad * 2);
                                if (Unit.objectiveStatus == 0)
                                        drawHighlightText(g, "\u4EFB\u52A1\u5931\u8D25");
                                else
                                        drawHighlightText(g, "\u4EFB\u52A1\u5B8C\u6210");
                                g.translate(0, lineHeight + pad * 2);
                                drawHighlightText(g, new StringBuffer().append("\u6240\u7528\u56DE\u5408\u6570:  ").append(turnNumber).toString());
                                g.translate(0, lineHeight + pad * 1);
                                drawHighlightText(g, new StringBuffer().append("\u635F\u5931\u90E8\u961F\u6570:  ").append(lostCount).toString());
                                g.translate(0, lineHeight + pad * 1);
                                drawHighlightText(g, new StringBuffer().append("\u6D88\u706D\u654C\u4EBA\u6570:  ").append(killCount).toString());
                                g.translate(0, lineHeight + pad * 1);
                                drawHighlightText(g, new StringBuffer().append("\u83B7\u5F97\u80FD\u6E90\u6570:  ").append(energy - energyStart).toString());
                        } else if (infoMode == 2) {
                                g.translate(pad * 1, pad * 1);
                                drawHighlightText(g, "    \u63D0\u793A\uFF1A\u7ECF\u9A8C\u70B9\u6570");
                                g.translate(0, lineHeight + pad * 2);
                                drawHighlightText(g, "- \u90E8\u961F\u653B\u51FB\u65F6\u4F1A\u8D5A\u53D6");
                                g.translate(0, lineHeight + pad * 1);
                                drawHighlightText(g, "  \u7ECF\u9A8C\u70B9\u6570");
                                g.translate(0, lineHeight + pad * 1);
                                drawHighlightText(g, "- \u653B\u51FB\u9AD8\u7B49\u7EA7\u7684\u654C\u4EBA");
                                g.translate(0, lineHeight + pad * 1);
                                drawHighlightText(g, "  \u4F1A\u83B7\u5F97\u8F83\u591A\u7ECF\u9A8C");
                        } else if (infoMode == 3) {
                                g.translate(pad * 1, pad * 1);
                                drawHighlightText(g, "    \u63D0\u793A\uFF1A\u64A4\u9000");
                                g.translate(0, lineHeight + pad * 2);
                                drawHighlightText(g, "- \u4E0D\u8981\u4E00\u5473\u5730\u53BB\u6253");
                                g.translate(0, lineHeight + pad * 1);
                                drawHighlightText(g, "  \u5982\u679C\u654C\u4EBA\u592A\u5F3A\uFF0C\u53EF");
                                g.translate(0, lineHeight + pad * 1);
                                drawHighlightText(g, "- \u4EE5\u5148\u64A4\u9000\uFF0C\u52A0\u5F3A\u5B9E");
                                g.translate(0, lineHeight + pad * 1);
                                drawHighlightText(g, "  \u529B\u4E4B\u540E\u518D\u6311\u6218\uFF01");
                        }
                }
                // The sign flip for type 3 is undone, so the stored offset keeps moving the normal
                // way.
                if (dialogType[slot] == 3)
                        dialogY[slot] = -dialogY[slot];
                // Every slot except 0 also draws the bottom-left marker.
                if (slot != 0) drawBottomBar(g);
        }

        public static void initResources() {
                // A new campaign starts with 1300 energy and no units.
                energy = 1300;
                resetUnitStats();
        }

        private static void resetUnitStats() {
                for (int i = 0; i < 14; i++) {
                        unitCounts[i] = 0;
                        unitRank[i] = 0;
                        unitExp[i] = 0;
                }
                // Starting ranks: kinds 3, 4, 10 and 11 begin at rank 1, kinds 5, 6, 12 and 13 at
                // rank 2, and all others at 0.
                unitRank[3] = 1;
                unitRank[4] = 1;
                unitRank[10] = 1;
                unitRank[11] = 1;
                unitRank[5] = 2;
                unitRank[6] = 2;
                unitRank[12] = 2;
                unitRank[13] = 2;
        }

        public static void loadSaveData() {
                // Save layout read here: byte 2 difficulty, byte 5 unit count, 8-byte unit records
                // from byte 70 with the kind at offset 2, ranks at bytes 30 to 43 and experience
                // at 50 to 63. The third unit's kind is at 70 + 16 + 2 = 88.
                difficulty = Master.saveData[2];
                resetUnitStats();
                deployedCount = Master.saveData[5];
                int base = 70;
                // unitCounts is rebuilt by counting the saved units by kind, after resetUnitStats
                // has cleared it.
                for (int i = 0; i < deployedCount; i++) {
                        int type = Master.saveData[base + 2];
                        unitCounts[type]++;
                        base += 8;
                }
                for (int i = 0; i < 14; i++) {
                        unitRank[i] = Master.saveData[30 + i];
                        unitExp[i] = Master.saveData[50 + i];
                }
        }

        private void buildBuyMenus() {
                // The rows are the seven kinds of the current half (base 0 or 7), with a parallel
                // price list whose rows must stay aligned with the names.
                int base = difficulty * 14 / 2;
                buyTypeMenu = new Menu(7);
                buyTypeMenu.addItem(unitNames[base + 0], null, (byte) 0);
                buyTypeMenu.addItem(unitNames[base + 1], null, (byte) 0);
                buyTypeMenu.addItem(unitNames[base + 2], null, (byte) 0);
                buyTypeMenu.addItem(unitNames[base + 3], null, (byte) 0);
                buyTypeMenu.addItem(unitNames[base + 4], null, (byte) 0);
                buyTypeMenu.addItem(unitNames[base + 5], null, (byte) 0);
                buyTypeMenu.addItem(unitNames[base + 6], null, (byte) 0);
                buyTypeMenu.background = -1728053248;
                buyTypeMenu.layout(charWidth * 5);
                buyPriceMenu = new Menu(7);
                buyPriceMenu.addItem(new StringBuffer().append(" ").append(unitCosts[base + 0]).toString(), null, (byte) 0);
                buyPriceMenu.addItem(new StringBuffer().append(" ").append(unitCosts[base + 1]).toString(), null, (byte) 0);
                buyPriceMenu.addItem(new StringBuffer().append(" ").append(unitCosts[base + 2]).toString(), null, (byte) 0);
                buyPriceMenu.addItem(new StringBuffer().append(" ").append(unitCosts[base + 3]).toString(), null, (byte) 0);
                buyPriceMenu.addItem(new StringBuffer().append(" ").append(unitCosts[base + 4]).toString(), null, (byte) 0);
                buyPriceMenu.addItem(new StringBuffer().append(" ").append(unitCosts[base + 5]).toString(), null, (byte) 0);
                buyPriceMenu.addItem(new StringBuffer().append(" ").append(unitCosts[base + 6]).toString(), null, (byte) 0);
                buyPriceMenu.background = -1728053248;
                buyPriceMenu.layout(charWidth * 4);
        }

        private void buildSellMenus() {
                // Same layout as the buy lists, with each kind's owned count beside its name.
                int base = difficulty * 14 / 2;
                sellMenu = new Menu(7);
                sellMenu.addItem(unitNames[base + 0], null, (byte) 0);
                sellMenu.addItem(unitNames[base + 1], null, (byte) 0);
                sellMenu.addItem(unitNames[base + 2], null, (byte) 0);
                sellMenu.addItem(unitNames[base + 3], null, (byte) 0);
                sellMenu.addItem(unitNames[base + 4], null, (byte) 0);
                sellMenu.addItem(unitNames[base + 5], null, (byte) 0);
                sellMenu.addItem(unitNames[base + 6], null, (byte) 0);
                sellMenu.background = -1728053248;
                sellMenu.layout(charWidth * 5);
                sellCountMenu = new Menu(7);
                sellCountMenu.addItem(new StringBuffer().append("x").append(unitCounts[base + 0]).toString(), null, (byte) 0);
                sellCountMenu.addItem(new StringBuffer().append("x").append(unitCounts[base + 1]).toString(), null, (byte) 0);
                sellCountMenu.addItem(new StringBuffer().append("x").append(unitCounts[base + 2]).toString(), null, (byte) 0);
                sellCountMenu.addItem(new StringBuffer().append("x").append(unitCounts[base + 3]).toString(), null, (byte) 0);
                sellCountMenu.addItem(new StringBuffer().append("x").append(unitCounts[base + 4]).toString(), null, (byte) 0);
                sellCountMenu.addItem(new StringBuffer().append("x").append(unitCounts[base + 5]).toString(), null, (byte) 0);
                sellCountMenu.addItem(new StringBuffer().append("x").append(unitCounts[base + 6]).toString(), null, (byte) 0);
                sellCountMenu.background = -1728053248;
                sellCountMenu.layout(charWidth * 4);
        }

        private void buyUnit(int type) {
                int base = difficulty * 14 / 2;
                // Recruiting is refused at 8 units and otherwise needs enough energy. type is the
                // menu row, so base is added for the count; the price is the same either way
                // because both halves of unitCosts match.
                if (deployedCount >= 8) return;
                if (energy >= unitCosts[type]) {
                        energy -= unitCosts[type];
                        unitCounts[base + type]++;
                        deployedCount++;
                        refreshBuyMenu();
                        // If the purchase made the selected row unaffordable, the selection goes
                        // back to the first row.
                        if (!buyTypeMenu.enabled[buyTypeMenu.selected]) {
                                buyTypeMenu.selectFirst();
                                buyPriceMenu.selectFirst();
                        }
                }
        }

        private void sellUnit(int type) {
                int base = difficulty * 14 / 2;
                // Removes one unit of the row's kind and refunds two thirds of its price, so 500
                // refunds 333. The select handler calls this only when hideCursor is false, that
                // is when some row has units.
                unitCounts[base + type]--;
                deployedCount--;
                energy += unitCosts[sellMenu.selected] * 2 / 3;
                refreshSellMenu();
                if (!sellMenu.enabled[sellMenu.selected]) {
                        sellMenu.selectFirst();
                        sellCountMenu.selectFirst();
                }
                refreshRecycleMenu();
        }

        private void refreshSellMenu() {
                boolean allDisabled = true;
                int base = difficulty * 14 / 2;
                // Names and counts are rewritten and relaid out so the counts show the change.
                // Rows with no units are disabled, and hideCursor is set when all of them are.
                sellMenu.labels[0] = new StringBuffer().append(unitNames[base + 0]).append("              ").toString();
                sellMenu.labels[1] = unitNames[base + 1];
                sellMenu.labels[2] = unitNames[base + 2];
                sellMenu.labels[3] = unitNames[base + 3];
                sellMenu.labels[4] = unitNames[base + 4];
                sellMenu.labels[5] = unitNames[base + 5];
                sellMenu.labels[6] = unitNames[base + 6];
                sellMenu.relayout();
                sellCountMenu.labels[0] = new StringBuffer().append("x").append(unitCounts[base + 0]).toString();
                sellCountMenu.labels[1] = new StringBuffer().append("x").append(unitCounts[base + 1]).toString();
                sellCountMenu.labels[2] = new StringBuffer().append("x").append(unitCounts[base + 2]).toString();
                sellCountMenu.labels[3] = new StringBuffer().append("x").append(unitCounts[base + 3]).toString();
                sellCountMenu.labels[4] = new StringBuffer().append("x").append(unitCounts[base + 4]).toString();
                sellCountMenu.labels[5] = new StringBuffer().append("x").append(unitCounts[base + 5]).toString();
                sellCountMenu.labels[6] = new StringBuffer().append("x").append(unitCounts[base + 6]).toString();
                sellCountMenu.relayout();
                for (int i = 0; i < 7; i++) {
                        sellMenu.enabled[i] = unitCounts[base + i] != 0;
                        sellCountMenu.enabled[i] = unitCounts[base + i] != 0;
                        if (sellMenu.enabled[i]) allDisabled = false;
                }
                if (allDisabled) {
                        sellMenu.hideCursor = true;
                        sellCountMenu.hideCursor = true;
                } else {
                        sellMenu.hideCursor = false;
                        sellCountMenu.hideCursor = false;
                }
        }

        private void refreshBuyMenu() {
                boolean allDisabled = true;
                int base = difficulty * 14 / 2;
                for (int i = 0; i < 7; i++) {
                        // A row is enabled when energy covers its price and fewer than 8 units are
                        // owned; hideCursor is set when no row is enabled.
                        buyTypeMenu.enabled[i] = energy >= unitCosts[base + i];
                        buyPriceMenu.enabled[i] = energy >= unitCosts[base + i];
                        if (deployedCount >= 8) {
                                buyTypeMenu.enabled[i] = false;
                                buyPriceMenu.enabled[i] = false;
                        }
                        if (buyTypeMenu.enabled[i]) allDisabled = false;
                }
                if (allDisabled) {
                        buyTypeMenu.hideCursor = true;
                        buyPriceMenu.hideCursor = true;
                } else {
                        buyTypeMenu.hideCursor = false;
                        buyPriceMenu.hideCursor = false;
                }
        }

        private void refreshRecycleMenu() {
                // The refund line for the selected row is two thirds of its price, for example 200
                // for a price of 300.
                recycleMenu.labels[0] = new StringBuffer().append("\u6536\u56DE: ").append(unitCosts[sellMenu.selected] * 2 / 3).toString();
                recycleMenu.hideCursor = true;
        }

        private void clearMenus() {
                // Drops every town menu and image so that memory is free for the map.
                mapCache = null;
                menuArt = null;
                selectArt = null;
                pointerCursor = null;
                cancelMenu = null;
                energyMenu = null;
                buyTypeMenu = null;
                buyPriceMenu = null;
                sellPriceMenu = null;
                sellMenu = null;
                sellCountMenu = null;
                recycleMenu = null;
        }

        // Converts milliseconds into ticks of the game loop.
        private void setTimer(int ms) {
                // 2000 ms becomes 2000 * 12 / 1000 = 24 ticks.
                timerTicks = ms * 12 / 1000;
        }

        public void cancelTimer() {
                // Setting 0 stops the countdown without firing its end action, which runs only on
                // the step from 1 to 0.
                timerTicks = 0;
        }

        public void centerCamera() {
                // The view starts at the top left, and camMaxX and camMaxY bound it: a 480 pixel
                // wide map on a 176 pixel screen gives camMaxX 304. A map smaller than the screen
                // gives a negative limit, and updateCamera's clamping then keeps the view at 0.
                camera.speed = 15;
                camMaxX = mapCols * tileSet.frameWidth - screenWidth;
                camMaxY = mapRows * tileSet.frameHeight - screenHeight;
                camera.jumpTo(0, 0);
        }

        public void setCameraTarget(Cursor target) {
                // Setting moving makes tickState hold the battle states until the camera has
                // settled; a null target leaves the view where it is.
                cameraTarget = target;
                camera.moving = true;
        }

        public void updateCamera() {
                if (cameraTarget != null) {
                        // The target is centred and the result clamped to the map: a target at x
                        // 40 with halfWidth 88 gives -48, which is clamped to 0.
                        camera.pixelX = cameraTarget.pixelX - halfWidth;
                        camera.pixelY = cameraTarget.pixelY - halfHeight;
                        camera.pixelX = Math.max(0, Math.min(camera.pixelX, camMaxX));
                        camera.pixelY = Math.max(0, Math.min(camera.pixelY, camMaxY));
                        camera.moving = true;
                }
                // The drawn tile range starts one tile before the view and spans the screen plus
                // three tiles: with drawX 100 and 24 pixel tiles, the columns run from 3 up to 3 +
                // 7 + 3 = 13, capped at mapCols.
                viewCol = Math.max(0, camera.drawX / tileSet.frameWidth - 1);
                viewRow = Math.max(0, camera.drawY / tileSet.frameHeight - 1);
                viewEndCol = Math.min(mapCols, viewCol + screenWidth / tileSet.frameWidth + 3);
                viewEndRow = Math.min(mapRows, viewRow + screenHeight / tileSet.frameHeight + 3);
                // camera.animate advances the camera's own motion; translateCamera then reads
                // drawX and drawY from it.
                camera.animate();
        }

        public static void translateCamera(Graphics g) {
                // The origin is reset first, so this translation is absolute rather than added to
                // an earlier one.
                resetClip(g);
                g.translate(-camera.drawX, -camera.drawY);
        }

        public void updateCursorBlink(Cursor cursor) {
                // The aim wobble moves one pixel per tick on each axis: x swings between -6 and 6
                // over 24 ticks and y between -4 and 4 over 16, so together they repeat only every
                // 48 ticks.
                if (targetMode) {
                        if (shakeDirX) {
                                shakeOffsetX++;
                                if (shakeOffsetX > 5) shakeDirX = false;
                        } else {
                                shakeOffsetX--;
                                if (shakeOffsetX < -5) shakeDirX = true;
                        }
                        if (shakeDirY) {
                                shakeOffsetY--;
                                if (shakeOffsetY < -3) shakeDirY = false;
                        } else {
                                shakeOffsetY++;
                                if (shakeOffsetY > 3) shakeDirY = true;
                        }
                }
                // The cursor itself animates only while it is moving between cells.
                if (!cursor.moving) return;
                cursor.animate();
        }

        public void drawCursor(Cursor cursor, Graphics g) {
                // While aiming, the cursor sprite is offset by the wobble, the same offsets state
                // 10 reads to set the hit chance.
                translateCamera(g);
                if (targetMode)
                        Master.effects2.drawAt(g, 7, cursor.drawX + shakeOffsetX, cursor.drawY + shakeOffsetY);
                else
                        Master.effects1.drawAt(g, cameraBias + Master.blinkPhase, cursor.drawX, cursor.drawY);
        }

        public void drawBottomBar(Graphics g) {
                // Same pulsing marker as paintOverlay but 2 pixels shorter, sharing its bottom
                // edge.
                resetClip(g);
                int alpha = Master.fadeLevel / 3 + 170;
                g.setColor(-16777216 + alpha * 65536 + alpha * 256 + alpha);
                g.fillRoundRect(3, screenHeight - 6, 15, 3, 2, 2);
                g.setColor(-10066330);
                g.drawRoundRect(3, screenHeight - 6, 15, 3, 2, 2);
        }

        // Chooses the side a menu slides in from so it does not cover the cursor.
        public int pickDirection(int axis) {
                int dir = 0;
                if (axis == 1) {
                        // With the cursor more than 4 columns right of the view's left edge, the
                        // menu comes from the left (1), otherwise from the right (2). Rows work
                        // the same way, with 3 from the top and 4 from the bottom.
                        if (cursorPoint.col - viewCol > 4) dir = 1;
                        else dir = 2;
                } else {
                        if (cursorPoint.row - viewRow > 4) dir = 3;
                        else dir = 4;
                }
                return dir;
        }

        public static SoundPlayer getSound(MechCanvas canvas) {
                // Static accessor so that the Runnable in playSound can reach this canvas's
                // player.
                return canvas.sound;
        }
}

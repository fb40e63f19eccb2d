/*
 * Runs the game's title menu: one entry at a time is shown with a sliding, fading label, and
 * opening an entry shows its sub-screen. moveSelection changes the selected index, or toggles a
 * pending choice while a sub-screen is open. handleAction opens, confirms or leaves sub-screens
 * and starts, loads or exits the game. paint draws either the carousel in drawMenu or, while
 * entered is set, the screen picked by paintSelected. The side choice goes to the static
 * selectedSide while drawSideSelect paints, and handleAction reads it on confirm. The sound choice
 * stays in soundOn until it is confirmed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 本模块是游戏的主菜单，具有选择是否使用声音等小功能。
public class MainMenu
{
    /**
     * Anchor for left-aligned text and images, set in the static block below; centerAnchor centres
     * text horizontally on its x.
     */
    private static byte anchor;
    private static byte centerAnchor;
    private int screenWidth;
    private int screenHeight;
    public MechCanvas gameCanvas;
    public Font font;
    private boolean soundOn;
    public boolean active;
    /**
     * Index of the current menu entry, from 0 to lastIndex; handleAction, paintSelected and
     * drawMenu all switch on it.
     */
    public byte selectedItem;
    /**
     * Highest reachable index, one less than the item count given to the constructor; a value of 6
     * also makes navigation skip entry 3.
     */
    private byte lastIndex;
    /**
     * Cycles 0 to 10, one step per drawMenu call, pushing the two arrows outward by that many
     * pixels.
     */
    private byte animFrame;
    /**
     * True while the sub-screen of selectedItem is open; paint and moveSelection branch on it.
     */
    public boolean entered;
    /**
     * Set once the start entry is confirmed; while it stays true, handleAction ignores further
     * presses on entry 0.
     */
    public boolean started;
    private int baseY;
    private byte itemsPerPage;
    private byte textOffset;
    /**
     * Colour the carousel label settles on; colorR, colorG and colorB fade toward these values.
     */
    private int targetR;
    private int targetG;
    private int targetB;
    private byte pageCount;
    private byte currentPage;
    public int lineCount;
    private byte margin;
    /**
     * Only assigned in the constructor, to -1, so the fade always starts 140 below the target and
     * brightens by 10 per frame.
     */
    private byte slideDir;
    /**
     * Also serves as the exit confirmation: handleAction clears it on confirm, and paintSelected
     * then calls exitGame instead of drawing the prompt.
     */
    private boolean needsRedraw;
    private byte fontHeight;
    /**
     * Pixel height left for help lines after margins, two text rows and 10 more pixels.
     */
    private int usableHeight;
    /**
     * Frame counter of the current slide, 0 to 15; 0 restarts both the position offset and the
     * colour fade.
     */
    private byte animStep;
    /**
     * Side the label slides in from: -1 starts left of centre (up or left key), 1 starts right of
     * it (down or right key).
     */
    private byte slideSign;
    private int colorR;
    private int colorG;
    private int colorB;
    /**
     * Counts up while a sub-screen is shown; handleAction resets it on every key.
     */
    private byte pressTimer;
    /**
     * Pending side on the side selection screen; drawSideSelect copies it to selectedSide as 0 or
     * 1.
     */
    private boolean blueSelected;
    /**
     * Static so it outlives this menu; handleAction copies it into MechCanvas.difficulty when the
     * game is started.
     */
    public static int selectedSide;
    private String[] contactTexts;
    public String[] battleNames;
    private String[] titleTexts;
    public String[] helpTexts;
    /**
     * Width of titleTexts[0] in the small font; drawHelp centres a block of this width to get the
     * left edge of every help line.
     */
    private int titleWidth;
    private int sideMargin;
    
    /**
     * Sets lastIndex from itemCount, the fade target from r, g and b, and the carousel row from y,
     * then derives layout sizes from the small system font and the canvas size.
     */
    public MainMenu(final MechCanvas canvas, final int itemCount, final int r, final int g, final int b, final int y, final boolean flag) {
        this.animStep = 0;
        this.slideSign = -1;
        this.colorR = 0;
        this.colorG = 0;
        this.colorB = 0;
        this.contactTexts = new String[] { "", "\u5173\u4e8e\uff1a", "", "\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u5ba2\u670d\u7535\u8bdd:", "010- 55500000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "help@", "studio.example", "" };
        this.battleNames = new String[] { "\u8fdb\u653b\uff0c\u6218\u4e89\u4f0a\u59cb", "\u6218\u6597\uff0c\u82b1\u56ed\u91cc\u7684\u8840\u51491", "\u6218\u6597\uff0c\u82b1\u56ed\u91cc\u7684\u8840\u51492", "\u7a81\u7834\uff0c\u795e\u6bbf\u524d\u7684\u653b\u9632\u6218", "\u6fc0\u6218\uff0c\u88ab\u9c9c\u8840\u73b7\u6c61\u7684\u795e\u6bbf", "\u963b\u51fb\uff0c\u795e\u6bbf\u906d\u9047\u6218", "\u62b5\u6297\uff0c\u795e\u6bbf\u91cc\u7684\u53cd\u51fb", "\u524d\u8fdb\uff0c\u51b2\u5411\u795e\u6bbf\u4e2d\u5fc3", "\u51b3\u6218\uff0c\u5929\u4f7f\u7684\u60b2\u6b4c" };
        this.titleTexts = new String[] { "\u5927\u6218\u65e0\u60c5\u7206\u53d1\uff0c\u6218\u4e89", "\u5c0f\u8682\u8681\u95ef\u60c5\u5173", "1.0" };
        this.helpTexts = new String[] { "\u6e38\u620f\u4ecb\u7ecd\uff1a", "2058\u5e74\uff0c\u7b2c3\u6b21\u4e16\u754c",
                "\u5927\u6218\u65e0\u60c5\u7206\u53d1\uff0c\u6218\u4e89",
                "\u7684\u785d\u70df\u71c3\u904d\u6574\u4e2a\u4e16\u754c",
                "\u3002\u4f34\u968f\u7740\u6218\u4e89\u7684\u4e0d\u65ad",
                "\u5347\u7ea7\uff0c\u5c06\u4eba\u7c7b\u57fa\u56e0\u4e0e",
                "\u673a\u7532\u88c5\u5907\u7ed3\u5408\u800c\u6210\u7684",
                "\u65b0\u578b\u6218\u6597\u5355\u4f4d\u5b55\u80b2\u800c",
                "\u751f\u3002\u5386\u53f2\u7684\u5e74\u8f6e\u4ecd\u5728",
                "\u8f6c\u52a8\uff0c\u65b0\u7684\u4e16\u7eaa\u5df2\u7ecf",
                "\u5230\u6765\uff0c\u53bb\u7ed3\u675f\u8fd9\u65e0\u5c3d",
                "\u800c\u6f2b\u957f\u7684\u6218\u4e89\uff0c\u53bb\u628a",
                "\u660e\u65e5\u90a3\u548c\u5e73\u7684\u6668\u66e6\u6492", "\u5411\u4e16\u754c\u5427\uff01", "",
                "\u6e38\u620f\u89c4\u5219\uff1a", "\u8fdb\u5165\u6218\u533a\u524d\u4f60\u5fc5\u987b\u4ece",
                "\u5f81\u52df\u83dc\u5355\u4e2d\u5f81\u96c6\u90e8\u961f",
                "\u3002\u5728\u6e38\u620f\u4e2d\u7528\u65b9\u5411\u952e",
                "\u79fb\u52a8\u5149\u6807\uff1a\u5f53\u5149\u6807\u9009",
                "\u4e2d\u5730\u9762\u65f6\uff0c\u6309\u5de6\u8f6f\u952e",
                "\u8fdb\u5165\u9009\u62e9\uff1a\u4fdd\u5b58\u6e38\u620f",
                "\u3001\u8bfb\u53d6\u6e38\u620f\u3001\u64a4\u9000\u6216",
                "\u56de\u4e3b\u83dc\u5355\uff1b\u5f53\u4fdd\u5b58\u8fdb",
                "\u5ea6\u65f6\uff0c\u4f1a\u8986\u76d6\u4ee5\u524d\u6240",
                "\u4fdd\u5b58\u7684\u8fdb\u5ea6\uff1b\u5f53\u5149\u6807",
                "\u9009\u4e2d\u90e8\u961f\u65f6\uff0c\u6309\u5de6\u8f6f",
                "\u952e\u8fdb\u5165\u5f53\u524d\u90e8\u961f\u7684\u63a7",
                "\u5236\u83dc\u5355\uff0c\u5982\u679c\u9009\u62e9'\u79fb",
                "\u52a8'\uff0c\u628a\u5149\u6807\u79fb\u5230\u4f60\u7684",
                "\u76ee\u6807\u65b9\u5757\uff0c\u7136\u540e\u518d\u6b21",
                "\u6309\u5de6\u8f6f\u952e\u6216\u4e2d\u95f4\u952e\u5c06",
                "\u90e8\u961f\u79fb\u5230\u90a3\u4e2a\u65b9\u5757\uff1b",
                "\u5982\u679c\u9009\u62e9'\u653b\u51fb'\uff0c\u628a",
                "\u5149\u6807\u79fb\u5230\u654c\u65b9\u90e8\u961f\u4f4d",
                "\u7f6e\u7136\u540e\u6309\u5de6\u8f6f\u952e\u6216\u4e2d",
                "\u95f4\u952e\u653b\u51fb\u5b83\u3002\u63a7\u5236\u90e8",
                "\u961f\u4f11\u606f\u53ef\u4ee5\u8ba9\u90e8\u961f\u56de",
                "\u590d\u4e00\u5b9a\u7684\u751f\u547d\u503c\u3002", "", "\u6e38\u620f\u64cd\u4f5c\uff1a",
                "\u952e2\uff0c8\uff0c4\uff0c6\u6216", "\u65b9\u5411\u952e\uff1a", "\u63a7\u5236\u5149\u6807",
                "\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8", "\u5de6\u8f6f\u952e\uff1a\u9009\u62e9\u83dc\u5355",
                "\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88/\u8fd4\u56de", "\u952e5(\u786e\u5b9a\u952e)\uff1a",
                "\u786e\u8ba4\u6240\u9009\u62e9\u7684\u9009\u9879", "", "", "", "", "", "", "", "", "", "",
                "\u8def\u897f\u6cd5\uff1a", "\u656c\u7231\u777f\u667a\u7684\u5168\u80fd",
                "\u4e4b\u7236\u554a\uff01\u539f\u6765\u4efb\u4f55", "\u5149\u8f89\u7684\u80cc\u540e\u90fd\u6709\u4ed6",
                "\u65e0\u6cd5\u51c0\u5316\u7684\u9ed1\u6697\u5440", "\uff01\u82e5\u8fd9\u91cc\u8fd8\u80fd\u79f0\u4e3a",
                "\u5929\u5802\uff0c\u5e0c\u671b\u60a8\u80fd\u5b89", "\u606f\uff01\u800c\u6211\uff0c\u5c31\u8ba9\u6211",
                "\u6765\u80cc\u8d1f\u8fd9\u8ba9\u4eba\u553e\u5f03", "\u7684\u5815\u843d\u5341\u5b57\u67b6\uff0c\u6210",
                "\u4e3a\u60a8\u90a3\u5fc3\u4e2d\u65e0\u6cd5\u62b9", "\u53bb\u7684\u9ed1\u6697\uff0c\u6c38\u8fdc\u4e0d",
                "\u4f1a\u6709\u4eba\u4f1a\u6000\u7591\u60a8\u7684", "\u5149\u8f89\u3002\u656c\u7231\u7684\u7236\u554a",
                "\uff0c\u5b89\u606f\u5427...", "\u8036\u548c\u534e\uff1a",
                "\u8def\u897f\u6cd5\u554a\uff0c\u505a\u4e3a\u5929", "\u754c\u516c\u8ba4\u6700\u63a5\u8fd1\u6211\u7684",
                "\u4eba\uff0c\u4e3a\u4ec0\u4e48\u5728\u8fd9\u8363", "\u8000\u7684\u5149\u73af\u4e4b\u4e0b\u8fd8\u8981",
                "\u80cc\u53db\u6211\u5462\uff1f\u518d\u5723\u6d01", "\u8000\u773c\u7684\u5149\u8f89\u603b\u4f1a\u6709",
                "\u5b83\u65e0\u6cd5\u7167\u8000\u7684\u9ed1\u6697", "\u554a\uff01\u73b0\u5728\uff0c\u6211\u4ecd\u7136",
                "\u662f\u4e16\u4eba\u773c\u4e2d\u90a3\u5149\u8f89", "\u4ec1\u6148\u7684\u4e0a\u5e1d\uff0c\u800c\u4f60",
                "\u6b63\u597d\u7528\u6765\u80cc\u8d1f\u8fd9\u5815", "\u843d\u4e4b\u540d\uff0c\u7528\u4f60\u9c9c\u8840",
                "\u548c\u6b7b\u4ea1\u6765\u4fdd\u5b88\u8fd9\u4e2a", "\u79d8\u5bc6\u5427..." };
        this.sideMargin = 2;
        this.lineCount = 0;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontHeight = (byte)this.font.getHeight();
        this.titleWidth = this.font.stringWidth(this.titleTexts[0]);
        this.gameCanvas = canvas;
        this.lastIndex = (byte)(itemCount - 1);
        this.targetR = r;
        this.targetG = g;
        this.targetB = b;
        this.baseY = y;
        this.screenWidth = MechCanvas.screenWidth;
        this.screenHeight = MechCanvas.screenHeight;
        this.slideDir = -1;
        this.currentPage = 1;
        this.needsRedraw = true;
        this.active = true;
        // Vertical offset that centres a 9-pixel arrow inside a text row, e.g. a 13-pixel font
        // gives (13 - 9) / 2 = 2.
        this.textOffset = (byte)((this.fontHeight - 9) / 2);
        this.pressTimer = 0;
        this.entered = false;
        this.margin = 4;
        // Example: screen height 208 with a 13-pixel font gives 208 - 8 - 26 - 10 = 164 pixels for
        // help text.
        this.usableHeight = this.screenHeight - 2 * this.margin - this.fontHeight * 2 - 10;
    }
    
    public void paint(final Graphics g) {
        if (this.entered) {
            // Grows by 3 per frame from the 0 set in handleAction, reaching the cap of 15 after
            // five frames.
            if ((this.pressTimer += 3) > 15) {
                this.pressTimer = 15;
            }
            this.paintSelected(g);
        }
        else {
            this.drawMenu(g);
        }
    }
    
    /**
     * Direction keys walk the carousel only while no sub-screen is open; inside the sound or side
     * screen every direction key flips the pending choice instead.
     */
    public void moveSelection(final int key) {
        if (!this.entered) {
            switch (key) {
                case Canvas.UP:
                case Canvas.LEFT: {
                    --this.selectedItem;
                    // With seven entries, entry 3 is skipped going up, e.g. 4 moves to 3 and then
                    // to 2.
                    if (this.selectedItem == 3 && this.lastIndex == 6) {
                        this.selectedItem = 2;
                    }
                    else if (!MechCanvas.inGame && (this.selectedItem == 1 || this.selectedItem == 5)) {
                        if (this.selectedItem == 5) {
                            this.selectedItem = 4;
                        }
                    }
                    else if (MechCanvas.inGame && this.selectedItem == 0) {
                        this.selectedItem = this.lastIndex;
                    }
                    else if (this.selectedItem < 0) {
                        this.selectedItem = this.lastIndex;
                    }
                    // Restarts the slide from the left and the fade from its dim start on the next
                    // drawMenu call.
                    this.slideSign = -1;
                    this.animStep = 0;
                    if (!this.needsRedraw) {
                        this.needsRedraw = true;
                    }
                    break;
                }
                case Canvas.RIGHT:
                case Canvas.DOWN: {
                    ++this.selectedItem;
                    // The wrap to 0 runs before the in-game check, so in a game 6 goes to 0 and
                    // then to 1.
                    if (this.selectedItem > this.lastIndex) {
                        this.selectedItem = 0;
                    }
                    if (MechCanvas.inGame && this.selectedItem == 0) {
                        this.selectedItem = 1;
                    }
                    else if (!MechCanvas.inGame && (this.selectedItem == 1 || this.selectedItem == 5)) {
                        if (this.selectedItem == 5) {
                            this.selectedItem = 6;
                        }
                    }
                    else if (this.selectedItem == 3 && this.lastIndex == 6) {
                        this.selectedItem = 4;
                    }
                    this.animStep = 0;
                    this.slideSign = 1;
                    if (!this.needsRedraw) {
                        this.needsRedraw = true;
                        break;
                    }
                    break;
                }
            }
            // Landing on the sound entry reloads the pending choice, so the sub-screen opens on
            // the current setting.
            if (this.selectedItem == 4) {
                this.soundOn = MechCanvas.soundEnabled;
            }
        }
        else if (this.selectedItem == 4) {
            switch (key) {
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.DOWN: {
                    this.soundOn = !this.soundOn;
                    break;
                }
            }
        }
        else if (this.selectedItem == 0) {
            switch (key) {
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.DOWN: {
                    this.blueSelected = !this.blueSelected;
                    break;
                }
            }
        }
    }
    
    /**
     * Key -7 acts as cancel in every case; confirmation is any other key, except for sound and
     * exit, which need -6 or a held FIRE key.
     */
    public void handleAction(final int key) {
        // Restarts the sub-screen counter that paint advances.
        this.pressTimer = 0;
        switch (this.selectedItem) {
            case 0: {
                // First press opens side selection, and a second press starts the game.
                if (!this.entered && !this.started) {
                    if (key != -7) {
                        this.entered = true;
                    }
                }
                else if (!this.started) {
                    if (key != -7) {
                        // Clears savedState, copies the side drawn last by drawSideSelect into
                        // difficulty, builds the fade image, and leaves the menu in the started
                        // state.
                        if (Master.savedState != 0) {
                            Master.savedState = 0;
                        }
                        MechCanvas.difficulty = MainMenu.selectedSide;
                        Master.canvas.buildFadeImage();
                        this.started = true;
                        this.entered = false;
                    }
                    else {
                        this.entered = false;
                        this.started = false;
                    }
                }
                break;
            }
            case 1: {
                // Has an effect only when Master.saved is set; it loads, marks ready, and resets
                // the selection to 0 for the next time the menu shows.
                if (key != -7 && Master.saved) {
                    Master.loadGame();
                    Master.ready = true;
                    Master.canvas.buildFadeImage();
                    this.entered = false;
                    this.selectedItem = 0;
                }
                break;
            }
            case 2: {
                if (this.entered) {
                    if (key != -7) {
                        if (this.pageCount > 1) {
                            this.turnPage(key);
                        }
                    }
                    else {
                        this.entered = false;
                    }
                }
                else if (key != -7) {
                    this.entered = true;
                    // Example: usable height 164 with a 13-pixel font fits 164 / 15 = 10 lines per
                    // page. This needs usableHeight of at least fontHeight + 2, or the page count
                    // division below divides by zero.
                    this.itemsPerPage = (byte)(this.usableHeight / (this.fontHeight + 2));
                    this.lineCount = 58;
                    this.pageCount = (byte)(this.lineCount / this.itemsPerPage);
                    // The remainder test equals 58 % itemsPerPage and rounds up: 58 / 10 = 5
                    // pages, remainder 8, so 6 pages.
                    if ((this.lineCount - this.pageCount * this.itemsPerPage) % this.itemsPerPage != 0) {
                        ++this.pageCount;
                    }
                    this.currentPage = 1;
                }
                break;
            }
            case 3: {
                if (this.entered) {
                    if (key != -7) {
                        if (this.pageCount > 1 && this.entered) {
                            this.turnPage(key);
                        }
                    }
                    else {
                        this.entered = false;
                    }
                }
                else if (key != -7) {
                    this.entered = true;
                    // On narrow screens the page count becomes 2; otherwise it keeps the value
                    // left by an earlier screen.
                    if (this.screenWidth < 130) {
                        this.pageCount = 2;
                    }
                    this.currentPage = 1;
                }
                break;
            }
            case 4: {
                if (this.entered) {
                    // Commits the pending sound choice to MechCanvas.soundEnabled and closes the
                    // screen.
                    if (key == -6 || MechCanvas.keyHeld == Canvas.FIRE) {
                        if (this.soundOn) {
                            MechCanvas.soundEnabled = true;
                        }
                        else {
                            MechCanvas.soundEnabled = false;
                        }
                        this.entered = false;
                    }
                    else if (key == -7) {
                        this.entered = false;
                        this.soundOn = MechCanvas.soundEnabled;
                    }
                }
                else if (key != -7) {
                    this.entered = true;
                }
                break;
            }
            case 5: {
                if (key != -7) {
                    // Leaves the in-game state and returns the carousel to entry 0 without opening
                    // a sub-screen.
                    MechCanvas.inGame = false;
                    this.selectedItem = 0;
                }
                break;
            }
            case 6: {
                if (this.entered) {
                    // Confirming clears needsRedraw, so the next paintSelected calls exitGame
                    // rather than drawing the prompt again.
                    if (key == -6 || MechCanvas.keyHeld == Canvas.FIRE) {
                        this.needsRedraw = false;
                    }
                    else if (key == -7) {
                        this.entered = false;
                    }
                }
                else if (key != -7) {
                    this.entered = true;
                }
                break;
            }
        }
    }
    
    /**
     * Draws only entries 0, 2, 4 and 6; for the other entries it draws nothing while entered is
     * set.
     */
    public void paintSelected(final Graphics g) {
        g.setFont(this.font);
        switch (this.selectedItem) {
            case 0: {
                this.drawSideSelect(g);
                break;
            }
            case 2: {
                this.drawHelp(g);
                break;
            }
            case 4: {
                this.drawSoundSettings(g);
                break;
            }
            case 6: {
                // needsRedraw stays true until exit is confirmed in handleAction; moveSelection
                // sets it back to true on any navigation.
                if (this.needsRedraw) {
                    this.drawExitConfirm(g);
                    break;
                }
                this.gameCanvas.exitGame();
                break;
            }
        }
    }
    
    /**
     * Advances one page on -6 or a held FIRE key and wraps from the last page to 1, e.g. with 6
     * pages, 6 becomes 1.
     */
    public void turnPage(final int key) {
        if (key == -6 || MechCanvas.keyHeld == Canvas.FIRE) {
            if (this.currentPage == this.pageCount) {
                this.currentPage = 0;
            }
            ++this.currentPage;
        }
    }
    
    /**
     * Fills the whole screen black and sets a solid stroke; callers set their own colours
     * afterwards.
     */
    public void clearBackground(final Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(255, 196, 18);
        g.setStrokeStyle(Graphics.SOLID);
    }
    
    /**
     * Draws one frame of the carousel over the logo: a fixed caption, two bobbing arrows, and the
     * label of selectedItem sliding toward the centre while fading to the target colour. It leaves
     * the clip set to the label band, so the screens drawn by paintSelected reset the clip first.
     */
    public void drawMenu(final Graphics g) {
        // animFrame runs 0 to 10 and back to 0, giving the arrows an 11-frame outward pulse.
        this.animFrame++;
        if (this.animFrame > 10) {
            this.animFrame = 0;
        }
        // On the first frame of a slide each channel starts 140 away from its target and is
        // clamped to 0..255; e.g. a target of 200 starts at 60.
        if (this.animStep == 0) {
            this.colorR = this.targetR + this.slideDir * 14 * 10;
            if (this.colorR > 255 && this.slideDir > 0) {
                this.colorR = 255;
            }
            if (this.colorR < 0 && this.slideDir < 0) {
                this.colorR = 0;
            }
            this.colorG = this.targetG + this.slideDir * 14 * 10;
            if (this.colorG > 255 && this.slideDir > 0) {
                this.colorG = 255;
            }
            if (this.colorG < 0 && this.slideDir < 0) {
                this.colorG = 0;
            }
            this.colorB = this.targetB + this.slideDir * 14 * 10;
            if (this.colorB > 255 && this.slideDir > 0) {
                this.colorB = 255;
            }
            if (this.colorB < 0 && this.slideDir < 0) {
                this.colorB = 0;
            }
        }
        g.setColor(255, 255, 255);
        g.setFont(Master.font);
        g.drawString("\u94a2\u94c1\u6bc1\u706d\u8005", this.screenWidth / 2, this.screenHeight / 3, MainMenu.centerAnchor);
        g.drawImage(MechCanvas.logoImage, 0, 0, MainMenu.anchor);
        g.setColor(255, 234, 0);
        g.setFont(this.font);
        // The clip limits the soft-key label to its own width at the bottom left.
        g.setClip(this.sideMargin, MechCanvas.screenHeight - this.fontHeight, this.font.stringWidth("\u9009\u62e9"), this.fontHeight);
        g.drawString("\u9009\u62e9", this.sideMargin, MechCanvas.screenHeight - this.fontHeight, MainMenu.anchor);
        // Left edge of the label band, centred on the width of a four-character label and widened
        // by 2 pixels.
        final int x = (this.screenWidth - this.font.stringWidth("\u5f00\u59cb\u6e38\u620f")) / 2 - 2;
        final int arrowWidth = 7;
        final int arrowHeight = 9;
        // Arrows come from titleImage clipped to 7 by 9 pixels; the left one shows its first 7
        // columns.
        g.setClip(x - arrowWidth - this.animFrame, this.baseY + this.textOffset, arrowWidth, arrowHeight);
        g.drawImage(MechCanvas.titleImage, x - arrowWidth - this.animFrame, this.baseY + this.textOffset, MainMenu.anchor);
        // The image is drawn 7 pixels left of the clip, so the right arrow shows titleImage
        // columns 7 to 13.
        g.setClip(this.screenWidth - x + this.animFrame, this.baseY + this.textOffset, arrowWidth, arrowHeight);
        g.drawImage(MechCanvas.titleImage, this.screenWidth - x - arrowWidth + this.animFrame, this.baseY + this.textOffset, MainMenu.anchor);
        g.setColor(this.colorR, this.colorG, this.colorB);
        // Clipping to the band between the arrows hides the label while it is still far off
        // centre.
        g.setClip(x, this.baseY, this.screenWidth - x * 2, this.fontHeight);
        switch (this.selectedItem) {
            case 0: {
                // Offset is 225 / (animStep + 1)^2 in integer division: 225, 56, 25, 14, 9, 6, 4,
                // 3, 2, 2, then 1 for steps 10 to 14, and 0 at step 15.
                g.drawString("\u5f00\u59cb\u6e38\u620f", this.screenWidth / 2 + this.slideSign * (225 / ((this.animStep + 1) * (this.animStep + 1))), this.baseY, MainMenu.centerAnchor);
                break;
            }
            case 1: {
                // Without a save the load label is drawn grey instead of in the fade colour.
                if (!Master.saved) {
                    g.setColor(100, 100, 100);
                }
                g.drawString("\u8bfb\u53d6\u8fdb\u5ea6", this.screenWidth / 2 + this.slideSign * (225 / ((this.animStep + 1) * (this.animStep + 1))), this.baseY, MainMenu.centerAnchor);
                break;
            }
            case 2: {
                g.drawString("\u6e38\u620f\u5e2e\u52a9", this.screenWidth / 2 + this.slideSign * (225 / ((this.animStep + 1) * (this.animStep + 1))), this.baseY, MainMenu.centerAnchor);
                break;
            }
            case 3: {
                g.drawString("\u9ad8\u5206\u8bb0\u5f55", this.screenWidth / 2 + this.slideSign * (225 / ((this.animStep + 1) * (this.animStep + 1))), this.baseY, MainMenu.centerAnchor);
                break;
            }
            case 4: {
                g.drawString("\u6e38\u620f\u8bbe\u7f6e", this.screenWidth / 2 + this.slideSign * (225 / ((this.animStep + 1) * (this.animStep + 1))), this.baseY, MainMenu.centerAnchor);
                break;
            }
            case 5: {
                g.drawString("\u56de\u4e3b\u83dc\u5355", this.screenWidth / 2 + this.slideSign * (225 / ((this.animStep + 1) * (this.animStep + 1))), this.baseY, MainMenu.centerAnchor);
                break;
            }
            case 6: {
                g.drawString("\u9000\u51fa\u6e38\u620f", this.screenWidth / 2 + this.slideSign * (225 / ((this.animStep + 1) * (this.animStep + 1))), this.baseY, MainMenu.centerAnchor);
                break;
            }
        }
        // Brightens each channel by 10 per frame and clamps at the target; 15 steps of 10 cover
        // the 140 start gap, so the colour settles before the slide ends.
        if (this.animStep < 15) {
            ++this.animStep;
            this.colorR -= this.slideDir * 10;
            this.colorG -= this.slideDir * 10;
            this.colorB -= this.slideDir * 10;
            if (this.colorR < this.targetR && this.slideDir > 0) {
                this.colorR = this.targetR;
            }
            if (this.colorR > this.targetR && this.slideDir < 0) {
                this.colorR = this.targetR;
            }
            if (this.colorG < this.targetG && this.slideDir > 0) {
                this.colorG = this.targetG;
            }
            if (this.colorG > this.targetG && this.slideDir < 0) {
                this.colorG = this.targetG;
            }
            if (this.colorB < this.targetB && this.slideDir > 0) {
                this.colorB = this.targetB;
            }
            if (this.colorB > this.targetB && this.slideDir < 0) {
                this.colorB = this.targetB;
            }
        }
    }
    
    /**
     * Draws the side selection: the logo, a black lower third, and two side labels with arrows
     * beside the chosen one. Painting also writes the choice to selectedSide, so a toggle must be
     * painted before confirmation reaches handleAction.
     */
    public void drawSideSelect(final Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(MechCanvas.logoImage, 0, 0, MainMenu.anchor);
        g.setColor(0, 0, 0);
        // Blanks the lower third of the screen so the labels do not overlap the logo.
        g.fillRect(0, this.screenHeight * 2 / 3, this.screenWidth, this.screenHeight / 3);
        if (!this.blueSelected) {
            g.setColor(255, 0, 0);
        }
        else {
            g.setColor(255, 255, 255);
        }
        g.drawString("\u7ea2\u65b9\u673a\u7532", this.screenWidth / 2, this.screenHeight - 36 - 4, MainMenu.centerAnchor);
        if (this.blueSelected) {
            g.setColor(0, 0, 255);
        }
        else {
            g.setColor(255, 255, 255);
        }
        g.drawString("\u84dd\u65b9\u673a\u7532", this.screenWidth / 2, this.screenHeight - 24 - 1, MainMenu.centerAnchor);
        final int x = (this.screenWidth - this.font.stringWidth("\u5f00\u59cb\u6e38\u620f")) / 2 - 3;
        g.setColor(255, 255, 255);
        if (!this.blueSelected) {
            // Sets the shared choice as a side effect of drawing; handleAction reads it when the
            // game starts.
            if (MainMenu.selectedSide != 0) {
                MainMenu.selectedSide = 0;
            }
            final int arrowWidth = 7;
            final int arrowHeight = 9;
            // Centres the 9-pixel arrow in a 12-pixel row: (12 - 9) / 2 = 1 pixel below the label
            // top.
            g.setClip(x - arrowWidth, this.screenHeight - 36 - 4 + (12 - arrowHeight) / 2, arrowWidth, arrowHeight);
            g.drawImage(MechCanvas.titleImage, x - arrowWidth, this.screenHeight - 36 - 4 + (12 - arrowHeight) / 2, MainMenu.anchor);
            g.setClip(this.screenWidth - x, this.screenHeight - 36 - 4 + (12 - arrowHeight) / 2, arrowWidth, arrowHeight);
            g.drawImage(MechCanvas.titleImage, this.screenWidth - x - arrowWidth, this.screenHeight - 36 - 4 + (12 - arrowHeight) / 2, MainMenu.anchor);
        }
        else {
            if (MainMenu.selectedSide != 1) {
                MainMenu.selectedSide = 1;
            }
            final int arrowWidth = 7;
            final int arrowHeight = 9;
            g.setClip(x - arrowWidth, this.screenHeight - 24 - 1 + (12 - arrowHeight) / 2, arrowWidth, arrowHeight);
            g.drawImage(MechCanvas.titleImage, x - arrowWidth, this.screenHeight - 24 - 1 + (12 - arrowHeight) / 2, MainMenu.anchor);
            g.setClip(this.screenWidth - x, this.screenHeight - 24 - 1 + (12 - arrowHeight) / 2, arrowWidth, arrowHeight);
            g.drawImage(MechCanvas.titleImage, this.screenWidth - x - arrowWidth, this.screenHeight - 24 - 1 + (12 - arrowHeight) / 2, MainMenu.anchor);
        }
        // Restores the full-screen clip, so the soft-key labels are not cut by the arrow clip.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(255, 234, 0);
        g.drawString("\u9009\u62e9", this.sideMargin, this.screenHeight - this.fontHeight, MainMenu.anchor);
        g.drawString("\u8fd4\u56de", this.screenWidth - this.sideMargin - this.font.stringWidth("\u8fd4\u56de"), this.screenHeight - this.fontHeight, MainMenu.anchor);
    }
    
    /**
     * Asks for exit confirmation on a black screen with soft-key labels at both bottom corners.
     */
    public void drawExitConfirm(final Graphics g) {
        this.clearBackground(g);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(255, 0, 0);
        g.drawString("\u9000\u51fa\u6e38\u620f?", this.screenWidth / 2, this.screenHeight / 2 + 10, MainMenu.centerAnchor);
        g.setColor(255, 234, 0);
        // screenHeight - (fontHeight - 15) - 15 equals screenHeight - fontHeight, putting the
        // label on the bottom row.
        g.drawString("\u662f", this.sideMargin, this.screenHeight - (this.fontHeight - 15) - 15, MainMenu.anchor);
        g.drawString("\u5426", this.screenWidth - this.sideMargin - this.font.stringWidth("\u5426"), this.screenHeight - (this.fontHeight - 15) - 15, MainMenu.anchor);
    }
    
    /**
     * Shows page currentPage of the help text: itemsPerPage rows spaced fontHeight + 2 apart,
     * starting 28 pixels from the top, with lineCount and pageCount from handleAction.
     */
    public void drawHelp(final Graphics g) {
        this.clearBackground(g);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(210, 253, 255);
        g.drawString("\u6e38\u620f\u5e2e\u52a9", this.screenWidth / 2, this.margin + 6, MainMenu.centerAnchor);
        // the last lines of the help pages come from the contact texts
        final int contactLines = 9;
        // Page p covers line indexes (p - 1) * itemsPerPage up to p * itemsPerPage - 1; indexes
        // from lineCount on are skipped.
        for (int i = (this.currentPage - 1) * this.itemsPerPage; i < this.currentPage * this.itemsPerPage; ++i) {
            if (i < this.lineCount - contactLines) {
                // Only helpTexts indexes below lineCount - 9 are read, 49 with the 58 lines set
                // when help opens.
                g.drawString(this.helpTexts[i], (this.screenWidth - this.titleWidth) / 2, 28 + (this.fontHeight + 2) * (i - (this.currentPage - 1) * this.itemsPerPage), MainMenu.anchor);
            }
            else if (i < this.lineCount) {
                // Example with 10 lines per page: page 6 covers 50 to 59, drawing contactTexts[1]
                // to [8] for 50 to 57 and nothing for 58 and 59.
                final int j = i - (this.lineCount - contactLines);
                g.drawString(this.contactTexts[j], (this.screenWidth - this.titleWidth) / 2, 28 + (this.fontHeight + 2) * (i - (this.currentPage - 1) * this.itemsPerPage), MainMenu.anchor);
            }
        }
        g.setColor(255, 234, 0);
        g.drawString("\u7ffb\u9875", this.sideMargin, this.screenHeight - (this.fontHeight - 15) - 15, MainMenu.anchor);
        g.drawString("\u8fd4\u56de", this.screenWidth - this.sideMargin - this.font.stringWidth("\u8fd4\u56de"), this.screenHeight - (this.fontHeight - 15) - 15, MainMenu.anchor);
    }
    
    /**
     * Shows the two sound options with an arrow beside the pending choice held in soundOn.
     */
    private void drawSoundSettings(final Graphics g) {
        this.clearBackground(g);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(210, 253, 255);
        g.drawString("\u58f0\u97f3\u8bbe\u7f6e", (this.screenWidth - this.font.stringWidth("\u58f0\u97f3\u8bbe\u7f6e")) / 2, this.screenHeight / 2 - 40, MainMenu.anchor);
        final int arrowWidth = 7;
        final int arrowHeight = 9;
        // The arrow is clipped to the second 7-pixel frame of titleImage, to the left of the on or
        // off row.
        if (this.soundOn) {
            g.setClip((this.screenWidth - 22) / 2 - 5, this.screenHeight / 2 - 20 + (this.fontHeight - arrowHeight) / 2, arrowWidth, arrowHeight);
            g.drawImage(MechCanvas.titleImage, (this.screenWidth - 22) / 2 - 5 - arrowWidth, this.screenHeight / 2 - 20 + (this.fontHeight - arrowHeight) / 2, MainMenu.anchor);
        }
        else {
            g.setClip((this.screenWidth - 22) / 2 - 5, this.screenHeight / 2 + (this.fontHeight - arrowHeight) / 2, arrowWidth, arrowHeight);
            g.drawImage(MechCanvas.titleImage, (this.screenWidth - 22) / 2 - 5 - arrowWidth, this.screenHeight / 2 + (this.fontHeight - arrowHeight) / 2, MainMenu.anchor);
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The option labels start at the screen centre and are left-anchored, 20 pixels apart.
        g.drawString("\u5f00\u542f", this.screenWidth / 2, this.screenHeight / 2 - 20, MainMenu.anchor);
        g.drawString("\u5173\u95ed", this.screenWidth / 2, this.screenHeight / 2, MainMenu.anchor);
        g.setColor(255, 234, 0);
        g.drawString("\u9009\u62e9", this.sideMargin, this.screenHeight - (this.fontHeight - 15) - 15, MainMenu.anchor);
        g.drawString("\u8fd4\u56de", this.screenWidth - this.sideMargin - this.font.stringWidth("\u8fd4\u56de"), this.screenHeight - (this.fontHeight - 15) - 15, MainMenu.anchor);
    }
    
    static {
        // Sets the drawing anchors and the default side 0 before any menu exists.
        MainMenu.anchor = Graphics.TOP | Graphics.LEFT;
        MainMenu.centerAnchor = Graphics.TOP | Graphics.HCENTER;
        MainMenu.selectedSide = 0;
    }
}

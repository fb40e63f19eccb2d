/*
 * Holds a menu tree of labelled items. Each item either opens a child Menu or runs a numbered
 * action through runAction, which calls into Master and MechCanvas. Items are filled with addItem,
 * then layout sizes the menu and enables every item. The select methods move the highlight,
 * wrapping and skipping disabled entries, and paint draws one row per item.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Menu {
    public static Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public String[] labels;
    public Menu[] children;
    public boolean[] enabled;
    public byte[] actions;
    public Menu parent = null;
    public int size;
    public int selected = 0;
    public int width = 0;
    public int height = 0;
    public int itemHeight = 0;
    public int margin = 1;
    public int shadowColor = -1157627904;
    public int dimColor = 1996488704;
    public int background = 0;
    public int maxWidth = 204;
    public int cellWidth = 34;
    public int cellHeight = 34;
    private ImageBuffer cache = null;
    public boolean hideCursor = false;
    public boolean ready = false;

    public Menu(int size) {
        this.size = size;
        labels = new String[this.size];
        enabled = new boolean[this.size];
        children = new Menu[this.size];
        actions = new byte[this.size];
    }

    public void reset() {
        for (int i = 0; i < size; i++) {
            labels[i] = null;
            children[i] = null;
        }

        parent = null;
        cache = null;
        selected = 0;
    }

    /**
     * Uses selected as the fill position, so items must be added after reset or construction and
     * before layout, which sets it back to 0. Adding more than size items goes past the arrays.
     */
    public void addItem(String label, Menu child, byte action) {
        labels[selected] = label;
        actions[selected] = action;
        children[selected] = child;
        if (children[selected] != null) {
            // Gives the child a link back to this menu.
            children[selected].parent = this;
        }
        selected++;
    }

    /**
     * layout resets the highlight to 0, so the index is saved and restored around it.
     */
    public void relayout() {
        int previous = selected;
        layout(width);
        selected = previous;
    }

    /**
     * Marks every item enabled again, so any disabling must be done after this call. Width becomes
     * newWidth plus twice the margin. Height example: lineHeight 12, margin 1 and 4 items give (12
     * + 2) * 4 + 1 = 57.
     */
    public void layout(int newWidth) {
        ready = false;
        width = 0;
        cache = null;
        for (int i = 0; i < size; i++) {
            enabled[i] = true;
            width = newWidth;
        }
        width += 2 * margin;
        itemHeight = MechCanvas.lineHeight;
        height = (itemHeight + 2 * margin) * size + 1;
        selected = 0;
        ready = true;
    }

    public void selectFirst() {
        // Stops at the last index even when it is disabled, so a menu with no enabled item ends on
        // its last entry.
        for (selected = 0; !enabled[selected] && selected < size - 1; ) {
            selected++;
        }
    }

    /**
     * Wraps from 0 to size - 1. The step count caps the loop at one full circle, so a menu with
     * every item disabled still ends.
     */
    public void selectPrevious() {
        int steps = 0;
        do {
            steps++;
            selected--;
            if (selected < 0) {
                selected = size - 1;
            }
        } while (!enabled[selected] && steps < size);
    }

    public void selectNext() {
        int steps = 0;
        do {
            steps++;
            selected++;
            if (selected >= size) {
                selected = 0;
            }
        } while (!enabled[selected] && steps < size);
    }

    /**
     * Returns the child to descend into. Otherwise it runs the item's action and returns this
     * menu, so the caller stays on it.
     */
    public Menu enter() {
        if (children[selected] != null) {
            return children[selected];
        } else {
            runAction();
            return this;
        }
    }

    public void paint(Graphics graphics) {
        if (!ready) {
            return;
        }

        // The clip extends one pixel past each side so the border drawn at -1 is not cut off.
        graphics.setClip(-1, -1, width + 2, height + 2);

        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, width, height);

        if (MechCanvas.screenMode == 1) {
            graphics.setColor(255, 255, 255);
            graphics.drawRect(-1, -1, width + 1, height + 1);
        }
        MechCanvas.pushTranslate(graphics);

        // Each row first moves in by the margin, then moves back left and down by itemHeight +
        // margin. The net step per row is itemHeight + 2 * margin, which matches the height
        // formula in layout.
        for (int i = 0; i < size; i++) {
            graphics.translate(margin, margin);
            graphics.setFont(labelFont);

            if (!enabled[i]) {
                MechCanvas.drawText(graphics, labels[i]);
            } else {
                MechCanvas.drawHighlightText(graphics, labels[i]);
            }

            // The red bar is drawn over the label, so the selected label is drawn again on top of
            // it.
            if (!hideCursor && selected == i) {
                graphics.setColor(255, 0, 0);
                graphics.fillRect(-margin, -margin, width, itemHeight + margin * 3 - 1);
                MechCanvas.drawHighlightText(graphics, labels[selected]);
            }

            graphics.translate(-margin, itemHeight + margin);
        }
        MechCanvas.popTranslate(graphics);
    }

    /**
     * Sends the selected item's action code to the matching game call. Codes with no case do
     * nothing.
     */
    private void runAction() {
        switch (actions[selected]) {
            case 13:
                Master.vibrate = !Master.vibrate;
                Master.canvas.mainMenu.labels[3] = "#VIBRA:#" + (Master.vibrate ? "开启" : "关闭");
                // relayout marks every item enabled, so item 1 is set to the saved flag after it.
                Master.canvas.mainMenu.relayout();
                Master.canvas.mainMenu.enabled[1] = Master.saved;
                break;
            case 3:
                Master.canvas.allUnitsWait();
                break;
            case 4:
                Master.canvas.exitGame();
                break;
            case 5:
                Master.canvas.waitUnit();
                break;
            case 6:
                Master.canvas.showUnitStatus();
                break;
            case 7:
                if (Master.savedState != 0) {
                    Master.savedState = 0;
                }
                // Starting a game takes its difficulty from the side chosen in MainMenu.
                MechCanvas.difficulty = MainMenu.selectedSide;
                Master.canvas.buildFadeImage();
                break;
            case 9: {
                Master.loadGame();
                Master.ready = true;
                Master.canvas.buildFadeImage();
                break;
            }
            case 2:
                Master.canvas.startAttack();
                break;
            case 12:
                Master.canvas.cancelAction();
                break;
            case 8: {
                Master.canvas.saveProgress();
                break;
            }
            case 10:
                Master.app.destroyApp(true);
                break;
            case 1:
                Master.canvas.startMove();
                break;
            case 11:
                Master.canvas.retreat();
                break;
            case 100:
                Master.canvas.openHelp();
                break;
        }
    }
}

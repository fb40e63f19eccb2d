/*
 * Cuts one image into equal frames and draws a chosen frame by clipping to a frame-sized rectangle
 * and offsetting the whole image. The single-row constructor takes some known paths from images
 * that are already loaded, so it relies on Master.tiles or MechCanvas.frameImages being filled.
 * The grid constructor and the numbered or tiled draws index frames row by row.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    public short columns;
    public int frameWidth;
    public int frameHeight;
    public Image image = null;
    public int cols;
    public int rows;

    public SpriteSheet(String assetPath, int columnCount) {
        super();
        columns = (short) columnCount;
        try {
            if (assetPath.equals("/effects1.png")) {
                // Master.tiles must still be set here; startApp builds these sheets before it
                // clears that array.
                image = Master.tiles[1];
            } else if (assetPath.equals("/effects2.png")) {
                image = Master.tiles[2];
            } else if (assetPath.equals("/stars.png")) {
                image = MechCanvas.frameImages[0];
            } else if (assetPath.equals("/trans.png")) {
                image = Master.tiles[0];
            } else {
                image = Image.createImage(assetPath);
            }
        } catch (IOException e) {
        }
        // Frames sit side by side in one row. For example, a 100-pixel-wide image with 10 columns
        // gives 10-pixel frames.
        frameWidth = image.getWidth() / columns;
        frameHeight = image.getHeight();
    }

    public SpriteSheet(String assetPath, int innerCount, int outerCount) {
        super();
        cols = innerCount;
        rows = outerCount;
        columns = (short) (innerCount + outerCount + 1);
        try {
            if (assetPath.equals("/blue.png")) {
                image = MechCanvas.frameImages[1];
            } else if (assetPath.equals("/red.png")) {
                image = MechCanvas.frameImages[2];
            }

            image = Image.createImage(assetPath);
        } catch (IOException e) {
        }

        // Frames form a grid of cols by rows, so a 64 by 32 image with cols 4 and rows 2 gives 16
        // by 16 frames.
        frameWidth = image.getWidth() / cols;
        frameHeight = image.getHeight() / rows;
    }

    /**
     * Draws at the current origin, then sets the clip to a fixed 176 by 208 area.
     */
    public void drawFrame(Graphics graphics, int frame) {
        graphics.setClip(0, 0, frameWidth, frameHeight);
        graphics.drawImage(image, -frameWidth * frame, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Moves the image left by frame widths so only the chosen frame falls inside the clip. With
     * 16-pixel frames, frame 3 is drawn at x - 48. The clip is left set afterwards.
     */
    public void drawAt(Graphics graphics, int frame, int x, int y) {
        graphics.setClip(x, y, frameWidth, frameHeight);
        graphics.drawImage(image, x - frameWidth * frame, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * index starts at 1. After the decrement, column is index % cols and row is index / cols. With
     * cols 8, index 10 becomes 9, which is column 1, row 1.
     */
    public void drawNumbered(Graphics graphics, int index, int x, int y, int state) {
        index--;
        graphics.setClip(x, y, frameWidth, frameHeight);
        graphics.drawImage(image, x - frameWidth * (index % cols), y - frameHeight * (index / cols), Graphics.TOP | Graphics.LEFT);
        // When showTileIds is set, overlays a white outline and the 1-based number, in blue for
        // state 2 and red otherwise.
        if (MechCanvas.showTileIds) {
            graphics.setColor(255, 255, 255);
            graphics.drawRect(x + 1, y + 1, frameWidth - 2, frameHeight - 2);
            if (state != 2) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(0, 0, 255);
            }

            graphics.drawString("" + (index + 1), x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        // Leaves a 1 by 1 clip, so any later drawing must set its own clip.
        graphics.setClip(0, 0, 1, 1);
    }

    /**
     * shifted selects the frame after the given one.
     */
    public void drawOffset(int unused, Graphics graphics, int frame, int x, int y, boolean shifted) {
        if (shifted) {
            frame++;
        }
        graphics.setClip(x, y, frameWidth, frameHeight);
        graphics.drawImage(image, x - frameWidth * frame, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Nothing is drawn when visible is false. alternate moves 7 frames further along the grid,
     * with the same column and row arithmetic as drawNumbered.
     */
    public void drawTiled(Graphics graphics, int index, int x, int y, boolean alternate, boolean visible) {
        graphics.setClip(x, y, frameWidth, frameHeight);
        if (visible) {
            if (alternate) {
                index += 7;
                graphics.setClip(x, y, frameWidth, frameHeight);
                graphics.drawImage(image, x - frameWidth * (index % cols), y - frameHeight * (index / cols), Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(image, x - frameWidth * (index % cols), y - frameHeight * (index / cols), Graphics.TOP | Graphics.LEFT);
            }
        }

        graphics.setClip(0, 0, 1, 1);
    }
}

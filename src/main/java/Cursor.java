/**
 * Keeps a cursor's map cell and slides its drawn position toward that cell one step per call. move
 * and setCell clamp the cell to MechCanvas.mapCols and mapRows, turn it into a pixel target using
 * the tile frame size, and set moving; animate then walks drawX and drawY toward the target.
 * jumpTo sets the cell and puts the drawn position on it at once. MechCanvas map size and tileSet
 * must be set before any of these run.
 */
public class Cursor {
    public int speed = 15;
    public int drawX = 0;
    public int drawY = 0;
    public int col = 0;
    public int row = 0;
    public int pixelX = 0;
    public int pixelY = 0;
    public boolean moving = false;
    public boolean locked = false;

    /**
     * Shifts the cell by a relative amount, so a move past an edge stops on the border cell. For
     * example, col 0 with dx -1 stays at 0.
     */
    public void move(int dx, int dy) {
        col += dx;
        row += dy;
        // The cell is clamped to the map, 0 to mapCols-1 and 0 to mapRows-1.
        col = Math.max(0, Math.min(col, MechCanvas.mapCols - 1));
        row = Math.max(0, Math.min(row, MechCanvas.mapRows - 1));
        pixelX = col * MechCanvas.tileSet.frameWidth;
        pixelY = row * MechCanvas.tileSet.frameHeight;
        moving = true;
    }

    public void setCell(int newCol, int newRow) {
        col = Math.max(0, Math.min(newCol, MechCanvas.mapCols - 1));
        row = Math.max(0, Math.min(newRow, MechCanvas.mapRows - 1));
        pixelX = col * MechCanvas.tileSet.frameWidth;
        pixelY = row * MechCanvas.tileSet.frameHeight;
        moving = true;
    }

    /**
     * Sets drawX and drawY to the target, so the next animate call finds no distance left and only
     * clears moving.
     */
    public void jumpTo(int newCol, int newRow) {
        setCell(newCol, newRow);
        drawX = pixelX;
        drawY = pixelY;
    }

    /**
     * Each axis moves by speed and is clamped so it never passes the target. For example, with
     * drawX 0, pixelX 32 and speed 15, drawX goes 0, 15, 30, then 32. moving is cleared only on
     * the call after both axes match, so it stays true for one extra frame.
     */
    public void animate() {
        if (!moving) {
            return;
        }
        if (drawX == pixelX && drawY == pixelY) {
            moving = false;
        } else {
            if (drawX != pixelX) {
                if (drawX < pixelX) {
                    drawX += speed;
                    if (drawX > pixelX) {
                        drawX = pixelX;
                    }
                } else {
                    drawX -= speed;
                    if (drawX < pixelX) {
                        drawX = pixelX;
                    }
                }
            }
            if (drawY != pixelY) {
                if (drawY < pixelY) {
                    drawY += speed;
                    if (drawY > pixelY) {
                        drawY = pixelY;
                    }
                } else {
                    drawY -= speed;
                    if (drawY < pixelY) {
                        drawY = pixelY;
                    }
                }
            }
        }
    }
}

/*
 * Holds a set of same-size frames with a back buffer. The constructor fills buffer with blank
 * mutable images for the caller to draw into. flip moves them into frames, and draw paints one
 * frame by index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBuffer {
    public Image[] frames = null;
    public short frameWidth;
    public short frameHeight;
    public short frameCount;
    public Image[] buffer = null;

    public ImageBuffer(int count, int width, int height) {
        frameCount = (short) count;
        frameWidth = (short) width;
        frameHeight = (short) height;
        frames = new Image[frameCount];
        buffer = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
            buffer[i] = Image.createImage(frameWidth, frameHeight);
        }
    }

    /**
     * Hands every buffered image over to frames and empties buffer, so it must run once, after the
     * buffer has been painted. A second flip would replace frames with nulls.
     */
    public void flip() {
        for (int i = 0; i < frameCount; i++) {
            frames[i] = buffer[i];
            buffer[i] = null;
        }
    }

    public void draw(Graphics graphics, int index, int x, int y) {
        graphics.drawImage(frames[index], x, y, Graphics.TOP | Graphics.LEFT);
    }
}

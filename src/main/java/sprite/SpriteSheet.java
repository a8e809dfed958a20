/*
 * Slices a rectangular region of one image into a grid of equal frames and paints one frame at a
 * time. create fixes the grid once, and draw turns a frame number into a cell of that grid and
 * shows it through a clip window.
 */
package sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cuts a region of an image into equal frames, numbered left to right, then top to bottom.
 * Example: a 102×84 region in 34×28 frames gives frames 0 to 8.
 */
public class SpriteSheet {
    private Image image;
    private int regionX;
    private int regionY;
    private int frameWidth;
    private int frameHeight;
    private int columns;
    private int frameCount;

    public static SpriteSheet create(Image image, int x, int y, int width, int height, int frameWidth, int frameHeight) {
        SpriteSheet sheet = new SpriteSheet();
        sheet.image = image;
        sheet.regionX = x;
        sheet.regionY = y;
        sheet.frameWidth = frameWidth;
        sheet.frameHeight = frameHeight;
        // Integer division drops any partial column or row. A region smaller than one frame gives
        // frameCount 0, so draw shows nothing, and a frameWidth or frameHeight of 0 throws
        // ArithmeticException.
        sheet.columns = width / frameWidth;
        sheet.frameCount = sheet.columns * (height / frameHeight);
        return sheet;
    }

    /**
     * Draws the frame with its top-left at (x, y) by clipping to the frame's rectangle and shifting
     * the whole image under it. The clip is left set; callers reset it. A frame outside the sheet
     * draws nothing.
     */
    public void draw(Graphics g, int frame, int x, int y, int anchor) {
        if (frame < 0 || frame >= this.frameCount) {
            return;
        }
        // With 3 columns, frame 5 sits in column 5 % 3 = 2 and row 5 / 3 = 1, so its cell starts
        // two frame widths right of the region's corner and one frame height below it.
        int frameX = this.regionX + (frame % this.columns) * this.frameWidth;
        int frameY = this.regionY + (frame / this.columns) * this.frameHeight;
        g.setClip(x, y, this.frameWidth, this.frameHeight);
        g.drawImage(this.image, x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
    }
}

/*
 * Wraps a Graphics target and routes drawing calls to it; the target is either assigned from
 * outside or taken from a mutable sprite image. drawRegion() handles untransformed regions with a
 * clip and a shifted drawImage(), then resets the clip to the full screen size held in MainCanvas.
 * drawText() sets a font from Platform.fonts and hands the drawing to GlyphFont.
 */
import javax.microedition.lcdui.Graphics;

public class Painter {
    public Graphics graphics;
    private Sprite sprite;

    /**
     * graphics stays null until it is assigned; MainCanvas.paint() sets Platform.painter.graphics
     * on every game frame.
     */
    public Painter() {
    }

    /**
     * sprite.image must be mutable, since MIDP getGraphics() throws IllegalStateException for
     * immutable images; Sprite.createPainter() checks its mutable flag first.
     */
    public Painter(Sprite sprite) {
        this.sprite = sprite;
        graphics = sprite.image.getGraphics();
    }

    public int getClipX() {
        return graphics.getClipX();
    }

    public int getClipY() {
        return graphics.getClipY();
    }

    public int getClipWidth() {
        return graphics.getClipWidth();
    }

    public int getClipHeight() {
        return graphics.getClipHeight();
    }

    public void drawImage(Sprite sprite, int x, int y, int anchor) {
        graphics.drawImage(sprite.image, x, y, anchor);
    }

    public void drawRegion(Sprite sprite, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        // Untransformed regions are drawn by clipping the full image, adjusting x and y for
        // HCENTER, RIGHT, VCENTER and BOTTOM.
        if (transform == 0) {
            // For example, HCENTER with width 16 at x 40 moves x to 32, so the clip box starts at
            // the region's left edge.
            if ((anchor & Graphics.HCENTER) != 0)
                x -= width / 2;
            else if ((anchor & Graphics.RIGHT) != 0)
                x -= width;
            if ((anchor & Graphics.VCENTER) != 0)
                y -= height / 2;
            else if ((anchor & Graphics.BOTTOM) != 0)
                y -= height;
            clipAndDraw(sprite, srcX, srcY, width, height, x, y);
            // Resetting to the full screen, rather than to the clip held before, drops any clip
            // set earlier with setClip().
            resetClip();
        } else {
            // Transformed regions use MIDP's own drawRegion with the anchor unchanged.
            graphics.drawRegion(sprite.image, srcX, srcY, width, height, transform, x, y, anchor);
        }
    }

    private final void clipAndDraw(Sprite sprite, int srcX, int srcY, int width, int height, int x, int y) {
        graphics.setClip(x, y, width, height);
        // Offsetting by the source origin puts srcX,srcY at x,y, e.g. src
        // (16,0) at (40,40) draws the image at (24,40).
        graphics.drawImage(sprite.image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public void drawLine(int x0, int y0, int x1, int y1) {
        graphics.drawLine(x0, y0, x1, y1);
    }

    public void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final void resetClip() {
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    public void drawText(int fontIndex, char[] chars, int offset, int length, int x, int y, int anchor) {
        // fontIndex indexes Platform.fonts and must be within that array.
        graphics.setFont(Platform.fonts[fontIndex]);
        GlyphFont.drawChars(graphics, chars, offset, length, x, y, anchor);
    }
}

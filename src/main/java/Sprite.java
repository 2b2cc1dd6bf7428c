import javax.microedition.lcdui.Image;

public class Sprite {
    public Image image;
    public boolean ready;

    public Sprite(Image image) {
        this.image = image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public Painter createPainter() {
        // Returns null until ready is set, so callers must check before drawing into the sprite.
        if (!ready)
            return null;
        return new Painter(this);
    }
}

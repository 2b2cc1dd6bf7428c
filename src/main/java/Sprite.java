import javax.microedition.lcdui.Image;

public class Sprite {
    public Image image;
    public boolean mutable;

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
        // Returns null until mutable is set, so callers must check before drawing into the sprite.
        if (!mutable)
            return null;
        return new Painter(this);
    }
}

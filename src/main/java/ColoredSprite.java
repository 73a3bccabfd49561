import java.awt.Color;

/**
 * A rectangle filled in tint.
 */
class ColoredSprite extends Widget {
    Color tint;

    ColoredSprite(Bounds image, Color tint) {
        super(image);
        this.tint = tint;
    }

    /**
     * Like Widget.copy; the colour is shared.
     */
    Widget copy() {
        return copyInto(new ColoredSprite(image.copy(), tint));
    }

    void paintSelf(Renderer g) {
        g.setColor(tint);
        g.fillRect(position.x, position.y, image.width, image.height);
    }
}

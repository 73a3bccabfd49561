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
        ColoredSprite copy = new ColoredSprite(image.copy(), tint);
        if (overlay != null) {
            copy.overlay = overlay.copy();
        }
        copy.command = command;
        copy.flags = flags;
        copy.alpha = alpha;
        for (Widget child = firstChild; child != null; child = child.nextSibling) {
            copy.addChild(child.copy());
        }
        return copy;
    }

    void paintSelf(Graphics2 g) {
        g.setColor(tint);
        g.fillRect(position.x, position.y, image.width, image.height);
    }
}

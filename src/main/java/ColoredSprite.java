import java.awt.Color;

/** (skeleton: issue "resource bank") */
class ColoredSprite extends Widget {
    Color tint;

    ColoredSprite(Bounds image, Color tint) {
        super(image);
        this.tint = tint;
    }
}

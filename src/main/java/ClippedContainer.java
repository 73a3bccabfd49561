/*
 * Paints a widget container whose children draw with one of four look sets chosen from its state,
 * and copies such containers. During paint it puts the chosen set into the static
 * Widget.dragSprite, hoverSprite and focusImage, and paints the children in sibling order under an
 * optional clip. It then restores the previous statics, so nested containers unwind correctly.
 */
import java.awt.Rectangle;

public class ClippedContainer extends Widget {
    /**
     * Four triples of animation bitmap, sprite bitmap and bounds; any of them may stay null.
     */
    Bitmap normalAnim = null;
    Bitmap normalSprite = null;
    Bounds normalLook = null;
    Bitmap pressedAnim = null;
    Bitmap pressedSprite = null;
    Bounds pressedLook = null;
    Bitmap hoverAnim = null;
    Bitmap hoverSprite2 = null;
    Bounds hoverLook = null;
    Bitmap disabledAnim = null;
    Bitmap disabledSprite = null;
    Bounds disabledLook = null;

    ClippedContainer(Bounds size) {
        super(size);
    }

    void paint(Renderer g) {
        // Saved first so the restore at the end runs even when bit 1 of flags is clear and nothing
        // is painted.
        Bitmap savedHover = Widget.dragSprite;
        Bitmap savedTooltip = Widget.hoverSprite;
        Bounds savedDragImage = Widget.focusImage;
        if ((this.flags & 1) != 0) {
            boolean disabled = false;
            // A positive cooldown on this container or on its direct parent selects the disabled
            // set.
            if (this.cooldown > 0) {
                disabled = true;
            } else if (this.parent != null && this.parent.cooldown > 0) {
                disabled = true;
            }
            if (disabled) {
                Widget.dragSprite = this.disabledAnim;
                Widget.hoverSprite = this.disabledSprite;
                Widget.focusImage = this.disabledLook;
            } else {
                Widget.dragSprite = this.normalAnim;
                Widget.hoverSprite = this.normalSprite;
                Widget.focusImage = this.normalLook;
                // With bit 2 of flags clear, the hover set replaces the normal set. With it set,
                // the pressed set applies only when the mouse is inside position plus image size
                // and the topmost clickable widget there is a descendant of this container.
                if ((this.flags & 2) == 0) {
                    Widget.dragSprite = this.hoverAnim;
                    Widget.hoverSprite = this.hoverSprite2;
                    Widget.focusImage = this.hoverLook;
                } else if (Application.mouse.position.x >= this.position.x && Application.mouse.position.x < this.position.x + this.image.width) {
                    if (Application.mouse.position.y >= this.position.y && Application.mouse.position.y < this.position.y + this.image.height) {
                        Widget obj = Application.root.findClickable(Application.mouse.position);
                        if (obj != null && obj.isDescendantOf(this)) {
                            Widget.tooltipShown = true;
                            Widget.dragSprite = this.pressedAnim;
                            Widget.hoverSprite = this.pressedSprite;
                            Widget.focusImage = this.pressedLook;
                        }
                    }
                }
            }
            Rectangle savedClip = null;
            // The overlay is relative to this container, so an overlay at (5, 5) on a container at
            // (100, 40) clips at (105, 45).
            if (this.overlay != null) {
                savedClip = g.getClip();
                g.clipRect(this.overlay.x + this.position.x, this.overlay.y + this.position.y, this.overlay.width, this.overlay.height);
            }
            Widget child = this.firstChild;
            while (child != null) {
                child.paint(g);
                child = child.nextSibling;
            }
            if (savedClip != null) {
                g.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
            }
        }
        Widget.dragSprite = savedHover;
        Widget.hoverSprite = savedTooltip;
        Widget.focusImage = savedDragImage;
    }

    public Widget copy() {
        // Bitmaps and bounds are shared by reference, the image is copied, and each child is
        // copied through its own copy method.
        ClippedContainer copy = new ClippedContainer(this.image.copy());
        copy.normalAnim = this.normalAnim;
        copy.normalSprite = this.normalSprite;
        copy.normalLook = this.normalLook;
        copy.pressedAnim = this.pressedAnim;
        copy.pressedSprite = this.pressedSprite;
        copy.pressedLook = this.pressedLook;
        copy.hoverAnim = this.hoverAnim;
        copy.hoverSprite2 = this.hoverSprite2;
        copy.hoverLook = this.hoverLook;
        copy.disabledAnim = this.disabledAnim;
        copy.disabledSprite = this.disabledSprite;
        copy.disabledLook = this.disabledLook;
        Widget child = this.firstChild;
        while (child != null) {
            copy.addChild(child.copy());
            child = child.nextSibling;
        }
        return copy;
    }
}

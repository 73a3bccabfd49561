/**
 * Swings a widget's offset back and forth while it is active or is the clickable widget under the
 * mouse. advance turns elapsed time into a phase, folds that into a triangle wave scaled by speed,
 * and marks the swing with bit 256 of flags2.
 */
public class OscillatingLayer extends Animation {
    int period;
    int speed;
    int phase;
    boolean active;

    OscillatingLayer(Bounds size, BitmapFont font, byte[] data) {
        super(size, font, data);
        // One full swing spans 4 * period = 400 time units, and the offset peaks at plus or minus
        // speed.
        this.period = 100;
        this.speed = 2;
        this.phase = 0;
        this.active = false;
    }

    public Widget copy() {
        OscillatingLayer copy = new OscillatingLayer(this.image.copy(), this.font, this.data);
        copy.flags = this.flags;
        copy.sprite = this.sprite;
        copy.offset = this.offset;
        copy.period = this.period;
        copy.speed = this.speed;
        copy.phase = this.phase;
        Widget child = this.firstChild;
        while (child != null) {
            copy.addChild(child.copy());
            child = child.nextSibling;
        }
        return copy;
    }

    public void advance(int dt) {
        super.advance(dt);
        // With bit 2 of flags clear the widget is reset to rest; -257 clears only bit 256.
        if ((this.flags & 2) == 0) {
            this.offset = 0;
            this.phase = 0;
            this.flags2 &= -257;
            return;
        }
        boolean isHot = this.active;
        if (!isHot) {
            Widget root = this.parent;
            while (root.parent != null) {
                root = root.parent;
            }
            if (root.findClickable(Application.mouse.position) == this) {
                isHot = true;
            }
        }
        if (isHot) {
            this.phase += dt;
            if (this.phase >= 4 * this.period) {
                this.phase -= 4 * this.period;
            }
            // Triangle wave in [-1, 1] over four periods
            float f = (float) this.phase / this.period;
            // With period 100 and speed 2, phase 150 gives f 1.5, folded to 0.5, so the offset is
            // 1. Phase 300 gives f 3, which becomes 1 and is negated, so the offset is -2.
            if (f < 2.0f) {
                if (f >= 1.0f) {
                    f = 2.0f - f;
                }
            } else {
                f -= 2.0f;
                if (f >= 1.0f) {
                    f = 2.0f - f;
                }
                f = -f;
            }
            this.offset = (int) (f * this.speed);
            this.flags2 |= 256;
        } else {
            this.offset = 0;
            this.phase = 0;
            this.flags2 &= -257;
        }
    }
}

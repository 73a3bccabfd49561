/**
 * Shows a number as a row of 13-pixel digit cells drawn leftward from position.x, each cell
 * animating through 40 sheet frames toward four times its digit. update advances every digit one
 * frame per 25 ms of a static timer shared by all counters, wrapping 39 to 0 so digits only roll
 * forward. paint reads 2-bit per-slot modes to draw a fixed glyph, leave a 5-pixel gap, or draw
 * the current frame.
 */
class FlipCounter extends Widget {
    int value;
    int digitCount;
    int[] digitFrames;
    int digitModes = 0;
    private static int tickTimer;

    FlipCounter(final int digitCount) {
        super(new Bounds(0, 0, digitCount * 13, 16));
        this.digitCount = digitCount;
        this.digitFrames = new int[this.digitCount];
        for (int i = 0; i < this.digitCount; ++i) {
            this.digitFrames[i] = 0;
        }
    }

    /**
     * The copy's digitFrames start at 0, so it rolls up to its value instead of showing it at
     * once.
     */
    public Widget copy() {
        final FlipCounter flipCounter = new FlipCounter(this.digitCount);
        flipCounter.value = this.value;
        flipCounter.digitModes = this.digitModes;
        return flipCounter;
    }

    public void update(final int elapsed) {
        super.update(elapsed);
        FlipCounter.tickTimer -= elapsed;
        if (FlipCounter.tickTimer <= 0) {
            FlipCounter.tickTimer += 25;
            int value = this.value;
            int digit = 0;
            for (int i = this.digitCount - 1; i >= 0; --i) {
                // Digit index 0 is the least significant; value 47 targets frame 28 for digit 0
                // and 16 for digit 1.
                final int target = value % 10 * 4;
                if (this.digitFrames[digit] != target) {
                    this.digitFrames[digit]++;
                    if (this.digitFrames[digit] == 40) {
                        this.digitFrames[digit] = 0;
                    }
                }
                value /= 10;
                ++digit;
            }
        }
    }

    void paint(final Renderer g) {
        int value = this.value;
        int digit = 0;
        int offset = 0;
        for (int i = this.digitCount - 1; i >= 0; --i) {
            // The lowest two bits describe the rightmost slot, since the first pass has shift 0.
            final int mode = this.digitModes >> 2 * (this.digitCount - 1 - i) & 0x3;
            final int drawX = this.position.x - offset;
            final int y = this.position.y;
            if (mode == 1) {
                g.drawRegion(ResourceLoader.digitSheet, drawX, y, drawX + 13, y + 16, 2, 160, 15, 176);
                offset += 14;
            }
            else if (mode == 2) {
                offset += 5;
            }
            else {
                // Frames sit four to a 16-pixel row of the sheet: frame 13 reads row 3, column 1,
                // giving srcY 48 and srcX 16.
                final int srcY = (this.digitFrames[digit] >> 2) * 16;
                final int srcX = (this.digitFrames[digit] & 0x3) * 16;
                g.drawRegion(ResourceLoader.digitSheet, drawX, y, drawX + 13, y + 16, srcX + 2, srcY, srcX + 15, srcY + 16);
                value /= 10;
                ++digit;
                offset += 14;
            }
        }
    }

    static {
        FlipCounter.tickTimer = 25;
    }
}

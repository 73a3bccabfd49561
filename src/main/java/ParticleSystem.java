/**
 * Keeps a fixed pool of particles in one flat int array, nine ints per slot, with live ones packed
 * into the first count slots. The emit methods append through allocateParticle and stop when the
 * pool is full. updateParticles moves particles in fixed point and fades their life, and
 * releaseParticle fills a dead slot by moving the last live one into it, so order is not kept.
 * Positions are stored times 512, and drawParticles shifts them back to pixels.
 */
public class ParticleSystem {
    public Bitmap[] sprites;
    public int count;
    public int capacity;
    // Nine ints per particle: x, y, velocity x, velocity y, gravity, drag, age, frame/life, sprite
    public int[] particleData;
    public int frameCount;
    public int damping;
    public int flagBits;
    /**
     * flagBits minus one for powers of two from 1 to 16; any other flagBits leaves it 0, so the
     * animation frame never cycles.
     */
    public int flagMask;
    public int fadeRate;
    public int[] frameRects;

    public ParticleSystem(final int capacity, final Bitmap[] sprites, final int sheetWidth, final int sheetHeight, final int frameWidth, final int frameHeight, final int firstFrame, final int frameCount, final int flagBits) {
        this.sprites = null;
        this.count = 0;
        this.capacity = 0;
        this.particleData = null;
        this.frameCount = 0;
        this.damping = 0;
        this.flagBits = 0;
        this.flagMask = 0;
        this.fadeRate = 0;
        this.frameRects = null;
        this.count = 0;
        this.capacity = capacity;
        this.particleData = new int[capacity * 9];
        this.sprites = sprites;
        this.frameCount = frameCount;
        this.damping = 4;
        this.flagBits = flagBits;
        if (this.flagBits == 1) {
            this.flagMask = 0;
        }
        else if (this.flagBits == 2) {
            this.flagMask = 1;
        }
        else if (this.flagBits == 4) {
            this.flagMask = 3;
        }
        else if (this.flagBits == 8) {
            this.flagMask = 7;
        }
        else if (this.flagBits == 16) {
            this.flagMask = 15;
        }
        this.fadeRate = 2;
        final int framesPerRow = sheetWidth / frameWidth;
        this.frameRects = new int[frameCount * 4];
        for (int i = 0; i < frameCount; ++i) {
            final int frame = firstFrame + i;
            final int row = frame / framesPerRow;
            // A 128-wide sheet of 32-wide frames holds 4 per row, so frame 5 lands in row 1 at x
            // 32 and y frameHeight.
            this.frameRects[i * 4 + 0] = (frame - row * framesPerRow) * frameWidth;
            this.frameRects[i * 4 + 1] = row * frameHeight;
            this.frameRects[i * 4 + 2] = frameWidth;
            this.frameRects[i * 4 + 3] = frameHeight;
        }
    }

    public void updateParticles(final int elapsed) {
        int index = 0;
        while (index < this.count) {
            final int base = index * 9;
            // Drag opposes velocity, and vertical acceleration also adds the stored gravity. With
            // drag 16384, a velocity of 4000 gives -(4000 * 16384) >> 17 = -500.
            final int accelX = -(this.particleData[base + 2] * this.particleData[base + 5]) >> 17;
            final int accelY = this.particleData[base + 4] - (this.particleData[base + 3] * this.particleData[base + 5] >> 17);
            this.particleData[base + 2] += accelX * elapsed >> 16;
            this.particleData[base + 3] += accelY * elapsed >> 16;
            this.particleData[base + 0] += this.particleData[base + 2] * elapsed >> 16;
            this.particleData[base + 1] += this.particleData[base + 3] * elapsed >> 16;
            this.particleData[base + 6] += elapsed >> 8;
            int expired = 0;
            // Bits inside flagMask come from the age and cycle as it grows; bits outside keep the
            // frame stored in the high half, so a particle cycles within its own group of frames.
            final int frame = (this.particleData[base + 6] * this.damping >> 9 & this.flagMask) | (this.particleData[base + 7] >> 16 & ~this.flagMask);
            int life = this.particleData[base + 7] & 0xFFFF;
            if (this.particleData[base + 6] > 256) {
                // Life begins to fade only once age passes 256, by fadeRate per 4096 units of
                // elapsed.
                life -= elapsed * this.fadeRate >> 12;
            }
            this.particleData[base + 7] = (frame << 16) + (life & 0xFFFF);
            // Checked on the unmasked local, so a life that went negative is caught even though
            // its stored low 16 bits would wrap.
            if (life <= 0) {
                expired = 1;
            }
            if (expired > 0) {
                // index is not advanced, because the last particle now sits here and must be
                // updated in this pass too.
                this.releaseParticle(index, base);
            }
            else {
                ++index;
            }
        }
    }

    int allocateParticle() {
        if (this.count < this.capacity) {
            return this.count++;
        }
        return -1;
    }

    /**
     * base must equal index * 9; when index is the last slot it copies onto itself before count
     * drops.
     */
    void releaseParticle(final int index, final int base) {
        if (this.count > 0) {
            if (index < this.count) {
                final int lastBase = (this.count - 1) * 9;
                for (int i = 0; i < 9; ++i) {
                    this.particleData[base + i] = this.particleData[lastBase + i];
                }
            }
            --this.count;
        }
    }

    public void drawParticles(final Renderer g) {
        for (int i = 0; i < this.count; ++i) {
            final int base = i * 9;
            // Source x is 32 pixels per frame; source y comes from the high half of slot 8.
            final int srcX = (this.particleData[base + 7] >> 16) * 32;
            if (srcX >= 0) {
                if (srcX <= this.frameCount * 4) {
                    // Bits 4 to 11 of life give the drawn size, so a particle emitted with life 20
                    // (stored 320) starts 20 pixels wide and shrinks as life fades.
                    final int size = (this.particleData[base + 7] & 0xFFF) >> 4;
                    g.drawRegion(this.sprites[this.particleData[base + 8] & 0xFFFF], this.particleData[base + 0] >> 9, this.particleData[base + 1] >> 9, (this.particleData[base + 0] >> 9) + size, (this.particleData[base + 1] >> 9) + size, srcX, this.particleData[base + 8] >> 16, srcX + 32, (this.particleData[base + 8] >> 16) + 32);
                }
            }
        }
    }

    public void emitBurst(final int x, final int y, final int life, final int amount, final int oddSprite, final int evenSprite) {
        for (int i = 0; i < amount; ++i) {
            final int slot = this.allocateParticle();
            if (slot == -1) {
                return;
            }
            final int base = slot * 9;
            // Offsets run from -2047 to 2048, about four pixels each way. The same offset times 4
            // becomes the velocity, so particles fly outward from the centre.
            final int offsetX = (Application.nextRandom() & 0xFFF) - 2047;
            final int offsetY = (Application.nextRandom() & 0xFFF) - 2047;
            this.particleData[base + 0] = (x << 9) + offsetX;
            this.particleData[base + 1] = (y << 9) + offsetY;
            this.particleData[base + 2] = offsetX << 2;
            this.particleData[base + 3] = offsetY << 2;
            this.particleData[base + 4] = 128;
            this.particleData[base + 5] = 16384;
            this.particleData[base + 6] = 0;
            final int lifeBits = life * 16;
            // Odd-numbered particles take oddSprite and even ones evenSprite; with no high bits
            // set, source y is 0.
            if ((i & 0x1) != 0x0) {
                this.particleData[base + 8] = oddSprite;
            }
            else {
                this.particleData[base + 8] = evenSprite;
            }
            this.particleData[base + 7] = (0x0 | lifeBits);
        }
    }

    public void emitParticle(final int x, final int y, final int life, final int frame, final int spriteIndex) {
        final int slot = this.allocateParticle();
        if (slot == -1) {
            return;
        }
        final int base = slot * 9;
        this.particleData[base + 0] = x << 9;
        this.particleData[base + 1] = y << 9;
        // Random velocity from -512 to 508 on each axis; gravity -256 pulls toward smaller y.
        this.particleData[base + 2] = (Application.nextRandom() & 0xFF) - 128 << 2;
        this.particleData[base + 3] = (Application.nextRandom() & 0xFF) - 128 << 2;
        this.particleData[base + 4] = -256;
        this.particleData[base + 5] = 256;
        this.particleData[base + 6] = 0;
        final int lifeBits = life * 16;
        this.particleData[base + 7] = (0x0 | lifeBits);
        // The high half is source y, 32 pixels per group of four frames, so frame 9 gives 64.
        this.particleData[base + 8] = (frame / 4 * 32 << 16 | spriteIndex);
    }
}

/*
 * Paints three kinds of randomized backdrop onto a Renderer, one per method: hills, clouds and
 * trees. Each fills the whole area with a flat colour at depth 32767, switches to blend mode 1 and
 * depth 32766, then places sprites from ResourceLoader.scenerySprites with tints, positions and
 * sizes taken from Application's random calls. A coin flip from nextInt() & 1 decides for each
 * sprite whether it is drawn scaled or mirrored. Each method resets the tint with setTint(0, 0)
 * before returning, and the picture depends on the random sequence Application supplies.
 */
import java.awt.Color;

public class Scenery {
	/**
	 * Walks a grid stepping by a quarter of the width and height, so 640 by 480 gives four columns
	 * and four rows, 16 sprites per pass; the first pass uses sprite 1, the second sprite 0. Both
	 * sizes must be at least 4, since a smaller one makes its step zero and that loop never ends.
	 */
	static void drawHills(Renderer graphics, int bgWidth, int bgHeight) {
		graphics.setDepth(32767);
		graphics.setColor(new Color(170, 142, 214));
		graphics.fillRect(0, 0, bgWidth, bgHeight);
		graphics.setBlendMode(1);
		graphics.setDepth(32766);
		int y = 0;

		for (int x = 0; x < bgWidth; x += bgWidth >> 2) {
			for (y = 0; y < bgHeight; y += bgHeight >> 2) {
				// Packs the tint as 0xRRGGBB with each channel a base plus nextInt() & 15, so this
				// pass gets red 200 to 215, green 147 to 162 and blue 200 to 215.
				graphics.setTint(2, ((Application.nextInt() & 15) + 200 << 16)
						+ ((Application.nextInt() & 15) + 147 << 8) + ((Application.nextInt() & 15) + 200));
				int size = (int) ((bgWidth >> 5) + Application.random(bgWidth >> 2));

				// x is always a multiple of bgWidth >> 2, so this branch can run only when that
				// step is odd.
				if ((x & 1) == 1) {
					size = (int) ((bgWidth >> 3) + Application.random(bgWidth >> 3));
				}

				int randomX = (int) Application.random(bgWidth >> 3);
				int randomY = (int) Application.random(bgHeight >> 3);
				int flip = Application.nextInt() & 1;
				Bitmap sprite = ResourceLoader.scenerySprites[1];

				if ((Application.nextInt() & 1) != 0) {
					graphics.drawScaled(sprite, x + randomX, y + randomY, size, size);
				} else {
					// source rectangle reversed horizontally: mirrored sprite
					graphics.drawImage(sprite, x + randomX, y + randomY, x + randomX + size, y + randomY + size,
							sprite.width - 1, 0, 0, sprite.height - 1);
				}
			}
		}

		for (int x = 0; x < bgWidth; x += bgWidth >> 2) {
			for (y = 0; y < bgHeight; y += bgHeight >> 2) {
				// The second pass swaps the red and green bases: red 147 to 162, green 200 to 215,
				// blue 200 to 215.
				graphics.setTint(2, ((Application.nextInt() & 15) + 147 << 16)
						+ ((Application.nextInt() & 15) + 200 << 8) + ((Application.nextInt() & 15) + 200));
				Application.nextFloat();
				int size = (int) ((bgWidth >> 5) + Application.random(bgWidth >> 2));

				if ((x & 1) == 1) {
					size = (int) ((bgWidth >> 3) + Application.random(bgWidth >> 3));
				}

				int randomX = (int) Application.random(bgWidth >> 3);
				int randomY = (int) Application.random(bgHeight >> 3);
				int flip = Application.nextInt() & 1;
				Bitmap sprite = ResourceLoader.scenerySprites[0];

				if ((Application.nextInt() & 1) != 0) {
					graphics.drawScaled(sprite, x + randomX, y + randomY, size, size);
				} else {
					graphics.drawImage(sprite, x + randomX, y + randomY, x + randomX + size, y + randomY + size,
							sprite.width - 1, 0, 0, sprite.height - 1);
				}
			}
		}

		graphics.setTint(0, 0);
	}

	/**
	 * Draws 16 clouds from sprite 6, then 4 from sprite 3, then 50 sprite-2 shapes along the
	 * bottom edge, each with near-white or green tints built like those in drawHills.
	 */
	static void drawClouds(Renderer graphics, int bgWidth, int bgHeight) {
		graphics.setDepth(32767);
		graphics.setColor(new Color(135, 147, 204));
		graphics.fillRect(0, 0, bgWidth, bgHeight);
		graphics.setBlendMode(1);
		graphics.setDepth(32766);

		for (int i = 0; i < 16; ++i) {
			graphics.setTint(2, ((Application.nextInt() & 15) + 220 << 16)
					+ ((Application.nextInt() & 15) + 220 << 8) + ((Application.nextInt() & 15) + 220));
			Bitmap sprite = ResourceLoader.scenerySprites[6];
			// i & 3 spreads the clouds over four columns a quarter-width apart, adding
			// (random(bgWidth) minus half the sprite width) / 4; e.g. width 640 and i = 5 give
			// column base 160.
			int x = (bgWidth >> 2) * (i & 3)
					+ (((int) Application.random(bgWidth) - (sprite.width >> 1)) >> 2);
			float c = Application.nextFloat();
			float cSquared = c * c;
			// The square of one nextFloat() sets both y and the width range: a larger square gives
			// a smaller y and allows a wider cloud. Example: height 480 and c = 0.5 give y =
			// (int)(360 * 0.76) = 273.
			int y = (int) ((bgHeight - (bgHeight >> 2)) * (1.01F - cSquared));
			int width = (int) ((bgWidth >> 4) + Application.random((cSquared + 1.0F) * (bgWidth >> 3)));
			// Height is half the width plus 0 to 15.
			int height = (width >> 1) + (Application.nextInt() & 15);
			int flip = Application.nextInt() & 1;

			if ((Application.nextInt() & 1) != 0) {
				graphics.drawScaled(sprite, x, y, width, height);
			} else {
				graphics.drawImage(sprite, x, y, x + width, y + height, sprite.width - 1, 0, 0, sprite.height - 1);
			}
		}

		for (int i = 0; i < 4; ++i) {
			graphics.setTint(2, ((Application.nextInt() & 15) + 220 << 16)
					+ ((Application.nextInt() & 15) + 220 << 8) + ((Application.nextInt() & 15) + 220));
			Bitmap sprite = ResourceLoader.scenerySprites[3];
			int x = (bgWidth >> 2) * (i & 3)
					+ (((int) Application.random(bgWidth) - (sprite.width >> 1)) >> 2);
			float c = Application.nextFloat();
			float cSquared = c * c;
			int y = (int) ((bgHeight - (bgHeight >> 2)) * (1.01F - cSquared));
			int width = (int) ((bgWidth >> 4) + Application.random((cSquared + 1.0F) * (bgWidth >> 3)));
			int height = (width >> 1) + (Application.nextInt() & 15);
			int flip = Application.nextInt() & 1;

			if ((Application.nextInt() & 1) != 0) {
				graphics.drawScaled(sprite, x, y, width, height);
			} else {
				graphics.drawImage(sprite, x, y, x + width, y + height, sprite.width - 1, 0, 0, sprite.height - 1);
			}
		}

		for (int i = 0; i < 50; ++i) {
			graphics.setTint(2, ((Application.nextInt() & 15) + 140 << 16)
					+ ((Application.nextInt() & 15) + 200 << 8) + ((Application.nextInt() & 15) + 170));
			Bitmap sprite = ResourceLoader.scenerySprites[2];
			// Width ranges from 8 under to 7 over the sprite width, height from 16 under to 15
			// over.
			int width = sprite.width - 8 + (Application.nextInt() & 15);
			int height = sprite.height - 16 + (Application.nextInt() & 31);
			int x = (int) Application.random(bgWidth) - (sprite.width >> 1);
			// bgHeight - height alone would put the shape's bottom exactly at bgHeight; the random
			// part of a quarter of its height and the extra 20 move it on from there.
			int y = bgHeight - height + (int) Application.random(height >> 2) + 20;
			int flip = Application.nextInt() & 1;
			graphics.drawScaled(sprite, x, y, width, height);
		}

		graphics.setTint(0, 0);
	}

	/**
	 * Runs four passes of eight sprites, alternating sprites 4 and 5; tint bases rise from 190 to
	 * 210 to 220, and the last two passes use the larger size range bgWidth / 16 plus
	 * random(bgWidth / 4).
	 */
	static void drawTrees(Renderer graphics, int bgWidth, int bgHeight) {
		graphics.setDepth(32767);
		graphics.setColor(new Color(180, 180, 200));
		graphics.fillRect(0, 0, bgWidth, bgHeight);
		graphics.setBlendMode(1);
		graphics.setDepth(32766);

		int i;

		for (i = 0; i < 8; ++i) {
			graphics.setTint(2, ((Application.nextInt() & 15) + 190 << 16)
					+ ((Application.nextInt() & 15) + 190 << 8) + ((Application.nextInt() & 15) + 190));
			int swayHeight = (int) ((bgWidth >> 5) + Application.random(bgWidth >> 3));
			// Sprites stay square for i up to 4; for i 5 to 7 the second dimension is picked again
			// from the same range, so they may be stretched.
			int secondaryHeight = swayHeight;

			if (i > 4) {
				secondaryHeight = (int) ((bgWidth >> 5) + Application.random(bgWidth >> 3));
			}

			Bitmap sprite = ResourceLoader.scenerySprites[4];
			int randomX = (int) Application.random(bgWidth) - (sprite.width >> 1);
			int randomY = (int) Application.random(bgHeight) - (sprite.height >> 1);
			// Quadrant choice: (i & 1) - 1 is -1 for even i and 0 for odd, so the mask keeps
			// bgWidth / 2 or clears it; (i & 2) - 2 is -2 or 0, giving half the height rounded
			// down to even, or 0. Example at 640 by 480: i = 0 starts at (320, 240) and i = 3 at
			// (0, 0), each quadrant getting two sprites, with half the random spread added on top.
			int offsetX = (bgWidth >> 1 & (i & 1) - 1) + (randomX >> 1);
			int offsetY = (bgHeight >> 1 & (i & 2) - 2) + (randomY >> 1);
			int flip = Application.nextInt() & 1;

			if ((Application.nextInt() & 1) != 0) {
				graphics.drawScaled(sprite, offsetX, offsetY, swayHeight, secondaryHeight);
			} else {
				graphics.drawImage(sprite, offsetX, offsetY, offsetX + swayHeight, offsetY + secondaryHeight,
						sprite.width - 1, 0, 0, sprite.height - 1);
			}
		}

		for (i = 0; i < 8; ++i) {
			graphics.setTint(2, ((Application.nextInt() & 15) + 210 << 16)
					+ ((Application.nextInt() & 15) + 210 << 8) + ((Application.nextInt() & 15) + 210));
			int swayHeight = (int) ((bgWidth >> 5) + Application.random(bgWidth / 6));
			int secondaryHeight = swayHeight;

			if (i > 4) {
				secondaryHeight = (int) ((bgWidth >> 5) + Application.random(bgWidth / 6));
			}

			Bitmap sprite = ResourceLoader.scenerySprites[5];
			int randomX = (int) Application.random(bgWidth) - (sprite.width >> 1);
			int randomY = (int) Application.random(bgHeight) - (sprite.height >> 1);
			int offsetX = (bgWidth >> 1 & (i & 1) - 1) + (randomX >> 1);
			int offsetY = (bgHeight >> 1 & (i & 2) - 2) + (randomY >> 1);
			int flip = Application.nextInt() & 1;

			if ((Application.nextInt() & 1) != 0) {
				graphics.drawScaled(sprite, offsetX, offsetY, swayHeight, secondaryHeight);
			} else {
				graphics.drawImage(sprite, offsetX, offsetY, offsetX + swayHeight, offsetY + secondaryHeight,
						sprite.width - 1, 0, 0, sprite.height - 1);
			}
		}

		for (i = 0; i < 8; ++i) {
			graphics.setTint(2, ((Application.nextInt() & 15) + 220 << 16)
					+ ((Application.nextInt() & 15) + 220 << 8) + ((Application.nextInt() & 15) + 220));
			int swayHeight = (int) ((bgWidth >> 4) + Application.random(bgWidth >> 2));
			int secondaryHeight = swayHeight;

			if (i > 4) {
				secondaryHeight = (int) ((bgWidth >> 4) + Application.random(bgWidth >> 2));
			}

			Bitmap sprite = ResourceLoader.scenerySprites[4];
			int randomX = (int) Application.random(bgWidth) - (sprite.width >> 1);
			int randomY = (int) Application.random(bgHeight) - (sprite.height >> 1);
			int offsetX = (bgWidth >> 1 & (i & 1) - 1) + (randomX >> 1);
			int offsetY = (bgHeight >> 1 & (i & 2) - 2) + (randomY >> 1);
			int flip = Application.nextInt() & 1;

			if ((Application.nextInt() & 1) != 0) {
				graphics.drawScaled(sprite, offsetX, offsetY, swayHeight, secondaryHeight);
			} else {
				graphics.drawImage(sprite, offsetX, offsetY, offsetX + swayHeight, offsetY + secondaryHeight,
						sprite.width - 1, 0, 0, sprite.height - 1);
			}
		}

		for (i = 0; i < 8; ++i) {
			graphics.setTint(2, ((Application.nextInt() & 15) + 220 << 16)
					+ ((Application.nextInt() & 15) + 220 << 8) + ((Application.nextInt() & 15) + 220));
			int swayHeight = (int) ((bgWidth >> 4) + Application.random(bgWidth >> 2));
			int secondaryHeight = swayHeight;

			if (i > 4) {
				secondaryHeight = (int) ((bgWidth >> 4) + Application.random(bgWidth >> 2));
			}

			Bitmap sprite = ResourceLoader.scenerySprites[5];
			int randomX = (int) Application.random(bgWidth) - (sprite.width >> 1);
			int randomY = (int) Application.random(bgHeight) - (sprite.height >> 1);
			int offsetX = (bgWidth >> 1 & (i & 1) - 1) + (randomX >> 1);
			int offsetY = (bgHeight >> 1 & (i & 2) - 2) + (randomY >> 1);
			int flip = Application.nextInt() & 1;

			if ((Application.nextInt() & 1) != 0) {
				graphics.drawScaled(sprite, offsetX, offsetY, swayHeight, secondaryHeight);
			} else {
				graphics.drawImage(sprite, offsetX, offsetY, offsetX + swayHeight, offsetY + secondaryHeight,
						sprite.width - 1, 0, 0, sprite.height - 1);
			}
		}

		graphics.setTint(0, 0);
	}
}

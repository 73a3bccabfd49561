/*
 * Loads a bitmap font from a DataReader into glyph records indexed by byte value, then draws and
 * measures zero-terminated byte strings by copying each glyph's cell from its page bitmap through
 * a Renderer. load must run first: every other method indexes the 256-entry glyphs array it
 * builds, and the newline step in the simple draw methods reads the entry for 'A' (65). wrapLines
 * splits text into lines and records them in the static lineCount and lineBounds, which
 * drawTextBlock and drawWrappedWavyText read straight after calling it. Because those are static,
 * every font shares one set of line records.
 */
import java.io.IOException;

public class BitmapFont {
    /**
     * Copies the page and glyph arrays into new arrays but shares the Bitmap and Glyph objects
     * themselves, so setAlpha on the copy also changes the original's pages. The glyph loop reads
     * all 256 entries, so the source must already hold a 256-entry glyphs array, as load gives it.
     */
    public Object clone() {
        BitmapFont font = new BitmapFont();
        font.pageCount = pageCount;
        font.pages = new Bitmap[pageCount];
        for (int i = 0; i < pageCount; i++) {
            font.pages[i] = pages[i];
        }
        font.glyphCount = glyphCount;
        font.glyphs = new Glyph[256];
        for (int j = 0; j < 256; j++) {
            font.glyphs[j] = glyphs[j];
        }
        font.lineHeight = lineHeight;
        return font;
    }

    /**
     * Reads, in order: an int line height, a page-count byte, a block-count byte, then per block a
     * type byte and an entry-count byte. Type 0 blocks hold glyph entries of nine bytes: id, page,
     * advance, x offset, y offset, source x, source y, width, height. Page and the two offsets are
     * read signed; the other five are masked to 0 to 255. Only the page array is allocated here,
     * and this method leaves its entries null.
     */
    void load(DataReader r) throws IOException {
        lineHeight = r.readInt();
        pageCount = r.readByte();
        pages = new Bitmap[pageCount];
        int numBlocks = r.readByte() & 0xFF;
        for (int block = 0; block < numBlocks; block++) {
            if ((r.readByte() & 0xFF) == 0) {
                glyphCount = (short) (r.readByte() & 0xFF);
                // Each type-0 block allocates a fresh table, so glyphs from an earlier type-0
                // block are dropped.
                glyphs = new Glyph[256];
                if (scratch == null) {
                    scratch = new byte[256];
                }
                for (int i = 0; i < glyphCount; i++) {
                    // The id byte is masked to 0 to 255 and used as the table index; a repeated id
                    // overwrites the earlier entry.
                    int id = 0xFF & r.readByte();
                    Glyph g = glyphs[id] = new Glyph();
                    // A negative page marks a glyph that still moves the pen by its advance but is
                    // never drawn, because every draw method checks page >= 0.
                    g.page = (short) r.readByte();
                    g.advance = (short) (r.readByte() & 0xFF);
                    g.xOffset = (short) r.readByte();
                    g.yOffset = (short) r.readByte();
                    g.srcX = (short) (r.readByte() & 0xFF);
                    g.srcY = (short) (r.readByte() & 0xFF);
                    g.width = (short) (r.readByte() & 0xFF);
                    g.height = (short) (r.readByte() & 0xFF);
                }
            } else {
                // other block types are skipped, nine bytes per entry
                short n = (short) (r.readByte() & 0xFF);
                for (int j = 0; j < n; j++) {
                    r.readByte();
                    r.readByte();
                    r.readByte();
                    r.readByte();
                    r.readByte();
                    r.readByte();
                    r.readByte();
                    r.readByte();
                    r.readByte();
                }
            }
        }
        // letters present in only one case reuse the glyph of the other case
        for (int i = 0; i < 26; i++) {
            // Example: if 'a' (97) has no glyph but 'A' (65) does, glyphs[97] becomes the same
            // Glyph object as glyphs[65]; pairs where both or neither exist are left as they are.
            if (glyphs[i + 97] == null && glyphs[i + 65] != null) {
                glyphs[i + 97] = glyphs[i + 65];
            } else if (glyphs[i + 65] == null && glyphs[i + 97] != null) {
                glyphs[i + 65] = glyphs[i + 97];
            }
        }
        // Same folding for the Latin-1 codes 192 to 220 and 224 to 252, which also differ by 32.
        for (int i = 0; i < 29; i++) {
            if (glyphs[i + 224] == null && glyphs[i + 192] != null) {
                glyphs[i + 224] = glyphs[i + 192];
            } else if (glyphs[i + 192] == null && glyphs[i + 224] != null) {
                glyphs[i + 192] = glyphs[i + 224];
            }
        }
    }

    /**
     * Builds the zero-terminated byte form the draw and measure methods expect, keeping only the
     * low 8 bits of each char; e.g. "Hi" gives {72, 105, 0}. A null string yields null, which
     * drawTextBlock and drawWrappedWavyText accept by drawing nothing.
     */
    static byte[] toNullTerminated(String s) {
        if (s == null) {
            return null;
        }
        byte[] buf = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); i++) {
            buf[i] = (byte) s.charAt(i);
        }
        buf[s.length()] = (byte) 0;
        return buf;
    }

    /**
     * Draws at scale 1, stopping at the first zero byte or the array end. A newline returns to the
     * starting x and moves down by the height of glyph 'A'. Bytes without a glyph neither draw nor
     * move the pen. Example: pen at x 10 and a glyph with xOffset 1, width 5, advance 7 fill x 11
     * to 16, and the next glyph starts at 17.
     */
    void drawText(Renderer graphics, byte[] text, int posX, int posY) {
        int baseX = posX;
        for (byte c : text) {
            if (c == 0) {
                return;
            }
            if (c == '\n') {
                posX = baseX;
                posY += glyphs[65].height;
                continue;
            }
            Glyph glyph = glyphs[255 & c];
            if (glyph != null) {
                if (glyph.page >= 0) {
                    graphics.drawImage(pages[glyph.page], posX + glyph.xOffset, posY + glyph.yOffset,
                            posX + glyph.xOffset + glyph.width,
                            posY + glyph.yOffset + glyph.height, glyph.srcX, glyph.srcY,
                            glyph.srcX + glyph.width, glyph.srcY + glyph.height);
                }
                posX += glyph.advance;
            }
        }
    }

    /**
     * Like drawText but multiplies advances and line steps by scale, truncating each product on
     * its own; e.g. advance 7 at scale 1.5 moves the pen 10, not 10.5, and a newline adds
     * (int)(A's height * scale) to y.
     */
    void drawScaledText(Renderer graphics, byte[] text, int posX, int posY, float scale) {
        int baseX = posX;
        for (byte c : text) {
            if (c == 0) {
                return;
            }

            if (c == '\n') {
                posX = baseX;
                posY += (int) ((float) glyphs[65].height * scale);
            } else {
                Glyph glyph = glyphs[255 & c];

                if (glyph != null) {
                    if (glyph.page >= 0) {
                        graphics.drawImage(pages[glyph.page], posX + glyph.xOffset, posY + glyph.yOffset,
                                posX + (int) ((float) (glyph.width + glyph.xOffset) * scale),
                                posY + (int) ((float) (glyph.height + glyph.yOffset) * scale),
                                glyph.srcX, glyph.srcY, glyph.srcX + glyph.width,
                                glyph.srcY + glyph.height);
                    }

                    posX += (int) ((float) glyph.advance * scale);
                }
            }
        }
    }

    /**
     * Shifts each glyph's y by plus or minus wavyHeight according to the parity of its byte index,
     * so spaces and glyph-less bytes still take a slot in the pattern; e.g. in "a b" both 'a'
     * (index 0) and 'b' (index 2) get +wavyHeight.
     */
    void drawWavyText(Renderer graphics, byte[] text, int posX, int posY, int wavyHeight,
                      float scale) {
        int baseX = posX;
        int length = text.length;

        for (int index = 0; index < length; ++index) {
            byte c = text[index];
            if (c == 0) {
                return;
            }

            if (c == '\n') {
                posX = baseX;
                posY += (int) ((float) glyphs[65].height * scale);
            } else {
                Glyph glyph = glyphs[255 & c];

                if (glyph != null) {
                    int offset;
                    if ((index & 1) == 0) {
                        offset = wavyHeight;
                    } else {
                        offset = -wavyHeight;
                    }

                    if (glyph.page >= 0) {
                        graphics.drawImage(pages[glyph.page], posX + glyph.xOffset, posY + offset + glyph.yOffset,
                                posX + (int) ((float) (glyph.width + glyph.xOffset) * scale),
                                posY + offset + (int) ((float) (glyph.height + glyph.yOffset) * scale),
                                glyph.srcX, glyph.srcY, glyph.srcX + glyph.width, glyph.srcY + glyph.height);
                    }

                    posX += (int) ((float) glyph.advance * scale);
                }
            }
        }
    }

    /**
     * Lays text out like drawTextBlock, then adds wavyHeight to each glyph's y and negates it
     * after every byte other than a space (32), whether or not that byte has a glyph; the sign
     * carries over from line to line. Style bit 64 turns on wrapping at maxWidth; (style & 12)
     * picks vertical placement, 4 for middle and 8 for bottom; (style & 3) picks horizontal, 1 for
     * middle and 2 for right. Null text draws nothing.
     */
    void drawWrappedWavyText(Renderer graphics, byte[] text, int style, int posX, int posY,
                             int maxWidth, int maxHeight, float scale, int wavyHeight) {
        if (text != null) {
            if ((style & 64) != 0) {
                // wrapLines has to run first: it refills the shared lineCount and lineBounds that
                // the loop below reads.
                wrapLines(text, scale, (float) maxWidth);
            } else {
                wrapLines(text, scale, 0.0F);
            }

            int blockY = posY;
            int align = style & 12;

            if (align == 4) {
                // Example at scale 1: maxHeight 100, lineHeight 20 and three lines leave 40 spare,
                // so mode 4 adds 20 to blockY and mode 8 adds 40.
                blockY = (int) ((float) blockY + (float) (maxHeight - lineHeight * lineCount) * scale * 0.5F);
            } else if (align == 8) {
                blockY = (int) ((float) blockY + (float) (maxHeight - lineHeight * lineCount) * scale);
            }

            for (int i = 0; i < lineCount; ++i) {
                // Subtracting the first glyph's scaled xOffset lines that glyph's drawn left edge
                // up with posX, since each glyph is drawn at pen x plus xOffset * scale.
                int lineX = (int) ((float) posX - (float) lineBounds[i * 4 + 3] * scale);
                align = style & 3;

                if (align == 1) {
                    lineX = (int) ((float) lineX + (float) (maxWidth - lineBounds[i * 4 + 0]) * 0.5F * scale);
                } else if (align == 2) {
                    lineX = (int) ((float) lineX + (float) (maxWidth - lineBounds[i * 4 + 0]) * scale);
                }

                int index = lineBounds[i * 4 + 1];
                int lineEnd = lineBounds[i * 4 + 2];

                for (; index < lineEnd; ++index) {
                    byte c = text[index];
                    Glyph glyph = glyphs[255 & c];
                    if (glyph != null) {
                        if (glyph.page >= 0) {
                            graphics.drawImage(pages[glyph.page], (int) ((float) lineX + (float) glyph.xOffset * scale),
                                    (int) ((float) blockY + (float) wavyHeight + (float) glyph.yOffset * scale),
                                    (int) ((float) lineX + (float) (glyph.xOffset + glyph.width) * scale),
                                    (int) ((float) blockY + (float) wavyHeight + (float) (glyph.yOffset + glyph.height) * scale),
                                    glyph.srcX, glyph.srcY, glyph.srcX + glyph.width, glyph.srcY + glyph.height);
                        }

                        lineX = (int) ((float) lineX + (float) glyph.advance * scale);
                    }

                    if (c != 32) {
                        wavyHeight = -wavyHeight;
                    }
                }

                // lineEnd indexes the byte that ended the line; a zero there means the text is
                // finished, otherwise blockY grows by lineHeight * scale for the next line.
                if (text[lineEnd] == 0) {
                    return;
                }

                blockY = (int) ((float) blockY + (float) lineHeight * scale);
            }
        }
    }

    /**
     * Sets alpha on every page Bitmap, including pages a clone shares with this font.
     */
    void setAlpha(int alpha) {
        for (int i = 0; i < this.pageCount; i++)
            this.pages[i].alpha = alpha;
    }

    /**
     * Sums each glyph's scaled advance truncated on its own, up to the first zero byte, with no
     * line breaking and no trailing overhang; e.g. three glyphs of advance 5 at scale 1.5 give 7 +
     * 7 + 7 = 21, not 22.
     */
    int measureScaledWidth(byte[] text, float scale) {
        int baseX = 0;
        for (byte c : text) {
            if (c == 0) {
                return baseX;
            }
            Glyph glyph = glyphs[255 & c];
            if (glyph != null) {
                baseX += (int) ((float) glyph.advance * scale);
            }
        }
        return baseX;
    }

    /**
     * Plain sum of advances up to the first zero byte or the array end; bytes without a glyph add
     * nothing.
     */
    int measureWidth(byte[] text) {
        int baseX = 0;
        for (byte c : text) {
            if (c == 0) {
                return baseX;
            }
            Glyph glyph = glyphs[255 & c];
            if (glyph != null) {
                baseX += glyph.advance;
            }
        }
        return baseX;
    }

    /**
     * Splits zero-terminated text at '\n' and, when wrapWidth is non-zero, at the last space
     * before a glyph would pass wrapWidth; wrapWidth 0 turns wrapping off. The stored end index
     * points at the byte that ended the line (newline, space or zero) and the next line starts one
     * past it, so a break space is never drawn. The scan stops only at a zero byte, so text must
     * contain one. Empty text still yields one line of width 0.
     */
    void wrapLines(byte[] text, float scale, float wrapWidth) {
        lineCount = 0;
        int lineStart = 0;

        while (true) {
            int lineWidth = 0;
            byte lastChar = 0;
            int lineEnd;

            if (wrapWidth != 0.0F) {
                // Width and index of the most recent space; a lastSpaceWidth of 0 means no usable
                // break yet, so a word that opens the line is never split and that line may exceed
                // wrapWidth.
                int lastSpaceWidth = 0;
                int lastSpace = 0;
                lineEnd = lineStart;
                while (true) {
                    byte c = text[lineEnd];

                    if (c == '\n' || c == 0) {
                        break;
                    }

                    if (c == ' ') {
                        lastSpace = lineEnd;
                        lastSpaceWidth = lineWidth;
                    }

                    Glyph glyph = glyphs[255 & c];

                    if (glyph != null) {
                        lastChar = c;
                        lineWidth = (int) ((float) lineWidth + (float) glyph.advance * scale);

                        // The second test also counts the part of the glyph's width that passes
                        // its advance. Example with every glyph, space included, 10 wide with
                        // advance 10, scale 1 and wrapWidth 35 on "ab cd": the space at index 2
                        // records width 20, 'c' brings the width to 40, so the line ends at index
                        // 2 with width 20 and "cd" becomes the next line.
                        if (((float) lineWidth > wrapWidth
                                || (float) lineWidth
                                        + (float) (glyph.width - glyph.advance) * scale > wrapWidth)
                                && lastSpaceWidth != 0) {
                            // too wide: break the line at the last space
                            lineEnd = lastSpace;
                            lineWidth = lastSpaceWidth;
                            if (lineEnd > 0) {
                                // The byte before the break supplies the overhang added below.
                                lastChar = text[lineEnd - 1];
                            } else {
                                lastChar = 0;
                            }
                            break;
                        }
                    }

                    ++lineEnd;
                }
            } else {
                lineEnd = lineStart;

                while (true) {
                    byte c = text[lineEnd];

                    if (c == '\n' || c == 0) {
                        break;
                    }

                    Glyph glyph = glyphs[255 & c];

                    if (glyph != null) {
                        lineWidth = (int) ((float) lineWidth + (float) glyph.advance * scale);
                        lastChar = c;
                    }

                    ++lineEnd;
                }
            }

            int breakIndex = lineEnd;

            // Adds the last glyph's width minus its advance so the line width covers that glyph's
            // full image; e.g. advances 6, 6, 6 with a last width of 8 give 18 + 2 = 20.
            if (lastChar != 0) {
                Glyph lastGlyph = glyphs[255 & lastChar];
                lineWidth = (int) ((float) lineWidth + (float) (lastGlyph.width - lastGlyph.advance) * scale);
            }

            // per line: width, start index, end index, x offset of the first glyph
            lineBounds[lineCount * 4 + 0] = lineWidth;
            lineBounds[lineCount * 4 + 1] = lineStart;
            lineBounds[lineCount * 4 + 2] = breakIndex;
            // If the line's first byte has no glyph, the stored x offset is 0.
            Glyph firstGlyph = glyphs[255 & text[lineStart]];

            if (firstGlyph != null) {
                lineBounds[lineCount * 4 + 3] = firstGlyph.xOffset;
            } else {
                lineBounds[lineCount * 4 + 3] = 0;
            }

            ++lineCount;
            if (text[breakIndex] == 0) {
                return;
            }
            lineStart = breakIndex + 1;
        }
    }

    /**
     * Draws text inside a box with the same style bits as drawWrappedWavyText: 64 wraps at
     * maxWidth, style & 12 places the block vertically, style & 3 places each line horizontally.
     * Line widths from wrapLines already include scale, so the horizontal spare space is used as
     * is: maxWidth 200 and a 120-wide line add 40 when centred and 80 when right-aligned. Null
     * text draws nothing.
     */
    void drawTextBlock(Renderer graphics, byte[] text, int style, int posX, int posY,
                       int maxWidth, int maxHeight, float scale) {
        if (text != null) {
            if ((style & 64) != 0) {
                wrapLines(text, scale, (float) maxWidth);
            } else {
                wrapLines(text, scale, 0.0F);
            }

            int blockY = posY;
            int align = style & 12;

            if (align == 4) {
                // Example: maxHeight 100, lineHeight 20, two lines at scale 1.5 take 60, so
                // centring adds (100 - 60) * 0.5 = 20 to blockY.
                blockY = (int) ((float) blockY + ((float) maxHeight - (float) (lineHeight * lineCount) * scale) * 0.5F);
            } else if (align == 8) {
                blockY = (int) ((float) blockY + ((float) maxHeight - (float) (lineHeight * lineCount) * scale));
            }

            for (int i = 0; i < lineCount; ++i) {
                int lineX = (int) ((float) posX - (float) lineBounds[i * 4 + 3] * scale);
                align = style & 3;

                if (align == 1) {
                    lineX = (int) ((float) lineX + (float) (maxWidth - lineBounds[i * 4 + 0]) * 0.5F);
                } else if (align == 2) {
                    lineX += maxWidth - lineBounds[i * 4 + 0];
                }

                int penX = lineX;
                int index = lineBounds[i * 4 + 1];
                int lineEnd = lineBounds[i * 4 + 2];

                for (; index < lineEnd; ++index) {
                    Glyph glyph = glyphs[255 & text[index]];
                    if (glyph != null) {
                        if (glyph.page >= 0) {
                            graphics.drawImage(pages[glyph.page],
                                    (int) ((float) penX + (float) glyph.xOffset * scale),
                                    (int) ((float) blockY + (float) glyph.yOffset * scale),
                                    (int) ((float) penX + (float) (glyph.xOffset + glyph.width) * scale),
                                    (int) ((float) blockY + (float) (glyph.yOffset + glyph.height) * scale),
                                    glyph.srcX, glyph.srcY, glyph.srcX + glyph.width, glyph.srcY + glyph.height);
                        }

                        // Each advance is scaled and truncated on its own, the same way wrapLines
                        // measured the line.
                        penX = (int) ((float) penX + (float) glyph.advance * scale);
                    }
                }

                if (text[lineEnd] == 0) {
                    return;
                }

                blockY += (int) ((float) lineHeight * scale);
            }
        }
    }

    /**
     * Number of page bitmaps; setAlpha and clone walk this many entries of pages.
     */
    public int pageCount = 0;
    public Bitmap[] pages = null;
    /**
     * Entry count read from the last type-0 block; the table itself always has 256 slots.
     */
    public int glyphCount = 0;
    /**
     * Indexed by byte value 0 to 255; null where the font has no glyph for that byte.
     */
    public Glyph[] glyphs = null;
    /**
     * Step between lines in drawTextBlock and drawWrappedWavyText; the other draw methods step by
     * the height of glyph 'A' instead.
     */
    public int lineHeight = 0;
    static byte[] scratch = null;
    /**
     * Shared by every BitmapFont and set by the latest wrapLines call.
     */
    static int lineCount = 0;
    /**
     * Four ints per line, so room for 256 lines.
     */
    static int[] lineBounds = new int[1024];
}

/**
 * Eight short fields describing one glyph; the class has no behaviour.
 */
class Glyph {
    short page;
    short advance;
    short xOffset;
    short yOffset;
    short srcX;
    short srcY;
    short width;
    short height;
}

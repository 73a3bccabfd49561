/**
 * How one backdrop sprite type is cut from a sprite sheet (Puzzle.spriteDefs).
 */
class SpriteDef {
    int sheet;      // 0 or 1: index into ResourceLoader.backdropSheets
    int group;      // read by nothing
    int flippable;  // nonzero: a mirrored placement reverses the source span
    int offsetX;
    int offsetY;
    Bounds bounds;  // region of the sheet

    SpriteDef(int sheet, int group, int flippable, int offsetX, int offsetY, Bounds bounds) {
        this.sheet = sheet;
        this.group = group;
        this.flippable = flippable;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.bounds = bounds;
    }
}

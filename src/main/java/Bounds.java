/**
 * A rectangle given by its corner, width and height; copy returns a separate object, so changing
 * the copy leaves the original as it was.
 */
class Bounds {
    int x;
    int y;
    int width;
    int height;

    Bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    Bounds copy() {
        return new Bounds(x, y, width, height);
    }
}

/**
 * A mutable pair of int coordinates, with no methods or checks.
 */
class Offset {
    int x;
    int y;
}

/**
 * The renderer as the game's painters name it.
 */
class Graphics2 extends Renderer {
    Graphics2(int width, int height) {
        super(width, height);
    }
}

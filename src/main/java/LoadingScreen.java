import java.awt.Image;

/** (skeleton: issue "application") */
class LoadingScreen {
    int stage;
    Image levels;
    Image state;
    float imagesLoaded;

    LoadingScreen(GameApplet applet, String name, String status, int width, int height, boolean flag) {}
    void showStatus(String text, boolean flag) {}
    void fail() {}
    void advanceProgress() {}
    void getState() {}
}

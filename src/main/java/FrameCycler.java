/**
 * The eight frames are fetched once and reused, so each widget is reattached on every pass through
 * the cycle.
 */
public class FrameCycler extends Widget {

    // cycles through the widgets 62 to 69
    Widget[] frames;
    Widget currentFrame;
    Widget nextFrame;
    int frameIndex;

    FrameCycler(Bounds image) {
        super(image);
        frames = new Widget[8];
        currentFrame = null;
        nextFrame = null;
        frameIndex = 0;
        flags &= ~2;
        frames[0] = ResourceLoader.dataBank.getWidget(62);
        frames[1] = ResourceLoader.dataBank.getWidget(63);
        frames[2] = ResourceLoader.dataBank.getWidget(64);
        frames[3] = ResourceLoader.dataBank.getWidget(65);
        frames[4] = ResourceLoader.dataBank.getWidget(66);
        frames[5] = ResourceLoader.dataBank.getWidget(67);
        frames[6] = ResourceLoader.dataBank.getWidget(68);
        frames[7] = ResourceLoader.dataBank.getWidget(69);
        overlay = new Bounds(this.image.x, this.image.y, this.image.width, this.image.height);
    }

    // Scrolls both frames up one pixel per update; once the next frame reaches
    // this widget's y, the current frame is detached and the following frame
    // of the cycle is attached at this widget's height.
    void update(int tick) {
        // Nothing scrolls until restart has attached a first frame.
        if (currentFrame != null)
            currentFrame.image.y--;
        if (nextFrame != null)
            nextFrame.image.y--;
        super.update(tick);
        if (nextFrame != null) {
            if (nextFrame.position.y == position.y) {
                if (currentFrame != null)
                    currentFrame.detach();
                currentFrame = nextFrame;
                // frameIndex wraps from 8 to 0, cycling frames 0 to 7 in order.
                nextFrame = frames[frameIndex++];
                if (frameIndex == 8)
                    frameIndex = 0;
                addChild(nextFrame);
                nextFrame.image.x = 0;
                nextFrame.image.y = image.height;
                // Runs again after attaching so the new frame is handled in this same tick.
                super.update(tick);
            }
        }
    }

    // restarts the cycle with the first frame
    void restart() {
        frameIndex = 0;
        if (currentFrame != null) {
            currentFrame.detach();
            currentFrame = null;
        }
        if (nextFrame != null)
            nextFrame.detach();
        nextFrame = frames[frameIndex++];
        addChild(nextFrame);
        nextFrame.image.x = 0;
        nextFrame.image.y = image.height;
    }
}

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The listeners latch the pointer and the buttons (bits 1 left, 2 middle, 4 right) on the AWT
 * thread; poll copies them into the public fields, which the game then changes freely until the
 * next poll.
 */
class InputHandler implements KeyListener, MouseListener, MouseMotionListener {
    Point position = new Point();
    int pressed;
    int released;
    private int latchedX;
    private int latchedY;
    private int latchedPressed;
    private int latchedReleased;

    /**
     * Takes the buttons pressed and released since the last poll, and the latest position.
     */
    synchronized void poll() {
        position.x = latchedX;
        position.y = latchedY;
        pressed = latchedPressed;
        released = latchedReleased;
        latchedPressed = 0;
        latchedReleased = 0;
    }

    private void moveTo(MouseEvent e) {
        latchedX = e.getX();
        latchedY = e.getY();
    }

    private static int buttonBit(MouseEvent e) {
        switch (e.getButton()) {
        case MouseEvent.BUTTON1:
            return 1;
        case MouseEvent.BUTTON2:
            return 2;
        case MouseEvent.BUTTON3:
            return 4;
        }
        return 0;
    }

    public void keyTyped(KeyEvent e) {}
    public void keyPressed(KeyEvent e) {}
    public void keyReleased(KeyEvent e) {}
    public void mouseClicked(MouseEvent e) {}

    public synchronized void mousePressed(MouseEvent e) {
        moveTo(e);
        latchedPressed |= buttonBit(e);
    }

    public synchronized void mouseReleased(MouseEvent e) {
        moveTo(e);
        latchedReleased |= buttonBit(e);
    }

    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    public synchronized void mouseDragged(MouseEvent e) {
        moveTo(e);
    }

    public synchronized void mouseMoved(MouseEvent e) {
        moveTo(e);
    }
}

/*
 * A tree linked through parent, firstChild and nextSibling, where image holds each widget's offset
 * and size within its parent. update walks the tree top-down to turn offsets into absolute
 * positions, paint draws it in the same order with opacity multiplied through the static zoom, and
 * findAt and trigger hit-test a point and pass the found command to an EventDispatcher. Flag value
 * 1 gates painting and value 2 gates hit-testing.
 */
import java.awt.Point;
import java.awt.Rectangle;

public class Widget {
    static Bitmap dragSprite = null;
    static Bitmap hoverSprite = null;
    static Bounds focusImage = null;
    static Bounds grabbedImage = null;
    static boolean tooltipShown = false;

    private static int zeroCounter = 0;
    private static int stackSize = 0;
    private static int[] pathStack = null;
    /**
     * Opacity in 256ths carried down during paint; 256 leaves a widget's own alpha unchanged.
     */
    public static int zoom = 256;

    Bounds image = null;
    Point position = null;
    Bounds overlay = null;

    Widget parent = null;
    Widget firstChild = null;
    Widget nextSibling = null;

    short command = -1;
    short oneShot = 0;
    short flags = 0;
    short tag = -1;
    short cooldown = 0;

    int alpha = 256;

    static void reset() {
        Widget.dragSprite = null;
        Widget.hoverSprite = null;
        Widget.grabbedImage = null;
        stackSize = 8;
        zeroCounter = 0;
        pathStack = new int[stackSize];
        zoom = 256;
    }

    Widget(Bounds img) {
        image = img;
        position = new Point();
        overlay = null;
        parent = null;
        firstChild = null;
        nextSibling = null;
        command = -1;
        // Values 1 and 2 set, so a new widget paints and can be hit.
        flags = 3;
        tag = -1;
    }

    /**
     * Always builds a plain Widget with a copied image; the copy has no parent, tag -1, oneShot 0
     * and a fresh position until update runs.
     */
    Widget copy() {
        Bounds imgCopy = image.copy();
        Widget n = new Widget(imgCopy);
        return copyInto(n);
    }

    /**
     * Gives n, a new widget of this one's class, what copy copies. Returns n.
     */
    Widget copyInto(Widget n) {
        if (overlay != null) {
            n.overlay = overlay.copy();
        }
        n.command = command;
        n.flags = flags;
        n.alpha = alpha;
        for (Widget child = firstChild; child != null; child = child.nextSibling) {
            n.addChild(child.copy());
        }
        return n;
    }

    /**
     * Appends after walking to the end of the sibling list. A node with another parent is refused;
     * one already under this widget is removed and appended again.
     */
    boolean addChild(Widget node) {
        if (node.parent != null) {
            if (node.parent != this) {
                return false;
            }
            this.removeChild(node);
        }
        node.nextSibling = null;
        if (firstChild != null) {
            Widget tail = firstChild;
            while (tail.nextSibling != null) {
                tail = tail.nextSibling;
            }
            tail.nextSibling = node;
        } else {
            firstChild = node;
        }
        node.parent = this;
        return true;
    }

    boolean removeChild(Widget node) {
        Widget prev = null;
        for (Widget child = firstChild; child != null; child = child.nextSibling) {
            if (child == node) {
                if (null != prev) {
                    prev.nextSibling = node.nextSibling;
                } else {
                    firstChild = node.nextSibling;
                }
                node.parent = null;
                node.nextSibling = null;
                // Value 4 in flags makes removal deactivate the whole removed subtree.
                if ((node.flags & 4) != 0) {
                    node.deactivate();
                }
                return true;
            }
            prev = child;
        }
        return false;
    }

    void deactivate() {
        for (Widget child = firstChild; child != null; child = child.nextSibling) {
            child.deactivate();
        }
    }

    boolean detach() {
        return (null != parent) ? parent.removeChild(this) : false;
    }

    /**
     * cooldown counts down by deltaTime and may go below 0. Each position is the parent's already
     * updated position plus the image offset. Example: parent at (100, 50) and image at (10, 5)
     * give (110, 55).
     */
    void update(int deltaTime) {
        if (cooldown > 0) {
            cooldown -= deltaTime;
        }
        // Only the root hit-tests the mouse, and only until tooltipShown is set.
        if ((parent == null) && !tooltipShown) {
            Widget hit = findAt(Application.mouse.position);
            if ((hit != null) && ((hit.flags & 2) != 0)) {
                tooltipShown = true;
            }
        }
        if (parent != null) {
            position.x = parent.position.x + image.x;
            position.y = parent.position.y + image.y;
        } else {
            position.x = image.x;
            position.y = image.y;
        }
        for (Widget child = firstChild; child != null; child = child.nextSibling) {
            child.update(deltaTime);
        }
    }

    void paintSelf(Renderer g) {}

    /**
     * zoom is multiplied by alpha on the way down and restored afterward, so siblings start from
     * their parent's value. Example: 256 with alpha 128 gives 128, and a child with alpha 128 gets
     * 64. At zoom 0 paintSelf is skipped, and children also compute 0.
     */
    void paint(Renderer g) {
        if ((flags & 1) != 0) {
            int savedZoom = zoom;
            zoom = (zoom * alpha) >> 8;
            g.setAlpha(zoom);
            Rectangle prevClip = null;
            if (overlay != null) {
                prevClip = g.getClip();
                g.setClip(overlay.x + position.x, overlay.y + position.y, overlay.width, overlay.height);
            }
            if (zoom > 0) {
                paintSelf(g);
            }
            for (Widget child = firstChild; child != null; child = child.nextSibling) {
                child.paint(g);
            }
            if (null != prevClip) {
                g.setClip(prevClip.x, prevClip.y, prevClip.width, prevClip.height);
            }
            zoom = savedZoom;
            g.setAlpha(zoom);
        }
    }

    short trigger(Point pos, EventDispatcher disp) {
        Widget hit = findAt(pos);
        if ((hit != null) && (hit.command >= 0) && (hit.isActive())) {
            short cmd = hit.command;
            // A nonzero oneShot keeps the command so the widget can fire again.
            if (hit.oneShot == 0) {
                hit.command = -1;
            }
            hit.cooldown = 250;
            // Commands from 28672 up go to sendCommand and the rest go to dispatch. cooldown is set
            // but not checked here.
            if (cmd >= 28672) {
                disp.sendCommand(cmd);
            } else {
                disp.dispatch(cmd);
            }
            return cmd;
        }
        return -1;
    }

    boolean isDescendantOf(Widget other) {
        if (other == this) {
            return true;
        }
        Widget n = this;
        for (; n.parent != null; n = n.parent) {
            if (n.parent == other) {
                return true;
            }
        }
        return false;
    }

    /**
     * pos is in the parent's coordinates, as image is, and children get pos relative to this
     * widget. Among hit children the last sibling wins, the one paint draws on top. A widget
     * without a command returns null, leaving the hit to its parent.
     */
    Widget findAt(Point pos) {
        if ((flags & 3) != 3) {
            return null;
        }
        if (pos.x < image.x || pos.x >= (image.x + image.width)) {
            return null;
        }
        if (pos.y < image.y || pos.y >= (image.y + image.height)) {
            return null;
        } else {
            Widget result = null;
            Point offset = new Point();
            for (Widget child = firstChild; child != null; child = child.nextSibling) {
                offset.x = pos.x - image.x;
                offset.y = pos.y - image.y;
                Widget hit = child.findAt(offset);
                if ((hit != null) && (hit.command >= 0)) {
                    result = hit;
                }
            }
            if (null != result) {
                return result;
            }
            return (command >= 0) ? this : null;
        }
    }

    /**
     * Same walk as findAt but without the command test, so it returns this widget whenever no
     * child is hit.
     */
    Widget findClickable(Point pos) {
        if ((flags & 1) == 0) {
            return null;
        }
        if ((flags & 2) == 0) {
            return null;
        }
        if (pos.x < image.x || pos.x >= (image.x + image.width)) {
            return null;
        }
        if (pos.y < image.y || pos.y >= (image.y + image.height)) {
            return null;
        } else {
            Widget result = null;
            Point offset = new Point();
            offset.x = pos.x - image.x;
            offset.y = pos.y - image.y;
            for (Widget child = firstChild; child != null; child = child.nextSibling) {
                Widget hit = child.findClickable(offset);
                if (null != hit) {
                    result = hit;
                }
            }
            if (null != result) {
                return result;
            }
            return this;
        }
    }

    /**
     * Adds position minus image, the parent's absolute position. Example: position.x 110 and
     * image.x 10 add 100.
     */
    void translate(Point pos) {
        pos.x += position.x - image.x;
        pos.y += position.y - image.y;
    }

    /**
     * Pre-order, returning the first match; untagged widgets have tag -1, so findById(-1) returns
     * the first untagged widget reached.
     */
    Widget findById(int id) {
        if (id == tag) {
            return this;
        }
        for (Widget child = firstChild; child != null; child = child.nextSibling) {
            Widget hit = child.findById(id);
            if (null != hit) {
                return hit;
            }
        }
        return null;
    }

    void setSelectable(boolean enabled) {
        if (enabled) {
            flags |= 2;
        } else {
            flags &= ~2;
        }
        for (Widget child = firstChild; child != null; child = child.nextSibling) {
            child.setSelectable(enabled);
        }
    }

    /**
     * Counts all descendants. Example: one child with two children of its own gives 3.
     */
    int countChildren() {
        int count = 0;
        for (Widget child = firstChild; child != null; child = child.nextSibling) {
            count += child.countChildren() + 1;
        }
        return count;
    }

    /**
     * Base widgets are always active; trigger checks this before firing.
     */
    boolean isActive() { return true; }
}

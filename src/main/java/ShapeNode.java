/*
 * Paints a widget as a straight line, a rectangle outline or an ellipse, each built from
 * Renderer.drawLine calls in the node's color and stroke width over the box given by position and
 * image size. copy builds a new node from image.copy() and adds each child's copy() result. Any
 * other shapeType paints nothing.
 */
import java.awt.Color;

public class ShapeNode extends Widget {

    // draws a line, rectangle or ellipse
    byte shapeType; // (0 = line, 1 = ellipse, 2 = rect)
    byte flags2; // (bit 1 = direction for lines)
    byte strokeWidth;
    Color color;

    ShapeNode(Bounds image, byte type, byte strokeWidth, byte flags, Color color) {
        super(image);
        shapeType = type;
        flags2 = flags;
        this.strokeWidth = strokeWidth;
        this.color = color;
    }

    public Widget copy() {
        Widget copy = new ShapeNode(image.copy(), shapeType, strokeWidth, flags2, color);
        for (Widget child = firstChild; child != null; child = child.nextSibling)
            copy.addChild(child.copy());
        return copy;
    }

    @Override
    void paintSelf(Renderer g) {
        g.setColor(color);
        if (shapeType == 0) {
            int y1 = position.y;
            int y2 = position.y + image.height;
            int x1, x2;
            // With bit 1 set, the line runs from the top-left to the bottom-right corner; with it
            // clear, it runs from top-right to bottom-left.
            if ((flags2 & 2) != 0) {
                x1 = position.x;
                x2 = position.x + image.width;
            } else {
                x1 = position.x + image.width;
                x2 = position.x;
            }
            g.drawLine(x1, y1, x2, y2, strokeWidth);
        } else if (shapeType == 2) {
            int x1 = position.x;
            int y1 = position.y;
            int x2 = x1 + image.width;
            int y2 = y1 + image.height;
            g.drawLine(x1, y1, x2, y1, strokeWidth);
            g.drawLine(x2, y1, x2, y2, strokeWidth);
            g.drawLine(x2, y2, x1, y2, strokeWidth);
            g.drawLine(x1, y2, x1, y1, strokeWidth);
        } else if (shapeType == 1) {
            float radius;
            float ax;
            float ay;
            // A circle of radius half the shorter side is stretched along the longer axis. A 100
            // by 50 box gives radius 25, ax 2 and ay 1, so 48 segments are used.
            if (image.width > image.height) {
                radius = 0.5F * image.height;
                ax = (float) image.width / image.height;
                ay = 1.0F;
            } else {
                radius = 0.5F * image.width;
                ax = 1.0F;
                ay = (float) image.height / image.width;
            }
            int px = position.x + (image.width >> 1);
            int py = position.y + (image.height >> 1);
            float x1 = radius;
            float y1 = 0.0F;
            int n = 32;
            if (radius >= 25.0F)
                n = 48;
            float x2 = 0.0F;
            // a is one n-th of a full turn in radians, and the matrix below rotates the current
            // point by it on each pass.
            float a = 3.1415927F * (360.0F / n) / 180.0F;
            float cosA = (float) Math.cos(a);
            float sinA = (float) Math.sin(a);
            float m11 = cosA;
            float m12 = -sinA;
            float m21 = sinA;
            float m22 = cosA;

            for (int i = 0; i < n; i++) {
                x2 = x1 * m11 + y1 * m12;
                float y2 = x1 * m21 + y1 * m22;
                // Each chord joins the scaled previous and rotated points, truncated to int, and
                // after n rotations the point is back near its start.
                g.drawLine((int) (x1 * ax) + px, (int) (y1 * ay) + py, (int) (x2 * ax) + px, (int) (y2 * ay) + py, strokeWidth);
                x1 = x2;
                y1 = y2;
            }
            return;
        }
    }
}

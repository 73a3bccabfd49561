/*
 * Stand-in for the browser's JavaScript bridge (the applet host's netscape.javascript.JSObject).
 * The JDK this game builds on no longer has JSObject.getWindow, and no web page hosts the applet
 * here, so there is no window to reach: getWindow always throws.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
    public static JSObject getWindow(Applet applet) {
        throw new UnsupportedOperationException("no web page hosts this applet");
    }

    public abstract Object getMember(String name);

    public abstract Object eval(String script);
}

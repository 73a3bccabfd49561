/*
 * Stand-in for the browser's JavaScript bridge (the applet host's netscape.javascript.JSObject).
 * The JDK this game builds on no longer has JSObject.getWindow, and no web page hosts the applet
 * here, so getWindow hands back a plain page window: each member asked for is an object of its own,
 * and eval writes the script it is given to standard output as "page: <script>", the line a page
 * would run.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
    public static JSObject getWindow(Applet applet) {
        return new PageObject();
    }

    public abstract Object getMember(String name);

    public abstract Object eval(String script);

    /** The page's window, and each object reached from it by name. */
    private static class PageObject extends JSObject {
        public Object getMember(String name) {
            return new PageObject();
        }

        public Object eval(String script) {
            System.out.println("page: " + script);
            return null;
        }
    }
}

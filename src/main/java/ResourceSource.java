import java.applet.Applet;

/** (skeleton: issue "resource bank") */
class ResourceSource {
    boolean load(DataReader r, Applet applet) { return false; }
    Bitmap getBitmap(int id) { return null; }
    Bounds getBounds(int id) { return null; }
    BitmapFont getFont(int id) { return null; }
    Widget getWidget(int id) { return null; }
    Event getEvent(int id) { return null; }
    Item getItem(int id) { return null; }
}

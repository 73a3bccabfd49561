/*
 * Reads a count and that many fonts; each font loads its own data and then one short per page,
 * which rs turns into the page's bitmap. An IOException makes load return false.
 */
import java.io.IOException;

class FontList {
    short count = 0;
    BitmapFont[] fonts = null;

    boolean load(DataReader r, ResourceSource rs) {
        try {
            count = r.readShort();
            // A zero or negative count leaves fonts null, and getFont then returns null.
            if (count > 0) {
                fonts = new BitmapFont[count];
            }
            for (short i = 0; i < count; ++i) {
                fonts[i] = new BitmapFont();
                fonts[i].load(r);
                for (int j = 0; j < fonts[i].pageCount; ++j) {
                    short imgId = r.readShort();
                    fonts[i].pages[j] = rs.getBitmap(imgId);
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Checks against count, not fonts.length, so the two must stay in step.
     */
    BitmapFont getFont(int index) {
        return (index < 0 || index >= count)
                ? null : fonts[index];
    }
}

import java.io.IOException;

class TableList {
    short count = 0;
    BitmapFont[] tables = null;

    boolean load(DataReader r, ResourceSource rs) {
        try {
            count = r.readShort();
            // A zero or negative count leaves tables null, and getTable then returns null.
            if (count > 0) {
                tables = new BitmapFont[count];
            }
            for (short i = 0; i < count; ++i) {
                tables[i] = new BitmapFont();
                tables[i].load(r);
                // After each font, the stream holds one short bitmap id per page, in page order.
                for (int j = 0; j < tables[i].pageCount; ++j) {
                    short imgId = r.readShort();
                    tables[i].pages[j] = rs.getBitmap(imgId);
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    BitmapFont getTable(int index) {
        return (index < 0 || index >= count)
                ? null : tables[index];
    }
}

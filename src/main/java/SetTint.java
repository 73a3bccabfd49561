import java.awt.Color;
import java.io.IOException;

class SetTint extends WidgetBehavior {
    Color color;

    /**
     * Reads a short widget id, then three unsigned colour bytes. Fields are set only after every
     * read succeeds, so an IOException leaves them as they were.
     */
    boolean load(final DataReader dataReader, final ResourceSource resourceSource) {
        boolean loaded;
        try {
            final short widgetId = dataReader.readShort();
            final int red = dataReader.readByte() & 0xFF;
            final int green = dataReader.readByte() & 0xFF;
            final int blue = dataReader.readByte() & 0xFF;
            this.widget = resourceSource.getWidget(widgetId);
            this.color = new Color(red, green, blue);
            loaded = true;
        }
        catch (IOException ex) {
            loaded = false;
        }
        return loaded;
    }

    void apply(final EventDispatcher eventDispatcher) {
        // Widgets that aren't ColoredSprite get no tint.
        if (this.widget instanceof ColoredSprite) {
            ((ColoredSprite)this.widget).tint = this.color;
        }
    }
}

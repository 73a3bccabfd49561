import java.awt.Color;
import java.io.IOException;

class TintedEntity extends Component2 {
    Color color;

    /**
     * Reads a short sprite id, then three unsigned colour bytes. Fields are set only after every
     * read succeeds, so an IOException leaves them as they were.
     */
    boolean load(final DataReader dataReader, final ResourceSource resourceSource) {
        boolean loaded;
        try {
            final short spriteId = dataReader.readShort();
            final int red = dataReader.readByte() & 0xFF;
            final int green = dataReader.readByte() & 0xFF;
            final int blue = dataReader.readByte() & 0xFF;
            this.sprite = resourceSource.getWidget(spriteId);
            this.color = new Color(red, green, blue);
            loaded = true;
        }
        catch (IOException ex) {
            loaded = false;
        }
        return loaded;
    }

    void apply(final EventDispatcher eventDispatcher) {
        // Sprites that aren't ColoredSprite get no tint.
        if (this.sprite instanceof ColoredSprite) {
            ((ColoredSprite)this.sprite).tint = this.color;
        }
    }
}

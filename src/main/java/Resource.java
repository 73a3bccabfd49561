/**
 * Base for resources, with an owning GameApplet and an empty default name.
 */
abstract class Resource {
    GameApplet owner = null;
    public Resource() {
    }

    public String getName() {
        return "";
    }
}

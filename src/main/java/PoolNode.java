/**
 * Free list of reusable nodes kept in the static pool: obtain pops the head or allocates a new
 * node, and recycle pushes a node back. Reused nodes keep their old field values.
 */
class PoolNode {
    Bitmap sprite;
    int xStart;
    int yStart;
    int width;
    int height;
    int offsetX;
    int offsetY;
    int originX;
    int originY;
    short flags;
    PoolNode next;
    static PoolNode pool = null;

    PoolNode() {
        this.next = null;
    }

    static PoolNode obtain() {
        PoolNode node;
        if (PoolNode.pool != null) {
            node = PoolNode.pool;
            PoolNode.pool = PoolNode.pool.next;
        } else {
            node = new PoolNode();
        }
        return node;
    }

    static void recycle(PoolNode node) {
        node.next = PoolNode.pool;
        PoolNode.pool = node;
    }
}

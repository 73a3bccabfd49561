/** (skeleton: issue "resource bank") */
class Item {
    boolean load(DataReader r, ResourceSource rs) { return false; }
    void apply(EventDispatcher d) {}
}

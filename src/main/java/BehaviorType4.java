/** (skeleton: issue "resource bank") */
class BehaviorType4 extends Component2 {
    boolean load(DataReader r, ResourceSource rs) { return false; }
    void apply(EventDispatcher d) {}
}

import java.io.IOException;

class ArchiveLoader2 extends Component2 {
   /**
    * Returns false if reading or loading fails, and loadedData then keeps its previous value.
    */
   boolean load(DataReader dr, ResourceSource rs) {
      try {
         this.loadedData = rs.getWidget(dr.readShort());
         return true;
      } catch (IOException ex) {
         return false;
      }
   }

   void apply(EventDispatcher emitter) {
      if(this.loadedData != null) {
         Behavior.clearChildren(this.loadedData);
      }
   }
}

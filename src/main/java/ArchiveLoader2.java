import java.io.IOException;

class ArchiveLoader2 extends Component2 {
   /**
    * Returns false if reading or loading fails, and loadedData then keeps its previous value.
    */
   boolean loadFrom(DataReader dr, ResourceSource rs) {
      try {
         this.loadedData = rs.load(dr.readShort());
         return true;
      } catch (IOException ex) {
         return false;
      }
   }

   void unload(EventDispatcher emitter) {
      if(this.loadedData != null) {
         Behavior.save(this.loadedData);
      }
   }
}

import java.io.IOException;

class ClearCommands extends WidgetBehavior {
   /**
    * Returns false if reading or loading fails, and widget then keeps its previous value.
    */
   boolean load(DataReader dr, ResourceSource rs) {
      try {
         this.widget = rs.getWidget(dr.readShort());
         return true;
      } catch (IOException ex) {
         return false;
      }
   }

   void apply(EventDispatcher emitter) {
      if(this.widget != null) {
         Behavior.clearCommands(this.widget);
      }
   }
}

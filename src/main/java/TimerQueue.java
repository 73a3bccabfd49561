/**
 * Keeps scheduled events in two singly linked lists of TimerNode, ready for those due and delayed
 * for those with a later time, plus a free list that recycles unlinked nodes. insert stamps each
 * node with now plus the delay and appends it, so both lists keep insertion order. advance moves
 * the clock, transfers due delayed nodes to the ready tail, then ticks ready events and recycles
 * those whose tick returns false. cancel unlinks an event from either list by identity.
 */
public class TimerQueue {
   EventDispatcher owner;
   TimerNode ready;
   /**
    * Kept in insertion order, not sorted by time, so advance scans the whole list.
    */
   TimerNode delayed;
   TimerNode freeList;
   int now = 0;

   TimerQueue(EventDispatcher owner) {
      this.owner = owner;
      this.ready = null;
      this.delayed = null;
      this.freeList = null;
      this.now = 0;
   }

   int getNow() {
      return this.now;
   }

   void scheduleNow(Event e) {
      this.insert(e, 0);
   }

   void scheduleStored(Event e) {
      int delta = this.getNow() - this.now;
      if(delta < 0) {
         delta += Integer.MAX_VALUE;
      }

      this.insert(e, delta);
   }

   /**
    * A delay of 0 or less, or a sum that overflows below now, goes to ready; a positive delay goes
    * to delayed. The node is appended after walking to the tail.
    */
   void insert(Event e, int delay) {
      e.reset();
      TimerNode newNode;
      if(this.freeList != null) {
         newNode = this.freeList;
         this.freeList = this.freeList.next;
      } else {
         newNode = new TimerNode();
      }

      newNode.time = this.now + delay;
      newNode.event = e;
      if(newNode.time > this.now) {
         newNode.next = null;
         if(this.delayed != null) {
            TimerNode prev;
            for(prev = this.delayed; prev.next != null; prev = prev.next) {
               ;
            }

            prev.next = newNode;
            return;
         }

         this.delayed = newNode;
      } else {
         newNode.next = null;
         if(this.ready != null) {
            TimerNode prev;
            for(prev = this.ready; prev.next != null; prev = prev.next) {
               ;
            }

            prev.next = newNode;
            return;
         }

         this.ready = newNode;
      }

   }

   void advance(int chunk) {
      this.now += chunk;
      // Delayed nodes whose time has come move, in their order, to the end of the ready list.
      TimerNode tail = this.ready;
      while(tail != null && tail.next != null) {
         tail = tail.next;
      }

      TimerNode before = null;
      TimerNode due = this.delayed;
      while(due != null) {
         TimerNode following = due.next;
         // A node still in the future stays; before tracks the last kept node so a later due node
         // can be unlinked.
         if(due.time > this.now) {
            before = due;
         } else {
            if(before == null) {
               this.delayed = following;
            } else {
               before.next = following;
            }

            due.next = null;
            if(tail == null) {
               this.ready = due;
            } else {
               tail.next = due;
            }

            tail = due;
         }

         due = following;
      }

      TimerNode node = this.ready;
      TimerNode prev = null;

      while(node != null) {
         // Repeating events are not ticked; their time moves with the clock, so now minus time
         // stays constant across advances.
         if(node.event.repeat) {
            node.time += chunk;
            prev = node;
            node = node.next;
         } else {
            // Elapsed time split into whole 100-unit steps and a fraction: now 350 and time 100
            // give delta 250, steps 2, partial 0.5.
            int delta = this.now - node.time;
            if(delta < 0) {
               delta += Integer.MAX_VALUE;
            }

            int steps = delta / 100;
            float partial = (float)(delta % 100) / 100.0F;
            // True keeps the node; false unlinks it onto freeList and continues with its successor
            // while prev stays put.
            if(node.event.tick(steps, partial, this.owner)) {
               prev = node;
               node = node.next;
            } else if(prev == null) {
               this.ready = node.next;
               node.next = this.freeList;
               this.freeList = node;
               node = this.ready;
            } else {
               prev.next = node.next;
               node.next = this.freeList;
               this.freeList = node;
               node = prev.next;
            }
         }
      }

   }

   /**
    * Searches ready, then delayed, removing only the first node holding this exact event; an
    * absent event changes nothing.
    */
   public void cancel(Event e) {
      TimerNode prev = null;

      TimerNode node;
      for(node = this.ready; node != null; node = node.next) {
         if(node.event == e) {
            if(prev != null) {
               prev.next = node.next;
            } else {
               this.ready = node.next;
            }

            node.next = this.freeList;
            this.freeList = node;
            return;
         }

         prev = node;
      }

      prev = null;

      for(node = this.delayed; node != null; node = node.next) {
         if(node.event == e) {
            if(prev != null) {
               prev.next = node.next;
            } else {
               this.delayed = node.next;
            }

            node.next = this.freeList;
            this.freeList = node;
            return;
         }

         prev = node;
      }

   }
}

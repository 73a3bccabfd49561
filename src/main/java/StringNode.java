/**
 * Singly linked list node carrying one key/value string pair, both initially empty and unlinked.
 */
class StringNode {
   String key;
   String value;
   StringNode next;

   StringNode() {
      this.key = "";
      this.value = "";
      this.next = null;
   }
}

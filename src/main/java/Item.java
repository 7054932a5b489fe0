/**
 * Holds a name and an index, which are read through the static getters getName and getIndex.
 */
final class Item {
   private String name;
   private int index;

   public Item(Owner owner, String name, int index) {
      this.name = name;
      this.index = index;
   }

   static String getName(Item item) {
      return item.name;
   }

   static int getIndex(Item item) {
      return item.index;
   }
}

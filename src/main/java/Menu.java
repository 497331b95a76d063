/**
 * One titled list of entries with a cursor, linked to neighbours through next and previous;
 * updateItem overwrites the entry at the cursor.
 */
public class Menu {
   public Menu next, previous;
   public String title;
   public String[] text;
   
   public int cursor;
   
   public int type;
   public static final int MENU_ROOT = 0, MENU_SUB = 1, FORM = 2;
   
   public Menu(String title, String[] text, int type) {
      this.title = title;
      this.text = text;
      this.type = type;
   }
   
   public int length() {
      return text.length;
   }
   
   public void updateItem(String str) {
      text[cursor] = str;
   }
}

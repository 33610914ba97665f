/*
 * Keeps a list of labels and which one is selected, stacked in rows or spread across one row, and
 * turns key presses into moves or a choice. Callers set items and selected directly, call
 * handleKey, and repaint when it returns non-null.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu
{
  public String[] items;
  public byte selected;
  private boolean vertical;
  private short width;
  private Font font;

  public static Menu createVertical(short width, Font f)
  {
    return create(true, width, f);
  }

  public static Menu createHorizontal(short width, Font f)
  {
    return create(false, width, f);
  }

  private static Menu create(boolean vertical, short width, Font f)
  {
    Menu menu = new Menu();
    menu.vertical = vertical;
    menu.width = width;
    menu.font = f;
    return menu;
  }

  // "" after a move, the item itself on FIRE, else null
  public String handleKey(int key)
  {
    int step = 0;
    // Game actions UP/DOWN or LEFT/RIGHT, and keypad 2/8 or 4/6 as character codes, move the
    // selection; FIRE (8) picks the item.
    if (this.vertical ? ((key == 1) || (key == 50)) : ((key == 2) || (key == 52)))
      step = -1;
    else if (this.vertical ? ((key == 6) || (key == 56)) : ((key == 5) || (key == 54)))
      step = 1;
    else if (key == 8)
      return this.items[this.selected];
    int next = this.selected + step;
    // Movement stops at either end without wrapping, and a key with no meaning here also returns
    // null.
    if ((step == 0) || (next < 0) || (next >= this.items.length))
      return null;
    this.selected = (byte)next;
    return "";
  }

  public int height()
  {
    return this.vertical ? this.items.length * this.font.getHeight() : this.font.getHeight();
  }

  public void paint(Graphics g, int y)
  {
    g.setFont(this.font);
    for (int i = 0; i < this.items.length; i++) {
      int w = 8 + this.font.stringWidth(this.items[i]);
      // Horizontal items are centered in equal columns: width 240 with 3 items puts the centers at
      // 40, 120 and 200.
      int x = this.vertical ? (this.width - w) / 2 : this.width * (2 * i + 1) / (2 * this.items.length) - w / 2;
      int top = this.vertical ? y + i * this.font.getHeight() : y;
      if (i == this.selected) {
        GameMidlet.drawPanel(g, true, x, top, w, this.font.getHeight(), 8429823, 255, 0, 1, 0);
      }
      g.setColor(16777215);
      g.drawString(this.items[i], x + w / 2, top, 17);
    }
  }
}

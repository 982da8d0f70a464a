/*
 * Callbacks that a list widget calls to get each row's layout code, text, icon and data, and to
 * ask for a repaint.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ItemProvider
{
    void repaintItem(int x, int width, int height);

    int getItemLayout(int itemIndex);

    String getItemText(int itemIndex);

    Image getItemIcon(int itemIndex);

    Object getItemData(int itemIndex);
}

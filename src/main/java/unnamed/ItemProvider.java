package unnamed;

import javax.microedition.lcdui.Image;

public interface ItemProvider
{
    void repaintItem(int itemIndex, int content_y, int itemLayout);

    int getItemLayout(int itemIndex);

    String getItemText(int itemIndex);

    Image getItemIcon(int itemIndex);

    Object getItemData(int itemIndex);
}

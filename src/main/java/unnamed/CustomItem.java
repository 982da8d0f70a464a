package unnamed;

/**
 * Row of its own height in a ScrollWidget (layout bit 0x200); the widget only asks for its height.
 */
public interface CustomItem {
	/**
	 * Height in pixels of the row in the widget.
	 */
	int getHeight();
}

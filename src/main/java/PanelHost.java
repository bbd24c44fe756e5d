/**
 * Gives list items the current panel, panel switching, and a way to mark the active item.
 */
public interface PanelHost {

	// Текущий список
	ListPanel getPanel();

	void showPanel(ListPanel panel, boolean flag);

	void setActiveItem(ListItem item);
}

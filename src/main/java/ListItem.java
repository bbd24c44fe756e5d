/*
 * A list row: it says whether it can be selected, handles keys, and paints at a position.
 */
import javax.microedition.lcdui.Graphics;

/*
 * Пункт списка ListPanel
 */
public interface ListItem {

	boolean isSelectable();

	void handleKey(int keyCode);

	void paint(Graphics g, int yPos, int xPos);
}

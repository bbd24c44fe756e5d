/*
 * A list line that paints plain text, never selectable and ignoring keys. The font and screen
 * width are static, so they are shared by all instances and must be set before any paint or
 * getLineHeight, as font starts null. Text wider than the screen is cut short.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Шрифт и размер экрана списков; строка текста в списке
 */
public final class LayoutMetrics implements ListItem {

	private static Font font;
	private static int screenWidth;

	private String text;

	public LayoutMetrics(String text) {
		this.text = text;
	}

	public static void setFont(Font f) {
		font = f;
	}

	public static void setScreenSize(int width, int height) {
		// Height is accepted but not stored.
		screenWidth = width;
	}

	public static int getLineHeight() {
		return font.getHeight();
	}

	public boolean isSelectable() {
		return false;
	}

	public void handleKey(int keyCode) {
	}

	public void paint(Graphics g, int yPos, int xPos) {
		String line = text;
		// Drops one trailing character at a time until the line fits; if none fits, an empty
		// string is drawn.
		while (line.length() > 0 && xPos + font.stringWidth(line) > screenWidth) {
			line = line.substring(0, line.length() - 1);
		}
		g.setFont(font);
		g.drawString(line, xPos, yPos, Graphics.TOP | Graphics.LEFT);
	}
}

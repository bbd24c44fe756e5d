/*
 * Plays one of two roles chosen by constructor: built with a message id and host, run passes that
 * id to host.canvas.onTimer; built with a label, panel and PanelHost, it draws the label plus '>'
 * and opens its panel. resetState zeroes the public motion fields.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/*
 * 
 * Позиция меню
 * 
 */
public final class MenuItem extends TimerTask implements ListItem {

	private String label;
	private ListPanel panel;
	private Micro host;
	private PanelHost owner;
	private int messageId;

	public int x;
	public int y;
	public int vx;
	public int vy;
	public int angle;
	public int spin;
	public int torque;
	public int forceY;
	public int forceX;

	public void resetState() {
		this.x = 0;
		this.y = 0;
		this.vx = 0;
		this.vy = 0;
		this.spin = 0;
		this.angle = 0;
		this.torque = 0;
		this.forceY = 0;
		this.forceX = 0;
	}

	public MenuItem() {
		resetState();
	}

	public MenuItem(int messageId, Micro host) {
		this.host = host;
		this.messageId = messageId;
	}

	public void run() {
		host.canvas.onTimer(this.messageId);
	}

	public MenuItem(String label, ListPanel panel, PanelHost host) {
		this.label = (label + ">");
		this.panel = panel;
		owner = host;
	}

	public boolean isSelectable() {
		return true;
	}

	/**
	 * Keys 1 and 2 both mark this item active, link the panel back to the owner's current panel,
	 * and show it.
	 */
	public void handleKey(int keyCode) {
		switch (keyCode) {
		case 1:
			// fall through
		case 2:
			owner.setActiveItem(this);
			panel.setParent(owner.getPanel());
			owner.showPanel(panel, false);
			break;
		}
	}

	public void paint(Graphics g, int yPos, int xPos) {
		g.drawString(label, xPos, yPos, Graphics.TOP | Graphics.LEFT);
	}
}

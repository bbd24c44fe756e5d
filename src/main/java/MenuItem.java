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
	private int frames;

	public int idleTicks;
	public int holdTicks;
	public int pressCount;
	public int flashTicks;
	public int dragX;
	public int dragY;
	public int repeatCount;
	public int lastKey;
	public int focusIndex;

	public void resetState() {
		this.idleTicks = 0;
		this.holdTicks = 0;
		this.pressCount = 0;
		this.flashTicks = 0;
		this.dragY = 0;
		this.dragX = 0;
		this.repeatCount = 0;
		this.lastKey = 0;
		this.focusIndex = 0;
	}

	public MenuItem() {
		resetState();
	}

	public MenuItem(int frames, Micro host) {
		this.host = host;
		this.frames = frames;
	}

	public void run() {
		host.m_di.onTimer(this.frames);
	}

	public MenuItem(String label, ListPanel panel, PanelHost host) {
		this.label = (label + ">");
		this.panel = panel;
		owner = host;
	}

	public boolean isSelectable() {
		return true;
	}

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

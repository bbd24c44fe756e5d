/*
 * Draws the ride and the menu on a Canvas and turns key presses into car inputs or menu moves.
 * paint loads the car's saved state, shifts the screen centre by the car's camera translation and
 * lets the car draw itself through the primitives below. Those primitives use the Graphics and
 * centre stored by that paint, so they only work when called from within it. Held game actions are
 * kept as a bit set and handed to the car as throttle and lean only while Micro.menuShown is
 * false. A Timer clears the bottom message after its delay unless a newer message has replaced it.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Игровой экран: сцена, меню поверх неё, клавиши, часы гонки
 */
public final class Dimens extends Canvas implements CommandListener {

	// heights of the icons: 2 up arrow, 3 down arrow; 5 the least height of a text line
	public static int[] iconHeights = {0, 0, 5, 5, 0, 10};

	// race clock, in hundredths of a second
	public static int raceTime = 0;

	/**
	 * RGB for each segment kind, indexed by the kind passed to drawSegment, so kind must be 0, 1
	 * or 2.
	 */
	private static final int[][] SEGMENT_COLORS = {{60, 60, 60}, {0, 0, 160}, {160, 0, 0}};
	/**
	 * Bit flags ORed into keys, one per held direction.
	 */
	private static final int KEY_UP = 1;
	private static final int KEY_DOWN = 2;
	private static final int KEY_LEFT = 4;
	private static final int KEY_RIGHT = 8;

	public Image cursorFrames;
	public int cursorFrameWidth = 9;
	public int cursorFrameHeight = 9;

	private final Micro micro;
	private final Command backCommand = new Command("Back", Command.BACK, 1);
	private final Command exitCommand = new Command("Exit", Command.EXIT, 2);
	private final Command menuCommand = new Command("Menu", Command.SCREEN, 1);
	/**
	 * Runs the tasks that showMessage schedules to hide the message.
	 */
	private final Timer timer = new Timer();
	/**
	 * Set at the start of each paint; the drawing primitives write through it, so they only work
	 * during a paint.
	 */
	private Graphics graphics;
	/**
	 * Screen position of the world origin: the screen centre shifted by the car's camera
	 * translation, recomputed in each paint.
	 */
	private int centerX;
	private int centerY;
	/**
	 * Held directions as KEY_ bits; cleared when the menu opens.
	 */
	private int keys = 0;
	private boolean lookAhead = true;
	private String message = null;
	/**
	 * Bumped by each showMessage so that only the latest message's timer clears it.
	 */
	private int messageId = 0;

	public Dimens(Micro micro) {
		this.micro = micro;
		setCommandListener(this);
		// Bounds the car's horizontal amount by the shorter screen side.
		micro.car.setMaxHorizontalAmount(Math.min(getWidth(), getHeight()));

		// 31 frames of a pulsing marker, 6 to a row
		cursorFrames = Image.createImage(cursorFrameWidth * 6, cursorFrameHeight * 6);
		Graphics g = cursorFrames.getGraphics();
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, cursorFrameWidth * 6, cursorFrameHeight * 6);
		g.setColor(200, 0, 0);
		for (int f = 0; f < 31; f++) {
			// For a sine between -1.0 and 1.0 in 16.16, the size runs from 3 to 6 pixels; adding
			// 0x10000 first keeps the sum from going negative.
			int size = 3 + (FixedMath.sinFixed(f * 13284) + 0x10000) * 3 / 0x20000;
			// Frame f sits in column f % 6 and row f / 6, centred in its 9-pixel cell; frame 7 is
			// cell (1, 1), and a size of 5 starts 2 pixels into it.
			g.fillArc((f % 6) * cursorFrameWidth + (cursorFrameWidth - size) / 2,
					(f / 6) * cursorFrameHeight + (cursorFrameHeight - size) / 2, size, size, 0, 360);
		}
	}

	public static void tick() {
		// Two hundredths is 20 ms, the length of one step of Micro's loop.
		raceTime += 2;
	}

	public void showMenuCommands(boolean menu) {
		if (menu) {
			removeCommand(menuCommand);
			addCommand(backCommand);
			addCommand(exitCommand);
		} else {
			removeCommand(backCommand);
			removeCommand(exitCommand);
			addCommand(menuCommand);
		}
	}

	/**
	 * Example: a message at 0 ms for 3000 ms, then another at 1000 ms; the first task fires with
	 * id 1 while messageId is 2, so onTimer leaves the second message up.
	 */
	public void showMessage(String text, int millis) {
		message = text;
		messageId++;
		timer.schedule(new MenuItem(messageId, micro), millis);
		repaint();
	}

	public void onTimer(int id) {
		if (id == messageId) {
			message = null;
			repaint();
		}
	}

	protected void paint(Graphics g) {
		graphics = g;
		CarModel car = micro.car;
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;

		// The saved state has to be loaded before the translations are read.
		car.loadState();
		centerX -= car.getXTranslation();
		centerY += car.getYTranslation();
		// A screen pixel is a world unit >> 14, so this passes the left and right screen edges to
		// the car in world units.
		car.setControl(-centerX << 14, (getWidth() - centerX) << 14);
		car.draw(this);

		g.setColor(0, 0, 0);
		if (!Micro.menuShown) {
			g.drawRect(2, 2, getWidth() - 5, 4);
			// Speed is a 16.16 fraction, and the product is taken in long: a 240-pixel screen at
			// speed 0x8000 gives 235 * 0x8000 >> 16 = 117 filled pixels.
			g.fillRect(2, 2, (int) ((long) (getWidth() - 5) * car.getCarSpeed() >> 16), 4);
		}

		// Copied to a local because the timer thread may set message to null between the check and
		// the draw.
		String text = message;
		if (text != null) {
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.drawString(text, getWidth() / 2, getHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
		}

		// Painted last so the menu lies over the scene and the message.
		if (Micro.menuShown) {
			micro.menu.getPanel().paint(g);
		}
	}

	protected void keyPressed(int keyCode) {
		// In the menu, game actions go to the panel and the method returns, so no direction bit is
		// set; handleKey receives 1 for FIRE, 2 for RIGHT and 3 for LEFT.
		if (Micro.menuShown) {
			ListPanel panel = micro.menu.getPanel();
			switch (getGameAction(keyCode)) {
			case UP:
				panel.moveUp();
				break;
			case DOWN:
				panel.moveDown();
				break;
			case FIRE:
				panel.handleKey(1);
				break;
			case RIGHT:
				panel.handleKey(2);
				break;
			case LEFT:
				panel.handleKey(3);
				break;
			}
			repaint();
			return;
		}

		CarModel car = micro.car;
		// These keys act on the raw key code and return before setKey, so they never count as held
		// directions.
		switch (keyCode) {
		case KEY_NUM1:
			// Keys 1 and 3 each flip one bit of the car state, bit 2 and bit 1 respectively.
			car.setCarState(car.getCarState() ^ 2);
			return;
		case KEY_NUM3:
			car.setCarState(car.getCarState() ^ 1);
			return;
		case KEY_NUM7:
			Environment.showDebug = !Environment.showDebug;
			return;
		case KEY_NUM9:
			lookAhead = !lookAhead;
			car.enableHorizontal(lookAhead);
			return;
		case KEY_STAR:
			car.kick(true);
			return;
		case KEY_POUND:
			car.kick(false);
			return;
		}
		setKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		// Runs in the menu too, so a key released there still clears its bit.
		setKey(keyCode, false);
	}

	private void setKey(int keyCode, boolean down) {
		int key;
		// Non-direction actions return before keys changes.
		switch (getGameAction(keyCode)) {
		case UP:
			key = KEY_UP;
			break;
		case DOWN:
			key = KEY_DOWN;
			break;
		case LEFT:
			key = KEY_LEFT;
			break;
		case RIGHT:
			key = KEY_RIGHT;
			break;
		default:
			return;
		}
		keys = down ? keys | key : keys & ~key;
		if (!Micro.menuShown) {
			// UP wins over DOWN and RIGHT over LEFT: keys 7 (UP, DOWN and LEFT held) give throttle
			// 1 and lean -1.
			int throttle = (keys & KEY_UP) != 0 ? 1 : (keys & KEY_DOWN) != 0 ? -1 : 0;
			int lean = (keys & KEY_RIGHT) != 0 ? 1 : (keys & KEY_LEFT) != 0 ? -1 : 0;
			micro.car.updateInputs(throttle, lean);
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			micro.destroyApp(true);
			micro.notifyDestroyed();
		} else if (c == menuCommand) {
			// Drops car control and held keys so no direction stays on behind the menu.
			micro.car.noControl();
			keys = 0;
			micro.menu.showPanel(micro.menu.main, false);
		} else if (c == backCommand) {
			ListPanel parent = micro.menu.getPanel().getParent();
			if (parent != null) {
				micro.menu.showPanel(parent, false);
			} else if (!micro.car.isBusy()) {
				micro.closeMenu();
			}
		}
	}

	// ---- drawing primitives, world y up, screen y down ----

	public void setColor(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	public void clear() {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, getWidth(), getHeight());
	}

	// world units, 16.16
	public void drawLine(int x1, int y1, int x2, int y2) {
		// x << 2 >> 16 is x >> 14, so a world x of 0x10000 lands 4 pixels right of centre; screen
		// y runs down, hence the minus.
		graphics.drawLine(centerX + (x1 << 2 >> 16), centerY - (y1 << 2 >> 16),
				centerX + (x2 << 2 >> 16), centerY - (y2 << 2 >> 16));
	}

	// world pixels
	public void drawCircle(int x, int y, int d) {
		// d is a diameter; the arc's box starts at the centre minus d / 2.
		graphics.drawArc(centerX + x - d / 2, centerY - y - d / 2, d, d, 0, 360);
	}

	public void drawPoint(int x, int y) {
		graphics.fillRect(centerX + x - 1, centerY - y - 1, 2, 2);
	}

	public void drawWheel(int x, int y, int style) {
		// Same world-to-pixel scale as drawLine; style 0 draws 3 rings and other styles draw 2,
		// each ring 1 pixel smaller in radius.
		int r = CarModel.WHEEL_SIZE[0] << 2 >> 16;
		graphics.setColor(30, 30, 30);
		for (int i = style == 0 ? 3 : 2; i > 0; i--) {
			graphics.drawArc(centerX + x - r, centerY - y - r, 2 * r, 2 * r, 0, 360);
			r--;
		}
	}

	public void drawRotatedCircle(int x, int y, int r, int angle) {
		// A circle of radius r with a ray showing the angle.
		drawCircle(x, y, 2 * r);
		drawRay(x, y, angle, r);
	}

	// a line of the given length from (x, y) along angle
	private void drawRay(int x, int y, int angle, int length) {
		// cos and sin are 16.16, so multiplying by length and shifting >> 16 gives pixels; a
		// negative length points the other way.
		graphics.drawLine(centerX + x, centerY - y, centerX + x + (FixedMath.cosFixed(angle) * length >> 16),
				centerY - y - (FixedMath.sinFixed(angle) * length >> 16));
	}

	public void drawRearLimb(int x, int y, int angle) {
		drawStroke(x, y, angle);
	}

	public void drawFrontLimb(int x, int y, int angle) {
		drawStroke(x, y, angle);
	}

	private void drawStroke(int x, int y, int angle) {
		// Three rays 1 pixel apart in x, each running 4 pixels both ways from the point, make a
		// stroke 8 long and 3 wide.
		for (int i = -1; i <= 1; i++) {
			drawRay(x + i, y, angle, 4);
			drawRay(x + i, y, angle, -4);
		}
	}

	public void drawHead(int x, int y, int angle) {
		graphics.fillArc(centerX + x - 4, centerY - y - 4, 8, 8, 0, 360);
		// Leaves white as the current colour, so the next drawing must set its own.
		graphics.setColor(255, 255, 255);
		drawRay(x, y, angle, 4);
	}

	// world pixels, 16.16
	public void drawSegment(int x1, int y1, int x2, int y2, int kind) {
		// 0x10000 is full shade, the colour as listed.
		drawSegment(x1, y1, x2, y2, kind, 0x10000);
	}

	public void drawSegment(int x1, int y1, int x2, int y2, int kind, int shade) {
		int[] color = SEGMENT_COLORS[kind];
		// Each channel is scaled by shade: kind 1 at shade 0x8000 draws blue 80 instead of 160.
		graphics.setColor(color[0] * shade >> 16, color[1] * shade >> 16, color[2] * shade >> 16);
		// Draws kind + 1 lines, shifted right and down by i, so kind 0 is 1 pixel thick and kind 2
		// about 3.
		for (int i = 0; i <= kind; i++) {
			graphics.drawLine(centerX + (x1 >> 16) + i, centerY - (y1 >> 16), centerX + (x2 >> 16) + i, centerY - (y2 >> 16));
			graphics.drawLine(centerX + (x1 >> 16), centerY - (y1 >> 16) + i, centerX + (x2 >> 16), centerY - (y2 >> 16) + i);
		}
	}

	public void drawIcon(Graphics g, int icon, int x, int y) {
		int h = iconHeights[icon];
		// 2: up arrow, 3: down arrow
		int tip = icon == 2 ? y : y + h;
		int base = icon == 2 ? y + h : y;
		g.fillTriangle(x, base, x + h, tip, x + 2 * h, base);
	}
}

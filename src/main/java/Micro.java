/*
 * Runs the game as a MIDlet: startApp builds the car, canvas, store and menu once, then starts a
 * loop thread that steps the physics every 20 ms and repaints. menuShown is shared with the canvas
 * and the menu, and while it is true the car runs as a busy demo behind the menu. step turns the
 * car's state into messages, the crash delay and the score screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * Мидлет: запуск игры и цикл заезда
 */
public final class Micro extends MIDlet implements Runnable {

	// true while a menu is shown
	public static boolean menuShown = false;

	public Dimens canvas;
	public GameMenu menu;
	public CarModel car;
	public ScoreStore store;
	private Thread loop;
	private int league;
	private int crashTicks = 0;

	protected void startApp() {
		// A later startApp after a pause only starts a new loop thread.
		if (canvas == null) {
			car = new CarModel(new Environment());
			car.initializePhysics(0);
			canvas = new Dimens(this);
			store = new ScoreStore();
			store.open(0, 0);
			menu = new GameMenu(this);
			menu.showPanel(menu.main, false);
			car.freezeCar();
			Display.getDisplay(this).setCurrent(canvas);
		}
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp() {
		loop = null;
	}

	protected void destroyApp(boolean unconditional) {
		loop = null;
		store.close();
	}

	public void run() {
		// pauseApp and destroyApp end the loop by clearing loop.
		while (loop == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			step();
			canvas.repaint();
			// A step that took 7 ms sleeps 13, and the sleep is never below 1 ms.
			long wait = 20 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/* One physics step of 20 ms */
	void step() {
		if (menuShown && !car.isBusy()) {
			return;
		}
		int state = car.updatePhysics();
		car.saveState();

		if (car.isBusy()) {
			// the demo starts over when it crashes or finishes
			if (state != 0 && state != 4) {
				car.freezeCar();
			}
			return;
		}

		// 150 steps of 20 ms make the 3 s crash delay before the bike restarts.
		if (crashTicks > 0) {
			crashTicks--;
			if (crashTicks == 0) {
				car.createPhysics();
				Dimens.raceTime = 0;
			}
			return;
		}

		switch (state) {
		case 4:
			Dimens.raceTime = 0;
			break;
		case 3:
		case 5:
			canvas.showMessage("Crashed", 3000);
			crashTicks = 150;
			break;
		case 1:
		case 2:
			canvas.showMessage(car.m_bFrontWheelDown ? "Finished" : "Wheelie!", 3000);
			// Read before freezeCar and showScore run.
			int time = Dimens.raceTime;
			car.freezeCar();
			menu.showScore(league, time);
			break;
		}
	}

	void startRide(int league) {
		synchronized (car) {
			this.league = league;
			car.updatePhysics(league);
			car.unfreezeCar();
			crashTicks = 0;
			Dimens.raceTime = 0;
		}
		closeMenu();
	}

	void closeMenu() {
		menuShown = false;
		canvas.showMenuCommands(false);
		canvas.repaint();
	}
}

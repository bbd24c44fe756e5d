/*
 * Runs whole rides in the headless emulator, calling step directly. It covers the start screen
 * over the demo, a held-throttle ride from the menu through the clock into the score table, and
 * the 150-step crash restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MicroTest {

	private Micro micro;

	@Before
	public void start() throws InterruptedException {
		micro = Emulator.start();
	}

	@Test
	public void startsWithTheMainMenuOverTheDemo() {
		assertTrue(micro.canvas.isShown());
		assertTrue(Micro.menuShown);
		assertSame(micro.menu.main, micro.menu.getPanel());
		// At start the car runs as the busy demo behind the main menu.
		assertTrue(micro.car.isBusy());
	}

	@Test
	public void rideFromTheMenuRunsItsClockFromTheStartLineIntoTheTable() {
		Emulator.press(micro, Canvas.FIRE); // Play
		Emulator.press(micro, Canvas.FIRE); // 100cc
		assertFalse(Micro.menuShown);
		assertFalse(micro.car.isBusy());

		micro.canvas.keyPressed(micro.canvas.getKeyCode(Canvas.UP));
		for (int i = 0; i < 10; i++) {
			micro.step();
		}
		// Ten steps from the line leave the clock at zero.
		assertEquals(0, Dimens.raceTime);

		int steps = 10;
		while (!Micro.menuShown && steps < 1000) {
			micro.step();
			steps++;
		}
		int time = Dimens.raceTime;
		// The clock advances at most 2 hundredths a step, so it stays under twice the steps taken
		// after the first ten.
		assertTrue("time " + time + " in " + steps + " steps", time > 0 && time < 2 * (steps - 10));
		assertNotNull(micro.menu.getPanel().getNameChars());

		// Three FIRE presses accept AAA and leave the entry, which stores the time.
		for (int i = 0; i < 3; i++) {
			Emulator.press(micro, Canvas.FIRE);
		}
		assertNull(micro.menu.getPanel().getNameChars());
		assertSame(micro.menu.main, micro.menu.getPanel().getParent());
		// Minutes, seconds and hundredths: 6543 would read 01:05.43.
		assertEquals(String.format("AAA  %02d:%02d.%02d", time / 6000, time / 100 % 60, time % 100),
				micro.store.getScoreLabels(0)[0]);
		// After the score, the demo runs again.
		assertTrue(micro.car.isBusy());
	}

	@Test
	public void crashPutsTheBikeBackAtTheStartAfterThreeSeconds() {
		Emulator.press(micro, Canvas.FIRE);
		Emulator.press(micro, Canvas.FIRE);
		int up = micro.canvas.getKeyCode(Canvas.UP);
		int left = micro.canvas.getKeyCode(Canvas.LEFT);
		micro.canvas.keyPressed(up);
		micro.canvas.keyPressed(left);
		// 120 steps with UP and LEFT held end in a crash while the bike is still moving.
		for (int i = 0; i < 120; i++) {
			micro.step();
		}
		micro.canvas.keyReleased(left);
		micro.canvas.keyReleased(up);
		micro.car.loadState();
		assertTrue(micro.car.getCarSpeed() > 0);

		// 150 steps wait out crashTicks, after which the bike is back at rest with the clock at
		// zero and no menu.
		for (int i = 0; i < 150; i++) {
			micro.step();
		}
		micro.car.loadState();
		assertEquals(0, micro.car.getCarSpeed());
		assertEquals(0, Dimens.raceTime);
		assertFalse(Micro.menuShown);
	}
}

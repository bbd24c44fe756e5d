/*
 * Checks the canvas against a real ride in the headless emulator: a painted frame, the
 * key-to-input mapping, and the fixed-point angle behind the limbs. Each test starts from Play and
 * the 100cc league.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class DimensTest {

	private Micro micro;

	@Before
	public void startRide() throws InterruptedException {
		micro = Emulator.start();
		Emulator.press(micro, Canvas.FIRE); // Play
		Emulator.press(micro, Canvas.FIRE); // 100cc
	}

	@Test
	public void rideFrameShowsTheBikeAndTheTrackWhereTheCameraPutsThem() {
		int width = micro.canvas.getWidth();
		int height = micro.canvas.getHeight();
		// Turns the look-ahead off, as key 9 does.
		micro.car.enableHorizontal(false);
		micro.step();
		// the host's own repaints first, so that no paint of theirs runs beside this one
		micro.canvas.serviceRepaints();
		Image frame = Image.createImage(width, height);
		// Paints straight into an offscreen image so its pixels can be read back.
		micro.canvas.paint(frame.getGraphics());

		// the camera centres the frame of the bike, 7 pixels above the flat start (y 0)
		assertEquals(0x007800, rgb(frame, width / 2 - 40, height / 2 + 7));
		assertEquals(0xFFFFFF, rgb(frame, width / 2 - 40, height / 2 - 7));
		int bike = 0;
		// Counts non-white pixels in a 43 by 35 window above the start line.
		for (int x = width / 2 - 21; x <= width / 2 + 21; x++) {
			for (int y = height / 2 - 28; y < height / 2 + 7; y++) {
				if (rgb(frame, x, y) != 0xFFFFFF) {
					bike++;
				}
			}
		}
		assertTrue("bike pixels: " + bike, bike > 150);
	}

	@Test
	public void heldKeysReachTheCarAsItsInputs() {
		micro.canvas.keyPressed(micro.canvas.getKeyCode(Canvas.UP));
		micro.canvas.keyPressed(micro.canvas.getKeyCode(Canvas.LEFT));
		for (int i = 0; i < 60; i++) {
			micro.step();
		}

		// Sixty steps with UP and LEFT held match a fresh car fed throttle 1 and lean -1, and
		// differ from one fed lean 1.
		assertEquals(ride(1, -1), state(micro.car));
		assertNotEquals(ride(1, 1), state(micro.car));
	}

	@Test
	public void limbAnglesAtFortyFiveDegreesAreAQuarterPi() {
		// 51472 is pi / 4 in 16.16; the third quadrant gives -3 times it, within 1.
		assertEquals(51472, FixedMath.atan2Fixed(0x10000, 0x10000));
		assertEquals(-3 * 51472, FixedMath.atan2Fixed(-0x10000, -0x10000), 1);
	}

	/**
	 * Reference run without the canvas: the same inputs and 60 steps applied straight to the car.
	 */
	private static String ride(int throttle, int lean) {
		CarModel car = new CarModel(new Environment());
		car.initializePhysics(0);
		car.updateInputs(throttle, lean);
		for (int i = 0; i < 60; i++) {
			car.updatePhysics();
			car.saveState();
		}
		return state(car);
	}

	private static String state(CarModel car) {
		car.loadState();
		car.enableHorizontal(false);
		// Speed and camera translation together stand for the ride's state.
		return car.getCarSpeed() + " " + car.getXTranslation() + " " + car.getYTranslation();
	}

	private static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// Drops the alpha byte.
		return pixel[0] & 0xFFFFFF;
	}
}

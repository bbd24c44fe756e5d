/*
 * Tests the physics and the ground without a display. Holding the throttle finishes league 0 in
 * under 1000 steps without a crash, and setting the league a second time changes nothing. collide
 * reports a wheel above, touching or inside flat ground.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnvironmentTest {

	@Test
	public void bikeFinishesLeagueZeroWithThrottleHeld() {
		CarModel car = new CarModel(new Environment());
		car.initializePhysics(0);
		car.updateInputs(1, 0);
		car.loadState();
		assertEquals(0, car.getCarSpeed());

		int state = 0;
		int steps = 0;
		// Stops on state 1 or 2, the finish; states 3 and 5 fail the test as crashes.
		while (steps < 1000 && state != 1 && state != 2) {
			state = car.updatePhysics();
			assertTrue("crashed at step " + steps, state != 3 && state != 5);
			steps++;
		}
		assertTrue("finished in " + steps + " steps", state == 1 || state == 2);
		// a step on, the front wheel is past the finish line
		car.updatePhysics();
		car.saveState();
		car.loadState();
		// After the finish the speed reads 0x10000, the full 16.16 bar.
		assertEquals(0x10000, car.getCarSpeed());
	}

	@Test
	public void initializePhysicsSetsTheLeagueItIsGiven() {
		assertEquals(progressWithThrottleHeld(false), progressWithThrottleHeld(true));
	}

	private static int progressWithThrottleHeld(boolean leagueSetAgain) {
		CarModel car = new CarModel(new Environment());
		car.initializePhysics(0);
		if (leagueSetAgain) {
			// Setting league 0 a second time must leave 300 steps of the ride unchanged.
			car.updatePhysics(0);
		}
		car.updateInputs(1, 0);
		for (int i = 0; i < 300; i++) {
			car.updatePhysics();
		}
		car.saveState();
		car.loadState();
		return car.getCarSpeed();
	}

	@Test
	public void collideTellsAboveOnAndInTheGround() {
		Environment world = new Environment();
		world.prepareCollision(-5 << 16, 5 << 16, 0);
		MenuItem wheel = new MenuItem();
		wheel.vy = -0x10000;

		wheel.y = 5 << 16;
		// collide returns 2 above the ground, 1 at a height of WHEEL_SIZE[0] with the normal
		// straight up, and 0 when sunk in.
		assertEquals(2, world.collide(wheel, 0));

		wheel.y = CarModel.WHEEL_SIZE[0];
		assertEquals(1, world.collide(wheel, 0));
		assertEquals(0, world.normalX);
		assertEquals(0x10000, world.normalY);

		wheel.y = CarModel.WHEEL_SIZE[0] / 2;
		assertEquals(0, world.collide(wheel, 0));
		assertEquals(0x10000, world.normalY);

		// moving out of the ground
		wheel.vy = 0x10000;
		// Moving upward counts as free even while inside the ground.
		assertEquals(2, world.collide(wheel, 0));
	}
}

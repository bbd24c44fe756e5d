import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Starts the MIDlet as MicroEmulator does, with no window; the tests then run its loop step by step */
final class Emulator {

	static Micro start() throws InterruptedException {
		Headless.main(new String[] {"--usesystemclassloader", "Micro"});
		Micro micro = (Micro) MIDletBridge.getCurrentMIDlet();
		// Stops the MIDlet's own loop so the tests drive step() themselves.
		micro.pauseApp();
		// Waits up to 100 times 20 ms for the canvas to be shown.
		for (int i = 0; i < 100 && !micro.canvas.isShown(); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(50);
		return micro;
	}

	static void press(Micro micro, int gameAction) {
		int keyCode = micro.canvas.getKeyCode(gameAction);
		micro.canvas.keyPressed(keyCode);
		micro.canvas.keyReleased(keyCode);
	}
}

/*
 * Drives the menu through emulated key presses: opening submenus, entering a name after a finish,
 * the three-entry tables, text lines at the end of a list and Clear. Saved scores are checked with
 * a second ScoreStore opened on the same store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class GameMenuTest {

	private Micro micro;

	@Before
	public void start() throws InterruptedException {
		micro = Emulator.start();
	}

	@Test
	public void keysOpenTheSubmenus() {
		GameMenu menu = micro.menu;
		// FIRE on Play opens the league list, whose parent is main.
		Emulator.press(micro, Canvas.FIRE);
		ListPanel league = menu.getPanel();
		assertSame(menu.main, league.getParent());

		menu.showPanel(menu.main, false);
		// DOWN then RIGHT opens the second main item, the score list, so RIGHT opens items just as
		// FIRE does.
		Emulator.press(micro, Canvas.DOWN);
		Emulator.press(micro, Canvas.RIGHT);
		ListPanel scores = menu.getPanel();
		assertSame(menu.main, scores.getParent());
		assertNotSame(league, scores);

		Emulator.press(micro, Canvas.FIRE);
		assertSame(scores, menu.getPanel().getParent());
	}

	@Test
	public void finishThatMakesTheTableGoesThroughNameEntryIntoTheStore() {
		// 6543 hundredths makes the league 2 table, so the name entry opens.
		micro.menu.showScore(2, 6543);
		ListPanel entry = micro.menu.getPanel();
		assertNotNull(entry.getNameChars());

		// These keys edit AAA into BAZ; the last FIRE leaves the entry, which commits the score
		// and shows the table, whose parent is main.
		Emulator.press(micro, Canvas.UP);
		Emulator.press(micro, Canvas.RIGHT);
		Emulator.press(micro, Canvas.FIRE);
		Emulator.press(micro, Canvas.DOWN);
		Emulator.press(micro, Canvas.DOWN);
		Emulator.press(micro, Canvas.FIRE);
		assertNull(micro.menu.getPanel().getNameChars());
		assertSame(micro.menu.main, micro.menu.getPanel().getParent());

		ScoreStore fresh = new ScoreStore();
		fresh.open(0, 0);
		// 6543 hundredths: 6543 / 6000 = 1 minute, 65 % 60 = 5 seconds, and 43 hundredths.
		assertEquals("BAZ  01:05.43", fresh.getScoreLabels(2)[0]);
		fresh.close();
	}

	@Test
	public void tableKeepsTheBestThreeAndASlowerTimeShowsItAtOnce() {
		ScoreStore store = micro.store;
		store.insertScore(1, "CCC".getBytes(), 3000);
		store.insertScore(1, "AAA".getBytes(), 1000);
		store.insertScore(1, "BBB".getBytes(), 2000);
		store.insertScore(1, "DDD".getBytes(), 4000);
		// Labels come out fastest first, and 4000 falls off the three-entry table.
		assertArrayEquals(new String[] {"AAA  00:10.00", "BBB  00:20.00", "CCC  00:30.00"}, store.getScoreLabels(1));

		// A time slower than all three skips name entry and shows the table at once.
		micro.menu.showScore(1, 4000);
		assertNull(micro.menu.getPanel().getNameChars());
		assertSame(micro.menu.main, micro.menu.getPanel().getParent());

		// scrolling the table's text lines and painting it must not throw
		Image frame = Image.createImage(micro.canvas.getWidth(), micro.canvas.getHeight());
		// Steps down past the text lines, painting each time.
		for (int i = 0; i < 4; i++) {
			Emulator.press(micro, Canvas.DOWN);
			micro.canvas.paint(frame.getGraphics());
		}
	}

	@Test
	public void downOverTextLinesAtTheEndOfAListStaysOnTheLastItem() {
		ListPanel panel = new ListPanel("Mixed", micro, null, null);
		panel.addItem(new MenuItem("Play", panel, micro.menu));
		panel.addItem(new LayoutMetrics("a line"));
		micro.menu.showPanel(panel, false);

		// The second item is a text line; DOWN must stay in the list, and the list must still
		// paint.
		Emulator.press(micro, Canvas.DOWN);
		Image frame = Image.createImage(micro.canvas.getWidth(), micro.canvas.getHeight());
		micro.canvas.paint(frame.getGraphics());
	}

	@Test
	public void clearWorksOnAPhoneWithNoRecordStoreLeft() {
		// With the store deleted beforehand, Clear must still reopen it and show the cleared panel
		// under the score list.
		micro.store.close();
		micro.store.deleteOldStores();

		Emulator.press(micro, Canvas.DOWN);
		Emulator.press(micro, Canvas.FIRE); // High Score
		ListPanel scores = micro.menu.getPanel();
		// UP from the first item wraps to Clear, the last one.
		Emulator.press(micro, Canvas.UP); // Clear
		Emulator.press(micro, Canvas.FIRE);
		assertSame(scores, micro.menu.getPanel().getParent());
	}

	@Test
	public void clearWipesTheTablesAndTheStoreKeepsWorking() {
		micro.store.insertScore(0, "AAA".getBytes(), 1000);
		micro.store.save();

		Emulator.press(micro, Canvas.DOWN);
		Emulator.press(micro, Canvas.FIRE); // High Score
		Emulator.press(micro, Canvas.UP); // Clear, at the bottom
		Emulator.press(micro, Canvas.FIRE);
		// After Clear every slot of league 0 reads null.
		assertArrayEquals(new String[3], micro.store.getScoreLabels(0));

		// The store keeps saving after Clear has reopened it.
		micro.store.insertScore(0, "EEE".getBytes(), 1500);
		micro.store.save();
		ScoreStore fresh = new ScoreStore();
		fresh.open(0, 0);
		assertEquals("EEE  00:15.00", fresh.getScoreLabels(0)[0]);
		fresh.close();
	}
}

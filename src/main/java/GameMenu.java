/*
 * Меню игры: главное, лиги, таблицы рекордов, ввод имени
 */
public final class GameMenu implements PanelHost {

	/**
	 * Index i is the league number given to startRide and to the store, and the index of
	 * tables[i].
	 */
	private static final String[] LEAGUES = {"100cc", "175cc", "220cc", "325cc"};

	public final ListPanel main;
	private final Micro micro;
	// the target of the league items: showing it starts a ride
	private final ListPanel ride;
	private final ListPanel cleared;
	/**
	 * One table per league, refilled from the store each time it is shown.
	 */
	private final ListPanel[] tables = new ListPanel[4];
	private final ListItem[] leagueItems = new ListItem[4];
	private ListPanel shown;
	/**
	 * The item set through setActiveItem; showPanel compares it with leagueItems to pick the
	 * league to ride.
	 */
	private ListItem active;
	/**
	 * Non-null from showScore until the next showPanel, which commits the entered name.
	 */
	private ListPanel nameEntry;
	private int entryLeague;
	private int entryTime;

	public GameMenu(Micro micro) {
		this.micro = micro;
		main = new ListPanel("Main", micro, null, null);
		ListPanel league = new ListPanel("League", micro, main, null);
		ListPanel scores = new ListPanel("High Score", micro, main, null);
		ride = new ListPanel("", micro, league, null);
		cleared = new ListPanel("Cleared", micro, scores, null);

		main.addItem(new MenuItem("Play", league, this));
		main.addItem(new MenuItem("High Score", scores, this));
		for (int i = 0; i < 4; i++) {
			leagueItems[i] = new MenuItem(LEAGUES[i], ride, this);
			league.addItem(leagueItems[i]);
			tables[i] = new ListPanel(LEAGUES[i], micro, scores, null);
			scores.addItem(new MenuItem(LEAGUES[i], tables[i], this));
		}
		scores.addItem(new MenuItem("Clear", cleared, this));
		shown = main;
	}

	public ListPanel getPanel() {
		return shown;
	}

	public void setActiveItem(ListItem item) {
		active = item;
	}

	public void showPanel(ListPanel panel, boolean flag) {
		// The ride panel is never shown: this starts the ride for the active league item and
		// returns, leaving shown unchanged; if no league item is active, nothing happens.
		if (panel == ride) {
			for (int i = 0; i < 4; i++) {
				if (active == leagueItems[i]) {
					micro.startRide(i);
				}
			}
			return;
		}

		// Any move away from the entry panel stores and saves its name with the finish time.
		if (nameEntry != null && shown == nameEntry) {
			micro.store.insertScore(entryLeague, nameEntry.getNameChars(), entryTime);
			micro.store.save();
			nameEntry = null;
		}

		if (panel == cleared) {
			// Clear closes the store, deletes it and opens it again, so the tables start empty.
			micro.store.close();
			micro.store.deleteOldStores();
			micro.store.open(0, 0);
		}

		for (int i = 0; i < 4; i++) {
			if (panel == tables[i]) {
				panel.clear();
				String[] labels = micro.store.getScoreLabels(i);
				for (int j = 0; j < labels.length; j++) {
					// Empty slots come back as null and are skipped.
					if (labels[j] != null) {
						panel.addItem(new LayoutMetrics(labels[j]));
					}
				}
			}
		}

		shown = panel;
		Micro.menuShown = true;
		panel.selectFirst();
		micro.canvas.showMenuCommands(true);
		micro.canvas.repaint();
	}

	/* After a finish: the name entry when the time makes the league's table, else the table */
	public void showScore(int league, int time) {
		// Back from the table then goes to the main menu rather than to the score list.
		tables[league].setParent(main);
		// A slot below 3 means the time makes the three-entry table; the name starts as AAA.
		if (micro.store.findSlot(league, time) < 3) {
			nameEntry = new ListPanel("Enter Name", micro, tables[league], "AAA".getBytes());
			entryLeague = league;
			entryTime = time;
			showPanel(nameEntry, false);
		} else {
			showPanel(tables[league], false);
		}
	}
}

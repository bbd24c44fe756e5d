/*
 * Трасса: ломаная слева направо, в единицах мира (16.16, y вверх)
 */
public final class Environment {

	// x, y of each point, in whole units: a flat start, hills, a jump, a flat finish
	private static final int[] TRACK = {
			-40, 12, -25, 0, 20, 0, 35, 4, 45, 4, 60, 0, 70, 0, 90, 7, 100, 7,
			120, 1, 130, 1, 142, 4, 146, -2, 175, -2, 190, 0, 240, 0, 260, 10 };

	/**
	 * Start position in whole units; getStartX shifts it to 16.16.
	 */
	private static final int START_X = 0;
	/**
	 * Start and finish x in 16.16; getDistance maps the span between them onto 0..0x10000.
	 */
	private static final int START_LINE = 10 << 16;
	private static final int FINISH_LINE = 225 << 16;
	// contact band around a body's radius
	private static final int BAND = 0x4CCC;

	public static boolean showDebug = false;

	/**
	 * Written by collide: one segment's unit normal on deep contact, or the unnormalized sum of
	 * touched segments' normals on band contact.
	 */
	public int normalX;
	public int normalY;
	public final View view = new View();

	private final int count;
	private final int[] px;
	private final int[] py;
	private final int[] nx;
	private final int[] ny;
	/**
	 * Inclusive range of segment indices collide scans, set by prepareCollision; the constructor
	 * starts with every segment.
	 */
	private int first;
	private int last;
	/**
	 * X window for draw and the reach for drawDebug, set by applyControl.
	 */
	private int drawMinX;
	private int drawMaxX;

	/* Участок трассы под мотоциклом */
	public static final class View {
		public int from;
		public int to;

		public void setRange(int from, int to) {
			this.from = from;
			this.to = to;
		}
	}

	public Environment() {
		// Points come in x,y pairs, so there are count-1 segments and as many normals.
		count = TRACK.length / 2;
		px = new int[count];
		py = new int[count];
		nx = new int[count - 1];
		ny = new int[count - 1];
		for (int i = 0; i < count; i++) {
			px[i] = TRACK[2 * i] << 16;
			py[i] = TRACK[2 * i + 1] << 16;
		}
		for (int i = 0; i < count - 1; i++) {
			double dx = TRACK[2 * i + 2] - TRACK[2 * i];
			double dy = TRACK[2 * i + 3] - TRACK[2 * i + 1];
			// Length is never zero because x strictly rises; a flat segment with dx 15 and dy 0
			// gives normal (0, 0x10000), straight up.
			double length = Math.sqrt(dx * dx + dy * dy);
			// unit normal, out of the ground
			nx[i] = (int) (-dy / length * 0x10000);
			ny[i] = (int) (dx / length * 0x10000);
		}
		first = 0;
		last = count - 2;
		drawMinX = px[0];
		drawMaxX = px[count - 1];
	}

	public int getStartX() {
		return START_X << 16;
	}

	public int getStartY() {
		// Wheel radius plus 0x2000 (an eighth of a unit) above the ground at the start, so the
		// wheel begins just clear of it.
		return groundY(START_X << 16) + CarModel.WHEEL_SIZE[0] + 0x2000;
	}

	public int getMinX() {
		return START_LINE;
	}

	public int getMaxX() {
		return FINISH_LINE;
	}

	public int getDistance(int x) {
		if (x <= START_LINE) {
			return 0;
		}
		if (x >= FINISH_LINE) {
			return 0x10000;
		}
		// The shift is done in long because (215 << 16) << 16 overflows int; x at 117.5 units
		// gives 107.5 / 215, so 0x8000.
		return (int) (((long) (x - START_LINE) << 16) / (FINISH_LINE - START_LINE));
	}

	private int groundY(int x) {
		for (int i = 0; i < count - 1; i++) {
			// Linear interpolation on the first segment whose end reaches x; x left of the track
			// extends the first segment, x right of it returns the last y.
			if (x <= px[i + 1]) {
				return py[i] + (int) ((long) (py[i + 1] - py[i]) * (x - px[i]) / (px[i + 1] - px[i]));
			}
		}
		return py[count - 1];
	}

	public void prepareCollision(int minX, int maxX, int y) {
		first = 0;
		// first is the first segment ending at or past minX; last grows while the next segment
		// starts within maxX; both stop at count-2.
		while (first < count - 2 && px[first + 1] < minX) {
			first++;
		}
		last = first;
		while (last < count - 2 && px[last + 1] <= maxX) {
			last++;
		}
		view.setRange(minX, maxX);
	}

	public int collide(MenuItem p, int kind) {
		int radius = CarModel.WHEEL_SIZE[kind];
		int sumX = 0;
		int sumY = 0;
		boolean touching = false;

		for (int i = first; i <= last; i++) {
			int dx = px[i + 1] - px[i];
			int dy = py[i + 1] - py[i];
			int rx = p.x - px[i];
			int ry = p.y - py[i];
			long along = (long) rx * dx + (long) ry * dy;
			int distance;
			// Projects the point on the segment: before the start or past the squared length, the
			// distance to that end point; otherwise the signed height along the normal, negative
			// below ground.
			if (along <= 0) {
				distance = length(rx, ry);
			} else if (along >= (long) dx * dx + (long) dy * dy) {
				distance = length(p.x - px[i + 1], p.y - py[i + 1]);
			} else {
				distance = (int) (((long) rx * nx[i] + (long) ry * ny[i]) >> 16);
			}

			// Skips segments out of reach and those the point is not moving into.
			if (distance > radius + BAND || (long) p.vx * nx[i] + (long) p.vy * ny[i] >= 0) {
				continue;
			}
			// Deep contact returns 0 at once with that segment's normal; band contact adds up
			// normals for 1; no contact gives 2.
			if (distance < radius - BAND) {
				normalX = nx[i];
				normalY = ny[i];
				return 0;
			}
			sumX += nx[i];
			sumY += ny[i];
			touching = true;
		}

		if (!touching) {
			return 2;
		}
		normalX = sumX;
		normalY = sumY;
		return 1;
	}

	private static int length(int x, int y) {
		// Done in double so the squares cannot overflow int.
		return (int) Math.sqrt((double) x * x + (double) y * y);
	}

	public void applyControl(int minX, int maxX) {
		drawMinX = minX;
		drawMaxX = maxX;
	}

	public void draw(Dimens g) {
		g.setColor(0, 120, 0);
		for (int i = 0; i < count - 1; i++) {
			// Only segments overlapping the draw window; the second line sits a quarter unit
			// below.
			if (px[i + 1] >= drawMinX && px[i] <= drawMaxX) {
				g.drawLine(px[i], py[i], px[i + 1], py[i + 1]);
				g.drawLine(px[i], py[i] - 0x4000, px[i + 1], py[i + 1] - 0x4000);
			}
		}

		g.setColor(0, 0, 200);
		g.drawLine(START_LINE, groundY(START_LINE), START_LINE, groundY(START_LINE) + (8 << 16));
		g.setColor(200, 0, 0);
		g.drawLine(FINISH_LINE, groundY(FINISH_LINE), FINISH_LINE, groundY(FINISH_LINE) + (8 << 16));

		// the stretch under the bike, darker
		g.setColor(0, 50, 0);
		for (int i = 0; i < count - 1; i++) {
			// Each segment is clipped to the view range before the darker lines are drawn.
			int from = px[i] > view.from ? px[i] : view.from;
			int to = px[i + 1] < view.to ? px[i + 1] : view.to;
			if (from < to) {
				g.drawLine(from, groundY(from) - 0x4000, to, groundY(to) - 0x4000);
				g.drawLine(from, groundY(from) - 0x8000, to, groundY(to) - 0x8000);
			}
		}
	}

	public void drawDebug(Dimens g, int x, int y) {
		int reach = drawMaxX - drawMinX;
		g.setColor(255, 0, 255);
		for (int i = 0; i < count - 1; i++) {
			// Halving before adding keeps the midpoint from overflowing int; the normal is drawn
			// at twice its length.
			int midX = (px[i] >> 1) + (px[i + 1] >> 1);
			int midY = (py[i] >> 1) + (py[i + 1] >> 1);
			if (midX > x - reach && midX < x + reach) {
				g.drawLine(midX, midY, midX + (nx[i] << 1), midY + (ny[i] << 1));
			}
		}
	}
}

/*
 * Одно тело мотоцикла: рама, колёса, конечности, голова
 */
public final class Segment {

	// 0, 1: current and next state, 2 to 4: integration, 5: saved for drawing
	public MenuItem[] points = new MenuItem[6];
	// radius
	public int scale;
	// index into CarModel.WHEEL_SIZE
	public int kind;
	// inverse mass
	public int length;
	// spin gain
	public int tilt;

	public Segment() {
		for (int i = 0; i < points.length; i++) {
			points[i] = new MenuItem();
		}
	}

	public void reset() {
		for (int i = 0; i < points.length; i++) {
			points[i].resetState();
		}
		scale = 0;
		kind = 0;
		length = 0;
		tilt = 0;
	}
}

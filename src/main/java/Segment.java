/*
 * Одно тело мотоцикла: рама, колёса, конечности, голова
 */
public final class Segment {

	// 0, 1: current and next state, 2 to 4: integration, 5: saved for drawing
	public MenuItem[] points = new MenuItem[6];
	public int radius;
	// index into CarModel.WHEEL_SIZE
	public int kind;
	public int inverseMass;
	public int spinGain;

	/**
	 * All six points are made once. reset clears them in place.
	 */
	public Segment() {
		for (int i = 0; i < points.length; i++) {
			points[i] = new MenuItem();
		}
	}

	public void reset() {
		for (int i = 0; i < points.length; i++) {
			points[i].resetState();
		}
		radius = 0;
		kind = 0;
		inverseMass = 0;
		spinGain = 0;
	}
}

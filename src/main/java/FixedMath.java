/*
 * Арифметика с фиксированной точкой 16.16
 */
public final class FixedMath {
    /**
     * Radians in 16.16 form, where ONE (65536) is 1.0; sinFixed folds each angle into -PI..PI
     * using these.
     */
    private static int HALF_PI = 102944;
    private static int TWO_PI = 411775;
    private static int PI = 205887;
    private static int ONE = 65536;
    /**
     * Both tables hold 64 samples over one quadrant; tableScale is 64.0 in 16.16, so multiplying a
     * quadrant fraction by it leaves the table index in the integer part.
     */
    private static int tableStep = 64;
    private static int tableScale = 64 << 16;
    private static int[] sinTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457, 65516};
    private static int[] atanTable = {0, 1023, 2047, 3069, 4090, 5109, 6126, 7139, 8149, 9155, 10157, 11155, 12146, 13133, 14113, 15087, 16054, 17015, 17967, 18912, 19849, 20778, 21698, 22610, 23512, 24405, 25289, 26163, 27027, 27882, 28726, 29561, 30385, 31199, 32003, 32796, 33579, 34352, 35114, 35866, 36608, 37339, 38060, 38771, 39471, 40161, 40841, 41512, 42172, 42822, 43463, 44094, 44716, 45328, 45931, 46524, 47109, 47684, 48251, 48809, 49358, 49899, 50431, 50955};

    /**
     * The long product keeps the high bits before the 16 fraction bits are dropped; results
     * outside the int range wrap on the cast.
     */
    private static int mulFixed(int x, int y) {
        return (int) ((long) x * y >> 16);
    }

    /**
     * Computes x*65536/y in long arithmetic; y of zero throws ArithmeticException.
     */
    private static int divFixed(int x, int y) {
        return (int) (((long) x << 32) / y >> 16);
    }

    /**
     * Reduces the angle into (-PI, PI), mirrors it into [-HALF_PI, HALF_PI], then looks up index
     * |angle|*64/HALF_PI and restores the sign; e.g. 51472 (HALF_PI/2) gives 51472*64/102944 = 32.
     */
    public static int sinFixed(int angle) {
        while (angle >= PI) angle -= TWO_PI;
        while (angle <= -PI) angle += TWO_PI;
        
        if (angle >= HALF_PI) angle = PI - angle;
        if (angle <= -HALF_PI) angle = -PI - angle;
        
        if (angle < 0) {
            int i = divFixed(mulFixed(-angle, tableScale), HALF_PI);
            return -sinTable[i >> 16];
        } else {
            int i = divFixed(mulFixed(angle, tableScale), HALF_PI);
            return sinTable[i >> 16];
        }
    }

    /**
     * Uses cos(a) = sin(PI/2 - a).
     */
    public static int cosFixed(int angle) {
        return sinFixed(HALF_PI - angle);
    }

    /**
     * For |x| up to ONE the index is x*64 (0.5, or 32768, gives 32), and exactly ONE maps to
     * HALF_PI/2 because index 64 lies past the table; above ONE it returns HALF_PI minus
     * atan(1/x). The sign is restored last, and a caught bad index leaves 0.
     */
    private static int atanFixed(int x) {
        int tableAngle = 0;
        int intermediate;
        boolean isNegative = false;
        
        try {
            if (x < 0) {
                isNegative = true;
                x = -x;
            }
            
            if (x <= ONE) {
                intermediate = mulFixed(x, tableScale);
                if ((intermediate >> 16) == tableStep) {
                    tableAngle = HALF_PI / 2;
                } else {
                    tableAngle = atanTable[intermediate >> 16];
                }
            } else {
                intermediate = mulFixed(divFixed(ONE, x), tableScale);
                tableAngle = HALF_PI - atanTable[intermediate >> 16];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Игнорируем ошибки индекса
        }
        
        if (isNegative) {
            return -tableAngle;
        } else {
            return tableAngle;
        }
    }

    /**
     * When |x| is under 3 units it returns HALF_PI with y's sign (y of 0 gives -HALF_PI) instead
     * of dividing; otherwise atan(y/x) is shifted by PI when x < 0, e.g. y = ONE, x = -ONE gives
     * PI - PI/4.
     */
    public static int atan2Fixed(int y, int x) {
        int absX = (x < 0 ? -x : x);
        
        if (absX < 3) {
            return (y <= 0 ? -1 : 1) * HALF_PI;
        }
        
        int atanValue = atanFixed(divFixed(y, x));
        
        if (y > 0) {
            if (x > 0) {
                return atanValue;
            }
            return PI + atanValue;
        }
        
        if (x > 0) {
            return atanValue;
        }
        return atanValue - PI;
    }
}

/**
 * Simulates and draws a two-wheeled vehicle with a rider as six point masses joined by ten damped
 * springs, using 16.16 fixed-point numbers throughout. Each part is a Segment with six MenuItem
 * state slots: mainWheel and altWheel swap between slots 0 and 1 as the current and next state,
 * slots 2 to 4 hold working values for the midpoint step, and slot 5 holds the last saved pose.
 * Inputs from updateInputs() and the level tuning chosen by updatePhysics(int) shape each call to
 * updatePhysics(), which advances one frame in sub-steps and halves a sub-step when it collides
 * with the Environment. saveState() copies the current slot into slot 5 and loadState() copies
 * slot 5 into m_arrCarSnapShot; both lock m_arrWheels. draw() and the camera and distance getters
 * read only that snapshot, never the live simulation slots. The tuning fields are static, so every
 * instance shares the most recently chosen level.
 */
public final class CarModel {

    /**
     * Radius for each part kind, indexed by Segment.kind: 1.75, 1.0 and 0.5 units. Entry 0 also
     * pads the collision range, the starting view range and the body circle in draw().
     */
    public static int[] WHEEL_SIZE = {0x1C000, 0x10000, 0x8000};

    /**
     * Length of one frame; initializePhysics() sets it to 1310, about 0.02. updatePhysics() spends
     * it in sub-steps.
     */
    private static int m_iFrameTime;
    private static int m_iGravity;
    private static int m_iFriction;
    private static int ForwardFriction;
    private static int FAFriction;
    private static int SideForce;
    private static int FBFriction;
    /**
     * Multiplies every inverseMass; 0x140000 is 20.
     */
    private static int torqueMult;
    private static int m_iTorque;
    private static int m_iSpringFactor;
    /**
     * Limit on the rear wheel's spin in both directions, applied in applyForces().
     */
    private static int m_iMaxSteer;
    /**
     * Fraction of m_iVelocity removed on each applyForces() call; 0x1999 is about 0.1.
     */
    private static int m_iDecayFactor;
    /**
     * Throttle keeps pushing m_iVelocity down only while it is at or above minus this value.
     */
    private static int m_iSlipAngle;
    /**
     * Amount taken off m_iVelocity on each frame with throttle held.
     */
    private static int m_iVelocityStep;
    /**
     * Per-frame fraction of wheel spin removed while braking, applied as a factor of (1 - value).
     */
    private static int m_iMaxVelocity;
    private static int HandBrakeFriction;
    private static int m_iTurnForce;
    private static int MaxAngVel;
    /**
     * Level last passed to updatePhysics(int); draw() reads it to pick wheel styles and rim
     * colours.
     */
    private static int m_iLevel = 0;
    /**
     * Slot index holding the current state. It is always 0 or 1, always the opposite of altWheel,
     * and the two swap after each accepted sub-step.
     */
    private int mainWheel = 0;
    private int altWheel = 1;
    /**
     * Part index most recently reported touching by checkCollision(); it stays -1 until the first
     * contact.
     */
    private int m_iContactWheel = -1;
    /**
     * Six parts. Only 1 and 2 spin, and they are drawn as wheels. checkCollision() calls part 0
     * the trunk, contact on part 5 sets m_bLost, and parts 3 and 4 are never tested for collision.
     */
    private Segment[] m_arrWheels;
    /**
     * Ten springs: y is the rest length, x the stiffness and angle the damping, as read by
     * applySpring().
     */
    private MenuItem[] m_arrLinks;
    /**
     * Drive value. Throttle makes it more negative, applyForces() decays it on every call and
     * writes it as the rear wheel's torque.
     */
    private int m_iVelocity = 0;
    private Environment m_pWorld;
    /**
     * Contact normal copied from the world after each collide call and normalized in place by the
     * contact response.
     */
    private int m_iNewNx = 0;
    private int m_iNewNy = 0;
    /**
     * Once set, lean steering stops, four springs are dropped and updatePhysics() returns 3. Only
     * createPhysics() clears it.
     */
    private boolean m_bResting = false;
    /**
     * Set when part 5 touches anything; it forces updatePhysics() to return 5 until
     * createPhysics() clears it.
     */
    private boolean m_bLost = false;
    /**
     * Lean position from 0 to 0x10000, with 0x8000 as neutral; draw() blends rider poses by it.
     */
    private int m_iSteeringAngle = 0x8000;
    /**
     * Signed speed written by applyForces() and checked against MaxAngVel to limit lean forces.
     */
    private int m_iAngVel = 0;
    /**
     * While true, updateInputs() is ignored and updatePhysics() derives lean and throttle from the
     * car's own slope.
     */
    private boolean m_bBusy = false;
    /**
     * Copy of slot 5 taken by loadState(), one entry per part, so drawing never reads the slots
     * being simulated.
     */
    private MenuItem[] m_arrCarSnapShot;
    /**
     * Set only through setCarState(); they drive drawing and getCarState(), not the physics.
     */
    private boolean m_bAccelerate = false;
    private boolean m_bDecelerate = false;
    /**
     * Latched at the start of each updatePhysics() call from the m_bA/m_bD/m_bW/m_bS flags and
     * read by the rest of that step.
     */
    private boolean m_bLastA = false;
    private boolean m_bLastD = false;
    private boolean m_bLastW = false;
    private boolean m_bLastS = false;
    private boolean m_bA = false;
    private boolean m_bD = false;
    private boolean m_bS = false;
    private boolean m_bW = false;
    /**
     * Set when a wheel passes the world's maximum x. Afterwards every sub-step uses real collision
     * tests.
     */
    private boolean m_bFinished = false;
    public boolean m_bFrontWheelDown = false;
    /**
     * Camera lead state: when enabled, getXTranslation() and getYTranslation() add a smoothed,
     * velocity-based offset capped at ±m_iMaxAmount.
     */
    private boolean m_bHorizontalOffset = true;
    private int m_iHorizontalAmount = 0;
    private int m_iVerticalAmount = 0;
    private int m_iMaxAmount = 0xA0000;
    /**
     * Eight rider points. Each pair is an offset across the car axis and along it, in 16.16 units
     * from part 0; draw() maps entry i to a fixed w/h pair.
     */
    private final int[][] originalCar = {
            {183500, -52428},
            {262144, -163840},
            {406323, -65536},
            {445644, -39321},
            {235929, 39321},
            {16384, -144179},
            {13107, -78643},
            {288358, 81920}};
    /**
     * Alternate rider poses with the same eight-point layout. draw() blends two of them according
     * to m_iSteeringAngle and whether throttle is shown.
     */
    private final int[][] laState;

    private final int[][] caState;

    private final int[][] laState3;

    private final int[][] laState4;

    private final int[][] caState5;

    /**
     * Three shade levels; draw() blends entry phase with entry phase + 1 by the same weight as the
     * pose.
     */
    private int[][] lightIntensity;

    /**
     * The pose tables and snapshot are built before m_pWorld is set, and createPhysics() needs the
     * world for the start point and view. saveState() then seeds slot 5, but the snapshot stays
     * zeroed until the first loadState().
     */
    public CarModel(Environment w) {

        laState = new int[][]{
                {190054, -111411},
                {308019, -235929},
                {334233, -114688},
                {393216, -58982},
                {262144, 98304},
                {65536, -124518},
                {13107, -78643},
                {288358, 81920}};

        caState = new int[][]{
                {157286, 13107},
                {294912, -13107},
                {367001, 91750},
                {406323, 190054},
                {347340, 72089},
                {39321, -98304},
                {13107, -52428},
                {294912, 81920}};

        laState3 = new int[][]{
                {183500, -39321},
                {262144, -131072},
                {393216, -65536},
                {458752, -39321},
                {294912, 6553},
                {16384, -144179},
                {13107, -78643},
                {288358, 85196}};

        laState4 = new int[][]{
                {190054, -91750},
                {255590, -235929},
                {334233, -114688},
                {393216, -42598},
                {301465, 6553},
                {65536, -78643},
                {13107, -78643},
                {288358, 85196}};

        caState5 = new int[][]{
                {157286, 13107},
                {294912, -13107},
                {367001, 104857},
                {406323, 176947},
                {347340, 72089},
                {39321, -98304},
                {13107, -52428},
                {288358, 85196}};

        lightIntensity = new int[][]{{45875}, {32768}, {52428}};

        m_arrCarSnapShot = new MenuItem[6];
        for (int i = 0; i < 6; i++) {
            m_arrCarSnapShot[i] = new MenuItem();
        }

        m_pWorld = w;
        createPhysics();

        //save the beginning state of the car
        m_bBusy = false;
        // Copies the freshly placed parts into slot 5 so the first loadState() shows the start
        // pose.
        saveState();
        m_bResting = false;
    }

    /**
     * Encodes the display flags as two bits: bit 1 for throttle, bit 0 for brake. For example,
     * both set gives 3, the inverse of setCarState(3).
     */
    public final int getCarState() {
        if (m_bAccelerate && m_bDecelerate) {
            return 3;
        }

        if (m_bDecelerate) {
            return 1;
        }

        if (m_bAccelerate) {
            return 2;
        }

        return 0;
    }

    /**
     * Only the low two bits count; 6 sets throttle only, and 0 clears both flags.
     */
    public final void setCarState(int state) {
        m_bAccelerate = false;
        m_bDecelerate = false;

        if ((state & 0x2) != 0) {
            m_bAccelerate = true;
        }

        if ((state & 0x1) != 0) {
            m_bDecelerate = true;
        }
    }

    /**
     * Only place the frame time and gravity are set. Gravity 0x190000 is 25 units.
     * updatePhysics(level) already rebuilds the car, and the createPhysics() after it rebuilds it
     * again from the start point.
     */
    public final void initializePhysics(int level) {
        m_iFrameTime = 1310;
        m_iGravity = 0x190000;
        updatePhysics(level);
        createPhysics();
    }

    /**
     * Selects the shared tuning for a level and then rebuilds the car at the world's start, so
     * calling it mid-run resets the car. Any level other than 1 to 3 gets the case 0 values.
     */
    public final void updatePhysics(int level) {
        m_iLevel = level;
        m_iFriction = 0x0B333;
        ForwardFriction = 0x3333;  //0.2
        FAFriction = 0x9999;  //0.6
        torqueMult = 0x140000; //20
        m_iSpringFactor = 0x40000; //4
        m_iDecayFactor = 0x1999;// 0.1

        // Case 3 comes after the default label, but the switch still jumps straight to it for
        // level 3.
        switch (level) {
            case 1:
                SideForce = 0x8000;
                FBFriction = 0x8000;
                m_iMaxSteer = 0x110000;
                m_iSlipAngle = 0x3E80000;
                m_iVelocityStep = 0x320000;
                m_iMaxVelocity = 0x1999;
                HandBrakeFriction = 0x6666;
                m_iTurnForce = 0x6666;
                MaxAngVel = 0x50000;
                m_iTorque = 0x12C0000;
                break;

            case 2:
                SideForce = 0x8000;
                FBFriction = 0x8000;
                m_iMaxSteer = 0x140000;
                m_iSlipAngle = 0x47E0000;
                m_iVelocityStep = 0x350000;
                m_iMaxVelocity = 0x1999;
                HandBrakeFriction = 0x6666;
                m_iTurnForce = 0x9999;
                MaxAngVel = 0x50000;
                m_iTorque = 0x14A0000;
                break;

            case 0:
            default:

                SideForce = 0x4CCC;
                FBFriction = 0x4CCC;
                m_iMaxSteer = 0x110000;
                m_iSlipAngle = 0x3200000;
                m_iVelocityStep = 0x320000;
                m_iMaxVelocity = 0x147;
                // With HandBrakeFriction at 0, the braking contact branch uses the full
                // m_iFriction and 0x6666 side and normal factors on this level.
                HandBrakeFriction = 0x0;
                m_iTurnForce = 0x8000;
                MaxAngVel = 0x50000;
                m_iTorque = 0x12C0000;
                break;

            case 3:

                SideForce = 0x8000;
                FBFriction = 0x8000;
                m_iMaxSteer = 0x160000;
                m_iSlipAngle = 0x4B00000;
                m_iVelocityStep = 0x360000;
                m_iMaxVelocity = 0x1999;
                HandBrakeFriction = 0x6666;
                m_iTurnForce = 0x10000;
                MaxAngVel = 0x140000;
                m_iTorque = 0x14A0000;
                break;

        }
        createPhysics();
    }

    /**
     * Places every part relative to the world's start point in both the current slot and slot 5,
     * resets all slot data, and restores the springs and flags. Arrays are allocated once and
     * reused, so repeated calls reset in place.
     */
    public final void createPhysics() {
        int vcx = m_pWorld.getStartX();
        int vcy = m_pWorld.getStartY();

        if (m_arrWheels == null) {
            m_arrWheels = new Segment[6];
        }
        if (m_arrLinks == null) {
            m_arrLinks = new MenuItem[10];
        }

        int radius = 0;
        int kind = 0;
        int x = 0;
        int y = 0;
        // Each case sets the part's kind, a body radius used only for its mass, and its offset
        // from the start point in whole units. The wheels start 7 units apart.
        for (int i = 0; i < 6; i++) {
            int spinGain = 0;
            switch (i) {

                case 0:
                    kind = 1;
                    radius = 0x58000;
                    x = 0;
                    y = 0;
                    break;
                case 1:
                    kind = 0;
                    radius = 0x18000;
                    x = (int) (3.5000f * 0x10000);
                    y = 0;
                    break;
                case 2:
                    kind = 0;
                    radius = 0x58000;
                    x = (int) (-3.5000f * 0x10000);
                    y = 0;
                    // Only the rear wheel converts torque into spin. Every other part keeps
                    // spinGain 0, so its spin changes only through contact.
                    spinGain = (int) (0.33f * 0x10000);
                    break;
                case 3:
                    kind = 1;
                    radius = 0x38000;
                    x = 2 * 0x10000;
                    y = 3 * 0x10000;
                    break;
                case 4:
                    kind = 1;
                    radius = 0x38000;
                    x = -2 * 0x10000;
                    y = 3 * 0x10000;
                    break;
                case 5:
                    kind = 2;
                    radius = 0x48000;
                    x = 0;
                    y = 5 * 0x10000;
                    break;
                default:
                    break;
            }

            if (m_arrWheels[i] == null) {
                m_arrWheels[i] = new Segment();
            }

            // reset() clears the part's slots before new values are written into the current slot
            // and slot 5.
            m_arrWheels[i].reset();
            m_arrWheels[i].radius = WHEEL_SIZE[kind];
            m_arrWheels[i].kind = kind;
            // Inverse mass is 2^48/radius, giving 1/radius in 16.16, times torqueMult. For a
            // 5.5-unit radius: 2^48/0x58000 >> 16 = 11915, and times 20 gives 238300, about 3.64.
            m_arrWheels[i].inverseMass = (int) ((281474976710656L / radius >> 16) * torqueMult >> 16);
            // Position goes into the current slot and into slot 5, so a save or load before the
            // first step shows the start pose.
            m_arrWheels[i].points[mainWheel].x = vcx + x;
            m_arrWheels[i].points[mainWheel].y = vcy + y;
            m_arrWheels[i].points[5].x = vcx + x;
            m_arrWheels[i].points[5].y = vcy + y;
            m_arrWheels[i].spinGain = spinGain;
        }

        // Every link first gets the default stiffness and damping; the rest lengths and the
        // exceptions follow.
        for (int i = 0; i < 10; i++) {
            if (m_arrLinks[i] == null) {
                m_arrLinks[i] = new MenuItem();
            }

            m_arrLinks[i].resetState();
            //set default
            m_arrLinks[i].x = m_iTorque;
            m_arrLinks[i].angle = m_iSpringFactor;
        }

        // Each rest length is the exact starting distance between the two parts the link joins.
        // For example, link 2 joins part 0 at (0,0) and part 3 at (2,3): sqrt(13) ≈ 3.606 units,
        // or 236293.
        m_arrLinks[0].y = (int) (3.5000f * 0x10000);
        m_arrLinks[1].y = (int) (3.5000f * 0x10000);
        m_arrLinks[2].y = 236293;
        m_arrLinks[3].y = 236293;
        m_arrLinks[4].y = 4 * 0x10000;
        m_arrLinks[5].y = 219814;
        m_arrLinks[6].y = 219814;
        m_arrLinks[7].y = 185363;
        m_arrLinks[8].y = 185363;
        m_arrLinks[9].y = 5 * 0x10000;

        // Link 5 gets about 0.7 of the default damping. Links 5 and 6 get 0.1 of the default
        // stiffness, and links 7 to 9 get 1.1 of it.
        m_arrLinks[5].angle = (int) (((long) (m_iSpringFactor) * 0xB333) >> 16);

        m_arrLinks[6].x = (int) (((long) (m_iTorque) * 0x1999) >> 16);
        m_arrLinks[5].x = (int) (((long) (m_iTorque) * 0x1999) >> 16);
        m_arrLinks[9].x = (int) (((long) (m_iTorque) * 0x11999) >> 16);
        m_arrLinks[8].x = (int) (((long) (m_iTorque) * 0x11999) >> 16);
        m_arrLinks[7].x = (int) (((long) (m_iTorque) * 0x11999) >> 16);

        // Clears every motion flag, so a rebuilt car starts moving again even after it was
        // resting, lost or finished.
        m_iVelocity = 0;
        m_iAngVel = 0;
        m_bResting = false;
        m_bLost = false;
        m_bFinished = false;
        m_bFrontWheelDown = false;
        m_bBusy = false;

        //set the initial view range between the wheels
        int bCorrection = 0x18000;
        // The view spans from the rear wheel x minus 0.25 to the front wheel x plus 0.25, since
        // 1.5 is taken off the 1.75 padding on each side.
        m_pWorld.view.setRange(((m_arrWheels[2].points[5].x + bCorrection) - WHEEL_SIZE[0]), ((m_arrWheels[1].points[5].x - bCorrection) + WHEEL_SIZE[0]));
    }

    /**
     * Moves every slot of every part, including slot 5, up or down by 2 units. Velocities are left
     * unchanged.
     */
    public final void kick(boolean up) {
        int nFactor = 2 * (up ? 1 : -1);

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                m_arrWheels[i].points[j].y += (nFactor * 0x10000);
            }
        }

    }

    public final void setControl(int minX, int maxX) {
        m_pWorld.applyControl(minX, maxX);
    }

    /**
     * Unlike updateInputs(), this clears the flags even while the car is busy.
     */
    public final void noControl() {
        m_bW = false;
        m_bS = false;
        m_bA = false;
        m_bD = false;
    }

    /**
     * Only the sign of each argument matters: positive throttle sets m_bA, negative sets m_bD, and
     * lean likewise sets m_bW or m_bS. While busy, the previous flags are kept.
     */
    public final void updateInputs(int throttle, int lean) {
        if (!m_bBusy) {
            m_bW = false;
            m_bS = false;
            m_bA = false;
            m_bD = false;

            if (throttle > 0) {
                m_bA = true;
            } else if (throttle < 0) {
                m_bD = true;
            }

            if (lean > 0) {
                m_bW = true;
            } else if (lean < 0) {
                m_bS = true;
            }
        }
    }

    /**
     * Shares the instance lock with updatePhysics(), so the rebuild cannot land in the middle of a
     * step. Busy then hands control to the slope-driven inputs.
     */
    public final synchronized void freezeCar() {
        createPhysics();
        m_bBusy = true;
    }

    public final synchronized void unfreezeCar() {
        m_bBusy = false;
    }

    public final boolean isBusy() {
        return m_bBusy;
    }

    /**
     * Advances one frame. It returns 0 for a normal frame, 1 or 2 on the sub-step after the finish
     * is first crossed, 3 when resting, 4 when the front wheel is behind the world's minimum x,
     * and 5 when a contact could not be resolved or part 5 touched.
     */
    public final synchronized int updatePhysics() {
        m_bLastA = m_bA;
        m_bLastD = m_bD;
        m_bLastW = m_bS;
        m_bLastS = m_bW;
        // While busy, lean follows the sign of the rear-to-front slope, braking is off, and
        // throttle depends on lean together with facing.
        if (m_bBusy) {
            // while busy, lean and throttle follow the slope of the car
            int px = m_arrWheels[1].points[mainWheel].x - m_arrWheels[2].points[mainWheel].x;
            int py = m_arrWheels[1].points[mainWheel].y - m_arrWheels[2].points[mainWheel].y;
            // py divided by the approximate axis length is the sine-like slope of the car; its
            // sign alone picks the lean.
            int slope = (int) (((long) py << 32) / approxLength(px, py) >> 16);

            m_bLastD = false;

            if (slope < 0) {
                m_bLastW = true;
                m_bLastS = false;
            } else if (slope > 0) {
                m_bLastS = true;
                m_bLastW = false;
            }

            // facing is 1 when the sign of the rear wheel's height above part 0 matches the sign
            // of its horizontal velocity relative to part 0, where a difference of zero counts as
            // negative; otherwise it is 0.
            int facing = (m_arrWheels[2].points[mainWheel].y - m_arrWheels[0].points[mainWheel].y <= 0
                    ? -1 : 1)
                    * (m_arrWheels[2].points[mainWheel].vx - m_arrWheels[0].points[mainWheel].vx <= 0
                    ? -1 : 1) > 0 ? 1 : 0;

            if (facing != 0 && m_bLastS || facing == 0 && m_bLastW) {
                m_bLastA = true;
            } else {
                m_bLastA = false;
            }
        }

        Dimens.tick();

        // Lean and drive input are skipped once resting; the integration below still runs.
        if (!m_bResting) {
            //get car slope
            int fvecX = m_arrWheels[1].points[mainWheel].x - m_arrWheels[2].points[mainWheel].x;
            int fvecY = m_arrWheels[1].points[mainWheel].y - m_arrWheels[2].points[mainWheel].y;
            int length = approxLength(fvecX, fvecY);
            // (v << 32) / length >> 16 divides in 16.16, giving the rear-to-front unit vector (Nx,
            // Ny).
            int Nx = (int) ((((long) (fvecX) << 32) / length) >> 16);
            int Ny = (int) ((((long) (fvecY) << 32) / length) >> 16);

            // The bound is checked before subtracting, so m_iVelocity can end up to one
            // m_iVelocityStep past minus m_iSlipAngle.
            if (m_bLastA && m_iVelocity >= -m_iSlipAngle) {

                m_iVelocity -= m_iVelocityStep;
            }

            // Braking removes all drive, scales both wheel spins by (1 - m_iMaxVelocity) and
            // zeroes any spin below about 0.1. Any negative spin is below that threshold too, so
            // reverse spin stops at once.
            if (m_bLastD) {
                m_iVelocity = 0;

                m_arrWheels[1].points[mainWheel].spin = (int) ((((long) m_arrWheels[1].points[mainWheel].spin) * (65536 - m_iMaxVelocity)) >> 16);
                m_arrWheels[2].points[mainWheel].spin = (int) ((((long) m_arrWheels[2].points[mainWheel].spin) * (65536 - m_iMaxVelocity)) >> 16);

                if (m_arrWheels[1].points[mainWheel].spin < 0x1999) {
                    m_arrWheels[1].points[mainWheel].spin = 0;
                }

                if (m_arrWheels[2].points[mainWheel].spin < 0x1999) {
                    m_arrWheels[2].points[mainWheel].spin = 0;
                }
            }

            // Masses are reset every frame and lean then shifts them. 11915, 18724, 43690 and
            // 14563 are 1/5.5, 1/3.5, 1/1.5 and 1/4.5 in 16.16, each scaled by torqueMult.
            m_arrWheels[0].inverseMass = (int) ((11915L * torqueMult) >> 16);

            m_arrWheels[4].inverseMass = (int) ((18724L * torqueMult) >> 16);
            m_arrWheels[3].inverseMass = (int) ((18724L * torqueMult) >> 16);

            m_arrWheels[1].inverseMass = (int) ((43690L * torqueMult) >> 16);
            m_arrWheels[2].inverseMass = (int) ((11915L * torqueMult) >> 16);
            m_arrWheels[5].inverseMass = (int) ((14563L * torqueMult) >> 16);

            if (m_bLastW) {
                m_arrWheels[0].inverseMass = (int) ((18724L * torqueMult) >> 16);
                m_arrWheels[4].inverseMass = (int) ((14563L * torqueMult) >> 16);
                m_arrWheels[3].inverseMass = (int) ((18724L * torqueMult) >> 16);
                m_arrWheels[1].inverseMass = (int) ((43690L * torqueMult) >> 16);
                m_arrWheels[2].inverseMass = (int) ((10082L * torqueMult) >> 16);
            } else if (m_bLastS) {
                m_arrWheels[0].inverseMass = (int) ((18724L * torqueMult) >> 16);
                m_arrWheels[4].inverseMass = (int) ((18724L * torqueMult) >> 16);
                m_arrWheels[3].inverseMass = (int) ((14563L * torqueMult) >> 16);
                m_arrWheels[1].inverseMass = (int) ((26214L * torqueMult) >> 16);
                m_arrWheels[2].inverseMass = (int) ((11915L * torqueMult) >> 16);
            }

            // With no lean, the angle moves 0xCCC per frame toward neutral and snaps to 0x8000
            // once it is between 0x6666 and 0x9999.
            if (!m_bLastW && !m_bLastS) {
                if (m_iSteeringAngle < 0x6666) {
                    m_iSteeringAngle += 0xCCC;
                } else if (m_iSteeringAngle > 0x9999) {
                    m_iSteeringAngle -= 0xCCC;
                } else {
                    m_iSteeringAngle = 0x8000;
                }
            } else {
                // (perpX, Nx) is the car axis turned a quarter turn; the lean pushes parts 3 and 4
                // in opposite directions along it.
                int perpX = -Ny;

                if (m_bLastW && m_iAngVel > -MaxAngVel) {
                    int FactorParallel = 65536;

                    // The push shrinks as angular speed approaches the limit: factor = (MaxAngVel
                    // - |m_iAngVel|) / MaxAngVel. At half the limit it is 0.5.
                    if (m_iAngVel < 0) {
                        FactorParallel = (int) ((((long) (MaxAngVel - ((m_iAngVel >= 0) ? m_iAngVel : -m_iAngVel)) << 32) / MaxAngVel) >> 16);
                    }

                    int fforce = (int) ((((long) (m_iTurnForce) * FactorParallel) >> 16));
                    int frictionX = (int) ((((long) (perpX) * fforce) >> 16));
                    int frictionY = (int) ((((long) (Nx) * fforce) >> 16));
                    int frictionX2 = (int) ((((long) (Nx) * fforce) >> 16));
                    int frictionY2 = (int) ((((long) (Ny) * fforce) >> 16));

                    // The angle falls by 0x666 while above neutral and by 0xCCC otherwise, floored
                    // at 0.
                    if (m_iSteeringAngle > 0x8000) {
                        m_iSteeringAngle = m_iSteeringAngle - 0x666 >= 0 ? m_iSteeringAngle - 0x666 : 0;
                    } else {
                        m_iSteeringAngle = m_iSteeringAngle - 0xCCC >= 0 ? m_iSteeringAngle - 0xCCC : 0;
                    }

                    //apply the friction
                    m_arrWheels[4].points[mainWheel].vx -= frictionX;
                    // Parts 4 and 3 get equal and opposite pushes, and part 5 is pushed along the
                    // car axis.
                    m_arrWheels[4].points[mainWheel].vy -= frictionY;

                    m_arrWheels[3].points[mainWheel].vx += frictionX;
                    m_arrWheels[3].points[mainWheel].vy += frictionY;

                    m_arrWheels[5].points[mainWheel].vx -= frictionX2;
                    m_arrWheels[5].points[mainWheel].vy -= frictionY2;
                }

                // Mirror of the branch above: limited at +MaxAngVel, the angle rises and is capped
                // at 0x10000, and every push has the opposite sign.
                if (m_bLastS && m_iAngVel < MaxAngVel) {
                    int FactorParallel = 65536;

                    if (m_iAngVel > 0) {
                        FactorParallel = (int) ((((long) (MaxAngVel - m_iAngVel) << 32) / MaxAngVel) >> 16);
                    }

                    int fforce = (int) ((((long) (m_iTurnForce) * FactorParallel) >> 16));
                    int frictionX = (int) ((((long) (perpX) * fforce) >> 16));
                    int frictionY = (int) ((((long) (Nx) * fforce) >> 16));
                    int frictionX2 = (int) ((((long) (Nx) * fforce) >> 16));
                    int frictionY2 = (int) ((((long) (Ny) * fforce) >> 16));

                    if (m_iSteeringAngle > 0x8000) {
                        m_iSteeringAngle = m_iSteeringAngle + 0x666 >= 0x10000 ? 0x10000 : m_iSteeringAngle + 0x666;
                    } else {
                        m_iSteeringAngle = m_iSteeringAngle + 0xCCC >= 0x10000 ? 0x10000 : m_iSteeringAngle + 0xCCC;
                    }

                    //apply the friction
                    m_arrWheels[4].points[mainWheel].vx += frictionX;
                    m_arrWheels[4].points[mainWheel].vy += frictionY;

                    m_arrWheels[3].points[mainWheel].vx -= frictionX;
                    m_arrWheels[3].points[mainWheel].vy -= frictionY;

                    m_arrWheels[5].points[mainWheel].vx += frictionX2;
                    m_arrWheels[5].points[mainWheel].vy += frictionY2;
                }
            }
        }

        // Apply simulation to main level
        boolean hitWall = m_bFinished;
        // pass is the time already spent this frame and stepEnd is the end of the sub-step being
        // tried; both are in the same units as m_iFrameTime.
        int pass = 0;
        int stepEnd = m_iFrameTime;
        int returnState;

        //loop until collision is resolved, halving the step on contact
        simulation:
        while (true) {
            // The frame is used up. The squared wheel distance in whole units must stay between 15
            // and 70, or the car is marked resting. The start distance of 7 gives 49.
            if (pass >= m_iFrameTime) {
                int distSq = (int) (((long) (m_arrWheels[1].points[mainWheel].x - m_arrWheels[2].points[mainWheel].x)
                        * (m_arrWheels[1].points[mainWheel].x - m_arrWheels[2].points[mainWheel].x)) >> 16)
                        + (int) (((long) (m_arrWheels[1].points[mainWheel].y - m_arrWheels[2].points[mainWheel].y)
                        * (m_arrWheels[1].points[mainWheel].y - m_arrWheels[2].points[mainWheel].y)) >> 16);

                if (distSq < 15 * 0x10000) {
                    m_bResting = true;
                }

                if (distSq > 70 * 0x10000) {
                    m_bResting = true;
                }

                returnState = 0;
                break;
            }

            // Each attempt tries to cover the interval from pass to stepEnd; halving stepEnd
            // shortens the attempt.
            int timeStep = stepEnd - pass;

            // Forces at the current state are written into slot 2 as changes over a full step. The
            // midpoint in slot 4 is the current state plus half of that, and its forces are
            // written into slot 3 over half a step. The next state is then the current state plus
            // half of slot 2 plus half of slot 3.
            applyForces(mainWheel);

            copyState(mainWheel, 2, timeStep);

            integrate(4, mainWheel, 2);

            applyForces(4);

            copyState(4, 3, timeStep >> 1);
            integrate(4, mainWheel, 3);

            integrate(altWheel, mainWheel, 2);

            integrate(altWheel, altWheel, 3);

            // Only the two wheels turn: angle advances by dt*spin and spin by dt*spinGain*torque.
            // Part 1 has no spinGain, so its spin is carried over unchanged here.
            for (int wheel = 1; wheel <= 2; wheel++) {
                MenuItem current = m_arrWheels[wheel].points[mainWheel];
                MenuItem next = m_arrWheels[wheel].points[altWheel];

                //get new angle after applying the spin
                next.angle = current.angle + ((int) ((((long) (timeStep) * (long) (current.spin)) >> 16)));
                //get new spin
                next.spin = current.spin + (int) ((((long) (timeStep) * (long) ((int) (((long) (m_arrWheels[wheel].spinGain) * (long) (current.torque)) >> 16))) >> 16));
            }

            int status;

            // Before the finish, a wheel past the world's maximum x reports status 3 without any
            // collision test.
            if (!hitWall) {
                if (m_arrWheels[1].points[altWheel].x > m_pWorld.getMaxX()
                        || m_arrWheels[2].points[altWheel].x > m_pWorld.getMaxX()) {
                    status = 3;
                } else {
                    status = checkCollision(altWheel);
                }
            } else {
                status = checkCollision(altWheel);
            }

            // The sub-step after the first crossing ends the frame: it returns 1 if a wheel is
            // still past the maximum, otherwise 2.
            if (!hitWall && m_bFinished) {
                returnState = status == 3 ? 1 : 2;
                break;
            }

            if (status != 0) {
                // Crossing the finish marks it and retries a shorter step from the same state.
                if (status == 3) {
                    m_bFinished = true;
                    // Parsed as (pass + stepEnd) >> 1, the midpoint; for example pass 0 and
                    // stepEnd 1310 give 655.
                    stepEnd = pass + stepEnd >> 1;
                    continue;
                }

                // Status 1 is a touch. The touching part is nudged out and given a new velocity,
                // and this repeats until checkCollision() returns 2. A result of 0 abandons the
                // frame with 5.
                if (status == 1) {
                    do {
                        Segment contactWheel = m_arrWheels[m_iContactWheel];
                        MenuItem wheelPoint = contactWheel.points[altWheel];

                        //push the wheel out along the contact normal
                        wheelPoint.x += (int) ((m_iNewNx * 3276L) >> 16);
                        // Pushes out by 3276/65536, about 0.05 of the normal as the world gave it,
                        // before normalizing.
                        wheelPoint.y += (int) ((m_iNewNy * 3276L) >> 16);

                        int T;
                        int C;
                        int frictionL;
                        int m_iLowVelocity;
                        int m_iUpVelocity;

                        //braking main or rear wheel that almost stopped spinning
                        if (m_bLastD && (m_iContactWheel == 2 || m_iContactWheel == 1) && wheelPoint.spin < 0x1999) {
                            T = m_iFriction - HandBrakeFriction;
                            C = 0x3333;
                            frictionL = 0x9999;
                            m_iLowVelocity = 0x6666 - HandBrakeFriction;
                            m_iUpVelocity = 0x6666 - HandBrakeFriction;
                        } else {
                            T = m_iFriction;
                            C = ForwardFriction;
                            frictionL = FAFriction;
                            m_iLowVelocity = SideForce;
                            m_iUpVelocity = FBFriction;
                        }

                        //normalize
                        int normalLength = approxLength(m_iNewNx, m_iNewNy);
                        m_iNewNx = (int) (((long) m_iNewNx << 32) / normalLength >> 16);
                        m_iNewNy = (int) (((long) m_iNewNy << 32) / normalLength >> 16);

                        // fn is minus the velocity along the normal and ft is minus the velocity
                        // along the tangent (-Ny, Nx).
                        int rpx = wheelPoint.vx;
                        int rpy = wheelPoint.vy;

                        //get our normal force
                        int fn = -(((int) (((long) (rpx) * (long) (m_iNewNx)) >> 16))
                                + ((int) (((long) (rpy) * (long) (m_iNewNy)) >> 16)));

                        //get our parallel force
                        int ft = -(((int) (((long) (rpx) * (long) (-m_iNewNy)) >> 16))
                                + ((int) (((long) (rpy) * (long) (m_iNewNx)) >> 16)));

                        // New spin keeps a fraction T of the old spin and subtracts C times the
                        // tangential speed divided by the radius.
                        int newSpin = (int) (((long) (T) * (long) (wheelPoint.spin)) >> 16)
                                - (int) (((long) (C) * (long) ((int) ((((long) ft << 32) / (long) (contactWheel.radius)) >> 16))) >> 16);

                        // Tangential result mixes sliding speed and rolling speed (spin times
                        // radius). The velocity written below along the tangent equals
                        // SideForce*(v·t) + frictionL*spin*radius.
                        int tangentForce = (int) (((long) (m_iLowVelocity) * (long) (ft)) >> 16)
                                - (int) (((long) (frictionL) * (long) ((int) (((long) (wheelPoint.spin) * (long) contactWheel.radius) >> 16))) >> 16);

                        // Normal speed is reversed and scaled: approaching at 2 units with
                        // FBFriction 0x8000 leaves at 1 unit.
                        int normalForce = -(int) (((long) (m_iUpVelocity) * (long) (fn)) >> 16);

                        int tangentX = (int) (((long) (-tangentForce) * (long) (-m_iNewNy)) >> 16);
                        int tangentY = (int) (((long) (-tangentForce) * (long) (m_iNewNx)) >> 16);
                        int normalX = (int) (((long) (-normalForce) * (long) (m_iNewNx)) >> 16);
                        int normalY = (int) (((long) (-normalForce) * (long) (m_iNewNy)) >> 16);

                        // Velocity is replaced, not added to, so each contact pass starts from
                        // this result.
                        wheelPoint.spin = newSpin;
                        wheelPoint.vx = tangentX + normalX;
                        wheelPoint.vy = tangentY + normalY;
                        status = checkCollision(altWheel);

                        if (status == 0) {
                            returnState = 5;
                            break simulation;
                        }
                    }
                    while (status != 2);
                }

                // Accepts the sub-step: time moves to stepEnd, the target goes back to the frame
                // end, and the slots swap so the new state becomes current.
                pass = stepEnd;
                stepEnd = m_iFrameTime;
                mainWheel = mainWheel != 1 ? 1 : 0;
                //change what we set the new wheel state
                altWheel = altWheel != 1 ? 1 : 0;
                continue;
            }

            // Status 0 means the step went too far. It is halved and retried from the same state,
            // and when less than 65 (about 0.001) remains the frame ends with 5.
            stepEnd = pass + stepEnd >> 1;
            if ((stepEnd - pass >= 0 ? stepEnd - pass : -(stepEnd - pass)) < 65) {
                returnState = 5;
                break;
            }
        }

        // Returns 5 whenever the frame was abandoned or part 5 has touched; otherwise resting
        // takes priority over falling behind the minimum x.
        if (returnState != 5 && !m_bLost) {
            if (m_bResting) {
                return 3;
            }

            if (m_arrWheels[1].points[mainWheel].x < m_pWorld.getMinX()) {
                m_bFrontWheelDown = false;
                return 4;
            }
            return returnState;
        }
        return 5;
    }

    /**
     * Builds the forces for every part in the given slot: gravity, the springs, the rear wheel
     * drive, and a limit on how far each velocity strays from the mean.
     */
    private void applyForces(int wheel) {
        for (int w = 0; w < 6; w++) {
            Segment seg = m_arrWheels[w];
            MenuItem cb = seg.points[wheel];

            cb.forceX = 0;
            cb.forceY = 0;
            cb.torque = 0;
            // Gravity is divided by inverseMass here and multiplied by it again in copyState(), so
            // every part falls at the same 25 units regardless of mass.
            cb.forceY = cb.forceY - (int) ((((long) m_iGravity << 32) / (long) seg.inverseMass) >> 16);

        }

        // Resting drops the two wheel-to-part-0 springs and the two wheel-to-limb springs; the
        // remaining six always act.
        if (!m_bResting) {
            applySpring(m_arrWheels[0], m_arrLinks[1], m_arrWheels[2], wheel, 0x10000);
            applySpring(m_arrWheels[0], m_arrLinks[0], m_arrWheels[1], wheel, 0x10000);

            // Strength 0x20000 doubles the force of links 6 and 5.
            applySpring(m_arrWheels[2], m_arrLinks[6], m_arrWheels[4], wheel, 0x20000);
            applySpring(m_arrWheels[1], m_arrLinks[5], m_arrWheels[3], wheel, 0x20000);
        }

        applySpring(m_arrWheels[0], m_arrLinks[2], m_arrWheels[3], wheel, 0x10000);
        applySpring(m_arrWheels[0], m_arrLinks[3], m_arrWheels[4], wheel, 0x10000);

        applySpring(m_arrWheels[3], m_arrLinks[4], m_arrWheels[4], wheel, 0x10000);

        applySpring(m_arrWheels[5], m_arrLinks[8], m_arrWheels[3], wheel, 0x10000);
        applySpring(m_arrWheels[5], m_arrLinks[7], m_arrWheels[4], wheel, 0x10000);
        applySpring(m_arrWheels[5], m_arrLinks[9], m_arrWheels[0], wheel, 0x10000);

        MenuItem wi = m_arrWheels[2].points[wheel];

        // Decays on every call, and each sub-step calls this twice, once for the current slot and
        // once for the midpoint.
        m_iVelocity = (int) (((long) (m_iVelocity) * (long) (65536 - m_iDecayFactor)) >> 16);
        wi.torque = m_iVelocity;

        // The clamp writes into the slot itself, so the rear spin never leaves ±m_iMaxSteer after
        // forces are applied.
        if (wi.spin > m_iMaxSteer) {
            wi.spin = m_iMaxSteer;
        }

        if (wi.spin < -m_iMaxSteer) {
            wi.spin = -m_iMaxSteer;
        }
        int cx = 0;
        int cy = 0;

        for (int i = 0; i < 6; i++) {
            cx += m_arrWheels[i].points[wheel].vx;
            cy += m_arrWheels[i].points[wheel].vy;
        }

        //average velocity of the six parts
        cx = (int) ((((long) cx << 32) / 0x60000L) >> 16);
        // Dividing by 0x60000 in 16.16 divides by 6, giving the mean velocity of the parts.
        cy = (int) ((((long) cy << 32) / 0x60000L) >> 16);

        int vx = 0;
        int vy = 0;
        int length = 0;

        //limit how far each part's velocity may deviate from the average
        for (int i = 0; i < 6; i++) {
            // A part whose velocity differs from the mean by more than 30 units loses one unit of
            // speed along that difference on each call.
            vx = (m_arrWheels[i].points[wheel].vx) - cx;
            vy = (m_arrWheels[i].points[wheel].vy) - cy;

            length = approxLength(vx, vy);

            if (length > 0x1E0000) {
                vx = (int) ((((long) vx << 32) / (long) length) >> 16);
                vy = (int) ((((long) vy << 32) / (long) length) >> 16);

                m_arrWheels[i].points[wheel].vx -= vx;
                m_arrWheels[i].points[wheel].vy -= vy;
            }

        }

        // After the loop, length holds part 5's deviation from the mean; its sign is chosen with
        // the same facing test as the busy mode.
        int facing = (m_arrWheels[2].points[wheel].y - m_arrWheels[0].points[wheel].y < 0 ? -1 : 1) * (m_arrWheels[2].points[wheel].vx - m_arrWheels[0].points[wheel].vx < 0 ? -1 : 1);

        if (facing > 0) {
            m_iAngVel = length;
        } else {
            m_iAngVel = -length;
        }
    }

    /**
     * Approximates sqrt(x² + y²) as 0.983*max + 0.431*min of the absolute values. For (3,4) in
     * 16.16 this gives 257792 + 84672 = 342464, about 5.23 instead of 5.
     */
    public static int approxLength(int x, int y) {
        int minabs;
        int maxabs;

        int xabs = x >= 0 ? x : -x;
        int yabs = y >= 0 ? y : -y;

        if (xabs < yabs) {
            minabs = xabs;
            maxabs = yabs;
        } else {
            minabs = yabs;
            maxabs = xabs;
        }
        return ((int) (64448L * (long) maxabs >> 16) + (int) (28224L * (long) minabs >> 16));
    }

    /**
     * Applies a damped spring between the two parts' states in slot p. Equal and opposite forces
     * go to the two ends, scaled by strength (0x10000 is 1).
     */
    private static void applySpring(Segment wa, MenuItem li, Segment wb, int p, int strength) {
        MenuItem lia = wa.points[p];
        MenuItem lib = wb.points[p];

        //get the vector between the two springs
        int nx = lia.x - lib.x;
        // The vector points from b to a, so a stretched spring pulls a toward b and pushes b
        // toward a.
        int ny = lia.y - lib.y;

        int length = approxLength(nx, ny);

        //zero length spring
        if ((length >= 0 ? length : -length) < 3) {
            return;
        }

        //normalize
        int ux = (int) ((((long) nx << 32) / (long) length) >> 16);
        // Spring lengths under 3 raw units return early above, which keeps this division away from
        // zero.
        int uy = (int) ((((long) ny << 32) / (long) length) >> 16);

        //length of spring minus length specified in link
        int stretch = length - li.y;

        // Force is stretch times stiffness along the unit vector; a compressed spring gives a
        // negative stretch and pushes the ends apart.
        int fx = (int) (((long) ux * (long) ((int) (((long) stretch * (long) li.x) >> 16))) >> 16);
        int fy = (int) (((long) uy * (long) ((int) (((long) stretch * (long) li.x) >> 16))) >> 16);

        //damping along the spring
        int damp = (int) (((long) ((int) (((long) ux * (long) (lia.vx - lib.vx)) >> 16)
                + (int) (((long) uy * (long) (lia.vy - lib.vy)) >> 16)) * (long) li.angle) >> 16);

        // The relative velocity along the spring, times li.angle, is added to the stretch force so
        // motion along the spring is resisted.
        int tx = fx + (int) (((long) ux * (long) damp) >> 16);
        int ty = fy + (int) (((long) uy * (long) damp) >> 16);

        int sx = (int) (((long) (tx) * (long) (strength)) >> 16);
        int sy = (int) (((long) (ty) * (long) (strength)) >> 16);

        lia.forceX -= sx;
        lia.forceY -= sy;

        lib.forceX += sx;
        lib.forceY += sy;
    }

    /**
     * Writes the rate of change over dt into slot p: position change is velocity*dt and velocity
     * change is force*inverseMass*dt. Spin and angle are handled separately in updatePhysics().
     */
    private void copyState(int w, int p, int dt) {
        for (int i = 0; i < 6; i++) {
            MenuItem cb = m_arrWheels[i].points[w];

            MenuItem cp = m_arrWheels[i].points[p];

            cp.x = (int) (((long) (cb.vx) * (long) (dt)) >> 16);
            cp.y = (int) (((long) (cb.vy) * (long) (dt)) >> 16);
            int scalar = (int) (((long) (dt) * (long) (m_arrWheels[i].inverseMass)) >> 16);

            cp.vx = (int) (((long) (cb.forceX) * (long) (scalar)) >> 16);
            cp.vy = (int) (((long) (cb.forceY) * (long) (scalar)) >> 16);
        }
    }

    /**
     * Sets slot wheel to slot p1 plus half of slot p2, for position and velocity only. wheel may
     * equal p1, which adds in place.
     */
    private void integrate(int wheel, int p1, int p2) {
        for (int i = 0; i < 6; i++) {
            MenuItem cb = m_arrWheels[i].points[wheel];

            MenuItem cp = m_arrWheels[i].points[p1];

            MenuItem cd = m_arrWheels[i].points[p2];

            cb.x = cp.x + (cd.x >> 1);
            cb.y = cp.y + (cd.y >> 1);

            cb.vx = cp.vx + (cd.vx >> 1);
            cb.vy = cp.vy + (cd.vy >> 1);
        }
    }

    /**
     * Returns 0 as soon as the world reports 0 for a tested part, otherwise 1 if any part reported
     * 1, otherwise 2. Parts 3 and 4 are skipped.
     */
    private int checkCollision(int wheel) {
        int result = 2;

        int wheelMaxX = m_arrWheels[1].points[wheel].x >= m_arrWheels[2].points[wheel].x
                ? m_arrWheels[1].points[wheel].x : m_arrWheels[2].points[wheel].x;

        int maxX = wheelMaxX >= m_arrWheels[5].points[wheel].x ? wheelMaxX : m_arrWheels[5].points[wheel].x;

        int wheelMinX = m_arrWheels[1].points[wheel].x >= m_arrWheels[2].points[wheel].x
                ? m_arrWheels[2].points[wheel].x : m_arrWheels[1].points[wheel].x;

        int minX = wheelMinX >= m_arrWheels[5].points[wheel].x ? m_arrWheels[5].points[wheel].x : wheelMinX;

        // The world is prepared with an x range covering both wheels and part 5, widened by 1.75
        // units on each side, plus part 5's height.
        m_pWorld.prepareCollision((minX - WHEEL_SIZE[0]),
                (maxX + WHEEL_SIZE[0]), m_arrWheels[5].points[wheel].y);

        //update normals
        int px = m_arrWheels[1].points[wheel].x - m_arrWheels[2].points[wheel].x;
        int py = m_arrWheels[1].points[wheel].y - m_arrWheels[2].points[wheel].y;
        int length = approxLength(px, py);

        int Nx = (int) ((((long) px << 32) / (long) length) >> 16);

        // Ny is negated, so (Ny, Nx) is a unit vector perpendicular to the rear-to-front axis.
        int Ny = -(int) ((((long) py << 32) / (long) length) >> 16);

        int q;

        for (int i = 0; i < 6; i++) {
            if (i == 4 || i == 3) {
                continue;
            }

            MenuItem cb = m_arrWheels[i].points[wheel];

            //the trunk is tested one unit along the car's normal
            if (i == 0) {
                // Part 0 is tested one unit off its position and moved back right after, so the
                // slot keeps its true place.
                cb.x += Ny;
                cb.y += Nx;
            }

            q = m_pWorld.collide(cb, m_arrWheels[i].kind);

            if (i == 0) {
                cb.x -= Ny;
                cb.y -= Nx;
            }

            // These hold the normal from the most recent collide call and are overwritten for each
            // tested part.
            m_iNewNx = m_pWorld.normalX;
            m_iNewNy = m_pWorld.normalY;

            //special case for tail
            if (i == 5) {
                // Neither flag is cleared here; createPhysics() clears both, and falling behind
                // the minimum x clears m_bFrontWheelDown.
                if (q != 2) {
                    m_bLost = true;
                }
            }

            if (i == 1) {
                if (q != 2) {
                    m_bFrontWheelDown = true;
                }
            }

            // A later touching part replaces an earlier one as the contact part.
            if (q == 1) {
                m_iContactWheel = i;
                result = 1;
            } else if (q == 0) {
                m_iContactWheel = i;

                return 0;
            }

        }

        return result;
    }

    public final void enableHorizontal(boolean flag) {
        m_bHorizontalOffset = flag;
    }

    /**
     * Converts a whole-unit amount to 16.16 and scales it by 10/128. For example, 256 becomes 20
     * units (0x140000).
     */
    public final void setMaxHorizontalAmount(int amount) {
        amount <<= 16;
        amount = (int) (((long) amount * 0xA0000) >> 16);
        amount = (int) (((long) amount << 32) / 0x800000 >> 16);
        //cap amount for h and v
        m_iMaxAmount = amount;
    }

    public final int getXTranslation() {
        if (m_bHorizontalOffset) {
            // The lead adds the snapshot x velocity divided by 24 to 0.875 of the previous lead.
            // This updates state, so each call moves the smoothing along.
            m_iHorizontalAmount = (int) ((((long) (m_arrCarSnapShot[0].vx) << 32) / 0x180000) >> 16) + (int) (((long) m_iHorizontalAmount * (long) 0XE000) >> 16);
        } else {
            m_iHorizontalAmount = 0;
        }

        m_iHorizontalAmount = m_iHorizontalAmount >= m_iMaxAmount ? m_iMaxAmount : m_iHorizontalAmount;
        m_iHorizontalAmount = m_iHorizontalAmount >= -m_iMaxAmount ? m_iHorizontalAmount : -m_iMaxAmount;

        // << 2 >> 16 scales to 4 per unit and keeps the integer part; 10.5 units becomes 42.
        return ((m_arrCarSnapShot[0].x + m_iHorizontalAmount) << 2 >> 16);
    }

    public final int getYTranslation() {
        if (m_bHorizontalOffset) {
            // Same smoothing for y, also controlled by m_bHorizontalOffset.
            m_iVerticalAmount = (int) ((((long) (m_arrCarSnapShot[0].vy) << 32) / 0x180000) >> 16) + (int) (((long) m_iVerticalAmount * (long) 0XE000) >> 16);
        } else {
            m_iVerticalAmount = 0;
        }

        m_iVerticalAmount = m_iVerticalAmount >= m_iMaxAmount ? m_iMaxAmount : m_iVerticalAmount;
        m_iVerticalAmount = m_iVerticalAmount >= -m_iMaxAmount ? m_iVerticalAmount : -m_iMaxAmount;

        return ((m_arrCarSnapShot[0].y + m_iVerticalAmount) << 2 >> 16);
    }

    public final int getCarSpeed() {
        // Passes the further-forward wheel x, or part 0's x when resting, to the world's distance
        // measure.
        int speed = (m_arrCarSnapShot[1].x >= m_arrCarSnapShot[2].x
                ? m_arrCarSnapShot[1].x : m_arrCarSnapShot[2].x);

        if (m_bResting) {
            return m_pWorld.getDistance(m_arrCarSnapShot[0].x);
        } else {

            return m_pWorld.getDistance(speed);
        }
    }

    /**
     * Copies every part's position and angle into slot 5, and also part 0's velocity (for the
     * camera lead) and the rear spin. The lock on m_arrWheels matches loadState(), so a copy is
     * never read half done.
     */
    public final void saveState() {
        synchronized (m_arrWheels) {
            for (int i = 0; i < 6; i++) {
                m_arrWheels[i].points[5].x = m_arrWheels[i].points[mainWheel].x;
                m_arrWheels[i].points[5].y = m_arrWheels[i].points[mainWheel].y;

                m_arrWheels[i].points[5].angle = m_arrWheels[i].points[mainWheel].angle;
            }

            m_arrWheels[0].points[5].vx = m_arrWheels[0].points[mainWheel].vx;
            m_arrWheels[0].points[5].vy = m_arrWheels[0].points[mainWheel].vy;
            m_arrWheels[2].points[5].spin = m_arrWheels[2].points[mainWheel].spin;
        }
    }

    /**
     * Takes slot 5 into the snapshot under the same lock, for drawing and the getters.
     */
    public final void loadState() {
        synchronized (m_arrWheels) {
            for (int i = 0; i < 6; i++) {
                m_arrCarSnapShot[i].x = m_arrWheels[i].points[5].x;
                m_arrCarSnapShot[i].y = m_arrWheels[i].points[5].y;
                m_arrCarSnapShot[i].angle = m_arrWheels[i].points[5].angle;
            }

            m_arrCarSnapShot[0].vx = m_arrWheels[0].points[5].vx;
            m_arrCarSnapShot[0].vy = m_arrWheels[0].points[5].vy;
            m_arrCarSnapShot[2].spin = m_arrWheels[2].points[5].spin;
        }
    }

    /**
     * Draws the car from the snapshot only. drawLine receives raw 16.16 values, while drawCircle,
     * drawWheel and the limb and head calls get values already converted with << 2 >> 16.
     */
    public final void draw(Dimens g) {
        g.clear();
        // (mx, my) is the unit direction from part 4 to part 3 and (perpX, perpY) is it turned a
        // quarter turn; the rider poses are laid out in these two directions.
        int mx = m_arrCarSnapShot[3].x - m_arrCarSnapShot[4].x;
        int my = m_arrCarSnapShot[3].y - m_arrCarSnapShot[4].y;

        int length = approxLength(mx, my);

        // A zero length leaves the direction at (0,0) instead of dividing by zero.
        if (length != 0) {
            mx = (int) ((((long) mx << 32) / (long) length) >> 16);
            my = (int) ((((long) my << 32) / (long) length) >> 16);
        }

        int perpX = -my;
        int perpY = mx;

        // While resting, the view follows the span between parts 3 and 4, with the smaller x
        // first.
        if (m_bResting) {
            int d1 = m_arrCarSnapShot[4].x;
            int d2 = m_arrCarSnapShot[3].x;
            int len = 0;

            if (d2 < d1) {
                len = d1;
                d1 = d2;
                d2 = len;
            }

            m_pWorld.view.setRange(d1, d2);
        }

        if (Environment.showDebug) {
            m_pWorld.drawDebug(g, m_arrCarSnapShot[0].x, m_arrCarSnapShot[0].y);
        }

        // With brake shown, the two limbs are drawn at the midpoints between part 0 and parts 3
        // and 4, shifted along the axis frame and angled toward part 0.
        if (m_bDecelerate) {
            int frontAngle = FixedMath.atan2Fixed(m_arrCarSnapShot[0].x - m_arrCarSnapShot[3].x, m_arrCarSnapShot[0].y - m_arrCarSnapShot[3].y);
            int rearAngle = FixedMath.atan2Fixed(m_arrCarSnapShot[0].x - m_arrCarSnapShot[4].x, m_arrCarSnapShot[0].y - m_arrCarSnapShot[4].y);

            int x1 = (m_arrCarSnapShot[0].x >> 1) + (m_arrCarSnapShot[3].x >> 1);
            int y1 = (m_arrCarSnapShot[0].y >> 1) + (m_arrCarSnapShot[3].y >> 1);
            int x2 = (m_arrCarSnapShot[0].x >> 1) + (m_arrCarSnapShot[4].x >> 1);
            int y2 = (m_arrCarSnapShot[0].y >> 1) + (m_arrCarSnapShot[4].y >> 1);

            int dy = -my;

            // << 16 >> 16 is one unit and << 15 >> 16 half a unit along that direction; 117964 is
            // 1.8 and 131072 is 2.
            x1 += (int) (((long) dy << 16) >> 16) - (int) (((long) mx << 15) >> 16);
            y1 += (int) (((long) mx << 16) >> 16) - (int) (((long) my << 15) >> 16);

            g.drawRearLimb((x2 + ((int) (((long) dy << 16) >> 16) - (int) ((mx * 117964L) >> 16))) << 2 >> 16,
                    (y2 + ((int) (((long) mx << 16) >> 16) - (int) ((my * 131072L) >> 16))) << 2 >> 16, rearAngle);
            g.drawFrontLimb(x1 << 2 >> 16, y1 << 2 >> 16, frontAngle);
        }

        if (!Micro.menuShown) {
            int rearStyle = 1;
            int frontStyle = 1;

            // Level 1 uses style 0 for the rear wheel, and levels 2 and 3 for both wheels; other
            // levels keep style 1.
            switch (m_iLevel) {
                case 1:
                    rearStyle = 0;
                    break;
                case 2:
                case 3:
                    frontStyle = 0;
                    rearStyle = 0;
                    break;
                default:
                    break;
            }

            g.drawWheel((m_arrCarSnapShot[2].x << 2) >> 16,
                    ((m_arrCarSnapShot[2].y) << 2) >> 16, rearStyle);
            g.drawWheel((m_arrCarSnapShot[1].x << 2) >> 16,
                    ((m_arrCarSnapShot[1].y) << 2) >> 16, frontStyle);
        }

        // Spoke length is 0.9 of the front wheel radius (58982), and width is 0.7 of it (45875).
        int wheelSize = m_arrWheels[1].radius;
        int rad = (int) ((wheelSize * 58982L) >> 16);
        int width = (int) ((wheelSize * 45875L) >> 16);

        g.setColor(0, 0, 0);

        if (Micro.menuShown) {
            // wheelSize + wheelSize << 2 >> 16 parses as ((2*wheelSize) << 2) >> 16, twice the
            // radius in screen units.
            g.drawCircle(m_arrCarSnapShot[1].x << 2 >> 16, m_arrCarSnapShot[1].y << 2 >> 16, wheelSize + wheelSize << 2 >> 16);
            g.drawCircle(m_arrCarSnapShot[1].x << 2 >> 16, m_arrCarSnapShot[1].y << 2 >> 16, rad + rad << 2 >> 16);
            g.drawCircle(m_arrCarSnapShot[2].x << 2 >> 16, m_arrCarSnapShot[2].y << 2 >> 16, wheelSize + wheelSize << 2 >> 16);
            g.drawCircle(m_arrCarSnapShot[2].x << 2 >> 16, m_arrCarSnapShot[2].y << 2 >> 16, width + width << 2 >> 16);
        }

        //spokes of the first wheel
        int angle = m_arrCarSnapShot[1].angle;
        // Five spokes start at the wheel's angle; each is the previous one turned by the same
        // fixed step.
        int cosx = FixedMath.cosFixed(angle);
        int sinx = FixedMath.sinFixed(angle);
        int dcx = (int) (((long) cosx * rad) >> 16);
        int dcy = (int) (((long) sinx * rad) >> 16);
        int stepcos = FixedMath.cosFixed(82354);
        int stepsin = FixedMath.sinFixed(82354);

        for (int i = 0; i < 5; i++) {
            g.drawLine(m_arrCarSnapShot[1].x, m_arrCarSnapShot[1].y,
                    m_arrCarSnapShot[1].x + dcx, m_arrCarSnapShot[1].y + dcy);

            //rotate
            int prevX = dcx;
            // Standard 2D rotation: x' = cos*x - sin*y and y' = sin*x + cos*y, using the old x
            // saved in prevX.
            dcx = ((int) (((long) stepcos * (long) dcx) >> 16) + (int) (((long) (-stepsin) * (long) dcy) >> 16));
            dcy = ((int) (((long) stepsin * (long) prevX) >> 16) + (int) (((long) stepcos * (long) dcy) >> 16));
        }

        //spokes of the second wheel
        int angle2 = m_arrCarSnapShot[2].angle;
        // Rear wheel spokes use the same length and step as the front ones.
        int cosx2 = FixedMath.cosFixed(angle2);
        int sinx2 = FixedMath.sinFixed(angle2);
        int dcx2 = (int) (((long) cosx2 * rad) >> 16);
        int dcy2 = (int) (((long) sinx2 * rad) >> 16);
        int stepcos2 = FixedMath.cosFixed(82354);
        int stepsin2 = FixedMath.sinFixed(82354);

        for (int i = 0; i < 5; i++) {
            g.drawLine(m_arrCarSnapShot[2].x, m_arrCarSnapShot[2].y,
                    m_arrCarSnapShot[2].x + dcx2, m_arrCarSnapShot[2].y + dcy2);

            //rotate
            int prevX = dcx2;
            dcx2 = ((int) (((long) stepcos2 * (long) dcx2) >> 16) + (int) (((long) (-stepsin2) * (long) dcy2) >> 16));
            dcy2 = ((int) (((long) stepsin2 * (long) prevX) >> 16) + (int) (((long) stepcos2 * (long) dcy2) >> 16));
        }

        // Levels 1 and 2 get red rims and level 3 blue ones.
        if (m_iLevel > 0) {
            g.setColor(255, 0, 0);
            if (m_iLevel > 2) {
                g.setColor(100, 100, 255);
            }
            g.drawCircle(m_arrCarSnapShot[2].x << 2 >> 16, m_arrCarSnapShot[2].y << 2 >> 16, 4);
            g.drawCircle(m_arrCarSnapShot[1].x << 2 >> 16, m_arrCarSnapShot[1].y << 2 >> 16, 4);
        }

        if (m_bDecelerate) {
            g.setColor(0xaa, 0, 0);
        } else {
            g.setColor(50, 50, 50);
        }

        // Body circle at the front wheel, with radius WHEEL_SIZE[0], turned to the car's axis.
        g.drawRotatedCircle((m_arrCarSnapShot[1].x << 2 >> 16),
                m_arrCarSnapShot[1].y << 2 >> 16, WHEEL_SIZE[0] << 2 >> 16,
                FixedMath.atan2Fixed(mx, my));

        if (!m_bResting) {
            g.setColor(128, 128, 128);
            g.drawLine(m_arrCarSnapShot[3].x, m_arrCarSnapShot[3].y, m_arrCarSnapShot[1].x, m_arrCarSnapShot[1].y);
        }

        //main car drawing
        int phase = 0;
        // blend 0x10000 with phase 0 means that, when a single pose is used, shade comes from
        // lightIntensity[1].
        int blend = 0x10000;
        int originX = m_arrCarSnapShot[0].x;
        int originY = m_arrCarSnapShot[0].y;

        int w1 = 0, h1 = 0, w2 = 0, h2 = 0, w3 = 0, h3 = 0, w4 = 0, h4 = 0, w5 = 0, h5 = 0, w6 = 0, h6 = 0, w7 = 0, h7 = 0, w8 = 0, h8 = 0;

        // Below neutral, blend = angle*2 runs from the first pose at 0 to the second at 0x8000.
        // Above neutral, phase 1 runs from the middle pose at 0x8000 to the last at 0x10000. For
        // example, angle 0x4000 gives blend 0x8000, halfway between the two.
        int[][] points = null;
        int[][] ph1 = null;
        int[][] ph2 = null;

        //blend between two shapes depending on the steering angle
        if (m_bAccelerate) {
            if (m_iSteeringAngle < 0x8000) {
                ph1 = laState;
                ph2 = originalCar;
                blend = (int) ((m_iSteeringAngle * 131072L) >> 16);
            } else if (m_iSteeringAngle > 0x8000) {
                phase = 1;
                ph1 = originalCar;
                ph2 = caState;
                blend = (int) (((m_iSteeringAngle - 0x8000) * 131072L) >> 16);
            } else {
                points = originalCar;
            }
        } else if (m_iSteeringAngle < 0x8000) {
            ph1 = laState4;
            ph2 = laState3;
            blend = (int) ((m_iSteeringAngle * 131072L) >> 16);
        } else if (m_iSteeringAngle > 0x8000) {
            phase = 1;
            ph1 = laState3;
            ph2 = caState5;
            blend = (int) (((m_iSteeringAngle - 0x8000) * 131072L) >> 16);
        } else {
            points = laState3;
        }

        for (int i = 0; i < originalCar.length; i++) {
            int x;
            int y;

            // Each point is blended linearly between the two poses, then placed from part 0 with x
            // across the axis and y along it.
            if (ph1 != null) {
                x = (int) (((long) ph1[i][0] * (0x10000 - blend)) >> 16)
                        + (int) (((long) ph2[i][0] * blend) >> 16);

                y = (int) (((long) ph1[i][1] * (0x10000 - blend)) >> 16)
                        + (int) (((long) ph2[i][1] * blend) >> 16);
            } else {
                x = points[i][0];
                y = points[i][1];
            }

            int px = originX + (int) (((long) perpX * x) >> 16) + (int) (((long) mx * y) >> 16);
            int py = originY + (int) (((long) perpY * x) >> 16) + (int) (((long) my * y) >> 16);

            // Pose entries 0 to 3 become w5 to w8 and entries 4 to 7 become w1 to w4.
            switch (i) {
                case 0:
                    w5 = px;
                    h5 = py;
                    break;
                case 1:
                    w6 = px;
                    h6 = py;
                    break;
                case 2:
                    w7 = px;
                    h7 = py;
                    break;
                case 3:
                    w8 = px;
                    h8 = py;
                    break;
                case 4:
                    w1 = px;
                    h1 = py;
                    break;
                case 5:
                    w2 = px;
                    h2 = py;
                    break;
                case 6:
                    w3 = px;
                    h3 = py;
                    break;
                case 7:
                    w4 = px;
                    h4 = py;
                    break;
                default:
                    break;
            }

        }

        // Shade blends by the same weight; phase 1 mixes entries 1 and 2 of lightIntensity.
        int shade = (int) (((long) lightIntensity[phase][0] * (0x10000 - blend)) >> 16)
                + (int) (((long) lightIntensity[phase + 1][0] * blend) >> 16);

        if (m_bAccelerate) {
            // drawSegment receives coordinates multiplied by 4 without the >> 16.
            g.drawSegment(w2 << 2, h2 << 2, w5 << 2, h5 << 2, 1);
            g.drawSegment(w5 << 2, h5 << 2, w6 << 2, h6 << 2, 1);
            g.drawSegment(w6 << 2, h6 << 2, w7 << 2, h7 << 2, 2, shade);
            g.drawSegment(w7 << 2, h7 << 2, w1 << 2, h1 << 2, 0);

            int rotate = FixedMath.atan2Fixed(mx, my);
            // Above neutral, the head angle is offset by a further 20588.
            if (m_iSteeringAngle > 0x8000) {
                rotate += 20588;
            }

            g.drawHead(w8 << 2 >> 16, h8 << 2 >> 16, rotate);
        } else {
            g.setColor(0, 0, 0);
            g.drawLine(w2, h2, w5, h5);
            g.drawLine(w5, h5, w6, h6);
            g.setColor(0, 0, 128);
            g.drawLine(w6, h6, w7, h7);
            g.drawLine(w7, h7, w1, h1);
            g.drawLine(w1, h1, w4, h4);
            g.setColor(156, 0, 0);
            g.drawCircle(w8 << 2 >> 16, h8 << 2 >> 16, 8);
        }

        g.setColor(0, 0, 0);
        g.drawPoint(w4 << 2 >> 16, h4 << 2 >> 16);
        g.drawPoint(w3 << 2 >> 16, h3 << 2 >> 16);

        // Without brake shown, the frame is drawn from offsets of half, three quarter, one, one
        // and three quarter and two units along and across the axis from the wheels and parts 0, 3
        // and 4.
        if (!m_bDecelerate) {
            int srx = m_arrCarSnapShot[2].x;
            int sry = m_arrCarSnapShot[2].y;

            int rearTopX = srx + (int) (((long) perpX << 15) >> 16);
            int rearTopY = sry + (int) (((long) perpY << 15) >> 16);
            int rearBottomX = srx - (int) (((long) perpX << 15) >> 16);
            int rearBottomY = sry - (int) (((long) perpY << 15) >> 16);

            int hipX = m_arrCarSnapShot[0].x + (int) (((long) mx << 15) >> 16);
            int hipY = m_arrCarSnapShot[0].y + (int) (((long) my << 15) >> 16);
            int seatX = hipX - (int) ((mx * 131072L) >> 16);
            int seatY = hipY - (int) ((my * 131072L) >> 16);
            int seatTopX = seatX + (int) (((long) perpX << 16) >> 16);
            int seatTopY = seatY + (int) (((long) perpY << 16) >> 16);
            int seatFrontX = seatX + (int) ((mx * 49152L) >> 16) + (int) ((perpX * 49152L) >> 16);
            int seatFrontY = seatY + (int) ((my * 49152L) >> 16) + (int) ((perpY * 49152L) >> 16);
            int seatMidX = seatX + (int) (((long) perpX << 15) >> 16);
            int seatMidY = seatY + (int) (((long) perpY << 15) >> 16);

            int frontX = m_arrCarSnapShot[1].x;
            int frontY = m_arrCarSnapShot[1].y;

            int footX = m_arrCarSnapShot[4].x - (int) ((mx * 49152L) >> 16);
            int footY = m_arrCarSnapShot[4].y - (int) ((my * 49152L) >> 16);
            int footTopX = footX - (int) (((long) perpX << 15) >> 16);
            int footTopY = footY - (int) (((long) perpY << 15) >> 16);
            int toeX = footX - (int) ((mx * 131072L) >> 16) + (int) (((long) perpX << 14) >> 16);
            int toeY = footY - (int) ((my * 131072L) >> 16) + (int) (((long) perpY << 14) >> 16);

            int handX = m_arrCarSnapShot[3].x;
            int handY = m_arrCarSnapShot[3].y;
            int handTopX = handX + (int) (((long) perpX << 15) >> 16);
            int handTopY = handY + (int) (((long) perpY << 15) >> 16);
            int barX = handX + (int) ((perpX * 114688L) >> 16) - (int) (((long) mx << 15) >> 16);
            int barY = handY + (int) ((perpY * 114688L) >> 16) - (int) (((long) my << 15) >> 16);

            g.setColor(50, 50, 50);
            g.drawCircle(seatMidX << 2 >> 16, seatMidY << 2 >> 16, 4);

            // The links to the rear and front wheels are drawn only while not resting.
            if (!m_bResting) {
                g.drawLine(rearTopX, rearTopY, seatTopX, seatTopY);
                g.drawLine(rearBottomX, rearBottomY, seatX, seatY);
            }

            g.drawLine(hipX, hipY, seatX, seatY);
            g.drawLine(hipX, hipY, handX, handY);
            g.drawLine(seatFrontX, seatFrontY, handTopX, handTopY);
            g.drawLine(handTopX, handTopY, barX, barY);

            if (!m_bResting) {
                g.drawLine(handX, handY, frontX, frontY);
                g.drawLine(barX, barY, frontX, frontY);
            }

            g.drawLine(seatTopX, seatTopY, footTopX, footTopY);
            g.drawLine(seatFrontX, seatFrontY, footX, footY);
            g.drawLine(footX, footY, toeX, toeY);
            g.drawLine(footTopX, footTopY, toeX, toeY);
        }

        // The world is drawn after everything else in the frame.
        m_pWorld.draw(g);
    }

}

package vptw;

import viewpoint.render.SceneData;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoGridSquare;
import zombie.vehicles.BaseVehicle;
import zombie.vehicles.VehiclePart;

/**
 * State of the first local player and the windshield of the vehicle they
 * sit in: movement speed, misted glass, rain and snow on the glass and the
 * wiper mode.
 */
public final class Screen {
    /** how misted the inside of the glass is right now, 0 to 1 */
    public static volatile float carMist;
    /** the player is in a vehicle and the windshield effects are on */
    public static volatile boolean inCar;
    /** the windshield is present and not broken */
    public static volatile boolean glass;
    /** the engine is running */
    public static volatile boolean engine;
    /** rain on the outside of the glass while the vehicle stands outside,
     * 0 to 1 */
    public static volatile float carRain;
    /** the same for snow */
    public static volatile float carSnow;
    /** mode to force on the wipers: 0 off, 1 intermittent,
     * 2 continuous; negative leaves the automatic choice */
    public static volatile int wiperMode = -1;

    private static volatile float moveSpeed;
    private static float lastPX = Float.NaN, lastPY;
    private static float coldFor;
    private static float carMistS;
    private static boolean wasOut = true;
    private static boolean failed;
    //whether the player is in any vehicle, whatever the windshield setting
    private static volatile boolean anyCar;

    /** Samples the first local player; dt is the frame time in seconds. */
    static void sample(SceneData s, float dt) {
        if (failed) return;
        try {
            IsoPlayer p = IsoPlayer.players[0];
            if (p == null || dt <= 0) return;
            float px = p.getX(), py = p.getY();
            // NaN marks no previous position, so the first sample after reset only records it.
            // Speed is capped at 30 and eased at rate dt*4. At 60 fps a 0.1 step is 6 per second
            // and moves a resting value to 0.4.
            if (!Float.isNaN(lastPX))
                moveSpeed += (Math.min(30f,
                    (float) Math.hypot(px - lastPX, py - lastPY) / dt)
                    - moveSpeed) * Math.min(1f, dt * 4f);
            lastPX = px;
            lastPY = py;
            BaseVehicle car = p.getVehicle();
            IsoGridSquare sq = p.getCurrentSquare();
            boolean outside = sq != null && sq.isOutside() && car == null;
            //being out in the cold mists the glass over when getting into
            //a running car, but only after standing in the cold for a while
            if (outside && Storm.temperature < 3f) coldFor += dt;
            else if (outside) coldFor = Math.max(0f, coldFor - dt);
            // wasOut still holds last frame's value here, so this fires on the frame of getting
            // in, and it must be updated only after this check. Max keeps any stronger mist
            // already there.
            if (wasOut && car != null && car.isEngineRunning()
                && coldFor > 15f && Settings.windshield)
                carMistS = Math.max(carMistS,
                    0.55f + 0.45f * Storm.smooth(3f, -12f, Storm.temperature));
            wasOut = outside;
            // Mist clears at 1/12 per second, so full mist goes in 12 seconds. Leaving the vehicle
            // clears it at once.
            carMistS = car == null ? 0f
                : Math.max(0, carMistS - dt / 12f);
            carMist = carMistS;
            anyCar = car != null;
            boolean inV = car != null && Settings.windshield;
            inCar = inV;
            if (inV) {
                VehiclePart w = car.getPartById("Windshield");
                glass = w != null && w.getInventoryItem() != null
                    && w.getCondition() > 0;
                engine = car.isEngineRunning();
                //rain and snow reach the glass only while the vehicle
                //stands outside
                IsoGridSquare cs = car.getCurrentSquare();
                boolean open = cs == null || cs.isOutside();
                // At most one of rain and snow is nonzero. Rain must be strictly greater, so a tie
                // goes to snow.
                carRain = open && Storm.rain > Storm.snow ? Storm.rain : 0;
                carSnow = open && Storm.snow >= Storm.rain ? Storm.snow : 0;
            } else {
                glass = false;
                engine = false;
                carRain = carSnow = 0;
            }
        } catch (Throwable t) {
            // failed is never cleared, not even by reset. inCar going false makes wipers() return
            // 0.
            failed = true;
            inCar = false;
            carMist = 0;
            Log.error("local player state for weather effects (switched off)", t);
        }
    }

    /** Whether the local player sits in any vehicle. */
    static boolean inAnyVehicle() {
        return anyCar;
    }

    /** Smoothed speed of the local player, in world units per second,
     * capped at 30. */
    static float moveSpeed() {
        return moveSpeed;
    }

    /**
     * The mode the wipers run in this frame: 0 off, 1 intermittent,
     * 2 continuous. Zero unless the player is in a car with the engine
     * running and the windshield whole.
     */
    static int wipers() {
        if (!inCar || !engine || !glass) return 0;
        int mode = wiperMode;
        // A forced mode is returned as it is, even above 2.
        if (mode >= 0) return mode;
        if (!Settings.autoWipers) return 0;
        //automatic: intermittent in light weather, continuous when it
        //is coming down hard. Snow counts a little less than rain.
        float urgency = Math.max(carRain, carSnow * 0.8f);
        // Snow at 0.7 counts as 0.56 and gives continuous. Below 0.03 the wipers stay off.
        return urgency > 0.5f ? 2 : urgency > 0.03f ? 1 : 0;
    }

    /** Clears the sampled player state. */
    static void reset() {
        carMistS = 0f;
        carMist = 0f;
        coldFor = 0f;
        wasOut = true;
        lastPX = Float.NaN;
        moveSpeed = 0f;
    }

    private Screen() {
    }
}

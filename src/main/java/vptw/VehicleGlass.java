/*
 * Patches the vehicle glass fragment shader and feeds it per-car weather state. inject inserts a
 * GLSL function before main and routes the translucent call through it. While a vehicle's
 * materials are built, captureEnter, materialAdded and captureExit fill a float array of STRIDE
 * floats per material slot, and materialAdded integrates snow, wetness and wiper motion per car in
 * carStates. At draw time perDraw looks up the draw's slot and uploads glass uniforms, or hands
 * car body programs to snowDraw. Any thrown error sets failed, after which both paths switch their
 * uniforms off.
 */
package vptw;

import java.lang.reflect.Field;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3f;

import viewpoint.platform.GlProgram;
import viewpoint.render.ModelDraws;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoGridSquare;
import zombie.vehicles.BaseVehicle;
import zombie.vehicles.VehiclePart;

/**
 * Rain on vehicle glass.
 *
 * <p>Patches Viewpoint's {@code vehicle_glass.frag} so the glass shows the
 * weather: beads, streams running downstream, snowflakes, frost, mist and
 * wipers clearing the windshield. Per-car state is gathered while a vehicle's
 * materials are built and uploaded as uniforms on each glass draw. The same
 * state also drives the snow and wetness coat on car bodies.
 *
 * <p>Any version of the shader this class does not recognise is left unpatched.
 */
public final class VehicleGlass {

    /* --- per-car shader state: 20 floats per material slot ---------------- */

    static final int STRIDE = 20;

    /** Per car: wiper phase, bead drift, run drift, last time, snow cover, wetness. */
    private static final WeakHashMap<BaseVehicle, float[]> carStates = new WeakHashMap<>();
    /**
     * Time origin for the per-car clocks, so seconds since class load stay small enough for float
     * precision.
     */
    private static final long START_NANOS = System.nanoTime();

    /* --- capture ---------------------------------------------------------- */

    private static Object current;        // the vehicle whose materials are being built
    /**
     * Read reflectively through frameCamX/Y/Z to make vehicle positions camera-relative.
     */
    private static Object currentFrame;   // Frame, for the camera-relative position
    /**
     * Keyed by the materials object passed to materialAdded; perDraw finds the same array through
     * ModelDraws.vehicles, so both must be the same object for a lookup to hit.
     */
    private static final ConcurrentHashMap<Object, float[]> slotTable = new ConcurrentHashMap<>();
    /**
     * Scratch vector overwritten by each materialAdded call.
     */
    private static final Vector3f fwd = new Vector3f();

    private static Field drawMaterial;
    private static Field frameCamX, frameCamY, frameCamZ;
    /**
     * reflected becomes true on the first reflect call even if a lookup throws; nothing shown here
     * clears failed once set.
     */
    private static boolean failed, reflected;
    /**
     * Counts successful shader patches.
     */
    public static volatile int injected;
    private static long frostSince;

    /** A distinctive marker string; reapplying over an already-injected source is skipped. */
    static final String MARK = "// True Weathers: rain on vehicle glass";
    /**
     * Must match the shader text exactly; CALL_TO keeps the arguments and appends the normal n.
     */
    static final String CALL_FROM = "translucent(mix(colour, v.lamp.rgb, v.lamp.a), uGlassAlpha, length(vPos - uEye));";
    static final String CALL_TO = "vtwg_glassRain(mix(colour, v.lamp.rgb, v.lamp.a), uGlassAlpha, length(vPos - uEye), n);";

    /* --- the shader patch -------------------------------------------------- */

    /** Patches only vehicle_glass.frag; any other source is returned unchanged. */
    public static String inject(String name, String src) {
        // Any error leaves the source as it was, so a bad patch never breaks shader loading.
        try {
            if (src == null || !"vehicle_glass.frag".equals(name) || !VP.vehicleGlassOk) {
                return src;
            }
            if (src.contains(MARK)) {
                return src; // a second pass over an already-injected source
            }
            // The injected function goes just before main, after the declarations it uses.
            int m = src.indexOf("void main()");
            // Each anchor is something the injected code or the call swap relies on: the call to
            // replace, the Vehicle and normal locals, and the vPos input.
            if (m < 0
                    || !src.contains(CALL_FROM)
                    || !src.contains("Vehicle v = vehicle();")
                    || !src.contains("vec3 n = normalize(vNormal);")
                    || !src.contains("in vec3 vPos;")) {
                Log.warn("vehicle glass: Viewpoint's vehicle_glass.frag is not the one this version knows; rain on vehicle glass off");
                return src;
            }
            injected++;
            Log.info("rain on vehicle glass: added to Viewpoint's vehicle glass shader");
            // The replace binds to the tail only, so only the call inside main is swapped and the
            // inserted function's own translucent call stays intact.
            return src.substring(0, m) + GLSL + "\n" + src.substring(m)
                    .replace(CALL_FROM, CALL_TO);
        } catch (Throwable t) {
            return src;
        }
    }

    /**
     * The injected source. It wraps Viewpoint's {@code translucent()} call of
     * {@code vehicle_glass.frag}; {@code n} is its surface normal. The glass gets
     * beads, streams, snowflakes, frost and mist; running wipers clear the
     * windshield in a moving arc.
     */
    static final String GLSL = String.join("\n",
            MARK,
            "uniform vec4 uVTWG_Weather;   // active, rain, snow, time (s)",
            "uniform vec4 uVTWG_Car;       // speed m/s, wipers on, wiper phase 0..1, bead drift m",
            "uniform vec4 uVTWG_Fwd;       // forward (render), half width m",
            "uniform vec4 uVTWG_Pos;       // centre (render, camera-relative), in the open",
            "uniform vec4 uVTWG_Glass;     // frost, mist, run drift, valid",
            "float vtwg_hash(vec2 p) { vec3 p3 = fract(vec3(p.xyx) * 0.1031); p3 += dot(p3, p3.yzx + 33.33); return fract((p3.x + p3.y) * p3.z); }",
            "float vtwg_noise(vec2 p) { vec2 i = floor(p), f = fract(p); f = f * f * (3.0 - 2.0 * f);",
            "  return mix(mix(vtwg_hash(i), vtwg_hash(i + vec2(1, 0)), f.x), mix(vtwg_hash(i + vec2(0, 1)), vtwg_hash(i + vec2(1, 1)), f.x), f.y); }",
            "// time since the (invisible) wiper last passed lateral position x in -1..1",
            "float vtwg_sinceWipe(float x) {",
            "  float cycle = 2.6, stroke = 0.85;",
            "  if (uVTWG_Car.y > 1.5) cycle = 0.8;",
            "  float t = uVTWG_Car.z * cycle;",
            "  float u = clamp(x * 0.5 + 0.5, 0.0, 1.0);",
            "  float ta = stroke * acos(1.0 - 2.0 * u) / 6.2831853, tb = stroke - ta;",
            "  return t > tb ? t - tb : (t > ta ? t - ta : t + cycle - tb);",
            "}",
            "void vtwg_glassRain(vec3 colour, float alpha, float fromEye, vec3 n) {",
            "  if (uVTWG_Weather.x < 0.5 || uVTWG_Glass.w < 0.5) { translucent(colour, alpha, fromEye); return; }",
            "  vec3 rel = vPos - uVTWG_Pos.xyz;",
            "  vec3 ng = normalize(vNormal);",
            "  vec3 e1 = cross(vec3(0.0, 1.0, 0.0), ng);",
            "  e1 = length(e1) > 0.05 ? normalize(e1) : normalize(cross(uVTWG_Fwd.xyz, ng) + vec3(1e-4));",
            "  vec3 e2 = cross(ng, e1); if (e2.y < 0.0) e2 = -e2;",
            "  vec2 q = vec2(dot(rel, e1), dot(rel, e2));                    // metres on the glass",
            "  // flow over the glass: gravity, plus the airflow of driving",
            "  vec3 flow = vec3(0.0, -1.0, 0.0) - uVTWG_Fwd.xyz * clamp(uVTWG_Car.x / 12.0, 0.0, 3.0);",
            "  vec3 ft = flow - ng * dot(flow, ng);",
            "  vec2 f2 = vec2(dot(ft, e1), dot(ft, e2));",
            "  float fl = length(f2);",
            "  vec2 fd = fl > 1e-3 ? f2 / fl : vec2(0.0, -1.0);",
            "  vec2 r = vec2(dot(q, vec2(-fd.y, fd.x)), dot(q, fd));            // y runs downstream",
            "  float wet = uVTWG_Pos.w * clamp(uVTWG_Weather.y * 1.6, 0.0, 1.0);",
            "  float snow = uVTWG_Pos.w * clamp(uVTWG_Weather.z * 1.4, 0.0, 1.0);",
            "  // wipers clear the windshield in a moving arc; the glass fills again with time",
            "  float refill = 1.0;",
            "  float shield = 1.0 - step(0.01, length(texture(uZones, vUv).rgb - zone(10)));",
            "  if (uVTWG_Car.y > 0.5 && shield > 0.5) {",
            "    vec3 side = normalize(cross(vec3(0.0, 1.0, 0.0), uVTWG_Fwd.xyz) + vec3(1e-4));",
            "    float x = dot(rel, side) / max(uVTWG_Fwd.w * 0.8, 0.3);",
            "    refill = clamp(vtwg_sinceWipe(x) / mix(3.5, 0.9, max(wet, snow)), 0.0, 1.0);",
            "  }",
            "  // beads: at speed they are blown along the glass, stretched and thinned",
            "  float blow = clamp(uVTWG_Car.x / 25.0, 0.0, 1.0);",
            "  vec2 rb = r - vec2(0.0, uVTWG_Car.w);",
            "  vec2 c = rb / 0.022; vec2 id = floor(c); vec2 f = fract(c) - 0.5;",
            "  f.y /= 1.0 + 1.5 * blow;",
            "  float h = vtwg_hash(id);",
            "  vec2 o = (vec2(vtwg_hash(id + 3.1), vtwg_hash(id + 7.7)) - 0.5) * 0.5;",
            "  float rad = 0.14 + 0.22 * vtwg_hash(id + 1.9);",
            "  float bead = (1.0 - smoothstep(rad * 0.65, rad, length(f - o))) * float(h < wet * 0.75 * (1.0 - 0.5 * blow)) * float(vtwg_hash(id + 5.3) < refill);",
            "  // runs: streams downstream, faster with airflow",
            "  float w = 0.035; float col = floor(r.x / w); float cx = (fract(r.x / w) - 0.5) * w;",
            "  float hc = vtwg_hash(vec2(col, 17.0));",
            "  float speed = 0.06 + 0.12 * hc;",
            "  float yh = fract(uVTWG_Weather.w * speed * 0.6 + uVTWG_Glass.z + hc * 9.0) * 3.0 - 1.5;",
            "  float dy = r.y - yh;",
            "  float runs = float(hc < wet * wet * 0.3);                          // only some streams, more in heavy rain",
            "  float head = (1.0 - smoothstep(0.004, 0.008, length(vec2(cx, dy * 0.6)))) * runs;",
            "  float trail = (1.0 - smoothstep(0.0008, 0.0022, abs(cx))) * step(dy, 0.0) * (1.0 - smoothstep(0.0, 0.18, -dy)) * runs * 0.35;",
            "  float drops = clamp(max(bead, max(head, trail * refill)), 0.0, 1.0);",
            "  // snowflakes settle (and stay on parked cars)",
            "  vec2 sc = q / 0.03; vec2 sid = floor(sc);",
            "  float fs = 0.08 + 0.2 * vtwg_hash(sid + 6.0);",
            "  float flake = (1.0 - smoothstep(fs * 0.5, fs, length(fract(sc) - 0.5 - (vec2(vtwg_hash(sid + 2.0), vtwg_hash(sid + 4.0)) - 0.5) * 0.7)))",
            "      * float(vtwg_hash(sid + 8.0) < snow * 0.6) * refill;",
            "  // frost and mist",
            "  float fn = vtwg_noise(q * 70.0) * 0.45 + vtwg_noise(q * 18.0) * 0.4 + vtwg_noise(q * 5.0) * 0.35;",
            "  float frost = uVTWG_Glass.x * smoothstep(0.45, 0.8, fn);",
            "  float mist = uVTWG_Glass.y * (0.75 + 0.25 * vtwg_noise(q * 6.0));",
            "  // compose on the glass: beads darken toward the rim and catch a highlight, flakes and frost white",
            "  float lum = dot(colour, vec3(0.2126, 0.7152, 0.0722));",
            "  vec3 hi = colour * 1.6 + vec3(0.05);",
            "  vec3 c2 = mix(colour, colour * 0.45 + hi * 0.25, drops);",
            "  float a = mix(alpha, max(alpha, 0.72), drops);",
            "  vec3 white = vec3(0.6, 0.63, 0.68) * (0.35 + lum * 2.0) + colour * 0.3;",
            "  c2 = mix(c2, white, max(flake, frost));",
            "  a = mix(a, 0.9, max(flake, frost * 0.85));",
            "  c2 = mix(c2, white * 0.9, mist);",
            "  a = mix(a, 0.8, mist);",
            "  translucent(c2, a, fromEye);",
            "}");

    /* --- capture hooks ---------------------------------------------------- */

    /** Sets the owner and the Frame for the following {@link #materialAdded} calls. */
    public static void captureEnter(Object frame, Object owner) {
        // Static fields, so every materialAdded until captureExit is credited to this owner and
        // frame.
        current = owner;
        currentFrame = frame;
    }

    /**
     * Clearing the owner makes materialAdded calls outside a capture return early.
     */
    public static void captureExit() {
        current = null;
        currentFrame = null;
    }

    /** Fills the glass state of slot {@code i} for the captured vehicle. */
    public static void materialAdded(Object materials, int i) {
        // Read once so the checks and the cast use the same owner.
        Object owner = current;
        if (failed || owner == null || i < 0 || !(owner instanceof BaseVehicle)) {
            return;
        }
        try {
            if (!reflect()) {
                return;
            }
            BaseVehicle v = (BaseVehicle) owner;
            float[] f = slotTable.get(materials);
            if (f == null || f.length < (i + 1) * STRIDE) {
                // Grows to at least 64 slots or twice the needed index: a first call with i = 0
                // gives 64 × 20 = 1280 floats, while i = 70 gives 142 slots; earlier slots are
                // copied across.
                float[] nf = new float[Math.max(64, (i + 1) * 2) * STRIDE];
                if (f != null) {
                    System.arraycopy(f, 0, nf, 0, f.length);
                }
                f = nf;
                slotTable.put(materials, f);
            }
            int o = i * STRIDE;
            // km/h to m/s; the absolute value makes reversing count as speed too.
            float speed = Math.abs(v.getCurrentSpeedKmHour()) / 3.6f;
            v.getForwardVector(fwd);
            float cx = frameCamX.getFloat(currentFrame), cy = frameCamY.getFloat(currentFrame), cz = frameCamZ.getFloat(currentFrame);
            f[o] = speed;
            // Forward is mirrored on x and z into render space.
            f[o + 1] = -fwd.x; f[o + 2] = fwd.y; f[o + 3] = -fwd.z;             // render space
            // Camera-relative position in render axes: a car at x = 105 with camX = 100 gives −5;
            // game Z becomes render height, scaled and offset as written.
            f[o + 4] = -(v.getX() - cx);
            f[o + 5] = (v.getZ() - cz) * 2.4494896f + 0.7f;
            f[o + 6] = -(v.getY() - cy);
            float halfW;
            try {
                // Half the script's width clamped to 0.6..1.5 m: a 2.2 m car gives 1.1, a 4 m one
                // 1.5; any failure falls back to 0.9.
                halfW = Math.max(0.6f, Math.min(1.5f, v.getScript().getExtents().x * 0.5f));
            } catch (Throwable t) {
                halfW = 0.9f;
            }
            f[o + 7] = halfW;

            IsoGridSquare sq = v.getCurrentSquare();
            // A car with no square counts as in the open.
            boolean open = sq == null || (sq.isOutside() && !sq.haveRoof);
            boolean running = v.isEngineRunning();
            // Only player 0's own car takes wipers and mist from Screen.
            boolean driver = Screen.inCar && IsoPlayer.players[0] != null && IsoPlayer.players[0].getVehicle() == v;
            // Other cars run their wipers only with an intact windshield.
            VehiclePart ws = v.getPartById("Windshield");
            boolean hasWs = ws != null && ws.getInventoryItem() != null && ws.getCondition() > 0;

            /* Per-car state, integrated with a clamped dt so frame hitches
               cannot jump it. */
            float t = (System.nanoTime() - START_NANOS) * 1e-9f;
            // The weak map drops a car's state once the vehicle is collected. Layout: 0 wiper
            // phase, 1 bead drift, 2 run drift, 3 last time, 4 snow, 5 wetness.
            float[] cs = carStates.get(v);
            if (cs == null) {
                // A new car starts with the area's snow only if it stands outside, parked and with
                // the engine off, and with the area's wetness capped at 1 if outside and parked;
                // cs[3] = t makes the first dt zero.
                cs = new float[]{0f, 0f, 0f, t,
                        open && speed < 1f && !running ? Storm.snowCover : 0f,
                        open && speed < 1f ? Math.min(1f, Storm.wetness) : 0f};
                carStates.put(v, cs);
            }
            float dt = t - cs[3];
            // A 2 s hitch advances the state by only 0.25 s; a negative dt gives 0. Several slots
            // of one car filled in one build see dt near zero after the first, so the state
            // advances about once per build.
            float ddt = Math.max(0f, Math.min(0.25f, dt)); // hitch-clamped step
            cs[3] = t;
            // a long absence means it sat outside through whatever fell, whatever
            // the area the player left looks like now
            if (dt > 60f && open && speed < 1f && !running) {
                cs[4] = Math.max(cs[4], Storm.snowCover * Math.min(1f, dt / 600f));
            }
            cs[4] = carSnow(
                    cs[4], ddt, open, speed, running, Math.max(Storm.snow, Storm.vpSnow),
                    Storm.blizzardSevere, Storm.rain, Storm.temperature);
            cs[5] = carWet(
                    cs[5], ddt, open, speed, running, Math.max(Storm.rain, Storm.vpRain),
                    Storm.temperature, Storm.envOvercast);
            // Other cars wipe only with the engine running, an intact windshield and in the open,
            // when rain or 0.8 × snow exceeds 0.03; mode 2 for rain above 0.5. The shader's
            // vtwg_sinceWipe uses the same 0.8 s and 2.6 s cycles for mode above 1.5 or not.
            int wipersOn = driver ? Screen.wipers()
                    : running && hasWs && open && Math.max(Storm.rain, Storm.snow * 0.8f) > 0.03f
                            ? (Storm.rain > 0.5f ? 2 : 1) : 0;
            float period = wipersOn == 2 ? 0.8f : 2.6f;
            if (wipersOn > 0) {
                // Phase wraps in 0..1 and the shader multiplies it by the cycle length; in fast
                // mode a 16 ms step adds 0.02.
                cs[0] = (cs[0] + ddt / period) % 1f;      // wiper phase
            }
            // bead drift and rivulet scroll
            float k = Math.min(1f, speed / 25f);
            // The modulus keeps the drift bounded so float precision does not decay over long
            // runs.
            cs[1] = (cs[1] + k * 0.5f * ddt) % 1441.792f;
            // Wraps at 1 because the shader only uses it inside fract; at 24 m/s it advances 2 ×
            // 0.05 = 0.1 per second.
            cs[2] = (cs[2] + Math.min(3f, speed / 12f) * 0.05f * ddt) % 1f;
            f[o + 8] = wipersOn;
            f[o + 9] = cs[0];
            f[o + 10] = cs[1];
            // The shader multiplies its rain wetness and snow by this flag, so covered cars get no
            // beads or flakes.
            f[o + 11] = open ? 1f : 0f;
            // Frost on the glass of a car with its engine off, more as it gets colder.
            f[o + 12] = running ? 0f
                    : Storm.smooth(-1, -9, Storm.temperature) * (Settings.windows ? 1f : 0f);
            // Mist is only ever nonzero for the driver's car.
            f[o + 13] = driver ? Screen.carMist : 0f;
            f[o + 14] = cs[2];
            // Arrays start zeroed, so slots never filled read 0 here and perDraw and snowDraw skip
            // them.
            f[o + 15] = 1f; // valid
            // The body coat values are stored even when the glass effect is off; the settings
            // decide them here.
            f[o + 16] = Settings.carSnow && Settings.snowCover ? cs[4] : 0f;
            f[o + 17] = Settings.wetCars ? cs[5] : 0f;
        } catch (Throwable t) {
            // Latches off both the glass and the body coat paths.
            failed = true;
            Log.error("rain on vehicle glass (car state; switched off)", t);
        }
    }

    /* --- per-draw --------------------------------------------------------- */

    /** Uploads the glass uniforms for draw {@code d}, or switches them off. */
    public static void perDraw(Object prog, Object draws, int d) {
        // Other program types are ignored.
        if (!(prog instanceof GlProgram)) {
            return;
        }
        GlProgram p = (GlProgram) prog;
        try {
            // A body program is told apart by its uniform; glass uniforms are never set on it.
            if (p.has("uVTWS_Car")) { // a car body program: snow and wetness coat
                snowDraw(p, draws, d);
                return;
            }
            if (!p.has("uVTWG_Glass")) {
                return;
            }
            // off zeroes the weather and valid flags, and the shader's first test then draws the
            // glass unchanged.
            if (failed || !reflect()) {
                off(p);
                return;
            }
            // Maps draw d to the material slot that materialAdded filled.
            int[] material = (int[]) drawMaterial.get(draws);
            int mat = material[d];
            ModelDraws md = (ModelDraws) draws;
            float[] f = slotTable.get(md.vehicles);
            boolean on = Settings.enabled && Settings.windshield && Storm.active;
            // Bounds and validity check: slot 5 needs (5 + 1) × 20 = 120 floats, which a
            // 1280-float array holds.
            if (!on || f == null || mat < 0 || (mat + 1) * STRIDE > f.length
                    || f[mat * STRIDE + 15] < 0.5f) {
                off(p); // the shader then draws the glass unchanged
                return;
            }
            int o = mat * STRIDE;
            // Active flag, rain, snow and time in seconds; the shader's run animation is driven by
            // this time.
            p.set("uVTWG_Weather", 1f, Storm.rain, Storm.snow, Sync.local());
            // Speed, wiper mode, wiper phase and bead drift, in the order the shader's uVTWG_Car
            // reads them.
            p.set("uVTWG_Car", f[o], f[o + 8], f[o + 9], f[o + 10]);
            p.set("uVTWG_Fwd", f[o + 1], f[o + 2], f[o + 3], f[o + 7]);
            // Position plus the open flag in w.
            p.set("uVTWG_Pos", f[o + 4], f[o + 5], f[o + 6], f[o + 11]);
            // Frost, mist, run drift, and 1 in w so the shader's validity test passes.
            p.set("uVTWG_Glass", f[o + 12], f[o + 13], f[o + 14], 1f);
        } catch (Throwable t) {
            failed = true;
            off(p);
            Log.error("rain on vehicle glass (drawing; switched off)", t);
        }
    }

    /** Uploads the snow and wetness coat for a car body draw. */
    private static void snowDraw(GlProgram p, Object draws, int d) {
        try {
            if (failed || !reflect()) {
                p.set("uVTWS_Car", 0f, 0f, 0f, 0f);
                return;
            }
            // Same slot lookup as perDraw.
            int mat = ((int[]) drawMaterial.get(draws))[d];
            float[] f = slotTable.get(((ModelDraws) draws).vehicles);
            boolean on = Settings.enabled && (Settings.carSnow || Settings.wetCars) && Storm.active;
            // Besides the glass checks, the coat is off when both snow and wetness are at most
            // 0.003.
            if (!on || f == null || mat < 0 || (mat + 1) * STRIDE > f.length
                    || f[mat * STRIDE + 15] < 0.5f
                    || f[mat * STRIDE + 16] <= 0.003f && f[mat * STRIDE + 17] <= 0.003f) {
                p.set("uVTWS_Car", 0f, 0f, 0f, 0f);
                return;
            }
            int o = mat * STRIDE;
            // Snow in x, a fixed 1 in y and wetness in z.
            p.set("uVTWS_Car", f[o + 16], 1f, f[o + 17], 0f);
            p.set("uVTWS_Pos", f[o + 4], f[o + 5], f[o + 6], f[o + 7]);
            p.set("uVTWS_Fwd", f[o + 1], f[o + 2], f[o + 3], 0f);
        } catch (Throwable t) {
            failed = true;
            // Setting the uniform may itself throw, so it is guarded separately and the error
            // still gets logged.
            try {
                p.set("uVTWS_Car", 0f, 0f, 0f, 0f);
            } catch (Throwable ignore) {
            }
            Log.error("snow on cars (drawing; switched off)", t);
        }
    }

    /**
     * Snow cover on a car: it settles on an exposed car while it snows and is
     * cold (less with the engine running), is shaken off above 3 m/s, and melts
     * with a running engine, warmth and rain. Clamped to 0..1.
     */
    static float carSnow(float snow, float dt, boolean exposed, float speed, boolean running,
            float snowfall, float blizzard, float rain, float temperature) {
        // Also returns the input when dt is NaN, since NaN > 0 is false.
        if (!(dt > 0f)) {
            return snow;
        }
        if (exposed && snowfall > 0.02f && temperature < 1.5f) {
            // Example: snowfall 0.5, no blizzard, engine off gives 0.0015 per second, about 11
            // minutes from bare to full; a running engine cuts that to 35 %.
            snow += dt * (0.003f * snowfall + 0.012f * blizzard) * (running ? 0.35f : 1f);
        }
        if (speed > 3f) {
            // Shaking off ramps from 3 m/s to full at 15 m/s, 0.03 per second.
            snow -= dt * 0.03f * Math.min(1f, (speed - 3f) / 12f);
        }
        if (running) {
            snow -= dt * 0.0008f; // engine heat
        }
        if (temperature > 0.5f) {
            // Melting grows with warmth up to 15 degrees: at 10 it removes 0.007 per second.
            snow -= dt * 0.0007f * Math.min(temperature, 15f);
        }
        if (exposed && rain > 0.05f && temperature > 0f) {
            snow -= dt * 0.006f * rain;
        }
        // Result is clamped to 0..1.
        return snow < 0f ? 0f : snow > 1f ? 1f : snow;
    }

    /**
     * Wetness of a car: it rises in rain while exposed, otherwise it dries,
     * faster under a clear sky, in warmth, with the engine running and at
     * speed. Clamped to 0..1.
     */
    static float carWet(float wet, float dt, boolean exposed, float speed, boolean running,
            float rainfall, float temperature, float overcast) {
        // Also returns the input for a NaN dt.
        if (!(dt > 0f)) {
            return wet;
        }
        float v;
        if (exposed && rainfall > 0.05f) {
            // Rainfall 0.5 adds 0.025 per second, wet through from dry in 40 s.
            v = wet + dt * (0.01f + 0.03f * rainfall);
        } else {
            // Example: overcast 1, 10 degrees, engine on, parked gives 0.003 + 0.002 + 0.002 =
            // 0.007 per second; the speed term tops out at 0.01 near 16.7 m/s.
            v = wet - dt * (0.003f + 0.006f * Math.max(0f, 1f - overcast)
                    + Math.max(0f, temperature) * 0.0002f
                    + (running ? 0.002f : 0f) + Math.min(0.01f, speed * 0.0006f));
        }
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    /**
     * Zeroing both Weather.x and Glass.w makes the shader skip its effect.
     */
    private static void off(GlProgram p) {
        // Errors are swallowed because off runs on failure paths.
        try {
            p.set("uVTWG_Weather", 0f, 0f, 0f, 0f);
            p.set("uVTWG_Glass", 0f, 0f, 0f, 0f);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Synchronized so the lookups run once; a throw on the first call reaches the caller, which
     * latches failed, and later calls return whether drawMaterial was found.
     */
    private static synchronized boolean reflect() throws Exception {
        if (reflected) {
            return drawMaterial != null;
        }
        reflected = true;
        // material is a declared field and needs setAccessible; the camera fields are read with
        // getField.
        drawMaterial = VP.cls("viewpoint.render.ModelDraws").getDeclaredField("material");
        drawMaterial.setAccessible(true);
        Class<?> f = VP.cls("viewpoint.core.Frame");
        frameCamX = f.getField("camX");
        frameCamY = f.getField("camY");
        frameCamZ = f.getField("camZ");
        return true;
    }

    public static boolean failed() {
        return failed;
    }

    /** Whether car bodies take the snow coat at all. */
    static boolean carSnowOn() {
        // Needs the setting, a nonzero SnowInject.cars and no latched failure.
        return Settings.carSnow && SnowInject.cars > 0 && !failed;
    }

    /**
     * Static members only; not instantiated.
     */
    private VehicleGlass() {
    }
}

package vptw;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import viewpoint.platform.GlProgram;
import viewpoint.render.FrameContext;

import zombie.GameTime;

/**
 * Weather and sun on Viewpoint's shadows.
 *
 * <p>Viewpoint draws the shadows; this finishes them: the sun through the
 * leaves moves with the wind, the shadow edge goes soft as the clouds move in,
 * the dark is weakened by night and overcast and washed out with distance in
 * haze, fog and rain; then short contact shadows ground what touches the floor.
 *
 * <p>It welds onto four of Viewpoint's own files: sun.glsl (the weather and
 * the fade), sun_filter.glsl (the soft edge), crown_shadow.glsl (the gaps in
 * the leaves) and light.frag (the contact shadows, done on screen after the
 * lighting). A file that is not the one this was written against is noticed
 * and that part stays off, drawn as Viewpoint draws it.
 */
public final class Shadows {

    /**
     * Every patch puts MARK into the text and returns a source that already holds it unchanged, so
     * a second pass adds nothing.
     */
    static final String MARK = "// True Weathers: shadows";
    public static volatile int sunFiles;
    public static volatile int filters;
    public static volatile int crowns;
    public static volatile int contacts;
    /**
     * Synchronized so each file's warning is logged once, whichever thread adds it.
     */
    private static final Set<String> warned =
            Collections.synchronizedSet(new HashSet<>());

    // ---- the weather's levers ----
    /** the penumbra's half width, as a tangent */
    public static volatile float spread;
    /** how much of the dark is held back, by a dark night and a full overcast */
    public static volatile float weaken;
    /** how much of the dark is washed out to nothing with distance */
    public static volatile float fade;
    /**
     * 80 is fadeDistFor(0), the clear-weather reach.
     */
    public static volatile float fadeDist = 80f;
    /** the short inked shadows that touch things, in the final image */
    public static volatile float contact;
    /**
     * Lengths are in squares, per the shader's uniform comment. contactSteps is rewritten each
     * frame from the quality.
     */
    public static volatile float contactLength = 0.45f;
    public static volatile float contactSteps = 8f;
    public static volatile float contactReach = 40f;
    /** the sun through the leaves */
    public static volatile float leaves;
    public static volatile float swayX, swayY;
    /** how thin the leaf noise is, by season */
    public static volatile float gaps;
    /** the moon's lit share (0 new, 1 full), read live. 1 until the
     *  first read so nothing weakens before it arrives. */
    public static volatile float moonLit = 1f;

    private Shadows() {}

    // ================================================================ the maths

    static float clamp01(float v) {
        // NaN passes through unchanged, as neither comparison holds.
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    /**
     * Needs a < b; every caller passes constant bounds in that order.
     */
    static float smooth(float a, float b, float x) {
        float t = clamp01((x - a) / (b - a));
        return t * t * (3f - 2f * t);
    }

    /**
     * The softness: the tangent of the light's half width. Golden hour,
     * overcast, haze and rain each widen it, up to a ceiling of 0.3.
     */
    static float spreadFor(float overcast, float haze, float rain, float golden) {
        // Example: a clear noon gives 0.012 and full overcast alone 0.172. Every input at 1 sums
        // to 0.332, which is held to 0.30.
        return Math.min(0.012f + 0.030f * clamp01(golden) + 0.160f * clamp01(overcast)
                + 0.080f * clamp01(haze) + 0.050f * clamp01(rain), 0.30f);
    }

    /**
     * How much of the dark is held back: nights with little moon hold back
     * most of it, a heavy overcast some more.
     */
    static float weakenFor(float overcast, float nightT, float moonLit) {
        // Example: a full night under a new moon leaves moon at 0.2, so weaken is 0.8 when clear
        // and 0.91 at full overcast. A full moon or daytime gives 0 when clear and 0.55 under a
        // full overcast.
        float moon = 1f - clamp01(nightT) * (1f - clamp01(moonLit)) * 0.8f;
        return 1f - moon * (1f - 0.55f * smooth(0.55f, 1f, overcast));
    }

    /** where the dark is washed out to nothing: haze, fog and heavy rain */
    static float fadeFor(float haze, float fogStorm, float rain) {
        // Rain alone fades nothing below 0.3 and never more than 0.7.
        return clamp01(Math.max(Math.max(haze, fogStorm), 0.7f * smooth(0.3f, 1f, rain)));
    }

    /** and how far the fade reaches: 80 squares when clear, creeping
        nearer, to 14 squares, as the fade grows. */
    static float fadeDistFor(float fade) {
        // Example: a fade of 0.5 gives 47 squares.
        return 80f + (14f - 80f) * clamp01(fade);
    }

    /**
     * The moon's lit share on this date and hour (0 new, 1 full), from the
     * mean length of a lunar month. Call it when the day turns and now and
     * again, not every frame.
     */
    static float moonLitOn(int year, int month, int day, float timeOfDay) {
        // Month is zero-based and clamped to 0..11.
        month = Math.max(0, Math.min(11, month));
        // The day is clamped to the month's length, so day 31 in a 30-day month reads as the 30th.
        // Month is zero-based, hence the + 1.
        int dayOfMonth = Math.max(1, Math.min(YearMonth.of(year, month + 1)
                .lengthOfMonth(), day));
        double date = LocalDate.of(year, month + 1, dayOfMonth)
                .toEpochDay() + timeOfDay / 24.0;
        // The double modulo keeps the age in [0, 29.53) for dates before the offset too, since
        // Java's % keeps the sign of the dividend.
        double age = (((date - 10962.759583333333) % 29.530588853)
                + 29.530588853) % 29.530588853;
        // An age of 0 gives 0 (new); half the month, about 14.77 days, gives 1 (full).
        return (float) (0.5 * (1 - Math.cos(2 * Math.PI * age / 29.530588853)));
    }

    static float gapsFor(int month, float snowCover) {
        float base;
        switch (month) {
            case 0: case 1: case 11: base = 0.42f; break;   // bare leaves
            case 2: base = 0.34f; break;
            case 10: base = 0.34f; break;
            case 9: base = 0.26f; break;
            default: base = 0.18f; break;
        }
        return Math.min(0.5f, base + 0.06f * clamp01(snowCover));
    }

    // ================================================================ the feed

    // the moon, read live: once when the day turns, not per shadow pixel
    private static int lastDay = -1;
    /**
     * Used until GameTime is first read.
     */
    private static int month0 = 5;
    private static int frame;

    /** once a frame, before anything draws */
    static void feed(float dt) {
        try {
            // If GameTime fails, moonLit and month0 keep their last values (1 and 5 at first) and
            // the rest of the feed still runs.
            try {
                GameTime gt = GameTime.getInstance();
                // Days stay below 40, so the key differs for every day of a year.
                int day = gt.getDayPlusOne() + 40 * gt.getMonth();
                float hour = gt.getTimeOfDay();
                month0 = gt.getMonth();
                // Refreshes when the day key changes and on every 600th frame of an unchanged day,
                // so the phase follows the hour within a day. By short-circuit, frame only counts
                // while the day is unchanged.
                if (day != lastDay || (frame++ % 600) == 0) {
                    lastDay = day;
                    moonLit = moonLitOn(gt.getYear(), gt.getMonth(),
                            gt.getDayPlusOne(), hour);
                }
            } catch (Throwable ignored) {}

            boolean on = Settings.softShadows;
            float overcast = Storm.envOvercast, nightT = Storm.envNight;
            float target = on ? spreadFor(overcast, Storm.haze, Storm.rain,
                    Storm.envGolden) : 0f;
            // the softness glides with the weather instead of jumping;
            // off or on the first frame, at once
            if (smoothSpread < 0f || !on) {
                smoothSpread = target;
            } else {
                // This glide does not depend on the frame rate, with a 3 s time constant: after 3
                // s about 63% of the gap is closed. A dt of 0 changes nothing.
                smoothSpread += (target - smoothSpread)
                        * (1f - (float) Math.exp(-dt / 3f));
            }
            spread = smoothSpread;
            weaken = on ? weakenFor(overcast, nightT, moonLit) : 0f;
            fade = on ? fadeFor(Storm.haze, Storm.fogStorm, Storm.rain) : 0f;
            fadeDist = fadeDistFor(fade);
            // Example: a clear day gives 0.85 and a full overcast 0.255. A weakened dark weakens
            // the contacts by the same share.
            contact = Settings.contactShadows
                    ? 0.85f * (1f - 0.7f * smooth(0.4f, 1f, overcast))
                    * (1f - weaken) : 0f;
            // Low quality takes 4 steps, middle 6 and high 8. The shader loop stops at 16 whatever
            // arrives.
            contactSteps = Settings.quality >= 2 ? 8f
                    : Settings.quality == 1 ? 6f : 4f;

            if (Settings.leafShadows) {
                // Taking nanoTime modulo one hour keeps t below 3600 s, so the float seconds keep
                // enough precision for the sine waves.
                float t = (System.nanoTime() % 3_600_000_000_000L) * 1.0e-9f;
                // Calm air gives 0.04; wind of 12 or more with a full gust gives 0.41. The sway
                // reaches up to 1.4 times that.
                float live = 0.04f + 0.22f * Math.min(1f, Storm.windSpeed / 12f)
                        + 0.15f * clamp01(Storm.gust);
                swayX = live * ((float) Math.sin(t * 1.7f)
                        + 0.4f * (float) Math.sin(t * 4.3f + 1.3f));
                swayY = live * ((float) Math.cos(t * 1.1f)
                        + 0.4f * (float) Math.sin(t * 3.7f));
                gaps = gapsFor(month0, Storm.snowCover);
                leaves = 1f;
            } else {
                leaves = 0f; swayX = swayY = gaps = 0f;
            }
        } catch (Throwable ignored) {}
    }

    /** the smoothed spread; below zero until the first frame */
    private static float smoothSpread = -1f;

    /** sets our uniforms on a program that declares them */
    static void upload(GlProgram p,
                       FrameContext fc) {
        // Each uniform is set only where the program declares it, so one call serves every
        // program.
        if (p.has("uTWShadow")) p.set("uTWShadow", spread, weaken, fade, fadeDist);
        if (p.has("uTWShadowQ")) p.set("uTWShadowQ", Settings.quality);
        if (p.has("uTWContact")) {
            p.set("uTWContact", contact, contactLength, contactSteps, contactReach);
            // the frame's view-projection, so the contact loop needs no
            // inverse() per pixel
            if (fc != null && p.has("uTWViewProj"))
                p.set("uTWViewProj", fc.viewProjection);
        }
        if (p.has("uTWLeaves")) p.set("uTWLeaves", leaves, swayX, swayY, gaps);
    }

    // ================================================================ the patches

    /**
     * Adds our modifications to Viewpoint's shadow glsls.
     * If the source is one of the four Viewpoint GLSL files this touches, the
     * text is returned patched; anything else passes through untouched.
     */
    static String inject(String path, String src) {
        switch (path) {
            case "lib/sun.glsl": return sun(src);
            case "lib/sun_filter.glsl": return filter(src);
            case "lib/crown_shadow.glsl": return crown(src);
            case "light.frag": return light(src);
            default: return src;
        }
    }

    static final String INCLUDE_FILTER = "#include \"lib/sun_filter.glsl\"";
    static final String SUNLIT_RETURN = "return lit * smoothstep(0.0, 0.3, facing) * cloudShadow(pos);";
    static final String SUNLIT_HEAD = "float sunlit(vec3 pos, vec3 n, vec3 eye, bool foliage) {";
    static final String FILTER_HEAD = "float sunFilter(int c, vec2 uv, float z) {";

    static String sun(String src) {
        if (src.contains(MARK)) return src;
        // Each anchor must appear exactly once and in this order. The new return has to sit inside
        // sunlit, and shadowTap must be defined above the filter include because the appended
        // filter calls it.
        if (!once(src, INCLUDE_FILTER) || !once(src, SUNLIT_RETURN)
                || !once(src, SUNLIT_HEAD)
                || src.indexOf(SUNLIT_RETURN) < src.indexOf(SUNLIT_HEAD)
                || !src.contains("float shadowTap(int c, vec3 sc)")
                || src.indexOf("float shadowTap(int c, vec3 sc)")
                > src.indexOf(INCLUDE_FILTER)) {
            warn("lib/sun.glsl", "weather shadows");
            return src;
        }
        // Logged for the first patched file only.
        if (++sunFiles == 1) {
            Log.info("shadows: weather softness, moon phase and fog fade added to Viewpoint's sun shadows");
        }
        // The weather code goes just above the filter include, so TW_SHADOW and uTWShadow are
        // declared before sun_filter.glsl reads them, and twShadowWeather is declared before
        // sunlit calls it. Example: with weaken 0 and fade 1, the wash starts at a quarter of
        // fadeDist and climbs to 1 at fadeDist, where the shadow is gone.
        return src
                .replace(INCLUDE_FILTER, String.join("\n",
                        MARK,
                        "#define TW_SHADOW 1",
                        "uniform vec4 uTWShadow;   // spread (tan of the light's half width), weaken, distance fade, fade distance",
                        "uniform float uTWShadowQ; // 3.19.1: the mod's quality setting (0 low, 1, 2 high): how many taps the soft edge takes",
                        "float twShadowWeather(float lit, vec3 pos, vec3 eye) {",
                        "  if (uTWShadow.y <= 0.0 && uTWShadow.z <= 0.0) return lit;",
                        "  float away = uTWShadow.z * smoothstep(uTWShadow.w * 0.25, uTWShadow.w, distance(pos, eye));",
                        "  float wash = 1.0 - (1.0 - clamp(uTWShadow.y, 0.0, 1.0)) * (1.0 - away);",
                        "  return mix(lit, 1.0, wash);",
                        "}",
                        INCLUDE_FILTER))
                .replace(SUNLIT_RETURN,
                        "lit = twShadowWeather(lit, pos, eye);\n"
                        + "  return lit * smoothstep(0.0, 0.3, facing) * cloudShadow(pos);");
    }

    static String filter(String src) {
        if (src.contains(MARK)) return src;
        // The appended noise reads uShadowPhase, so the file must declare it. Viewpoint's
        // sunFilter is renamed vpSunFilter, and the appended one falls back to it when spread is
        // 0, quality is low, or sun.glsl was left unpatched (no TW_SHADOW).
        if (!once(src, FILTER_HEAD) || !src.contains("uniform float uShadowPhase")) {
            warn("lib/sun_filter.glsl", "soft weather shadows");
            return src;
        }
        filters++;
        return src
                .replace(FILTER_HEAD, "float vpSunFilter(int c, vec2 uv, float z) {")
                + "\n" + FILTER_GLSL + "\n";
    }

    // ================================================================ the filter

    // Two profiles. High quality: a jittered disc as wide as the weather's
    // penumbra, with Viewpoint's own tap count. Low: Viewpoint's own filter,
    // so the mod is no heavier than Viewpoint there - the weather still
    // weakens and fades the shadows.
    static final String FILTER_GLSL = String.join("\n",
            "// True Weathers: shadows: soft weather shadows, hard where they touch",
            "#ifdef TW_SHADOW",
            "#ifdef OPTION_SHADOW_SAMPLES",
            "const int TW_SAMPLES = OPTION_SHADOW_SAMPLES;",
            "#else",
            "const int TW_SAMPLES = 8;",
            "#endif",
            "const float TW_GOLDEN = 2.39996323;",
            "float twShadowNoise() {",
            "  float n = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))));",
            "  // 3.19.0: the pattern only moves from frame to frame where TAA blends the frames (as Viewpoint's own",
            "  // filter does); without it a moving pattern is a shimmer on every shadow edge",
            "#if defined(PIPELINE_TAA) && PIPELINE_TAA",
            "  n = fract(n + uShadowPhase * 0.618034);",
            "#endif",
            "  return n;",
            "}",
            // count jittered taps inside a disc of radius r
            "float twDisc(int c, vec2 uv, float z, float r, float spin, int count) {",
            "  float lit = 0.0;",
            "  for (int i = 0; i < 24; i++) {",
            "    if (i >= count) break;",
            "    float d = sqrt((float(i) + 0.5) / float(count)) * r;",
            "    float a = float(i) * TW_GOLDEN + spin;",
            "    lit += shadowTap(c, vec3(uv + vec2(cos(a), sin(a)) * d, z));",
            "  }",
            "  return lit / float(count);",
            "}",
            "// 3.21.2: as cheap as Viewpoint's own filter. 3.17-3.21 searched for the caster (21 extra taps) and then",
            "// blurred with up to 12 taps across up to 48 shadow-map texels: in overcast weather that thrashed the texture",
            "// cache and cost 15-18 ms a frame on a mid-range card. Now one disc of Viewpoint's own tap count, its width",
            "// from the weather alone (no contact hardening: the contact shadows ground things), never wider than 12 texels.",
            "// Low quality: Viewpoint's own filter (the weather still weakens and fades the shadows).",
            "const float TW_WIDEST = 12.0;    // widest edge, in shadow map texels",
            "float sunFilter(int c, vec2 uv, float z) {",
            "  float spread = uTWShadow.x;",
            "  if (spread <= 0.0 || uTWShadowQ < 0.5) return vpSunFilter(c, uv, z);",
            "  float texStep = uShadowMaps[c].z;",
            "  float perSquare = texStep / max(uShadowMaps[c].x, 1.0e-5);   // map uv per square",
            "  float spin = 6.2831853 * twShadowNoise();",
            "  float most = (c >= FIRST_FAR_MAP ? 4.0 : TW_WIDEST) * texStep;",
            "  float r = clamp(spread * 1.2 * perSquare, 1.5 * texStep, max(most, 1.5 * texStep));",
            "  return twDisc(c, uv, z, r, spin, TW_SAMPLES);",
            "}",
            "#else",
            "float sunFilter(int c, vec2 uv, float z) { return vpSunFilter(c, uv, z); }",
            "#endif");

    // ================================================================ the crowns

    static final String CROWN_HEAD = "void crownShadow(sampler2D tex, vec2 uv, vec4 rect) {";
    static final String CROWN_FROM =
            "if (!trunk && (dot(e, e) > 1.0 || textureLod(tex, uv, 3.0).a < 0.08)) discard;";

    static String crown(String src) {
        if (src.contains(MARK)) return src;
        // The inserted test uses f, trunk, e and rect from Viewpoint's function.
        if (!once(src, CROWN_HEAD) || !once(src, CROWN_FROM)
                || !src.contains("vec2 f =") || !src.contains("bool trunk =")) {
            warn("lib/crown_shadow.glsl", "dappled tree shadows");
            return src;
        }
        crowns++;
        // The helpers go above crownShadow so twLeafGap is declared before use. The gap test
        // follows Viewpoint's discard and skips trunks.
        return src
                .replace(CROWN_HEAD, CROWN_GLSL + "\n" + CROWN_HEAD)
                .replace(CROWN_FROM, CROWN_FROM + "\n"
                        + "  if (!trunk && uTWLeaves.x > 0.5 && twLeafGap(f, e, rect)) discard;");
    }

    /**
     * Threshold example: summer gaps of 0.18 give 0.312 at the crown's centre, and winter gaps of
     * 0.42 give 0.408. The edge adds up to 0.07, and the seed from rect gives each crown its own
     * pattern.
     */
    static final String CROWN_GLSL = String.join("\n",
            MARK + ": sun through the leaves",
            "uniform vec4 uTWLeaves;   // on, wind sway x, y, gaps (0..1)",
            "float twLeafHash(vec2 p) { return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }",
            "float twLeafNoise(vec2 p) {",
            "  vec2 i = floor(p), f = fract(p);",
            "  f = f * f * (3.0 - 2.0 * f);",
            "  return mix(mix(twLeafHash(i), twLeafHash(i + vec2(1.0, 0.0)), f.x),",
            "             mix(twLeafHash(i + vec2(0.0, 1.0)), twLeafHash(i + vec2(1.0, 1.0)), f.x), f.y);",
            "}",
            "// a gap where the noise of the leaves is thin; more towards the crown's edge, swaying with the wind",
            "bool twLeafGap(vec2 f, vec2 e, vec4 rect) {",
            "  vec2 seed = fract(rect.xy * 37.0) * 50.0;",
            "  float n = 0.65 * twLeafNoise(f * 13.0 + seed + uTWLeaves.yz) + 0.35 * twLeafNoise(f * 29.0 - seed - 1.7 * uTWLeaves.yz);",
            "  // the noise sits mostly around 0.5: 0.31 lets about one point in eight through, 0.41 about three in ten",
            "  return n < 0.24 + 0.4 * uTWLeaves.w + 0.07 * clamp(dot(e, e), 0.0, 1.0);",
            "}");

    // ================================================================ the contacts

    static final String LIT_FROM = "float lit = sunlit(pos, n, uEye, foliage);";
    /**
     * Foliage gets no contact shadow; the factor multiplies what sunlit returned.
     */
    static final String LIT_TO = LIT_FROM + "\n"
                        + "  if (!foliage) lit *= twContactShadow(pos, n, lit);";

    static String light(String src) {
        if (src.contains(MARK)) return src;
        int main = src.indexOf("void main()");
        // The contact call must land inside main. The code inserted before main reads uDepth,
        // uEye, uSunDir and linearDepth.
        if (main < 0 || !once(src, LIT_FROM)
                || src.indexOf(LIT_FROM) < main
                || !src.contains("#include \"lib/camera.glsl\"")
                || !src.contains("#include \"lib/sun.glsl\"")
                || !src.contains("float depth = texture(uDepth, vUv).r;")) {
            warn("light.frag", "contact shadows");
            return src;
        }
        contacts++;
        if (contacts == 1) {
            Log.info("shadows: contact shadows added to the lighting");
        }
        // The contact code is inserted just before main, after the includes, and the replace runs
        // on main's part only.
        return src.substring(0, main) + CONTACT_GLSL + "\n"
                + src.substring(main)
                        .replace(LIT_FROM, LIT_TO);
    }

    /**
     * Example at the defaults: the ray is 0.45 squares long beside the eye and 0.63 at 40 squares.
     * Contacts fade out between 28 and 40 squares, and a hit at the ray's end darkens only 0.4 as
     * much.
     */
    static final String CONTACT_GLSL = String.join("\n",
            MARK + ": contact shadows",
            "uniform vec4 uTWContact;  // strength, length (squares), steps, reach (squares)",
            "uniform mat4 uTWViewProj; // 3.19.1: the frame's view-projection (ShaderApi), so no inverse() per pixel",
            "float twContactShadow(vec3 pos, vec3 n, float lit) {",
            "  if (uTWContact.x <= 0.0 || lit <= 0.01) return 1.0;",
            "  float dist = distance(pos, uEye);",
            "  if (dist > uTWContact.w) return 1.0;",
            "  mat4 toClip = uTWViewProj;",
            "  int steps = int(uTWContact.z);",
            "  float len = uTWContact.y * (1.0 + dist * 0.01);",
            "  vec3 from = pos + n * (0.015 + dist * 0.0004);",
            "  float jitter = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))));",
            "  float bias = 0.01 + dist * 0.0012, thick = 0.15 + dist * 0.004;",
            "  float hit = 0.0;",
            "  for (int i = 0; i < 16; i++) {",
            "    if (i >= steps) break;",
            "    float t = (float(i) + jitter) / float(steps);",
            "    vec4 c = toClip * vec4(from + uSunDir * (len * t), 1.0);",
            "    if (c.w <= 0.0) break;",
            "    vec3 ndc = c.xyz / c.w;",
            "    vec2 uv = ndc.xy * 0.5 + 0.5;",
            "    if (uv.x < 0.0 || uv.y < 0.0 || uv.x > 1.0 || uv.y > 1.0) break;",
            "    float ahead = linearDepth(ndc.z * 0.5 + 0.5) - linearDepth(texture(uDepth, uv).r);",
            "    if (ahead > bias && ahead < thick) { hit = 1.0 - 0.6 * smoothstep(0.3, 1.0, t); break; }",
            "  }",
            "  hit *= 1.0 - smoothstep(uTWContact.w * 0.7, uTWContact.w, dist);",
            "  return 1.0 - clamp(uTWContact.x, 0.0, 1.0) * hit;",
            "}");

    /**
     * True only when the needle occurs exactly once. The second search starts one past the first,
     * so overlapping copies count too.
     */
    static boolean once(String s, String needle) {
        int i = s.indexOf(needle);
        return i >= 0 && s.indexOf(needle, i + 1) < 0;
    }

    private static void warn(String file, String what) {
        // add is false for a file already warned about.
        if (warned.add(file)) {
            Log.warn("shadows: Viewpoint's " + file + " is not the one this version knows; "
                    + what + " stay off (drawn as Viewpoint draws them)");
        }
    }
}

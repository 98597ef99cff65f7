/*
 * Rewrites GLSL shader source strings before they compile, splicing in snow, wetness and
 * standing-water code. inject sends each shader by file name to one rewriter. Each rewriter checks
 * that its exact target line occurs once, at or after main. It then inserts a block of helper
 * declarations just before main and replaces that line with one that calls the helpers. A marker
 * line stops a shader being rewritten twice, a shared set limits warnings to one per shader key,
 * and a static flag ties the character vertex and fragment rewrites together, so model.vert must
 * pass through inject before model_gbuffer.frag.
 */
package vptw;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Adds snow and standing water to Viewpoint's shaders by text replacement: the distant world
 * (far, far_shell, far_tree), puddles, characters (model.vert and model_gbuffer.frag) and cars.
 * Each change looks for exact lines of Viewpoint's source; a shader that does not match is left
 * as it is and a warning is logged once for it.
 */
public final class SnowInject {

    /** Put at the top of every changed shader; a shader carrying it is not changed again. */
    static final String MARK = "// True Weathers: snow";

    /** How many shaders each change was added to. */
    public static volatile int far, players, cars;

    /** Whether model.vert was changed (or already carries the change): only then may
     *  model_gbuffer.frag read the varyings it declares. */
    static volatile boolean modelVertOk = false;

    /** Shaders already warned about, so each is reported once. */
    private static final Set<String> warned = Collections.synchronizedSet(new HashSet<>());

    /**
     * Snow is added only outside interiors: when uInterior is above 0.5 the albedo reaches shade
     * unchanged, and outdoors twFarSnow gets full openness 1.0 and the fragment's world position.
     */
    static final String FAR_FROM = "vec3 color = shade(albedo, uInterior > 0.5 ? vec4(uDaylight, 1.0) : farLight(world, vHeight * SQRT6, n), n, lit);";
    static final String FAR_TO   = "vec3 color = shade(uInterior > 0.5 ? albedo : twFarSnow(albedo, n, world, 1.0, vPos), uInterior > 0.5 ? vec4(uDaylight, 1.0) : farLight(world, vHeight * SQRT6, n), n, lit);";
    /**
     * In the replacement, foliage cells count as 0.6 open to the sky and other cells use their
     * light alpha clamped to 0..1. Wetness comes from twWetAt, and only non-foliage cells whose
     * light alpha exceeds 0.5 get standing water on top.
     */
    static final String SHELL_FROM = "vec3 color = wetGround(shade(s.albedo, s.light, n, lit), s.normal, s.foliage ? 0.0 : s.light.a, uWet);";
    static final String SHELL_TO   = "vec3 color = wetGround(shade(twFarSnow(s.albedo, n, vCellWorld + vLocal.xz, s.foliage ? 0.6 : clamp(s.light.a, 0.0, 1.0), vPos), s.light, n, lit), s.normal, s.foliage ? 0.0 : s.light.a, twWetAt(vPos, uWet));\n  if (!s.foliage && s.light.a > 0.5) color = twFarWater(color, n, vCellWorld + vLocal.xz, vPos);";
    /**
     * The replacement reads crown and up from the surrounding main and whitens the albedo before
     * shading, so lighting still applies to the snowy crown.
     */
    static final String TREE_FROM = "vec3 color = shade(albedo, vec4(uDaylight, 1.0), n, lit);";
    static final String TREE_TO   = "if (crown) albedo = twCrownSnow(albedo, up, vPos);\n  vec3 color = shade(albedo, vec4(uDaylight, 1.0), n, lit);";

    /**
     * Returns the source to compile for the named shader: the rewritten text on a match, otherwise
     * the input unchanged. A null name or source is returned as is.
     */
    public static String inject(String name, String src) {
        if (src == null || name == null) return src;
        // Any throwable from a rewriter, including the delegated ones, is caught here, so a failed
        // rewrite falls back to the untouched shader instead of stopping the load.
        try {
            switch (name) {
                // Each method names exactly what it expects to find. A Viewpoint version that wrote
                // it differently comes out of this untouched.
                case "far.frag":
                    // far runs first because farWet only acts on a shader that already carries the
                    // marker, so when the snow rewrite is refused the water rewrite is refused
                    // with it.
                    return farWet(far(src, FAR_FROM, FAR_TO, name));
                case "far_shell.frag": return far(src, SHELL_FROM, SHELL_TO, name);
                case "far_tree.frag" : return far(src, TREE_FROM, TREE_TO, name);
                // The sky shader is handed on whole to SkyInject, with the arguments in (name,
                // src) order.
                case "sky.frag"      : return SkyInject.inject(name, src);
                case "model.vert"        : return modelVert(src);
                case "model_gbuffer.frag": return modelFrag(src);
                case "vehicle_gbuffer.frag": return vehicleFrag(src);
                case "puddle.frag"         : return puddleFrag(src);
                // Names not listed above go to Shadows.inject, so every shader passes through
                // exactly one rewriter.
                default: return Shadows.inject(name, src);
            }
        } catch (Throwable t) {
            // The vertex shader is left untouched, so the fragment half must not read the
            // varyings it would have declared.
            if (name.equals("model.vert")) modelVertOk = false;
            // Strings are immutable and each rewriter builds a new one, so returning the input
            // here means nothing half-rewritten reaches compilation.
            return src;
        }
    }

    /**
     * Shared by the three distant-world shaders. It refuses unless from occurs exactly once and at
     * or after main, so the replace on the tail hits that one line. The helpers go directly before
     * main so main can call them.
     */
    static String far(String src, String from, String to, String name) {
        // An already marked shader is returned without touching the counter or logging.
        if (src.contains(MARK)) return src;
        int main = src.indexOf("void main()");
        // Example: a source whose target line appears twice, or only inside a helper above main,
        // is refused with a warning.
        if (main < 0 || !once(src, from) || src.indexOf(from) < main) {
            warn(name, "snow to the horizon");
            return src;
        }
        // The counter is shared by all three shaders, so the info line is logged only for the
        // first of them.
        far++;
        if (far == 1) Log.info("snow to the horizon: added to Viewpoint's distant world");
        // Everything before main stays as it was; farGlsl reads the whole source so it can skip
        // uniforms the shader already declares.
        return src.substring(0, main) + farGlsl(src) + "\n" + src.substring(main).replace(from, to);
    }

    // --- Wetness to the horizon -----------------------------------------------------------------
    // Runs on far.frag after the snow change: the wetness comes from the ground map where there is
    // one, and open ground far off gets standing water.
    static final String FAR_WET_FROM = "color = wetGround(color, n, uInterior > 0.5 ? 0.0 : 1.0, uWet);";
    /**
     * Wetness follows the ground map where one is active, and water is added only outdoors on
     * vFace 0 fragments. Example in twFarWater: with puddles 1 the edge is 0.2, so any field above
     * 0.3 is full water; with puddles 0.5 the edge is 0.6.
     */
    static final String FAR_WET_TO =
        "color = wetGround(color, n, uInterior > 0.5 ? 0.0 : 1.0, twWetAt(vPos, uWet));\n"
      + "  if (uInterior < 0.5 && vFace == 0) color = twFarWater(color, n, world, vPos);";

    /**
     * Needs the marker, which shows the farGlsl helpers were inserted. A shader that already calls
     * twFarWater is skipped so the water is not added twice.
     */
    static String farWet(String src) {
        if (!src.contains(MARK) || src.contains("twFarWater(color, n, world, vPos)")) return src;
        // Only a far.frag with Viewpoint's wetness uniform gets the water.
        if (!src.contains("uniform float uWet")) { warn("far.frag (water)", "water to the horizon"); return src; }
        int main = src.indexOf("void main()");
        // As in far, the target must sit at or after main so that the replace on the tail catches
        // its single occurrence.
        if (!once(src, FAR_WET_FROM) || src.indexOf(FAR_WET_FROM) < main) {
            warn("far.frag (water)", "water to the horizon"); return src;
        }
        return src.substring(0, main) + src.substring(main).replace(FAR_WET_FROM, FAR_WET_TO);
    }

    /**
     * Builds the helper block. Each uniform line becomes an empty string when its name already
     * appears anywhere in src, so nothing is declared twice. Worked example for twFarSnow: with
     * cover 1 and depth 0 the threshold is 1.2, above the top of the blend band (nz at most 1,
     * plus 0.18), so faces pointing straight up reach 0.93 white. With cover 0.5 the threshold is
     * 0.525 and only low-noise patches whiten.
     */
    static String farGlsl(String src) {
        return String.join("\n",
            MARK + " to the horizon",
            src.contains("uTWSnowState")  ? "" : "uniform vec4 uTWSnowState;   // cover 0..1, depth 0..1, melting 0..1, on",
            src.contains("uTWWaterState") ? "" : "uniform vec4 uTWWaterState;  // 3.13: puddles 0..1, depth 0..1, rain, on",
            src.contains("uTWSky")        ? "" : "uniform vec3 uTWSky, uTWZenith;  // 3.13: the sky at the horizon and overhead",
            src.contains("uTWGroundWin")  ? "" : GroundGrid.glsl("uTW"),
            src.contains("uTWOrigin")     ? "" : "uniform vec2 uTWOrigin;        // 3.14: render space to world: world = -(pos.xz + origin)",
            "vec4 twGround(vec3 pos) { return uTWGroundAt(-(pos.xz + uTWOrigin)); }",
            "// 3.14: wetness at a position: the ground map's, else the one given (Viewpoint's, where you stand)",
            "float twWetAt(vec3 pos, float here) { return uTWGroundWin.w > 0.5 ? twGround(pos).b : here; }",
            "float twsHash(vec2 p) { vec3 q = fract(vec3(p.xyx) * 0.1031); q += dot(q, q.yzx + 33.33); return fract((q.x + q.y) * q.z); }",
            "float twsNoise(vec2 p) { vec2 i = floor(p), f = fract(p); f = f * f * (3.0 - 2.0 * f);",
            "  return mix(mix(twsHash(i), twsHash(i + vec2(1, 0)), f.x), mix(twsHash(i + vec2(0, 1)), twsHash(i + vec2(1, 1)), f.x), f.y); }",
            "vec3 twsWhite() { return mix(vec3(0.80, 0.83, 0.88), vec3(0.60, 0.62, 0.64), 0.5 * clamp(uTWSnowState.z, 0.0, 1.0)); }",
            "// ground and roofs (world in squares, open 0..1 = how much sky the surface sees)",
            "vec3 twFarSnow(vec3 albedo, vec3 n, vec2 world, float open, vec3 pos) {",
            "  if (uTWSnowState.w < 0.5 || open <= 0.0) return albedo;",
            "  float up = smoothstep(0.5, 0.85, n.y);",
            "  if (up <= 0.0) return albedo;",
            "  float cover = uTWSnowState.x, depth = uTWSnowState.y;",
            "  if (uTWGroundWin.w > 0.5) { float a = twGround(pos).r; cover = min(1.0, a); depth = a * 0.25; }   // 3.14: where it fell",
            "  if (cover <= 0.0) return albedo;",
            "  float nz = 0.6 * twsNoise(world * 0.035) + 0.4 * twsNoise(world * 0.21 + 3.7);",
            "  float thr = cover * 1.35 - 0.15 + depth * 0.8;",
            "  float cov = smoothstep(nz - 0.18, nz + 0.18, thr) * up * open;",
            "  return mix(albedo, twsWhite(), cov * 0.93);",
            "}",
            "// 3.13: standing water on open ground far off: Viewpoint's puddle pattern at large scale, the sky in it",
            "vec3 twFarWater(vec3 color, vec3 n, vec2 world, vec3 pos) {",
            "  if (uTWWaterState.w < 0.5 || n.y < 0.9) return color;",
            "  float puddles = uTWWaterState.x;",
            "  if (uTWGroundWin.w > 0.5) { float g = twGround(pos).g; puddles = g < 0.02 ? 0.0 : smoothstep(0.02, 1.8, g); }   // 3.14",
            "  if (puddles <= 0.0) return color;",
            "  float field = 0.65 * twsNoise(world * 0.3) + 0.35 * twsNoise(world * 1.1 + 3.1);",
            "  float edge = 1.0 - 0.8 * puddles;",
            "  float puddle = smoothstep(edge, edge + 0.1, field);",
            "  if (puddle <= 0.0) return color;",
            "  vec3 view = normalize(uEye - pos);",
            "  float fres = pow(1.0 - max(view.y, 0.0), 3.0);",
            "  vec3 sky = mix(uTWSky, uTWZenith, 0.35);",
            "  return mix(color, color * 0.5 + sky * mix(0.2, 0.75, fres), puddle * 0.85);",
            "}",
            "// tree crowns: the upper part (up 0..1 from the crown's bottom) holds some",
            "vec3 twCrownSnow(vec3 albedo, float up, vec3 pos) {",
            "  if (uTWSnowState.w < 0.5) return albedo;",
            "  float cover = uTWSnowState.x, depth = uTWSnowState.y;",
            "  if (uTWGroundWin.w > 0.5) { float g = twGround(pos).r; cover = min(1.0, g); depth = g * 0.25; }",
            "  float a = clamp(cover * 0.5 + depth * 0.25, 0.0, 0.7) * smoothstep(0.35, 0.9, up);",
            "  return mix(albedo, twsWhite(), a);",
            "}");
    }

    // --- puddle.frag: puddles and wetness from the ground map -----------------------------------
    public static volatile int puddles;
    /**
     * The replacement swaps the global uPuddles for twPuddlesAt, which falls back to uPuddles when
     * no ground map is active.
     */
    static final String PUDDLE_EDGE_FROM = "float edge = 1.0 - 0.8 * uPuddles;";
    /**
     * From the ground map, green below 0.02 means no puddles and 1.8 means full cover; for example
     * g 0.91 sits halfway through the smoothstep and gives 0.5.
     */
    static final String PUDDLE_EDGE_TO   = "float edge = 1.0 - 0.8 * twPuddlesAt(vPos, uPuddles);";
    /**
     * Wet darkening likewise reads the ground map's blue channel when the map is active, and uWet
     * otherwise.
     */
    static final String PUDDLE_WET_FROM  = "float alpha = mix(WET_DARK * uWet, 0.7, puddle);";
    static final String PUDDLE_WET_TO    = "float alpha = mix(WET_DARK * twWetAt(vPos, uWet), 0.7, puddle);";

    /**
     * Both targets must occur exactly once and vPos must be declared as an input, because the
     * inserted helpers sample the ground map at vPos.
     */
    static String puddleFrag(String src) {
        if (src.contains(MARK)) return src;
        int main = src.indexOf("void main()");
        if (main < 0 || !once(src, PUDDLE_EDGE_FROM) || !once(src, PUDDLE_WET_FROM)
                || src.indexOf(PUDDLE_EDGE_FROM) < main || !src.contains("in vec3 vPos;")) {
            warn("puddle.frag", "puddles where the water stands"); return src;
        }
        puddles++;
        // Logged for every rewritten puddle shader, unlike far, which logs only the first.
        Log.info("puddles where the water stands: added to Viewpoint's puddle shader");
        return src.substring(0, main) + PUDDLE_GLSL + "\n" + src.substring(main)
            .replace(PUDDLE_EDGE_FROM, PUDDLE_EDGE_TO)
            .replace(PUDDLE_WET_FROM,  PUDDLE_WET_TO);
    }

    /**
     * Unlike farGlsl, this block declares the ground-map uniforms and uTWOrigin without checking
     * the source. twGround turns a render position into world coordinates: pos.xz (3, 4) with
     * origin (10, 20) gives (-13, -24).
     */
    static final String PUDDLE_GLSL = String.join("\n",
        MARK + ": puddles where the water stands",
        GroundGrid.glsl("uTW"),
        "uniform vec2 uTWOrigin;        // render space to world: world = -(pos.xz + origin)",
        "vec4 twGround(vec3 pos) { return uTWGroundAt(-(pos.xz + uTWOrigin)); }",
        "float twPuddlesAt(vec3 pos, float here) {",
        "  if (uTWGroundWin.w < 0.5) return here;",
        "  float g = twGround(pos).g;",
        "  return g < 0.02 ? 0.0 : smoothstep(0.02, 1.8, g);",
        "}",
        "float twWetAt(vec3 pos, float here) { return uTWGroundWin.w > 0.5 ? twGround(pos).b : here; }");

    // --- model.vert: how much snow and wetness each character carries ---------------------------
    // The vertex half looks up the character by its stand point and hands the amounts to the
    // fragment half as flat varyings.
    static final String VERT_STAND = "vec4 stand = texelFetch(uDraws, record + STAND);";
    /**
     * This line must come after VERT_STAND in main because the added line reads stand; modelVert
     * checks that order.
     */
    static final String VERT_FROM  = "vTint = texelFetch(uDraws, record + MATERIAL);";
    /**
     * twPlayerSnow returns the snow and writes the wetness through its out parameter, so one call
     * fills both flat varyings.
     */
    static final String VERT_TO      = VERT_FROM + "\n  vTWSnow = twPlayerSnow(stand.xyz, vTWWet);";

    /**
     * Writes modelVertOk on every call, so the flag reflects the last model.vert seen. modelFrag
     * reads the flag and so must run after this.
     */
    static String modelVert(String src) {
        // A marked shader already declares the varyings, so the fragment half may use them.
        if (src.contains(MARK)) { modelVertOk = true; return src; }  // already changed: fragment may be too
        // Cleared before matching so that any early return below leaves the fragment half
        // disabled.
        modelVertOk = false;
        int main = src.indexOf("void main()");
        // Both lines must occur exactly once: the stand fetch after main, and the tint line after
        // the stand fetch.
        if (main < 0 || !once(src, VERT_FROM) || !once(src, VERT_STAND) || src.indexOf(VERT_STAND) < main
                || src.indexOf(VERT_FROM) < src.indexOf(VERT_STAND)) {
            warn("model.vert", "snow on players");
            return src;   // left as it is, and the fragment half is then left too: both or neither
        }
        // Set only once the rewrite is certain to be returned.
        modelVertOk = true;
        return src.substring(0, main) + VERT_GLSL + "\n" + src.substring(main).replace(VERT_FROM, VERT_TO);
    }

    /**
     * twPlayerSnow compares the draw's stand point with each registered character, counting only
     * the first uTWPlayerCount of the 48 slots. A match needs every axis within 0.002, and when
     * several match the last one wins. With no match both values stay 0 and the fragment half
     * leaves the character as it is. A w of 2.4 means a zombie carrying snow 0.4.
     */
    static final String VERT_GLSL = String.join("\n",
        MARK + " on players",
        "uniform vec4 uTWPlayers[48];  // each character's stand point (render space, as Viewpoint records it), snow on them 0..1 (zombies 2 + it)",
        "uniform int uTWPlayerCount;",
        "uniform float uTWPlayerWet[48]; // 3.13: how soaked each is 0..1",
        "flat out float vTWSnow;",
        "flat out float vTWWet;",
        "float twPlayerSnow(vec3 stand, out float wet) {",
        "  float s = 0.0;",
        "  wet = 0.0;",
        "  for (int k = 0; k < 48; k++) {",
        "    if (k >= uTWPlayerCount) break;",
        "    if (all(lessThan(abs(stand - uTWPlayers[k].xyz), vec3(0.002)))) { s = uTWPlayers[k].w; wet = uTWPlayerWet[k]; }",
        "  }",
        "  return s;",
        "}");

    // --- model_gbuffer.frag: the flecks themselves ---------------------------------------------
    static final String FRAG_FROM = "gAlbedo = vec4(colour * vTint.rgb, MATERIAL_MODEL);";
    /**
     * Runs after gAlbedo is written, so snow and wet darkening act on the tinted colour. It uses n
     * and vUv, which modelFrag requires the shader to define.
     */
    static final String FRAG_TO   = "gAlbedo = vec4(colour * vTint.rgb, MATERIAL_MODEL);\n  gAlbedo.rgb = twSnowOn(gAlbedo.rgb, n, vUv);";

    static String modelFrag(String src) {
        if (src.contains(MARK)) return src;
        int main = src.indexOf("void main()");
        // Checked before the shader's own target, so a model.vert mismatch is reported with its
        // own reason.
        if (!modelVertOk) {
            // The vertex half was not changed, so the varyings this half would read do not exist.
            warn("model_gbuffer.frag", "snow on players (its vertex half did not match)");
            return src;
        }
        // The replacement reads vUv and n, so both declarations must be present as this exact
        // text.
        if (main < 0 || !once(src, FRAG_FROM) || src.indexOf(FRAG_FROM) < main
                || !src.contains("in vec2 vUv;") || !src.contains("vec3 n = normalize(vNormal);")) {
            warn("model_gbuffer.frag", "snow on players");
            return src;
        }
        players++;
        Log.info("snow on players: added to Viewpoint's character shader");
        return src.substring(0, main) + FRAG_GLSL + "\n" + src.substring(main).replace(FRAG_FROM, FRAG_TO);
    }

    /**
     * twSnowOn first darkens soaked cloth by up to 40 percent, more on upward normals, then lays
     * snow flecks from noise in texture space. Threshold example with amount 1: a face pointing up
     * (up 1) gets 1.0, so nearly every speck is covered; a face pointing down (up 0) gets 0.4.
     * twpSkin scores colours where red is at least green and green at least blue, with moderate
     * saturation. Living characters keep up to 90 percent of such pixels clear; zombies do not.
     */
    static final String FRAG_GLSL = String.join("\n",
        MARK + " on players",
        "flat in float vTWSnow;",
        "flat in float vTWWet;",
        "float twpHash(vec2 p) { vec3 q = fract(vec3(p.xyx) * 0.1031); q += dot(q, q.yzx + 33.33); return fract((q.x + q.y) * q.z); }",
        "float twpNoise(vec2 p) { vec2 i = floor(p), f = fract(p); f = f * f * (3.0 - 2.0 * f);",
        "  return mix(mix(twpHash(i), twpHash(i + vec2(1, 0)), f.x), mix(twpHash(i + vec2(0, 1)), twpHash(i + vec2(1, 1)), f.x), f.y); }",
        "// flecks in the texture's own space (they stay put on the cloth as the body moves); the tops (head, shoulders,",
        "// arms) first, then everything as it builds",
        "// 3.15: bare skin (a living face, hands): human skin tones in the texture, which body heat keeps clear",
        "float twpSkin(vec3 c) {",
        "  float mx = max(c.r, max(c.g, c.b)), mn = min(c.r, min(c.g, c.b));",
        "  if (mx < 0.06 || c.r < c.g || c.g < c.b) return 0.0;",
        "  float sat = (mx - mn) / mx, gr = c.g / max(c.r, 1e-3), br = c.b / max(c.r, 1e-3);",
        "  return smoothstep(0.1, 0.2, sat) * (1.0 - smoothstep(0.6, 0.75, sat))",
        "       * smoothstep(0.45, 0.6, gr) * (1.0 - smoothstep(0.9, 0.97, gr)) * smoothstep(0.25, 0.4, br) * (1.0 - smoothstep(0.85, 0.95, br));",
        "}",
        "vec3 twSnowOn(vec3 c, vec3 n, vec2 uv) {",
        "  // 3.13: soaked cloth darkens, the tops and shoulders first, unevenly",
        "  if (vTWWet > 0.003) {",
        "    float up = clamp(n.y * 0.5 + 0.5, 0.0, 1.0);",
        "    float soak = clamp(vTWWet * 1.4 - 0.2 + 0.3 * (up - 0.5) + 0.25 * (twpNoise(uv * 30.0) - 0.5), 0.0, 1.0);",
        "    c *= mix(1.0, 0.6, soak);",
        "  }",
        "  if (vTWSnow <= 0.003) return c;",
        "  bool zombie = vTWSnow >= 2.0;",
        "  float amount = zombie ? vTWSnow - 2.0 : vTWSnow;",
        "  if (amount <= 0.003) return c;",
        "  float up = clamp(n.y * 0.5 + 0.5, 0.0, 1.0);",
        "  float speck = 0.55 * twpNoise(uv * 190.0) + 0.45 * twpNoise(uv * 48.0 + 2.3);",
        "  // 3.15: the tops (hood, head, shoulders, arms) first and most; the sides partly; underneath little, and even",
        "  // after a long blizzard never quite all over",
        "  float thr = amount * 1.15 - 0.45 + 0.6 * (up - 0.5);",
        "  float cov = smoothstep(speck - 0.12, speck + 0.12, thr);",
        "  if (!zombie) cov *= 1.0 - 0.9 * twpSkin(c);                 // the living keep their face and hands clear",
        "  return mix(c, vec3(0.82, 0.85, 0.90), cov * 0.95);",
        "}");

    // --- vehicle_gbuffer.frag: snow and rain on cars -------------------------------------------
    static final String CAR_FROM = "gAlbedo = vec4(lamp ? v.lamp.rgb : v.colour, lamp ? 0.25 : v.paint > 0.5 ? MATERIAL_PAINT : MATERIAL_MODEL);";
    /**
     * Lamp fragments keep their emissive colour; snow and rain go only on body fragments, using
     * the shader's own n.
     */
    static final String CAR_TO   = CAR_FROM + "\n  if (!lamp) gAlbedo.rgb = vtws_carSnow(gAlbedo.rgb, n);";

    /**
     * Requires vPos as an input because the car helpers place snow relative to the car's centre
     * from it.
     */
    static String vehicleFrag(String src) {
        if (src.contains(MARK)) return src;
        int main = src.indexOf("void main()");
        if (main < 0 || !once(src, CAR_FROM) || src.indexOf(CAR_FROM) < main || !src.contains("in vec3 vPos;")) {
            warn("vehicle_gbuffer.frag", "snow on cars");
            return src;
        }
        cars++;
        Log.info("snow on cars: added to Viewpoint's vehicle shader");
        return src.substring(0, main) + CAR_GLSL + "\n" + src.substring(main).replace(CAR_FROM, CAR_TO);
    }

    /**
     * vtws_carSnow projects the fragment onto the car's side and forward axes, so the noise stays
     * fixed to the car as it moves or turns; the 1e-5 offsets keep normalize away from a zero
     * vector. Wetness darkens paint by up to 18 percent and lights beads on a 0.018-metre grid,
     * one per cell whose hash is below wet times 0.55, about 55 percent of cells at wet 1. Snow on
     * the sides starts only above 0.75 cover and is capped at 0.35.
     */
    static final String CAR_GLSL = String.join("\n",
        MARK + " on cars",
        "uniform vec4 uVTWS_Car;   // snow on this car 0..1, on, wet 0..1 (3.13), 0",
        "uniform vec4 uVTWS_Pos;   // centre (render, camera-relative), half width",
        "uniform vec4 uVTWS_Fwd;   // forward (render)",
        "float vtwsHash(vec2 p) { vec3 q = fract(vec3(p.xyx) * 0.1031); q += dot(q, q.yzx + 33.33); return fract((q.x + q.y) * q.z); }",
        "float vtwsNoise(vec2 p) { vec2 i = floor(p), f = fract(p); f = f * f * (3.0 - 2.0 * f);",
        "  return mix(mix(vtwsHash(i), vtwsHash(i + vec2(1, 0)), f.x), mix(vtwsHash(i + vec2(0, 1)), vtwsHash(i + vec2(1, 1)), f.x), f.y); }",
        "// a layer on the roof, bonnet and boot (in metres on the car, so it rides with it), clinging to the sides when heavy",
        "vec3 vtws_carSnow(vec3 c, vec3 n) {",
        "  if (uVTWS_Car.y < 0.5) return c;",
        "  vec3 rel = vPos - uVTWS_Pos.xyz;",
        "  vec3 f = normalize(uVTWS_Fwd.xyz + vec3(1e-5));",
        "  vec3 side = normalize(cross(vec3(0.0, 1.0, 0.0), f) + vec3(1e-5));",
        "  vec2 q = vec2(dot(rel, side), dot(rel, f));",
        "  // 3.13: wet paint runs darker and deeper, with rain beads catching the light (on the sides they run long)",
        "  if (uVTWS_Car.z > 0.003) {",
        "    c *= mix(1.0, 0.82, uVTWS_Car.z);",
        "    vec2 bq = vec2(dot(rel, side) + dot(rel, f), rel.y * mix(1.0, 0.35, 1.0 - abs(n.y))) / 0.018;",
        "    vec2 bid = floor(bq);",
        "    float rad = 0.15 + 0.2 * vtwsHash(bid + 1.9);",
        "    float bead = (1.0 - smoothstep(rad * 0.6, rad, length(fract(bq) - 0.5 - (vec2(vtwsHash(bid + 3.1), vtwsHash(bid + 7.7)) - 0.5) * 0.5)))",
        "        * float(vtwsHash(bid) < uVTWS_Car.z * 0.55);",
        "    c = mix(c, c * 1.6 + vec3(0.04), bead * 0.7);",
        "  }",
        "  if (uVTWS_Car.x <= 0.003) return c;",
        "  float up = smoothstep(0.35, 0.8, n.y);",
        "  float nz = 0.55 * vtwsNoise(q * 2.2) + 0.3 * vtwsNoise(q * 7.0 + 3.1) + 0.15 * vtwsNoise(q * 23.0 + 1.7);",
        "  float top = smoothstep(nz - 0.08, nz + 0.08, uVTWS_Car.x * 1.4 - 0.2) * up;",
        "  float sides = smoothstep(0.75, 1.0, uVTWS_Car.x) * smoothstep(-0.1, 0.35, n.y) * 0.35 * (1.0 - up);",
        "  return mix(c, vec3(0.82, 0.85, 0.90), max(top, sides));",
        "}");

    /** True if text occurs in src exactly once. */
    static boolean once(String src, String text) {
        // The second search starts one past the first hit, so it also finds overlapping repeats:
        // "aa" in "aaa" counts twice, and once returns false.
        int i = src.indexOf(text);
        return i >= 0 && src.indexOf(text, i + 1) < 0;
    }

    private static void warn(String name, String what) {
        // add returns false for a key already in the set, so each key warns once; far.frag (water)
        // is its own key, separate from far.frag.
        if (warned.add(name))
            Log.warn(what + ": Viewpoint's " + name + " is not the one this version knows; left as "
                + "Viewpoint draws it");
    }

    /**
     * The class has only static members, and the private constructor prevents instances.
     */
    private SnowInject() {}
}

/*
 * Rewrites the GLSL source of light.frag for a matching shader pack. It puts a block of helper
 * functions in front of main() and replaces three known statements inside main() with versions
 * that call them. inject filters by shader name and pack, then apply checks three things: each
 * anchor occurs exactly once, the names the new code uses are declared, and the lamp and wet
 * anchors sit after main(). On any mismatch the source comes back unchanged, and the static warned
 * flag, shared by all calls, limits the mismatch warning to the first failure. The spliced GLSL
 * swaps the engine's flat share of lamp light for a falloff, floor-bounce and room-fill estimate,
 * using preprocessor defaults for any option the pack does not define.
 */
package vptw;

import viewpoint.platform.ShaderPack;
import viewpoint.platform.ShaderPacks;

/**
 * Source transform for Viewpoint's light.frag: swaps the plain lamp glow for a relight from
 * the real lamps (falloff from each lamp, light bounced up from the floor, a room's fill),
 * and adds wet walls and leaf glow.
 */
public final class TWLightInject {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private TWLightInject() {}

    /**
     * Compared exactly and case-sensitively against the shader name passed to inject; every other
     * shader passes through.
     */
    static final String NAME = "light.frag";
    /**
     * Besides the pack with id trueweathers, any pack whose option lookup for this name returns
     * non-null gets the transform.
     */
    static final String OPTION = "realLights";

    /**
     * Written as the first line of the spliced GLSL, so finding it in a source tells apply the
     * transform already ran and a second copy must not be spliced.
     */
    static final String MARK = "// True Weathers & Lighting: lamps, wet walls, leaves";

    // anchors in light.frag, each must appear exactly once
    static final String LAMPS_FROM =
            "light.rgb = max(light.rgb, min(lamps(pos, n), light.rgb * 1.35 + 0.02)) "
                    + "+ torches(pos, n);";
    /**
     * The original lamp formula survives as the else branch, so with TW_REAL at 0 or uTLActive off
     * the result matches the untouched shader. Torches moved out of the conditional and are added
     * after either branch. The text uses engine, skyPart and keep, which is why their declarations
     * are listed in NEEDS.
     */
    static final String LAMPS_TO =
            "if (TW_REAL > 0.0 && uTLActive > 0.5) "
                    + "light.rgb = twRelight(pos, n, light, "
                    + "max(engine.rgb - skyPart, vec3(0.0)), keep);\n"
                    + "  else light.rgb = max(light.rgb, min(lamps(pos, n), "
                    + "light.rgb * 1.35 + 0.02));\n  light.rgb += torches(pos, n);";

    static final String WET_FROM = "albedo.rgb = wetAlbedo(albedo.rgb, rain.wet);";
    /**
     * The original wet-albedo line is kept and the wall darkening is applied to its result, so
     * both darkenings stack. light.a is passed as the outdoors amount, and foliage lets the helper
     * skip plants.
     */
    static final String WET_TO = "albedo.rgb = wetAlbedo(albedo.rgb, rain.wet);\n"
            + "  albedo.rgb = twWetWalls(albedo.rgb, albedo.a, pos, n, light.a, foliage);";

    static final String END_FROM = "fragColor = vec4(full, 1.0);";
    /**
     * Leaf glow is the last thing added to full before it becomes the output colour.
     */
    static final String END_TO = "if (foliage) full += twLeafGlow(albedo.rgb, pos, light.a, lit);\n"
            + "  fragColor = vec4(full, 1.0);";

    /**
     * Only substring presence is checked, not position or type; each entry guards against a
     * replacement referring to a variable the shader no longer declares.
     */
    static final String[] NEEDS = {"void main()", "vec3 skyPart =", "float keep =",
            "bool foliage =", "float lit =", "vec4 engine =", "vec4 light =",
            "RainGround rain ="};

    /**
     * Set on the first unrecognised source and never cleared, so later mismatches return the
     * source without logging.
     */
    private static boolean warned;

    /** @return the transformed source, or the original when not ours/unknown */
    public static String inject(String name, Object[] args, String source) {
        // Catching Throwable means any failure in matching, logging or the pack lookup falls back
        // to returning the original source.
        try {
            // A null source, another shader or a pack that is not ours all return the input as is,
            // so apply is only reached with non-null text.
            if (source == null || !NAME.equals(name) || !ours(args)) return source;
            return apply(source);
        } catch (Throwable t) {
            return source;
        }
    }

    /** is the active pack True Weathers' (or one with the realLights option)? */
    static boolean ours(Object[] args) {
        // The active pack is expected at index 1 of args; fewer than two entries, or any other
        // type there, means not ours.
        if (args == null || args.length < 2 || !(args[1] instanceof ShaderPacks.Active)) {
            return false;
        }
        ShaderPack pack = ((ShaderPacks.Active) args[1]).pack;
        // A null pack is rejected before its id or options are read.
        return pack != null && ("trueweathers".equals(pack.id) || pack.option(OPTION) != null);
    }

    /**
     * Returns the input unchanged whenever a check fails; otherwise returns the helpers placed
     * before main() and the anchors rewritten.
     */
    static String apply(String src) {
        // Makes repeated application harmless: a source already carrying MARK comes back as is.
        if (src.contains(MARK)) return src;
        // A duplicate anchor would let String.replace rewrite every copy, and a missing one would
        // leave the splice half done, so each must occur exactly once.
        boolean ok = once(src, LAMPS_FROM) && once(src, WET_FROM) && once(src, END_FROM);
        // &= keeps ok false once any needed declaration is missing; a shader without "RainGround
        // rain =" fails here even if all anchors matched.
        for (String need : NEEDS) ok &= src.contains(need);
        int main = src.indexOf("void main()");
        // indexOf gives -1 for a missing "void main()", so main >= 0 checks directly the index
        // that substring(main) will use below.
        boolean safe = ok && main >= 0
                && src.indexOf(LAMPS_FROM) >= main
                && src.indexOf(WET_FROM) >= src.indexOf(LAMPS_FROM); // splice stays inside main()
        // On mismatch nothing is changed and the shader keeps its own lamp formula.
        if (!safe) {
            if (!warned) {
                warned = true;
                Log.warn("lighting: Viewpoint's light.frag is not the one this version knows; "
                        + "True Weathers' realistic lamps, wet walls and leaf glow are off "
                        + "(the pack draws with Viewpoint's own lighting)");
            }
            return src;
        }
        // Replacing only within the text from main() onward leaves everything ahead of main()
        // exactly as it was.
        String body = src.substring(main)
                .replace(LAMPS_FROM, LAMPS_TO)
                .replace(WET_FROM, WET_TO)
                .replace(END_FROM, END_TO);
        Log.info("lighting: realistic lamps, wet walls and leaf glow added to the pack's lighting");
        // The helpers use uLightPos, uLightCount, lampVisibility, lamps and other names they do
        // not declare, so they go right before main(), after whatever declares those names. For
        // example, "uniform X;\nvoid main(){...}" becomes "uniform X;\n" + GLSL + "\n" + "void
        // main(){...}".
        return src.substring(0, main) + GLSL + "\n" + body;
    }

    private static boolean once(String src, String part) {
        // Searching again from first + 1 counts overlapping matches: "aa" in "aaa" is found at 0
        // and again at 1, so it does not count as once.
        int first = src.indexOf(part);
        return first >= 0 && src.indexOf(part, first + 1) < 0;
    }

    /*
     * the relight + helpers as GLSL, put ahead of main(). When True Lighting is active the
     * lamps' flat share of the game's light is taken out and their real light put in its
     * place: falloff from each lamp, light bounced up from a lit floor, and indoors a fill of
     * the room around each lamp.
     */
    static final String GLSL = String.join("\n",
            MARK,
            "#ifndef OPTION_REAL_LIGHTS",
            "#define OPTION_REAL_LIGHTS 0",
            "#endif",
            "#ifndef OPTION_INDOOR_LIGHT",
            "#define OPTION_INDOOR_LIGHT 1.0",
            "#endif",
            "#ifndef OPTION_WET_WALLS",
            "#define OPTION_WET_WALLS 0",
            "#endif",
            "#ifndef OPTION_LEAF_GLOW",
            "#define OPTION_LEAF_GLOW 0.0",
            "#endif",
            "uniform float uTLActive;        // True Lighting on (1) / off (0)",
            "uniform float uTLLampKind[48];  // 0 unknown, 1 flame, 2 room, 3 electric; 4 + fixture + head height / 10",
            "uniform vec4 uTLLampFrom[48];   // where the game lights a moved lamp from (w: +1 moved, +2 past the game's light)",
            "uniform float uTLWet;           // surface wetness 0..1",
            "uniform float uTWActive;",
            "uniform float uTWWetness;",
            "uniform vec4 uTWEnv;            // overcast, night, golden hour, wet",
            "const float TW_REAL = clamp(float(OPTION_REAL_LIGHTS), 0.0, 1.0);",
            "const float TW_INDOOR = float(OPTION_INDOOR_LIGHT);",
            "const float TW_LEAF = float(OPTION_LEAF_GLOW);",
            "const float TW_GROUND = 0.24;   // how much light the ground under a lamp sends back up",
            "",
            "float twLuma(vec3 c) { return dot(c, vec3(0.2126, 0.7152, 0.0722)); }",
            "float twType(float k) { return floor(k + 1.0e-3); }",
            "// the lamp's height above its floor, and whether it is outdoors (here = the point's own outdoors)",
            "float twRise(int i) {",
            "#if PIPELINE_LAMP_SHADOWS",
            "  return uLightRise[i];",
            "#else",
            "  float k = uTLLampKind[i];",
            "  return k >= 3.999 ? clamp(fract(k + 1.0e-4) * 10.0, 0.3, 9.9) : 2.1;",
            "#endif",
            "}",
            "float twOutdoors(int i, float here) {",
            "#if PIPELINE_LAMP_SHADOWS",
            "  return uLightOutdoors[i];",
            "#else",
            "  return twType(uTLLampKind[i]) == 2.0 ? 0.0 : here;",
            "#endif",
            "}",
            "// light thrown down in a cone from a shaded head: bright inside, a soft edge, a little stray light outside",
            "float twCone(float down, float innerDeg, float edgeDeg, float k, float stray) {",
            "  return stray + k * smoothstep(cos(radians(edgeDeg)), cos(radians(innerDeg)), down);",
            "}",
            "// emission towards e (unit, from the lamp), about 1 averaged over all directions: only where it goes changes",
            "float twShape(float kind, float outdoors, vec3 e) {",
            "  float t = twType(kind);",
            "  float down = max(-e.y, 0.0);",
            "  if (t == 1.0) return 1.0;                                     // a flame: all round",
            "  if (t == 2.0) return 0.35 + 2.6 * down;                       // a ceiling light",
            "  if (t == 4.0) return twCone(down, 32.0, 60.0, 4.8, 0.05);     // a street lamp's head",
            "  if (t == 5.0) return (0.45 + 1.6 * down) * 1.15;              // a lantern on a post",
            "  if (t == 6.0) return twCone(down, 42.0, 68.0, 3.6, 0.07);     // two heads: a wider cone",
            "  if (t == 7.0) return 0.25 + 3.0 * down;                       // a wall lamp: down and out",
            "  if (outdoors > 0.5) return 0.3 + 2.8 * down;                  // a street lamp whose head is not known",
            "  return (0.55 + 1.3 * pow(abs(e.y), 1.5)) * 0.94;              // a shaded lamp indoors: up and down",
            "}",
            "// the light a lamp sends into the lower half of the world (for the light the ground bounces back up)",
            "float twDownFlux(float kind, float outdoors) {",
            "  float t = twType(kind);",
            "  if (t == 1.0) return 2.0;",
            "  if (t == 2.0) return 3.3;",
            "  if (t == 4.0 || t == 6.0) return 3.6;",
            "  if (t == 5.0) return 2.9;",
            "  if (t == 7.0) return 3.5;",
            "  return outdoors > 0.5 ? 3.4 : 2.0;",
            "}",
            "// inverse square from a light of a real size, windowed to 0 at the lamp's radius, matching the game's light",
            "// near the middle of its reach (brighter close to the lamp, darker far out)",
            "float twPhysical(float dist, float radius) {",
            "  float core = 0.6 + 0.08 * radius;",
            "  float x = clamp(dist / radius, 0.0, 1.0);",
            "  float x0 = 0.45 * radius;",
            "  return 0.58 * (x0 * x0 + core * core) * (1.0 - x * x * x * x) / (dist * dist + core * core);",
            "}",
            "// the lamps' real light at pos: direct + bounced + a room's fill. flatGame = what the game's light holds of",
            "// the same lamps (a flat share falling straight to 0 at their radius); beyond = lamps past the game's light",
            "vec3 twLamps(vec3 pos, vec3 n, float here, out vec3 flatGame, out vec3 beyond) {",
            "  vec3 sum = vec3(0.0);",
            "  flatGame = vec3(0.0);",
            "  beyond = vec3(0.0);",
            "  for (int i = 0; i < uLightCount; i++) {",
            "    vec3 lp = uLightPos[i].xyz;",
            "    float radius = max(uLightPos[i].w, 1.0e-3);",
            "    vec3 d = lp - pos;",
            "    float dist = length(d);",
            "    if (dist >= radius * 1.3) continue;",
            "    vec3 c = uLightColor[i];",
            "    float kind = uTLLampKind[i];",
            "    float outside = twOutdoors(i, here);",
            "    bool far = uTLLampFrom[i].w > 1.5;",
            "    float rise = twRise(i);",
            "    float floorY = lp.y - rise;",
            "    vec3 g = uTLLampFrom[i].w > 0.5 ? uTLLampFrom[i].xyz : lp;",
            "    float storeys = abs(floor((pos.y - floorY) / 2.4494897 + 0.02));",
            "    float cost = length(g.xz - pos.xz) + 3.0 * storeys;",
            "    if (!far) flatGame = max(flatGame, c * max(1.0 - cost / radius, 0.0));",
            "    vec3 one = vec3(0.0);",
            "    vec3 l = d / max(dist, 1.0e-3);",
            "    if (dist < radius) {",
            "      float facing = clamp((dot(n, l) + 0.05) / 1.05, 0.0, 1.0);",
            "      float seen = far ? lampShadow(i, pos, n) : lampVisibility(i, pos, n);",
            "      one += c * twPhysical(dist, radius) * twShape(kind, outside, -l) * facing * seen;",
            "    }",
            "    // the lit ground under the lamp sends light back up, as from a mirror image of the lamp below the floor",
            "    if (pos.y > floorY - 0.05) {",
            "      vec3 dv = vec3(lp.x, floorY - rise, lp.z) - pos;",
            "      float dvl = length(dv);",
            "      vec3 lv = dv / max(dvl, 1.0e-3);",
            "      float up = clamp(-lv.y, 0.0, 1.0);",
            "      float takes = clamp((dot(n, lv) + 0.35) / 1.35, 0.0, 1.0);",
            "      one += c * TW_GROUND * twDownFlux(kind, outside) * up * takes * twPhysical(dvl, radius * 1.3) * 0.5;",
            "    }",
            "    // indoors the walls, floor and ceiling keep passing the light around: a soft fill of the room",
            "    if (twType(kind) != 1.0 || outside < 0.5) {",
            "      float x = clamp(dist / (radius * 1.3), 0.0, 1.0);",
            "      float fill = outside > 0.5 ? 0.05 : (twType(kind) == 2.0 ? 0.2 : 0.14);",
            "      one += c * fill * (1.0 - x) * (1.0 - x);",
            "    }",
            "    if (outside < 0.5) one *= TW_INDOOR;",
            "    if (far) beyond += one; else sum += one;",
            "  }",
            "  return sum;",
            "}",
            "// the game lights squares, each lamp a flat, straight-falling share; that share is taken out and the lamps'",
            "// real light put in its place, held back where the game's light shows a wall or door in the way.",
            "// grid = the game's light without the sky's part, keepLamps = the lamp shadows already applied to light.rgb",
            "vec3 twRelight(vec3 pos, vec3 n, vec4 light, vec3 grid, float keepLamps) {",
            "  vec3 flatGame, beyond;",
            "  vec3 real = twLamps(pos, n, light.a, flatGame, beyond);",
            "  // 3.11.1: every step works on brightness and keeps each light's own colour. Done per colour channel, the",
            "  // cap and the subtractions swapped the lamp's colour for the game light's near a lamp and left a yellow",
            "  // residue farther out (the game's light holds bluish night ambient besides the lamps)",
            "  float lg = twLuma(grid), lf = twLuma(flatGame);",
            "  float through = smoothstep(0.15, 0.85, lg / max(lf, 1.0e-4));",
            "  vec3 theirs = grid * (clamp(lf / max(lg, 1.0e-4), 0.0, 1.0) * through * keepLamps);   // the lamps' part of the game's light",
            "  vec3 rest = max(light.rgb - theirs, vec3(0.0));",
            "  vec3 lit = real * through;",
            "  lit *= min(1.0, (lg * 2.6 + 0.05) / max(twLuma(lit), 1.0e-4));   // never a blow-out next to a lamp",
            "  float lb = twLuma(beyond), farL = max(min(lb, 1.6) - lg, 0.0);    // far lamps: at least their own light, never twice",
            "  vec3 far = beyond * (farL / max(lb, 1.0e-4));",
            "  vec3 relit = rest + theirs * 0.2 * mix(TW_INDOOR, 1.0, clamp(light.a, 0.0, 1.0)) + lit + far;",
            "  if (TW_REAL < 1.0) return mix(max(light.rgb, min(lamps(pos, n), light.rgb * 1.35 + 0.02)), relit, TW_REAL);   // part way: both, blended",
            "  return relit;",
            "}",
            "",
            "float twHash(vec2 p) { vec3 q = fract(vec3(p.xyx) * 0.1031); q += dot(q, q.yzx + 33.33); return fract((q.x + q.y) * q.z); }",
            "float twNoise(vec2 p) {",
            "  vec2 i = floor(p), f = fract(p);",
            "  f = f * f * (3.0 - 2.0 * f);",
            "  return mix(mix(twHash(i), twHash(i + vec2(1.0, 0.0)), f.x), mix(twHash(i + vec2(0.0, 1.0)), twHash(i + vec2(1.0, 1.0)), f.x), f.y);",
            "}",
            "// how much a surface darkens wet: dark stone and brick most, pale ones less, plants and soil hardly",
            "float twGloss(vec3 albedo) {",
            "  float l = twLuma(albedo);",
            "  float green = smoothstep(0.02, 0.08, albedo.g - max(albedo.r, albedo.b));",
            "  float earthy = smoothstep(0.03, 0.1, albedo.r - albedo.b) * smoothstep(0.35, 0.15, l);",
            "  float dark = 1.0 - smoothstep(0.12, 0.45, l);",
            "  return clamp(mix(0.45, 1.0, dark) * (1.0 - 0.85 * green) * (1.0 - 0.6 * earthy), 0.0, 1.0);",
            "}",
            "// walls out in the rain: darker in uneven streaks of running water, more of them the wetter it is",
            "vec3 twWetWalls(vec3 albedo, float material, vec3 pos, vec3 n, float outdoors, bool foliage) {",
            "#if OPTION_WET_WALLS",
            "  if (uTWActive < 0.5 || foliage || isWater(material) || isPaint(material)) return albedo;",
            "  float wet = max(uTWWetness, clamp(uTLActive > 0.5 ? uTLWet : uTWEnv.w, 0.0, 1.0));",
            "  float wall = (1.0 - smoothstep(0.3, 0.6, abs(n.y))) * smoothstep(0.3, 0.8, outdoors);",
            "  if (wet < 0.02 || wall <= 0.0) return albedo;",
            "  vec3 world = pos + uSceneOrigin;",
            "  float along = dot(world.xz, normalize(vec2(-n.z, n.x) + 1.0e-4));",
            "  float streak = twNoise(vec2(along * 2.4, world.y * 0.6)) * 0.6 + twNoise(vec2(along * 0.7 + 9.0, world.y * 0.25)) * 0.4;",
            "  float w = wet * wall * smoothstep(0.3, 0.85, streak + 0.3 * wet);",
            "  return albedo * (1.0 - 0.25 * w * twGloss(albedo));",
            "#else",
            "  return albedo;",
            "#endif",
            "}",
            "// sun through the leaves: a canopy between you and the sun lights up yellow-green",
            "vec3 twLeafGlow(vec3 albedo, vec3 pos, float outdoors, float lit) {",
            "  if (TW_LEAF <= 0.0 || uSunStrength <= 0.0 || uDebugView != 0) return vec3(0.0);",
            "  vec3 v = normalize(uEye - pos);",
            "  float back = pow(clamp(dot(-v, uSunDir), 0.0, 1.0), 4.0);",
            "  float sky = (1.0 - 0.85 * clamp(uTWEnv.x, 0.0, 1.0)) * (1.0 - clamp(uTWEnv.y, 0.0, 1.0)) * smoothstep(0.2, 0.7, outdoors);",
            "  return albedo * vec3(1.0, 1.08, 0.55) * uSunColor * uSunStrength * back * sky * mix(0.35, 1.0, lit) * 0.9 * TW_LEAF;",
            "}",
            "");
}

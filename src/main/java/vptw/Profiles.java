package vptw;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import viewpoint.render.SceneData;

import zombie.ZomboidFileSystem;

/**
 * The weather profile library. A profile is a small block of text saying what
 * you see when certain kinds of weather happen at certain times of day in
 * certain seasons: the colour bias of the sky, sun, fog and zenith, a touch of
 * ground haze, a saturation, contrast and warmth shift, all at some weight.
 *
 * How much each kind of weather counts right now is read off the Storm driver's
 * own numbers (cloud cover and fog density, storm, rain and snow intensities,
 * the wetness, the sinceRain timer, the approaching-weather signal).
 *
 * Every profile's weight eases toward its target with a time constant of about
 * twelve seconds, so changes are felt rather than snapped on. When nothing is
 * loaded or the feature is off the correction is identity. Any error switches
 * the profiles off for good while the rest of True Weathers continues.
 */
public final class Profiles {

	/** One profile. Colour channels are multipliers around 1.0. */
	static final class Profile {
		String name = "?";
		int seasons = 0xFF;        // bitmask over 0..7
		int weather = 0xFFFF;      // bitmask over KINDS
		float hFrom = -1.0F;       // -1 = any hour
		float hTo = -1.0F;
		final float[] sky = { 1.0F, 1.0F, 1.0F };
		final float[] sun = { 1.0F, 1.0F, 1.0F };
		final float[] fog = { 1.0F, 1.0F, 1.0F };
		final float[] zenith = { 1.0F, 1.0F, 1.0F };
		float haze;
		float saturation = 1.0F;
		float contrast = 1.0F;
		float warmth;
		float weight = 1.0F;
		float blended;             // eased membership, live runtime state
	}

	/** The kind names the file can use, indexed by the membership slots below. */
	static final String[] KINDS = {
		"clear", "overcast", "fog", "rain", "storm", "snow", "blizzard", "approach", "afterrain"
	};

	private static final List<Profile> list = new ArrayList<Profile>();
	private static boolean loaded;
	private static boolean failed;
	private static boolean first = true;

	/** How much of each kind of weather is happening right now. */
	private static final float[] kind = new float[KINDS.length];
	/** The correction applied to the scene. */
	static final float[] sky = { 1.0F, 1.0F, 1.0F };
	static final float[] sun = { 1.0F, 1.0F, 1.0F };
	static final float[] fogMul = { 1.0F, 1.0F, 1.0F };
	static final float[] zenith = { 1.0F, 1.0F, 1.0F };
	static float haze;

	/** The weighted colour grade of the active profiles. */
	public static volatile float gradeSat = 1.0F;
	public static volatile float gradeContrast = 1.0F;
	public static volatile float gradeWarmth;
	public static volatile float gradeStrength;
	public static volatile String active = "-";
	public static volatile int count;

	private Profiles() {
	}

	// ===== the per-frame blend =====

	static void tick(SceneData data, Storm.Inputs in, float dt) {
		if (failed) {
			return;
		}
		try {
			if (!loaded) {
				load();
			}
			if (!Settings.profiles || list.isEmpty()) {
				identity();
				active = "-";
				return;
			}
			memberships(data, in);
			// settle in seconds but with an ease, not a snap: weather is felt as
			// changing rather than jumping
			float retarget = dt <= 0.0F ? (first ? 1.0F : 0.0F) : 1.0F - (float) Math.exp(-dt / 12.0F);
			first = false;
			float total = 0.0F;
			float topWeight = 0.0F;
			String topName = "-";
			for (Profile pr : list) {
				// A zero from the season, kind or hour gate, or a weight of 0, drives the target
				// to zero, so the profile fades out rather than stopping at once.
				float target = pr.weight * seasonOk(pr, in.season) * kindOf(pr) * hourOf(pr, in.timeOfDay);
				pr.blended += (target - pr.blended) * retarget;
				// The negated test also catches NaN. Tiny leftovers snap to exact zero, so the
				// blend loops below skip faded profiles.
				if (!(pr.blended >= 0.0001F) || Float.isInfinite(pr.blended)) {
					pr.blended = 0.0F;
				}
				total += pr.blended;
				if (pr.blended > topWeight) {
					topWeight = pr.blended;
					topName = pr.name;
				}
			}
			// Faint leftovers of a fading profile are not reported as active.
			active = topWeight > 0.05F ? topName : "-";
			// weighted toward identity so a sparse set can never over-brighten
			float norm = Math.max(1.0F, total);
			float idw = Math.max(0.0F, 1.0F - total);
			blend3(sky, idw, norm, 0);
			blend3(sun, idw, norm, 1);
			blend3(fogMul, idw, norm, 2);
			blend3(zenith, idw, norm, 3);
			float h = 0.0F;
			float s = 0.0F;
			float c = 0.0F;
			float wm = 0.0F;
			for (Profile pr : list) {
				if (pr.blended <= 0.0F) {
					continue;
				}
				h += pr.blended * pr.haze;
				s += pr.blended * pr.saturation;
				c += pr.blended * pr.contrast;
				wm += pr.blended * pr.warmth;
			}
			// Identity haze is zero, so below a total of 1 the haze simply scales down with the
			// total.
			haze = h / norm;
			// The grade is a pure weighted average over the profiles. How much of it to use is
			// carried separately by gradeStrength.
			gradeSat = total > 0.0F ? (s / Math.max(total, 0.000001F)) : 1.0F;
			gradeContrast = total > 0.0F ? (c / Math.max(total, 0.000001F)) : 1.0F;
			gradeWarmth = total > 0.0F ? (wm / Math.max(total, 0.000001F)) : 0.0F;
			gradeStrength = Math.min(1.0F, total);
			apply(data);
		}
		catch (Throwable t) {
			// Permanent until restart: later ticks return at once and the correction stays at
			// identity.
			failed = true;
			identity();
			Log.error("weather profiles (switched off; the rest of True Weathers continues)", t);
		}
	}

	private static void blend3(float[] dst, float idw, float norm, int which) {
		float r = idw;
		float g = idw;
		float b = idw;
		for (Profile pr : list) {
			if (pr.blended <= 0.0F) {
				continue;
			}
			float[] src = which == 0 ? pr.sky : which == 1 ? pr.sun : which == 2 ? pr.fog : pr.zenith;
			r += pr.blended * src[0];
			g += pr.blended * src[1];
			b += pr.blended * src[2];
		}
		dst[0] = r / norm;
		dst[1] = g / norm;
		dst[2] = b / norm;
	}

	private static void apply(SceneData data) {
		data.fogR *= fogMul[0];
		data.fogG *= fogMul[1];
		data.fogB *= fogMul[2];
		data.zenithR *= zenith[0];
		data.zenithG *= zenith[1];
		data.zenithB *= zenith[2];
		data.sunR *= sun[0];
		data.sunG *= sun[1];
		data.sunB *= sun[2];
		// Haze only adds mist. The strength setting is capped at 1 and the result stays within
		// 0..1.
		if (haze > 0.0F && Settings.hazeStrength() > 0.0F) {
			data.mist = Storm.clamp01(data.mist + haze * Math.min(1.0F, Settings.hazeStrength()));
		}
	}

	/** Direct tint of the sky and daylight colours. */
	static void daylight(SceneData data) {
		// Only sky and daylight are tinted here; fog, zenith and sun are changed in apply().
		if (!Settings.profiles || failed) {
			return;
		}
		data.skyR *= sky[0];
		data.skyG *= sky[1];
		data.skyB *= sky[2];
		data.daylightR *= sky[0];
		data.daylightG *= sky[1];
		data.daylightB *= sky[2];
	}

	/** How much of each kind of weather is happening, read off Storm's own values. */
	private static void memberships(SceneData data, Storm.Inputs in) {
		float precip = data.rain;
		float snow = data.snow;
		// Any rain or snow from about 0.02 up to 0.10 fades out the clear and overcast kinds.
		float dry = 1.0F - Storm.smooth(0.02F, 0.10F, Math.max(precip, snow));
		float thunder = Storm.thunderstorm ? Storm.smooth(0.20F, 0.60F, Storm.storm) : 0.0F;
		kind[0] = (1.0F - Storm.smooth(0.30F, 0.70F, in.cloud)) * dry
			* (1.0F - Storm.smooth(0.20F, 0.60F, in.fog)); // clear
		kind[1] = Storm.smooth(0.40F, 0.80F, in.cloud) * dry; // overcast
		kind[2] = Storm.smooth(0.20F, 0.60F, in.fog); // fog
		// Rain and storm share precipitation: as thunder grows, plain rain gives way to it. Snow
		// and blizzard split the same way below.
		kind[3] = Storm.smooth(0.02F, 0.15F, precip) * (1.0F - thunder); // rain
		kind[4] = thunder; // storm
		kind[5] = Storm.smooth(0.02F, 0.15F, snow) * (1.0F - Storm.blizzardSevere); // snow
		kind[6] = Storm.blizzardSevere; // blizzard
		kind[7] = Skies.approach; // approach
		// Only between showers. Wetness 0.5 gives 0.75 at sinceRain 0, and about 0.28 once
		// sinceRain reaches 2.
		kind[8] = precip < 0.02F ? Math.min(1.0F, Storm.wetness * 1.5F) * (float) Math.exp(-Storm.sinceRain / 2.0F) : 0.0F; // afterrain
	}

	/**
	 * A profile may gate on several kinds at once ("fog or overcast"); it takes
	 * the strongest of them that is happening.
	 */
	private static float kindOf(Profile pr) {
		float out = 0.0F;
		for (int i = 0; i < KINDS.length; i++) {
			// Bit i of the mask stands for KINDS[i]. The default 0xFFFF covers all nine kinds.
			if ((pr.weather & (1 << i)) != 0) {
				out = Math.max(out, kind[i]);
			}
		}
		return out;
	}

	private static float seasonOk(Profile pr, int s) {
		// Seasons outside 0..7 are clamped, so they test bit 0 or bit 7.
		return (pr.seasons & (1 << Math.max(0, Math.min(7, s)))) != 0 ? 1.0F : 0.0F;
	}

	/** Trapezoid around the hour window, wrapping past midnight; no window matches all day. */
	static float hourOf(Profile pr, float t) {
		if (pr.hFrom < 0.0F) {
			return 1.0F;
		}
		// A window that wraps, such as 22-4, gives span 6. At hour 1, d becomes 3 after the +24.
		float span = pr.hTo >= pr.hFrom ? pr.hTo - pr.hFrom : pr.hTo + 24.0F - pr.hFrom;
		float d = t - pr.hFrom;
		if (d < 0.0F) {
			d += 24.0F;
		}
		if (d > span) {
			return 0.0F;
		}
		// Both edges ease in over half an hour. At 22:15 in a 22-4 window the weight is still
		// partial.
		return Math.min(Storm.smooth(0.0F, 0.5F, d), Storm.smooth(0.0F, 0.5F, span - d));
	}

	private static void identity() {
		for (int i = 0; i < 3; i++) {
			sky[i] = 1.0F;
			sun[i] = 1.0F;
			fogMul[i] = 1.0F;
			zenith[i] = 1.0F;
		}
		haze = 0.0F;
		gradeSat = 1.0F;
		gradeContrast = 1.0F;
		gradeWarmth = 0.0F;
		gradeStrength = 0.0F;
	}

	// ===== loading =====

	static void load() {
		// Set first, so a failed read is not retried every frame.
		loaded = true;
		list.clear();
		// Bundled set first, then the player's file. Same-named sections in the later file replace
		// the earlier ones.
		Path p = PackInstaller.commonFile("weather/profiles.txt");
		int n = 0;
		try {
			if (p != null) {
				n += parse(Files.readAllLines(p, StandardCharsets.UTF_8), list);
			}
			// the player's own additions, on top of the bundled set
			File mine = new File(ZomboidFileSystem.instance.getCacheDir(),
				"TrueWeathers" + File.separator + "profiles.txt");
			if (mine.isFile()) {
				int own = parse(Files.readAllLines(mine.toPath(), StandardCharsets.UTF_8), list);
				Log.info("weather profiles: " + own + " of your own from " + mine);
				n += own;
			}
		}
		catch (Throwable t) {
			// Sections parsed before the failure stay in the list.
			Log.warn("weather profiles could not be read (" + t + ")");
		}
		count = list.size();
		Log.info("weather profiles: " + list.size() + " loaded"
			+ (p == null ? " (bundled file not found)" : ""));
	}

	/** Parse sections of profile definitions. Returns the number of sections read. */
	static int parse(List<String> lines, List<Profile> out) {
		Profile cur = null;
		int n = 0;
		for (String raw : lines) {
			int hash = raw.indexOf('#');
			// A '#' starts a comment anywhere on a line.
			String line = (hash < 0 ? raw : raw.substring(0, hash)).trim();
			if (line.isEmpty()) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				cur = new Profile();
				cur.name = line.substring(1, line.length() - 1).trim();
				// a later file overrides a profile of the same name rather than stacking
				for (int i = out.size() - 1; i >= 0; i--) {
					if (out.get(i).name.equalsIgnoreCase(cur.name)) {
						out.remove(i);
					}
				}
				out.add(cur);
				n++;
				continue;
			}
			int eq = line.indexOf('=');
			// Keys before the first section, and lines without '=', are dropped. Unknown keys are
			// ignored without a warning.
			if (cur == null || eq < 0) {
				continue;
			}
			String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
			String val = line.substring(eq + 1).trim();
			try {
				switch (key) {
					case "seasons":
						cur.seasons = seasons(val);
						break;
					case "weather":
						cur.weather = kinds(val);
						break;
					case "hours": {
						String[] hh = val.split("-");
						// Both hours are parsed before either field is set. A missing or bad
						// second hour throws first and leaves the old window as it was.
						float from = wrapHour(Float.parseFloat(hh[0].trim()));
						cur.hTo = wrapHour(Float.parseFloat(hh[1].trim()));
						cur.hFrom = from;
						// An equal start and end, such as 6-6 or 0-24, means all day.
						if (cur.hTo == cur.hFrom) {
							cur.hFrom = cur.hTo = -1.0F;
						}
						break;
					}
					case "sky":
						rgb(val, cur.sky);
						break;
					case "sun":
						rgb(val, cur.sun);
						break;
					case "fog":
						rgb(val, cur.fog);
						break;
					case "zenith":
						rgb(val, cur.zenith);
						break;
					case "haze":
						cur.haze = clamp(Float.parseFloat(val), 0.0F, 0.4F);
						break;
					case "saturation":
						cur.saturation = clamp(Float.parseFloat(val), 0.3F, 1.6F);
						break;
					case "contrast":
						cur.contrast = clamp(Float.parseFloat(val), 0.6F, 1.4F);
						break;
					case "warmth":
						cur.warmth = clamp(Float.parseFloat(val), -0.3F, 0.3F);
						break;
					case "weight":
						cur.weight = clamp(Float.parseFloat(val), 0.0F, 2.0F);
						break;
				}
			}
			catch (RuntimeException e) {
				// The key keeps whatever value it had before this line.
				Log.warn("weather profiles: [" + cur.name + "] " + key + " = " + val + " not understood; ignored");
			}
		}
		return n;
	}

	private static int seasons(String val) {
		int mask = 0;
		for (String w : val.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
			switch (w) {
				case "all":
					mask = 0xFF;
					break;
				case "spring":
					mask |= 1 << 1;
					break;
				case "summer":
					// Summer sets two bits. Bits 6 and 7 are only reached through "all".
					mask |= 1 << 2 | 1 << 3;
					break;
				case "autumn":
				case "fall":
					mask |= 1 << 4;
					break;
				case "winter":
					mask |= 1 << 5;
					break;
				default:
					break;
			}
		}
		// unset means every season, never an authored none
		return mask == 0 ? 0xFF : mask | 1;
	}

	private static int kinds(String val) {
		int mask = 0;
		for (String w : val.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
			for (int i = 0; i < KINDS.length; i++) {
				if (KINDS[i].equals(w)) {
					mask |= 1 << i;
				}
			}
			if (w.equals("all")) {
				mask = 0xFFFF;
			}
		}
		// Unknown kind names alone fall back to every kind, not to none.
		return mask == 0 ? 0xFFFF : mask;
	}

	private static void rgb(String val, float[] dst) {
		String[] p = val.split("[\\s,]+");
		for (int i = 0; i < 3; i++) {
			// A single value fills all three channels. With two values, the blue channel repeats
			// the green.
			dst[i] = clamp(Float.parseFloat(p[Math.min(i, p.length - 1)]), 0.3F, 2.0F);
		}
	}

	private static float wrapHour(float h) {
		// Java's % keeps the sign, hence the second pass: -2 becomes 22, 25 becomes 1, 24 becomes
		// 0.
		return ((h % 24.0F) + 24.0F) % 24.0F;
	}

	private static float clamp(float v, float lo, float hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	// ===== probes =====

	/** The live list. */
	static List<Profile> list() {
		return list;
	}

	/** Drain every membership to zero and let the next tick start fresh. */
	static void reset() {
		for (Profile pr : list) {
			pr.blended = 0.0F;
		}
		// The next tick with dt <= 0 snaps every weight to its target instead of easing up from
		// zero.
		first = true;
	}
}

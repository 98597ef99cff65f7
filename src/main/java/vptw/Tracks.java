package vptw;

import java.util.WeakHashMap;

import org.joml.Vector3f;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.Vector2;
import zombie.vehicles.BaseVehicle;

// Marks that are not boot prints: the tyre tracks of moving vehicles, the imprints of bodies and crawlers, and the
// ground parked cars and lying bodies keep dry or clear of snow. Run from Footprints.tick while marks show.
final class Tracks{
	static final float SEGMENT = 0.5f;     // metres a car rolls between tyre marks
	static final float CRAWL = 0.9f;       // metres a crawler drags itself between imprints
	static final float BODY_LENGTH = 1.8f;
	static final float TREAD = 0.6f;       // eight tread chevrons: the tread offset is kept below this
	static final float STILL = 0.3f;       // m/s: a car slower than this is parked

	public static volatile int tyres, imprints, shelters;

	// per car: the four wheels' last x, y (0..7) and rolled distance along the car (8..11); parked,
	// then the snow and rain fallen when it parked and at its last shelter mark, and that mark's strength (12..17)
	private static final WeakHashMap<BaseVehicle, float[]> cars = new WeakHashMap<BaseVehicle, float[]>();
	// per body: last x, y; lying, then the same five as a parked car's
	private static final WeakHashMap<IsoGameCharacter, float[]> bodies = new WeakHashMap<IsoGameCharacter, float[]>();
	private static final Vector3f forward = new Vector3f();
	private static final Vector2 facing = new Vector2();
	private static long lastSweep;

	/**
	 * Cars first, then local players, then zombies. Only the first local player's marks are marked
	 * as their own.
	 */
	static void tick(IsoCell cell, float cx, float cy){
		if(!Settings.tracks) return;
		IsoPlayer me = IsoPlayer.players[0];
		BaseVehicle mine = me == null ? null : me.getVehicle();
		java.util.ArrayList vehicles = cell.getVehicles();
		int nv = vehicles == null ? 0 : vehicles.size();
		for(int i = 0; i < nv; i++){
			BaseVehicle v = (BaseVehicle)vehicles.get(i);
			if(v != null) car(v, cx, cy, v == mine);
		}
		for(int i = 0; i < IsoPlayer.players.length; i++){
			IsoPlayer p = IsoPlayer.players[i];
			if(p != null) body(p, cx, cy, i == 0);
		}
		java.util.ArrayList zombies = cell.getZombieList();
		int nz = zombies.size();
		for(int i = 0; i < nz; i++){
			IsoZombie z = (IsoZombie)zombies.get(i);
			if(z != null) body(z, cx, cy, false);
		}

		long now = System.nanoTime();
		if(now - lastSweep > 1000000000L){
			lastSweep = now;
			// Once a second, state is dropped for cars and bodies out of range, so a returning one
			// starts fresh as if first seen.
			cars.keySet().removeIf(v -> v == null || far(v.getX(), v.getY(), cx, cy));
			bodies.keySet().removeIf(c -> c == null || c.getVehicle() != null || far(c.getX(), c.getY(), cx, cy));
		}
	}

	private static void car(BaseVehicle v, float cx, float cy, boolean mine){
		float x = v.getX(), y = v.getY();
		if(far(x, y, cx, cy)) return;
		v.getForwardVector(forward);
		// The forward vector is flattened to the ground: its z is the map's y. A near-vertical
		// forward has no heading and is skipped.
		float fl = (float)Math.sqrt(forward.x * forward.x + forward.z * forward.z);
		if(fl < 0.001f) return;
		float fx = forward.x / fl, fy = forward.z / fl;
		float halfL, halfW;
		try{
			Vector3f e = v.getScript().getExtents();
			// Half length is clamped to 1..4 m and half width to 0.6..1.5 m. Without extents the
			// fallbacks are 2.2 and 0.9.
			halfL = Math.max(1f, Math.min(4f, e.z * 0.5f));
			halfW = Math.max(0.6f, Math.min(1.5f, e.x * 0.5f));
		}catch(Throwable t){ halfL = 2.2f; halfW = 0.9f; }
		IsoGridSquare sq = v.getCurrentSquare();
		boolean open = v.getZ() < 0.5f && sq != null && sq.isOutside();
		// km/h to m/s: a 0.3 m/s limit is about 1.08 km/h either way.
		boolean still = Math.abs(v.getCurrentSpeedKmHour()) / 3.6f < STILL;
		float heading = (float)Math.atan2(fy, fx);

		float[] s = cars.get(v);
		if(s == null){
			s = new float[18];
			for(int k = 0; k < 4; k++) wheel(x, y, fx, fy, halfL, halfW, k, s);
			// first seen parked: it stood there through whatever fell
			if(still) park(s, 12, true);
			cars.put(v, s);
		}

		if(!still){
			// Moving clears the parked flag, so the next stop parks again with the totals of that
			// moment.
			s[12] = 0;
			// Distance is measured from the centre of the wheels' last marked positions, which
			// stay put until a full segment is covered.
			float ox = (s[0] + s[2] + s[4] + s[6]) * 0.25f, oy = (s[1] + s[3] + s[5] + s[7]) * 0.25f;
			float moved = (float)Math.hypot(x - ox, y - oy);
			if(moved > 3f){                                // too far for one step: restart from here
				for(int k = 0; k < 4; k++) wheel(x, y, fx, fy, halfL, halfW, k, s);
				return;
			}
			if(moved < SEGMENT) return;
			// Mark width is 26% of the half width, clamped to 0.18..0.32 m; a half width of 0.9
			// gives 0.234.
			float width = Math.max(0.18f, Math.min(0.32f, halfW * 0.26f));
			for(int k = 0; k < 4; k++){
				float px = s[k * 2], py = s[k * 2 + 1];
				wheel(x, y, fx, fy, halfL, halfW, k, s);
				float dx = s[k * 2] - px, dy = s[k * 2 + 1] - py;
				float d = (float)Math.sqrt(dx * dx + dy * dy);
				// Indoors or above ground, wheel positions still advance, so no mark spans the gap
				// on the way out.
				if(d < 0.01f || !open) continue;
				// the mark lies the way the car faces; backing up rolls the tread the other way
				float a = dx * fx + dy * fy >= 0 ? (float)Math.atan2(dy, dx) : (float)Math.atan2(-dy, -dx);
				float sign = dx * fx + dy * fy >= 0 ? 1f : -1f;
				// The rolled distance keeps the tread pattern continuous across segments. From
				// 0.5, rolling 0.5 forward gives 1.0: phase (0.5 + 1.0) / 2 mod 0.6 = 0.15, stored
				// 0.4.
				float rolled = s[8 + k] + sign * d;
				float phase = floorMod((s[8 + k] + rolled) * 0.5f, TREAD);
				s[8 + k] = floorMod(rolled, TREAD);
				// Centred midway, and 4 cm longer than the step, so consecutive marks overlap.
				mark(px + dx * 0.5f, py + dy * 0.5f, a, Footprints.TYRE, d + 0.04f, width, phase, mine);
				tyres++;
			}
			return;
		}
		for(int k = 0; k < 4; k++) wheel(x, y, fx, fy, halfL, halfW, k, s);
		// Zero here means the car has just stopped, so its shelter counts from now.
		if(s[12] == 0) park(s, 12, false);
		if(open && shelter(s, 12))
			mark(x, y, heading, Footprints.SHELTER, halfL * 2f, halfW * 2f, s[17], mine);
	}

	private static void body(IsoGameCharacter c, float cx, float cy, boolean mine){
		if(c.getVehicle() != null) return;
		float x = c.getX(), y = c.getY();
		if(far(x, y, cx, cy)) return;
		// A dead zombie is lying, not crawling, so the two states never overlap.
		boolean crawling = !c.isDead() && c instanceof IsoZombie && ((IsoZombie)c).isCrawling();
		boolean lying = !crawling && (c.isDead() || c.isOnFloor());
		IsoGridSquare sq = c.getCurrentSquare();
		boolean open = c.getZ() < 0.5f && sq != null && sq.isOutside();

		float[] s = bodies.get(c);
		if(s == null){
			// x, y, then the parked layout at index 2: flag 2, snow and rain 3..4, last mark 5..7.
			s = new float[]{ x, y, 0, 0, 0, 0, 0, 0 };
			bodies.put(c, s);
			// first seen lying: it lay there through whatever fell
			if(lying){
				park(s, 2, true);
				if(open) imprint(c, x, y, mine);
			}
			return;
		}

		if(crawling){
			s[2] = 0;
			float dx = x - s[0], dy = y - s[1];
			float d = (float)Math.sqrt(dx * dx + dy * dy);
			// A jump of more than 3 m restarts from here without a mark.
			if(d > 3f){ s[0] = x; s[1] = y; return; }
			if(d < CRAWL) return;
			// The position only advances once a full CRAWL is covered.
			s[0] = x; s[1] = y;
			if(open){
				// head first, the way it drags itself
				mark(x, y, (float)Math.atan2(dy, dx), Footprints.BODY, BODY_LENGTH, BODY_LENGTH * 0.45f, 0f, mine);
				imprints++;
			}
			return;
		}
		s[0] = x; s[1] = y;
		if(!lying){ s[2] = 0; return; }
		if(s[2] == 0){
			// going down presses it into the snow
			park(s, 2, false);
			if(open) imprint(c, x, y, mine);
			return;
		}
		if(open && shelter(s, 2))
			mark(x, y, heading(c), Footprints.BODY_SHELTER, BODY_LENGTH, BODY_LENGTH * 0.45f, s[7], mine);
	}

	private static void imprint(IsoGameCharacter c, float x, float y, boolean mine){
		mark(x, y, heading(c), Footprints.BODY, BODY_LENGTH, BODY_LENGTH * 0.45f, 0f, mine);
		imprints++;
	}

	// the body's length lies along its facing, the head forward
	private static float heading(IsoGameCharacter c){
		Vector2 f = c.getForwardDirection(facing);
		return f == null ? 0f : (float)Math.atan2(f.y, f.x);
	}

	// s[at]: parked / lying; s[at + 1..2]: snow and rain fallen since when it kept the ground; s[at + 3..5]: the last
	// shelter mark's snow, rain and strength. Seen already there, it kept off all the snow lying and a full wetting.
	private static void park(float[] s, int at, boolean already){
		s[at] = 1;
		// When already there, the starting values are backdated, so the snow and dry ratios below
		// both start full.
		s[at + 1] = already ? Storm.fallen - Storm.snowAmount() : Storm.fallen;
		s[at + 2] = already ? Storm.rained - Footprints.FILL_WATER : Storm.rained;
		s[at + 3] = -Footprints.NEVER;
		s[at + 4] = -Footprints.NEVER;
		// With the last strength at 0, the first shelter check that clears the 0.05 floor always
		// marks.
		s[at + 5] = 0;
	}

	// true when the shelter must be marked again: it grew, or enough snow or rain fell since its last mark that the
	// old one would start to fill in
	private static boolean shelter(float[] s, int at){
		// The share of today's snow depth that fell since the ground was covered; the divisor is
		// at least 0.05.
		float snowKept = Storm.clamp01((Storm.fallen - s[at + 1]) / Math.max(0.05f, Storm.snowAmount()));
		float dryKept = Storm.smooth(0f, Footprints.FILL_WATER * 0.25f, Storm.rained - s[at + 2]);
		float k = Math.max(snowKept, dryKept);
		if(k < 0.05f) return false;
		// No new mark unless the strength grew by 0.05, or 0.02 of snow or 2 of rain fell since
		// the last one.
		if(k - s[at + 5] < 0.05f && Storm.fallen - s[at + 3] < 0.02f && Storm.rained - s[at + 4] < 2f) return false;
		s[at + 3] = Storm.fallen;
		s[at + 4] = Storm.rained;
		s[at + 5] = k;
		shelters++;
		return true;
	}

	// wheel k (front left, front right, rear left, rear right) of a car at x, y facing fx, fy, into s
	private static void wheel(float x, float y, float fx, float fy, float halfL, float halfW, int k, float[] s){
		// Wheels sit 62% of the half length from the centre and 0.12 m in from the side. Even k
		// lies on the (−fy, fx) side.
		float along = (k < 2 ? 1f : -1f) * halfL * 0.62f;
		float across = (k % 2 == 0 ? 1f : -1f) * (halfW - 0.12f);
		s[k * 2] = x + fx * along - fy * across;
		s[k * 2 + 1] = y + fy * along + fx * across;
	}

	// one mark; a local player's own marks go out to the other players too (fields: x, y, heading, kind, extras)
	private static void mark(float x, float y, float a, float kind, float e1, float e2, float e3, boolean mine){
		Footprints.add(x, y, a, Storm.fallen, kind, e1, e2, e3);
		if(mine) Footprints.sendMark(x, y, a, kind, e1, e2, e3);
	}

	private static boolean far(float x, float y, float cx, float cy){
		return Math.abs(x - cx) > Footprints.WATCH || Math.abs(y - cy) > Footprints.WATCH;
	}

	private static float floorMod(float v, float m){
		// Java's % keeps the dividend's sign; this maps the result into 0..m.
		float r = v % m;
		return r < 0 ? r + m : r;
	}

	static void reset(){
		// lastSweep is left as it is; only the per-object state and the counters go.
		cars.clear();
		bodies.clear();
		tyres = imprints = shelters = 0;
	}

	private Tracks(){}
}

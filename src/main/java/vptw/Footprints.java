/*
 * Lays footprints into a fixed ring of parallel float arrays. add writes each print at index total
 * % MAX, so once MAX prints exist the oldest slot is overwritten. tick measures everything from
 * the first local player. It steps local players, remote players on a client, and non-crawling
 * zombies within WATCH tiles, and walk adds a print each time a character covers a stride on
 * outdoor ground level. The first local player's prints and any sendMark marks are buffered as
 * text for takeOwn and takeMarks. addFromServer and addMarksFromServer parse such text from other
 * users and skip records stamped in game hours when that user was in local range.
 */
package vptw;

import viewpoint.render.SceneData;

import zombie.GameTime;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoGridSquare;
import zombie.iso.Vector2;
import zombie.network.GameClient;

public final class Footprints{
	/**
	 * Slot i of px..pt holds one print: position, angle, Storm.fallen at creation, kind, three
	 * extra values, Storm.rained at creation and creation time.
	 */
	static final int MAX = 32768;
	static final float[] px = new float[MAX];
	static final float[] py = new float[MAX];
	static final float[] pa = new float[MAX];
	static final float[] pf = new float[MAX];
	static final float[] pk = new float[MAX];
	static final float[] pl = new float[MAX];
	static final float[] pw = new float[MAX];
	static final float[] po = new float[MAX];
	static final float[] pr = new float[MAX];
	static final float[] pt = new float[MAX];

	/**
	 * Kind codes kept as floats so they fit the pk array.
	 */
	static final float BOOT = 0f;
	static final float BODY = 1f;
	static final float TYRE = 2f;
	static final float SHELTER = 3f;
	static final float BODY_SHELTER = 4f;

	static final float FILL_WATER = 20f;
	/**
	 * Time stamp given to shelter kinds in place of now().
	 */
	static final float NEVER = 30000f;

	private static final long T0 = System.nanoTime();

	/**
	 * Count of prints ever added; for example total 32770 writes slot 2.
	 */
	static volatile long total;
	/**
	 * Seconds since this class loaded.
	 */
	static float now(){ return (System.nanoTime() - T0) * 1e-9f; }

	/**
	 * Half-width in tiles of the square around the viewer where characters are tracked.
	 */
	static final float WATCH = 40f;
	/**
	 * Sideways offset of each foot from the walking line.
	 */
	static final float FEET = 0.075f;
	static final float FILL = 0.2f;
	/**
	 * Per character {last print x, last print y, foot toggle, 0}; weak keys let the map drop
	 * characters the game no longer references.
	 */
	private static final java.util.WeakHashMap<IsoGameCharacter, float[]> walkers = new java.util.WeakHashMap<IsoGameCharacter, float[]>();
	private static final StringBuilder own = new StringBuilder();
	private static final StringBuilder ownMarks = new StringBuilder();
	public static volatile int marksSent, marksGot;

	/**
	 * Username mapped to flat [start, end] pairs of game hours during which that user was seen
	 * nearby.
	 */
	private static final java.util.HashMap<String, float[]> watched = new java.util.HashMap<String, float[]>();
	private static long lastPrune;
	private static long lastSweep;

	static void tick(SceneData data){
		if(!Settings.footprints || !active()) return;
		IsoPlayer viewer = IsoPlayer.players[0];
		if(viewer == null) return;
		zombie.iso.IsoCell cell = zombie.iso.IsoWorld.instance == null ? null : zombie.iso.IsoWorld.instance.getCell();
		if(cell == null) return;
		float cx = viewer.getX(), cy = viewer.getY();
		double hours = hours();

		for(int i = 0; i < IsoPlayer.players.length; i++){
			IsoPlayer p = IsoPlayer.players[i];
			if(p == null) continue;
			// Only the first local player, and only on a client, has its prints buffered for
			// sending.
			walk(p, cx, cy, i == 0 && GameClient.client);
		}
		if(GameClient.client){
			for(IsoPlayer p : GameClient.IDToPlayerMap.values()){
				if(p == null || p.isLocalPlayer()) continue;
				// A remote player on foot in range, or in a vehicle in range, extends their
				// watched coverage.
				if(walk(p, cx, cy, false))
					watch(p.getUsername(), hours);
				else if(p.getVehicle() != null
					&& Math.abs(p.getX() - cx) <= WATCH && Math.abs(p.getY() - cy) <= WATCH)
					watch(p.getUsername(), hours);
			}
		}
		java.util.ArrayList zombies = cell.getZombieList();
		int nz = zombies.size();
		for(int i = 0; i < nz; i++){
			zombie.characters.IsoZombie z = (zombie.characters.IsoZombie)zombies.get(i);
			if(z == null || z.isCrawling()) continue;
			walk(z, cx, cy, false);
		}
		Tracks.tick(cell, cx, cy);

		long now = System.nanoTime();
		// sweep runs at most once per second and prune every 30 seconds of real time.
		if(now - lastSweep > 1000000000L){
			lastSweep = now;
			sweep(cx, cy);
		}
		if(now - lastPrune > 30000000000L){
			lastPrune = now;
			prune(hours);
		}
	}

	// returns true if c is still a live, on-foot character within watched range
	private static boolean walk(IsoGameCharacter c, float cx, float cy, boolean mine){
		// Out-of-range characters keep their entry here until sweep removes it.
		if(c.isDead() || c.getVehicle() != null) return false;
		float x = c.getX(), y = c.getY();
		if(Math.abs(x - cx) > WATCH || Math.abs(y - cy) > WATCH) return false;
		float[] s = walkers.get(c);
		if(s == null){
			// new sighting: remember the position, no print yet
			walkers.put(c, new float[]{ x, y, 0, 0 });
			return true;
		}
		float dx = x - s[0], dy = y - s[1];
		float moved = (float)Math.sqrt(dx * dx + dy * dy);

		if(moved > 3f){           // too far for one step: restart from here
			s[0] = x; s[1] = y;
			return true;
		}
		if(moved < stride(c)) return true;     // not enough movement for a step yet
		s[0] = x; s[1] = y;

		if(c.getZ() >= 0.5f) return true;        // upstairs: no ground
		IsoGridSquare sq = c.getCurrentSquare();
		if(sq == null || !sq.isOutside()) return true;

		// Uses the reused facing vector, falling back to the movement direction when no direction
		// comes back or its length is near zero.
		Vector2 f = c.getForwardDirection(facing);
		float fx = f == null ? dx / moved : f.x;
		float fy = f == null ? dy / moved : f.y;
		float l = (float)Math.sqrt(fx * fx + fy * fy);
		if(l < 0.001f){ fx = dx / moved; fy = dy / moved; }
		else { fx /= l; fy /= l; }

		// Feet alternate. The first print after a sighting has s[2] = 0, so hand = -1. Facing (1,
		// 0), that gives ox = 0 and oy = -0.075.
		float hand = s[2] > 0.5f ? 1f : -1f;
		s[2] = 1f - s[2];
		float ox = -fy * FEET * hand;
		float oy = fx * FEET * hand;

		add(x + ox, y + oy, (float)Math.atan2(fy, fx), Storm.fallen);
		made++;
		// The buffer is capped at 16000 characters; prints made past that are still drawn but not
		// queued.
		if(mine && own.length() < 16000)
			own.append(fmt(x + ox)).append(',').append(fmt(y + oy)).append(',')
			   .append(fmt((float)Math.atan2(fy, fx))).append(';');
		return true;
	}

	// drop walkers that died, got into a vehicle or left the watched area
	private static void sweep(float cx, float cy){
		walkers.keySet().removeIf(c -> c == null || c.isDead() || c.getVehicle() != null
		                            || Math.abs(c.getX() - cx) > WATCH || Math.abs(c.getY() - cy) > WATCH);
	}

	static float stride(IsoGameCharacter c){
		boolean run = false, sprint = false;
		try{ run = c.isRunning(); sprint = c.isSprinting(); }catch(Throwable t){}
		// Stride in tiles. Any exception from the state queries counts as walking.
		return sprint ? 1.05f : run ? 0.85f : 0.55f;
	}

	static boolean active(){
		// && binds first, so snow cover alone is enough; otherwise water needs both the setting
		// and enough wetness.
		return Storm.snowCover >= 0.02f || Settings.water && Storm.wetness >= 0.15f;
	}

	static void add(float x, float y, float a, float s){ add(x, y, a, s, 0, 0, 0, 0); }

	static void add(float x, float y, float a, float s, float k, float e1, float e2, float e3){
		int i = (int)(total % MAX);
		px[i] = x;
		py[i] = y;
		pa[i] = a;
		pf[i] = s;
		pk[i] = k;
		pl[i] = e1;
		pw[i] = e2;
		po[i] = e3;
		pr[i] = Storm.rained;
		// shelter marks are stamped NEVER instead of the current time
		pt[i] = k == SHELTER || k == BODY_SHELTER ? NEVER : now();
		total++;
	}

	static void sendMark(float x, float y, float a, float kind, float e1, float e2, float e3){
		// Buffers only on a client, and stops accepting marks once the text passes 7000
		// characters.
		if(!GameClient.client || ownMarks.length() > 7000) return;
		ownMarks.append(fmt(x)).append(',').append(fmt(y)).append(',').append(fmt(a)).append(',')
		        .append(fmt(kind)).append(',').append(fmt(e1)).append(',').append(fmt(e2)).append(',')
		        .append(fmt(e3)).append(';');
		marksSent++;
	}

	static String takeMarks(){
		if(ownMarks.length() == 0) return "";
		String out = ownMarks.toString();
		ownMarks.setLength(0);
		return out;
	}

	/**
	 * Records have nine fields: x, y, angle, kind, three extras, source time and game hour. Only
	 * kinds BODY through BODY_SHELTER are accepted; tyre and shelter records are also skipped when
	 * their hour was watched.
	 */
	static int addMarksFromServer(String username, String data, float serverNow){
		if(data == null || data.isEmpty()) return 0;
		IsoPlayer viewer = IsoPlayer.players[0];
		if(username != null && viewer != null && username.equals(viewer.getUsername())) return 0;
		float[] ranges = username == null ? null : watched.get(username);
		int added = 0;
		int len = data.length();
		float[] parts = new float[9];
		for(int start = 0; start < len;){
			int end = data.indexOf(';', start);
			if(end < 0) end = len;
			if(parse(data, start, end, parts, 9)
				&& !((parts[3] == TYRE || parts[3] == SHELTER) && wasWatched(ranges, parts[8]))
				&& parts[3] >= BODY && parts[3] <= BODY_SHELTER){
				// For example, serverNow 100 and a source time of 90 give a fall value of
				// Storm.fallen - 10. A future source time is clamped to age 0.
				float age = Math.max(0, serverNow - parts[7]);
				add(parts[0], parts[1], parts[2], Storm.fallen - age,
					parts[3], parts[4], parts[5], parts[6]);
				int i = (int)((total - 1) % MAX);
				// Received prints are given a rained value FILL_WATER below the current one and,
				// except for shelter kinds, a time an hour in the past.
				pr[i] = Storm.rained - FILL_WATER;
				pt[i] = parts[3] == SHELTER || parts[3] == BODY_SHELTER ? pt[i] : now() - 3600f;
				added++;
			}
			// Moving past the separator lets a trailing ';' end the loop cleanly.
			start = end + 1;
		}
		marksGot += added;
		return added;
	}

	static String takeOwn(){
		if(own.length() == 0) return "";
		String out = own.toString();
		own.setLength(0);
		return out;
	}

	static int addFromServer(String username, String data, float serverNow){
		if(data == null || data.isEmpty()) return 0;
		IsoPlayer viewer = IsoPlayer.players[0];
		if(username != null && viewer != null && username.equals(viewer.getUsername())) return 0;
		float[] ranges = username == null ? null : watched.get(username);
		int added = 0;
		int len = data.length();
		float[] parts = new float[5];
		for(int start = 0; start < len;){
			int end = data.indexOf(';', start);
			if(end < 0) end = len;
			// fields: x, y, angle, time at the source, game hour checked against the watched ranges
			if(parse(data, start, end, parts) && !wasWatched(ranges, parts[4])){
				// Same aging as in addMarksFromServer, using the fourth field as the source time.
				float age = Math.max(0, serverNow - parts[3]);
				add(parts[0], parts[1], parts[2], Storm.fallen - age);
				int i = (int)((total - 1) % MAX);
				pr[i] = Storm.rained - FILL_WATER;
				pt[i] = now() - 3600f;
				added++;
			}
			start = end + 1;
		}
		return added;
	}

	static boolean parse(String s, int from, int to, float[] out){
		return parse(s, from, to, out, 5);
	}

	/**
	 * Splits [from, to) on commas and skips empty fields, so "1,,2" yields two values. It stops
	 * when out is full and needs at least count values, all finite; a bad number makes it return
	 * false.
	 */
	static boolean parse(String s, int from, int to, float[] out, int count){
		int n = 0, field = from;
		try{
			// i == to acts as a closing comma so the last field is parsed.
			for(int i = from; i <= to && n < out.length; i++){
				if(i < to && s.charAt(i) != ',') continue;
				if(i > field) out[n++] = Float.parseFloat(s.substring(field, i));
				field = i + 1;
			}
		}catch(NumberFormatException e){ return false; }

		if(n < count) return false;
		for(int i = 0; i < count; i++)
			if(!Float.isFinite(out[i])) return false;
		return true;
	}

	// extend the username's coverage to the current in-game time. Consecutive intervals merge
	// only when they nearly touch; at most 32 intervals are kept.
	private static void watch(String u, double hours){
		// r holds [start, end] pairs with the newest last. If h is within 0.02 hours of the last
		// end, that end moves to h; so [5, 6] with h = 6.01 becomes [5, 6.01], and with h = 7
		// becomes [5, 6, 7, 7].
		if(u == null) return;
		float h = (float)hours;
		float[] r = watched.get(u);
		if(r == null){ watched.put(u, new float[]{ h, h }); return; }
		int last = r.length - 2;
		if(h - r[last + 1] < 0.02f){ r[last + 1] = h; return; }
		// Keeps the newest 62 values (31 pairs) and appends the new pair.
		int keep = Math.min(r.length, 62);
		float[] n = new float[keep + 2];
		System.arraycopy(r, r.length - keep, n, 0, keep);
		n[keep] = h;
		n[keep + 1] = h;
		watched.put(u, n);
	}

	static boolean wasWatched(float[] ranges, float stamp){
		if(ranges == null) return false;
		for(int i = 0; i + 1 < ranges.length; i += 2)
			if(stamp >= ranges[i] - MARGIN && stamp <= ranges[i + 1] + MARGIN) return true;
		return false;
	}

	// drop players not watched for two game days
	private static void prune(double now){
		java.util.Iterator<java.util.Map.Entry<String, float[]>> it = watched.entrySet().iterator();
		while(it.hasNext()){
			float[] r = it.next().getValue();
			// The last element is the newest end time; 48 game hours without a sighting drops the
			// user.
			if(now - r[r.length - 1] > 48) it.remove();
		}
	}

	static double hours(){
		// Falls back to 0 if the game time cannot be read.
		try{ return GameTime.getInstance().getWorldAgeHours(); }catch(Throwable t){ return 0; }
	}

	/**
	 * Locale.ROOT forces '.' as the decimal point, which keeps ',' free as the field separator
	 * that parse splits on.
	 */
	static String fmt(float f){ return String.format(java.util.Locale.ROOT, "%.2f", f); }

	static void reset(){
		// The arrays are not cleared; with total at 0, new prints overwrite from slot 0.
		total = 0;
		walkers.clear();
		own.setLength(0);
		ownMarks.setLength(0);
		marksGot = marksSent = 0;
		watched.clear();
		made = 0;
		Tracks.reset();
		FootprintDraw.resetRequested = true;
	}

	/**
	 * Scratch vector passed to getForwardDirection on every call.
	 */
	private static final Vector2 facing = new Vector2();
	static volatile int made;

	private static final float MARGIN = 0.05f;

	private Footprints(){}
}

package vptw;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33;

/**
 * The regional weather map as a texture.
 *
 * One RG8 texture, 48x48, covering a window around the camera snapped to a
 * 200-unit cell. Red carries precipitation, green fog, both 0..1 on a byte,
 * filtered bilinearly. The texture is refilled when the camera drifts away from
 * its centre or when it is older than a second.
 *
 * The regional weather is reached reflectively, so without it this simply
 * reports nothing to draw.
 */
public final class RegionView {

	/**
	 * 48 cells of 200 units each make up SPAN, 9600.
	 */
	static final int N = 48;
	static final float SPAN = 9600.0F;

	// ---- reflective handles into vtwg.Regions; resolved once ----
	private static boolean looked;
	private static boolean missing;
	private static java.lang.invoke.MethodHandle hActive;
	private static java.lang.invoke.MethodHandle hPrecipAt;
	private static java.lang.invoke.MethodHandle hFogAt;
	private static java.lang.invoke.MethodHandle hMapPrecip;
	private static java.lang.invoke.MethodHandle hMapFog;

	private static int tex;
	private static ByteBuffer upload;
	private static long builtAt;

	/** World coords of the texture's minimum corner, 0 while not built. */
	public static volatile float cornerX;
	public static volatile float cornerY;
	/** Whether the map texture was bound for this frame. */
	public static volatile boolean on;
	public static volatile float maxPrecip;
	public static volatile float maxFog;

	private static final float[] precip = new float[N * N];
	private static final float[] fog = new float[N * N];

	private static java.lang.invoke.MethodHandle hSnowing;
	private static java.lang.invoke.MethodHandle hDrift;

	public static volatile boolean snow;

	/** Resolve the vtwg methods once. False (and never again) when they are not there. */
	private static synchronized boolean link() {
		if (looked) {
			return !missing;
		}
		looked = true;
		try {
			Class<?> r = Class.forName("vtwg.Regions");
			// The public lookup only finds public static methods of the same signatures.
			java.lang.invoke.MethodHandles.Lookup lk = java.lang.invoke.MethodHandles.publicLookup();
			hActive = lk.findStatic(r, "active", java.lang.invoke.MethodType.methodType(boolean.class));
			hPrecipAt = lk.findStatic(r, "precipAt",
				java.lang.invoke.MethodType.methodType(float.class, float.class, float.class, float.class));
			hFogAt = lk.findStatic(r, "fogAt",
				java.lang.invoke.MethodType.methodType(float.class, float.class, float.class, float.class));
			hMapPrecip = lk.findStatic(r, "mapPrecip", java.lang.invoke.MethodType.methodType(float.class));
			hMapFog = lk.findStatic(r, "mapFog", java.lang.invoke.MethodType.methodType(float.class));
			hSnowing = lk.findStatic(r, "snowing", java.lang.invoke.MethodType.methodType(boolean.class));
			hDrift = lk.findStatic(r, "driftAngle", java.lang.invoke.MethodType.methodType(float.class));
			Log.info("regional weather (True Weathers - Gameplay) found: storms and fog banks drawn where they are");
			return true;
		}
		catch (Throwable e) {
			missing = true;
			return false;
		}
	}

	/** Is there a regional map to draw at all right now? */
	static boolean active() {
		if (!link()) {
			return false;
		}
		try {
			// invokeExact needs these exact casts and float arguments. Any mismatch throws, which
			// is caught and read as no map or zero.
			return (boolean) hActive.invokeExact();
		}
		catch (Throwable t) {
			return false;
		}
	}

	/** The regions' precipitation at one world point. */
	static float precipAt(float wx, float wy) {
		try {
			// Each sample also fetches the current map-wide value passed as the third argument.
			return (float) hPrecipAt.invokeExact(wx, wy, (float) hMapPrecip.invokeExact());
		}
		catch (Throwable t) {
			return 0.0F;
		}
	}

	/** The regions' fog cover at one world point. */
	static float fogAt(float wx, float wy) {
		try {
			return (float) hFogAt.invokeExact(wx, wy, (float) hMapFog.invokeExact());
		}
		catch (Throwable t) {
			return 0.0F;
		}
	}

	/**
	 * Bind the map texture, rebuilding it if the window has moved or aged.
	 *
	 * @return false when there is nothing to draw.
	 */
	static boolean bind(float camX, float camY) {
		// Cleared first, so every early return leaves it false.
		on = false;
		if (!active()) {
			return false;
		}
		long now = System.nanoTime();
		if (tex == 0) {
			tex = GL33.glGenTextures();
			upload = BufferUtils.createByteBuffer(N * N * 2);
			GL33.glBindTexture(GL33.GL_TEXTURE_2D, tex);
			// A null buffer only allocates storage; the texels are filled by the first rebuild
			// below.
			GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RG8, N, N, 0, GL33.GL_RG, GL33.GL_UNSIGNED_BYTE,
				(ByteBuffer) null);
			GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR);
			GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR);
			GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
			GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);
			builtAt = 0L;
		}
		GL33.glBindTexture(GL33.GL_TEXTURE_2D, tex);
		// Rebuilds after one second, or once the camera is more than 600 units, three cells, from
		// the window centre. Cell snapping alone shifts the centre by less than 200, so it never
		// triggers this.
		boolean moved = builtAt == 0L || now - builtAt > 1000000000L
			|| Math.abs(camX - (cornerX + SPAN * 0.5F)) > 600.0F
			|| Math.abs(camY - (cornerY + SPAN * 0.5F)) > 600.0F;
		if (moved) {
			builtAt = now;
			build(camX, camY);
			upload.clear();
			for (int i = 0; i < N * N; i++) {
				// Two bytes per texel, precipitation then fog. A value of 255 wraps to -1 as a
				// Java byte, but GL reads the same bits as unsigned 255.
				upload.put((byte) Math.round(Math.max(0.0F, Math.min(1.0F, precip[i])) * 255.0F));
				upload.put((byte) Math.round(Math.max(0.0F, Math.min(1.0F, fog[i])) * 255.0F));
			}
			upload.flip();
			// The previous alignment is put back so other uploads see the state they set.
			int oldAlign = GL33.glGetInteger(GL33.GL_UNPACK_ALIGNMENT);
			GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, 1);
			GL33.glTexSubImage2D(GL33.GL_TEXTURE_2D, 0, 0, 0, N, N, GL33.GL_RG, GL33.GL_UNSIGNED_BYTE, upload);
			GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, oldAlign);
		}
		on = true;
		return true;
	}

	static void build(float camX, float camY) {
		float cell = 200.0F;
		// Snapped down to a multiple of 200. camX 5000 gives (5000 - 4800) / 200 = 1, so cx = 200
		// and the window centre is 200 + 4800 = 5000.
		float cx = (float) Math.floor((camX - SPAN * 0.5F) / cell) * cell;
		float cy = (float) Math.floor((camY - SPAN * 0.5F) / cell) * cell;
		float mp = 0.0F;
		float mf = 0.0F;
		for (int j = 0; j < N; j++) {
			for (int i = 0; i < N; i++) {
				// Samples are taken at cell centres. Rows advance in y (index j * N + i), matching
				// the texture layout.
				float x = cx + (i + 0.5F) * cell;
				float y = cy + (j + 0.5F) * cell;
				float pr = precipAt(x, y);
				float fg = fogAt(x, y);
				precip[j * N + i] = pr;
				fog[j * N + i] = fg;
				mp = Math.max(mp, pr);
				mf = Math.max(mf, fg);
			}
		}
		cornerX = cx;
		cornerY = cy;
		maxPrecip = mp;
		maxFog = mf;
		// whether the regions report snow
		try {
			snow = (boolean) hSnowing.invokeExact();
		}
		catch (Throwable t) {
			snow = false;
		}
	}

	// ===== upwind reach =====

	/**
	 * Distance from the camera against the drift to the first place where
	 * precipitation has already formed. Returns -1 when nothing is found, when
	 * it is already raining here, or when there is no map.
	 */
	static float upwindStorm(float camX, float camY, float rainCenter) {
		if (!active() || rainCenter > 0.15F) {
			return -1.0F; // already inside the trouble, or no map at all
		}
		float wind;
		try {
			wind = (float) hDrift.invokeExact();
		}
		catch (Throwable t) {
			return -1.0F;
		}
		// Negated so the search walks against the drift angle, in radians, toward where the
		// weather comes from.
		float dx = -(float) Math.cos(wind);
		float dy = -(float) Math.sin(wind);
		// There are 19 samples from 600 to 8000 units. The first one above 0.25 wins, so the
		// result is a multiple of 400 plus 200.
		for (float d = 600.0F; d <= 8000.0F; d += 400.0F) {
			if (precipAt(camX + dx * d, camY + dy * d) > 0.25F) {
				return d;
			}
		}
		return -1.0F;
	}

	private RegionView() {
	}
}

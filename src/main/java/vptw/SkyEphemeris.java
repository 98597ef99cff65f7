package vptw;

import java.time.LocalDate;

/**
 * Low-precision planet positions, meteor showers and lunar eclipses for the sky.
 */
public final class SkyEphemeris {

    /**
     * The order must match the rows of EL and the cases in planet(); Saturn is the default case.
     */
    public static final String[] PLANETS = {"Venus", "Mars", "Jupiter", "Saturn"};

    /** Semi-major axis, eccentricity, inclination, mean longitude, longitude of perihelion,
     *  longitude of ascending node; each with its rate per century: [i][0] + [i][1]*T. */
    private static final double[][] EARTH = {
        { 1.00000261,      0.00000562 },    // a
        { 0.01671123,     -0.00004392 },    // e
        {-0.00001531,     -0.01294668 },    // i
        { 100.46457166, 35999.37244981 },   // L
        { 102.93768193,     0.32327364 },   // ϖ
        { 0,               0 },             // Ω
    };

    /**
     * One row per planet, in PLANETS order, with the same six elements as EARTH.
     */
    private static final double[][][] EL = {
        { { 0.72333566,  0.00000390 }, { 0.00677672, -0.00004107 }, { 3.39467605, -0.00078890 },
          { 181.97909950, 58517.81538729 }, { 131.60246718, 0.00268329 }, { 76.67984255, -0.27769418 } }, // Ven
        { { 1.52371034,  0.00001847 }, { 0.09339410,  0.00007882 }, { 1.84969142, -0.00813131 },
          { -4.55343205, 19140.30268499 }, { -23.94362959, 0.44441088 }, { 49.55953891, -0.29257343 } }, // Mar
        { { 5.20288700, -0.00011607 }, { 0.04838624, -0.00013253 }, { 1.30439695, -0.00183714 },
          { 34.39644051, 3034.74612775 }, { 14.72847983, 0.21252668 }, { 100.47390909, 0.20469106 } }, // Jup
        { { 9.53667594, -0.00125060 }, { 0.05386179, -0.00050991 }, { 2.48599187,  0.00193609 },
          { 49.95424423, 1222.49362201 }, { 92.59887831, -0.41897216 }, { 113.66242448, -0.28867794 } }, // Sat
    };

    private static final double OBLIQUITY = Math.toRadians(23.43928);

    /** Days from 2000 January 1, 12:00 UT; the month is zero-based. */
    public static double days(int year, int month, int day, double utc) {
        // toEpochDay counts from 1970-01-01, which is 10957 days before 2000-01-01. So (2000, 0,
        // 1, 12.0) gives 0. A day below 1 is raised to 1.
        return LocalDate.of(year, month + 1, Math.max(1, day)).toEpochDay() - 10957L + (utc - 12.0) / 24.0;
    }

    static double[] helio(double[][] el, double jd) {
        double t = jd / 36525.0;
        double a = el[0][0] + el[0][1]*t, e = el[1][0] + el[1][1]*t;
        double inc = Math.toRadians(el[2][0] + el[2][1]*t);
        double meanLong = el[3][0] + el[3][1]*t, peri = el[4][0] + el[4][1]*t, node = el[5][0] + el[5][1]*t;
        double w = Math.toRadians(peri - node);
        // Java % can be negative, hence the +540. The mean anomaly is wrapped into −180..180; for
        // example −190° becomes 170°.
        double m = Math.toRadians(((meanLong - peri) % 360.0 + 540.0) % 360.0 - 180.0);

        double E = m + e * Math.sin(m);
        // Newton's method on E − e·sin E = M: a fixed 8 steps, starting from M + e·sin M.
        for (int i = 0; i < 8; i++) E -= (E - e*Math.sin(E) - m) / (1 - e*Math.cos(E));

        // Position in the orbital plane, with x pointing towards perihelion.
        double x = a * (Math.cos(E) - e);
        double y = a * Math.sqrt(1 - e*e) * Math.sin(E);
        double cw = Math.cos(w), sw = Math.sin(w);
        double cn = Math.cos(Math.toRadians(node)), sn = Math.sin(Math.toRadians(node));
        double ci = Math.cos(inc), si = Math.sin(inc);

        // Rotates by the argument of perihelion, the inclination and the node into ecliptic
        // coordinates.
        double X = (cw*cn - sw*sn*ci) * x + (-sw*cn - cw*sn*ci) * y;
        double Y = (cw*sn + sw*cn*ci) * x + (-sw*sn + cw*cn*ci) * y;
        double Z = sw * si * x + cw * si * y;
        return new double[] { X, Y, Z };
    }

    static double[] equatorial(double[] ecl) {
        double ce = Math.cos(OBLIQUITY), se = Math.sin(OBLIQUITY);
        return new double[] { ecl[0], ce * ecl[1] - se * ecl[2], se * ecl[1] + ce * ecl[2] };
    }

    /** {ux, uy, uz (equatorial unit vector), magnitude, elongation in degrees}. */
    public static void planet(int p, double jd, double[] out) {
        double[] ph = helio(EL[p], jd);
        double[] ge = helio(EARTH, jd);
        double gx = ph[0] - ge[0], gy = ph[1] - ge[1], gz = ph[2] - ge[2];
        double delta = Math.sqrt(gx*gx + gy*gy + gz*gz);
        double r = Math.sqrt(ph[0]*ph[0] + ph[1]*ph[1] + ph[2]*ph[2]);
        double R = Math.sqrt(ge[0]*ge[0] + ge[1]*ge[1] + ge[2]*ge[2]);
        // Normalised before rotation, so q is a unit vector.
        double[] q = equatorial(new double[] { gx/delta, gy/delta, gz/delta });

        // Phase angle from the law of cosines in the sun–planet–earth triangle. The clamp keeps
        // rounding from making acos return NaN.
        double alpha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
            (r*r + delta*delta - R*R) / (2 * r * delta)))));
        double mag;
        switch (p) {
            case 0: mag = -4.4 + 5.0*Math.log10(r*delta) + 0.0009*alpha + 0.000239*alpha*alpha - 6.5e-7*alpha*alpha*alpha; break;
            case 1: mag = -1.52 + 5.0*Math.log10(r*delta) + 0.016*alpha; break;
            case 2: mag = -9.40 + 5.0*Math.log10(r*delta) + 0.005*alpha; break;
            default:mag = -8.88 + 5.0*Math.log10(r*delta) + 0.044*alpha; break;
        }

        // Elongation is the angle between the earth-to-sun direction (−ge) and the earth-to-planet
        // direction.
        double elong = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
            (-ge[0]*gx - ge[1]*gy - ge[2]*gz) / (R*delta)))));
        out[0] = q[0]; out[1] = q[1]; out[2] = q[2]; out[3] = mag; out[4] = elong;
    }

    static double[] sun(double jd) {
        double[] ge = helio(EARTH, jd);
        double R = Math.sqrt(ge[0]*ge[0] + ge[1]*ge[1] + ge[2]*ge[2]);
        return equatorial(new double[] { -ge[0]/R, -ge[1]/R, -ge[2]/R });
    }

    public static float[] radec(double ra, double dec) {
        double ra2 = Math.toRadians(ra), dec2 = Math.toRadians(dec);
        return new float[] { (float) (Math.cos(dec2) * Math.cos(ra2)),
                             (float) (Math.cos(dec2) * Math.sin(ra2)), (float) Math.sin(dec2) };
    }

    /** {name, peak day-of-year, width in days, peak rate, RA deg, Dec deg, speed km/s}. */
    public static final Object[][] SHOWERS = {
        { "Quadrantids",     3.6, 0.6, 0.10, 230.0,  49.0, 41.0 },
        { "Lyrids",        112.5, 1.2, 0.02, 271.0,  34.0, 49.0 },
        { "Eta Aquariids", 126.0, 4.0, 0.03, 338.0,  -1.0, 66.0 },
        { "Perseids",      224.5, 2.5, 0.10,  48.0,  58.0, 59.0 },
        { "Orionids",      294.5, 3.0, 0.025, 95.0,  16.0, 66.0 },
        { "Leonids",       321.5, 1.0, 0.02, 152.0,  22.0, 71.0 },
        { "Geminids",      348.0, 1.2, 0.13, 112.0,  33.0, 35.0 },
    };

    /** Rate of a shower on a day of the year, plus the Perseid outburst in 1993. */
    public static double showerRate(int shower, int year, double doy) {
        Object[] s = SHOWERS[shower];
        // The casts need Double entries, so an integer literal in SHOWERS would throw
        // ClassCastException.
        double peak = (Double) s[1], width = (Double) s[2], zhr = (Double) s[3];
        double d = Math.abs(doy - peak);
        // min(d, 365.25 − d) wraps around the year end, so the Quadrantids also rise in late
        // December.
        double rate = zhr * Math.exp(-Math.min(d, 365.25 - d) / width);
        // Index 3 is the Perseids in SHOWERS order.
        if (shower == 3 && year == 1993) rate += 0.14 * Math.exp(-Math.abs(doy - 224.2) / 0.35); // 1993 outburst
        return rate;
    }

    /** {year, zero-based month, day, hour UT of greatest eclipse, umbral magnitude, half-duration in hours}. */
    public static final double[][] ECLIPSES = {
        { 1993, 10, 29, 6.4333333333333333, 1.0876, 1.757 },
        { 1994,  4, 25, 3.5,                0.2432, 0.872 },
    };

    /**
     * When an eclipse is under way, writes the shadow centre's position relative to the
     * moon, in moon radii, into out[0] (along the path) and out[1] (across it).
     */
    public static boolean eclipseAt(int year, int month, int day, double utc, float[] out) {
        for (double[] e : ECLIPSES) {
            double jd = days(year, month, day, utc) - days((int) e[0], (int) e[1], (int) e[2], e[3]);
            double hours = jd * 24.0;
            // Active within the half-duration plus a 0.3 h margin.
            if (Math.abs(hours) > e[5] + 0.3) continue;
            // Magnitude 1.0876 gives lateral 1.525 and depth 3.371. Magnitude 0.2432 gives lateral
            // 3.214 and depth 1.834.
            double lateral = 3.7 - 2.0 * e[4];
            double shadowDepth = Math.sqrt(Math.max(0.0, 3.7 * 3.7 - lateral * lateral));
            // Runs linearly from −depth to +depth across the half-duration, and a little past it
            // in the margin.
            out[0] = (float) (hours / e[5] * shadowDepth);
            out[1] = (float) lateral;
            return true;
        }
        return false;
    }

    /** Umbra and penumbra radii, in moon radii. */
    public static final double UMBRA = 2.7, PENUMBRA = 4.7;

    /** Average darkening of the moon's disk with the shadow centre at (x, y), in moon radii. */
    public static float eclipseDimming(float x, float y) {
        double umbra = UMBRA, penumbra = PENUMBRA;
        double sum = 0; int n = 0;
        // 13×13 samples over the unit disk. The count inside is fixed and never zero.
        for (int i = -6; i <= 6; i++) for (int j = -6; j <= 6; j++) {
            double fx = i / 6.0, fy = j / 6.0;
            if (fx*fx + fy*fy > 1) continue;
            n++;
            double r = Math.hypot(fx - x, fy - y);
            // Inside the umbra a sample darkens 0.985. In the penumbra it ramps linearly from 0.6
            // down to 0.
            if (r < umbra) sum += 0.985;
            else if (r < penumbra) sum += 0.6 * (penumbra - r) / (penumbra - umbra);
        }
        return n == 0 ? 0 : (float) (sum / n);
    }

    private SkyEphemeris() {}
}

package sd;

/**
 * Sunrise/sunset calculation.
 */
final class ZmSun {

    /**
     * Integer.MIN_VALUE lies far outside any time the formulas can yield, so it marks "no event"
     * in results and as the return value of angle.
     */
    static final int NO = Integer.MIN_VALUE; /* no sunrise/sunset */

    /* Conversion constants */
    private static final double RAD = 0.017453292519943295; /* pi/180: degrees to radians */
    private static final double DEG = 57.29577951308232;   /* 180/pi: radians to degrees */

    /* ===========================================================================
     * MATHEMATICAL FUNCTIONS
     * =========================================================================== */

    /* atan series — Taylor series converging for |x| <= 0.4142 */
    private static double atanArg, atanResult;
    /**
     * The math helpers take arguments and return results through these static fields, which every
     * instance shares; each call overwrites what the previous one left.
     */
    private static double atanPower, atanSquare, atanSum, atanTerm;

    /* arcsin via atan(x / sqrt(1-x^2)) */
    private static double sinArg, asinResult;
    private static double asinA, asinB, asinMag, asinAngle, asinSwap;

    /* arccos = pi/2 - arcsin(x) */
    private static double cosArg, acosResult;

    /**
     * Sums x - x^3/3 + x^5/5 - ... for atanArg. Callers keep |x| <= 0.4142, so x² <= 0.1716 and
     * each term shrinks at least sixfold, well before the n = 99 limit.
     */
    private static void atanSeries() { /* atan Taylor series */
        atanSum = atanArg;
        atanSquare = atanArg * atanArg;
        atanPower = atanArg;
        boolean subtract = false;
        for (int n = 3; n <= 100; n += 2) {
            atanPower = atanPower * atanSquare;
            atanTerm = atanPower / n;
            if (atanTerm > -1.0E-20 && atanTerm < 1.0E-20) break;
            // The first toggle makes the n = 3 term a subtraction.
            subtract = !subtract;
            if (subtract) atanSum -= atanTerm;
            else           atanSum += atanTerm;
            /* overflow guard: NaN != NaN, (inf - inf) is NaN */
            if (atanSum != atanSum || (atanSum - atanSum) != 0.0) {
                // A NaN or infinite partial sum is returned as it stands.
                atanResult = atanSum;
                return;
            }
        }
        atanResult = atanSum;
    }

    /**
     * Computes asin(x) as atan(x / sqrt(1 - x²)). When |x| is the larger of the pair, the two swap
     * and the complement is taken, which keeps the ratio within [-1, 1]. Example: x = 0.8 gives b
     * = 0.6, ratio 0.75, atan 0.6435, result 1.5708 - 0.6435 = 0.9273.
     */
    private static void asin() { /* arcsin via atan(x/sqrt(1-x*x)) */
        boolean rangeError;
        boolean complement;
        if (sinArg > 1.0 || sinArg < -1.0) {
            rangeError = true;
            complement = false;
        } else {
            rangeError = false;
            complement = false;
            asinA = sinArg;
            asinB = Math.sqrt(1.0 - sinArg * sinArg);
            asinMag = asinA < 0.0 ? -asinA : asinA;       /* |a| */
            asinAngle = asinB < 0.0 ? -asinB : asinB;     /* |b| */
            if (asinMag > asinAngle) { /* |a| > |b| */
                complement = true;
                asinSwap = asinA; asinA = asinB; asinB = asinSwap; /* a <-> b */
            }
            if (asinB == 0.0) {
                rangeError = true;
            } else {
                asinMag = asinA / asinB; /* reused as ratio a/b */
                // 0.41421356 is tan(pi/8). Beyond it, atan(r) = pi/4 - atan((1 - r)/(1 + r)) is
                // used, and that argument lies in [0, 0.4142). Example: r = 1 gives argument 0 and
                // result pi/4.
                if (asinMag <= 0.41421356237309515 && asinMag >= -0.41421356237309515) {
                    atanArg = asinMag;
                    atanSeries();
                    asinAngle = atanResult;
                } else if (asinMag > 0.0) {
                    atanArg = (1.0 - asinMag) / (asinMag + 1.0);
                    atanSeries();
                    asinAngle = 0.7853981633974483 - atanResult; /* pi/4 - result */
                } else {
                    // Mirror identity for negative r: atan(r) = atan((1 + r)/(1 - r)) - pi/4.
                    atanArg = (asinMag + 1.0) / (1.0 - asinMag);
                    atanSeries();
                    asinAngle = atanResult - 0.7853981633974483;
                }
            }
        }
        if (rangeError) { asinResult = Double.NaN; return; }
        if (complement) {
            // The complement keeps the sign of the ratio, so x = -0.8 yields -(1.5708 - 0.6435) =
            // -0.9273.
            if (asinAngle >= 0.0) asinAngle = 1.5707963267948966 - asinAngle;
            else                  asinAngle = -(1.5707963267948966 + asinAngle);
        }
        asinResult = asinAngle;
    }

    private static void acos() { /* arccos = pi/2 - arcsin */
        // Out-of-range input gives NaN, which the callers read as "no event".
        if (cosArg > 1.0 || cosArg < -1.0) { acosResult = Double.NaN; return; }
        sinArg = cosArg;
        asin();
        acosResult = 1.5707963267948966 - asinResult; /* pi/2 - arcsin */
    }

    /* ===========================================================================
     * SOLAR CALCULATIONS
     * Inputs must be set:
     *   centuries  — Julian centuries since J2000 (T)
     * Outputs:
     *   declination — solar declination in radians
     *   equation    — equation of time in seconds
     * =========================================================================== */

    private static double centuries, obliquity, meanLon, meanAnomaly;
    private static double declination, equation;

    /* Temporaries */
    private static double tmp1, tmp2, tmp3, tmp4, tmp5, tmp6, tmp7, tmp8;

    /**
     * Reads only centuries. Sets declination [rad] and equation [sec], and overwrites tmp1..tmp8,
     * obliquity, meanLon, meanAnomaly and the asin fields.
     */
    private static void solar() {
        /* Mean obliquity of the ecliptic */
        /* eps = 23°26'21.448" - 46.815"T - 0.00059"T² + 0.001813"T³ */
        /* plus correction: +0.00256 * cos(125.04° - 1934.136°*T) */
        tmp1 = Math.cos(RAD * (125.04 - centuries * 1934.136));
        // Degrees. At T = 0 the polynomial gives 23 + 26.35748/60 = 23.43929, and the cosine term
        // shifts this by at most 0.00256.
        obliquity = 23.0
            + (26.0
                + (21.448
                    - centuries * (46.815
                        + centuries * (0.00059
                            - centuries * 0.001813)))
                /60.0)
              / 60.0
            + tmp1 * 0.00256; /* correction [deg] */

        /* Mean longitude of the sun */
        meanLon = 280.46646
                + centuries * (36000.76983 + centuries * 0.0003032); /* [deg] */

        /* Mean anomaly of the sun */
        meanAnomaly = 357.52911 + centuries * (35999.05029 - 0.0001537 * centuries); /* [deg] */

        /* Equation of center terms */
        tmp1 = RAD * meanAnomaly;
        tmp2 = Math.sin(tmp1);                             /* sin(M) */
        tmp3 = Math.sin(tmp1 + tmp1);                      /* sin(2M) */
        tmp4 = Math.sin(tmp1 + tmp1 + tmp1);               /* sin(3M) */
        tmp5 = Math.sin(RAD * (125.04 - 1934.136 * centuries)); /* sin(omega) */

        /* Apparent longitude of the sun */
        tmp6 = meanLon
             + tmp2 * (1.914602
                 - centuries * (0.004817
                     + 0.000014 * centuries))
             + tmp3 * (0.019993
                 - 0.000101 * centuries)
             + tmp4 * 0.000289
             - 0.00569
             - 0.00478 * tmp5; /* [deg] */

        /* Solar declination */
        sinArg = Math.sin(RAD * obliquity) * Math.sin(RAD * tmp6);
        // A product of two sines stays within [-1, 1], so this call never reaches the range check.
        asin();
        declination = asinResult; /* [rad] */

        /* Equation of time, result in seconds */
        tmp1 = 0.016708634 - centuries * (0.000042037 + 0.0000001267 * centuries);
        tmp2 = Math.tan(RAD * obliquity / 2.0);
        tmp2 = tmp2 * tmp2;                                /* tan²(ε/2) */
        tmp3 = Math.sin(RAD * meanLon * 2.0);              /* sin(2*L0) */
        tmp4 = Math.sin(RAD * meanAnomaly);                /* sin(M) */
        tmp5 = Math.cos(RAD * meanLon * 2.0);              /* cos(2*L0) */
        tmp6 = Math.sin(RAD * meanLon * 4.0);              /* sin(4*L0) */
        tmp7 = Math.sin(RAD * meanAnomaly * 2.0);          /* sin(2*M) */

        tmp8 = tmp2 * tmp3
             - 2.0 * tmp1 * tmp4
             + 4.0 * tmp1 * tmp2 * tmp4 * tmp5
             - 0.5 * tmp2 * tmp2 * tmp6
             - 1.25 * tmp1 * tmp1 * tmp7; /* E in radians */

        // One degree of hour angle is 240 s (86400/360). E = 0.01 rad is 0.573 deg, about 137.5 s.
        equation = DEG * tmp8 * 240.0; /* convert rad to seconds: deg*240 = sec */
    }

    /* ===========================================================================
     * HOUR ANGLE
     * Inputs: latitude (degrees), declination (radians), zenith (degrees)
     * Output: hourAngle (degrees, or NaN if no sunrise/sunset)
     * =========================================================================== */

    private static double latitude, hDeclination, zenith;
    private static double hourAngle, hAngle, latRad;

    /**
     * Solves cos H = cos z / (cos lat cos dec) - tan lat tan dec. A value outside [-1, 1] means
     * the sun never reaches zenith z that day, and hourAngle becomes NaN.
     */
    private static void hourAngle() {
        if (hDeclination != hDeclination) { hourAngle = Double.NaN; return; } /* NaN: no solution */

        latRad = RAD * latitude; /* convert latitude to radians */
        cosArg = Math.cos(RAD * zenith) / (Math.cos(latRad) * Math.cos(hDeclination))
               - Math.tan(latRad) * Math.tan(hDeclination);
        acos();
        hAngle = acosResult; /* [rad] */

        if (hAngle == hAngle) { /* valid solution (not NaN) */
            hAngle = DEG * hAngle; /* convert radians to degrees */
            // Mirrors the result for a negative zenith; only angle can pass one.
            if (zenith < 0.0) hAngle = -hAngle; /* negative zenith => negative hour angle */
        }
        hourAngle = hAngle;
    }

    /* ===========================================================================
     * HORIZON DIP
     * Computes the zenith including atmospheric refraction and elevation correction.
     * Earth radius: 6356.9 km
     * Output: horizonZenith (degrees)
     * =========================================================================== */

    private static double horizonZenith;

    /**
     * Adds the dip of the horizon seen from elevationM metres, acos(R/(R+h)), to 90°50'. Example:
     * 0 m gives 90.833, 1000 m gives about 91.85. A negative elevation pushes the ratio above 1,
     * the zenith turns NaN, and compute reports NO for both events.
     */
    private static void horizon(int elevationM) { /* earth_radius=6356.9 km */
        cosArg = 6356.9 / (elevationM / 1000.0 + 6356.9);
        acos();
        horizonZenith = acosResult * DEG + 90.83333333333333;
    }

    /* ===========================================================================
     * RESULT FIELDS (set by compute, used by angle)
     * =========================================================================== */

    double jd;           /* Julian date (computed internally) */
    double lat;          /* latitude in degrees (positive=North) */
    double lon;          /* longitude in degrees (positive=West) */
    double eqt;          /* equation of time [sec] */
    double dec;          /* solar declination [rad] */

    /* ===========================================================================
     * PRIMARY SUN METHODS
     * =========================================================================== */

    /** Computes sunrise/sunset results for a given day.
     * results[0] = sunrise, results[1] = sunset (seconds since midnight, or NO) */
    void compute(
            int day,
            int latArcsec, int lonArcsec, int elevM,
            int[] results) {

        /* Julian date at 0h UT of the day: JD = 347996.5 + day */
        jd = day + 347996.5;

        /* Convert input arcseconds to degrees */
        lat = latArcsec / 3600.0;
        // The input is positive east; the negative divisor stores lon as positive west. Example:
        // 36000 arcsec east gives -10.0.
        lon = lonArcsec / -3600.0;

        /* Set T (Julian centuries since J2000): T = ((JD+0.5+LON/360) - 2451545)/36525 */
        centuries = (jd + 0.5 + lon / 360.0 - 2451545.0) / 36525.0;
        // T above uses the event-time formula below with hour angle and equation of time both
        // zero, which is near local noon.
        solar();       /* compute equation and declination */
        eqt = equation;
        // eqt and dec are stored before any early return, so angle can use them even on a polar
        // day.
        dec = declination;

        latitude = lat;
        hDeclination = dec;
        horizon(elevM);
        zenith = horizonZenith;
        hourAngle();   /* compute hourAngle for standard sunrise/sunset */
        halfDay = hourAngle;

        if (halfDay != halfDay) { /* NaN: polar day or night */
            results[0] = NO; results[1] = NO;
            return;
        }

        /* Refine rise (i=0) and set (i=1) times */
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                lonTemp = lon - halfDay; /* rise: subtract halfDay */
            } else {
                lonTemp = lon + halfDay; /* set:  add halfDay */
            }
            // Seconds from the start of day jd. The value is not wrapped, so it can fall below 0
            // or above 86400. Example: lon 0 and halfDay 90 put rise at 90 * 240 = 21600 s minus
            // eqt.
            secondsTemp = (lonTemp + 180.0) * 240.0 - eqt; /* [sec] from midnight */

            /* Re-set T for the refined time */
            centuries = (jd + secondsTemp / 86400.0 - 2451545.0) / 36525.0;
            solar();  /* update equation and declination for refined T */
            eqtTemp = equation;

            latitude = lat;
            hDeclination = declination; /* updated declination after recompute */
            horizon(elevM);
            zenith = horizonZenith;
            hourAngle();
            hourAngleTemp = hourAngle;

            // The refined pass can fail where the first did not, near the edge of polar day, so
            // each event can get NO on its own.
            if (hourAngleTemp != hourAngleTemp) {
                results[i] = NO;
            } else {
                // The (int) cast below truncates toward zero and drops the fraction of a second.
                if (i == 0) lonTemp = lon - hourAngleTemp; /* rise */
                else        lonTemp = lon + hourAngleTemp; /* set  */
                /* (longitude+180°) * 240 sec/deg - equationOfTime */
                results[i] = (int)((lonTemp + 180.0) * 240.0 - eqtTemp);
            }
        }
    }

    /** Computes the afternoon time (seconds since midnight, or NO) at which the sun
     * reaches the given zenith angle, using lat/lon/jd/eqt/dec from compute. */
    int angle(
            int degreeSecs) { /* zenith angle in arcseconds */

        // Arcseconds to degrees, e.g. 345600 gives 96.0. No horizon or elevation correction
        // applies here.
        zenith = degreeSecs / 3600.0;
        // lat, lon, jd, eqt and dec come from the last compute; before any compute they are zero.
        latitude = lat;
        hDeclination = dec;
        hourAngle();  /* hour angle at the given zenith using current lat/dec */
        halfDay = hourAngle;
        if (halfDay != halfDay) return NO;

        /* Add hour angle, then recompute sun position for that time */
        lonTemp = lon + halfDay + 180.0;
        lonTemp *= 240.0;           /* degrees to seconds */
        lonTemp -= eqt;             /* subtract equation of time */
        // The same single refinement as in compute, at the estimated time.
        centuries = (jd + lonTemp / 86400.0 - 2451545.0) / 36525.0;
        solar();
        eqtTemp = equation;

        latitude = lat;
        hDeclination = declination;
        zenith = degreeSecs / 3600.0;
        hourAngle();  /* refined hour angle at the given zenith */
        hourAngleTemp = hourAngle;

        if (hourAngleTemp != hourAngleTemp) return NO;

        lonTemp = lon + hourAngleTemp + 180.0;
        lonTemp *= 240.0;
        lonTemp -= eqtTemp;
        // Truncated toward zero and not wrapped, like the results of compute.
        return (int) lonTemp;
    }

    /* ===========================================================================
     * TEMPORARY STATE (used within compute/angle)
     * =========================================================================== */

    private double halfDay;     /* hour angle in degrees */
    private double lonTemp;     /* temporary longitude during computations */
    private double secondsTemp; /* temporary seconds value */
    private double eqtTemp;     /* temporary equation of time */
    private double hourAngleTemp; /* temporary hour angle */

}

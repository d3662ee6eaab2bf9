/*
 * Converts between geodetic and grid coordinates for each projection family a ProjectionParams
 * kind can name. forward and inverse switch on kind to one pair of methods per family, hand kinds
 * 7 and 17 to other classes, and return any other kind as an unchanged copy. Each pair recomputes
 * its constants from the parameters on every call, so nothing is cached between points. Several
 * families share helpers: lccT, lccM and latitudeFromChi. A change to one of them affects Lambert,
 * Hotine, polar stereographic and Albers together.
 */
package unnamed;

/**
 * Map projections on the ellipsoid, dispatched on ProjectionParams.kind. forward takes latitude
 * (x) and longitude (y) in radians, the longitude counted from the system's prime meridian, and
 * returns easting (x) and northing (y) in metres; inverse does the reverse. z is carried through.
 * Formulas: IOGP Guidance Note 7-2 (transverse Mercator in the Krüger n-series form).
 */
public abstract class Projections {
    private static final double HALF_PI = Math.PI / 2.0;
    private static final double QUARTER_PI = Math.PI / 4.0;

    /**
     * Kinds 1, 3, 8, 9 and 14 all use the plain transverse Mercator below, which reads
     * centralMeridian and falseEasting straight from params; no zone arithmetic happens here, so
     * params must already carry the zone's values.
     */
    public static Coordinate forward(ProjectionParams params, Coordinate point) {
        switch (params.kind) {
            case 1: case 3: case 8: case 9: case 14:
                return transverseMercatorForward(params, point);
            case 2: case 13:
                return lambertForward(params, point);
            case 4: case 10:
                return hotineForward(params, point);
            case 5: case 6:
                // The oblique formulas divide by 1 - sin(origin latitude), which is zero at a
                // pole, so an origin within 1e-10 degrees of +90 or -90 switches to the polar
                // formulas.
                return Math.abs(Math.abs(params.latitudeOfOrigin) - 90.0) < 1.0E-10 ? polarStereographicForward(params, point) : stereographicForward(params, point);
            case 7:
                // A fresh Coordinate is passed, so anything the delegate changes lands on the copy
                // rather than the caller's point.
                return ProjectionMath.forward(params, new Coordinate(point.x, point.y, point.z, point.height));
            case 11:
                return cassiniForward(params, point);
            case 16:
                return tunisiaMiningGridForward(params, point);
            case 15:
                return albersForward(params, point);
            case 17:
                return AzimuthalProjection.projectForward(params, new Coordinate(point.x, point.y, point.z, point.height));
            default:
                // Kind 0, kind 12 and any unknown kind come back as a copy with the same values.
                return new Coordinate(point.x, point.y, point.z, point.height);
        }
    }

    public static Coordinate inverse(ProjectionParams params, Coordinate point) {
        switch (params.kind) {
            case 1: case 3: case 8: case 9: case 14:
                return transverseMercatorInverse(params, point);
            case 2: case 13:
                return lambertInverse(params, point);
            case 4: case 10:
                return hotineInverse(params, point);
            case 5: case 6:
                return Math.abs(Math.abs(params.latitudeOfOrigin) - 90.0) < 1.0E-10 ? polarStereographicInverse(params, point) : stereographicInverse(params, point);
            case 7:
                return ProjectionMath.inverse(params, new Coordinate(point.x, point.y, point.z, point.height));
            case 11:
                return cassiniInverse(params, point);
            case 16:
                return tunisiaMiningGridInverse(params, point);
            case 15:
                return albersInverse(params, point);
            case 17:
                return AzimuthalProjection.projectInverse(params, new Coordinate(point.x, point.y, point.z, point.height));
            default:
                return new Coordinate(point.x, point.y, point.z, point.height);
        }
    }

    // ---- transverse Mercator -------------------------------------------------------------

    private static double[] tmForwardSeries(double n) {
        // Krüger coefficients h1 to h4 to the fourth power of n; element i multiplies the sin and
        // cos of 2(i + 1) times xi. For WGS 84, n is about 0.0016792 and h1 about 0.00083773.
        double n2 = n * n, n3 = n2 * n, n4 = n3 * n;
        return new double[]{n / 2.0 - 2.0 / 3.0 * n2 + 5.0 / 16.0 * n3 + 41.0 / 180.0 * n4,
                13.0 / 48.0 * n2 - 3.0 / 5.0 * n3 + 557.0 / 1440.0 * n4,
                61.0 / 240.0 * n3 - 103.0 / 140.0 * n4,
                49561.0 / 161280.0 * n4};
    }

    /**
     * Same layout as the forward series but with the inverse coefficients, which
     * transverseMercatorInverse subtracts.
     */
    private static double[] tmInverseSeries(double n) {
        double n2 = n * n, n3 = n2 * n, n4 = n3 * n;
        return new double[]{n / 2.0 - 2.0 / 3.0 * n2 + 37.0 / 96.0 * n3 - 1.0 / 360.0 * n4,
                1.0 / 48.0 * n2 + 1.0 / 15.0 * n3 - 437.0 / 1440.0 * n4,
                17.0 / 480.0 * n3 - 37.0 / 840.0 * n4,
                4397.0 / 161280.0 * n4};
    }

    /**
     * The logarithmic form of atanh; it is finite only for |x| < 1.
     */
    private static double atanh(double x) {
        return 0.5 * Math.log((1.0 + x) / (1.0 - x));
    }

    /**
     * The logarithmic form of asinh, defined for every real x.
     */
    private static double asinh(double x) {
        return Math.log(x + Math.sqrt(x * x + 1.0));
    }

    /** Rectifying (Gauss-Schreiber) latitude of phi in the TM series. */
    private static double conformalBeta(double phi, double e) {
        // q is the isometric latitude, asinh(tan phi) less the ellipsoid term; atan(sinh q) turns
        // it into the conformal latitude that the Krüger series work on.
        double q = asinh(Math.tan(phi)) - e * atanh(e * Math.sin(phi));
        return Math.atan(Math.sinh(q));
    }

    private static double tmMeridian(double phi, double e, double b, double[] h) {
        // An origin on the equator has zero meridian distance, so the series is skipped.
        if (phi == 0.0) {
            return 0.0;
        }
        // At a pole tan(phi) would be enormous, so the quarter meridian b times pi/2, with the
        // pole's sign, is returned instead.
        if (Math.abs(Math.abs(phi) - HALF_PI) < 1.0E-12) {
            return Math.signum(phi) * b * HALF_PI;
        }
        // asin(sin(beta)) equals beta for any latitude in range. Adding the h terms with eta = 0
        // gives the meridian distance from the equator as b times xi.
        double xi0 = Math.asin(Math.sin(conformalBeta(phi, e)));
        double xi = xi0;
        for (int i = 0; i < 4; i++) {
            xi += h[i] * Math.sin(2.0 * (i + 1) * xi0);
        }
        return b * xi;
    }

    public static Coordinate transverseMercatorForward(ProjectionParams params, Coordinate point) {
        Ellipsoid el = params.ellipsoid;
        double f = el.flattening;
        double e = el.eccentricity;
        double n = f / (2.0 - f);
        // b is the rectifying radius from the n-series; for WGS 84 it comes to about 6367449.1 m.
        double b = el.semiMajorAxis / (1.0 + n) * (1.0 + n * n / 4.0 + n * n * n * n / 64.0);
        double[] h = tmForwardSeries(n);
        double k0 = params.scaleFactor;
        // The meridian distance of the latitude of origin; subtracting it makes northing equal
        // falseNorthing at that latitude.
        double m0 = tmMeridian(Math.toRadians(params.latitudeOfOrigin), e, b, h);
        double beta = conformalBeta(point.x, e);
        double dLon = point.y - Math.toRadians(params.centralMeridian);
        // eta0 and xi0 are the spherical transverse Mercator coordinates on the conformal sphere;
        // the loop then adds the four Krüger terms to reach the ellipsoid.
        double eta0 = atanh(Math.cos(beta) * Math.sin(dLon));
        double xi0 = Math.asin(Math.sin(beta) * Math.cosh(eta0));
        double xi = xi0;
        double eta = eta0;
        for (int i = 0; i < 4; i++) {
            double k = 2.0 * (i + 1);
            xi += h[i] * Math.sin(k * xi0) * Math.cosh(k * eta0);
            eta += h[i] * Math.cos(k * xi0) * Math.sinh(k * eta0);
        }
        // For a point on the central meridian at the origin latitude, eta is 0 and b times xi
        // equals m0, so the result is exactly (falseEasting, falseNorthing).
        return new Coordinate(params.falseEasting + k0 * b * eta, params.falseNorthing + k0 * (b * xi - m0), point.z, point.height);
    }

    public static Coordinate transverseMercatorInverse(ProjectionParams params, Coordinate point) {
        Ellipsoid el = params.ellipsoid;
        double f = el.flattening;
        double e = el.eccentricity;
        double n = f / (2.0 - f);
        double b = el.semiMajorAxis / (1.0 + n) * (1.0 + n * n / 4.0 + n * n * n * n / 64.0);
        double[] h = tmInverseSeries(n);
        double k0 = params.scaleFactor;
        // m0 is a forward quantity, so it is built with the forward series even inside the
        // inverse.
        double m0 = tmMeridian(Math.toRadians(params.latitudeOfOrigin), e, b, tmForwardSeries(n));
        // Puts the grid offsets back on the xi, eta scale and restores m0 to the northing,
        // reversing the last step of the forward method.
        double etaP = (point.x - params.falseEasting) / (b * k0);
        double xiP = ((point.y - params.falseNorthing) + k0 * m0) / (b * k0);
        double xi0 = xiP;
        double eta0 = etaP;
        // The inverse Krüger terms are evaluated at the primed values and subtracted to reach the
        // conformal-sphere coordinates.
        for (int i = 0; i < 4; i++) {
            double k = 2.0 * (i + 1);
            xi0 -= h[i] * Math.sin(k * xiP) * Math.cosh(k * etaP);
            eta0 -= h[i] * Math.cos(k * xiP) * Math.sinh(k * etaP);
        }
        double beta = Math.asin(Math.sin(xi0) / Math.cosh(eta0));
        double q = asinh(Math.tan(beta));
        double qq = q;
        // This fixed-point iteration finds the ellipsoid's isometric latitude from the sphere's.
        // It stops when a step changes the value by less than 1e-14, or after 20 rounds with the
        // last value.
        for (int i = 0; i < 20; i++) {
            double next = q + e * atanh(e * Math.tanh(qq));
            if (Math.abs(next - qq) < 1.0E-14) {
                qq = next;
                break;
            }
            qq = next;
        }
        double lat = Math.atan(Math.sinh(qq));
        // The longitude offset from the central meridian follows from eta0 and the conformal
        // latitude.
        double lon = Math.toRadians(params.centralMeridian) + Math.asin(Math.tanh(eta0) / Math.cos(beta));
        return new Coordinate(lat, lon, point.z, point.height);
    }

    // ---- Lambert conformal conic ---------------------------------------------------------

    private static double lccM(double phi, double e) {
        // m = cos(phi) / sqrt(1 - e² sin²(phi)), shared by the Lambert and Albers constants.
        double s = Math.sin(phi);
        return Math.cos(phi) / Math.sqrt(1.0 - e * e * s * s);
    }

    /**
     * t = tan(pi/4 - phi/2) / ((1 - e sin)/(1 + e sin))^(e/2). It falls towards 0 at the north
     * pole and grows without bound towards the south; Lambert, Hotine and polar stereographic all
     * use it.
     */
    private static double lccT(double phi, double e) {
        double s = Math.sin(phi);
        return Math.tan(QUARTER_PI - phi / 2.0) / Math.pow((1.0 - e * s) / (1.0 + e * s), e / 2.0);
    }

    /** Latitude from the isometric value t, by iteration. */
    private static double latitudeFromT(double t, double e) {
        // Starts from the spherical answer and re-applies the ellipsoid factor until the change
        // falls below 1e-14; after 30 rounds the last estimate is returned.
        double phi = HALF_PI - 2.0 * Math.atan(t);
        for (int i = 0; i < 30; i++) {
            double s = Math.sin(phi);
            double next = HALF_PI - 2.0 * Math.atan(t * Math.pow((1.0 - e * s) / (1.0 + e * s), e / 2.0));
            if (Math.abs(next - phi) < 1.0E-14) {
                return next;
            }
            phi = next;
        }
        return phi;
    }

    /** n, aF (a * F * k0) and rF for the conic. */
    private static double[] lambertConstants(ProjectionParams params) {
        double e = params.ellipsoid.eccentricity;
        double a = params.ellipsoid.semiMajorAxis;
        double phiF = Math.toRadians(params.latitudeOfOrigin);
        double sp1 = params.standardParallel1;
        double sp2 = params.standardParallel2;
        double n;
        double af;
        // With one standard parallel (either is NaN or they are equal), n is sin of the origin
        // latitude and scaleFactor enters aF. With two parallels, n and aF come from the parallels
        // alone and scaleFactor is not used.
        if (Double.isNaN(sp1) || Double.isNaN(sp2) || sp1 == sp2) {
            n = Math.sin(phiF);
            af = a * lccM(phiF, e) / (n * Math.pow(lccT(phiF, e), n)) * params.scaleFactor;
        } else {
            double phi1 = Math.toRadians(sp1);
            double phi2 = Math.toRadians(sp2);
            double m1 = lccM(phi1, e);
            double m2 = lccM(phi2, e);
            double t1 = lccT(phi1, e);
            double t2 = lccT(phi2, e);
            n = (Math.log(m1) - Math.log(m2)) / (Math.log(t1) - Math.log(t2));
            af = a * m1 / (n * Math.pow(t1, n));
        }
        // rF is the cone radius at the latitude of origin, so a point on the central meridian at
        // that latitude gets exactly falseNorthing.
        double rF = af * Math.pow(lccT(phiF, e), n);
        return new double[]{n, af, rF};
    }

    public static Coordinate lambertForward(ProjectionParams params, Coordinate point) {
        double e = params.ellipsoid.eccentricity;
        double[] c = lambertConstants(params);
        double n = c[0];
        double r = c[1] * Math.pow(lccT(point.x, e), n);
        // theta is zero on the central meridian, where easting is falseEasting and the point sits
        // rF - r below the origin line.
        double theta = n * (point.y - Math.toRadians(params.centralMeridian));
        return new Coordinate(params.falseEasting + r * Math.sin(theta), params.falseNorthing + c[2] - r * Math.cos(theta), point.z, point.height);
    }

    public static Coordinate lambertInverse(ProjectionParams params, Coordinate point) {
        double e = params.ellipsoid.eccentricity;
        double[] c = lambertConstants(params);
        double n = c[0];
        double dE = point.x - params.falseEasting;
        double dN = c[2] - (point.y - params.falseNorthing);
        // A southern cone has negative n; flipping the sign of r and of both atan2 arguments keeps
        // t positive and theta in the right quadrant.
        double sign = n < 0.0 ? -1.0 : 1.0;
        double r = sign * Math.sqrt(dE * dE + dN * dN);
        // Reverses r = aF times t to the power n.
        double t = Math.pow(r / c[1], 1.0 / n);
        double theta = Math.atan2(sign * dE, sign * dN);
        return new Coordinate(latitudeFromT(t, e), theta / n + Math.toRadians(params.centralMeridian), point.z, point.height);
    }

    // ---- oblique Mercator (Hotine) -------------------------------------------------------

    /** Latitude from the conformal latitude chi (series of Guidance Note 7-2). */
    private static double latitudeFromChi(double chi, double e) {
        // A closed series in e² up to e^8, with no iteration, turning a conformal latitude into a
        // geodetic one; Hotine and polar stereographic inverses use it.
        double e2 = e * e, e4 = e2 * e2, e6 = e4 * e2, e8 = e6 * e2;
        return chi + (e2 / 2.0 + 5.0 * e4 / 24.0 + e6 / 12.0 + 13.0 * e8 / 360.0) * Math.sin(2.0 * chi)
                + (7.0 * e4 / 48.0 + 29.0 * e6 / 240.0 + 811.0 * e8 / 11520.0) * Math.sin(4.0 * chi)
                + (7.0 * e6 / 120.0 + 81.0 * e8 / 1120.0) * Math.sin(6.0 * chi)
                + (4279.0 * e8 / 161280.0) * Math.sin(8.0 * chi);
    }

    /** B, A, H, gamma0, lambda0, uc, gammaC for the oblique Mercator. */
    private static double[] hotineConstants(ProjectionParams params) {
        double a = params.ellipsoid.semiMajorAxis;
        double e = params.ellipsoid.eccentricity;
        double e2 = e * e;
        double phiC = Math.toRadians(params.latitudeOfOrigin);
        double lambdaC = Math.toRadians(params.centerLongitude);
        double alphaC = Math.toRadians(params.azimuth);
        double sinPhi = Math.sin(phiC);
        double cosPhi = Math.cos(phiC);
        // B, A and t0 follow the variant A formulas, and A already includes the scale factor k0.
        double b = Math.sqrt(1.0 + e2 * Math.pow(cosPhi, 4) / (1.0 - e2));
        double aa = a * b * params.scaleFactor * Math.sqrt(1.0 - e2) / (1.0 - e2 * sinPhi * sinPhi);
        double t0 = lccT(phiC, e);
        double d = b * Math.sqrt(1.0 - e2) / (cosPhi * Math.sqrt(1.0 - e2 * sinPhi * sinPhi));
        double signPhi = phiC < 0.0 ? -1.0 : 1.0;
        // Math.max keeps the root real if rounding puts D a hair below 1, and the result takes the
        // sign of the centre latitude.
        double ff = d + Math.sqrt(Math.max(d * d, 1.0) - 1.0) * signPhi;
        double h = ff * Math.pow(t0, b);
        double g = (ff - 1.0 / ff) / 2.0;
        // gamma0 is the azimuth of the initial line where it crosses the conformal equator.
        double gamma0 = Math.asin(Math.sin(alphaC) / d);
        boolean rightAngle = Math.abs(Math.abs(params.azimuth) - 90.0) < 1.0E-10;
        // At an azimuth of 90 degrees the sine is exactly 1; asin of a rounded 1 would be centimetres off.
        double lambda0 = lambdaC - (rightAngle ? Math.signum(g * Math.tan(gamma0)) * HALF_PI : Math.asin(g * Math.tan(gamma0))) / b;
        double uc;
        if (rightAngle) {
            // uc is the distance along the initial line from the natural origin to the centre,
            // used only by kind 10. At a right-angle azimuth it is A times the longitude
            // difference; otherwise it uses the atan form with the latitude's sign.
            uc = aa * (lambdaC - lambda0);
        } else {
            uc = (aa / b) * Math.atan(Math.sqrt(Math.max(d * d - 1.0, 0.0)) / Math.cos(alphaC)) * signPhi;
        }
        // Order is B, A, H, gamma0, lambda0, uc, azimuth in radians, and the sign of the centre
        // latitude. Both hotine methods unpack by these positions.
        return new double[]{b, aa, h, gamma0, lambda0, uc, alphaC, signPhi};
    }

    public static Coordinate hotineForward(ProjectionParams params, Coordinate point) {
        double e = params.ellipsoid.eccentricity;
        double[] c = hotineConstants(params);
        double b = c[0], aa = c[1], h = c[2], gamma0 = c[3], lambda0 = c[4], uc = c[5], gammaC = c[6], signPhi = c[7];
        double t = lccT(point.x, e);
        // Q, S, T, V and U follow the variant A forward formulas, giving v across the initial line
        // and u along it.
        double q = h / Math.pow(t, b);
        double s = (q - 1.0 / q) / 2.0;
        double tt = (q + 1.0 / q) / 2.0;
        double v = Math.sin(b * (point.y - lambda0));
        double u = (-v * Math.cos(gamma0) + s * Math.sin(gamma0)) / tt;
        double vv = aa * Math.log((1.0 - u) / (1.0 + u)) / (2.0 * b);
        double uu = aa * Math.atan2(s * Math.cos(gamma0) + v * Math.sin(gamma0), Math.cos(b * (point.y - lambda0))) / b;
        // Kind 10 moves u by uc so the false origin sits at the projection centre rather than the
        // natural origin; hotineInverse adds it back.
        if (params.kind == 10) {
            uu -= Math.abs(uc) * signPhi;
        }
        // Rotates from the skew (u, v) axes to east and north by the angle in slot 6, then adds
        // the false origin.
        double east = vv * Math.cos(gammaC) + uu * Math.sin(gammaC) + params.falseEasting;
        double north = uu * Math.cos(gammaC) - vv * Math.sin(gammaC) + params.falseNorthing;
        return new Coordinate(east, north, point.z, point.height);
    }

    public static Coordinate hotineInverse(ProjectionParams params, Coordinate point) {
        double e = params.ellipsoid.eccentricity;
        double[] c = hotineConstants(params);
        double b = c[0], aa = c[1], h = c[2], gamma0 = c[3], lambda0 = c[4], uc = c[5], gammaC = c[6], signPhi = c[7];
        double dE = point.x - params.falseEasting;
        double dN = point.y - params.falseNorthing;
        // The transpose of the forward rotation undoes it.
        double vv = dE * Math.cos(gammaC) - dN * Math.sin(gammaC);
        double uu = dN * Math.cos(gammaC) + dE * Math.sin(gammaC);
        if (params.kind == 10) {
            uu += Math.abs(uc) * signPhi;
        }
        double q = Math.exp(-b * vv / aa);
        double s = (q - 1.0 / q) / 2.0;
        double tt = (q + 1.0 / q) / 2.0;
        double v = Math.sin(b * uu / aa);
        double u = (v * Math.cos(gamma0) + s * Math.sin(gamma0)) / tt;
        // t comes from H and U, and chi is the conformal latitude it implies; latitudeFromChi
        // turns chi into geodetic latitude.
        double t = Math.pow(h / Math.sqrt((1.0 + u) / (1.0 - u)), 1.0 / b);
        double chi = HALF_PI - 2.0 * Math.atan(t);
        double lon = lambda0 - Math.atan2(s * Math.cos(gamma0) - v * Math.sin(gamma0), Math.cos(b * uu / aa)) / b;
        return new Coordinate(latitudeFromChi(chi, e), lon, point.z, point.height);
    }

    // ---- stereographic -------------------------------------------------------------------

    /** R, n, c, chi0 for the oblique (double) stereographic. */
    private static double[] stereographicConstants(ProjectionParams params) {
        // Builds the conformal sphere: R is the geometric mean of the meridian and prime-vertical
        // radii at the origin, n and c map latitudes onto the sphere, and chi0 is the origin's
        // conformal latitude.
        double a = params.ellipsoid.semiMajorAxis;
        double e = params.ellipsoid.eccentricity;
        double e2 = e * e;
        double phi0 = Math.toRadians(params.latitudeOfOrigin);
        double sin0 = Math.sin(phi0);
        double rho0 = a * (1.0 - e2) / Math.pow(1.0 - e2 * sin0 * sin0, 1.5);
        double nu0 = a / Math.sqrt(1.0 - e2 * sin0 * sin0);
        double r = Math.sqrt(rho0 * nu0);
        double n = Math.sqrt(1.0 + e2 * Math.pow(Math.cos(phi0), 4) / (1.0 - e2));
        double s1 = (1.0 + sin0) / (1.0 - sin0);
        double s2 = (1.0 - e * sin0) / (1.0 + e * sin0);
        double w1 = Math.pow(s1 * Math.pow(s2, e), n);
        double sinChi0 = (w1 - 1.0) / (w1 + 1.0);
        double cc = (n + sin0) * (1.0 - sinChi0) / ((n - sin0) * (1.0 + sinChi0));
        double w2 = cc * w1;
        double chi0 = Math.asin((w2 - 1.0) / (w2 + 1.0));
        return new double[]{r, n, cc, chi0};
    }

    public static Coordinate stereographicForward(ProjectionParams params, Coordinate point) {
        double e = params.ellipsoid.eccentricity;
        double[] c = stereographicConstants(params);
        double r = c[0], n = c[1], cc = c[2], chi0 = c[3];
        double lambda0 = Math.toRadians(params.centralMeridian);
        // The longitude is scaled by n about the central meridian to give the longitude on the
        // conformal sphere.
        double bigLambda = n * (point.y - lambda0) + lambda0;
        double sin = Math.sin(point.x);
        double sa = (1.0 + sin) / (1.0 - sin);
        double sb = (1.0 - e * sin) / (1.0 + e * sin);
        // w maps the latitude to the sphere, and chi = asin((w - 1)/(w + 1)).
        double w = cc * Math.pow(sa * Math.pow(sb, e), n);
        double chi = Math.asin((w - 1.0) / (w + 1.0));
        double dl = bigLambda - lambda0;
        // At the origin chi equals chi0 and dl is 0, so this denominator is 2 and both offsets
        // vanish, giving the false origin.
        double bb = 1.0 + Math.sin(chi) * Math.sin(chi0) + Math.cos(chi) * Math.cos(chi0) * Math.cos(dl);
        double k = 2.0 * r * params.scaleFactor;
        double east = params.falseEasting + k * Math.cos(chi) * Math.sin(dl) / bb;
        double north = params.falseNorthing + k * (Math.sin(chi) * Math.cos(chi0) - Math.cos(chi) * Math.sin(chi0) * Math.cos(dl)) / bb;
        return new Coordinate(east, north, point.z, point.height);
    }

    public static Coordinate stereographicInverse(ProjectionParams params, Coordinate point) {
        double e = params.ellipsoid.eccentricity;
        double e2 = e * e;
        double[] c = stereographicConstants(params);
        double r = c[0], n = c[1], cc = c[2], chi0 = c[3];
        double lambda0 = Math.toRadians(params.centralMeridian);
        double k = r * params.scaleFactor;
        double dE = point.x - params.falseEasting;
        double dN = point.y - params.falseNorthing;
        // g, h, i and j are the EPSG 9809 inverse terms from which the conformal latitude and
        // longitude follow without iteration.
        double g = 2.0 * k * Math.tan(QUARTER_PI - chi0 / 2.0);
        double h = 4.0 * k * Math.tan(chi0) + g;
        double i = Math.atan(dE / (h + dN));
        double j = Math.atan(dE / (g - dN)) - i;
        double chi = chi0 + 2.0 * Math.atan((dN - dE * Math.tan(j / 2.0)) / (2.0 * k));
        double bigLambda = j + 2.0 * i + lambda0;
        double lon = (bigLambda - lambda0) / n + lambda0;
        // psi is the ellipsoid's isometric latitude. The loop applies Newton steps to phi until a
        // change is under 1e-14, or for at most 30 rounds.
        double psi = 0.5 * Math.log((1.0 + Math.sin(chi)) / (cc * (1.0 - Math.sin(chi)))) / n;
        double phi = 2.0 * Math.atan(Math.exp(psi)) - HALF_PI;
        for (int iter = 0; iter < 30; iter++) {
            double s = Math.sin(phi);
            double psiI = Math.log(Math.tan(phi / 2.0 + QUARTER_PI) * Math.pow((1.0 - e * s) / (1.0 + e * s), e / 2.0));
            double next = phi - (psiI - psi) * Math.cos(phi) * (1.0 - e2 * s * s) / (1.0 - e2);
            if (Math.abs(next - phi) < 1.0E-14) {
                phi = next;
                break;
            }
            phi = next;
        }
        return new Coordinate(phi, lon, point.z, point.height);
    }

    /**
     * 2 a k0 / sqrt((1+e)^(1+e) (1-e)^(1-e)); multiplied by t it gives the distance from the pole.
     */
    private static double polarRhoFactor(ProjectionParams params) {
        double e = params.ellipsoid.eccentricity;
        return 2.0 * params.ellipsoid.semiMajorAxis * params.scaleFactor / Math.sqrt(Math.pow(1.0 + e, 1.0 + e) * Math.pow(1.0 - e, 1.0 - e));
    }

    public static Coordinate polarStereographicForward(ProjectionParams params, Coordinate point) {
        double e = params.ellipsoid.eccentricity;
        boolean south = params.latitudeOfOrigin < 0.0;
        // Mirrors the latitude for the south aspect so lccT measures from the south pole as it
        // does from the north.
        double phi = south ? -point.x : point.x;
        double rho = polarRhoFactor(params) * lccT(phi, e);
        double dl = point.y - Math.toRadians(params.centralMeridian);
        // On the central meridian the north aspect places points below the pole (falseNorthing
        // minus rho) and the south aspect above it.
        double north = south ? params.falseNorthing + rho * Math.cos(dl) : params.falseNorthing - rho * Math.cos(dl);
        return new Coordinate(params.falseEasting + rho * Math.sin(dl), north, point.z, point.height);
    }

    public static Coordinate polarStereographicInverse(ProjectionParams params, Coordinate point) {
        double e = params.ellipsoid.eccentricity;
        boolean south = params.latitudeOfOrigin < 0.0;
        double dE = point.x - params.falseEasting;
        double dN = point.y - params.falseNorthing;
        // t is the distance from the pole divided by the radius factor; the latitude is negated
        // again at the end for the south aspect.
        double t = Math.sqrt(dE * dE + dN * dN) / polarRhoFactor(params);
        double chi = HALF_PI - 2.0 * Math.atan(t);
        double phi = latitudeFromChi(chi, e);
        double lon = Math.toRadians(params.centralMeridian) + (south ? Math.atan2(dE, dN) : Math.atan2(dE, -dN));
        return new Coordinate(south ? -phi : phi, lon, point.z, point.height);
    }

    // ---- Cassini-Soldner -----------------------------------------------------------------

    private static double meridianArc(double phi, double a, double e2) {
        // Meridian distance from the equator to phi, a series in e² up to e^6.
        double e4 = e2 * e2, e6 = e4 * e2;
        return a * ((1.0 - e2 / 4.0 - 3.0 * e4 / 64.0 - 5.0 * e6 / 256.0) * phi
                - (3.0 * e2 / 8.0 + 3.0 * e4 / 32.0 + 45.0 * e6 / 1024.0) * Math.sin(2.0 * phi)
                + (15.0 * e4 / 256.0 + 45.0 * e6 / 1024.0) * Math.sin(4.0 * phi)
                - (35.0 * e6 / 3072.0) * Math.sin(6.0 * phi));
    }

    public static Coordinate cassiniForward(ProjectionParams params, Coordinate point) {
        double a = params.ellipsoid.semiMajorAxis;
        double e2 = params.ellipsoid.eccentricitySquared;
        double phi = point.x;
        // A is the longitude difference times cos phi; the easting and northing series run to A^5
        // and A^4.
        double aa = (point.y - Math.toRadians(params.centralMeridian)) * Math.cos(phi);
        double t = Math.tan(phi) * Math.tan(phi);
        double c = e2 * Math.cos(phi) * Math.cos(phi) / (1.0 - e2);
        double nu = a / Math.sqrt(1.0 - e2 * Math.sin(phi) * Math.sin(phi));
        double x = aa - t * Math.pow(aa, 3) / 6.0 - (8.0 - t + 8.0 * c) * t * Math.pow(aa, 5) / 120.0;
        // A point on the central meridian gets just the meridian-arc difference from the origin
        // latitude, because the curvature term is zero when A is 0.
        double y = meridianArc(phi, a, e2) - meridianArc(Math.toRadians(params.latitudeOfOrigin), a, e2)
                + nu * Math.tan(phi) * (aa * aa / 2.0 + (5.0 - t + 6.0 * c) * Math.pow(aa, 4) / 24.0);
        return new Coordinate(params.falseEasting + nu * x, params.falseNorthing + y, point.z, point.height);
    }

    public static Coordinate cassiniInverse(ProjectionParams params, Coordinate point) {
        double a = params.ellipsoid.semiMajorAxis;
        double e2 = params.ellipsoid.eccentricitySquared;
        double e4 = e2 * e2, e6 = e4 * e2;
        // The foot-point meridian distance is the origin's arc plus the northing offset; mu is
        // that distance on the rectifying scale.
        double m1 = meridianArc(Math.toRadians(params.latitudeOfOrigin), a, e2) + (point.y - params.falseNorthing);
        double mu = m1 / (a * (1.0 - e2 / 4.0 - 3.0 * e4 / 64.0 - 5.0 * e6 / 256.0));
        double sq = Math.sqrt(1.0 - e2);
        double e1 = (1.0 - sq) / (1.0 + sq);
        // Foot-point latitude from mu via the e1 series, with no iteration.
        double phi1 = mu + (3.0 * e1 / 2.0 - 27.0 * Math.pow(e1, 3) / 32.0) * Math.sin(2.0 * mu)
                + (21.0 * e1 * e1 / 16.0 - 55.0 * Math.pow(e1, 4) / 32.0) * Math.sin(4.0 * mu)
                + (151.0 * Math.pow(e1, 3) / 96.0) * Math.sin(6.0 * mu)
                + (1097.0 * Math.pow(e1, 4) / 512.0) * Math.sin(8.0 * mu);
        double s = Math.sin(phi1);
        double t1 = Math.tan(phi1) * Math.tan(phi1);
        double nu1 = a / Math.sqrt(1.0 - e2 * s * s);
        double rho1 = a * (1.0 - e2) / Math.pow(1.0 - e2 * s * s, 1.5);
        // D scales the easting offset by the prime-vertical radius at the foot point; latitude and
        // longitude then follow as series in D.
        double d = (point.x - params.falseEasting) / nu1;
        double phi = phi1 - (nu1 * Math.tan(phi1) / rho1) * (d * d / 2.0 - (1.0 + 3.0 * t1) * Math.pow(d, 4) / 24.0);
        double lon = Math.toRadians(params.centralMeridian) + (d - t1 * Math.pow(d, 3) / 3.0 + (1.0 + 3.0 * t1) * t1 * Math.pow(d, 5) / 15.0) / Math.cos(phi1);
        return new Coordinate(phi, lon, point.z, point.height);
    }

    // ---- Albers equal area ---------------------------------------------------------------

    private static double albersAlpha(double phi, double e) {
        double s = Math.sin(phi);
        // alpha = (1 - e²)(sin / (1 - e² sin²) - ln((1 - e sin)/(1 + e sin)) / (2e)), the quantity
        // the Albers constants and forward radius are built on.
        return (1.0 - e * e) * (s / (1.0 - e * e * s * s) - (1.0 / (2.0 * e)) * Math.log((1.0 - e * s) / (1.0 + e * s)));
    }

    /** n, C, rho0 */
    private static double[] albersConstants(ProjectionParams params) {
        double a = params.ellipsoid.semiMajorAxis;
        double e = params.ellipsoid.eccentricity;
        double phi1 = Math.toRadians(params.standardParallel1);
        double phi2 = Math.toRadians(params.standardParallel2);
        double m1 = lccM(phi1, e);
        double m2 = lccM(phi2, e);
        double a1 = albersAlpha(phi1, e);
        double a2 = albersAlpha(phi2, e);
        // n comes from the two standard parallels; C follows from the first parallel, and rho0 is
        // the radius at the latitude of origin.
        double n = (m1 * m1 - m2 * m2) / (a2 - a1);
        double c = m1 * m1 + n * a1;
        double rho0 = a * Math.sqrt(c - n * albersAlpha(Math.toRadians(params.latitudeOfOrigin), e)) / n;
        return new double[]{n, c, rho0};
    }

    public static Coordinate albersForward(ProjectionParams params, Coordinate point) {
        double a = params.ellipsoid.semiMajorAxis;
        double e = params.ellipsoid.eccentricity;
        double[] k = albersConstants(params);
        // rho is the radius for the point's latitude, and theta is n times the longitude from the
        // central meridian, as in the Lambert cone.
        double rho = a * Math.sqrt(k[1] - k[0] * albersAlpha(point.x, e)) / k[0];
        double theta = k[0] * (point.y - Math.toRadians(params.centralMeridian));
        return new Coordinate(params.falseEasting + rho * Math.sin(theta), params.falseNorthing + k[2] - rho * Math.cos(theta), point.z, point.height);
    }

    public static Coordinate albersInverse(ProjectionParams params, Coordinate point) {
        double a = params.ellipsoid.semiMajorAxis;
        double e = params.ellipsoid.eccentricity;
        double e2 = e * e, e4 = e2 * e2, e6 = e4 * e2;
        double[] k = albersConstants(params);
        double n = k[0];
        double dE = point.x - params.falseEasting;
        // dN is measured from the cone's apex, and the sign handling for negative n mirrors
        // lambertInverse.
        double dN = k[2] - (point.y - params.falseNorthing);
        double sign = n < 0.0 ? -1.0 : 1.0;
        double rho = Math.sqrt(dE * dE + dN * dN);
        double theta = Math.atan2(sign * dE, sign * dN);
        // alpha is recovered from rho. beta, the authalic latitude, is alpha over its value at the
        // pole, and a series in e² turns beta into geodetic latitude.
        double alpha = (k[1] - rho * rho * n * n / (a * a)) / n;
        double beta = Math.asin(alpha / (1.0 - ((1.0 - e2) / (2.0 * e)) * Math.log((1.0 - e) / (1.0 + e))));
        double phi = beta + (e2 / 3.0 + 31.0 * e4 / 180.0 + 517.0 * e6 / 5040.0) * Math.sin(2.0 * beta)
                + (23.0 * e4 / 360.0 + 251.0 * e6 / 3780.0) * Math.sin(4.0 * beta)
                + (761.0 * e6 / 45360.0) * Math.sin(6.0 * beta);
        return new Coordinate(phi, Math.toRadians(params.centralMeridian) + theta / n, point.z, point.height);
    }

    // ---- Tunisia Mining Grid (EPSG 9816): a linear graticule grid in kilometres and grads ----------

    private static final double GRADS_PER_RADIAN = 200.0 / Math.PI;

    public static Coordinate tunisiaMiningGridForward(ProjectionParams params, Coordinate point) {
        // Angles from the origin go to grads and then to metres as 1000 times grads over
        // grads-per-kilometre. One grad east of the origin lands 1000 / 0.012185, about 82068.1 m,
        // beyond falseEasting.
        double dLon = (point.y - Math.toRadians(params.centralMeridian)) * GRADS_PER_RADIAN;
        double dLat = (point.x - Math.toRadians(params.latitudeOfOrigin)) * GRADS_PER_RADIAN;
        double east = params.falseEasting + 1000.0 * dLon / 0.012185;
        // North of the origin uses 0.010015 grads per kilometre, and the origin itself or south of
        // it uses 0.01002. The inverse chooses by the sign of the northing offset, which has the
        // same sign as dLat here.
        double north = params.falseNorthing + 1000.0 * dLat / (dLat > 0.0 ? 0.010015 : 0.01002);
        return new Coordinate(east, north, point.z, point.height);
    }

    public static Coordinate tunisiaMiningGridInverse(ProjectionParams params, Coordinate point) {
        double dN = (point.y - params.falseNorthing) / 1000.0;
        double dLat = dN * (dN > 0.0 ? 0.010015 : 0.01002);
        // Reverses the forward example: 82068.1 m east is 82.0681 km times 0.012185, about 1 grad.
        double dLon = (point.x - params.falseEasting) / 1000.0 * 0.012185;
        return new Coordinate(Math.toRadians(params.latitudeOfOrigin) + dLat / GRADS_PER_RADIAN,
                Math.toRadians(params.centralMeridian) + dLon / GRADS_PER_RADIAN, point.z, point.height);
    }
}

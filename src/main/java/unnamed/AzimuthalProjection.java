/*
 * Converts between geographic and planar coordinates with Lambert azimuthal equal-area formulas.
 * Spherical or ellipsoidal math is chosen by whether the squared eccentricity is positive, and the
 * polar, equatorial or oblique aspect comes from latitudeZone of the origin latitude. Both
 * directions read centralMeridian and latitudeOfOrigin in degrees, work on a unit radius and scale
 * by semiMajorAxis. False easting and northing are added forward and removed inverse. The
 * ellipsoidal paths share computeQ for the authalic q value, and the inverse maps the authalic
 * latitude back through computeSeriesAngle with coefficients from computeNumericalCoefficients. A
 * point that cannot be handled comes back as a Coordinate of zeros with NaN as its fourth value.
 */
package unnamed;

/** Implements azimuthal projections. */
public abstract class AzimuthalProjection {

    /**
     * Aspect codes returned by latitudeZone; both projection methods switch on them.
     */
    private static final int NORTH_POLE = 0;
    private static final int SOUTH_POLE = 1;
    private static final int EQUATORIAL = 2;
    private static final int OBLIQUE = 3;

    /**
     * Tolerance used to treat angles or denominators as zero.
     */
    private static final double EPS10 = 1e-10;
    private static final double HALF_PI = Math.PI / 2;
    private static final double QUARTER_PI = Math.PI / 4;

    /**
     * Subtracts one full turn when |angle| exceeds a bound just above π, so π itself is kept.
     * Example: 4 rad becomes 4 − 2π ≈ −2.283. Only one turn is removed, so 10 rad gives about
     * 3.717, which is still above π. NaN fails the comparison and stays NaN.
     */
    public static double normalizeAngle(double angle) {
        return !(Math.abs(angle) <= 3.141592653599793) ? angle - signOf(angle) * 2.0 * Math.PI : angle;
    }

    /**
     * Expects coordinate.x as latitude and coordinate.y as longitude, both in radians. Returns x
     * as easting and y as northing in the units of semiMajorAxis.
     */
    public static Coordinate projectForward(ProjectionParams params, Coordinate coordinate) {
        double phi = coordinate.x;
        // Longitude is taken relative to the central meridian and wrapped once, so the sine and
        // cosine below see the difference from the centre.
        double lam = normalizeAngle(coordinate.y - Math.toRadians(params.centralMeridian));
        double phi0 = Math.toRadians(params.latitudeOfOrigin);
        Ellipsoid ellipsoid = params.ellipsoid;
        double es = ellipsoid.eccentricitySquared;
        double e = ellipsoid.eccentricity;
        int mode = latitudeZone(phi0);
        // The z value of the input is carried through unchanged; x and y are filled in by the
        // branches below.
        Coordinate result = new Coordinate(0.0, 0.0, coordinate.z, Double.NaN);
        double sinPhi0 = Double.NaN;
        double qp;
        double ymf;
        double xmf;
        int surface;
        double sinB1;
        double cosB1;
        double cosPhi0;
        if (es > 0.0) {
            /* ellipsoid */
            double oneEs = 1.0 - es;
            // qp is q at the pole (sin φ = 1). Dividing q by it gives the sine of the authalic
            // latitude.
            qp = computeQ(1.0, e, oneEs);
            ymf = qp * 0.5;
            double rq = Math.sqrt(ymf);
            computeNumericalCoefficients(es);
            switch (mode) {
            case EQUATORIAL:
                xmf = 1.0;
                sinB1 = Double.NaN;
                cosB1 = Double.NaN;
                break;
            case OBLIQUE: {
                double sinOrigin = Math.sin(phi0);
                // sinB1 and cosB1 are the sine and cosine of the origin's authalic latitude, which
                // the oblique formula needs.
                sinB1 = computeQ(sinOrigin, e, oneEs) / qp;
                cosB1 = Math.sqrt(1.0 - sinB1 * sinB1);
                // dd rescales the two axes so scale is correct at the origin. ymf = rq/dd and xmf
                // = rq·dd, so their product stays rq².
                double dd = Math.cos(phi0) / (Math.sqrt(1.0 - es * sinOrigin * sinOrigin) * rq * cosB1);
                ymf = rq / dd;
                xmf = rq * dd;
                break;
            }
            // In the polar cases ymf and xmf are left NaN because the polar formulas below never
            // read them.
            default:
                sinB1 = Double.NaN;
                cosB1 = Double.NaN;
                ymf = Double.NaN;
                xmf = Double.NaN;
                break;
            }
            // surface marks which branch filled the locals: 1 for ellipsoid, 0 for sphere.
            surface = 1;
            cosPhi0 = Double.NaN;
        } else {
            /* sphere */
            if (mode == OBLIQUE) {
                sinPhi0 = Math.sin(phi0);
                cosPhi0 = Math.cos(phi0);
            } else {
                sinPhi0 = Double.NaN;
                cosPhi0 = Double.NaN;
            }
            surface = 0;
            sinB1 = Double.NaN;
            qp = Double.NaN;
            cosB1 = Double.NaN;
            ymf = Double.NaN;
            xmf = Double.NaN;
        }

        if (surface != 0) {
            if (surface != 1) {
                return new Coordinate(0.0, 0.0, 0.0, Double.NaN);
            }
            double cosLam = Math.cos(lam);
            double sinLam = Math.sin(lam);
            double q = computeQ(Math.sin(phi), e, 1.0 - es);
            double sinB;
            double cosB;
            // Polar aspects work from q directly, so sinB and cosB are only computed for the
            // equatorial and oblique aspects.
            if (mode != OBLIQUE && mode != EQUATORIAL) {
                sinB = 0.0;
                cosB = 0.0;
            } else {
                sinB = q / qp;
                cosB = Math.sqrt(1.0 - sinB * sinB);
            }
            double b;
            // b is the denominator test. For the poles it is φ ± π/2, which is zero at the pole
            // opposite the origin. For the other aspects it is 1 + cos of the angular distance,
            // which is zero at the antipode.
            switch (mode) {
            case NORTH_POLE:
                b = phi + HALF_PI;
                // After this step q is ρ² on the unit sphere. Example: at the north pole q equals
                // qp, so q becomes 0 and the point maps to the origin.
                q = qp - q;
                break;
            case SOUTH_POLE:
                b = phi - HALF_PI;
                q = qp + q;
                break;
            case EQUATORIAL:
                b = cosB * cosLam + 1.0;
                break;
            case OBLIQUE:
                b = sinB1 * sinB + 1.0 + cosB1 * cosB * cosLam;
                break;
            default:
                b = 0.0;
                break;
            }
            if (Math.abs(b) < EPS10) {
                return new Coordinate(0.0, 0.0, 0.0, Double.NaN);
            }
            switch (mode) {
            case NORTH_POLE:
                // A q slightly below zero from rounding is mapped to the origin instead of taking
                // the square root of a negative number.
                if (q >= 0.0) {
                    double rho = Math.sqrt(q);
                    result.x = sinLam * rho;
                    // At the north pole the northing is −ρ·cos λ, so the central meridian points
                    // down the y axis.
                    result.y = cosLam * -rho;
                } else {
                    result.x = 0.0;
                    result.y = 0.0;
                }
                break;
            case SOUTH_POLE:
                if (q >= 0.0) {
                    double rho = Math.sqrt(q);
                    result.x = sinLam * rho;
                    result.y = cosLam * rho;
                } else {
                    result.x = 0.0;
                    result.y = 0.0;
                }
                break;
            case EQUATORIAL: {
                // At the centre (λ = 0, B = 0) scale is √(2/2) = 1 and sinB and sinLam are 0, so x
                // = y = 0.
                double scale = Math.sqrt(2.0 / (cosLam * cosB + 1.0));
                result.y = sinB * scale * ymf;
                result.x = xmf * scale * cosB * sinLam;
                break;
            }
            case OBLIQUE: {
                double scale = Math.sqrt(2.0 / b);
                result.y = ymf * scale * (cosB1 * sinB - sinB1 * cosB * cosLam);
                result.x = xmf * scale * cosB * sinLam;
                break;
            }
            default:
                break;
            }
        } else {
            double sinPhi = Math.sin(phi);
            double cosPhi = Math.cos(phi);
            double cosLam = Math.cos(lam);
            switch (mode) {
            case OBLIQUE: {
                // y is 1 + cos of the angular distance. A value at or below EPS10 means the
                // antipode, which has no unique image.
                double y = sinPhi0 * sinPhi + 1.0 + cosPhi0 * cosPhi * cosLam;
                result.y = y;
                if (y <= EPS10) {
                    return new Coordinate(0.0, 0.0, 0.0, Double.NaN);
                }
                // result.y first holds k = √(2/y), which scales x here; the next line then
                // multiplies it by the northing factor. Equatorial example: φ = 0, λ = π/2 gives y
                // = 1, k = √2, x = √2, y = 0.
                result.x = (result.y = Math.sqrt(2.0 / y)) * cosPhi * Math.sin(lam);
                result.y *= cosPhi0 * sinPhi - sinPhi0 * cosPhi * cosLam;
                break;
            }
            case EQUATORIAL: {
                double y = cosLam * cosPhi + 1.0;
                result.y = y;
                if (y <= EPS10) {
                    return new Coordinate(0.0, 0.0, 0.0, Double.NaN);
                }
                result.x = (result.y = Math.sqrt(2.0 / y)) * cosPhi * Math.sin(lam);
                result.y *= sinPhi;
                break;
            }
            case NORTH_POLE:
                // Negating cosLam makes the shared polar code produce −ρ·cos λ for the north pole,
                // matching the ellipsoidal branch.
                cosLam = -cosLam;
                // fall through
            case SOUTH_POLE: {
                // φ + φ0 near zero means the point is the pole opposite the origin, where the
                // projection is undefined.
                if (Math.abs(phi + phi0) < EPS10) {
                    return new Coordinate(0.0, 0.0, 0.0, Double.NaN);
                }
                // The radius is 2·sin(π/4 − φ/2) for the north pole and 2·cos(π/4 − φ/2) for the
                // south pole. Example: φ = π/2 at the north pole gives sin 0 = 0, which is the
                // origin.
                double y = QUARTER_PI - phi * 0.5;
                result.y = y;
                result.x = (result.y = (mode == SOUTH_POLE ? Math.cos(y) : Math.sin(y)) * 2.0) * Math.sin(lam);
                result.y *= cosLam;
                break;
            }
            default:
                break;
            }
        }

        // Scales the unit-radius result by the semi-major axis and adds the false offsets.
        // Example: x = √2 with a = 6378137 gives about 9020048 plus falseEasting.
        double x = result.x;
        double semiMajorAxis = params.ellipsoid.semiMajorAxis;
        double y = result.y * semiMajorAxis;
        result.x = x * semiMajorAxis + params.falseEasting;
        result.y = y + params.falseNorthing;
        return result;
    }

    /** Classifies a latitude: 0 north pole, 1 south pole, 2 equator, 3 oblique. */
    public static int latitudeZone(double phi0) {
        // Example: ±π/2 gives NORTH_POLE or SOUTH_POLE by sign, 0 gives EQUATORIAL, 0.5 rad gives
        // OBLIQUE.
        final double vphi = Math.abs(phi0);
        if (Math.abs(vphi - HALF_PI) < EPS10) {
            return phi0 < 0.0 ? SOUTH_POLE : NORTH_POLE;
        }
        if (Math.abs(vphi) < EPS10) {
            return EQUATORIAL;
        }
        return OBLIQUE;
    }

    /**
     * Takes easting in x and northing in y, and returns x as latitude and y as longitude in
     * radians. The caller's coordinate is changed in place: false offsets are removed and it is
     * divided by semiMajorAxis.
     */
    public static Coordinate projectInverse(ProjectionParams params, Coordinate coordinate) {
        double easting = coordinate.x -= params.falseEasting;
        double northing = coordinate.y -= params.falseNorthing;
        double semiMajorAxis = params.ellipsoid.semiMajorAxis;
        coordinate.x = easting / semiMajorAxis;
        coordinate.y = northing / semiMajorAxis;
        double phi0 = Math.toRadians(params.latitudeOfOrigin);
        Ellipsoid ellipsoid = params.ellipsoid;
        double es = ellipsoid.eccentricitySquared;
        double e = ellipsoid.eccentricity;
        int mode = latitudeZone(phi0);
        // Replaced by the series coefficients in the ellipsoidal branch. The spherical branch
        // never reads it.
        double[] apa = new double[3];
        Coordinate result = new Coordinate(0.0, 0.0, coordinate.z, Double.NaN);
        double dd = Double.NaN;
        double qp;
        double rq;
        double sinB1;
        double cosPhi0;
        double sinPhi0;
        double cosB1;
        int surface;
        if (es > 0.0) {
            /* ellipsoid */
            double oneEs = 1.0 - es;
            qp = computeQ(1.0, e, oneEs);
            rq = Math.sqrt(qp * 0.5);
            apa = computeNumericalCoefficients(es);
            switch (mode) {
            case NORTH_POLE:
            case SOUTH_POLE:
                // dd undoes the axis scaling of the forward projection: 1 for the poles, 1/rq for
                // the equatorial aspect, and the same expression as forward for the oblique
                // aspect.
                dd = 1.0;
                sinB1 = Double.NaN;
                cosB1 = Double.NaN;
                break;
            case EQUATORIAL:
                dd = 1.0 / rq;
                sinB1 = Double.NaN;
                cosB1 = Double.NaN;
                break;
            case OBLIQUE: {
                double sinOrigin = Math.sin(phi0);
                sinB1 = computeQ(sinOrigin, e, oneEs) / qp;
                cosB1 = Math.sqrt(1.0 - sinB1 * sinB1);
                dd = Math.cos(phi0) / (Math.sqrt(1.0 - es * sinOrigin * sinOrigin) * rq * cosB1);
                break;
            }
            default:
                sinB1 = Double.NaN;
                cosB1 = Double.NaN;
                dd = Double.NaN;
                break;
            }
            cosPhi0 = Double.NaN;
            sinPhi0 = Double.NaN;
            surface = 1;
        } else {
            /* sphere */
            if (mode == OBLIQUE) {
                sinPhi0 = Math.sin(phi0);
                cosPhi0 = Math.cos(phi0);
            } else {
                sinPhi0 = Double.NaN;
                cosPhi0 = Double.NaN;
            }
            surface = 0;
            sinB1 = Double.NaN;
            cosB1 = Double.NaN;
            qp = Double.NaN;
            rq = Double.NaN;
        }

        if (surface != 0) {
            if (surface != 1) {
                return new Coordinate(0.0, 0.0, 0.0, Double.NaN);
            }
            double ab;
            switch (mode) {
            case OBLIQUE: {
                // Dividing x and multiplying y by dd restores a circular radius rho. The angular
                // distance ce is then 2·asin(rho / (2·rq)).
                double rho = Math.hypot(coordinate.x /= dd, coordinate.y *= dd);
                // A radius near zero is the origin, so the method returns latitude φ0 with y left
                // at 0.
                if (rho < EPS10) {
                    result.y = 0.0;
                    result.x = phi0;
                    return result;
                }
                double ce = Math.asin(0.5 * rho / rq) * 2.0;
                double cosCe = Math.cos(ce);
                double sinCe = Math.sin(ce);
                coordinate.x *= sinCe;
                double y = coordinate.y;
                // ab is the sine of the authalic latitude. coordinate.x and coordinate.y become
                // the atan2 arguments for longitude.
                ab = cosCe * sinB1 + y * sinCe * cosB1 / rho;
                coordinate.y = rho * cosB1 * cosCe - y * sinB1 * sinCe;
                break;
            }
            case EQUATORIAL: {
                double rho = Math.hypot(coordinate.x /= dd, coordinate.y *= dd);
                if (rho < EPS10) {
                    result.y = 0.0;
                    result.x = phi0;
                    return result;
                }
                double ce = Math.asin(0.5 * rho / rq) * 2.0;
                double cosCe = Math.cos(ce);
                double sinCe = Math.sin(ce);
                coordinate.x *= sinCe;
                ab = coordinate.y * sinCe / rho;
                coordinate.y = rho * cosCe;
                break;
            }
            case SOUTH_POLE: {
                double x = coordinate.x;
                double y = coordinate.y;
                double q = x * x + y * y;
                // Only an exact zero is treated as the pole itself; tiny radii still go through
                // the general formula.
                if (Double.compare(q, 0.0) == 0) {
                    result.y = 0.0;
                    result.x = phi0;
                    return result;
                }
                // Example: q = 0 would give ab = −1 (the south pole) and q = qp gives 0 (the
                // equator).
                ab = -(1.0 - q / qp);
                break;
            }
            case NORTH_POLE: {
                // Negates y to match the −ρ·cos λ used forward for the north pole.
                double y = -coordinate.y;
                coordinate.y = y;
                double x = coordinate.x;
                double q = x * x + y * y;
                if (Double.compare(q, 0.0) == 0) {
                    result.y = 0.0;
                    result.x = phi0;
                    return result;
                }
                ab = 1.0 - q / qp;
                break;
            }
            default:
                ab = 0.0;
                break;
            }
            result.y = Math.atan2(coordinate.x, coordinate.y);
            // The series turns asin(ab), an authalic latitude, into a geodetic latitude.
            result.x = computeSeriesAngle(Math.asin(ab), apa);
            // Adds the central meridian back and wraps once into about ±π.
            result.y = normalizeAngle(result.y + Math.toRadians(params.centralMeridian));
            return result;
        }

        double sinZ = 0.0;
        double rh = Math.hypot(coordinate.x, coordinate.y);
        double halfRh = rh * 0.5;
        result.x = halfRh;
        // The unit-sphere image is a disc of radius 2, so rh/2 above 1 lies outside it and cannot
        // be inverted.
        if (halfRh > 1.0) {
            return new Coordinate(0.0, 0.0, 0.0, Double.NaN);
        }
        // zenith is the angular distance from the centre. Example: rh = √2 gives 2·asin(0.7071) =
        // π/2.
        double zenith = result.x = Math.asin(halfRh) * 2.0;
        double cosZ;
        if (mode != OBLIQUE && mode != EQUATORIAL) {
            cosZ = 0.0;
        } else {
            sinZ = Math.sin(zenith);
            cosZ = Math.cos(result.x);
        }
        switch (mode) {
        case OBLIQUE:
            // With rh near zero the oblique case returns φ0, avoiding division by rh.
            result.x = !(Math.abs(rh) <= EPS10) ? Math.asin(cosZ * sinPhi0 + coordinate.y * sinZ * cosPhi0 / rh) : phi0;
            coordinate.x *= sinZ * cosPhi0;
            coordinate.y = (cosZ - Math.sin(result.x) * sinPhi0) * rh;
            break;
        case EQUATORIAL:
            result.x = Math.abs(rh) <= EPS10 ? 0.0 : Math.asin(coordinate.y * sinZ / rh);
            coordinate.x *= sinZ;
            coordinate.y = cosZ * rh;
            break;
        case SOUTH_POLE:
            // South pole latitude is zenith − π/2, and north pole latitude is π/2 − zenith.
            // Example: rh = 0 at the north pole gives π/2.
            result.x -= HALF_PI;
            break;
        case NORTH_POLE:
            coordinate.y = -coordinate.y;
            result.x = HALF_PI - result.x;
            break;
        default:
            break;
        }
        double y = coordinate.y;
        double lam;
        // For the equatorial and oblique aspects a zero y sets longitude to 0 directly instead of
        // calling atan2.
        if (y == 0.0 && (mode == EQUATORIAL || mode == OBLIQUE)) {
            lam = 0.0;
        } else {
            lam = Math.atan2(coordinate.x, y);
        }
        result.y = lam;
        result.y = normalizeAngle(lam + Math.toRadians(params.centralMeridian));
        // Copies z from the adjusted input coordinate.
        result.z = coordinate.z;
        return result;
    }

    /**
     * Returns φ + a0·sin 2φ + a1·sin 4φ + a2·sin 6φ. The array must hold at least three values.
     */
    public static double computeSeriesAngle(double phi, double[] numericalCoefficients) {
        return phi + numericalCoefficients[0]*Math.sin(2*phi)
                + numericalCoefficients[1]*Math.sin(4*phi)
                + numericalCoefficients[2]*Math.sin(6*phi);
    }

    /**
     * Builds series coefficients from the squared eccentricity: apa[0] gets terms in es, es² and
     * es³, apa[1] in es² and es³, and apa[2] only in es³. Example: es = 0 makes all three zero, so
     * computeSeriesAngle returns its input unchanged.
     */
    public static double[] computeNumericalCoefficients(double es) {
        final double[] apa = new double[3];
        double first = apa[0] = 0.3333333333333333 * es;
        double es2 = es * es;
        double second = apa[0] = first + 0.17222222222222222 * es2;
        double third = apa[1] = 0.06388888888888888 * es2;
        double es3 = es2 * es;
        apa[0] = second + 0.10257936507936508 * es3;
        apa[1] = third + 0.0664021164021164 * es3;
        apa[2] = es3 * 0.01677689594356261;
        return apa;
    }

    /** Computes the authalic q function for the sine of a latitude. */
    public static double computeQ(double sinPhi, double eccentricity, double oneMinusEs) {
        // Below this eccentricity the sphere limit 2·sin φ is returned, avoiding the 0.5/e factor.
        // Example: sinPhi = 1 gives 2.
        if (eccentricity >= 1e-7) {
            double con = eccentricity * sinPhi;
            return oneMinusEs * (sinPhi / (1.0 - con * con) - 0.5 / eccentricity * Math.log((1.0 - con) / (con + 1.0)));
        }
        return sinPhi + sinPhi;
    }

    public static double signOf(double d) { return d < 0.0 ? -1.0 : 1.0; }
}

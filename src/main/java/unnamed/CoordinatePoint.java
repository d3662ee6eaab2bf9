/*
 * Holds one point in two linked forms and keeps them consistent through a FullPoint calculator.
 * One form is geographic: latitude, longitude, altitude and height, with degree, minute and second
 * parts for latitude and longitude. The other is grid coordinates gx, gy and gz with a UTM zone
 * and North/South value. Each coordinate setter stores its value and then funnels into
 * updatePoint, which runs the conversion for the configured CRS. On success it copies every result
 * back from the calculator and sets valid; otherwise it clears the opposite side. String setters
 * parse user text, and null, empty or unparsable input becomes NaN or Integer.MAX_VALUE, which
 * mark unset values that the text getters render as empty strings. The point is Parcelable,
 * writing and reading every field except the Context in one fixed order.
 */
package unnamed;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class CoordinatePoint implements Parcelable {
    /**
     * Coordinate calculator
     */
    public FullPoint calculator = new FullPoint();

    /**
     * Configuration
     */
    public AppSettings config;

    /**
     * Context for string formatting
     */
    public Context context;

    /**
     * True only when all calculations were successfully completed
     */
    public boolean valid = false;

    /**
     * Name, Phi and Lambda, altitude and height, metric units
     */
    public String name = null;
    /**
     * NaN marks a missing value here and in the grid fields, and updatePoint treats NaN inputs as
     * undefined and skips the conversion.
     */
    public double phi = Double.NaN;
    public double lambda = Double.NaN;
    public double alt = Double.NaN;
    public double height = Double.NaN;

    /**
     * Coordinates in the configured system, metric units
     */
    public double gx = Double.NaN, gy = Double.NaN, gz = Double.NaN;

    /**
     * UTM Values: Zone and North/South
     */
    public int zone = -1;
    /**
     * Starts as "X". A recalculation from latitude and longitude that fails or lacks input sets
     * zone to -2 and this to "NA". getZoneText and getUtmNSText hide all of these markers.
     */
    public String utmNS = "X";

    /**
     * Aux value and its name
     */
    public int aux = -1;
    public String auxName = "X";

    /**
     * Decimal to sexagesimal degrees converter
     */
    public DmsConverter phiDms, lambdaDms;
    /**
     * Integer.MAX_VALUE marks an unset degree or minute part and NaN an unset seconds part. The
     * text getters turn them into empty strings, and the DMS setters treat them as not entered.
     */
    public int phiDeg = Integer.MAX_VALUE;
    public int phiMin = Integer.MAX_VALUE;
    public double phiSec = Double.NaN;

    public int lambdaDeg = Integer.MAX_VALUE;
    public int lambdaMin = Integer.MAX_VALUE;
    public double lambdaSec = Double.NaN;

    /**
     * Fresh DmsConverters are made here, and the calculator created by the field initializer is
     * pointed at the configured CRS before any coordinate is set. config must be non-null because
     * its crsCode is read at once.
     */
    public CoordinatePoint(Context context, AppSettings config) {
        this.phiDms = new DmsConverter();
        this.lambdaDms = new DmsConverter();
        // Keep the context
        this.context = context;
        // Keep the configuration
        this.config = config;
        // Set the backend datum
        this.calculator.updateConversion(this.config.crsCode);
    }

    /**
     * Runs updatePoint with no UTM zone (-1) and reference "X". As in updatePoint, opCode 1
     * selects the latitude/longitude path and any other value the grid path.
     */
    public void setPointData(int opCode, String name, double d1, double d2, double d3, double d4) {
        updatePoint(opCode, name, d1, d2, d3, d4, -1, "X");
    }

    /**
     * Update coordinate system values in this object through the coordinate conversion class
     *
     * @param opCode    operation code used to distinguish update types (1: recalculation from latitude/longitude, otherwise from coordinates)
     * @param name      new name of the point
     * @param d1        dd value of latitude on recalculation, or x in coordinate conversion
     * @param d2        dd value of longitude on recalculation, or y in coordinate conversion
     * @param d3        altitude on recalculation, or z in coordinate conversion
     * @param d4        height
     * @param utmZone   integer for the zone value in UTM conversion
     * @param utmRef    string for the North/South value in UTM conversion
     */
    public void updatePoint(int opCode, String name, double d1, double d2, double d3, double d4, int utmZone, String utmRef) {
        // Set the point name
        this.name = name;
        // Load the values to be used in the appropriate operation
        if (opCode == 1) {
            // The inputs are stored before validation, so the fields show what was entered even
            // when the conversion below does not run.
            this.phi = d1;
            this.lambda = d2;
            this.alt = d3;
            this.height = d4;
        } else {
            this.gx = d1;
            this.gy = d2;
            this.gz = d3;
            this.height = d4;
        }
        // Proceed only if the input values are defined
        if (Double.isNaN(d1) || Double.isNaN(d2) || (Double.isNaN(d3) && Double.isNaN(d4))) {
            // Update the validity flag
            this.valid = false;

            // Zeroize the appropriate values
            if (opCode == 1) {
                // Reached when d1 or d2 is NaN, or when both d3 and d4 are NaN. One of altitude
                // and height is enough, so (45.0, 7.0, NaN, 12.0) goes on to the conversion. On
                // the latitude/longitude path the grid side is cleared and zone and utmNS get -2
                // and "NA", while the entered latitude, longitude, altitude and height stay.
                this.gx = Double.NaN;
                this.gy = Double.NaN;
                this.gz = Double.NaN;
                this.zone = -2;
                this.utmNS = "NA";
            } else {
                // On the grid path the geographic side is cleared instead, and the entered gx, gy,
                // gz and height are kept. Neither branch touches the DMS parts.
                this.phi = Double.NaN;
                this.lambda = Double.NaN;
                this.alt = Double.NaN;
            }

            // Returning here skips setCoordinates, so the calculator keeps whatever state it had
            // before this call.
            return;
        }

        // Run the coordinate conversions
        calculator.setCoordinates(opCode, this.config.crsCode, name, d1, d2, d3, d4, utmZone, utmRef);

        // If the conversion was successful
        if (!hasError()) {
            // Update object validity
            this.valid = true;
            // Update the temporary values
            this.phi = calculator.getPhi();
            // Success is judged only by the calculator not being out of bounds. Every geographic
            // and grid field, the zone and the North/South value are replaced by the calculator's
            // values. So an input left NaN, such as altitude when only height was given, takes
            // whatever the calculator returns.
            this.lambda = calculator.getLambda();
            this.alt = calculator.getAlt();
            this.height = calculator.getHeight();
            this.gx = calculator.getGx();
            this.gy = calculator.getGy();
            this.gz = calculator.getGz();
            this.zone = calculator.getZone();
            this.utmNS = calculator.getUtmNs();
            // DMS conversion update
            this.phiDms.setDecimal(this.phi);
            // updatePoint refreshes the DMS parts only on this success path. The decimal setters
            // refresh them themselves after recalculating, to cover the other outcomes.
            this.phiDeg = this.phiDms.getDegrees();
            this.phiMin = this.phiDms.getMinutes();
            this.phiSec = this.phiDms.getSeconds();
            this.lambdaDms.setDecimal(this.lambda);
            this.lambdaDeg = this.lambdaDms.getDegrees();
            this.lambdaMin = this.lambdaDms.getMinutes();
            this.lambdaSec = this.lambdaDms.getSeconds();
        } else {
            // Update the validity flag
            this.valid = false;

            // Zeroize the appropriate values
            if (opCode == 1) {
                // An out-of-bounds result gets the same clearing as missing input, but here the
                // calculator has already been given the new values.
                this.gx = Double.NaN;
                this.gy = Double.NaN;
                this.gz = Double.NaN;
                this.zone = -2;
                this.utmNS = "NA";
            } else {
                this.phi = Double.NaN;
                this.lambda = Double.NaN;
                this.alt = Double.NaN;
            }
        }
    }

    // Alt setters

    public void setAlt(double alt) {
        // Altitude is sent with height NaN, so updatePoint first sets height to NaN and the
        // recalculation uses altitude alone. Height is filled again only from the calculator's
        // result on success.
        this.alt = alt;
        setPointRecalc(this.name, this.phi, this.lambda, this.alt, Double.NaN, -1, "X");
    }

    /**
     * Text is parsed and converted to metres from config.units. Null, empty and unparsable text
     * all become NaN, which leaves the point invalid.
     */
    public void setAlt(String s) {
        try {
            double distance = Double.NaN;
            if (s != null && !s.isEmpty()) {
                distance = Double.valueOf(s);
                distance = MapUtils.convertToMeters(distance, config.units);
            }
            setAlt(distance);
        } catch (NumberFormatException e) {
            setAlt(Double.NaN);
        }
    }

    /**
     * The grid setters keep the current zone and North/South value and rerun the conversion
     * through the grid path.
     */
    public void setGx(double gx) {
        this.gx = gx;
        setPointValues(this.name, this.gx, this.gy, this.gz, this.height, this.zone, this.utmNS);
    }

    public void setGx(String s) {
        try {
            double gx = Double.NaN;
            if (s != null && !s.isEmpty()) {
                gx = Double.valueOf(s);
                // Grid text is converted from config.unitsEnz, while altitude and height text uses
                // config.units.
                gx = MapUtils.convertToMeters(gx, config.unitsEnz);
            }
            setGx(gx);
        } catch (NumberFormatException e) {
            setGx(Double.NaN);
        }
    }

    public void setGy(double gy) {
        this.gy = gy;
        setPointValues(this.name, this.gx, this.gy, this.gz, this.height, this.zone, this.utmNS);
    }

    public void setGy(String s) {
        try {
            double gy = Double.NaN;
            if (s != null && !s.isEmpty()) {
                gy = Double.valueOf(s);
                gy = MapUtils.convertToMeters(gy, config.unitsEnz);
            }
            setGy(gy);
        } catch (NumberFormatException e) {
            setGy(Double.NaN);
        }
    }

    public void setGz(double gz) {
        this.gz = gz;
        setPointValues(this.name, this.gx, this.gy, this.gz, this.height, this.zone, this.utmNS);
    }

    public void setGz(String s) {
        try {
            double gz = Double.NaN;
            if (s != null && !s.isEmpty()) {
                gz = Double.valueOf(s);
                gz = MapUtils.convertToMeters(gz, config.unitsEnz);
            }
            setGz(gz);
        } catch (NumberFormatException e) {
            setGz(Double.NaN);
        }
    }

    // Setters
    public void setHeight(double height) {
        this.height = height;
        // Mirror of setAlt: altitude is sent as NaN, so updatePoint clears it and only height
        // drives the recalculation.
        setPointRecalc(this.name, this.phi, this.lambda, Double.NaN, this.height, -1, "X");
    }

    public void setHeight(String s) {
        try {
            double distance = Double.NaN;
            if (s != null && !s.isEmpty()) {
                distance = Double.valueOf(s);
                distance = MapUtils.convertToMeters(distance, config.units);
            }
            setHeight(distance);
        } catch (NumberFormatException e) {
            setHeight(Double.NaN);
        }
    }

    public void setLambda(double angle) {
        this.lambda = angle;
        setPointRecalc(this.name, this.phi, this.lambda, this.alt, this.height, -1, "X");

        // Update the DMS values according to the new decimal value
        if (!Double.isNaN(this.lambda)) {
            // this.lambda may already hold the calculator's value here. Refreshing the DMS parts
            // after the recalculation keeps them in step even when the conversion failed or was
            // skipped, cases where updatePoint leaves them alone.
            this.lambdaDms.setDecimal(this.lambda);
            this.lambdaDeg = this.lambdaDms.getDegrees();
            this.lambdaMin = this.lambdaDms.getMinutes();
            this.lambdaSec = this.lambdaDms.getSeconds();
        } else {
            // Clear the DMS fields
            this.lambdaDeg = Integer.MAX_VALUE;
            this.lambdaMin = Integer.MAX_VALUE;
            this.lambdaSec = Double.NaN;
        }
    }

    /**
     * Unlike the distance setters, the text is taken as decimal degrees with no unit conversion.
     * Null, empty or unparsable text gives NaN.
     */
    public void setLambda(String s) {
        try {
            double lambda = Double.NaN;
            if (s != null && !s.isEmpty()) {
                lambda = Double.valueOf(s);
            }
            setLambda(lambda);
        } catch (NumberFormatException e) {
            setLambda(Double.NaN);
        }
    }

    /**
     * Degrees alone do not define a longitude. Conversion runs only when degrees and at least one
     * of minutes or seconds are set, so 12 with both others unset yields NaN. Otherwise minutes
     * and seconds are read back from the converter after setDms, while the entered degree is kept
     * as given. A successful recalculation afterwards refreshes all three parts again.
     */
    public void setLambdaDeg(int deg) {
        this.lambdaDeg = deg;

        // Set the decimal longitude according to the DMS values
        if (this.lambdaDeg != Integer.MAX_VALUE &&
                (this.lambdaMin != Integer.MAX_VALUE || !Double.isNaN(this.lambdaSec))) {
            // Update the DMS converter
            this.lambdaDms.setDms(this.lambdaDeg, this.lambdaMin, this.lambdaSec);
            // Update the decimal value from the converted one
            this.lambda = this.lambdaDms.getDecimal();
            // Update the other DMS parts
            this.lambdaMin = this.lambdaDms.getMinutes();
            this.lambdaSec = this.lambdaDms.getSeconds();
        } else {
            // Zeroize the decimal
            this.lambda = Double.NaN;
        }

        // Update from decimal
        setPointRecalc(this.name, this.phi, this.lambda, this.alt, this.height, -1, "X");
    }

    /**
     * Null, empty or unparsable text becomes the Integer.MAX_VALUE marker, which sets the decimal
     * longitude to NaN.
     */
    public void setLambdaDeg(String s) {
        try {
            int deg = Integer.MAX_VALUE;
            if (s != null && !s.isEmpty()) {
                deg = Integer.valueOf(s);
            }
            setLambdaDeg(deg);
        } catch (NumberFormatException e) {
            setLambdaDeg(Integer.MAX_VALUE);
        }
    }

    /**
     * Same rule as setLambdaDeg, but here degrees and seconds are read back from the converter and
     * the minutes keep the entered value.
     */
    public void setLambdaMin(int min) {
        this.lambdaMin = min;

        // Set the decimal longitude according to the DMS values
        if (this.lambdaDeg != Integer.MAX_VALUE &&
                (this.lambdaMin != Integer.MAX_VALUE || !Double.isNaN(this.lambdaSec))) {
            // Update the DMS converter
            this.lambdaDms.setDms(this.lambdaDeg, this.lambdaMin, this.lambdaSec);
            // Update the decimal value from the converted one
            this.lambda = this.lambdaDms.getDecimal();
            // Update the other DMS parts
            this.lambdaDeg = this.lambdaDms.getDegrees();
            this.lambdaSec = this.lambdaDms.getSeconds();
        } else {
            // Zeroize the decimal
            this.lambda = Double.NaN;
        }

        // Update from decimal
        setPointRecalc(this.name, this.phi, this.lambda, this.alt, this.height, -1, "X");
    }

    public void setLambdaMin(String s) {
        try {
            int min = Integer.MAX_VALUE;
            if (s != null && !s.isEmpty()) {
                min = Integer.valueOf(s);
            }
            setLambdaMin(min);
        } catch (NumberFormatException e) {
            setLambdaMin(Integer.MAX_VALUE);
        }
    }

    /**
     * Seconds variant: degrees and minutes are read back from the converter after setDms, and the
     * entered seconds are kept.
     */
    public void setLambdaSec(double sec) {
        this.lambdaSec = sec;

        // Set the decimal longitude according to the DMS values
        if (this.lambdaDeg != Integer.MAX_VALUE &&
                (this.lambdaMin != Integer.MAX_VALUE || !Double.isNaN(this.lambdaSec))) {
            // Update the DMS converter
            this.lambdaDms.setDms(this.lambdaDeg, this.lambdaMin, this.lambdaSec);
            // Update the decimal value from the converted one
            this.lambda = this.lambdaDms.getDecimal();
            // Update the other DMS parts
            this.lambdaDeg = this.lambdaDms.getDegrees();
            this.lambdaMin = this.lambdaDms.getMinutes();
        } else {
            // Zeroize the decimal
            this.lambda = Double.NaN;
        }

        // Update from decimal
        setPointRecalc(this.name, this.phi, this.lambda, this.alt, this.height, -1, "X");
    }

    public void setLambdaSec(String s) {
        try {
            double sec = Double.NaN;
            if (s != null && !s.isEmpty()) {
                sec = Double.valueOf(s);
            }
            setLambdaSec(sec);
        } catch (NumberFormatException e) {
            setLambdaSec(Double.NaN);
        }
    }

    /**
     * Renames the point in this object and in the calculator without rerunning the conversion.
     */
    public void setName(String name) {
        this.name = name;
        this.calculator.setName(name);
    }

    public void setPhi(double angle) {
        this.phi = angle;
        setPointRecalc(this.name, this.phi, this.lambda, this.alt, this.height, -1, "X");

        // Update the DMS values according to the new decimal value
        if (!Double.isNaN(this.phi)) {
            this.phiDms.setDecimal(this.phi);
            this.phiDeg = this.phiDms.getDegrees();
            this.phiMin = this.phiDms.getMinutes();
            this.phiSec = this.phiDms.getSeconds();
        } else {
            // Clear the DMS fields
            this.phiDeg = Integer.MAX_VALUE;
            this.phiMin = Integer.MAX_VALUE;
            this.phiSec = Double.NaN;
        }
    }

    /**
     * The latitude DMS setters follow the same rules as their longitude counterparts: degrees plus
     * minutes or seconds are needed, and the parts other than the edited one are read back from
     * phiDms.
     */
    public void setPhiDeg(int deg) {
        this.phiDeg = deg;

        // Set the decimal latitude according to the DMS values
        if (this.phiDeg != Integer.MAX_VALUE &&
                (this.phiMin != Integer.MAX_VALUE || !Double.isNaN(this.phiSec))) {
            // Update the DMS converter
            this.phiDms.setDms(this.phiDeg, this.phiMin, this.phiSec);
            // Update the decimal value from the converted one
            this.phi = this.phiDms.getDecimal();
            // Update the other DMS parts
            this.phiMin = this.phiDms.getMinutes();
            this.phiSec = this.phiDms.getSeconds();
        } else {
            // Zeroize the decimal
            this.phi = Double.NaN;
        }

        // Update from decimal
        setPointRecalc(this.name, this.phi, this.lambda, this.alt, this.height, -1, "X");
    }

    public void setPhiDeg(String s) {
        try {
            int deg = Integer.MAX_VALUE;
            if (s != null && !s.isEmpty()) {
                deg = Integer.valueOf(s);
            }
            setPhiDeg(deg);
        } catch (NumberFormatException e) {
            setPhiDeg(Integer.MAX_VALUE);
        }
    }

    public void setPhiMin(int min) {
        this.phiMin = min;

        // Set the decimal latitude according to the DMS values
        if (this.phiDeg != Integer.MAX_VALUE &&
                (this.phiMin != Integer.MAX_VALUE || !Double.isNaN(this.phiSec))) {
            // Update the DMS converter
            this.phiDms.setDms(this.phiDeg, this.phiMin, this.phiSec);
            // Update the decimal value from the converted one
            this.phi = this.phiDms.getDecimal();
            // Update the other DMS parts
            this.phiDeg = this.phiDms.getDegrees();
            this.phiSec = this.phiDms.getSeconds();
        } else {
            // Zeroize the decimal
            this.phi = Double.NaN;
        }

        // Update from decimal
        setPointRecalc(this.name, this.phi, this.lambda, this.alt, this.height, -1, "X");
    }

    public void setPhiMin(String s) {
        try {
            int min = Integer.MAX_VALUE;
            if (s != null && !s.isEmpty()) {
                min = Integer.valueOf(s);
            }
            setPhiMin(min);
        } catch (NumberFormatException e) {
            setPhiMin(Integer.MAX_VALUE);
        }
    }

    public void setPhiSec(double sec) {
        this.phiSec = sec;

        // Set the decimal latitude according to the DMS values
        if (this.phiDeg != Integer.MAX_VALUE &&
                (this.phiMin != Integer.MAX_VALUE || !Double.isNaN(this.phiSec))) {
            // Update the DMS converter
            this.phiDms.setDms(this.phiDeg, this.phiMin, this.phiSec);
            // Update the decimal value from the converted one
            this.phi = this.phiDms.getDecimal();
            // Update the other DMS parts
            this.phiDeg = this.phiDms.getDegrees();
            this.phiMin = this.phiDms.getMinutes();
        } else {
            // Zeroize the decimal
            this.phi = Double.NaN;
        }

        // Update from decimal
        setPointRecalc(this.name, this.phi, this.lambda, this.alt, this.height, -1, "X");
    }

    public void setPhiSec(String s) {
        try {
            double sec = Double.NaN;
            if (s != null && !s.isEmpty()) {
                sec = Double.valueOf(s);
            }
            setPhiSec(sec);
        } catch (NumberFormatException e) {
            setPhiSec(Double.NaN);
        }
    }

    public void setPhi(String s) {
        try {
            double phi = Double.NaN;
            if (s != null && !s.isEmpty()) {
                phi = Double.valueOf(s);
            }
            setPhi(phi);
        } catch (NumberFormatException e) {
            setPhi(Double.NaN);
        }
    }

    /**
     * After switching the calculator to the new CRS, setPhi reruns the recalculation from the
     * stored latitude, longitude, altitude and height. The grid values are therefore recomputed in
     * the new system, while the geographic ones serve as input.
     */
    public void setConfig(AppSettings config) {
        this.config = config;
        this.calculator.updateConversion(this.config.crsCode);
        setPhi(this.phi);
    }

    public void setUtmNS(String ns) {
        if (ns != null) ns.isEmpty();
        // The grid path is rerun with the new North/South value and the current grid coordinates
        // and zone.
        this.utmNS = ns;
        updatePoint(2, this.name, this.gx, this.gy, this.gz, this.height, this.zone, this.utmNS);
    }

    public void setUtmNS2(String ns) {
        setUtmNS(ns);
    }

    /**
     * A zone change recomputes from the current grid values, so latitude and longitude are derived
     * again rather than kept.
     */
    public void setZone(int zone) {
        this.zone = zone;
        updatePoint(2, this.name, this.gx, this.gy, this.gz, this.height, this.zone, this.utmNS);
    }

    /**
     * Null or empty text gives -1, and so does unparsable text, as with the other String setters.
     */
    public void setZone(String s) {
        int zone = -1;
        try {
            if (s != null && !s.isEmpty())
                zone = Integer.valueOf(s);
        } catch (NumberFormatException e) {
            zone = -1;
        }
        setZone(zone);
    }

    // Custom string formatters

    public String formatGx() {
        return formatGx(false, false);
    }

    /**
     * gx is formatted to 3 decimals in config.unitsEnz. When zone is true and a converter is
     * present, a zone suffix follows.
     */
    public String formatGx(boolean zone, boolean unit) {
        String out = "";
        if (!Double.isNaN(this.gx)) {
            out += MapUtils.formatDistance(context, config.unitsEnz, this.gx, 3, unit);
        }

        if (zone && this.calculator.getConverter() != null) {
            if (this.calculator.hasZone() || this.calculator.isUtmConverter()) {
                // With a UTM converter, hasZone false and zone 33, the suffix is " (Z33)". With
                // hasZone also true and utmNS "N", it is " (33N)". gx is skipped when NaN, so the
                // suffix can appear alone.
                out += " (" + (this.calculator.hasZone() ? "" : "Z") + getZoneText();
                if (this.calculator.hasZone()) out += this.utmNS;
                out += ")";
            }
        }

        return out;
    }

    public String formatGy() {
        return formatGy(false);
    }

    public String formatGy(boolean unit) {
        String out = "";
        if (!Double.isNaN(this.gy)) {
            // Unlike formatAlt and formatHeight, the unit flag is passed straight to
            // formatDistance.
            out = MapUtils.formatDistance(context, config.unitsEnz, this.gy, 3, unit);
        }
        return out;
    }

    public String formatGz() {
        return formatGz(false);
    }

    public String formatGz(boolean unit) {
        String out = "";
        if (!Double.isNaN(this.gz)) {
            out = MapUtils.formatDistance(context, config.unitsEnz, this.gz, 3, unit);
        }
        return out;
    }

    public void setPointValues(String name, double gx, double gy, double gz, double height, int zone, String utmNS) {
        updatePoint(2, name, gx, gy, gz, height, zone, utmNS);
    }

    public void setPointRecalc(String name, double phi, double lambda, double alt, double height, int utmZone, String utmRef) {
        updatePoint(1, name, phi, lambda, alt, height, utmZone, utmRef);
    }

    public void setNamedPoint(String name, double phi, double lambda, double alt, double height) {
        setPointData(1, name, phi, lambda, alt, height);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    // Formatters

    public double getAlt() {
        return this.alt;
    }

    public String formatAlt() {
        return formatAlt(false);
    }

    public String formatAlt(boolean unit) {
        String out = "";
        if (!Double.isNaN(this.alt)) {
            // The value is formatted to 2 decimals with no unit, and the label is appended
            // afterwards even when the value is NaN. So unit true on an unset altitude yields only
            // the label.
            out = MapUtils.formatDistance(context, config.units, this.alt, 2, false);
        }
        if (unit) out += MapUtils.getDistanceUnitLabel(context, config.units);
        return out;
    }

    public FullPoint getCalculator() {
        return calculator;
    }

    public double getGx() {
        return this.gx;
    }

    public double getGy() {
        return this.gy;
    }

    public double getHeight() {
        return this.height;
    }

    public String formatHeight() {
        return formatHeight(false);
    }

    public String formatHeight(boolean unit) {
        String out = "";
        if (!Double.isNaN(this.height)) {
            out = MapUtils.formatDistance(context, config.units, this.height, 2, false);
        }
        // Same rule as formatAlt: with unit true the label is added even when the height is NaN.
        if (unit) out += MapUtils.getDistanceUnitLabel(context, config.units);
        return out;
    }

    public double getLambda() {
        return this.lambda;
    }

    public String formatLambda() {
        return formatLambda(false);
    }

    public String formatLambda(boolean unit) {
        String out = "";
        if (!Double.isNaN(this.lambda)) {
            // Locale.US keeps the decimal separator a period on any device locale. The value has 8
            // decimals, and with unit true the degree sign is added even to an empty string.
            out = String.format(Locale.US, "%.8f", this.lambda);
        }
        if (unit) out += "°";
        return out;
    }

    public String getLambdaDeg() {
        return this.lambdaDeg != Integer.MAX_VALUE ? String.valueOf(this.lambdaDeg) : "";
    }

    public String getLambdaMin() {
        return this.lambdaMin != Integer.MAX_VALUE ? String.valueOf(this.lambdaMin) : "";
    }

    public String getLambdaSec() {
        // Seconds are shown to 5 decimals in Locale.US, and the NaN marker gives empty text.
        return !Double.isNaN(this.lambdaSec) ? String.format(Locale.US, "%.5f", this.lambdaSec) : "";
    }

    public String getName() {
        return this.name;
    }

    public double getPhi() {
        return this.phi;
    }

    public String formatPhi() {
        return formatPhi(false);
    }

    public String formatPhi(boolean unit) {
        String out = "";
        if (!Double.isNaN(this.phi)) {
            out = String.format(Locale.US, "%.8f", this.phi);
        }
        if (unit) out += "°";
        return out;
    }

    public String getPhiDeg() {
        return this.phiDeg != Integer.MAX_VALUE ? String.valueOf(this.phiDeg) : "";
    }

    public String getPhiMin() {
        return this.phiMin != Integer.MAX_VALUE ? String.valueOf(this.phiMin) : "";
    }

    public String getPhiSec() {
        return !Double.isNaN(this.phiSec) ? String.format(Locale.US, "%.5f", this.phiSec) : "";
    }

    public int getZone() {
        return this.zone;
    }

    public String getZoneText() {
        // Zone text appears only for a UTM converter and a real zone. -1 (unset) and -2 (set after
        // a failed recalculation) both give empty text.
        String out = "";
        if (calculator.getConverter() != null && calculator.isUtmConverter() &&
                this.zone != -2 && this.zone != -1 && this.zone != -1) {
            out = String.valueOf(this.zone);
        }
        return out;
    }

    public String getUtmNS() {
        return this.utmNS;
    }

    public String getUtmNSText() {
        String out = "";
        // The North/South text needs a converter reporting hasZone, and the "NA" and "X" markers
        // give empty text.
        if (calculator.getConverter() != null && calculator.hasZone()) {
            if (!"NA".equals(this.utmNS) && !"X".equals(this.utmNS) && !"X".equals(this.utmNS)) {
                out = this.utmNS;
            }
        }
        return out;
    }

    public boolean isValid() {
        return this.valid;
    }

    public boolean hasError() {
        // updatePoint calls this right after setCoordinates, so validity rests only on the
        // calculator's out-of-bounds flag.
        return this.calculator.isOutOfBounds();
    }

    public boolean isAltered() {
        return this.calculator.hasGeocentric();
    }

    public boolean isIncomplete() {
        return this.calculator.hasLocalGrid();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly, so adding
        // or reordering a field means changing both. The Context is not written.
        dest.writeParcelable(this.calculator, flags);
        dest.writeParcelable(this.config, flags);
        dest.writeByte(this.valid ? (byte) 1 : (byte) 0);
        dest.writeString(this.name);
        dest.writeDouble(this.phi);
        dest.writeDouble(this.lambda);
        dest.writeDouble(this.alt);
        dest.writeDouble(this.height);
        dest.writeDouble(this.gx);
        dest.writeDouble(this.gy);
        dest.writeDouble(this.gz);
        dest.writeInt(this.zone);
        dest.writeString(this.utmNS);
        dest.writeInt(this.aux);
        dest.writeString(this.auxName);
        dest.writeParcelable(this.phiDms, flags);
        dest.writeInt(this.phiDeg);
        dest.writeInt(this.phiMin);
        dest.writeDouble(this.phiSec);
        dest.writeParcelable(this.lambdaDms, flags);
        dest.writeInt(this.lambdaDeg);
        dest.writeInt(this.lambdaMin);
        dest.writeDouble(this.lambdaSec);
    }

    public CoordinatePoint(Parcel in) {
        this.phiDms = new DmsConverter();
        this.lambdaDms = new DmsConverter();
        // The calculator and DMS converters read from the parcel replace the ones made by the
        // field initializer and the first two lines. context stays null until setContext is
        // called, and the format methods pass it to MapUtils.
        this.calculator = in.readParcelable(FullPoint.class.getClassLoader());
        this.config = in.readParcelable(AppSettings.class.getClassLoader());
        this.valid = in.readByte() != 0;
        this.name = in.readString();
        this.phi = in.readDouble();
        this.lambda = in.readDouble();
        this.alt = in.readDouble();
        this.height = in.readDouble();
        this.gx = in.readDouble();
        this.gy = in.readDouble();
        this.gz = in.readDouble();
        this.zone = in.readInt();
        this.utmNS = in.readString();
        this.aux = in.readInt();
        this.auxName = in.readString();
        this.phiDms = in.readParcelable(DmsConverter.class.getClassLoader());
        this.phiDeg = in.readInt();
        this.phiMin = in.readInt();
        this.phiSec = in.readDouble();
        this.lambdaDms = in.readParcelable(DmsConverter.class.getClassLoader());
        this.lambdaDeg = in.readInt();
        this.lambdaMin = in.readInt();
        this.lambdaSec = in.readDouble();
    }

    /**
     * Parcelable needs this so the platform can rebuild points, and arrays of them, from a Parcel.
     */
    public static final Creator<CoordinatePoint> CREATOR = new Creator<CoordinatePoint>() {
        @Override
        public CoordinatePoint createFromParcel(Parcel source) {
            return new CoordinatePoint(source);
        }

        @Override
        public CoordinatePoint[] newArray(int size) {
            return new CoordinatePoint[size];
        }
    };

    @Override
    public String toString() {
        // Lists only the name and the numeric and zone fields; calculator, config, context, valid,
        // the aux values and the DMS converters are left out.
        return "FullPointEditTextWrapper{" +
                "name='" + name + '\'' +
                ", phi=" + phi +
                ", lambda=" + lambda +
                ", alt=" + alt +
                ", height=" + height +
                ", gx=" + gx +
                ", gy=" + gy +
                ", gz=" + gz +
                ", zone=" + zone +
                ", utmNS='" + utmNS + '\'' +
                ", phiDeg=" + phiDeg +
                ", phiMin=" + phiMin +
                ", phiSec=" + phiSec +
                ", lambdaDeg=" + lambdaDeg +
                ", lambdaMin=" + lambdaMin +
                ", lambdaSec=" + lambdaSec +
                '}';
    }
}

/*
 * Converts one point at a time between the configured coordinateSystem and a fixed WGS 84
 * definition, keeping all state in public mutable fields. setInput is the entry point: it
 * classifies the requested designator and zone against coordinateSystem, then runs computeForward
 * (coordinateSystem to WGS 84) or computeReverse (WGS 84 to coordinateSystem). Both directions
 * build inputPoint and solve missing heights through solveInverse or computeHeightCorrection. They
 * then call CoordinateTransform.transform, apply the offsets chosen by correctionType, calcMode
 * and heightMode, and write results back into the input and output fields that the getRounded
 * getters read. The zone, designator, offset and height-shift hooks here return their argument or
 * zero values, and a subclass can override them. Most methods are synchronized on the instance, so
 * each conversion runs under this object's lock.
 */
package unnamed;

public abstract class CoordinateConverter {
    /**
     * Assigned in the static block; wgs84Datum is the fixed WGS 84 end of every transform call.
     */
    public static final Datum paris;
    public static final Datum greenwich;
    public static final Ellipsoid wgs84Ellipsoid;
    public static final ProjectionParams wgs84Datum;
    /**
     * Only written by setInput, which stores its zone argument here.
     */
    public int zone;
    /**
     * Set to true whenever the point is rejected in either direction; read through isInvalid.
     */
    public boolean invalid = false;
    /**
     * Forward runs write their results into these three fields, while reverse runs read their
     * source coordinates from them.
     */
    public double outputX = 0.0;
    public double outputY = 0.0;
    public double outputZ = 0.0;
    /**
     * Reverse runs write their results into these three fields, while forward runs read their
     * source coordinates from them.
     */
    public double inputX = 0.0;
    public double inputY = 0.0;
    public double inputZ = 0.0;
    /**
     * Height carried in both directions: it is read as the point's height on entry and overwritten
     * with the computed height at the end of a valid run.
     */
    public double outputH = 0.0;
    /**
     * Result zone after a run: -2 when the system has no zone range, -1 while still unresolved, -3
     * when rejected or unresolvable.
     */
    public int status = -2;
    /**
     * Result designator after a run: "NA" when the system has none, "X" while unresolved, "-" when
     * rejected.
     */
    public String statusFlag = "NA";
    /**
     * Zone classified by setInput and used as the starting zone of the next run, with the same
     * sentinel values as status.
     */
    public int inputStatus = -2;
    /**
     * Designator classified by setInput; computeForward may replace an "X" here with the resolved
     * letter.
     */
    public String inputFlag = "NA";
    /**
     * Working point that is rebuilt on every accepted run; a rejected run leaves the previous one
     * in place.
     */
    public Coordinate inputPoint = new Coordinate();
    /**
     * Written only by computeReverse when correctionType is 1, and then added to the point before
     * the transform.
     */
    public Coordinate correction;
    /**
     * Forward runs store here the result of iterateOffset, which is subtracted. Reverse runs store
     * the computeWithHeight and/or computeHeightPoint result, which is added.
     */
    public Coordinate offset;
    public Coordinate outputPoint;
    /**
     * Source of the separation value used by computeDistance and by one branch of
     * computeHeightCorrection.
     */
    public final Egm96Geoid geodeticCalculator;
    /**
     * Starts as a placeholder with the same numeric parameters as wgs84Datum, so until it is
     * replaced both ends of every transform share the same definition.
     */
    public ProjectionParams coordinateSystem;
    /**
     * Selects the offset path: 1 uses computeOffset and iterateOffset, 2 and 3 add
     * computeWithHeight and computeHeightPoint terms in reverse runs, and solveInverse branches on
     * values 0 to 3.
     */
    public int correctionType;
    /**
     * Values 0, 1 and 2 are handled; together with heightMode it decides which height terms
     * computeHeight, computeHeightCorrection and solveInverse use.
     */
    public int calcMode;
    /**
     * Values 0, 1 and 2 decide which z a height is based on; other values leave reverse-run
     * heights NaN if the transform gave none.
     */
    public int heightMode;
    /**
     * Recomputed by updateNoShift on each setInput; true only when no shift parameter of
     * coordinateSystem is set.
     */
    public boolean noShift;
    /**
     * Set together with applyHeight by computeHeightCorrection and read later in the same
     * computeReverse run. They are only refreshed when outputZ is NaN, so otherwise they keep the
     * values from an earlier run.
     */
    public boolean applyDistance;
    public boolean applyHeight;
    
    static {
        greenwich = new Datum("Greenwich", "8901", 0.0);
        paris = new Datum("Paris", "8903", 2.33722917);
        wgs84Ellipsoid = new Ellipsoid("WGS 84", "7030", 6378137.0, 0.0, 298.257223563);
        wgs84Datum = new ProjectionParams("WGS 84", "4326", 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, CoordinateConverter.wgs84Ellipsoid, CoordinateConverter.greenwich, 0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 90.0, -90.0, -180.0, 180.0, 0.0, 0.0, -180.0, -90.0, 180.0, 90.0, "NA", -2, -2);
    }
    
    /**
     * The field initializers have already run, so correction and offset start with zone -2 and
     * designator "NA".
     */
    public CoordinateConverter() {
        this.correction = new Coordinate(0.0, 0.0, 0.0, 0.0, this.inputStatus, this.inputFlag);
        this.offset = new Coordinate(0.0, 0.0, 0.0, 0.0, this.inputStatus, this.inputFlag);
        this.outputPoint = new Coordinate();
        this.geodeticCalculator = Egm96Geoid.getInstance();
        this.coordinateSystem = new ProjectionParams("Dummy", "0000", 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, CoordinateConverter.wgs84Ellipsoid, CoordinateConverter.greenwich, 0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 90.0, -90.0, -180.0, 180.0, 0.0, 0.0, -180.0, -90.0, 180.0, 90.0, "NA", -2, -2);
        // These defaults select the first branch of solveInverse: correctionType 0, calcMode 1,
        // heightMode 0.
        this.correctionType = 0;
        this.calcMode = 1;
        this.heightMode = 0;
        this.noShift = false;
        this.applyDistance = false;
        this.applyHeight = false;
    }
    
    public synchronized void updateNoShift(final int point, final int value, final double x, final double y, final int status, final String statusFlag) {
        // Each of dx, dy, dz, rx, ry and rz must be NaN or 0.0; for example dx NaN with the other
        // five at zero gives true, while a single rz of 0.5 gives false.
        this.noShift = ((Double.isNaN(this.coordinateSystem.dx) || this.coordinateSystem.dx == 0.0) && (Double.isNaN(this.coordinateSystem.dy) || this.coordinateSystem.dy == 0.0) && (Double.isNaN(this.coordinateSystem.dz) || this.coordinateSystem.dz == 0.0) && (Double.isNaN(this.coordinateSystem.rx) || this.coordinateSystem.rx == 0.0) && (Double.isNaN(this.coordinateSystem.ry) || this.coordinateSystem.ry == 0.0) && (Double.isNaN(this.coordinateSystem.rz) || this.coordinateSystem.rz == 0.0));
    }
    
    /**
     * Used by computeReverse when applyDistance is set. With heightMode 0 and calcMode 2 it
     * returns point height minus delta height (for example 50 minus 30 gives 20), or 0 when the
     * point height is NaN; in every other mode it returns inputPoint.z.
     */
    public synchronized double computeDelta(final Coordinate point, final Coordinate delta) {
        if (this.heightMode == 0 && this.calcMode == 2) {
            double distance = 0.0;
            if (!Double.isNaN(point.height)) {
                distance = point.height - delta.height;
            }
            return distance;
        }
        return this.inputPoint.z;
    }
    
    /**
     * Returns the z component unchanged; computeReverse uses it when applyHeight is set.
     */
    public synchronized double extractY(Coordinate coordinate) {
        return coordinate.z;
    }
    
    /**
     * The base is offset.z when heightMode is 0, otherwise coordinate.z. calcMode 0 uses the base
     * alone; calcMode 1 adds computeDistance at offset's x and y (for example 100 plus 40 gives
     * 140), or gives 0 for heightMode 2; calcMode 2 adds computeHeightPoint's height at
     * coordinate's x and y. Any other calcMode gives 0.
     */
    public synchronized double computeHeight(final Coordinate coordinate, final Coordinate offset) {
        double result;
        switch (this.calcMode) {
            case 0: {
                result = (this.heightMode == 0) ? offset.z : coordinate.z;
                break;
            }
            case 1: {
                if (this.heightMode != 2) {
                    result = ((this.heightMode == 0) ? offset.z : coordinate.z) + this.computeDistance(offset.x, offset.y, offset.zone, offset.designator);
                    break;
                }
                result = 0.0;
                break;
            }
            case 2: {
                result = ((this.heightMode == 0) ? offset.z : coordinate.z) + this.computeHeightPoint(coordinate.x, coordinate.y, offset.zone, offset.designator).height;
                break;
            }
            default: {
                result = 0.0;
                break;
            }
        }
        return result;
    }
    
    /**
     * Called by computeReverse only when outputZ is NaN, and its result becomes inputPoint.z. It
     * must run before the applyDistance and applyHeight checks in that method, because it sets
     * both flags. The NaN guards read the field outputH, which computeReverse passes in as the
     * same value.
     */
    public synchronized double computeHeightCorrection(final double outputX, final double outputY, final double outputH, final int status, final String statusFlag) {
        double result = 0.0;
        // For heightMode 0 with calcMode 1, for example an outputH of 120 with a computeWithHeight
        // height of 45 gives 75. Here status and statusFlag are passed as zone and designator.
        if (this.heightMode == 0 && this.calcMode == 1) {
            this.applyDistance = false;
            this.applyHeight = false;
            if (!Double.isNaN(this.outputH)) {
                result = outputH - this.computeWithHeight(outputX, outputY, status, statusFlag).height;
            }
            return result;
        }
        // With heightMode 1, calcMode 2 and no shift parameters, z is 0; every remaining mode
        // subtracts the geoid offset at outputX and outputY from outputH.
        if (this.heightMode == 1 && this.calcMode == 2 && this.noShift) {
            this.applyDistance = true;
            this.applyHeight = true;
            result = 0.0;
        }
        else {
            this.applyDistance = true;
            this.applyHeight = true;
            if (!Double.isNaN(this.outputH)) {
                result = outputH - this.geodeticCalculator.calculateOffset(this.outputX, this.outputY);
            }
        }
        return result;
    }
    
    /**
     * Forward conversion turns inputX, inputY, inputZ and the height held in outputH into WGS 84
     * values. Input outside minEasting..maxEasting or minNorthing..maxNorthing, status -3, or flag
     * "-" is rejected with zero output.
     */
    public synchronized void computeForward() {
        // A zone of -3 or a designator of "-" means setInput already found the requested zone or
        // designator outside the system's range.
        if (this.isWithinBounds(this.inputX, this.inputY) && this.inputStatus != -3 && !this.inputFlag.equals("-")) {
            this.invalid = false;
            // The incoming outputH becomes the point's height, which solveInverse and
            // computeHeight rely on.
            this.inputPoint = new Coordinate(this.inputX, this.inputY, this.inputZ, this.outputH, this.inputStatus, this.inputFlag);
            if (this.hasZoneRange()) {
                // A zone of -1 asks resolveZoneStatus for one; the default hook returns -1
                // unchanged, so the split-zone check below rejects such points.
                this.inputPoint.zone = ((this.inputStatus == -1) ? this.resolveZoneStatus(this.inputX, this.inputY, this.inputStatus) : this.inputStatus);
                if (this.hasSplitZone()) {
                    final int pointZone = this.inputPoint.zone;
                    // The early return skips the copy-back at the end, so outputH and inputZ keep
                    // their incoming values.
                    if (pointZone == -1 || pointZone == -3 || pointZone == -2) {
                        this.invalid = true;
                        this.outputX = 0.0;
                        this.outputY = 0.0;
                        this.outputZ = 0.0;
                        this.status = pointZone;
                        this.statusFlag = this.inputPoint.designator;
                        return;
                    }
                }
            }
            if (this.hasDesignator()) {
                // The resolved designator is written back into inputFlag too, so later steps and
                // the next run see it.
                this.inputPoint.designator = (this.inputFlag = (this.inputFlag.equals("X") ?
						this.computeZoneDesignator(this.inputX, this.inputY, this.inputFlag) : this.inputFlag));
                // Systems with several designators cannot convert without a concrete letter, so
                // "X", "-" and "NA" are rejected here.
                if (this.hasMultiLetterDesignator() && (this.inputPoint.designator.equals("X") || this.inputPoint.designator.equals("-") || this.inputPoint.designator.equals("NA"))) {
                    this.invalid = true;
                    this.outputX = 0.0;
                    this.outputY = 0.0;
                    this.outputZ = 0.0;
                    this.status = this.inputPoint.zone;
                    this.statusFlag = this.inputPoint.designator;
                    return;
                }
            }
            // solveInverse leaves every component it did not solve as NaN, so only the solved ones
            // replace the point's values.
            final Coordinate solveInverse = this.solveInverse(this.inputPoint.x, this.inputPoint.y, this.inputPoint.z, this.inputPoint.height, this.inputPoint.zone, this.inputPoint.designator);
            if (!Double.isNaN(solveInverse.x)) {
                this.inputPoint.x = solveInverse.x;
            }
            if (!Double.isNaN(solveInverse.y)) {
                this.inputPoint.y = solveInverse.y;
            }
            if (!Double.isNaN(solveInverse.z)) {
                this.inputPoint.z = solveInverse.z;
            }
            this.outputPoint = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, this.inputPoint, this.inputPoint.zone, this.inputPoint.designator);
            // The offset is found at the WGS 84 result by iterateOffset and subtracted;
            // computeReverse adds the corresponding correction before its own transform.
            if (this.correctionType == 1) {
                this.offset = this.iterateOffset(this.outputPoint.x, this.outputPoint.y, this.outputPoint.zone, this.outputPoint.designator);
                this.outputPoint.x -= this.offset.x;
                this.outputPoint.y -= this.offset.y;
            }
            if (this.hasZoneRange()) {
                // Only a zone that was still -1 on input is asked of resolveStatus; a fixed zone
                // is carried over.
                this.outputPoint.zone = ((this.inputPoint.zone == -1) ? this.resolveStatus(this.outputPoint.x, this.outputPoint.y, this.inputPoint.zone) : this.inputPoint.zone);
            }
            if (this.hasDesignator()) {
                this.outputPoint.designator = (this.inputPoint.designator.equals("X") ? this.getZoneDesignator(this.outputPoint.x, this.outputPoint.y, this.inputPoint.designator) : this.inputPoint.designator);
            }
            // Height is derived only when the transform left it NaN.
            if (Double.isNaN(this.outputPoint.height)) {
                this.outputPoint.height = this.computeHeight(this.inputPoint, this.outputPoint);
            }
        }
        else {
            this.invalid = true;
            // Rejected points get zero output; zone -2 and designator "NA" are kept so that "not
            // applicable" stays distinct from "rejected" (-3 and "-").
            this.outputPoint.set(0.0, 0.0, 0.0, 0.0, (this.inputStatus == -2) ? -2 : -3, this.inputFlag.equals("NA") ? "NA" : "-");
        }
        // A missing input z is filled from inputPoint.z, which solveInverse may have solved.
        if (Double.isNaN(this.inputZ)) {
            this.inputZ = this.inputPoint.z;
        }
        // Publishes the result; status and statusFlag come from the output point, replacing what
        // setInput wrote.
        this.outputX = this.outputPoint.x;
        this.outputY = this.outputPoint.y;
	    this.outputZ = this.outputPoint.z;
        this.outputH = this.outputPoint.height;
        this.status = this.outputPoint.zone;
	    this.statusFlag = this.outputPoint.designator;
    }
    
    /**
     * inOut 1 treats x, y and z as WGS 84 values and runs computeReverse; any other value treats
     * them as coordinateSystem values and runs computeForward. Zone and designator are classified
     * first, because both compute methods read inputStatus and inputFlag.
     */
    public synchronized void setInput(final int inOut, final int zone, final double x, final double y, final double z, final double height, final int state, final String designator) {
        this.zone = zone;
        this.updateNoShift(inOut, zone, x, y, state, designator);
        // A system without designators forces "NA", and a system with exactly one letter forces
        // that letter. Otherwise "X" means resolve from the coordinates, a letter found in the
        // system's designators string is kept, and anything else becomes "-" so the run is
        // rejected.
        if (this.coordinateSystem.designators.equals("NA")) {
            this.inputFlag = "NA";
            this.statusFlag = "NA";
        }
        else if (this.coordinateSystem.designators.length() == 1) {
            this.statusFlag = this.coordinateSystem.designators;
            this.inputFlag = this.coordinateSystem.designators;
        }
        else if (designator.equals("X")) {
            this.inputFlag = "X";
            this.statusFlag = "X";
        }
        else if (this.coordinateSystem.designators.contains(designator)) {
            this.inputFlag = designator;
            this.statusFlag = "X";
        }
        else {
            this.inputFlag = "-";
            this.statusFlag = "-";
        }
        // Example with minZone 1 and maxZone 60: state 33 gives inputStatus 33, state -1 stays -1,
        // and state 61 gives -3. A single-zone system always uses its one zone, and -2 on either
        // bound means there are no zones.
        if (this.coordinateSystem.minZone == -2 || this.coordinateSystem.maxZone == -2) {
            this.inputStatus = -2;
            this.status = -2;
        }
        else if (this.coordinateSystem.minZone == this.coordinateSystem.maxZone) {
            this.inputStatus = this.coordinateSystem.minZone;
            this.status = this.coordinateSystem.minZone;
        }
        else if (state == -1) {
            this.inputStatus = -1;
            this.status = -1;
        }
        else if (state >= this.coordinateSystem.minZone && state <= this.coordinateSystem.maxZone) {
            this.inputStatus = state;
            this.status = -1;
        }
        else {
            this.inputStatus = -3;
            this.status = -3;
        }
        if (inOut == 1) {
            this.outputX = x;
            this.outputY = y;
            this.outputZ = z;
            this.outputH = height;
            this.computeReverse();
        }
        else {
            this.inputX = x;
            this.inputY = y;
            this.inputZ = z;
            this.outputH = height;
            this.computeForward();
        }
    }
    
    /**
     * Used as the acceptance test for reverse runs: x is checked against the latitude bounds and y
     * against the longitude bounds, both inclusive.
     */
    public synchronized boolean isWithinZone(final double x, final double y, final int zone) {
        return !(x < this.coordinateSystem.minLatitude) && !(x > this.coordinateSystem.maxLatitude) && !(y < this.coordinateSystem.minLongitude) && !(y > this.coordinateSystem.maxLongitude);
    }
    
    /**
     * Default hook that keeps the given zone, so -1 stays unresolved unless a subclass overrides
     * it.
     */
    public synchronized int resolveStatus(final double x, final double y, final int status) {
        return status;
    }
    
    public synchronized int resolveZoneStatus(final double x, final double y, final int status) {
        return status;
    }
    
    /**
     * Default hook that keeps the given designator, so "X" stays unresolved unless a subclass
     * overrides it.
     */
    public synchronized String getZoneDesignator(final double x, final double y, final String status) {
        return status;
    }
    
    public synchronized String computeZoneDesignator(final double x, final double y, final String status) {
        return status;
    }
    
    /**
     * Acceptance test for forward runs; easting and northing bounds are inclusive.
     */
    public synchronized boolean isWithinBounds(final double x, final double y) {
        return !(x < this.coordinateSystem.minEasting) && !(x > this.coordinateSystem.maxEasting) && !(y < this.coordinateSystem.minNorthing) && !(y > this.coordinateSystem.maxNorthing);
    }
    
    public synchronized void computeReverse() {
        if (this.isWithinZone(this.outputX, this.outputY, this.inputStatus) && this.inputStatus != -3 && !this.inputFlag.equals("-")) {
            this.invalid = false;
            // The WGS 84 values in outputX, outputY and outputZ, plus outputH as height, form the
            // working point.
            this.inputPoint = new Coordinate(this.outputX, this.outputY, this.outputZ, this.outputH, this.inputStatus, this.inputFlag);
            if (this.hasZoneRange()) {
                this.inputPoint.zone = ((this.inputStatus == -1) ? this.resolveStatus(this.outputX, this.outputY, this.inputStatus) : this.inputStatus);
            }
            if (this.hasDesignator()) {
                this.inputPoint.designator = (this.inputFlag.equals("X") ? this.getZoneDesignator(this.outputX, this.outputY, this.inputFlag) : this.inputFlag);
            }
            // A missing z is derived from outputH; this call also sets applyDistance and
            // applyHeight for the steps below.
            if (Double.isNaN(this.outputZ)) {
                this.inputPoint.z = this.computeHeightCorrection(this.outputX, this.outputY, this.outputH, this.inputStatus, this.inputFlag);
            }
            if (this.correctionType == 1) {
                // The offset is added here, mirroring the subtraction in computeForward.
                this.correction = this.computeOffset(this.inputPoint.x, this.inputPoint.y, this.inputPoint.zone, this.inputPoint.designator);
                this.inputPoint.x += this.correction.x;
                this.inputPoint.y += this.correction.y;
            }
            // The point passed in carries no zone or designator, so the next three lines restore
            // height, zone and designator from inputPoint.
            this.outputPoint = CoordinateTransform.transform(CoordinateConverter.wgs84Datum, this.coordinateSystem, new Coordinate(this.inputPoint.x, this.inputPoint.y, this.inputPoint.z, this.inputPoint.height), this.inputPoint.zone, this.inputPoint.designator);
            this.outputPoint.height = this.inputPoint.height;
            this.outputPoint.zone = this.inputPoint.zone;
            this.outputPoint.designator = this.inputPoint.designator;
            if (this.applyHeight) {
                this.outputPoint.z = this.extractY(this.outputPoint);
            }
            // Both conditions can hold at once; the two offsets are then summed by add, otherwise
            // the later one replaces the earlier. If neither holds, offset keeps its value from
            // the constructor or an earlier run. computeWithHeight is evaluated at the WGS 84
            // position, computeHeightPoint at the transformed one.
            if (this.correctionType == 2 || this.calcMode == 1) {
                this.offset = this.computeWithHeight(this.outputX, this.outputY, this.outputPoint.zone, this.outputPoint.designator);
            }
            if (this.correctionType == 3 || this.calcMode == 2) {
                final Coordinate heightPoint = this.computeHeightPoint(this.outputPoint.x, this.outputPoint.y, this.outputPoint.zone, this.outputPoint.designator);
                if (this.correctionType == 2 || this.calcMode == 1) {
                    this.offset.add(heightPoint);
                }
                else {
                    this.offset = heightPoint;
                }
            }
            if (this.applyDistance) {
                this.inputPoint.z = this.computeDelta(this.outputPoint, this.offset);
            }
            // For a NaN height, heightMode decides the base: for example heightMode 0 with outputZ
            // 10 and an offset height of 35 gives 45. Any other heightMode leaves the height NaN.
            this.outputPoint.x += this.offset.x;
            this.outputPoint.y += this.offset.y;
            if (Double.isNaN(this.outputPoint.height)) {
                if (this.heightMode == 0) {
                    this.outputPoint.height = this.outputZ + this.offset.height;
                }
                else if (this.heightMode == 1) {
                    this.outputPoint.height = this.outputPoint.z + this.offset.height;
                }
                else if (this.heightMode == 2) {
                    this.outputPoint.height = this.offset.height;
                }
            }
            // A zone that stays -1 after resolveZoneStatus becomes -3; with the default hook every
            // -1 ends as -3.
            if (this.hasZoneRange() && this.outputPoint.zone == -1) {
                this.outputPoint.zone = this.resolveZoneStatus(this.outputPoint.x, this.outputPoint.y, -1);
                if (this.outputPoint.zone == -1) {
                    this.outputPoint.zone = -3;
                }
            }
            // Likewise a designator that stays "X" after computeZoneDesignator becomes "-".
            if (this.hasDesignator() && this.outputPoint.designator.equals("X")) {
                this.outputPoint.designator = this.computeZoneDesignator(this.outputPoint.x, this.outputPoint.y, "X");
                if (this.outputPoint.designator.equals("X")) {
                    this.outputPoint.designator = "-";
                }
            }
        }
        else {
            this.invalid = true;
            // Rejected points follow the same zero-output rule as in computeForward.
            this.outputPoint.set(0.0, 0.0, 0.0, 0.0, (this.inputStatus == -2) ? -2 : -3, this.inputFlag.equals("NA") ? "NA" : "-");
        }
        // A missing output z is filled with the height solved earlier in this run.
        if (Double.isNaN(this.outputZ)) {
            this.outputZ = this.inputPoint.z;
        }
        // Publishes the coordinateSystem result into the input fields; outputX, outputY and
        // outputZ keep the WGS 84 values that were passed in.
        this.status = this.outputPoint.zone;
        this.statusFlag = this.outputPoint.designator;
        this.inputX = this.outputPoint.x;
        this.inputY = this.outputPoint.y;
        this.inputZ = this.outputPoint.z;
        this.outputH = this.outputPoint.height;
    }
    
    /**
     * Depends only on x and y; zone and designator are accepted so that subclasses can use them.
     */
    public synchronized double computeDistance(final double x, final double y, final int zone, final String designator) {
        return this.geodeticCalculator.calculateOffset(x, y);
    }
    
    /**
     * Default hook with zero height shift, so computeHeightPoint yields height 0 unless a subclass
     * overrides it.
     */
    public synchronized double computeHeightShift(final double x, final double y, final int zone, final String designator) {
        return 0.0;
    }
    
    /**
     * Default hook returning a fresh Coordinate from its no-argument constructor; correctionType 1
     * paths add or subtract its x and y.
     */
    public synchronized Coordinate computeOffset(final double x, final double y, final int zone, final String designator) {
        return new Coordinate();
    }
    
    // Iteratively solves the input position and height for the active correction and height modes.
    public Coordinate solveInverse(final double x, final double y, final double z, final double height, final int zone, final String designator) {
        Coordinate coordinate;
        synchronized (this) {
            // Starts all NaN, so callers can tell which components this call actually solved.
            coordinate = new Coordinate(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
            if (this.correctionType == 0 && this.calcMode == 1 && this.heightMode == 0) {
                if (Double.isNaN(z)) {
                    // With no shift parameters one round trip is enough: subtract the separation
                    // at the WGS 84 position, then transform back to read z.
                    if (this.noShift) {
                        final Coordinate geographic = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, new Coordinate(x, y, height), zone, designator);
                        geographic.z = height - this.computeDistance(geographic.x, geographic.y, geographic.zone, geographic.designator);
                        coordinate.z = CoordinateTransform.transform(CoordinateConverter.wgs84Datum, this.coordinateSystem, geographic, zone, designator).z;
                    }
                    else {
                        Coordinate geographic = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, new Coordinate(x, y, height), zone, designator);
                        double computeDistance = this.computeDistance(geographic.x, geographic.y, geographic.zone, geographic.designator);
                        coordinate.z = CoordinateTransform.transform(CoordinateConverter.wgs84Datum, this.coordinateSystem, new Coordinate(geographic.x, geographic.y, geographic.z + computeDistance), zone, designator).z;
                        double solvedHeight = height;
                        int iteration = 0;
                        // Fixed-point loop on the target height: it adds the residual, for example
                        // height 100 with a first transformed height plus distance of 130 moves
                        // solvedHeight to 70. It stops below 1e-10 or after 10 passes.
                        while (Math.abs(height - (geographic.z + computeDistance)) > 1.0E-10 && iteration < 10) {
                            solvedHeight += height - (geographic.z + computeDistance);
                            geographic = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, new Coordinate(x, y, solvedHeight), zone, designator);
                            computeDistance = this.computeDistance(geographic.x, geographic.y, geographic.zone, geographic.designator);
                            ++iteration;
                        }
                        coordinate.z = solvedHeight;
                    }
                }
            }
            else if (this.correctionType == 0 && this.calcMode == 1 && this.heightMode == 2) {
                // nothing to solve in this mode
            }
            else if (this.correctionType == 0 && this.calcMode == 2 && this.heightMode == 1) {
                // heightMode 1 with calcMode 2 needs no iteration: z is the height minus
                // computeHeightPoint's height at the given position.
                if (Double.isNaN(z)) {
                    coordinate.z = height - this.computeHeightPoint(x, y, zone, designator).height;
                }
            }
            else if (this.correctionType == 3 && this.calcMode == 1 && this.heightMode == 0) {
                Coordinate shift = this.computeHeightPoint(x, y, zone, designator);
                double gridX = x;
                double gridY = y;
                int iteration = 0;
                // Searches for the grid point whose shifted value lands on (x, y): for example x
                // 1000 with shift 2 tries 998 and then re-evaluates the shift there. It runs at
                // most 10 passes with a tolerance of 1e-10.
                while ((Math.abs(shift.x + gridX - x) > 1.0E-10 || Math.abs(shift.y + gridY - y) > 1.0E-10) && iteration < 10) {
                    gridX = x - shift.x;
                    gridY = y - shift.y;
                    shift = this.computeHeightPoint(gridX, gridY, zone, designator);
                    ++iteration;
                }
                coordinate.x = gridX;
                coordinate.y = gridY;
                // The height is then solved at the grid point with the same residual loop as the
                // first branch.
                if (Double.isNaN(z)) {
                    Coordinate geographic = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, new Coordinate(gridX, gridY, height), zone, designator);
                    double distance = this.computeDistance(geographic.x, geographic.y, geographic.zone, geographic.designator);
                    double solvedHeight = height;
                    int heightIteration = 0;
                    while (Math.abs(height - (geographic.z + distance)) > 1.0E-10 && heightIteration < 10) {
                        solvedHeight += height - (geographic.z + distance);
                        geographic = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, new Coordinate(gridX, gridY, solvedHeight), zone, designator);
                        distance = this.computeDistance(geographic.x, geographic.y, geographic.zone, geographic.designator);
                        ++heightIteration;
                    }
                    coordinate.z = solvedHeight;
                }
            }
            else if (this.correctionType == 1 && this.calcMode == 1 && this.heightMode == 0) {
                if (Double.isNaN(z)) {
                    Coordinate geographic = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, new Coordinate(x, y, height), zone, designator);
                    // Like the first branch, but the separation is sampled at the WGS 84 position
                    // minus the iterated offset, and that offset is refreshed on each pass.
                    final Coordinate shift = this.iterateOffset(geographic.x, geographic.y, zone, designator);
                    double distance = this.computeDistance(geographic.x - shift.x, geographic.y - shift.y, zone, designator);
                    double solvedHeight = height;
                    int iteration = 0;
                    while (Math.abs(height - (geographic.z + distance)) > 1.0E-10 && iteration < 10) {
                        solvedHeight += height - (geographic.z + distance);
                        geographic = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, new Coordinate(x, y, solvedHeight), zone, designator);
                        final Coordinate nextShift = this.iterateOffset(geographic.x, geographic.y, zone, designator);
                        distance = this.computeDistance(geographic.x - nextShift.x, geographic.y - nextShift.y, zone, designator);
                        ++iteration;
                    }
                    coordinate.z = solvedHeight;
                }
            }
            else if (this.correctionType != 2 || this.calcMode != 1 || this.heightMode != 2) {
                // The enclosing test excludes only correctionType 2 with calcMode 1 and heightMode
                // 2; any combination not matched below leaves the result all NaN.
                if (this.correctionType == 3 && this.calcMode == 2 && this.heightMode == 1) {
                    Coordinate shift = this.computeHeightPoint(x, y, zone, designator);
                    double gridX = x;
                    double gridY = y;
                    int iteration = 0;
                    while ((Math.abs(x - (shift.x + gridX)) > 1.0E-10 || Math.abs(y - (shift.y + gridY)) > 1.0E-10) && iteration < 10) {
                        gridX = x - shift.x;
                        gridY = y - shift.y;
                        shift = this.computeHeightPoint(gridX, gridY, zone, designator);
                        ++iteration;
                    }
                    coordinate.x = gridX;
                    coordinate.y = gridY;
                    if (Double.isNaN(z)) {
                        // Uses the shift from the last grid pass, so its height belongs to the
                        // solved grid point.
                        coordinate.z = height - shift.height;
                    }
                }
                else if (this.correctionType == 3 && this.calcMode == 1 && this.heightMode == 1) {
                    // The search starts from the zero-valued createEmptyPoint, so the first pass
                    // always tries the original x and y.
                    Coordinate computeHeightPoint = this.createEmptyPoint(x, y, zone, designator);
                    double gridX = x;
                    double gridY = y;
                    int iteration = 0;
                    while ((Math.abs(x - (computeHeightPoint.x + gridX)) > 1.0E-10 || Math.abs(y - (computeHeightPoint.y + gridY)) > 1.0E-10) && iteration < 10) {
                        gridX = x - computeHeightPoint.x;
                        gridY = y - computeHeightPoint.y;
                        computeHeightPoint = this.computeHeightPoint(gridX, gridY, zone, designator);
                        ++iteration;
                    }
                    coordinate.x = gridX;
                    coordinate.y = gridY;
                    if (Double.isNaN(z)) {
                        final Coordinate geographic = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, new Coordinate(coordinate.x, coordinate.y, height), zone, designator);
                        double solvedHeight = height - this.computeWithHeight(geographic.x, geographic.y, geographic.zone, geographic.designator).height;
                        Coordinate solvedGeographic = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, new Coordinate(coordinate.x, coordinate.y, solvedHeight), zone, designator);
                        Coordinate heightShift = this.computeWithHeight(solvedGeographic.x, solvedGeographic.y, solvedGeographic.zone, solvedGeographic.designator);
                        int heightIteration = 0;
                        // Repeats height minus the computeWithHeight height at the latest solved
                        // position until the two sum to the target height.
                        while (Math.abs(height - (heightShift.height + solvedHeight)) > 1.0E-10 && heightIteration < 10) {
                            solvedHeight = height - heightShift.height;
                            solvedGeographic = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, new Coordinate(coordinate.x, coordinate.y, solvedHeight), zone, designator);
                            heightShift = this.computeWithHeight(solvedGeographic.x, solvedGeographic.y, solvedGeographic.zone, solvedGeographic.designator);
                            ++heightIteration;
                        }
                        coordinate.z = solvedHeight;
                    }
                }
            }
        }
        return coordinate;
    }
    
    /**
     * Finds the offset for which shiftedX plus offset equals x, and returns the offset at that
     * point. With a constant offset c, shiftedX is x minus c and the loop does not run. Otherwise
     * it stops after 10 passes or once both residuals fall below 1e-10.
     */
    public synchronized Coordinate iterateOffset(final double x, final double y, final int zone, final String designator) {
        Coordinate coordinate = this.computeOffset(x, y, zone, designator);
        double shiftedX = x - coordinate.x;
        double shiftedY = y - coordinate.y;
        Coordinate coordinate2 = this.computeOffset(shiftedX, shiftedY, zone, designator);
        int iteration = 0;
        while ((Math.abs(x - (coordinate2.x + shiftedX)) > 1.0E-10 || Math.abs(y - (shiftedY + coordinate2.y)) > 1.0E-10) && iteration < 10) {
            shiftedX = x - coordinate2.x;
            shiftedY = y - coordinate2.y;
            coordinate2 = this.computeOffset(shiftedX, shiftedY, zone, designator);
            ++iteration;
        }
        return coordinate2;
    }
    
    /**
     * Adds computeDistance to the base point's height, so by default the result's height is the
     * geoid offset at x and y.
     */
    public synchronized Coordinate computeWithHeight(final double x, final double y, final int zone, final String designator) {
        final Coordinate basePoint = this.createBasePoint(x, y, zone, designator);
        basePoint.height += this.computeDistance(x, y, zone, designator);
        return basePoint;
    }
    
    /**
     * Takes the height from computeHeightShift and x and y from createEmptyPoint; with the default
     * hooks every component is zero.
     */
    public synchronized Coordinate computeHeightPoint(final double x, final double y, final int zone, final String designator) {
        final Coordinate emptyPoint = this.createEmptyPoint(x, y, zone, designator);
        emptyPoint.height = this.computeHeightShift(x, y, zone, designator);
        return emptyPoint;
    }
    
    /**
     * Default hook returning a zero-valued point that keeps zone and designator.
     */
    public synchronized Coordinate createBasePoint(final double x, final double y, final int zone, final String designator) {
        return new Coordinate(0.0, 0.0, 0.0, 0.0, zone, designator);
    }
    
    /**
     * Default hook returning a zero-valued point that keeps zone and designator; the default
     * shifts therefore leave positions unchanged.
     */
    public synchronized Coordinate createEmptyPoint(final double x, final double y, final int zone, final String designator) {
        return new Coordinate(0.0, 0.0, 0.0, 0.0, zone, designator);
    }
    
    public boolean hasZoneRange() {
        // True unless both bounds are -2, so a system with only one bound set still counts as
        // having zones.
        return this.coordinateSystem.minZone != -2 || this.coordinateSystem.maxZone != -2;
    }
    
    public boolean isInvalid() {
        return this.invalid;
    }
    
    public boolean hasMultiLetterDesignator() {
        // True for systems whose designators string is neither "NA" nor a single letter.
        return this.coordinateSystem.designators != "NA" && this.coordinateSystem.designators.length() != 1;
    }
    
    public boolean hasSplitZone() {
        // True only when both bounds are set and differ; only then must each point resolve to a
        // concrete zone.
        return this.coordinateSystem.minZone != -2 && this.coordinateSystem.maxZone != -2 && this.coordinateSystem.minZone != this.coordinateSystem.maxZone;
    }
    
    /**
     * Scales by 10^digits, rounds with Math.round and scales back: outputZ 12.3456 with digits 2
     * gives 1234.56, then 1235, then 12.35. Ties round toward positive infinity, so -0.125 with
     * digits 2 gives -0.12.
     */
    public double getRoundedOutputZ(final int digits) {
        final double rounded = Math.round(this.outputZ * Math.pow(10.0, digits));
        final double scale = Math.pow(10.0, digits);
        return rounded / scale;
    }
    
    /**
     * Same rounding as getRoundedOutputZ, applied to outputH.
     */
    public double getRoundedOutputH(final int digits) {
        final double rounded = Math.round(this.outputH * Math.pow(10.0, digits));
        final double scale = Math.pow(10.0, digits);
        return rounded / scale;
    }
    
    /**
     * Same rounding, applied to outputY.
     */
    public double getRoundedOutputY(final int digits) {
        final double rounded = Math.round(this.outputY * Math.pow(10.0, digits));
        final double scale = Math.pow(10.0, digits);
        return rounded / scale;
    }
    
    public String getStatusFlag() {
        return this.statusFlag;
    }
    
    /**
     * Same rounding, applied to outputX.
     */
    public double getRoundedOutputX(final int digits) {
        final double rounded = Math.round(this.outputX * Math.pow(10.0, digits));
        final double scale = Math.pow(10.0, digits);
        return rounded / scale;
    }
    
    /**
     * Same rounding, applied to inputX, which holds the coordinateSystem result after a reverse
     * run.
     */
    public double getRoundedInputX(final int digits) {
        final double rounded = Math.round(this.inputX * Math.pow(10.0, digits));
        final double scale = Math.pow(10.0, digits);
        return rounded / scale;
    }
    
    /**
     * Same rounding, applied to inputY.
     */
    public double getRoundedInputY(final int digits) {
        final double rounded = Math.round(this.inputY * Math.pow(10.0, digits));
        final double scale = Math.pow(10.0, digits);
        return rounded / scale;
    }
    
    /**
     * Same rounding, applied to inputZ.
     */
    public double getRoundedInputZ(final int digits) {
        final double rounded = Math.round(this.inputZ * Math.pow(10.0, digits));
        final double scale = Math.pow(10.0, digits);
        return rounded / scale;
    }
    
    public int getStatus() {
        return this.status;
    }
    
    public boolean hasDesignator() {
        // False only for the "NA" marker, which makes every designator step in both directions
        // skip.
        return !this.coordinateSystem.designators.equals("NA");
    }
}

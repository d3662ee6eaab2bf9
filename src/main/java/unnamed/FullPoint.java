/*
 * Holds one point in two forms at once, phi/lambda/alt and gx/gy/gz, plus zone, hemisphere text
 * and datum, and keeps the two in step through a CoordinateConverter chosen by the integer code
 * prefags. Setting a point runs setCoordinates, then setPrefags, then createConverter. After that,
 * computeGeodetic or computeGeocentric passes one side to the converter, and syncFromConverter
 * copies the converted values back into the fields. fromTo records which side was given, so
 * updateConversion can recompute after the code changes. The class is Parcelable and rebuilds its
 * converter when read back. It also formats the stored values as strings.
 */
package unnamed;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class FullPoint implements Cloneable, Parcelable
{
    /**
     * Becomes true in setPrefags once a converter exists; it is parcelled but not carried over by
     * the copy constructor.
     */
    public boolean initialized = false;
    /**
     * Also the code that createConverter maps to DefaultConverter.
     */
    public int prefags = 32600;
    /**
     * The value 2 means gx/gy/gz were the input; any other value means phi/lambda/alt were.
     */
    public int fromTo = 1;

    public String name = "";
    public String utmNs = "NA";

    public double phi    = 0.0;      // Latitude
    public double lambda = 0.0;      // Longitude
    public double alt    = 0d;       // Altitude

    /**
     * Starts as NaN; syncFromConverter keeps a non-NaN height only when the converter reports an
     * invalid result.
     */
    public double height = Double.NaN;

    public double gx   = 0.0;
    public double gy   = 0.0;
    public double gz   = 0.0;

    /**
     * The values -2 (initial) and -1 make getZoneText return an empty string.
     */
    public int zone = -2;
    public ProjectionParams datum;

    public boolean outOfBounds = false;

    /**
     * The values -1 and "X" are what the short constructor, setGeodeticDefault and the field
     * defaults pass when no zone or hemisphere is forced.
     */
    public int forcedZone = -1;
    public String forcedNs = "X";

    public DmsConverter format = new DmsConverter();

    /**
     * Stays null until createConverter runs; the has* queries guard against null, but
     * computeGeodetic and computeGeocentric dereference it directly.
     */
    public CoordinateConverter converter;

    /**
     * The result of super.clone() is discarded; the returned copy comes from the copy constructor,
     * so it shares converter, format and datum with this point and has initialized false. Because
     * the class implements Cloneable, the null branch is not reached in practice.
     */
    public FullPoint clone()
    {
        try {
            super.clone();
            return new FullPoint(this);
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }

    // picks the converter implementation for the current prefags code
    public final synchronized void createConverter()
    {
        switch (prefags) {
            case 3003:     converter = new Crs3003Converter(); break;
            case 3004:     converter = new Crs3004Converter(); break;
            case 23781:    converter = new Crs23781Converter(); break;
            case 5456:     converter = new Crs5456Converter(); break;
            case 3114:     converter = new Crs3114Converter(); break;
            case 22391:    converter = new CarthageCrs(); break;
            case 22392:    converter = new Crs22392Converter(); break;
            case 2088:     converter = new Crs2088Converter(); break;
            case 2056:     converter = new Crs2056Converter(); break;
            case 27700:    converter = new Crs27700Converter(); break;
            case 22780:    converter = new Crs22780Converter(); break;
            case 23035:    converter = new Crs23035Converter(); break;
            case 23030:    converter = new Crs23030Converter(); break;
            case 23031:    converter = new Crs23031Converter(); break;
            case 5634:     converter = new RegCanProjection(); break;
            case 3763:     converter = new Crs3763Converter(); break;
            case 20248:    converter = new Crs20248Converter(); break;
            case 20348:    converter = new Crs20348Converter(); break;
            case 22300:    converter = new Crs22300Converter(); break;
            case 2100:     converter = new Hgrs87Crs();  break;
            case 2201:     converter = new RegvenZone18To20Projection(); break;
            case 3059:     converter = new Lks92Projection(); break;
            case 3765:     converter = new Crs3765Converter(); break;
            case 5875:     converter = new SadUtmProjection(); break;
            case 3950:     converter = new Crs3950Converter(); break;
            case 23029:    converter = new Crs23029Converter(); break;
            case 3116:     converter = new Crs3116Converter(); break;
            case 2932:     converter = new Crs2932Converter(); break;
            case 2169:     converter = new Crs2169Converter(); break;

            case 23782:    converter = new Ch1903Projection(); break;

            case 2939:    converter = new Crs2939Converter(); break;
            case 3346:    converter = new Crs3346Converter(); break;
            case 3350:    converter = new Crs3350Converter(); break;
            case 3046:    converter = new Crs3046Converter(); break;

            case 3844:    converter = new GridShiftTransform(); break;

            case 3944:    converter = new Rgf93Cc44Projection(); break; // RGF93
            case 3947:    converter = new Crs3947Converter(); break;
            case 3945:    converter = new Crs3945Converter(); break;
            case 2935:    converter = new Crs2935Converter(); break;
            case 3942:    converter = new Rgf93CcProjection(); break;
            case 3948:    converter = new Crs3948Converter(); break;
            case 3949:    converter = new Crs3949Converter(); break;
            case 3946:    converter = new Crs3946Converter(); break;
            case 3943:    converter = new ProjectionSetup(); break;

            case 22991:    converter = new Crs22991Converter(); break;
            case 22992:    converter = new Crs22992Converter(); break;
            case 22993:    converter = new Crs22993Converter(); break;
            case 22994:    converter = new Crs22994Converter(); break;
            case 210001:   converter = new GeoidGridTransform(); break;
            case 210002:   converter = new Hgrs87hk(); break;
            case 3106:     converter = new Crs3106Converter(); break;
            case 5367:     converter = new Crs5367Converter(); break;
            case 24378:    converter = new Crs24378Converter(); break;
            case 24381:    converter = new Crs24381Converter(); break;
            case 24379:    converter = new Crs24379Converter(); break;
            case 24380:    converter = new Crs24380Converter(); break;
            case 24383:    converter = new Crs24383Converter(); break;

            case 28992:    converter = new Crs28992Converter(); break;
            case 7300:     converter = new Crs7300Converter(); break;
            case 7392:     converter = new KosovaProjection(); break;
            case 6760:     converter = new Htrs07DatumSystem(); break;

            case 230291:    converter = new Crs230291Converter(); break; //ED50
            case 230301:    converter = new Ed50Utm30NwProjection(); break; //ED50
            case 230311:    converter = new Crs230311Converter(); break; // ED50

            // The initial prefags value lands here, so a point that never had its code changed
            // still gets a converter.
            case 32600:    converter = new DefaultConverter(); break;

            case 2024801:    converter = new AustraliaSaCoordinateSystem(); break;
            case 2024802:    converter = new Crs2024802Converter(); break;
            case 2024803:    converter = new Crs2024803Converter(); break;
            case 2024804:    converter = new Crs2024804Converter(); break;

            case 300401:
                converter = new Crs300401Converter();
                break;

            case 3115:
                converter = new MagnaSirgasWestCrs();
                break;
            case 3117:
                converter = new Crs3117Converter();
                break;
            case 3118:
                converter = new MagnaSirgasEastCrs();
                break;
            case 676001:
                converter = new Crs676001Converter();
                break;
            case 26331:
                converter = new Crs26331Converter();
                break;
            case 5457:
                converter = new Crs5457Converter();
                break;
            case 29702:
                converter = new Crs29702Converter();
                break;
            case 29738:
                converter = new Crs29738Converter();
                break;
            case 29188:
                converter = new Crs29188Converter();
                break;
            case 30729:
                converter = new Crs30729Converter();
                break;
            case 31275:
                converter = new Crs31275Converter();
                break;
            case 31276:
                converter = new Crs31276Converter();
                break;
            case 31277:
                converter = new Crs31277Converter();
                break;
            case 6372:
                converter = new Crs6372Converter();
                break;
            case 2206:
                converter = new ProjectedCoordinateSystem();
                break;
            case 31965:
                converter = new Crs31965Converter();
                break;
            case 39420:
                converter = new ProjectionCgcs2000Zone();
                break;
            case 26393:
                converter = new Crs26393Converter();
                break;
            case 26392:
                converter = new Crs26392Converter();
                break;
            case 26391:
                converter = new MinnaCrs();
                break;

            case 263931:
                converter = new Crs263931Converter();
                break;

            case 263921:
                converter = new Crs263921Converter();
                break;

            case 300301:
                converter = new Crs300301Converter();
                break;

            case 263311:
                converter = new Crs263311Converter();
                break;

            // These four codes share one converter class.
            case 26191:
            case 26192:
            case 26194:
            case 26195:
                converter = new MerchichCrs();
                break;

            case 28348:
                converter = new GdaMgaProjection();
                break;

            case 258280:
                converter = new Crs258280Converter();
                break;

            case 3057:
                converter = new Crs3057Converter();
                break;

            case 7834:
                converter = new Crs7834Converter();
                break;

            case 23700:
                converter = new Crs23700Converter();
                break;

            case 5343:
                converter  = new Crs5343Converter();
                break;

            case 263911:
                converter = new MinnaProjection();
                break;

            case 5635:
                converter = new EtrsLaeaCrs();
                break;

            case 3006:
                converter = new Crs3006Converter();
                break;

            case 22181:
                converter = new Crs22181Converter();
                break;

            case 4082:
                converter = new Crs4082Converter();
                break;

            case 22332:
                converter = new Crs22332Converter();
                break;

            case 312770:
                converter = new Crs312770Converter();
                break;

            // Codes not listed fall through to the MapUtils checks. B is tested before A, so a
            // code that matches both gets StatePlaneProjection, and anything else gets
            // DefaultConverter.
            default: {
                if (MapUtils.isFeetCrsCodeB(prefags)) {
                    converter = new StatePlaneProjection();
                } else if (MapUtils.isFeetCrsCodeA(prefags)) {
                    converter = new Nad83CsrsProjection();
                } else {
                    converter = new DefaultConverter();
                }
            }
        }
        // Refreshed at once so datum matches the new converter even before any conversion runs.
        datum = converter.coordinateSystem;
    }

/**
 * Copies the converted coordinate values from the converter into this point.
 * When the converter reports an invalid result, already set altitude, height
 * and gz values are kept instead of the converter's ones.
 */
public synchronized void syncFromConverter(int inputSystem)
{
    if (converter != null) {
        // Set first because the alt, height and gz choices below all read it.
        outOfBounds = converter.isInvalid();

        // Latitude and longitude are always overwritten, rounded to 8 decimals, even when the
        // result is invalid.
        phi = converter.getRoundedOutputX(8);    // latitude
        lambda = converter.getRoundedOutputY(8); // longitude

        // Example: with the stored alt at 120.5 and the converter reporting invalid, alt stays
        // 120.5; if the stored alt were NaN, it would take the converter's Z rounded to 2
        // decimals.
        alt = outOfBounds && !Double.isNaN(this.alt) ? this.alt :
                converter.getRoundedOutputZ(2);
        height = outOfBounds && !Double.isNaN(this.height) ? this.height : converter.getRoundedOutputH(2);

        // Rounded to 3 decimals, the same precision formatGx and formatGy display.
        gx = converter.getRoundedInputX(3);
        gy = converter.getRoundedInputY(3);
        gz = outOfBounds && !Double.isNaN(this.gz) ? this.gz : converter.getRoundedInputZ(2);

        // Zone and hemisphere text always come from the converter; forcedZone and forcedNs stay as
        // the caller set them.
        zone = converter.getStatus();
        utmNs = converter.getStatusFlag();

        datum = converter.coordinateSystem;
    }
}

/**
 * Builds a fresh converter on every call, even for an unchanged code, and marks the point
 * initialized only after that succeeds.
 */
public void setPrefags(int prefags)
{
    this.prefags = prefags;
    createConverter();
    initialized = true;
}

/**
 * fromto picks which group receives cx, cy, cz: 2 fills gx/gy/gz and runs computeGeocentric, and
 * any other value fills phi/lambda/alt and runs computeGeodetic. setPrefags comes first so the
 * converter exists before either compute call.
 */
public void setCoordinates(int fromto, int prefags, String name, double cx, double cy, double cz, double h, int zone, String ns)
{
    fromTo = fromto;
    setPrefags(prefags);

    if (fromto != 2) { // geographic
        this.name = name;
        phi = cx;
        lambda = cy;
        // Altitude falls back to 0 only when both cz and h are NaN; with cz NaN and h 35, alt
        // stays NaN and height 35 goes to the converter.
        alt = Double.isNaN(cz) && Double.isNaN(h) ? 0d : cz;
        height = h;
        forcedZone = zone;
        forcedNs = ns;

        computeGeodetic();
    } else {
        this.name = name;
        gx = cx;
        gy = cy;
        // Same rule as the altitude branch: gz becomes 0 only when both cz and h are NaN.
        gz = Double.isNaN(cz) && Double.isNaN(h) ? 0d : cz;

        height = h;
        forcedZone = zone;
        forcedNs = ns;
        computeGeocentric();
    }
}

/**
 * Leaves converter null, so setPrefags or setCoordinates must run before computeGeodetic or
 * computeGeocentric.
 */
public FullPoint()
{
}

/**
 * Forces no zone or hemisphere by passing -1 and "X".
 */
public FullPoint(int fromto, int prefags, String name, double cx, double cy, double cz, double h)
{
    setCoordinates(fromto, prefags, name, cx, cy, cz, h, -1, "X");
}

public synchronized void setGeodeticWithZone(int prefags, String name, double phi, double lambda, double height, double alt, int forced_zone, String forced_ns)
{
    setCoordinates(2, prefags, name, phi, lambda, height, alt, forced_zone, forced_ns);
}

/**
 * Re-runs the conversion from the side recorded in fromTo under the new code; that side is treated
 * as input and the other side is overwritten.
 */
public void updateConversion(int prefags)
{
    setPrefags(prefags);
    if (fromTo != 2) {
        computeGeodetic();
    } else {
        computeGeocentric();
    }
}

public synchronized void setGeodeticDefault(int prefags, String name, double phi, double lambda, double height, double alt)
{
    setCoordinates(1, prefags, name, phi, lambda, height, alt, -1, "X");
}

public synchronized void setGeodeticForced(int prefags, String name, double phi, double lambda, double height, double alt, int forced_zone, String forced_ns)
{
    setCoordinates(1, prefags, name, phi, lambda, height, alt, forced_zone, forced_ns);
}

/**
 * Sends phi, lambda, alt and height as system 1, together with the forced zone and hemisphere,
 * then copies every result back through syncFromConverter.
 */
public synchronized void computeGeodetic()
{
    converter.setInput(
        1,
        prefags,
        phi,
        lambda,
        alt,
        height,
        forcedZone,
        forcedNs);

    syncFromConverter(1);
}
/**
 * Mirror of computeGeodetic: it sends gx, gy, gz and height as system 2.
 */
public synchronized void computeGeocentric()
{
    converter.setInput(
        2,
        prefags,
        gx,
        gy,
        gz,
        height,
        forcedZone,
        forcedNs);

    syncFromConverter(2);
}

public String formatPhi()
{
    return formatPhiWithUnit(false);
}

/**
 * Uses Locale.US so the decimal separator is always a dot; phi 45.5 gives "45.50000000", or
 * "45.50000000°" with the unit.
 */
public String formatPhiWithUnit(boolean withUnit)
{
    return String.format(Locale.US, "%.8f", phi) + (withUnit ? "°" : "");
}

/**
 * Builds a fresh DmsConverter from the current phi each call rather than using the format field.
 */
public String phiDms()
{
    DmsConverter d = new DmsConverter(phi);
    return d.toDmsString(5);
}
public int getPrefags()
{
    return prefags;
}

public int getZone()
{
    return zone;
}

/**
 * Example: zone 33 gives "33", while -2 or -1 gives "".
 */
public String getZoneText()
{
    return (zone == -2 || zone == -1 || zone == -1) ?
        "" :
        zone + "";
}

public String getUtmNs()
{
    return utmNs;
}

/**
 * Like isUtmConverter, hasGeocentric and hasLocalGrid, this returns false while no converter has
 * been created.
 */
public boolean hasZone()
{
    return converter != null && converter.hasDesignator();
}

public boolean isUtmConverter()
{
    return converter != null && converter.hasZoneRange();
}

public boolean isInitialized()
{
    return initialized;
}

public boolean isOutOfBounds()
{
    return outOfBounds;
}

public boolean hasGeocentric()
{
    return converter != null && converter.hasMultiLetterDesignator();
}

public boolean hasLocalGrid()
{
    return converter != null && converter.hasSplitZone();
}

public void setName(String name)
{
    this.name = name;
}

@Override
public int describeContents()
{
    return 0;
}

public double getAlt()
{
    return alt;
}

/**
 * Two decimals; unit choice and labelling are left to MapUtils.formatDistance.
 */
public String formatAlt(Context context, int altitudeUnit, boolean withUnit)
{
    return MapUtils.formatDistance(context, altitudeUnit, alt, 2, withUnit);
}

public CoordinateConverter getConverter()
{
    return converter;
}

public int getFromTo()
{
    return fromTo;
}

public double getGx()
{
    return gx;
}

public String formatFullCoordinate(Context context, int gridUnit, boolean withUnit)
{
    // Same as formatGx with the zone label always requested.
    return formatGx(context, gridUnit, true, withUnit);
}

// gx in grid units, optionally followed by the zone label in parentheses
public String formatGx(Context context, int gridUnit, boolean withZone, boolean withUnit)
{
    // A label is added only when withZone is set and the converter has a designator or a zone
    // range. Zone 33 with utmNs "N" gives " (33N)" when there is a designator and " (Z33)"
    // otherwise. A zone of -1 or -2 leaves just " (N)" or " (Z)".
    return (MapUtils.formatDistance(context, gridUnit, gx, 3, withUnit)) +
            (withZone && converter != null && (converter.hasDesignator() || converter.hasZoneRange()) ?
            " " + '(' + (converter.hasDesignator() ? "" : "Z") + getZoneText() + (converter.hasDesignator() ? utmNs : "") + ')' :
            "" );
}

public double getGy()
{
    return gy;
}

/**
 * Three decimals like gx, but never with a zone label.
 */
public String formatGy(Context context, int gridUnit, boolean withUnit)
{
    return MapUtils.formatDistance(context, gridUnit, gy, 3, withUnit);
}

public double getGz()
{
    return gz;
}

/**
 * Two decimals, matching the rounding syncFromConverter applies to gz.
 */
public String formatGz(Context context, int gridUnit, boolean withUnit)
{
    return MapUtils.formatDistance(context, gridUnit, gz, 2, withUnit);
}

public double getHeight()
{
    return height;
}

public String formatHeight(Context context, int gridUnit, boolean withUnit)
{
    return MapUtils.formatDistance(context, gridUnit, height, 2, withUnit);
}

/**
 * The converter and format values appear through their own toString, and a few labels differ from
 * the field names.
 */
public String toString()
{
    return "FullPoint{" +
            "initialized=" + initialized +
            ", prefags=" + prefags +
            ", fromto=" + fromTo +
            ", name='" + name + '\'' +
            ", utmNS='" + utmNs + '\'' +
            ", phi=" + phi +
            ", lambda=" + lambda +
            ", alt=" + alt +
            ", height=" + height +
            ", gx=" + gx +
            ", gy=" + gy +
            ", gz=" + gz +
            ", zone=" + zone +
            ", datum=" + datum +
            ", outofbounds=" + outOfBounds +
            ", forcedzone=" + forcedZone +
            ", forcedns='" + forcedNs + '\'' +
            ", sex=" + format +
            ", conv=" + converter +
        '}';
}

public double getLambda()
{
    return lambda;
}

public String formatLambda()
{
    return formatLambdaWithUnit(false);
}

/**
 * Same format as formatPhiWithUnit, applied to lambda.
 */
public String formatLambdaWithUnit(boolean withUnit)
{
    String value = String.format(Locale.US, "%.8f", lambda) + (withUnit ? "°" : "");

    return value;
}

public String lambdaDms()
{
    DmsConverter d = new DmsConverter(lambda);
    return d.toDmsString(5);
}

public String getName()
{
    return name;
}

public double getPhi()
{
    return phi;
}

/**
 * Field order here must match FullPoint(Parcel) exactly. The converter and datum are not written;
 * the reader rebuilds them from prefags.
 */
public void writeToParcel(Parcel parcel, int flags)
{
    parcel.writeByte(initialized ? (byte)1 : (byte)0);
    parcel.writeInt(prefags);
    parcel.writeInt(fromTo);
    parcel.writeString(name);
    parcel.writeString(utmNs);
    parcel.writeDouble(phi);
    parcel.writeDouble(lambda);
    parcel.writeDouble(alt);
    parcel.writeDouble(height);
    parcel.writeDouble(gx);
    parcel.writeDouble(gy);
    parcel.writeDouble(gz);
    parcel.writeInt(zone);
    parcel.writeByte(outOfBounds ? (byte)1 : (byte)0);
    parcel.writeInt(forcedZone);
    parcel.writeString(forcedNs);
    // Written as a nested Parcelable and read back with DmsConverter's class loader.
    parcel.writeParcelable(format, flags);
}

public FullPoint(Parcel in) {
  initialized = in.readByte() != 0;
  prefags = in.readInt();
  fromTo = in.readInt();
  name = in.readString();
  utmNs = in.readString();
  phi = in.readDouble();
  lambda = in.readDouble();
  alt = in.readDouble();
  height = in.readDouble();
  gx = in.readDouble();
  gy = in.readDouble();
  gz = in.readDouble();
  zone = in.readInt();
  outOfBounds = in.readByte() != 0;
  forcedZone = in.readInt();
  forcedNs = in.readString();
  format = in.readParcelable(DmsConverter.class.getClassLoader());

    // Rebuilds converter and datum from the parcelled prefags; no conversion is re-run, so the
    // coordinate values read above are kept as written.
    createConverter();
}

// copy constructor (for clone); initialized is not copied
public FullPoint(FullPoint p)
{
    prefags = p.prefags;
    fromTo = p.fromTo;
    name = p.name;
    utmNs = p.utmNs;
    phi = p.phi;
    lambda = p.lambda;
    alt = p.alt;
    height = p.height;
    gx = p.gx;
    gy = p.gy;
    gz = p.gz;
    zone = p.zone;
    datum = p.datum;
    outOfBounds = p.outOfBounds;
    forcedZone = p.forcedZone;
    forcedNs = p.forcedNs;
    format = p.format;
    converter = p.converter;
}

/**
 * Delegates to the Parcel constructor, which also recreates the converter.
 */
public static final Parcelable.Creator<FullPoint> CREATOR = new Creator<FullPoint>() {
    public FullPoint createFromParcel(Parcel source) {
        return new FullPoint(source);
    }

    public FullPoint[] newArray(int size) {
        return new FullPoint[size];
    }
};}

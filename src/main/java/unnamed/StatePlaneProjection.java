/*
 * Holds a table of projection parameter rows and switches a converter between them by numeric zone
 * code. The constructor first builds one Ellipsoid from fixed figures, then installs the same row
 * that code 26929 selects, so a new instance has a usable coordinateSystem before any zone is
 * chosen. updateNoShift replaces the inherited coordinateSystem reference with a freshly built
 * ProjectionParams when the code matches a case. Every row receives this instance's single
 * ellipsoid object and the inherited greenwich value. After construction, coordinateSystem is the
 * only field this class assigns.
 */
package unnamed;

/**
 * The compiler ignores warning names it does not recognise, so this IDE inspection key changes no
 * compiled or runtime behaviour.
 */
@SuppressWarnings("SpellCheckingInspection")
public class StatePlaneProjection extends CoordinateConverter {
  /**
   * Assigned exactly once, in the constructor, and never replaced. Each ProjectionParams row built
   * by this instance is handed this same reference, so switching zones creates a new parameter
   * object but never a new Ellipsoid.
   */
  public final Ellipsoid ellipsoid;

  /**
   * Takes no arguments and leaves the instance on the AL-E parameter row. A caller that wants
   * another zone must follow construction with updateNoShift.
   */
  public StatePlaneProjection() {
    // This assignment must come before the next statement. Java rejects any read of a blank final
    // field before it is definitely assigned, so swapping the two lines would not compile. 6378137
    // and 298.2572221008827 are the well-known GRS 80 semi-major axis in metres and inverse
    // flattening.
    ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137, 0, 298.2572221008827);
    // Uses the same argument list as case 26929, except that zone here is the inherited field, not
    // a method parameter. The label text is therefore whatever that field holds during
    // construction, which need not be "26929". Any edit to the AL-E values must be made both here
    // and in that case, or a fresh instance and a later updateNoShift(…, 26929, …) will disagree.
    coordinateSystem = new ProjectionParams("AL-E-0101", String.valueOf(zone), 1, 30.5, -85.8333333333333, 0.99996, 200000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 35, 31, -86.79, -84.89, 0, 0, 108635.9019, 55812.367, 290090.676, 499449.4104, "NA", -2, -2);
  }

  // Selects the state plane zone parameters for the given zone code; unknown codes keep the current zone.
  @Override
  public void updateNoShift(int unit, int zone, double degShift, double metShift, int directionXY, String name) {
    // The parameter zone shadows the inherited field of the same name, so the switch and every
    // String.valueOf(zone) below read the argument; the field is neither read nor written here.
    // Case labels are int constants and Java rejects a duplicate label at compile time. There is
    // no default, so for example 26947 and 26979, which have no case, leave the previous row
    // installed. Calling with 26930 and then 26947 keeps the AL-W row, labelled "26930".
    switch (zone) {
      // This row must stay identical to the one the constructor installs. Calling with 26929 on a
      // fresh instance rebuilds an equal row, differing only in its second argument, which becomes
      // exactly "26929".
      case 26929:
        coordinateSystem = new ProjectionParams("AL-E-0101", String.valueOf(zone), 1, 30.5, -85.8333333333333, 0.99996, 200000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 35, 31, -86.79, -84.89, 0, 0, 108635.9019, 55812.367, 290090.676, 499449.4104, "NA", -2, -2);
        // Every case ends with break. Without it, Java falls through into the next case's
        // assignment, and the row of the following case would overwrite the one just built.
        break;
      case 26930:
        // Rows whose third argument is 1, like this one, pass 0 and 0 as the tenth and eleventh
        // arguments. Their sixth argument varies, here 0.999933333.
        coordinateSystem = new ProjectionParams("AL-W-0102", String.valueOf(zone), 1, 30, -87.5, 0.999933333, 600000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 35.02, 30.14, -88.47, -86.30, 0, 0, 505637.6268, 22575.3088, 715547.1632, 555100.5523, "NA", -2, -2);
        break;
      case 26931:
        // The only row whose third argument is 4. It is also the only row with non-zero
        // twenty-fifth and twenty-sixth arguments (-133.666666666667 and 323.130102361111), and
        // its eighth argument is negative (-5000000). Code that handles the third argument must
        // not assume only 1 and 2 occur.
        coordinateSystem = new ProjectionParams("AK-1-5001", String.valueOf(zone), 4, 57, 0, 0.9999, 5000000, -5000000, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 60.34, 54.62, -141, -129.99, -133.666666666667, 323.130102361111, 4526507.007, -5264986.436, 5237424.643, -4605897.384, "NA", -2, -2);
        break;
      case 26932:
        // The rows from AK-2 to AK-9 share 54, 0.9999 and 500000 in the fourth, sixth and seventh
        // positions. Their fifth argument steps by -4 per zone, from -142 here to -170 at AK-9,
        // which is seven steps of 4, or 28.
        coordinateSystem = new ProjectionParams("AK-2-5002", String.valueOf(zone), 1, 54, -142, 0.9999, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 70.16, 59.73, -144, -141, 0, 0, 360683.6739, -294387.9693, 569660.4873, 1934672.1279, "NA", -2, -2);
        break;
      case 26933:
        // AK-3 through AK-7 repeat the same last four numbers (360683.6739, -292963.4383,
        // 639316.3261, 1934672.1279). AK-2 differs only in the twenty-eighth and twenty-ninth of
        // these, so copying a neighbour as a template needs those checked.
        coordinateSystem = new ProjectionParams("AK-3-5003", String.valueOf(zone), 1, 54, -146, 0.9999, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 70.39, 59.73, -148, -144, 0, 0, 360683.6739, -292963.4383, 639316.3261, 1934672.1279, "NA", -2, -2);
        break;
      case 26934:
        coordinateSystem = new ProjectionParams("AK-4-5004", String.valueOf(zone), 1, 54, -150, 0.9999, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 70.63, 59.11, -152, -148, 0, 0, 360683.6739, -292963.4383, 639316.3261, 1934672.1279, "NA", -2, -2);
        break;
      case 26935:
        coordinateSystem = new ProjectionParams("AK-5-5005", String.valueOf(zone), 1, 54, -154, 0.9999, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 71.27, 55.73, -156, -151.87, 0, 0, 360683.6739, -292963.4383, 639316.3261, 1934672.1279, "NA", -2, -2);
        break;
      case 26936:
        coordinateSystem = new ProjectionParams("AK-6-5006", String.valueOf(zone), 1, 54, -158, 0.9999, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 71.4, 54.9, -160, -156, 0, 0, 360683.6739, -292963.4383, 639316.3261, 1934672.1279, "NA", -2, -2);
        break;
      case 26937:
        coordinateSystem = new ProjectionParams("AK-7-5007", String.valueOf(zone), 1, 54, -162, 0.9999, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 70.73, 54.32, -164, -160, 0, 0, 360683.6739, -292963.4383, 639316.3261, 1934672.1279, "NA", -2, -2);
        break;
      case 26938:
        // AK-8 and AK-9 share the twenty-eighth and twenty-ninth values (57490.3985, 629553.3832)
        // but not the twenty-seventh or thirtieth. Each row's last four numbers must be taken
        // individually rather than copied.
        coordinateSystem = new ProjectionParams("AK-8-5008", String.valueOf(zone), 1, 54, -166, 0.9999, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 59.05, 54.35, -168.25, -164, 0, 0, 370446.6168, 57490.3985, 629553.3832, 1934672.1279, "NA", -2, -2);
        break;
      case 26939:
        coordinateSystem = new ProjectionParams("AK-9-5009", String.valueOf(zone), 1, 54, -170, 0.9999, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 65.82, 56.49, -173.15, -168, 0, 0, 298563.3699, 57490.3985, 629553.3832, 1094152.1249, "NA", -2, -2);
        break;
      case 26940:
        // This is the first row with third argument 2. Rows of that kind pass 1 as the sixth
        // argument and two non-zero values in the tenth and eleventh positions, here
        // 53.8333333333333 and 51.8333333333333, where third-argument-1 rows pass 0 and 0.
        coordinateSystem = new ProjectionParams("AK-10-5010", String.valueOf(zone), 2, 51, -176, 1, 1000000, 0, 1, 53.8333333333333, 51.8333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 54.34, 51.3, -172.43, -164.84, 0, 0, 192523.7026, 87538.9309, 1900485.1638, 525124.7549, "NA", -2, -2);
        break;
      case 26941:
        // All six CA rows pass 2000000 and 500000 as the seventh and eighth arguments and differ
        // in the fourth, fifth, tenth and eleventh. Code 26947 falls between CA-6 and AZ-E without
        // a case, so it selects nothing.
        coordinateSystem = new ProjectionParams("CA-1-0401", String.valueOf(zone), 2, 39.3333333333333, -122, 1, 2000000, 500000, 1, 41.6666666666667, 40, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 42, 39.59, -124.44, -120, 0, 0, 1792146.6372, 531572.3568, 2171786.5614, 798892.1071, "NA", -2, -2);
        break;
      case 26942:
        coordinateSystem = new ProjectionParams("CA-2-0402", String.valueOf(zone), 2, 37.6666666666667, -122, 1, 2000000, 500000, 1, 39.8333333333333, 38.3333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 40.15, 38.03, -124.05, -119.55, 0, 0, 1818261.6061, 542403.4865, 2215971.2605, 778520.4568, "NA", -2, -2);
        break;
      case 26943:
        coordinateSystem = new ProjectionParams("CA-3-0403", String.valueOf(zone), 2, 36.5, -120.5, 1, 2000000, 500000, 1, 38.4333333333333, 37.0666666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 38.7, 36.74, -123.02, -117.84, 0, 0, 1768687.4008, 529837.2364, 2239348.3283, 747512.3199, "NA", -2, -2);
        break;
      case 26944:
        coordinateSystem = new ProjectionParams("CA-4-0404", String.valueOf(zone), 2, 35.3333333333333, -119, 1, 2000000, 500000, 1, 37.25, 36, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 37.57, 35.79, -122.01, -115.63, 0, 0, 1728790.5125, 553800.0274, 2302838.4312, 754470.0057, "NA", -2, -2);
        break;
      case 26945:
        coordinateSystem = new ProjectionParams("CA-5-0405", String.valueOf(zone), 2, 33.5, -118, 1, 2000000, 500000, 1, 35.4666666666667, 34.0333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 35.81, 32.77, -121.42, -114.13, 0, 0, 1685008.1226, 422057.8902, 2362781.0759, 762988.9701, "NA", -2, -2);
        break;
      case 26946:
        coordinateSystem = new ProjectionParams("CA-6-0406", String.valueOf(zone), 2, 32.1666666666667, -116.25, 1, 2000000, 500000, 1, 33.8833333333333, 32.7833333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 34.08, 32.53, -118.15, -114.42, 0, 0, 1822403.2320, 539569.8358, 2171019.7908, 713784.0294, "NA", -2, -2);
        break;
      case 26948:
        // The three AZ rows share 31 and 213360 in the fourth and seventh positions. Only AZ-W
        // changes the sixth argument, to 0.999933333, while AZ-E and AZ-V use 0.9999.
        coordinateSystem = new ProjectionParams("AZ-E-0201", String.valueOf(zone), 1, 31, -110.166666666667, 0.9999, 213360, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 37, 31.33, -111.71, -109.05, 0, 0, 65529.7737, 37122.7083, 319629.8910, 666598.1236, "NA", -2, -2);
        break;
      case 26949:
        coordinateSystem = new ProjectionParams("AZ-V-0202", String.valueOf(zone), 1, 31, -111.916666666667, 0.9999, 213360, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 37, 31.33, -113.35, -110.45, 0, 0, 78854.8405, 37446.9044, 352941.3296, 666475.7420, "NA", -2, -2);
        break;
      case 26950:
        coordinateSystem = new ProjectionParams("AZ-W-0203", String.valueOf(zone), 1, 31, -113.75, 0.999933333, 213360, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 37, 32.06, -114.81, -112.52, 0, 0, 118912.0884, 115743.1913, 329532.2639, 666199.5535, "NA", -2, -2);
        break;
      case 26951:
        // AR-N passes 0 as the eighth argument while AR-S passes 400000. Rows of one state do not
        // share that value, so it must be taken from each zone's own figures.
        coordinateSystem = new ProjectionParams("AR-N-0301", String.valueOf(zone), 2, 34.3333333333333, -92, 1, 400000, 0, 1, 36.2333333333333, 34.9333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 36.49, 34.68, -94.62, -89.65, 0, 0, 158936.2595, 38812.4046, 615404.3234, 242425.2429, "NA", -2, -2);
        break;
      case 26952:
        coordinateSystem = new ProjectionParams("AR-S-0302", String.valueOf(zone), 2, 32.6666666666667, -92, 1, 400000, 400000, 1, 34.7666666666667, 33.3, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 35.1, 33, -94.48, -90.04, 0, 0, 167305.8182, 438690.2176, 581302.8941, 671557.2595, "NA", -2, -2);
        break;
      case 26953:
        // The three CO rows share the non-round values 914401.8289 and 304800.6096 in the seventh
        // and eighth positions. These digits are kept exactly as written in every CO row.
        coordinateSystem = new ProjectionParams("CO-N-0501", String.valueOf(zone), 2, 39.3333333333333, -105.5, 1, 914401.8289, 304800.6096, 1, 40.7833333333333, 39.7166666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 41, 39.56, -109.05, -102.05, 0, 0, 609389.5439, 335734.5495, 1210826.6170, 495840.5139, "NA", -2, -2);
        break;
      case 26954:
        coordinateSystem = new ProjectionParams("CO-C-0502", String.valueOf(zone), 2, 37.8333333333333, -105.5, 1, 914401.8289, 304800.6096, 1, 39.75, 38.45, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 40.09, 38.15, -109.05, -102.05, 0, 0, 603246.0410, 344586.2954, 1216796.9402, 561239.7723, "NA", -2, -2);
        break;
      case 26955:
        coordinateSystem = new ProjectionParams("CO-S-0503", String.valueOf(zone), 2, 36.6666666666667, -105.5, 1, 914401.8289, 304800.6096, 1, 38.4333333333333, 37.2333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 38.67, 37, -109.05, -102.04, 0, 0, 598470.4895, 347466.3994, 1221437.7996, 533021.3682, "NA", -2, -2);
        break;
      case 26956:
        // Labels for zones without a direction letter use "---" in the middle, as here and in DE,
        // MD, NH, NJ, NC, RI, SC, TN, VT, PV, MT, NE and the single KY row. Labels therefore all
        // follow the same dash-separated shape.
        coordinateSystem = new ProjectionParams("CT---0600", String.valueOf(zone), 2, 40.8333333333333, -72.75, 1, 304800.6096, 152400.3048, 1, 41.8666666666667, 41.2, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 42.05, 40.99, -73.73, -71.79, 0, 0, 222284.7590, 165815.3567, 386474.4972, 287986.7779, "NA", -2, -2);
        break;
      case 26957:
        coordinateSystem = new ProjectionParams("DE---0700", String.valueOf(zone), 1, 38, -75.4166666666667, 0.999995, 200000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 39.84, 38.44, -75.78, -74.95, 0, 0, 168279.2632, 48902.5679, 240742.2715, 204368.9072, "NA", -2, -2);
        break;
      case 26958:
        // FL-E and FL-W share 24.3333333333333 and 0.999941177 in the fourth and sixth positions.
        // Their fifth arguments differ by exactly 1 (-81 against -82).
        coordinateSystem = new ProjectionParams("FL-E-0901", String.valueOf(zone), 1, 24.3333333333333, -81, 0.999941177, 200000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 30.83, 24.41, -82.33, -79.97, 0, 0, 93520.9467, 11058.0634, 299379.9747, 720347.3090, "NA", -2, -2);
        break;
      case 26959:
        coordinateSystem = new ProjectionParams("FL-W-0902", String.valueOf(zone), 1, 24.3333333333333, -82, 0.999941177, 200000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 29.6, 26.27, -83.33, -81.13, 0, 0, 82174.7270, 219250.1788, 286869.4621, 583003.5070, "NA", -2, -2);
        break;
      case 26960:
        // FL-N switches to third argument 2, with 1 in the sixth position and 600000 in the
        // seventh. One state can mix both kinds of row.
        coordinateSystem = new ProjectionParams("FL-N-0903", String.valueOf(zone), 2, 29, -84.5, 1, 600000, 0, 1, 30.75, 29.5833333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 31, 29.21, -87.63, -82.04, 0, 0, 294888.0397, 33596.0690, 838076.8380, 225835.0565, "NA", -2, -2);
        break;
      case 26961:
        // The HI rows use third argument 1 with a sixth argument that rises from 0.999966667 here
        // to 1 at HI-5. HI-5 is the only third-argument-1 row whose sixth value is exactly 1.
        coordinateSystem = new ProjectionParams("HI-1-5101", String.valueOf(zone), 1, 18.8333333333333, -155.5, 0.999966667, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 20.33, 18.88, -156.1, -154.75, 0, 0, 441002.5610, 7472.5121, 573747.3242, 159186.7242, "NA", -2, -2);
        break;
      case 26962:
        coordinateSystem = new ProjectionParams("HI-2-5102", String.valueOf(zone), 1, 20.3333333333333, -156.666666666667, 0.999966667, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 21.26, 20.46, -157.35, -155.94, 0, 0, 432888.9744, 17475.7958, 572674.8343, 98322.4345, "NA", -2, -2);
        break;
      case 26963:
        // HI-3 carries a negative twenty-eighth value (-5117.1443), as AK-2 to AK-9 and NJ also
        // do. Code that consumes these positions must accept values below zero.
        coordinateSystem = new ProjectionParams("HI-3-5103", String.valueOf(zone), 1, 21.1666666666667, -158, 0.99999, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 21.75, 21.21, -158.32, -157.62, 0, 0, 459484.2132, -5117.1443, 549865.7316, 61343.0135, "NA", -2, -2);
        break;
      case 26964:
        coordinateSystem = new ProjectionParams("HI-4-5104", String.valueOf(zone), 1, 21.8333333333333, -159.5, 0.99999, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 22.29, 21.82, -159.84, -159.24, 0, 0, 470026.9666, 4074.8128, 521704.5783, 45058.6986, "NA", -2, -2);
        break;
      case 26965:
        coordinateSystem = new ProjectionParams("HI-5-5105", String.valueOf(zone), 1, 21.6666666666667, -160.166666666667, 1, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 22.07, 21.73, -160.3, -160, 0, 0, 491381.0118, 11444.0622, 513100.8665, 40236.6807, "NA", -2, -2);
        break;
      case 26966:
        // GA-E and GA-W share 30 and 0.9999 in the fourth and sixth positions. They differ in the
        // fifth argument by exactly 2 (-82.1666666666667 against -84.1666666666667) and in the
        // seventh (200000 against 700000).
        coordinateSystem = new ProjectionParams("GA-E-1001", String.valueOf(zone), 1, 30, -82.1666666666667, 0.9999, 200000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 34.68, 30.36, -83.46, -80.78, 0, 0, 75658.5275, 39504.6841, 332353.9025, 520899.3469, "NA", -2, -2);
        break;
      case 26967:
        coordinateSystem = new ProjectionParams("GA-W-1002", String.valueOf(zone), 1, 30, -84.1666666666667, 0.9999, 700000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 35, 30.62, -85.61, -83, 0, 0, 618188.3703, 69035.2145, 811853.5799, 555045.9967, "NA", -2, -2);
        break;
      case 26968:
        // The three ID rows share 41.6666666666667 as the fourth argument. Their seventh argument
        // steps 200000, 500000, 800000 from ID-E to ID-W.
        coordinateSystem = new ProjectionParams("ID-E-1101", String.valueOf(zone), 1, 41.6666666666667, -112.166666666667, 0.999947368, 200000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 44.75, 42, -113.24, -111.05, 0, 0, 111077.6422, 37578.7545, 292512.4383, 344248.3598, "NA", -2, -2);
        break;
      case 26969:
        coordinateSystem = new ProjectionParams("ID-C-1102", String.valueOf(zone), 1, 41.6666666666667, -114, 0.999947368, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 45.7, 42, -115.29, -112.68, 0, 0, 392298.6945, 37839.0408, 608529.7924, 450050.4438, "NA", -2, -2);
        break;
      case 26970:
        coordinateSystem = new ProjectionParams("ID-W-1103", String.valueOf(zone), 1, 41.6666666666667, -115.75, 0.999933333, 800000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 49, 42, -117.24, -114.32, 0, 0, 676559.1135, 38038.1036, 920126.9609, 816029.6932, "NA", -2, -2);
        break;
      case 26971:
        // IL-E and IL-W share 36.6666666666667 in the fourth position. They differ in the sixth
        // (0.999975 against 0.999941177) and seventh (300000 against 700000).
        coordinateSystem = new ProjectionParams("IL-E-1201", String.valueOf(zone), 1, 36.6666666666667, -88.3333333333333, 0.999975, 300000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 42.5, 37.06, -89.27, -87.02, 0, 0, 216626.7848, 37315.2255, 374175.2666, 648065.4770, "NA", -2, -2);
        break;
      case 26972:
        coordinateSystem = new ProjectionParams("IL-W-1202", String.valueOf(zone), 1, 36.6666666666667, -90.1666666666667, 0.999941177, 700000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 42.51, 36.99, -91.52, -88.93, 0, 0, 580384.6695, 34374.9559, 810116.9093, 648492.9357, "NA", -2, -2);
        break;
      case 26973:
        // Both IN rows pass 250000 as the eighth argument, one of the few third-argument-1 rows
        // where that position is non-zero.
        coordinateSystem = new ProjectionParams("IN-E-1301", String.valueOf(zone), 1, 37.5, -85.6666666666667, 0.999966667, 100000, 250000, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 41.77, 37.97, -86.59, -84.79, 0, 0, 19727.0888, 300290.5780, 175292.3807, 722254.4741, "NA", -2, -2);
        break;
      case 26974:
        coordinateSystem = new ProjectionParams("IN-W-1302", String.valueOf(zone), 1, 37.5, -87.0833333333333, 0.999966667, 900000, 250000, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 41.77, 37.78, -88.1, -86.24, 0, 0, 811308.3618, 280301.1230, 974300.9855, 722341.0915, "NA", -2, -2);
        break;
      case 26975:
        // IA-N passes 1500000 and 1000000 as the seventh and eighth arguments, while IA-S passes
        // 500000 and 0. The two rows of one state can differ in both.
        coordinateSystem = new ProjectionParams("IA-N-1401", String.valueOf(zone), 2, 41.5, -93.5, 1, 1500000, 1000000, 1, 43.2666666666667, 42.0666666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 43.5, 41.85, -96.64, -90.15, 0, 0, 1239327.6454, 1044829.5042, 1778097.0161, 1228643.9963, "NA", -2, -2);
        break;
      case 26976:
        coordinateSystem = new ProjectionParams("IA-S-1402", String.valueOf(zone), 2, 40, -93.5, 1, 500000, 0, 1, 41.7833333333333, 40.6166666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 42.04, 40.37, -96.14, -90.14, 0, 0, 275804.3150, 44490.9960, 786161.5293, 230847.0695, "NA", -2, -2);
        break;
      case 26977:
        // KS-N uses 0 as the eighth argument and KS-S uses 400000, the same split as AR-N and
        // AR-S.
        coordinateSystem = new ProjectionParams("KS-N-1501", String.valueOf(zone), 2, 38.3333333333333, -98, 1, 400000, 0, 1, 39.7833333333333, 38.7166666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 40, 38.51, -102.05, -94.6, 0, 0, 46909.4823, 26320.8100, 697322.3508, 192762.6571, "NA", -2, -2);
        break;
      case 26978:
        coordinateSystem = new ProjectionParams("KS-S-1502", String.valueOf(zone), 2, 36.6666666666667, -98.5, 1, 400000, 400000, 1, 38.5666666666667, 37.2666666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 38.86, 36.99, -102.05, -94.61, 0, 0, 84022.7273, 441902.1545, 748002.1172, 651667.4591, "NA", -2, -2);
        break;
      case 26980:
        // Code 26979 has no case, so only KY-S is reached in this numeric run. The other two KY
        // rows sit under codes 2205 and 3088 near the end of the switch, and for matching the
        // position of a case in the switch makes no difference.
        coordinateSystem = new ProjectionParams("KY-S-1602", String.valueOf(zone), 2, 36.3333333333333, -85.75, 1, 500000, 500000, 1, 37.9333333333333, 36.7333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 38.19, 36.5, -89.56, -81.96, 0, 0, 171266.7363, 524881.6090, 837685.8815, 691571.1251, "NA", -2, -2);
        break;
      case 26981:
        // LA-N and LA-S both pass 1000000 and 0 as the seventh and eighth arguments. A third LA
        // row, LA-O, appears under 32199 later in the switch.
        coordinateSystem = new ProjectionParams("LA-N-1701", String.valueOf(zone), 2, 30.5, -92.5, 1, 1000000, 0, 1, 32.6666666666667, 31.1666666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 33.02, 30.85, -94.04, -90.87, 0, 0, 851713.5057, 38759.8603, 1154026.2022, 281650.5280, "NA", -2, -2);
        break;
      case 26982:
        coordinateSystem = new ProjectionParams("LA-S-1702", String.valueOf(zone), 2, 28.5, -91.3333333333333, 1, 1000000, 0, 1, 30.7, 29.3, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 31.06, 28.85, -93.94, -88.76, 0, 0, 746684.4047, 44833.9825, 1246162.7979, 282151.6594, "NA", -2, -2);
        break;
      case 26983:
        // ME-E and ME-W differ in the fourth, fifth, sixth and seventh arguments. ME-W's 900000
        // seventh value matches IN-W's, although the rows are otherwise unrelated.
        coordinateSystem = new ProjectionParams("ME-E-1801", String.valueOf(zone), 1, 43.6666666666667, -68.5, 0.9999, 300000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 47.47, 43.89, -70.03, -66.92, 0, 0, 177791.4829, 21490.8201, 429444.6250, 422816.1671, "NA", -2, -2);
        break;
      case 26984:
        coordinateSystem = new ProjectionParams("ME-W-1802", String.valueOf(zone), 1, 42.8333333333333, -70.1666666666667, 0.999966667, 900000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 46.57, 43.04, -71.09, -69.27, 0, 0, 825504.0208, 16691.7115, 973952.2097, 415632.1006, "NA", -2, -2);
        break;
      case 26985:
        // MD passes 400000 and 0 as the seventh and eighth arguments, the same pair as AR-N and
        // KS-N.
        coordinateSystem = new ProjectionParams("MD---1900", String.valueOf(zone), 2, 37.6666666666667, -77, 1, 400000, 0, 1, 39.45, 38.3, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 39.73, 37.98, -79.49, -74.98, 0, 0, 180946.6307, 25647.7745, 577713.4801, 230853.3514, "NA", -2, -2);
        break;
      case 26986:
        // MA-M passes 750000 as the eighth argument, while MA-I passes 0. MA-I's tenth and
        // eleventh values (41.4833333333333, 41.2833333333333) sit only 0.2 apart.
        coordinateSystem = new ProjectionParams("MA-M-2001", String.valueOf(zone), 2, 41, -71.5, 1, 200000, 750000, 1, 42.6833333333333, 41.7166666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 42.89, 41.46, -73.5, -69.86, 0, 0, 31789.1658, 790194.4183, 337250.8970, 961865.1338, "NA", -2, -2);
        break;
      case 26987:
        coordinateSystem = new ProjectionParams("MA-I-2002", String.valueOf(zone), 2, 41, -70.5, 1, 500000, 0, 1, 41.4833333333333, 41.2833333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 41.51, 41.2, -70.9, -69.89, 0, 0, 468964.2543, 22277.6643, 550327.9872, 56813.6354, "NA", -2, -2);
        break;
      case 26988:
        // The MI rows pass 8000000, 6000000 and 4000000 as the seventh argument for N, C and S.
        // Their labels end in 2111, 2112 and 2113 instead of the 01/02/03 pattern used elsewhere.
        coordinateSystem = new ProjectionParams("MI-N-2111", String.valueOf(zone), 2, 44.7833333333333, -87, 1, 8000000, 0, 1, 47.0833333333333, 45.4833333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 48.31, 45.09, -90.41, -83.45, 0, 0, 7732321.5661, 56516.1847, 8281014.2484, 396946.4742, "NA", -2, -2);
        break;
      case 26989:
        coordinateSystem = new ProjectionParams("MI-C-2112", String.valueOf(zone), 2, 43.3166666666667, -84.3666666666667, 1, 6000000, 0, 1, 45.7, 44.1833333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 45.92, 43.81, -87.05, -82.27, 0, 0, 5780893.8137, 57065.6975, 6171113.8267, 288400.5730, "NA", -2, -2);
        break;
      case 26990:
        coordinateSystem = new ProjectionParams("MI-S-2113", String.valueOf(zone), 2, 41.5, -84.3666666666667, 1, 4000000, 0, 1, 43.6666666666667, 42.1, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 44.21, 41.7, -87.2, -82.13, 0, 0, 3769348.4233, 30263.9062, 4186861.5715, 300261.6427, "NA", -2, -2);
        break;
      case 26991:
        // All three MN rows share 800000 and 100000 in the seventh and eighth positions.
        coordinateSystem = new ProjectionParams("MN-N-2201", String.valueOf(zone), 2, 46.5, -93.1, 1, 800000, 100000, 1, 48.6333333333333, 47.0333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 49.38, 46.66, -97.22, -89.49, 0, 0, 483133.5811, 122090.4500, 1077862.8662, 429389.2273, "NA", -2, -2);
        break;
      case 26992:
        coordinateSystem = new ProjectionParams("MN-C-2202", String.valueOf(zone), 2, 45, -94.25, 1, 800000, 100000, 1, 47.05, 45.6166666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 47.48, 45.28, -96.85, -92.29, 0, 0, 594448.9244, 133063.8526, 955352.2768, 378933.4010, "NA", -2, -2);
        break;
      case 26993:
        coordinateSystem = new ProjectionParams("MN-S-2203", String.valueOf(zone), 2, 43, -94, 1, 800000, 100000, 1, 45.2166666666667, 43.7833333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 45.59, 43.5, -96.84, -91.22, 0, 0, 569531.2442, 159380.9288, 1024810.3297, 391676.3674, "NA", -2, -2);
        break;
      case 26994:
        // MS-E and MS-W share 29.5 and 0.99995 in the fourth and sixth positions. Their seventh
        // values are 300000 and 700000.
        coordinateSystem = new ProjectionParams("MS-E-2301", String.valueOf(zone), 1, 29.5, -88.8333333333333, 0.99995, 300000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 35.01, 30.02, -89.96, -88.09, 0, 0, 191436.0228, 70058.5869, 370661.6319, 610453.1799, "NA", -2, -2);
        break;
      case 26995:
        coordinateSystem = new ProjectionParams("MS-W-2302", String.valueOf(zone), 1, 29.5, -90.3333333333333, 0.99995, 700000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 35, 31, -91.64, -89.38, 0, 0, 613412.0887, 166629.6027, 791044.8319, 610288.4205, "NA", -2, -2);
        break;
      case 26996:
        // The MO rows keep 0 as the eighth argument. Their seventh steps 250000, 500000, 850000,
        // and MO-W alone moves the fourth argument to 36.1666666666667 and the sixth to
        // 0.999941177.
        coordinateSystem = new ProjectionParams("MO-E-2401", String.valueOf(zone), 1, 35.8333333333333, -90.5, 0.999933333, 250000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 40.61, 35.99, -91.96, -89.11, 0, 0, 120168.6831, 19398.2201, 376224.6645, 531175.4981, "NA", -2, -2);
        break;
      case 26997:
        coordinateSystem = new ProjectionParams("MO-C-2402", String.valueOf(zone), 1, 35.8333333333333, -92.5, 0.999933333, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 40.61, 36.49, -93.79, -91.42, 0, 0, 386224.1381, 74532.5232, 598545.4273, 530953.9969, "NA", -2, -2);
        break;
      case 26998:
        coordinateSystem = new ProjectionParams("MO-W-2403", String.valueOf(zone), 1, 36.1666666666667, -94.5, 0.999941177, 850000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 40.56, 36.49, -95.77, -93.49, 0, 0, 735327.3218, 37451.2789, 939587.1730, 493986.2637, "NA", -2, -2);
        break;
      case 32107:
        // Codes jump here from 26998 to 32107. The NV rows pass 8000000, 6000000 and 4000000 as
        // the eighth argument, so a third-argument-1 row can carry a large non-zero value in that
        // position.
        coordinateSystem = new ProjectionParams("NV-E-2701", String.valueOf(zone), 1, 34.75, -115.583333333333, 0.9999, 200000, 8000000, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 42, 35, -117.01, -114.04, 0, 0, 69770.5924, 8028661.8850, 339966.9596, 8805835.5551, "NA", -2, -2);
        break;
      case 32108:
        coordinateSystem = new ProjectionParams("NV-C-2702", String.valueOf(zone), 1, 34.75, -116.666666666667, 0.9999, 500000, 6000000, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 40.99, 36, -118.18, -114.99, 0, 0, 362659.3383, 6139743.7688, 650264.3935, 6694983.7149, "NA", -2, -2);
        break;
      case 32109:
        coordinateSystem = new ProjectionParams("NV-W-2703", String.valueOf(zone), 1, 34.75, -118.583333333333, 0.9999, 800000, 4000000, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 42, 36.96, -120, -116.99, 0, 0, 673859.6330, 4247236.6449, 940090.9379, 4805895.6850, "NA", -2, -2);
        break;
      case 32110:
        // NH passes 300000 and 0 as the seventh and eighth arguments, with 0.999966667 as the
        // sixth, the same sixth value as ME-W and the IN rows.
        coordinateSystem = new ProjectionParams("NH---2800", String.valueOf(zone), 1, 42.5, -71.6666666666667, 0.999966667, 300000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 45.31, 42.7, -72.56, -70.65, 0, 0, 226805.5479, 22603.2298, 383299.7381, 312712.6906, "NA", -2, -2);
        break;
      case 32111:
        // NJ shares its fourth to seventh arguments (38.8333333333333, -74.5, 0.9999, 150000) with
        // NY-E but differs from the twenty-first argument on. The two rows must not be merged or
        // copied wholesale.
        coordinateSystem = new ProjectionParams("NJ---2900", String.valueOf(zone), 1, 38.8333333333333, -74.5, 0.9999, 150000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 41.35, 38.87, -75.6, -73.89, 0, 0, 57733.4085, -20167.5315, 203966.8014, 281066.3612, "NA", -2, -2);
        break;
      case 32112:
        // The NM rows share 31 as the fourth argument. Their seventh steps 165000, 500000, 830000,
        // and their sixth differs in each row.
        coordinateSystem = new ProjectionParams("NM-E-3001", String.valueOf(zone), 1, 31, -104.333333333333, 0.999909091, 165000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 37, 32, -105.71, -103, 0, 0, 33975.7707, 111644.9235, 290984.4259, 666375.0710, "NA", -2, -2);
        break;
      case 32113:
        coordinateSystem = new ProjectionParams("NM-C-3002", String.valueOf(zone), 1, 31, -106.25, 0.9999, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 37, 31.78, -107.72, -104.84, 0, 0, 360771.5060, 87328.0745, 632597.9589, 666480.3190, "NA", -2, -2);
        break;
      case 32114:
        coordinateSystem = new ProjectionParams("NM-W-3003", String.valueOf(zone), 1, 31, -107.833333333333, 0.999916667, 830000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 37, 31.33, -109.05, -106.32, 0, 0, 714210.8375, 36977.3011, 920726.7283, 666173.1978, "NA", -2, -2);
        break;
      case 32115:
        // NY-E repeats NJ's fourth to seventh arguments. Its later values (45.02, 40.89 and the
        // last four numbers) belong to this zone only.
        coordinateSystem = new ProjectionParams("NY-E-3101", String.valueOf(zone), 1, 38.8333333333333, -74.5, 0.9999, 150000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 45.02, 40.89, -75.87, -73.24, 0, 0, 35378.7713, 227974.7515, 255350.1707, 689107.7394, "NA", -2, -2);
        break;
      case 32116:
        // NY-C and NY-W share 40 and 0.9999375 in the fourth and sixth positions. They differ in
        // the fifth by exactly 2 and in the seventh by 100000.
        coordinateSystem = new ProjectionParams("NY-C-3102", String.valueOf(zone), 1, 40, -76.5833333333333, 0.9999375, 250000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 44.4, 42, -77.75, -75.07, 0, 0, 153346.1079, 222752.4681, 375374.5352, 489823.2918, "NA", -2, -2);
        break;
      case 32117:
        coordinateSystem = new ProjectionParams("NY-W-3103", String.valueOf(zone), 1, 40, -78.5833333333333, 0.9999375, 350000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 43.64, 42, -79.76, -77.36, 0, 0, 252517.6336, 222763.8060, 450520.1082, 404984.3480, "NA", -2, -2);
        break;
      case 32118:
        // NY-L is the only NY row with third argument 2, and it uses 1 in the sixth position. A
        // state's rows cannot be assumed to share one third-argument value.
        coordinateSystem = new ProjectionParams("NY-L-3104", String.valueOf(zone), 2, 40.1666666666667, -74, 1, 300000, 0, 1, 41.0333333333333, 40.6666666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 41.21, 40.53, -74.05, -71.8, 0, 0, 277102.1637, 33718.9600, 490794.6230, 129387.2653, "NA", -2, -2);
        break;
      case 32119:
        // NC's seventh argument is the non-round 609601.22. Like the CO values, it is kept exactly
        // as written.
        coordinateSystem = new ProjectionParams("NC---3200", String.valueOf(zone), 2, 33.75, -79, 1, 609601.22, 0, 1, 36.1666666666667, 34.3333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 36.59, 33.83, -84.32, -75.39, 0, 0, 117107.3758, 11491.8435, 940177.4915, 326719.7326, "NA", -2, -2);
        break;
      case 32120:
        // ND-N and ND-S share -100.5 in the fifth position and 600000 and 0 in the seventh and
        // eighth.
        coordinateSystem = new ProjectionParams("ND-N-3301", String.valueOf(zone), 2, 47, -100.5, 1, 600000, 0, 1, 48.7333333333333, 47.4333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 49, 47.16, -104.05, -96.84, 0, 0, 330834.9323, 22883.4940, 878256.8267, 228776.9450, "NA", -2, -2);
        break;
      case 32121:
        coordinateSystem = new ProjectionParams("ND-S-3302", String.valueOf(zone), 2, 45.6666666666667, -100.5, 1, 600000, 0, 1, 47.4833333333333, 46.1833333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 47.82, 45.93, -104.05, -96.55, 0, 0, 324736.0741, 35492.6157, 904705.3997, 245626.3002, "NA", -2, -2);
        break;
      case 32122:
        // OH-N and OH-S share -82.5 in the fifth position and 600000 and 0 in the seventh and
        // eighth, the same pair as ND.
        coordinateSystem = new ProjectionParams("OH-N-3401", String.valueOf(zone), 2, 39.6666666666667, -82.5, 1, 600000, 0, 1, 41.7, 40.4333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 42.33, 40.11, -84.79, -80.52, 0, 0, 403035.4106, 50037.9436, 768832.0282, 297193.4006, "NA", -2, -2);
        break;
      case 32123:
        coordinateSystem = new ProjectionParams("OH-S-3402", String.valueOf(zone), 2, 38, -82.5, 1, 600000, 0, 1, 40.0333333333333, 38.7333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 40.35, 38.4, -84.81, -80.7, 0, 0, 398219.4372, 45991.4538, 758111.7741, 263407.7603, "NA", -2, -2);
        break;
      case 32124:
        // OK-N and OK-S share -98 in the fifth position and 600000 and 0 in the seventh and
        // eighth.
        coordinateSystem = new ProjectionParams("OK-N-3501", String.valueOf(zone), 2, 35, -98, 1, 600000, 0, 1, 36.7666666666667, 35.5666666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 37, 35.27, -103, -94.43, 0, 0, 145176.9959, 34820.8524, 924814.0110, 234484.7720, "NA", -2, -2);
        break;
      case 32125:
        coordinateSystem = new ProjectionParams("OK-S-3502", String.valueOf(zone), 2, 33.3333333333333, -98, 1, 600000, 0, 1, 35.2333333333333, 33.9333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 35.56, 33.62, -100, -94.43, 0, 0, 414387.7434, 32528.5736, 931270.4859, 251620.1388, "NA", -2, -2);
        break;
      case 32126:
        // OR-N and OR-S pass 2500000 and 1500000 as the seventh argument, with 0 as the eighth in
        // both.
        coordinateSystem = new ProjectionParams("OR-N-3601", String.valueOf(zone), 2, 43.6666666666667, -120.5, 1, 2500000, 0, 1, 46, 44.3333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 46.25, 43.95, -124.17, -116.47, 0, 0, 2207116.8067, 39214.5883, 2824152.7336, 299313.5033, "NA", -2, -2);
        break;
      case 32127:
        coordinateSystem = new ProjectionParams("OR-S-3602", String.valueOf(zone), 2, 41.6666666666667, -120.5, 1, 1500000, 0, 1, 44, 42.3333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 44.56, 41.99, -124.59, -116.9, 0, 0, 1160413.4105, 43511.1118, 1799856.5177, 329408.4342, "NA", -2, -2);
        break;
      case 32128:
        // PA-N and PA-S share -77.75 in the fifth position and 600000 and 0 in the seventh and
        // eighth.
        coordinateSystem = new ProjectionParams("PA-N-3701", String.valueOf(zone), 2, 40.1666666666667, -77.75, 1, 600000, 0, 1, 41.95, 40.8833333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 42.52, 40.61, -80.52, -74.7, 0, 0, 365568.7301, 51873.1803, 858964.8870, 264701.5958, "NA", -2, -2);
        break;
      case 32129:
        coordinateSystem = new ProjectionParams("PA-S-3702", String.valueOf(zone), 2, 39.3333333333333, -77.75, 1, 600000, 0, 1, 40.9666666666667, 39.9333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 41.17, 39.72, -80.53, -74.73, 0, 0, 362490.2882, 45548.6262, 859794.6690, 209415.9846, "NA", -2, -2);
        break;
      case 32130:
        // RI's sixth argument, 0.99999375, carries more digits than its neighbours. Truncating it
        // would change the row.
        coordinateSystem = new ProjectionParams("RI---3800", String.valueOf(zone), 1, 41.0833333333333, -71.5, 0.99999375, 100000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 42.01, 41.27, -71.85, -71.09, 0, 0, 66407.2099, 4149.1392, 133592.7901, 104107.2603, "NA", -2, -2);
        break;
      case 32133:
        // Codes 32131 and 32132 have no case, so the run continues at 32133. SC's seventh argument
        // is 609600, which differs from NC's 609601.22.
        coordinateSystem = new ProjectionParams("SC---3900", String.valueOf(zone), 2, 31.8333333333333, -81, 1, 609600, 0, 1, 34.8333333333333, 32.5, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 35.21, 32.05, -83.35, -78.53, 0, 0, 386567.9711, 21032.2783, 845860.2339, 377250.6743, "NA", -2, -2);
        break;
      case 32134:
        // SD-N and SD-S share 600000 and 0 in the seventh and eighth positions. Their fifth
        // arguments differ (-100 against -100.333333333333).
        coordinateSystem = new ProjectionParams("SD-N-4001", String.valueOf(zone), 2, 43.8333333333333, -100, 1, 600000, 0, 1, 45.6833333333333, 44.4166666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 45.94, 44.15, -104.06, -96.45, 0, 0, 274445.5512, 40270.6815, 883189.4294, 242045.2257, "NA", -2, -2);
        break;
      case 32135:
        coordinateSystem = new ProjectionParams("SD-S-4002", String.valueOf(zone), 2, 42.3333333333333, -100.333333333333, 1, 600000, 0, 1, 44.4, 42.8333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 44.78, 42.49, -104.06, -96.44, 0, 0, 292873.9997, 24314.9308, 918350.9754, 278976.8541, "NA", -2, -2);
        break;
      case 32136:
        // TN passes 600000 and 0 as the seventh and eighth arguments, with 36.4166666666667 and
        // 35.25 as the tenth and eleventh.
        coordinateSystem = new ProjectionParams("TN---4100", String.valueOf(zone), 2, 34.3333333333333, -86, 1, 600000, 0, 1, 36.4166666666667, 35.25, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 36.68, 35, -90.32, -81.66, 0, 0, 205742.0613, 82671.0346, 996082.0131, 268971.7552, "NA", -2, -2);
        break;
      case 32137:
        // The five TX rows step the eighth argument by 1000000, from 1000000 here through 2000000,
        // 3000000 and 4000000 to 5000000 at TX-S. Their seventh values go 200000, 600000, 700000,
        // 600000, 300000. Two labels use two-letter middle parts (NC, SC), so label lengths vary.
        coordinateSystem = new ProjectionParams("TX-N-4201", String.valueOf(zone), 2, 34, -101.5, 1, 200000, 1000000, 1, 36.1833333333333, 34.65, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 36.49, 34.31, -103.03, -99.99, 0, 0, 57317.9837, 1035439.5662, 338079.7297, 1278450.0178, "NA", -2, -2);
        break;
      case 32138:
        coordinateSystem = new ProjectionParams("TX-NC-4202", String.valueOf(zone), 2, 31.6666666666667, -98.5, 1, 600000, 2000000, 1, 33.9666666666667, 32.1333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 34.58, 31.72, -103.06, -94, 0, 0, 168925.2184, 2017265.0981, 1026340.6098, 2332143.3626, "NA", -2, -2);
        break;
      case 32139:
        coordinateSystem = new ProjectionParams("TX-C-4203", String.valueOf(zone), 2, 29.6666666666667, -100.333333333333, 1, 700000, 3000000, 1, 31.8833333333333, 30.1166666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 32.26, 29.78, -106.65, -93.51, 0, 0, 91382.5171, 3029793.9690, 1359462.1608, 3307224.9370, "NA", -2, -2);
        break;
      case 32140:
        coordinateSystem = new ProjectionParams("TX-SC-4204", String.valueOf(zone), 2, 27.8333333333333, -99, 1, 600000, 4000000, 1, 30.2833333333333, 28.3833333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 30.67, 27.78, -105, -93.77, 0, 0, 8986.6494, 4009781.4798, 1109314.0477, 4328046.4419, "NA", -2, -2);
        break;
      case 32141:
        coordinateSystem = new ProjectionParams("TX-S-4205", String.valueOf(zone), 2, 25.6666666666667, -98.5, 1, 300000, 5000000, 1, 27.8333333333333, 26.1666666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 28.2, 25.83, -100.2, -96.85, 0, 0, 129543.4629, 5018853.6899, 438372.0279, 5281817.5368, "NA", -2, -2);
        break;
      case 32142:
        // The three UT rows share -111.5 and 500000 in the fifth and seventh positions. Their
        // eighth argument steps 1000000, 2000000, 3000000, the same step as the TX rows.
        coordinateSystem = new ProjectionParams("UT-N-4301", String.valueOf(zone), 2, 40.3333333333333, -111.5, 1, 500000, 1000000, 1, 41.7833333333333, 40.7166666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 42, 40.56, -114.05, -109.05, 0, 0, 284027.0557, 1026986.1455, 707505.7072, 1188193.7207, "NA", -2, -2);
        break;
      case 32143:
        coordinateSystem = new ProjectionParams("UT-C-4302", String.valueOf(zone), 2, 38.3333333333333, -111.5, 1, 500000, 2000000, 1, 40.65, 39.0166666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 41.08, 38.49, -114.05, -109.05, 0, 0, 277549.3321, 2021431.8387, 713729.3387, 2308013.4967, "NA", -2, -2);
        break;
      case 32144:
        coordinateSystem = new ProjectionParams("UT-S-4303", String.valueOf(zone), 2, 36.6666666666667, -111.5, 1, 500000, 3000000, 1, 38.35, 37.2166666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 38.58, 36.99, -114.05, -109.04, 0, 0, 273038.3315, 3039851.4748, 718063.2890, 3215389.4067, "NA", -2, -2);
        break;
      case 32145:
        // VT's sixth argument is 0.999964286, a value no other row uses.
        coordinateSystem = new ProjectionParams("VT---4400", String.valueOf(zone), 1, 42.5, -72.5, 0.999964286, 500000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 45.02, 42.73, -73.44, -71.51, 0, 0, 422982.1130, 22644.6648, 581933.9621, 278245.0530, "NA", -2, -2);
        break;
      case 32146:
        // VA-N and VA-S share 3500000 in the seventh position. Their eighth arguments are 2000000
        // and 1000000 respectively.
        coordinateSystem = new ProjectionParams("VA-N-4501", String.valueOf(zone), 2, 37.6666666666667, -78.5, 1, 3500000, 2000000, 1, 39.2, 38.0333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 39.46, 37.78, -80.05, -76.51, 0, 0, 3363434.3107, 2012622.8118, 3676208.2257, 2199835.7224, "NA", -2, -2);
        break;
      case 32147:
        coordinateSystem = new ProjectionParams("VA-S-4502", String.valueOf(zone), 2, 36.3333333333333, -78.5, 1, 3500000, 1000000, 1, 37.9666666666667, 36.7666666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 38.27, 36.54, -83.68, -75.32, 0, 0, 3036306.1186, 1027084.7300, 3798176.7140, 1227370.5128, "NA", -2, -2);
        break;
      case 32148:
        // WA-N and WA-S share 500000 and 0 in the seventh and eighth positions. Their fifth
        // arguments differ (-120.833333333333 against -120.5).
        coordinateSystem = new ProjectionParams("WA-N-4601", String.valueOf(zone), 2, 47, -120.833333333333, 1, 500000, 0, 1, 48.7333333333333, 47.5, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 49.05, 47.08, -124.79, -117.03, 0, 0, 202656.1791, 16031.4207, 788746.9402, 229671.2630, "NA", -2, -2);
        break;
      case 32149:
        coordinateSystem = new ProjectionParams("WA-S-4602", String.valueOf(zone), 2, 45.3333333333333, -120.5, 1, 500000, 0, 1, 47.3333333333333, 45.8333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 47.61, 45.54, -124.4, -116.92, 0, 0, 187754.6365, 30497.7688, 781043.7173, 259585.0321, "NA", -2, -2);
        break;
      case 32150:
        // WV-N and WV-S pass 600000 and 0 as the seventh and eighth arguments. Their fifth values
        // differ by 1.5 (-79.5 against -81).
        coordinateSystem = new ProjectionParams("WV-N-4701", String.valueOf(zone), 2, 38.5, -79.5, 1, 600000, 0, 1, 40.25, 39, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 40.64, 38.76, -81.76, -77.73, 0, 0, 403546.8531, 29270.4606, 753865.5976, 238890.8448, "NA", -2, -2);
        break;
      case 32151:
        coordinateSystem = new ProjectionParams("WV-S-4702", String.valueOf(zone), 2, 37, -81, 1, 600000, 0, 1, 38.8833333333333, 37.4833333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 39.16, 37.2, -82.65, -79.06, 0, 0, 453513.4977, 23502.1706, 773116.7841, 243745.5465, "NA", -2, -2);
        break;
      case 32152:
        // The three WI rows share -90 and 600000 in the fifth and seventh positions and differ in
        // the fourth, tenth and eleventh.
        coordinateSystem = new ProjectionParams("WI-N-4801", String.valueOf(zone), 2, 45.1666666666667, -90, 1, 600000, 0, 1, 46.7666666666667, 45.5666666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 47.3, 45.38, -92.89, -88.05, 0, 0, 374427.4323, 24474.5751, 752749.5534, 239971.2689, "NA", -2, -2);
        break;
      case 32153:
        coordinateSystem = new ProjectionParams("WI-C-4802", String.valueOf(zone), 2, 43.8333333333333, -90, 1, 600000, 0, 1, 45.5, 44.25, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 45.8, 43.99, -92.89, -86.25, 0, 0, 368962.7036, 20394.9761, 900785.9536, 249710.0915, "NA", -2, -2);
        break;
      case 32154:
        coordinateSystem = new ProjectionParams("WI-S-4803", String.valueOf(zone), 2, 42, -90, 1, 600000, 0, 1, 44.0666666666667, 42.7333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 44.33, 42.49, -91.43, -86.96, 0, 0, 482435.6354, 55443.7792, 854813.5999, 263451.7872, "NA", -2, -2);
        break;
      case 32155:
        // The four WY rows share 40.5 and 0.9999375 in the fourth and sixth positions. The seventh
        // steps 200000, 400000, 600000, 800000, and the eighth alternates 0, 100000, 0, 100000.
        coordinateSystem = new ProjectionParams("WY-E-4901", String.valueOf(zone), 1, 40.5, -105.166666666667, 0.9999375, 200000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 45, 41, -106.33, -104.05, 0, 0, 102127.9018, 56121.7195, 293945.9252, 500522.8409, "NA", -2, -2);
        break;
      case 32156:
        coordinateSystem = new ProjectionParams("WY-EC-4902", String.valueOf(zone), 1, 40.5, -107.333333333333, 0.9999375, 400000, 100000, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 45, 41, -108.63, -106, 0, 0, 291751.5422, 156318.5452, 512174.6660, 600729.3640, "NA", -2, -2);
        break;
      case 32157:
        coordinateSystem = new ProjectionParams("WY-WC-4903", String.valueOf(zone), 1, 40.5, -108.75, 0.9999375, 600000, 0, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 45, 41, -111.05, -107.5, 0, 0, 480533.7763, 56273.7365, 705163.5871, 500845.4780, "NA", -2, -2);
        break;
      case 32158:
        coordinateSystem = new ProjectionParams("WY-W-4904", String.valueOf(zone), 1, 40.5, -110.083333333333, 0.9999375, 800000, 100000, 1, 0, 0, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 44.66, 41, -111.05, -109.05, 0, 0, 718673.8590, 155971.1804, 887776.2423, 600393.9977, "NA", -2, -2);
        break;
      // 32199 follows 32158 out of numeric order. Java matches cases by value, not by position, so
      // appending rows here works as long as no label repeats.
      case 32199:
        coordinateSystem = new ProjectionParams("LA-O-1703", String.valueOf(zone), 2, 25.5, -91.3333333333333, 1, 1000000, 0, 1, 27.8333333333333, 26.1666666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 33.02, 28.85, -94.04, -88.76, 0, 0, 734891.5575, 377005.2875, 1246244.4400, 838558.2498, "NA", -2, -2);
        break;
      case 32161:
        // The PV row uses 200000 for both the seventh and eighth arguments. Its twenty-first to
        // twenty-fourth values (21.85, 14.93, -68.48, -63.89) span a wider range than its tenth
        // and eleventh.
        coordinateSystem = new ProjectionParams("PV---5200", String.valueOf(zone), 2, 17.8333333333333, -66.4333333333333, 1, 200000, 200000, 1, 18.4333333333333, 18.0333333333333, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 21.85, 14.93, -68.48, -63.89, 0, 0, 111231.1231, 183231.7365, 398754.6302, 277013.7472, "NA", -2, -2);
        break;
      case 32100:
        // MT is reached by 32100, a code below the 32107 that starts the NV run, which again shows
        // case order has no effect on matching. Its tenth and eleventh values are the whole
        // numbers 49 and 45.
        coordinateSystem = new ProjectionParams("MT---2500", String.valueOf(zone), 2, 44.25, -109.5, 1, 600000, 0, 1, 49, 45, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 49, 44.35, -116.07, -104.04, 0, 0, 79007.9567, 27511.8821, 1036701.0997, 547834.4743, "NA", -2, -2);
        break;
      case 32104:
        // NE passes 500000 and 0 as the seventh and eighth arguments, with 43 and 40 as the tenth
        // and eleventh.
        coordinateSystem = new ProjectionParams("NE---2600", String.valueOf(zone), 2, 39.8333333333333, -100, 1, 500000, 0, 1, 43, 40, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 43, 40, -104.06, -95.32, 0, 0, 153428.3468, 26645.0430, 899448.1161, 361947.0437, "NA", -2, -2);
        break;
      case 2205:
        // The code 2205 has four digits, and String.valueOf gives "2205" with no padding. Labels
        // built from codes therefore vary in length.
        coordinateSystem = new ProjectionParams("KY-N-1601", String.valueOf(zone), 2, 37.5, -84.25, 1, 500000, 0, 1, 37.9666666666667, 38.9666666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 39.14, 37.71, -85.96, -82.48, 0, 0, 351924.0102, 27989.8177, 657770.2583, 183547.8428, "NA", -2, -2);
        break;
      case 3088:
        // The single KY row (3088) passes 1500000 and 1000000 as the seventh and eighth arguments,
        // the same pair as IA-N.
        coordinateSystem = new ProjectionParams("KY---1600", String.valueOf(zone), 2, 36.3333333333333, -85.75, 1, 1500000, 1000000, 1, 37.0833333333333, 38.6666666666667, ellipsoid, greenwich, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 39.14, 36.5, -89.56, -81.96, 0, 0, 1171222.7714, 1024964.2874, 1837730.9270, 1318102.2482, "NA", -2, -2);
        // The final break only leaves the switch, so removing it changes nothing today. A case
        // appended below must keep this break above it, or a 3088 call would fall through and the
        // appended row would overwrite KY.
        break;
    }
  }
}

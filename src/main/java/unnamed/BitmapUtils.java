package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers for the pictures of the records (icons and photos) and for the names and
 * drawables of the record types.
 */
public abstract class BitmapUtils {

    /**
     * Decodes a bitmap resource sampled down toward reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = MapUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Saves the bitmap, scaled so that its longer side is at most size pixels, as a JPEG file in
     * files/cache and returns the file's path; "" when it cannot be written. The storing of the
     * record moves the file to its photo folder.
     */
    public static String saveThumbnail(Context context, Bitmap bitmap, int size) {
        Bitmap scaled = bitmap;
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > size) {
            scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * size / longer, bitmap.getHeight() * size / longer, true);
        }
        File folder = new File(context.getFilesDir() + File.separator + "cache");
        folder.mkdirs();
        try {
            File file = File.createTempFile("MTP", ".jpg", folder);
            FileOutputStream out = new FileOutputStream(file);
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e("MobileTopographerGIS", "BitmapUtils.saveThumbnail(): " + e.getMessage());
            return "";
        } finally {
            if (scaled != bitmap) {
                scaled.recycle();
            }
        }
    }

    /**
     * Draws the view as it is now into a bitmap of its size.
     */
    public static Bitmap fromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The icon of a record: by its record type, and for entities and shapes by their own type.
     * With tint the icon is tinted with color.
     */
    public static Drawable getFeatureDrawable(Context context, Feature feature, int color, boolean tint) {
        int drawableId;
        switch (feature.getRecordType()) {
            case 1:
                drawableId = R.drawable.survey;
                break;
            case 2:
                drawableId = getTypeDrawable(((Entity) feature).getType(), R.drawable.entity_icon);
                break;
            case 3:
                drawableId = getTypeDrawable(((Shape) feature).getType(), R.drawable.shape_icon);
                break;
            case 4:
                drawableId = R.drawable.point_icon2;
                break;
            case 10:
                drawableId = R.drawable.area;
                break;
            case 21:
                drawableId = R.drawable.route_icon;
                break;
            case 23:
                drawableId = R.drawable.polyline2;
                break;
            default:
                drawableId = R.drawable.list;
                break;
        }
        Drawable drawable = DrawableResources.getDrawable(context, drawableId).mutate();
        if (tint) {
            drawable.setTint(color);
        }
        return drawable;
    }

    /**
     * Entity and shape types: 1 point, 2 multipoint, 3 polyline, 4 polygon (for shapes a ring).
     */
    public static int getTypeDrawable(int type, int unknown) {
        switch (type) {
            case 1:
                return R.drawable.point_icon;
            case 2:
                return R.drawable.multipoint_icon;
            case 3:
                return R.drawable.polyline;
            case 4:
                return R.drawable.ring_icon;
            default:
                return unknown;
        }
    }

    public static String getEntityTypeName(int type) {
        int[] names = {R.string.entitytype0, R.string.entitytype1, R.string.entitytype2, R.string.entitytype3, R.string.entitytype4};
        return MyApplication.getAppContext().getString(names[type >= 0 && type < names.length ? type : 0]);
    }

    public static String getShapeTypeName(int type) {
        int[] names = {R.string.shapetype0, R.string.shapetype1, R.string.shapetype2, R.string.shapetype3, R.string.shapetype4};
        return MyApplication.getAppContext().getString(names[type >= 0 && type < names.length ? type : 0]);
    }

    /**
     * Names of the tree node types: 1 survey, 2 entity, 3 shape, 4 point, 5 area.
     */
    public static String getObjectTypeName(int type) {
        int[] names = {R.string.objecttype0, R.string.objecttype1, R.string.objecttype2, R.string.objecttype3, R.string.objecttype4, R.string.objecttype5};
        return MyApplication.getAppContext().getString(names[type >= 0 && type < names.length ? type : 0]);
    }

    /**
     * The values of an area's info window: [0] the area enclosed by the outer ring, [1] the number
     * of holes, [2] the area of the holes, [3] the net area, in square metres on the grid of the
     * coordinate system crsCode. The holes are the rings that follow the outer ring in the entity,
     * up to the next outer ring (container 0).
     */
    public static double[] getAreaValues(SurveyEntity entity, PointGroupItem outer, int crsCode) {
        double[] values = new double[4];
        boolean inPolygon = false;
        for (PointGroupItem ring : entity.getShapes()) {
            if (ring == outer) {
                inPolygon = true;
                values[0] = getRingArea(ring, crsCode);
            } else if (inPolygon) {
                if (ring.getContainer() == 0) break;
                values[1]++;
                values[2] += getRingArea(ring, crsCode);
            }
        }
        values[3] = values[0] - values[2];
        return values;
    }

    /**
     * The area of a ring from its grid coordinates, all in the zone of its first point.
     */
    public static double getRingArea(PointGroupItem ring, int crsCode) {
        FullPoint converted = new FullPoint();
        double sum = 0;
        int zone = -1;
        String ns = "X";
        double[] first = null, previous = null;
        for (ShapePoint shapePoint : ring.getPoints()) {
            Point2 p = shapePoint.getPoint();
            converted.setGeodeticForced(crsCode, p.getLabel(), p.getLatitude(), p.getLongitude(), p.getAltitude(), p.getHeight(), zone, ns);
            double[] xy = {converted.getGx(), converted.getGy()};
            if (first == null) {
                first = xy;
                zone = converted.getZone();
                ns = converted.getUtmNs();
            } else {
                sum += previous[0] * xy[1] - xy[0] * previous[1];
            }
            previous = xy;
        }
        if (first != null) {
            sum += previous[0] * first[1] - first[0] * previous[1];
        }
        return Math.abs(sum) / 2.0;
    }

    /**
     * The values of a line's info window: [0] the length of all the entity's legs, [1] the number
     * of legs, [2] the length of the leg, [3] the distance from the leg's start to its end, in
     * metres.
     */
    public static float[] getPointValues(SurveyEntity entity, PointGroupItem leg) {
        float[] values = new float[4];
        for (PointGroupItem part : entity.getShapes()) {
            values[0] += getLegLength(part);
        }
        values[1] = entity.getShapeCount();
        values[2] = getLegLength(leg);
        if (leg.getNumPoints() > 1) {
            Point2 start = leg.getPoints().get(0).getPoint();
            Point2 end = leg.getPoints().get(leg.getNumPoints() - 1).getPoint();
            float[] results = new float[1];
            Location.distanceBetween(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude(), results);
            values[3] = results[0];
        }
        return values;
    }

    public static float getLegLength(PointGroupItem leg) {
        float length = 0;
        float[] results = new float[1];
        for (int i = 1; i < leg.getNumPoints(); i++) {
            Point2 a = leg.getPoints().get(i - 1).getPoint();
            Point2 b = leg.getPoints().get(i).getPoint();
            Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), results);
            length += results[0];
        }
        return length;
    }
}

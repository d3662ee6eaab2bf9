package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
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
}

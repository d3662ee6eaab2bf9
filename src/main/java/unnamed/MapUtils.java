/*
 * Static helpers that turn drawables into Google Maps marker icons, convert and format distances,
 * areas, speeds and temperatures by small integer unit codes, and name coordinate systems by
 * integer code. loadSettings reads the default SharedPreferences into an AppSettings object, and
 * that object is then passed to the offset, point and quality helpers, so keys must be stored with
 * the types loadSettings expects. In the distance helpers, unit code 2 means international feet, 3
 * means US survey feet, and anything else is treated as metric. The file and URI helpers copy,
 * move, delete and resolve files, and several of them are synchronized on the class so they run
 * one at a time. The toast and dialog helpers build their views from layout and string resources,
 * and take the application context from MyApplication where no context is passed.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.velrinex.mobiletopographergis.DialogFragments.OutOfBoundsDialogFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class MapUtils {

	/**
	 * Process-wide mutable unit code shared by every caller of this class. Its starting value 0
	 * matches no case in the unit switches here, so those switches treat it as their default.
	 */
	public static int cachedUnitCode = 0;

	/**
	 * Renders a drawable at its intrinsic size into an ARGB_8888 bitmap, tinted with the given
	 * color, and wraps it as a map marker icon. A drawable that reports no intrinsic size (-1)
	 * makes Bitmap.createBitmap throw IllegalArgumentException.
	 */
	static public BitmapDescriptor drawableToBitmap(Context context, int drawableId, int color) {

		Drawable drawable = DrawableResources.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        // The tint is set before the draw so the pixels written to the canvas carry the color;
        // tinting after the draw would leave the bitmap unchanged.
        DrawableCompat.setTint(drawable, color);
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);

    }

    /**
     * Same as drawableToBitmap but forces a square of pixels by pixels, so a non-square drawable
     * is stretched to fill it. pixels must be positive or createBitmap throws.
     */
    static public BitmapDescriptor drawableToSquareBitmap(Context context, int drawableId, int pixels, int color) {

        Drawable drawable = DrawableResources.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, pixels, pixels);
        DrawableCompat.setTint(drawable, color);
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);

    }

	/**
	 * Builds the current-position marker from a vector resource. Its size comes from a dimension
	 * resource in device pixels, so it scales with screen density.
	 */
	static public BitmapDescriptor createCurrentPositionMarker(Resources resources, int color) {

		int pixels = resources.getDimensionPixelSize(R.dimen.mapcurrentpositionmarkersize);

		VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(resources, R.drawable.currentmarker, null);

		Bitmap bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);

		// The bounds must match the bitmap so the vector is rasterized to fill it exactly.
		vectorDrawable.setBounds(0, 0, pixels, pixels);
		if (Build.VERSION.SDK_INT >= 23)
			vectorDrawable.setTint(color);
		else
			vectorDrawable.setTint(color);
		vectorDrawable.draw(new Canvas(bitmap));

		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}

	/**
	 * Maps the integer unit code to a display string: codes 2 and 3 pick their own resources,
	 * while 1 and any unknown code share the metric one.
	 */
	public static String getDistanceUnitName(Context context, int unitCode) {

		String unit;

		switch (unitCode) {
			case 1:
				unit = context.getString(R.string.monm);
				break;

			case 2:
				unit = context.getString(R.string.monf);
				break;

			case 3:
				unit = context.getString(R.string.monsf);
				break;

			default:
				unit = context.getString(R.string.monm);
				break;
		}

		return unit;

	}

	/**
	 * Same mapping as getDistanceUnitName, returned as a CharSequence for callers that set it
	 * straight into views.
	 */
	public static CharSequence getDistanceUnitLabel(Context context, int unitCode) {

		CharSequence unit;

		switch (unitCode) {
			case 1:
				unit = context.getString(R.string.monm);
				break;

			case 2:
				unit = context.getString(R.string.monf);
				break;

			case 3:
				unit = context.getString(R.string.monsf);
				break;

			default:
				unit = context.getString(R.string.monm);
				break;
		}

		return unit;

	}

	/**
	 * Classifies a satellite id by fixed ranges. The ranges do not overlap, so the order of the
	 * checks does not matter. Any id outside them, including 0 or a negative id, is reported as
	 * GPS; for example 70 gives GLONASS, 200 gives QZSS and 236 gives GPS.
	 */
	public static GnssConstellation getSatelliteSystem(int prn) {
		
		if (prn >= 65 && prn <= 96) { // IDs of GLONASS satellites.
            return GnssConstellation.GLONASS;
        }
		
		if (prn >= 301 && prn <= 330) { // 301..330  IDs of Galileo satellites.
            return GnssConstellation.GALILEO;
        }

        if (prn >= 193 && prn <= 200) { // IDs of QZSS satellites.
            return GnssConstellation.QZSS;
        }

        if (prn >= 201 && prn <= 235) { // 201..235   IDs of Beidou satellites.
            return GnssConstellation.BEIDOU;
        }

		return GnssConstellation.GPS; // else
		
	}

	/**
	 * Looks up a display name for a coordinate system code. A code with no case, such as 26947,
	 * falls to the default resource, so any new code used in settings or in the feet lists needs
	 * its own case here.
	 */
	public static CharSequence getCoordinateSystemName(Context context, int crsCode){

		switch (crsCode){

			case 2056: return context.getText(R.string.cg2056);
			case 2088: return context.getText(R.string.cg2088);
			case 2100: return context.getText(R.string.cggs87);
			case 2169: return context.getText(R.string.cg2169);
			case 2201: return context.getText(R.string.cg2201);
			case 2205: return context.getText(R.string.cg2205);
			case 2206: return context.getText(R.string.cg2206);
			case 2932: return context.getText(R.string.cg2932);
			case 2935: return context.getText(R.string.cg2935);
			case 2939: return context.getText(R.string.cg2939);
			case 2945: return context.getText(R.string.cg2945);
			case 2953: return context.getText(R.string.cg2953);
			case 2954: return context.getText(R.string.cg2954);
			case 3003: return context.getText(R.string.cgMonteZ1);
			case 3004: return context.getText(R.string.cgMonteZ2);
			case 3006: return context.getText(R.string.cg3006);
			case 3046: return context.getText(R.string.cgSrbEtrs);
			case 3057: return context.getText(R.string.cgisn93);
			case 3059: return context.getText(R.string.cgLKS92TM);
			case 3088: return context.getText(R.string.cg3088);
			case 3106: return context.getText(R.string.cg3106);
			case 3114: return context.getText(R.string.cg3114);
			case 3115: return context.getText(R.string.cg3115);
			case 3116: return context.getText(R.string.cg3116);
			case 3117: return context.getText(R.string.cg3117);
			case 3118: return context.getText(R.string.cg3118);
			case 3153: return context.getText(R.string.cg3153);
			case 3154: return context.getText(R.string.cg3154);
			case 3162: return context.getText(R.string.cg3162);
			case 3346: return context.getText(R.string.cg3346);
			case 3348: return context.getText(R.string.cg3348);
			case 3350: return context.getText(R.string.cg3350);
			case 3402: return context.getText(R.string.cg3402);
			case 3403: return context.getText(R.string.cg3403);
			case 3581: return context.getText(R.string.cg3581);
			case 3763: return context.getText(R.string.cg3763);
			case 3765: return context.getText(R.string.cgCrTM);
			case 3779: return context.getText(R.string.cg3779);
			case 3780: return context.getText(R.string.cg3780);
			case 3781: return context.getText(R.string.cg3781);
			case 3799: return context.getText(R.string.cg3799);
			case 3802: return context.getText(R.string.cg3802);
			case 3844: return context.getText(R.string.cgs42);
			case 3942: return context.getText(R.string.cg3942);
			case 3943: return context.getText(R.string.cg3943);
			case 3944: return context.getText(R.string.cg3944);
			case 3945: return context.getText(R.string.cg3945);
			case 3946: return context.getText(R.string.cg3946);
			case 3947: return context.getText(R.string.cg3947);
			case 3948: return context.getText(R.string.cg3948);
			case 3949: return context.getText(R.string.cg3949);
			case 3950: return context.getText(R.string.cg3950);
			case 3979: return context.getText(R.string.cg3979);
			case 4082: return context.getText(R.string.cg4082);
			case 4326: return context.getText(R.string.cwgs84);
			case 5321: return context.getText(R.string.cg5321);
			case 5343: return context.getText(R.string.cg5343);
			case 5367: return context.getText(R.string.cg5367);
			case 5456: return context.getText(R.string.cg5456);
			case 5457: return context.getText(R.string.cg5457);
			case 5634: return context.getText(R.string.cg5634);
			case 5635: return context.getText(R.string.cg5635);
			case 5875: return context.getText(R.string.cg5875);
			case 6372: return context.getText(R.string.cg6372);
			case 6760: return context.getText(R.string.cg6760);
			case 7300: return context.getText(R.string.cgCGRS93);
			case 7392: return context.getText(R.string.cgKosova);
			case 7834: return context.getText(R.string.cg7834);
			case 20248: return context.getText(R.string.cgamg66);
			case 20348: return context.getText(R.string.cgamg84);
			case 22181: return context.getText(R.string.cg22181);
			case 22300: return context.getText(R.string.cg22300);
			case 22332: return context.getText(R.string.cg22332);
			case 22391: return context.getText(R.string.cg22391);
			case 22392: return context.getText(R.string.cg22392);
			case 22780: return context.getText(R.string.deir);
			case 22991: return context.getText(R.string.cg22991);
			case 22992: return context.getText(R.string.cg22992);
			case 22993: return context.getText(R.string.cg22993);
			case 22994: return context.getText(R.string.cg22994);
			case 23029: return context.getText(R.string.cgED50Z29);
			case 23030: return context.getText(R.string.cgED50Z30);
			case 23031: return context.getText(R.string.cgED50Z31);
			case 23035: return context.getText(R.string.cg23035);
			case 23700: return context.getText(R.string.cgEOV);
			case 23781: return context.getText(R.string.cg23781);
			case 23782: return context.getText(R.string.cg23782);
			case 24378: return context.getText(R.string.cg24378);
			case 24379: return context.getText(R.string.cg24379);
			case 24380: return context.getText(R.string.cg24380);
			case 24381: return context.getText(R.string.cg24381);
			case 24383: return context.getText(R.string.cg24383);

			// These four codes share one name. isMerchichCode tests the same set, and
			// showOutOfBoundsDialog gives them their own message.
			case 26191: return context.getText(R.string.cgmerchich);
			case 26192: return context.getText(R.string.cgmerchich);
			case 26194: return context.getText(R.string.cgmerchich);
			case 26195: return context.getText(R.string.cgmerchich);

			case 26331: return context.getText(R.string.cg26331);
			case 26391: return context.getText(R.string.cg26391);
			case 26392: return context.getText(R.string.cg26392);
			case 26393: return context.getText(R.string.cg26393);
			case 26891: return context.getText(R.string.cg26891);
			case 26898: return context.getText(R.string.cg26898);

			case 26929: return context.getText(R.string.cg26929);
			case 26930: return context.getText(R.string.cg26930);
			case 26931: return context.getText(R.string.cg26931);
			case 26932: return context.getText(R.string.cg26932);
			case 26933: return context.getText(R.string.cg26933);
			case 26934: return context.getText(R.string.cg26934);
			case 26935: return context.getText(R.string.cg26935);
			case 26936: return context.getText(R.string.cg26936);
			case 26937: return context.getText(R.string.cg26937);
			case 26938: return context.getText(R.string.cg26938);
			case 26939: return context.getText(R.string.cg26939);
			case 26940: return context.getText(R.string.cg26940);
			case 26941: return context.getText(R.string.cg26941);
			case 26942: return context.getText(R.string.cg26942);
			case 26943: return context.getText(R.string.cg26943);
			case 26944: return context.getText(R.string.cg26944);
			case 26945: return context.getText(R.string.cg26945);
			case 26946: return context.getText(R.string.cg26946);
			case 26948: return context.getText(R.string.cg26948);
			case 26949: return context.getText(R.string.cg26949);
			case 26950: return context.getText(R.string.cg26950);
			case 26951: return context.getText(R.string.cg26951);
			case 26952: return context.getText(R.string.cg26952);
			case 26953: return context.getText(R.string.cg26953);
			case 26954: return context.getText(R.string.cg26954);
			case 26955: return context.getText(R.string.cg26955);
			case 26956: return context.getText(R.string.cg26956);
			case 26957: return context.getText(R.string.cg26957);
			case 26958: return context.getText(R.string.cg26958);
			case 26959: return context.getText(R.string.cg26959);
			case 26960: return context.getText(R.string.cg26960);
			case 26961: return context.getText(R.string.cg26961);
			case 26962: return context.getText(R.string.cg26962);
			case 26963: return context.getText(R.string.cg26963);
			case 26964: return context.getText(R.string.cg26964);
			case 26965: return context.getText(R.string.cg26965);
			case 26966: return context.getText(R.string.cg26966);
			case 26967: return context.getText(R.string.cg26967);
			case 26968: return context.getText(R.string.cg26968);
			case 26969: return context.getText(R.string.cg26969);
			case 26970: return context.getText(R.string.cg26970);
			case 26971: return context.getText(R.string.cg26971);
			case 26972: return context.getText(R.string.cg26972);
			case 26973: return context.getText(R.string.cg26973);
			case 26974: return context.getText(R.string.cg26974);
			case 26975: return context.getText(R.string.cg26975);
			case 26976: return context.getText(R.string.cg26976);
			case 26977: return context.getText(R.string.cg26977);
			case 26978: return context.getText(R.string.cg26978);
			case 26980: return context.getText(R.string.cg26980);
			case 26981: return context.getText(R.string.cg26981);
			case 26982: return context.getText(R.string.cg26982);
			case 26983: return context.getText(R.string.cg26983);
			case 26984: return context.getText(R.string.cg26984);
			case 26985: return context.getText(R.string.cg26985);
			case 26986: return context.getText(R.string.cg26986);
			case 26987: return context.getText(R.string.cg26987);
			case 26988: return context.getText(R.string.cg26988);
			case 26989: return context.getText(R.string.cg26989);
			case 26990: return context.getText(R.string.cg26990);
			case 26991: return context.getText(R.string.cg26991);
			case 26992: return context.getText(R.string.cg26992);
			case 26993: return context.getText(R.string.cg26993);
			case 26994: return context.getText(R.string.cg26994);
			case 26995: return context.getText(R.string.cg26995);
			case 26996: return context.getText(R.string.cg26996);
			case 26997: return context.getText(R.string.cg26997);
			case 26998: return context.getText(R.string.cg26998);

			case 27700: return context.getText(R.string.cg27700);
			case 28348: return context.getText(R.string.cgmga94);
			case 28992: return context.getText(R.string.cg28992);
			case 29188: return context.getText(R.string.cg29188);
			case 29702: return context.getText(R.string.cg29702);
			case 29738: return context.getText(R.string.cg29738);
			case 30729: return context.getText(R.string.cg30729);
			case 31275: return context.getText(R.string.cgMgiBZ5);
			case 31276: return context.getText(R.string.cgMgiBZ6);
			case 31277: return context.getText(R.string.cgMgiBZ7);
			case 31965: return context.getText(R.string.cg31965);

			case 32100: return context.getText(R.string.cg32100);
			case 32104: return context.getText(R.string.cg32104);
			case 32107: return context.getText(R.string.cg32107);
			case 32108: return context.getText(R.string.cg32108);
			case 32109: return context.getText(R.string.cg32109);
			case 32110: return context.getText(R.string.cg32110);
			case 32111: return context.getText(R.string.cg32111);
			case 32112: return context.getText(R.string.cg32112);
			case 32113: return context.getText(R.string.cg32113);
			case 32114: return context.getText(R.string.cg32114);
			case 32115: return context.getText(R.string.cg32115);
			case 32116: return context.getText(R.string.cg32116);
			case 32117: return context.getText(R.string.cg32117);
			case 32118: return context.getText(R.string.cg32118);
			case 32119: return context.getText(R.string.cg32119);
			case 32120: return context.getText(R.string.cg32120);
			case 32121: return context.getText(R.string.cg32121);
			case 32122: return context.getText(R.string.cg32122);
			case 32123: return context.getText(R.string.cg32123);
			case 32124: return context.getText(R.string.cg32124);
			case 32125: return context.getText(R.string.cg32125);
			case 32126: return context.getText(R.string.cg32126);
			case 32127: return context.getText(R.string.cg32127);
			case 32128: return context.getText(R.string.cg32128);
			case 32129: return context.getText(R.string.cg32129);
			case 32130: return context.getText(R.string.cg32130);
			case 32133: return context.getText(R.string.cg32133);
			case 32134: return context.getText(R.string.cg32134);
			case 32135: return context.getText(R.string.cg32135);
			case 32136: return context.getText(R.string.cg32136);
			case 32137: return context.getText(R.string.cg32137);
			case 32138: return context.getText(R.string.cg32138);
			case 32139: return context.getText(R.string.cg32139);
			case 32140: return context.getText(R.string.cg32140);
			case 32141: return context.getText(R.string.cg32141);
			case 32142: return context.getText(R.string.cg32142);
			case 32143: return context.getText(R.string.cg32143);
			case 32144: return context.getText(R.string.cg32144);
			case 32145: return context.getText(R.string.cg32145);
			case 32146: return context.getText(R.string.cg32146);
			case 32147: return context.getText(R.string.cg32147);
			case 32148: return context.getText(R.string.cg32148);
			case 32149: return context.getText(R.string.cg32149);
			case 32150: return context.getText(R.string.cg32150);
			case 32151: return context.getText(R.string.cg32151);
			case 32152: return context.getText(R.string.cg32152);
			case 32153: return context.getText(R.string.cg32153);
			case 32154: return context.getText(R.string.cg32154);
			case 32155: return context.getText(R.string.cg32155);
			case 32156: return context.getText(R.string.cg32156);
			case 32157: return context.getText(R.string.cg32157);
			case 32158: return context.getText(R.string.cg32158);
			case 32161: return context.getText(R.string.cg32161);
			case 32199: return context.getText(R.string.cg32199);

			case 32600: return context.getText(R.string.cgutm);
			case 39420: return context.getText(R.string.cg39420);
			case 210001: return context.getText(R.string.cggs87h);
			case 210002: return context.getText(R.string.cggs87hk);
			case 230291: return context.getText(R.string.cgED50Z291);
			case 230301: return context.getText(R.string.cgED50Z301);
			case 230311: return context.getText(R.string.cgED50Z311);
			case 258280: return context.getText(R.string.cgETRS89Z2838);
			case 263311: return context.getText(R.string.cg263311);
			case 263911: return context.getText(R.string.cg263911);
			case 263921: return context.getText(R.string.cg263921);
			case 263931: return context.getText(R.string.cg263931);
			case 300301: return context.getText(R.string.cgMonteZ101);
			case 300401: return context.getText(R.string.cgMonteZ201);
			case 312770: return context.getText(R.string.cgSrbMgi);
			case 676001: return context.getText(R.string.cg676001);
			case 2024801: return context.getText(R.string.cgamg66A);
			case 2024802: return context.getText(R.string.cgamg66N);
			case 2024803: return context.getText(R.string.cgamg66V);
			case 2024804: return context.getText(R.string.cgamg66T);

			default: return context.getText(R.string.cgspcs83);
		}

	}

	/**
	 * Decodes an image file in two passes: first only the bounds, then the pixels at a reduced
	 * sample size. The sample size is the smaller of the two integer ratios; for example 4000x3000
	 * into 1000x1000 gives min(4, 3) = 3, which BitmapFactory rounds down to the power of two 2.
	 * Both target sizes must be non-zero or the division throws ArithmeticException.
	 */
	public static Bitmap decodeScaledBitmap(String imageFileString, int scaledWidth, int scaledHeight){

		Bitmap bitmap;
		BitmapFactory.Options bfo;
		int origHeight;
		int origWidth;

		bfo = new BitmapFactory.Options();
		bfo.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
		// outHeight, so no pixel memory is allocated.
		BitmapFactory.decodeFile(imageFileString, bfo);
		origWidth = bfo.outWidth;
		origHeight = bfo.outHeight;
		// A ratio below 1 truncates to 0. BitmapFactory treats any sample size of 1 or less as 1,
		// so a small image is decoded at full size.
		int sampleSize = Math.min( origWidth / scaledWidth, origHeight / scaledHeight );
		bfo.inJustDecodeBounds = false;
		bfo.inSampleSize = sampleSize;
		bfo.inPurgeable = true;
		bitmap = BitmapFactory.decodeFile(imageFileString, bfo);

		return bitmap;

	}

    /**
     * Returns the text after the last dot of the file name, without the dot. Content URIs take the
     * name from the provider's display name, and other schemes take the URI path. A null scheme
     * throws NullPointerException at the equals call.
     */
    public static synchronized String getFileExtension(Context context, Uri imageFileUri){

	    String path;

	    if (imageFileUri.getScheme().equals("content")) {
            DocumentFile resolver = DocumentFile.fromSingleUri(context, imageFileUri);
            path = resolver.getName();
        }
        else {
	        path = imageFileUri.getPath();
        }
	    
		if (path != null) {
			int start = path.lastIndexOf(".");
			// start > 0 excludes a name whose only dot is its first character, so ".nomedia"
			// yields an empty extension, while "archive.tar.gz" yields "gz".
			if (start > 0) {
				return path.substring(start + 1);
			}
		}
		return "";

	}

	/**
	 * Reads the display name through DocumentFile with the application context, whatever the URI
	 * scheme. With withExtension false the name is cut at the last dot, so "site.kml" gives
	 * "site". A name with no dot after its first character falls through to an empty string.
	 */
	public static synchronized String getFileName(Uri imageFileUri, boolean withExtension){

		String path;

		// getName returns null when the provider gives no name, and that leads to the empty
		// result.
		DocumentFile resolver = DocumentFile.fromSingleUri(MyApplication.getAppContext(), imageFileUri);
		path = resolver.getName();

		if (path != null) {
			if (withExtension) {
				return path;
			}
			else {
				int start = path.lastIndexOf(".");
				if (start > 0) {
					return path.substring(0, start);
				}
			}
		}
		return "";

	}

	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is ExternalStorageProvider.
	 */
	public static boolean isExternalStorageDocument(Uri uri) {
		// uriToFile relies on this check before it splits the document id into a volume and a
		// path.
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	/**
	 * Compares the URI authority with a fixed document-provider authority. uriToFile uses this to
	 * treat the document id as a plain path.
	 */
	public static boolean isLocalStorageDocument(Uri uri) {
		return "com.ianhanniballake.localstorage.documents".equals(uri.getAuthority());
	}

	/**
	 * Scans the running services that ActivityManager reports and matches them by fully qualified
	 * class name. On newer Android versions getRunningServices reports only the caller's own
	 * services.
	 */
	public static boolean isServiceRunning(Activity activity, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static double toDisplayDistance(double meters, int unitCode) {
	switch (unitCode){
			case 2:
				return kmToMiles(meters);
			case 3:
				return kmToMiles(meters);
			default:
				return meters;

		}
	}

	/**
	 * The format pattern is built from decimals, so 2 gives "%.2f". Locale.US keeps a dot as the
	 * decimal separator whatever the device locale. A negative decimals value makes an invalid
	 * pattern, and String.format throws.
	 */
	public static String formatSpeed(Context context, int unit, double speedInMetersPerSec, int decimals, boolean showSuffix) {
		String speedSuffix;
		switch (unit) {
			case 2:
				speedSuffix = context.getString(R.string.monmph);
				speedInMetersPerSec = kmToMiles(speedInMetersPerSec);
				break;
			case 3:
				speedSuffix = context.getString(R.string.monmph);
				speedInMetersPerSec = kmToMiles(speedInMetersPerSec);
				break;
			default:
				speedSuffix = context.getString(R.string.monkmph);
				break;
		}
		return String.format(Locale.US, "%." + decimals + "f", speedInMetersPerSec) + (showSuffix?speedSuffix:"");
	}

	/**
	 * Reads the default SharedPreferences into a new AppSettings, using the defaults given here
	 * for missing keys. A null context returns the settings as the AppSettings constructor leaves
	 * them. Most numbers are stored as strings and parsed, so a malformed value throws
	 * NumberFormatException out of this method; only elevation is guarded.
	 */
	public static AppSettings loadSettings(Context context) {

		SharedPreferences prefs;
		AppSettings settings = new AppSettings();

		if (context != null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// mapBackground defaults to 4 when it has never been set.
			settings.mapBackground = Integer.valueOf(prefs.getString("mapBackground", "4"));
			settings.imageOverlay = prefs.getBoolean("imageOverlay", false);
			settings.imageUri = prefs.getString("imageUri", "");
			settings.ulLat = prefs.getString("ul_lat", "");
			settings.ulLon = prefs.getString("ul_lon", "");
			settings.brLat = prefs.getString("br_lat", "");
			settings.brLon = prefs.getString("br_lon", "");
			// Slider values are stored as whole percentages and scaled to 0..1, so 40 becomes
			// 0.4f. The float cast before the division avoids integer division, which would give
			// 0.
			settings.imageTransparency = ((float) prefs.getInt("imageTransparency", 0) / 100);
			settings.wmsOverlay = prefs.getBoolean("wmsOverlay", false);
			settings.wmsServer = prefs.getString("wmsServer", "");
			settings.wmsTransparency = ((float) prefs.getInt("wmsTransparency", 0) / 100);
			// the coordinate system code is the base setting plus the selected US and Canadian zone offsets
			settings.crsCode = Integer.valueOf(prefs.getString("gs_setting", "32600"));
			// The stored strings are summed, not concatenated. With the defaults, "32600" + "0" +
			// "0" gives 32600. The sum must equal a case in getCoordinateSystemName, otherwise the
			// default name is shown. Values must be stored as numeric strings: a non-numeric value
			// throws NumberFormatException, and a value stored as another type makes getString
			// throw ClassCastException.
			settings.crsCode += Integer.valueOf(prefs.getString("us_zone", "0"));
			settings.crsCode += Integer.valueOf(prefs.getString("ca_zone", "0"));
			settings.units = Integer.valueOf(prefs.getString("units", "1"));
			settings.unitsEnz = Integer.valueOf(prefs.getString("unitsENZ", "1"));
			settings.tempUnits = Integer.valueOf(prefs.getString("tempUnits", "1"));
			// The Google offsets and centers are stored as strings and parsed as doubles. With the
			// 0.0 defaults, hasGoogleCenter reports no center.
			settings.googleCenterLat = Double.parseDouble(prefs.getString("googlecenterlat", "0.0"));
			settings.googleCenterLon = Double.parseDouble(prefs.getString("googlecenterlon", "0.0"));
			settings.googleLat = Double.parseDouble(prefs.getString("googlelat", "0.0"));
			settings.googleLon = Double.parseDouble(prefs.getString("googlelon", "0.0"));
			settings.pointOnMapCenterLat = Double.parseDouble(prefs.getString("pointonmapcenterlat", "0.0"));
			settings.pointOnMapCenterLon = Double.parseDouble(prefs.getString("pointonmapcenterlon", "0.0"));
			settings.pointOnMapLat = Double.parseDouble(prefs.getString("pointonmaplat", "0.0"));
			settings.pointOnMapLon = Double.parseDouble(prefs.getString("pointonmaplon", "0.0"));
			// Times are stored as longs in milliseconds and compared with System.currentTimeMillis
			// in getPositionQuality. A zero time together with zero center coordinates makes
			// hasPointOnMapPosition false.
			settings.pointOnMapTime = prefs.getLong("pointonmaptime", 0);
			settings.knownPointCenterLat = Double.parseDouble(prefs.getString("knownpointcenterlat", "0.0"));
			settings.knownPointCenterLon = Double.parseDouble(prefs.getString("knownpointcenterlon", "0.0"));
			settings.knownPointLat = Double.parseDouble(prefs.getString("knownpointlat", "0.0"));
			settings.knownPointLon = Double.parseDouble(prefs.getString("knownpointlon", "0.0"));
			settings.knownPointTime = prefs.getLong("knownpointtime", 0);
			settings.measuringDetails = prefs.getBoolean("measuringdetails", true);
			// maxdop is stored in tenths, so the default 30 becomes 3.0. accthresh works the same
			// way, so 10 becomes 1.0, while maxacc and measthresh are used as stored.
			settings.maxDop = prefs.getInt("maxdop", 30) / 10f;
			settings.maxAcc = prefs.getInt("maxacc", 100);
			settings.accThresh = prefs.getInt("accthresh", 10)/10d;
			settings.measThresh = prefs.getInt("measthresh", 100);
			// A malformed elevation string falls back to 0 instead of aborting the whole load.
			try {
				settings.elevation = Double.parseDouble(prefs.getString("elevation", "0.0"));
			} catch (Exception ex) {
				settings.elevation = 0;
			}
			// These keys are read as floats, so they must have been written with putFloat, or
			// getFloat throws ClassCastException.
			settings.skyDomeZoomP = prefs.getFloat("skydomezoomp", 600);
			settings.skyDomeZoomL = prefs.getFloat("skydomezooml", 600);
			settings.appFolder = prefs.getString("appFolder", "");
		}

		return settings;

	}

	/**
	 * Formats an area given in square meters for the unit code. Code 2 divides by 0.3048 twice, 3
	 * divides by the US survey foot twice, and anything else keeps square meters. For example 1000
	 * m² with unit 2 and 2 decimals gives "10763.91", followed by the suffix with no space.
	 */
	public static String formatArea(Context context, int unit, double areaInSquareMeters, int decimals, boolean showSuffix) {
		String areaSuffix;
		switch (unit) {
			case 2:
				areaSuffix = context.getString(R.string.monf2);
				areaInSquareMeters = squareMetersToSquareFeet(areaInSquareMeters);
				break;
			case 3:
				areaSuffix = context.getString(R.string.monsf2);
				areaInSquareMeters = squareMetersToUsSquareFeet(areaInSquareMeters);
				break;
			default:
				areaSuffix = context.getString(R.string.monm2);
				break;
		}
		return String.format(Locale.US, "%." + decimals + "f", areaInSquareMeters) + (showSuffix?areaSuffix:"");
	}

	/**
	 * Picks a subsampling factor from the ratio of the image's shorter side to the matching
	 * requested side, rounded to the nearest integer. For 4000x3000 requested as 800x600, the
	 * height ratio 3000/600 gives 5, and BitmapFactory then uses the largest power of two not
	 * above it, which is 4. If the image already fits both sizes, the factor stays 1, and a
	 * rounded result of 0 is treated by BitmapFactory as 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float)height / (float)reqHeight);
			}
			else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}

		}
		return inSampleSize;

	}

	/**
	 * Converts meters to the display unit: 2 is international feet, 3 is US survey feet, and any
	 * other code leaves meters. For example 100 m gives about 328.0840 ft with unit 2 and about
	 * 328.0833 ft with unit 3. convertToMeters is the inverse.
	 */
	public static double convertMetersToUnit(double convVal, int unit) {

		switch (unit) {
			case 2:
				return metersToFeet(convVal);
			case 3:
				return metersToUsFeet(convVal);
			default:
				break;
		}
		return convVal;

	}

	/**
	 * Same unit rules as convertMetersToUnit, plus the matching suffix appended with no space. For
	 * example unit 2, 10 m and 1 decimal give "32.8" followed by the feet suffix.
	 */
	public static String formatDistance(Context context, int unit, double distanceInMeters, int decimals, boolean showSuffix) {
		String distanceSuffix;
		switch (unit) {
			case 2:
				distanceSuffix = context.getString(R.string.monf);
				distanceInMeters = metersToFeet(distanceInMeters);
				break;
			case 3:
				distanceSuffix = context.getString(R.string.monsf);
				distanceInMeters = metersToUsFeet(distanceInMeters);
				break;
			default:
				distanceSuffix = context.getString(R.string.monm);
				break;
		}
		return String.format(Locale.US, "%." + decimals + "f", distanceInMeters) + (showSuffix?distanceSuffix:"");
	}

	/**
	 * Float variant of formatDistance. The US factor here is the float 0.3048006F, so results can
	 * differ from formatDistance in the last digits shown.
	 */
	public static String formatDistanceFloat(Context context, int unit, float distanceInMeters, int decimals, boolean showSuffix) {
		String distanceSuffix;
		switch (unit) {
			case 2:
				distanceSuffix = context.getString(R.string.monf);
				distanceInMeters = metersToFeetFloat(distanceInMeters);
				break;
			case 3:
				distanceSuffix = context.getString(R.string.monsf);
				distanceInMeters = metersToUsFeetFloat(distanceInMeters);
				break;
			default:
				distanceSuffix = context.getString(R.string.monm);
				break;
		}
		return String.format(Locale.US, "%." + decimals + "f", distanceInMeters) + (showSuffix?distanceSuffix:"");
	}

	/**
	 * Uses the application context, so it can run without an activity. A missing service or any
	 * exception reports no network, and a connection that is still being set up counts as
	 * available.
	 */
	public static boolean isNetworkAvailable() {
		try {
			ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Renders an ARGB int as "alpha/red/green/blue" with decimal channels, so 0xFFFF0000 gives
	 * "255/255/0/0". The value -1 is 0xFFFFFFFF, which is opaque white, so white is shown as "-".
	 */
	public static String colorToString(int color) {
		if (color == -1) {
			return "-";
		}
		else {
			return Color.alpha(color) + "/" + Color.red(color) + "/" + Color.green(color) + "/" + Color.blue(color);
		}
	}

	/**
	 * Copies src into the directory dst under src's own name, replacing any existing file of that
	 * name. Null arguments return without copying. The method is synchronized on the class, so it
	 * also runs one at a time with moveFile and the other synchronized helpers.
	 */
	public static synchronized void copyFile(File src, File dst) throws IOException {
		if (src == null || dst == null) return;
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			// dst is treated as a folder, and the target is dst/src.getName().
			out = new FileOutputStream(new File(dst, src.getName()));

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			// The nested finally closes the output even if closing the input throws.
			try {
				in.close();
			} finally {
				if (out != null) out.close();
			}
		}
	}

	/**
	 * Copies to the end of the stream in 1 KB chunks and, when that succeeds, closes both streams,
	 * so the caller must not use either stream afterwards.
	 */
	public static synchronized void copyStream(InputStream src, OutputStream out) throws IOException {
		if (src == null || out == null) return;

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = src.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		src.close();
		out.close();

	}

	/**
	 * Copies first and deletes second. If copyFile throws, the delete is never reached and the
	 * source stays. The boolean from delete is ignored, so a failed delete leaves both copies
	 * without any error.
	 */
	public static synchronized void moveFile(File src, File dst) throws IOException {
		if (src == null || dst == null) return;
		copyFile(src, dst);
		src.delete();
	}

	/**
	 * lattype 1 adds the point-on-map offset from settings and 2 adds the known-point offset; any
	 * other value returns the latitude unchanged.
	 */
	public static double addPointLatitude(double latitude, AppSettings settings, int lattype) {
		switch (lattype) {
			case 1:
				return latitude + settings.pointOnMapLat;
			case 2:
				return latitude + settings.knownPointLat;
			default:
				return latitude ;
		}
	}

	/**
	 * Longitude counterpart of addPointLatitude, with the same type codes.
	 */
	public static double addPointLongitude(double longitude, AppSettings settings, int lontype) {
		switch (lontype) {
			case 1:
				return longitude + settings.pointOnMapLon;
			case 2:
				return longitude + settings.knownPointLon;
			default:
				return longitude ;
		}
	}

	// MISC
	/////////////////////////

	public static boolean createDirectories(String filePath){
		// Creates each missing folder along the path, from the root down, and returns true once
		// all of them exist.
		String[] folders;
		String tempFolder;

		// create folders if they don't exist
		if (filePath != null && !filePath.isEmpty()) {
			// Splitting "/sdcard/app/data" gives "", "sdcard", "app" and "data", and the loop
			// rebuilds "/", "//sdcard", "//sdcard/app" and so on; java.io.File collapses the
			// doubled separator. Existing folders are skipped. The first mkdir that fails or
			// throws returns false, and folders created before that stay.
			folders = filePath.split("/");
			tempFolder = "";
			for (int f = 0, size = folders.length; f < size; f++) {
				tempFolder += ("/" + folders[f]);
				File dir = new File(tempFolder);
				if (!dir.exists()) {
					try {
						if (!dir.mkdir()) {
							return false;
						}
					}
					catch (Exception ex) {
						return false;
					}
				}
			}
		}
		else {
			// Null or empty input counts as failure.
			return false;
		}

		return true;

	}

	/**
	 * Shows a toast with a custom layout that holds an icon and a message. drawableId -1 hides the
	 * icon, 0 shows the default outline icon, and any other value is used as the icon resource.
	 * colorFilter paints the icon opaque white. A null context shows nothing.
	 */
	public static void showToast(Context context, int drawableId, boolean colorFilter, String msg, int length) {

		if (context != null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.custom_toast, null);
			if (drawableId != -1) {
				if (drawableId != 0) {
					((ImageView) layout.findViewById(R.id.toast_imageView)).setImageResource(drawableId);
				} else {
					((ImageView) layout.findViewById(R.id.toast_imageView)).setImageResource(R.drawable.icon_outline_white);
				}
			} else {
				layout.findViewById(R.id.toast_imageView).setVisibility(View.GONE);
			}
			if (colorFilter) {
				((ImageView) layout.findViewById(R.id.toast_imageView)).setColorFilter(Color.argb(255, 255, 255, 255));
			}
			TextView text = layout.findViewById(R.id.text);
			text.setText(msg);

			// A toast built with new Toast and setView shows the inflated layout instead of the
			// standard text toast. length is passed as is, so callers use Toast.LENGTH_SHORT or
			// LENGTH_LONG.
			Toast toast = new Toast(context);
			toast.setView(layout);
			toast.setDuration(length);
			toast.show();
		}

	}

	/**
	 * Inverse of convertMetersToUnit: 2 multiplies by 0.3048, 3 multiplies by the US survey foot,
	 * and any other code returns the value unchanged. For example 10 ft with unit 2 gives 3.048 m.
	 */
	public static double convertToMeters(double convVal, int unit) {

		switch (unit) {
			case 2:
				return feetToMeters(convVal);
			case 3:
				return usFeetToMeters(convVal);
			default:
				break;
		}
		return convVal;

	}

	// Reverses the string in blocks of eight characters; even blocks are prepended, odd blocks appended.
	public static String reverseBlocks(String msg){

		int len;
		String tempStr = "", tempStr2, revStr = "";

		// Each outer pass reverses one eight-character block into tempStr by prepending
		// characters. For "ABCDEFGHIJ" the first block gives "HGFEDCBA" and the second gives "JI",
		// which is appended because its index is odd, so the result is "HGFEDCBAJI". An empty
		// string returns an empty string.
		len = msg.length();
		int loops = 0;
		for (int j = 0; (j * 8 + loops) < len; j++) {
			for (int i = 0; i < 8; i++) {
				if ((j * 8 + i) < len) {
					tempStr2 = (String) TextUtils.concat(msg.substring(j * 8 + i, j * 8 + i + 1), tempStr);
					tempStr = tempStr2;
				} else {
					// Running past the end stops this block and sets loops to len, which also ends
					// the outer loop once the block has been placed.
					i = 8;
					loops = len;
				}

			}

			if (j % 2 == 1) {
				tempStr2 = (String) TextUtils.concat(revStr, tempStr);
				revStr = tempStr2;
			} else {
				tempStr2 = (String) TextUtils.concat(tempStr, revStr);
				revStr = tempStr2;
			}
			tempStr = "";
		}
		return revStr;

	}

	/**
	 * Builds the out-of-bounds message for a point and shows it in an OutOfBoundsDialogFragment.
	 * fromTo 1 reports the datum's latitude and longitude limits. Any other value reports its
	 * easting and northing limits in the user's distance unit, plus zone limits when the datum
	 * spans more than one zone.
	 */
	public static void showOutOfBoundsDialog(FragmentActivity activity, FullPoint point){

		String zonestr;
		// Strings are read through the application context, so the activity is needed only for its
		// fragment manager.
		Context context = activity.getApplicationContext();
		int crscode, fromTo;

		if (point != null) {
			// point.datum.code is held as a string. A non-numeric code throws NumberFormatException
			// here, before any dialog is built.
			crscode = Integer.parseInt(point.datum.code);
			fromTo = point.fromTo;
		} else {
			// With no point the code is fixed to 4326 and the direction to 1. Only the 4326 branch
			// then runs, so the default branches, which read point.datum, are never reached with a
			// null point.
			crscode = 4326;
			fromTo = 1;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The distance unit for the easting and northing text comes straight from the units
		// preference, with 1 as the default, and uses the same codes as formatDistance.
		int unitCode = Integer.valueOf(prefs.getString("units", "1"));

		if (fromTo == 1) {
			switch (crscode) {
				case 4326:
					zonestr = context.getString(R.string.outofboundswgstext);
					break;
				case 26191:
				case 26192:
				case 26194:
				case 26195:
					zonestr = context.getString(R.string.outofboundsmerchichtext);
					break;
				default:
					// Latitude and longitude limits are printed with two decimals and Locale.US,
					// so the decimal separator is a dot.
					zonestr = context.getResources().getText(R.string.outofboundstext1).toString() +
								MapUtils.getCoordinateSystemName(context, crscode).toString() + context.getText(R.string.outofboundstext2).toString() +
								String.format(Locale.US, "%.2f", point.datum.minLatitude) + context.getText(R.string.outofboundstext3).toString() +
								String.format(Locale.US, "%.2f", point.datum.maxLatitude) + context.getText(R.string.outofboundstext4).toString() +
							String.format(Locale.US, "%.2f", point.datum.minLongitude) + context.getText(R.string.outofboundstext3).toString() +
							String.format(Locale.US, "%.2f", point.datum.maxLongitude) + context.getText(R.string.outofboundstext5).toString();
					break;

			}
		} else {
			zonestr = "";
			switch (crscode) {
				case 4326:
					zonestr = context.getString(R.string.outofboundswgstext);
					break;
				default:
					// Easting and northing limits go through formatDistance with three decimals
					// and the unit suffix. For Merchich codes, the point's zone number is inserted
					// before the closing text.
					zonestr = context.getResources().getText(R.string.outofboundstext1rev).toString() +
							MapUtils.getCoordinateSystemName(context, crscode).toString() + context.getText(R.string.outofboundstext2rev).toString() +
							MapUtils.formatDistance(context, unitCode, point.datum.minEasting, 3, true) + context.getText(R.string.outofboundstext3rev).toString() +
							MapUtils.formatDistance(context, unitCode, point.datum.maxEasting, 3, true) + context.getText(R.string.outofboundstext4rev).toString() +
							MapUtils.formatDistance(context, unitCode, point.datum.minNorthing, 3, true) + context.getText(R.string.outofboundstext3rev).toString() +
							MapUtils.formatDistance(context, unitCode, point.datum.maxNorthing, 3, true) +
							((isMerchichCode(crscode))?context.getText(R.string.outofboundsmerchichtext1rev)+Integer.toString(point.zone):"") +
							context.getText(R.string.outofboundstext5rev).toString();
					// The zone range is appended only when the datum's minimum and maximum zones
					// differ.
					if (point.datum.minZone != point.datum.maxZone) {
						zonestr += context.getText(R.string.outofboundstext6rev).toString() + MapUtils.getCoordinateSystemName(context, crscode).toString() +
								context.getText(R.string.outofboundstext7rev).toString() + point.datum.minZone + context.getText(R.string.outofboundstext3rev).toString() +
								point.datum.maxZone + ((point.datum.designators != "NA") ? " " + point.datum.designators : "") + context.getText(R.string.outofboundstext5rev).toString();
					}
			}
		}

		OutOfBoundsDialogFragment dialog = new OutOfBoundsDialogFragment();
		Bundle dialogdata = new Bundle();
		// The text travels in the fragment's arguments under "message", and those arguments
		// survive the fragment being recreated.
		dialogdata.putCharSequence("message", zonestr);
		dialog.setArguments(dialogdata);
		dialog.show(activity.getSupportFragmentManager(), "OutOfBoundsDialogFragment");

	}

	/**
	 * Tests a fixed set of codes one by one; isFeetCrsCodeB covers a second set, mostly with
	 * ranges.
	 */
	public static boolean isFeetCrsCodeA(int code){

		// Any code added to either feet list also needs a case in getCoordinateSystemName, or it
		// shows the default name.
		return ( code == 3154 ||
				 code == 26898 ||
				 code == 2945 ||
				 code == 26891 ||
				 code == 2953 ||
				 code == 2954 ||
				 code == 3153 ||
				 code == 3162 ||
				 code == 3348 ||
				 code == 3402 ||
				 code == 3403 ||
				 code == 3581 ||
				 code == 3779 ||
				 code == 3780 ||
				 code == 3781 ||
				 code == 3802 ||
				 code == 3799 ||
				 code == 3979 ||
				 code == 5321);

	}

	/**
	 * Checks the single codes first, then five inclusive ranges. For example 26930 and 32120
	 * match, while 26947 does not.
	 */
	public static boolean isFeetCrsCodeB(int code) {
		// The ranges skip 26947, 26979, 32131 and 32132. Those codes have no case in
		// getCoordinateSystemName either.
		return (code == 2205 ||
				code == 3088 ||
				code == 32100 ||
				code == 32104 ||
				code == 32161 ||
				code == 32199 ||
				(code >= 26929 && code <= 26946) ||
				(code >= 26948 && code <= 26978) ||
				(code >= 26980 && code <= 26998) ||
				(code >= 32107 && code <= 32130) ||
				(code >= 32133 && code <= 32158));
	}

	/**
	 * Matches 26191, 26192, 26194 and 26195, the same four codes that share a name in
	 * getCoordinateSystemName.
	 */
	public static boolean isMerchichCode(int code ){
		return (code >= 26191 && code <= 26195 && code != 26193);
	}

	// UNITS
	///////////

	public static double feetToMeters(double feet) {
		// The international foot is exactly 0.3048 m.
		return feet * 0.3048;
	}

	/**
	 * For example 300 K gives 26.85 °C.
	 */
	public static double kelvinToCelsius(double kelvin) {
		return kelvin - 273.15;
	}

	/**
	 * For example 300 K gives 26.85 * 1.8 + 32 = 80.33 °F.
	 */
	public static double kelvinToFahrenheit(double kelvin) {
		return (kelvin - 273.15) * 1.8 + 32;
	}

	/**
	 * Divides by 1.60934, the number of kilometers in a mile, so 10 gives about 6.214.
	 */
	public static double kmToMiles(double kilometers) {
		return kilometers / 1.60934;
	}

	/**
	 * A known point counts as set when its center latitude, its center longitude or its time is
	 * non-zero. The loaded defaults are all 0, so an unset point reads as absent.
	 */
	public static boolean hasKnownPoint(AppSettings settings) {
		return (settings.knownPointCenterLat != 0 || settings.knownPointCenterLon != 0 || settings.knownPointTime != 0);
	}

	public static double squareMetersToSquareFeet(double squareMeters) {
		return squareMeters / 0.3048 / 0.3048;
	}

	/**
	 * The US survey foot is about 0.3048006096 m. For example 1 m² gives about 10.7639
	 * international square feet and about 10.7639 US square feet, differing only from the sixth
	 * significant digit on.
	 */
	public static double squareMetersToUsSquareFeet(double squareMeters) {
		return squareMeters / 0.3048006096012192 / 0.3048006096012192;
	}

	/**
	 * Multiplies by 1.8 and adds 32, so 100 gives 212.
	 */
	public static double celsiusToFahrenheit(double celsius) {
		return celsius * 1.8 + 32;
	}

	public static double celsiusToKelvin(double celsius) {
		return celsius + 273.15;
	}

	/**
	 * Inverse of feetToMeters, so 1 m gives about 3.28084 ft.
	 */
	public static double metersToFeet(double meters) {
		return meters / 0.3048;
	}

	public static float metersToFeetFloat(float meters) {
		return meters / 0.3048F;
	}

	/**
	 * Uses the same US survey foot factor as usFeetToMeters, so the pair round-trips up to
	 * floating rounding.
	 */
	public static double metersToUsFeet(double meters) {
		return meters / 0.3048006096012192;
	}

	public static float metersToUsFeetFloat(float meters) {
		return meters / 0.3048006F;
	}

	// GOOGLE
	///////////

	public static LatLng addGoogleOffset(LatLng latLng, AppSettings settings, boolean add) {
		// When add is true, shifts the point by the stored googleLat and googleLon;
		// removeGoogleOffset applies the opposite shift. The LatLng constructor clamps latitude to
		// -90..90 and wraps longitude into -180..180, so a shift across those limits does not
		// round-trip.
		if (add) {
			return new LatLng(latLng.latitude + settings.googleLat, latLng.longitude + settings.googleLon);
		}
		else{
			return latLng;
		}
	}

	/**
	 * Scalar form of addGoogleOffset, for latitude alone.
	 */
	public static double addGoogleLatitude(double latitude, AppSettings settings, boolean add) {
		if (add) {
			return latitude + settings.googleLat;
		}
		else{
			return latitude;
		}
	}

	public static void showShortToastResource(Context context, int drawable, int resource) {
		// The string resource is resolved first, so an invalid id throws
		// Resources.NotFoundException before any toast is built.
		showToast(context, drawable, false, context.getString(resource), Toast.LENGTH_LONG);
	}

	/**
	 * Scalar form of addGoogleOffset, for longitude alone.
	 */
	public static double addGoogleLongitude(double longitude, AppSettings settings, boolean add) {
		if (add) {
			return longitude + settings.googleLon;
		}
		else{
			return longitude;
		}
	}

	public static void showToastResource(Context context, int drawable, int resource, int length) {
		// Like showShortToastResource, but with the caller's duration.
		showToast(context, drawable, false, context.getString(resource), length);
	}

	public static void showShortToastText(Context context, int drawable, String msg) {
		showToast(context, drawable, false, msg, Toast.LENGTH_LONG);
	}

	public static void showToastText(Context context, int drawable, String msg, int length) {
		showToast(context, drawable, false, msg, length);
	}

	public static LatLng removeGoogleOffset(LatLng latLng, AppSettings settings, boolean remove) {
		// Subtracts the stored offset when remove is true; otherwise the same LatLng object is
		// returned.
		if (remove) {
			return new LatLng(latLng.latitude - settings.googleLat, latLng.longitude - settings.googleLon);
		}
		else{
			return latLng;
		}
	}

	public static double removeGoogleLatitude(double latitude, AppSettings settings, boolean remove) {
		if (remove) {
			return latitude - settings.googleLat;
		}
		else{
			return latitude;
		}
	}

	/**
	 * Same rule as hasKnownPoint, applied to the point-on-map values.
	 */
	public static boolean hasPointOnMapPosition(AppSettings settings) {
		return (settings.pointOnMapCenterLat != 0 || settings.pointOnMapCenterLon != 0 || settings.pointOnMapTime != 0);
	}

	public static double removeGoogleLongitude(double longitude, AppSettings settings, boolean remove) {
		if (remove) {
			return longitude - settings.googleLon;
		}
		else{
			return longitude;
		}
	}

	/**
	 * Code 1 gives the metric label and 2 the foot label. Code 3 and any other value fall through
	 * to the US survey foot label, unlike the distance helpers, which default to meters.
	 */
	public static CharSequence getVelocityUnitLabel(Context context, int myUnitCode) {
		CharSequence unit;

		switch (myUnitCode) {
			case 1: unit = context.getResources().getText(R.string.ms);
				break;

			case 2: unit = context.getResources().getText(R.string.fs);
				break;

			case 3:
			default: unit = context.getResources().getText(R.string.usfs);
		}

		return unit;

	}

	/**
	 * One US survey foot is about 0.3048006 m, so 1000 US ft gives about 304.8006 m.
	 */
	public static double usFeetToMeters(double usFeet) {
		return usFeet * 0.3048006096012192;
	}

	/**
	 * For example 212 °F gives 100 °C; fahrenheitToKelvin adds 273.15 and gives 373.15 K.
	 */
	public static double fahrenheitToCelsius(double fahrenheit) {
		return (fahrenheit - 32) / 1.8;
	}

	public static double fahrenheitToKelvin(double fahrenheit) {
		return (fahrenheit - 32) / 1.8 + 273.15;
	}



	/**
	 * Maps the 0..3 quality from getPositionQuality to a lamp icon: 0 is off, 1 red, 2 yellow and
	 * 3 green. Any other value also shows the off lamp.
	 */
	public static int getLampDrawable(int qualityMode){

		switch (qualityMode){
			case 0:
				return (R.drawable.lamp_off);
			case 1:
				return (R.drawable.lamp_red);
			case 2:
				return (R.drawable.lamp_yellow);
			case 3:
				return (R.drawable.lamp_green);
			default:
				return (R.drawable.lamp_off);
		}

    }

	/**
	 * Scores a location against a stored reference. 0 means there is no reference or no location;
	 * otherwise the score runs from 1 to 3, with 3 best. Mode 0 scores the distance to the Google
	 * center only. Modes 1 and 2 score both the age and the distance of the point-on-map and
	 * known-point references. Location.distanceTo gives the distances in meters.
	 */
	public static int getPositionQuality( int mode, Location location, AppSettings settings) {

		Location centerLocation = new Location("");

		// 0 - BAD
		// 1 - LOW
		// 2 - MEDIUM
		// 3 - GOOD

		int startCnt = 0;
		int minCnt;
		long time;

		switch (mode){
			case 0: // Google offset
				if (hasGoogleCenter(settings)) {
					centerLocation.setLatitude(settings.googleCenterLat);
					centerLocation.setLongitude(settings.googleCenterLon);
					if (location != null) {
						double distance = location.distanceTo(centerLocation);
						// Over 10 km scores 1, over 5 km scores 2, and anything closer scores 3,
						// so 7 km gives 2.
						return (distance > 10000) ? 1 : (distance > 5000) ? 2 : 3;
					} else {
						return(0);
					}

				}
				else {
					return (0);
				}
			case 1: // point on map
				if (hasPointOnMapPosition(settings)) {
					time = System.currentTimeMillis() - settings.pointOnMapTime;
					// An age over 4 h (14,400,000 ms) scores 0, over 3 h (10,800,000 ms) scores 1,
					// and anything younger scores 2. A future time gives a negative age and scores
					// 2.
					startCnt = (time > 14400000) ? 0 : (time > 10800000) ? 1 : 2;
					centerLocation.setLatitude(settings.pointOnMapCenterLat);
					centerLocation.setLongitude(settings.pointOnMapCenterLon);
					if (location != null) {
						double distance = location.distanceTo(centerLocation);
						int end = (distance > 10000) ? 0 : (distance > 5000) ? 1 : 2;
						// The weaker of the age and distance scores wins and is shifted up by one.
						// For example a point saved 3.5 h ago (1) at 2 km (2) gives a minimum of 1
						// and returns 2. minCnt here is always 0, 1 or 2, so the trailing 0 is
						// never chosen.
						minCnt = Math.min(startCnt, end);
						return ((minCnt == 0) ? 1 : ((minCnt == 1) ? 2 : ((minCnt == 2) ? 3 : 0)));
					} else {
						return(0);
					}
				}
				else {
					return (0);
				}
			case 2: // known point
				if (hasKnownPoint(settings)) {
					time = System.currentTimeMillis() - settings.knownPointTime;
					// Same age thresholds as the point-on-map case.
					startCnt = (time > 14400000) ? 0 : (time > 10800000) ? 1 : 2;
					centerLocation.setLatitude(settings.knownPointCenterLat);
					centerLocation.setLongitude(settings.knownPointCenterLon);
					if (location != null) {
						double distance = location.distanceTo(centerLocation);
						int end = (distance > 10000) ? 0 : (distance > 5000) ? 1 : 2;
						// Same scoring as the point-on-map case: the weaker score plus one.
						minCnt = Math.min(startCnt, end);
						return ((minCnt == 0) ? 1 : ((minCnt == 1) ? 2 : ((minCnt == 2) ? 3 : 0)));
					} else {
						return(0);
					}
				}
				else {
					return (0);
				}
			default:
				return (0);
		}

	}

	/**
	 * Unlike the other has... checks, no time is stored for the Google center, so only its
	 * coordinates decide.
	 */
	public static boolean hasGoogleCenter(AppSettings settings) {
		return (settings.googleCenterLat != 0 || settings.googleCenterLon != 0);
	}

	public static String removeFileExtension(String uri) {


		// Cuts at the last dot anywhere in the string, so "maps/site.kml" gives "maps/site". A
		// string with no dot is returned as is, and a null argument throws NullPointerException.
		if (uri.lastIndexOf(".") != -1) {
			return uri.substring(0, uri.lastIndexOf("."));
		}
		else {
			return uri;
		}

	}

	/**
	 * Decodes an image from a content URI, scaled down by calculateInSampleSize. Any failure,
	 * including a URI that cannot be opened, is logged and yields null.
	 */
	public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) {

		Bitmap bitmap = null;

		try {

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds-only pass fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			// The stream is opened twice because the bounds pass consumes it, and each stream is
			// closed in its own finally.
			InputStream boundsStream = context.getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(boundsStream, null, options);
			} finally {
				if (boundsStream != null) boundsStream.close();
			}

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			InputStream imageStream = context.getContentResolver().openInputStream(uri);
			try {
				// decodeStream returns null when the data is not a decodable image, and that null
				// is passed back as is.
				bitmap = BitmapFactory.decodeStream(imageStream, null, options);
			} finally {
				if (imageStream != null) imageStream.close();
			}
		}
		catch (Exception ex) {
			Log.e("MobileTopographerGIS", "Utils.decodeSampledBitmapFromUri(): " + ex.getMessage());
		}

		return bitmap;

	}

	// Applies reverseBlocks repeatedly and returns the last string before the input reappears.
	public static String reverseUntilStable(String input) {

		String currentString = input;
		String temp;
		int counter = 0;

		while (true) {
			temp = reverseBlocks(currentString);
			counter++;
			// The counter stops the loop after input.length() + 1 applications, even if the input
			// never comes back. For "ABCDEFGHIJ", one application gives "HGFEDCBAJI" and a second
			// gives the input again, so "HGFEDCBAJI" is returned. An empty input returns itself at
			// once.
			if (temp.equals(input) || counter >= input.length()+1) {
				return currentString;
			}
			currentString = temp;
		}

	}

	/**
	 * Converts a temperature given in sourceUnit into unitCode and formats it. The codes are 1
	 * Celsius, 2 Fahrenheit and 3 Kelvin, as the conversion calls show, and temperatureInKelvin
	 * holds the value in sourceUnit. For example sourceUnit 3, unitCode 2, a value of 300 and one
	 * decimal give "80.3", then a space and the Fahrenheit suffix.
	 */
	public static String formatTemperature(Context context, int sourceUnit, int unitCode, double temperatureInKelvin, int decimals, boolean showSuffix) {
		// An unknown unitCode or sourceUnit skips the conversion, and an unknown unitCode also
		// leaves this suffix empty.
		String temperatureSuffix = "";
		switch (unitCode) {
			case 1:
				temperatureSuffix = context.getString(R.string.moncel);
				switch (sourceUnit) {
					case 1:
						break;
					case 2:
						temperatureInKelvin = fahrenheitToCelsius(temperatureInKelvin);
						break;
					case 3:
						temperatureInKelvin = kelvinToCelsius(temperatureInKelvin);
						break;
				}
				break;
			case 2:
				temperatureSuffix = context.getString(R.string.monfar);
				switch (sourceUnit) {
					case 1:
						temperatureInKelvin = celsiusToFahrenheit(temperatureInKelvin);
						break;
					case 2:
						break;
					case 3:
						temperatureInKelvin = kelvinToFahrenheit(temperatureInKelvin);
						break;
				}
				break;
			case 3:
				temperatureSuffix = context.getString(R.string.monkel);
				switch (sourceUnit) {
					case 1:
						temperatureInKelvin = celsiusToKelvin(temperatureInKelvin);
						break;
					case 2:
						temperatureInKelvin = fahrenheitToKelvin(temperatureInKelvin);
						break;
					case 3:
						break;
				}
				break;
		}
		return String.format(Locale.US, "%." + decimals + "f", temperatureInKelvin) + (showSuffix?" " + temperatureSuffix:"");
	}

	/**
	 * Empties a directory depth first: files are deleted, and subdirectories are emptied by
	 * recursion and then deleted. The directory passed in is kept, a plain file argument is left
	 * alone, and delete failures are ignored.
	 */
	public static synchronized void deleteRecursive(File fileOrDir) {

		if (fileOrDir.isDirectory())
			for (File child : fileOrDir.listFiles()) {
				if(child.isFile()){
					child.delete();
				}
				else if(child.isDirectory()){
					deleteRecursive(child);
					child.delete();
				}
			}

	}

	/**
	 * Formats as hours:minutes:seconds. Hours are not wrapped at 24 and are padded to at least
	 * three digits, so 3,723,000 ms gives "001:02:03". No locale is given, so digits follow the
	 * default locale.
	 */
	static public String formatDuration(long milliseconds) {

		return String.format("%03d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(milliseconds),
				TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60,
				TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60);
	}

	/**
	 * Maps a file or content URI to a java.io.File. File URIs use their path directly. Content
	 * URIs are resolved only for the two document providers checked here, and any other URI yields
	 * null. Exceptions are logged and also yield null.
	 */
	public static synchronized File uriToFile(Uri fileUri) {

		File file = null;

		try {

			switch (fileUri.getScheme()) {
				case "content":
					DocumentFile.fromTreeUri(MyApplication.getAppContext(), fileUri);
					if (isLocalStorageDocument(fileUri)) {
						// The path is the id
						file = new File(DocumentsContract.getDocumentId(fileUri));
					} else if (isExternalStorageDocument(fileUri)) {
						// External storage document ids have the form "<volume>:<relative path>".
						// The "primary" volume maps under the primary external storage directory,
						// and any other volume maps under the storage root by its name.
						final String id = fileUri.getLastPathSegment();
						final String[] split = id.split(":");
						final String type = split[0];
						if ("primary".equalsIgnoreCase(type)) {
							file = new File(Environment.getExternalStorageDirectory() + File.separator + split[1]);
						} else {
							// getStorageDirectory exists from Android 11 (API 30); older versions
							// use the fixed /storage root.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								file = new File(Environment.getStorageDirectory() + File.separator + type + File.separator + split[1]);
							} else {
								file = new File("/storage" + File.separator + type + File.separator + split[1]);
							}
						}
					}
					break;
				case "file":
					// getPath returns the decoded path part of the URI.
					file = new File(fileUri.getPath());
					break;
			}
		} catch (Exception ex) {
			Log.e("MobileTopographerGIS", "Utils.uriToFile(): " + ex.getMessage());
		}
		return file;
	}

}

/*
 * Checks that a shapefile's .shp, .shx and .dbf parts can be read and agree with each other. The
 * parts come either as three content URIs or as one path without extension. check() runs the steps
 * in a fixed order: inputs present, files present, then the .shp reader, which sets shapeType and
 * recordCount. The .shx and .dbf readers then compare against those values. Each step returns an
 * ERR_ code, and describeError turns a code into a localized message.
 */
package unnamed;

import androidx.documentfile.provider.DocumentFile;

import android.net.Uri;
import android.util.Log;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ShapefileGroup {
	 public static final String TAG = "n21";
	 
	/**
	 * These are used only in URI mode and are set by the constructor in .shp, .shx, .dbf order.
	 */
	public Uri shpUri = null;
	public Uri shxUri = null;
	public Uri dbfUri = null;
	public String name = null;
	public String basePath = null; // filename with path, without extension
	
	 
	 /**
	  * Filled only by getDbfFileInfo(), with one DbfField per .dbf field descriptor record, as the
	  * reader returns them.
	  */
	 public ArrayList records = new ArrayList<>();
	 
	 public static final int ERR_OK = 0; //ok
		public static final int ERR_NO_FILES_PRESENT = 1; // at least one of the required file types is missing
		public static final int ERR_NO_VALID_FILES = 2; // the required files are missing or cannot be found
		public static final int ERR_CANNOT_OPEN_SHP = 3;
		public static final int ERR_CANNOT_OPEN_SHX = 4;
		public static final int ERR_CANNOT_OPEN_DBF = 5;
		public static final int ERR_INVALID_SHP = 6;
		public static final int ERR_INVALID_EMPTYSHP = 7;
		public static final int ERR_DIFFERENT_SHAPETYPE = 8;
		public static final int ERR_DIFFERENT_RECORDCOUNT = 9;
		public static final int ERR_SHAPENOTPOINT = 10;
		 
		 /**
		  * MODE_UNKNOWN is path mode: every file is opened as basePath plus an extension, so
		  * basePath must be set before check().
		  */
		 private static final int MODE_UNKNOWN = 0;
		 private static final int MODE_URI = 1;
		 public int mode = MODE_UNKNOWN;
		 
		 /**
		  * These are set by getShpFileInfo and compared by getShxFileInfo and getDbfFileInfo. They
		  * stay 0, and so mismatch, unless the .shp step ran first.
		  */
		 public int shapeType = 0;
		 public int recordCount = 0;
		 
		 public int getShapeType() {
			return shapeType;
		}

		public int getRecordCount() {
			return recordCount;
		}

		public ArrayList getRecords() {
			return records;
		}
		 
	 /**
	  * Maps an ERR_ code to a string resource through the application context. Any code without a
	  * case returns an empty string.
	  */
	 public static String describeError(int error) {
			switch(error) {
				case ERR_OK:
					return MyApplication.getAppContext().getString(R.string.shapefilesgroupok);
				case ERR_NO_VALID_FILES:
					return MyApplication.getAppContext().getString(R.string.shapefilesgroupnovalidfiles);
				case ERR_CANNOT_OPEN_SHP:
					return MyApplication.getAppContext().getString(R.string.cannotopenshp);
				case ERR_CANNOT_OPEN_SHX:
					return MyApplication.getAppContext().getString(R.string.cannotopenshx);
				case ERR_CANNOT_OPEN_DBF:
					return MyApplication.getAppContext().getString(R.string.cannotopendbf);
				case ERR_INVALID_EMPTYSHP:
					return MyApplication.getAppContext().getString(R.string.emptyshp);
				case ERR_INVALID_SHP:
					return MyApplication.getAppContext().getString(R.string.invalidshp);
				case ERR_DIFFERENT_SHAPETYPE:
					return MyApplication.getAppContext().getString(R.string.differentshapetype);
				case ERR_DIFFERENT_RECORDCOUNT:
					return MyApplication.getAppContext().getString(R.string.differentreccount);
				case ERR_SHAPENOTPOINT:
					return MyApplication.getAppContext().getString(R.string.errorshapenotpoint);
				default:
					return "";
			}
		 }
		 
		 /**
		  * Exactly three URIs switch to URI mode. A null array or any other count leaves path mode
		  * and all three URIs null.
		  */
		 public ShapefileGroup(Uri... uris) {
			 if(uris != null && uris.length == 3) {
					mode = MODE_URI;
					
					shpUri = uris[0];
					shxUri = uris[1];
					dbfUri = uris[2];
				}
		 }
		 
		 /**
		  * In path mode, returns false at the first of .dbf, .shx and .shp that is missing on
		  * disk. In URI mode, it only requires DocumentFile.fromSingleUri to return a wrapper for
		  * each URI, and logs which one did not.
		  */
		 public final boolean filesExist() { 
				
			 if(mode == MODE_UNKNOWN) {
					File dbf = new File(basePath + ".dbf" );
					if(!dbf.exists()) return false;
					File shx = new File(basePath + ".shx" );
					if(!shx.exists()) return false;
					File shp = new File(basePath + ".shp" );
					if(!shp.exists()) return false;
				}
				else {
					
					DocumentFile realPath = DocumentFile.fromSingleUri(MyApplication.getAppContext(), shpUri);
					
					
					if(realPath == null) {
						Log.e("MobileTopographerGIS",  TAG + ".check3Files(): shp file NOT found" );
						return false;
					}
					realPath = DocumentFile.fromSingleUri(MyApplication.getAppContext(), shxUri);
					if(realPath == null) {
						Log.e("MobileTopographerGIS",  TAG + ".check3Files(): shx file NOT found" );
						return false;
					}
					realPath = DocumentFile.fromSingleUri(MyApplication.getAppContext(), dbfUri);
					if(realPath == null) {
						Log.e("MobileTopographerGIS",  TAG + ".check3Files(): dbf file NOT found" );
						return false;
					}
				}
				
		    	return true;
				
		 }
		 
		 /**
		  * Returns the first failing code. For example, a .shp and .shx with 12 records and a .dbf
		  * with 11 pass the first two readers, and getDbfFileInfo then returns
		  * ERR_DIFFERENT_RECORDCOUNT.
		  */
		 public int check() {
			 
			 
			if(mode == MODE_UNKNOWN && basePath == null) {
				Log.e("MobileTopographerGIS",  TAG + ".check(): filename==null");
				return ERR_NO_FILES_PRESENT;
			}
			
			if(mode == MODE_URI && (shpUri == null || shxUri == null || dbfUri == null )) {
				Log.e("MobileTopographerGIS",  TAG + ".check(): one uri ==null" );
				return ERR_NO_FILES_PRESENT;
			}
			
			if(!filesExist()) {
				Log.e("MobileTopographerGIS",  TAG + ".check(): !check3Files()");
				return ERR_NO_VALID_FILES;
			}
			
			
			
			int retval = getShpFileInfo();
			if(retval != ERR_OK)
				return retval;
			
			retval = getShxFileInfo();
			if(retval != ERR_OK)
				return retval;
			
			retval = getDbfFileInfo();
			if(retval != ERR_OK)
				return retval;
			
			Log.d("MobileTopographerGIS",  TAG + ".check(): OK");
			
			return ERR_OK;
		}
		
		/**
		 * Any exception from opening or reading closes the stream if it is open and returns
		 * ERR_CANNOT_OPEN_SHP.
		 */
		public final int getShpFileInfo() {
			InputStream inputStream = null;
			try {
				
				if(mode == MODE_UNKNOWN) {
					inputStream = new FileInputStream(new File(basePath + ".shp"));
				}
				else {
					inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(shpUri);
				}
				ShapefileReader reader = new ShapefileReader(inputStream);
				reader.read(false);
				inputStream.close();
				
				// Shape type 0 returns ERR_INVALID_SHP before recordCount is updated. A record
				// count of 0 returns ERR_INVALID_EMPTYSHP with the count already stored.
				shapeType = reader.getShapeType();
				if(shapeType == 0) return ERR_INVALID_SHP;
				recordCount = reader.getRecordCount();
				if(recordCount == 0) return ERR_INVALID_EMPTYSHP;
			} catch (Exception e) {
				Log.e("MobileTopographerGIS",  TAG + ".getShpFileInfo(): error parsing .shp file " + e.getMessage() );
				if(inputStream != null) try { inputStream.close(); } catch (Exception ignored) { }
				return ERR_CANNOT_OPEN_SHP;
			}
			return ERR_OK;
			
		}
		
		/**
		 * Any exception closes the stream if it is open and returns ERR_CANNOT_OPEN_SHX.
		 */
		public final int getShxFileInfo() {
			InputStream inputStream = null;
			try {
				
				
				
				if(mode == MODE_UNKNOWN) {
					inputStream = new FileInputStream(new File(basePath + ".shx"));
				}
				else {
					inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(shxUri);
				}
				ShxReader reader = new ShxReader(inputStream);
				reader.read();
				inputStream.close();
				
				// The header values must equal those stored by the .shp step. Shape type is
				// compared first, so a file that differs in both returns ERR_DIFFERENT_SHAPETYPE.
				if(reader.getShapeType() != shapeType) return ERR_DIFFERENT_SHAPETYPE;
				if(reader.getRecordCount() != recordCount) return ERR_DIFFERENT_RECORDCOUNT;
				
				
				
			 }
			
			catch (Exception e) {
				Log.e("MobileTopographerGIS",  TAG + ".getShxFileInfo():  error parsing .shx file " + e.getMessage());
				if(inputStream != null) try { inputStream.close(); } catch (Exception ignored) { }
				return ERR_CANNOT_OPEN_SHX;
			}
			return ERR_OK;
		}

		public final int getDbfFileInfo() {
			InputStream inputStream = null;
			try {
				if(mode == MODE_UNKNOWN) {
					inputStream = new FileInputStream(new File(basePath + ".dbf"));
				}
				else {
					inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(dbfUri);
				}
				DbfReader reader = new DbfReader(inputStream);
				// Empties the list that getRecords() returned before, then points records at the
				// reader's field descriptor records. They stay in place even when the count check
				// below fails.
				records.clear();
				reader.read();
				records = reader.getFields();
				inputStream.close();
				// Only the record count is compared against the .shp value here.
				if(reader.getRecordCount() != recordCount) return ERR_DIFFERENT_RECORDCOUNT;
			} catch (Exception e) {
				Log.e("MobileTopographerGIS",  TAG + ".getDbfFileInfo(): error parsing .dbf file " + e.getMessage());
				if(inputStream != null) try { inputStream.close(); } catch (Exception ignored) { }
				return ERR_CANNOT_OPEN_DBF;
			}
			return ERR_OK;
		}
}

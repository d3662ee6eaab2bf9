/*
 * Imports survey data from a file the user picked, in the background. FileImportTask chooses a
 * reader from the file extension (delimited text, DXF, a shapefile, or a ZIP holding a shapefile),
 * parses the file, and passes the counts and fields to ShowImportParametersDialog. Progress moves
 * through the AsyncTask callbacks: onPreExecute zeroes the progress bar, unzipArchive publishes
 * progress per entry, and onPostExecute fills the bar. Window changes go through ProgressRunnable,
 * which calls applyWindowExpansion with an on/off flag and a code. The fragment also implements
 * the listener interfaces of the add, edit, select and import dialogs.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.DialogFragments.AddAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddSubsurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChooseParentDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChoosePositionDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetGnssPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import unnamed.AppSettings;
import unnamed.DxfFileReader;
import unnamed.MapUtils;
import unnamed.ShapefileGroup;
import unnamed.SurveyPlan;
import unnamed.SurveyUnit;
import unnamed.TextFileChecker;

public class SurveyDetailsFragment extends Fragment implements AddSubsurveyFragment.SurveyAddListener,
                                                               AddEntityFragment.EntityAddListener,
                                                               AddShapeFragment.ShapeDialogListener,
                                                               AddPointFragment.Host,
                                                               AddAreaFragment.AreaAddListener,
                                                               RemoveObjectFragment.ObjectRemoveListener,
                                                               ChooseParentDialogFragment.ParentChoiceListener,
                                                               ChoosePositionDialogFragment.ChoosePositionListener,
                                                               SelectObjectFragment.OnObjectSelectedListener,
                                                               EditSurveyFragment.SurveyListener,
                                                               EditEntityFragment.EntityEditListener,
                                                               EditShapeFragment.ShapeEditListener,
                                                               EditPointFragment.PointEditListener,
                                                               EditAreaFragment.AreaSaveListener,
                                                               GetGnssPointFragment.GnssPointListener,
                                                               GetImportParametersFragment.ImportParametersListener,
                                                               WindowView.WindowViewListener {

	/* ------------- Fragment vars...  ----------------------------------------------------- */
	public AppSettings                      options;
	public SurveyUnit                       currentSurvey = null;
	public LinearLayoutManager              layoutManager;
	public SurveyDetailsPresenter           listener;
	public long                             selectedId = -1L;
	public boolean                          cancelling = false;

	/* -------------------------------------------------------------------------------------- */
	public class ProgressRunnable implements Runnable {
		public final boolean status;
		public final int Message;

		public ProgressRunnable(boolean enabledDisabled, int message) {
			this.status=enabledDisabled;
			this.Message=message;
		}

		@Override
		public void run() {
			applyWindowExpansion(SurveyDetailsFragment.this, status, Message);
		}
	}

	/* -------------------------------------------------------------------------------------- */
	public class FileImportTask extends AsyncTask<Uri, Integer, Integer> {
		public Uri                      primaryUri = null;
		public Uri                      indexUri =null;
		public Uri                      attributeUri=null;
		/**
		 * Set from the extension in doInBackground: 1 is .TXT, 2 is .CSV, 5 is .DXF, 6 is .SHP or
		 * an unzipped archive, 7 is a ZIP that failed to unzip, and -1 is an unknown extension.
		 * onPostExecute picks the dialog arguments by this value.
		 */
		public int                      fileType=1;
		public String                   delimiter=",";
		public boolean                  skipFirstLine = false;
		public int                      totalEntries=0;
		public int                      extraCount=0;
		/**
		 * Inside the task this field hides the fragment's AppSettings options, so a bare "options"
		 * here means this SurveyPlan.
		 */
		public SurveyPlan               options = new SurveyPlan();
		public int                      resultCode=-1;
		public String                   importName;
		public ShapefileGroup           shapefileReader;
		public TextFileChecker          textFileReader;
		public DxfFileReader            dxfReader;
		public ProgressBar              progressBar;

		/**
		 * The argument only selects the delimiter: 1 gives ";", 2 gives a tab, and any other value
		 * keeps ",". The fileType field stays 1 until doInBackground sets it. For example, new
		 * FileImportTask(2, name) on a .CSV file parses with a tab.
		 */
		public FileImportTask(int fileType, String importName) {
			switch(fileType) {
				case 1:
					delimiter=";";
					break;

				case 2:
					delimiter="\t";
					break;
			}
			this.importName = importName;
        }

		@Override
		public void onPreExecute( ) {
			// If u1() returns null, progressBar stays null. The null checks in onProgressUpdate
			// then skip every bar update.
			if ( ( u1() != null ) ) {
				G0().runOnUiThread(new ProgressRunnable(true, 6));
				progressBar = u1().findViewById(R.id.survey_details_PBloadorsave);
				progressBar.setMax(0);
				progressBar.setProgress(0);
			}
			super.onPreExecute();
		}

		@Override
		public Integer doInBackground( Uri... inputs) {
			// The extension is uppercased, so ".shp" and ".Shp" both match ".SHP". For .SHP the
			// caller must pass three URIs in this order: the .shp file, its index, then its
			// attribute file.
			switch (MapUtils.getFileExtension(N0(), inputs[0]).toUpperCase()) {
				case ".TXT":
					fileType=1;
					primaryUri=inputs[0];
					G0().runOnUiThread(new ProgressRunnable(true, 6));
					resultCode=this.readDelimitedText(primaryUri, delimiter);
					break;

				case ".CSV":
					fileType=2;
					primaryUri=inputs[0];
					G0().runOnUiThread(new ProgressRunnable(true, 6));
					resultCode=this.readDelimitedText(primaryUri, delimiter);
					break;

				case ".DXF":
					fileType=5;
					primaryUri=inputs[0];
					G0().runOnUiThread(new ProgressRunnable(true, 6));
					resultCode=this.readDxf(primaryUri);
					break;

				case ".SHP":
					fileType=6;
					primaryUri=inputs[0];
					indexUri=inputs[1];
					attributeUri=inputs[2];
					G0().runOnUiThread(new ProgressRunnable(true, 6));
					resultCode=this.readShapefile(primaryUri, indexUri, attributeUri);
					break;

				case ".ZIP":
					fileType=7;
					// A successful unzip sets primaryUri, indexUri and attributeUri to the
					// extracted files, and fileType is switched to 6. On failure the method
					// returns -1 at once, so fileType stays 7.
					if(this.unzipArchive(inputs[0])==0) {
						Log.d("MobileTopographerGIS", getLogTag()+" doGetInfoFromFile_AT.doInBackground("+inputs[0].toString()+"): File unzipped...");
						fileType=6;
						G0().runOnUiThread(new ProgressRunnable(true, 6));
						resultCode=this.readShapefile(primaryUri, indexUri, attributeUri);
					}
					else {
						Log.e("MobileTopographerGIS", getLogTag()+" doGetInfoFromFile_AT.doInBackground("+inputs[0].toString()+"): Error unzipping file...");
						return(-1);
					}
					break;

				default:
					fileType = -1;
					resultCode=-1;
			} // switch()
			return(resultCode);
		} // doInBackground()

		public final int readShapefile(Uri... files) {
			shapefileReader = new ShapefileGroup(files);
			return(shapefileReader.parse());
		} // Prepare a Shapefile for import into the current Survey

		public final int readDxf(Uri primaryFile) {
			dxfReader = new DxfFileReader(primaryFile);
			return (dxfReader.parse());
		} // Prepare a DXF file for import into the current Survey

		public final int readDelimitedText(Uri primaryFile, String delimiter) {
			textFileReader = new TextFileChecker(primaryFile, delimiter);
			return(textFileReader.parse());
		} // Prepare a text file for import into the current Survey

		public final int unzipArchive( Uri zipFile) {
			G0().runOnUiThread(new ProgressRunnable(true, 5));
			// The unzip directory is wiped first, so files left by an earlier archive cannot be
			// taken for this one's shapefile.
			MapUtils.deleteRecursive(new File(MyApplication.unzipDirectory));
			InputStream is = null;
			BufferedInputStream bis = null;
			ZipInputStream zis = null;
			FileOutputStream fos = null;
			try {
				// Pass one...open the archive and count the files...
				is = N0().getContentResolver().openInputStream(zipFile);
				bis = new BufferedInputStream(is);
				zis = new ZipInputStream(bis);
				ZipEntry ze;
				int count = 0;
				// Pass one only counts non-directory entries. ZipInputStream reads forward only,
				// so the total must be known before extraction starts if it is to set the progress
				// bar maximum.
				while ((ze = zis.getNextEntry()) != null) {
					if (!ze.isDirectory()) {
						Log.d("MobileTopographerGIS", getLogTag() + " doGetInfoFromFile_AT.unzipFile(): parsing: " + ze.getName());
						count++;
						zis.closeEntry();
					}
					else {
						Log.d("MobileTopographerGIS", getLogTag() + " doGetInfoFromFile_AT.unzipFile(): directory found: " + ze.getName());
					}
				}
				zis.close();
				bis.close();
				is.close();
				// Progress 0 with the total as the second value sets the bar maximum. An archive
				// with no files gives 0, and onProgressUpdate then leaves the maximum unchanged.
				publishProgress(0, count);


				// Pass two...open the archive again and extract the files...
				is = N0().getContentResolver().openInputStream(zipFile);
				bis = new BufferedInputStream(is);
				zis = new ZipInputStream(bis);
				int prog = 0;
				while ((ze = zis.getNextEntry()) != null) {
					// Refuse entries that would land outside the unzip directory
					File target = new File(MyApplication.unzipDirectory + File.separator + ze.getName());
					// The separator is added to the prefix so a sibling such as ".../unzip2/x"
					// does not pass as inside ".../unzip". With the directory "/d/unzip", the
					// entry "a/b.shp" resolves to "/d/unzip/a/b.shp" and is kept. The entry
					// "../b.shp" resolves to "/d/b.shp", so the exception ends extraction and the
					// method returns -1.
					if (!target.getCanonicalPath().startsWith(new File(MyApplication.unzipDirectory).getCanonicalPath() + File.separator))
						throw new IOException("Entry outside target directory: " + ze.getName());
					if (!ze.isDirectory()) {
						prog++;
						Log.i("MobileTopographerGIS", "exploding: " + ze.getName());
						// The parent is created before the file is opened. This lets nested
						// entries like "data/roads.shp" be written, and it recreates the unzip
						// directory itself, which was deleted at the start.
						createDirectory(new File(MyApplication.unzipDirectory+ File.separator+ze.getName()).getParentFile());
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int length;
						String fname = ze.getName();
						fos = new FileOutputStream(MyApplication.unzipDirectory+ File.separator+ze.getName());
						// Each read of up to 1024 bytes is copied through baos and written at
						// once, and reset() keeps baos from growing past one buffer.
						while ((length = zis.read(buffer)) != -1) {
							baos.write(buffer, 0, length);
							fos.write(baos.toByteArray());
							baos.reset();
						}
						fos.close();
					} else {
						Log.i("MobileTopographerGIS", "exploding: " + ze.getName() + " isDirectory");
						createDirectory(new File(MyApplication.unzipDirectory+ File.separator+ze.getName()));
					}
					zis.closeEntry();
					// prog counts only files, so it ends equal to count, and the bar reaches its
					// maximum.
					publishProgress(prog, count);
				}
				zis.close();

				G0().runOnUiThread(new ProgressRunnable(false, 5));


				// The three files are looked up directly in the unzip directory, under the name
				// from MapUtils.getFileName(zipFile, false). All three must exist. Otherwise the
				// URIs keep their earlier values and the method still returns 0.
				File shapefile = new File(MyApplication.unzipDirectory+ File.separator+MapUtils.getFileName(zipFile, false)+".shp");
				File indexfile = new File(MyApplication.unzipDirectory+ File.separator+MapUtils.getFileName(zipFile, false)+".shx");
				File attribfile = new File(MyApplication.unzipDirectory+ File.separator+MapUtils.getFileName(zipFile, false)+".dbf");
				if(shapefile.exists() && indexfile.exists() && attribfile.exists()) {
					primaryUri=Uri.fromFile(shapefile);
					indexUri=Uri.fromFile(indexfile);
					attributeUri=Uri.fromFile(attribfile);
				}
			} catch (Exception e) {
				Log.e("MobileTopographerGIS", getLogTag() + " doGetInfoFromFile_AT.unzipFile(): Error unzipping "+zipFile.getLastPathSegment()+ " --> "+e.getMessage());
				closeQuietly(fos, zis, bis, is);
				G0().runOnUiThread(new ProgressRunnable(false, 5));
				return(-1);
			}
			G0().runOnUiThread(new ProgressRunnable(false, 5));
			return(0);
		}

		/**
		 * A null directory is ignored, and a directory that already exists is left as it is. The
		 * mkdirs() result is only logged, so a failure to create it shows up later when the
		 * FileOutputStream is opened.
		 */
		public final void createDirectory(File dir) {
			Log.d("MobileTopographerGIS", getLogTag() + " doGetInfoFromFile_AT.dirChecker("+dir+"):...");
			if(dir != null) {
				if (!dir.isDirectory()) {
					boolean created=dir.mkdirs();
					Log.d("MobileTopographerGIS", getLogTag() + " doGetInfoFromFile_AT.dirChecker("+dir+"): created="+created);
				}
			}
		}

		/**
		 * Null streams are skipped, and close errors are swallowed so that each later stream still
		 * gets its close attempt. The caller passes the outermost stream first.
		 */
		private void closeQuietly(Closeable... streams) {
			for (Closeable c : streams) {
				if (c != null) {
					try {
						c.close();
					} catch (IOException ignored) {
					}
				}
			}
		}

		@Override
		public void onProgressUpdate( Integer... progress) {
			// A second value of 0 means "no new total", so the existing maximum is kept. Any
			// non-zero value replaces both totalEntries and the bar maximum.
			if(progress[1] != 0 && progressBar != null) {
				totalEntries = progress[1];
				progressBar.setMax(totalEntries);
			}
			if (progressBar != null) progressBar.setProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		@Override
		public void onPostExecute( Integer result) {
			// The 2nd value passed to onProgressUpdate() sets the total count...
			onProgressUpdate(1, 1);
			G0().runOnUiThread(new ProgressRunnable(false, 6));
			// rawResult keeps the reader's own code, while result is reduced to 0 or -1. For
			// example, a parse that returns 3 gives result -1 and rawResult 3, and the dialog
			// receives both.
			int rawResult = result;
			switch (fileType) {
				case 1:          // Fall-through
				case 2:
					result=(result==0)?0:-1;
					// For text files the header flag, record count and fields come from
					// textFileReader. The shape type is passed as 0 and no count array is passed.
					ShowImportParametersDialog(SurveyDetailsFragment.this, result, rawResult, primaryUri, null, null, fileType, delimiter, textFileReader.hasHeaderLine(), textFileReader.getRecordCount(), null, 0, textFileReader.getFields(), this.importName);
					break;

				case 7:          // Fall-through
				case 6:
					result=(result==0)?0:-1;
					// A failed unzip leaves no shapefile reader behind
					ShowImportParametersDialog(SurveyDetailsFragment.this, result, rawResult, primaryUri, indexUri, attributeUri, fileType, delimiter, skipFirstLine,
							shapefileReader != null ? shapefileReader.getRecordCount() : 0, null,
							shapefileReader != null ? shapefileReader.getShapeType() : 0,
							shapefileReader != null ? shapefileReader.getFields() : new ArrayList<Integer>(), this.importName);
					break;

				case 5:
					result=(result==0)?0:-1;
					// The DXF count array is always ordered as points, lines, polygons, then other
					// entities. The entity count is narrowed to int, and the field list is empty.
					ShowImportParametersDialog(SurveyDetailsFragment.this, result, rawResult, primaryUri, null, null, fileType, delimiter, skipFirstLine, (int) dxfReader.getEntityCount(), new int[]{dxfReader.pointCount, dxfReader.lineCount, dxfReader.polygonCount, dxfReader.otherCount}, 0, new ArrayList<Integer>(), this.importName);
					break;

				// An unknown extension gets no dialog. Only the progress window is closed, by the
				// call above.
				default:
					break;
			}
			super.onPostExecute(result);
		} // onPostExecute(resultCode)

	}	// class FileImportTask()

}

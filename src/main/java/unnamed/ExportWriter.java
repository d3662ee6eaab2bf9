/*
 * Writes KML, GPX and DXF text files one line at a time onto a BufferedOutputStream and packs
 * finished files into zip archives. A caller gets a stream from openOutputStream and calls the
 * fragment writers in document order: header, then styles or tables, then content, then footer. It
 * then calls closeStream. Almost every writer goes through writeLine, which adds LINE_SEPARATOR,
 * encodes the text and flushes at once. The writers are static synchronized, so one fragment never
 * interleaves with another thread's fragment. A sequence of calls is not atomic, and the zip and
 * path helpers take no lock.
 */
package unnamed;

import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/*
 * This class is a general-purpose file output class. 
 * 
 * Collection of static, synchronized methods to write line-by-line files in a number of formats, such as
 * KML, GPX and DXF. It can also compress groups of created files to a single zip file.
 */
public abstract class ExportWriter 
{	
	/**
	 * Ends every written line, and also separates the group-code and value lines inside each DXF
	 * string, so a DXF pair always lands on two physical lines.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * Emits one GPX trkpt and belongs between writeTrackSegmentStart and writeTrackSegmentEnd.
	 * Locale.US keeps a dot as the decimal mark on any device locale, so 37.123456789 is written
	 * as "37.12345679" rather than with a comma.
	 */
	public synchronized static void writeTrackPoint(BufferedOutputStream bos, String utctime, double phi, double lambda, double height, double altWgs84, double hdop, double vdop) throws IOException
	{			
		writeLine(bos, "\t\t\t<trkpt lat=\"" + String.format(Locale.US, "%.8f", phi) + "\" lon=\"" + String.format(Locale.US, "%.8f", lambda) + "\">");
		// The UTC time string goes into the point's name element as given, with no formatting or
		// escaping here.
		writeLine(bos, "\t\t\t\t<name>" + utctime + "</name>");
		writeLine(bos, "\t\t\t\t<ele>" + String.format(Locale.US, "%.8f", height) + "</ele>");
		writeLine(bos, "\t\t\t\t<geoidheight>" + String.format(Locale.US, "%.8f", altWgs84) + "</geoidheight>");
		// Precision values get one decimal, so 1.25 becomes "1.3" under half-up rounding, while
		// coordinates and heights keep eight decimals.
		writeLine(bos, "\t\t\t\t<hdop>" + String.format(Locale.US, "%.1f", hdop) + "</hdop>");
		writeLine(bos, "\t\t\t\t<vdop>" + String.format(Locale.US, "%.1f", vdop) + "</vdop>");
		writeLine(bos, "\t\t\t</trkpt>");
	}	
	
	/**
	 * Closes a segment opened by writeTrackSegmentStart; the tab depth matches so the two tags
	 * line up inside a trk element.
	 */
	public synchronized static void writeTrackSegmentEnd(BufferedOutputStream bos) throws IOException
	{
		writeLine(bos, "\t\t</trkseg>");		
	}	
	/**
	 * Opens a track segment at two tabs, which is one level inside the trk written by
	 * writeTrackStart.
	 */
	public synchronized static void writeTrackSegmentStart(BufferedOutputStream bos) throws IOException
	{		
		writeLine(bos, "\t\t<trkseg>");		
	}	
	/**
	 * Writes a GPX waypoint at one tab level, directly under the gpx root, so it belongs after
	 * writeGpxHeader and outside any trk block.
	 */
	public synchronized static void writeWaypoint(BufferedOutputStream bos, FullPoint point) throws IOException
	{		
		// The getter results are joined by plain string concatenation, unlike writeTrackPoint's
		// fixed eight-decimal Locale.US format.
		writeLine(bos, "\t<wpt lat=\"" + point.getPhi() + "\" lon=\"" + point.getLambda() + "\">");
		writeLine(bos, "\t\t<ele>" + point.getHeight() + "</ele>");
		writeLine(bos, "\t\t<name>" + point.getName() + "</name>");
		writeLine(bos, "\t</wpt>");			
	}
	/**
	 * Same waypoint layout as writeWaypoint, with a desc element added after the name.
	 */
	public synchronized static void writeWaypointWithDesc(BufferedOutputStream bos, FullPoint point, String description) throws IOException
	{		
		writeLine(bos, "\t<wpt lat=\"" + point.getPhi() + "\" lon=\"" + point.getLambda() + "\">");
		writeLine(bos, "\t\t<ele>" + point.getHeight() + "</ele>");
		writeLine(bos, "\t\t<name>" + point.getName() + "</name>");
		// A null description still produces an empty desc element, so every waypoint written here
		// has the same set of children.
		writeLine(bos, "\t\t<desc>" + ((description != null)? description: "") + "</desc>");
		writeLine(bos, "\t</wpt>");			
	}
	/**
	 * Closes the Document and kml elements opened by writeKmlHeader, and must come after every
	 * folder and placemark.
	 */
	public synchronized static void writeKmlFooter(BufferedOutputStream bos) throws IOException
	{			
		writeLine(bos, "</Document>");
		writeLine(bos, "</kml>");
	}
	/**
	 * Opens a KML file: XML declaration, kml root with the atom namespace, an open Document, its
	 * name, and a fixed author and address block. Style writers and folders follow, and
	 * writeKmlFooter closes it.
	 */
	public synchronized static void writeKmlHeader(BufferedOutputStream bos, String filetitle) throws IOException
	{					
		writeLine(bos, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writeLine(bos, "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">");
		writeLine(bos, "<Document>");
		writeLine(bos, "\t<name>" + filetitle + "</name>");
		// The author name is built from the app_name string resource, so it follows the app
		// context's current language.
		writeLine(bos, "\t<atom:author><atom:name>acmesurvey - " + MyApplication.getAppContext().getText(R.string.app_name) + "</atom:name></atom:author>");
		writeLine(bos, "\t<address>info@acmesurvey.example</address>");
	}
	/**
	 * Pass the same tabsCount used for the matching writeFolderStart so the closing tag lines up
	 * with its opener.
	 */
	public synchronized static void writeFolderEnd(BufferedOutputStream bos, int tabsCount) throws IOException
	{		
		writeLine(bos, tabs(tabsCount) + "</Folder>");
	}
	/**
	 * Folders nest by raising tabsCount for each inner call, and each start needs a matching
	 * writeFolderEnd.
	 */
	public synchronized static void writeFolderStart(BufferedOutputStream bos, String foldername, int tabsCount) throws IOException
	{			
		String tabs = tabs(tabsCount);
		
		writeLine(bos, tabs + "<Folder>");
		writeLine(bos, tabs + "\t<name>" + foldername + "</name>");
		// The open flag set to 1 asks KML viewers to show the folder expanded.
		writeLine(bos, tabs + "\t<open>1</open>");
	}
	/**
	 * Builds a KML LineString from a RouteLeg's reference readings. It uses the msn_ylw-pushpin
	 * style map, which exists only if writePushpinStyles was written earlier into the same
	 * document.
	 */
	public synchronized static void writeLinePlacemark(BufferedOutputStream bos, RouteLeg routeleg, int tabsCount) throws IOException
	{		
		String tabs = tabs(tabsCount);
		
		writeLine(bos, tabs + "<Placemark>");
		// The name joins the leg's id and label, for example id 7 and label "North" give "[7]
		// North".
		writeLine(bos, tabs + "\t<name>[" + routeleg.getLeg().getId() + "] " + routeleg.getLeg().getLabel() + "</name>");
		writeLine(bos, tabs + "\t<styleUrl>#msn_ylw-pushpin</styleUrl>");
		writeLine(bos, tabs + "\t<LineString>");		
		writeLine(bos, tabs + "\t\t<tessellate>1</tessellate>");
		writeLine(bos, tabs + "\t\t<coordinates>");
			// All vertices go on one line as space-separated longitude,latitude,altitude triples,
			// which is KML's coordinate order.
			String xyzcoord = tabs + "\t\t\t";
			
			// With no reference points, the coordinates element ends up holding an empty line.
			for (Reading mark: routeleg.getRefPoints())
				xyzcoord += mark.getLongitude() + "," + mark.getLatitude() + "," + mark.getAltitude() + " ";

			// trim removes the trailing space after the last triple and the leading tabs, so this
			// line starts at column zero.
			writeLine(bos, ( "" + xyzcoord).trim());			
		writeLine(bos, tabs + "\t\t</coordinates>");
		writeLine(bos, tabs + "\t</LineString>");
		writeLine(bos, tabs + "</Placemark>");
	}	
	/**
	 * Same LineString layout as writeLinePlacemark, but the caller supplies the coordinate text
	 * already formatted.
	 */
	public synchronized static void writeLinePlacemarkCoords(BufferedOutputStream bos, String label, String lineCoords, int tabsCount) throws IOException
	{		
		String tabs = tabs(tabsCount);
		
		writeLine(bos, tabs + "<Placemark>");
		writeLine(bos, tabs + "\t<name>" + label + "</name>");
		writeLine(bos, tabs + "\t<styleUrl>#msn_ylw-pushpin</styleUrl>");
		writeLine(bos, tabs + "\t<LineString>");		
		writeLine(bos, tabs + "\t\t<tessellate>1</tessellate>");
		writeLine(bos, tabs + "\t\t<coordinates>");	
			// lineCoords is written verbatim, so it must already be in KML's
			// longitude,latitude[,altitude] form with tuples separated by spaces.
			writeLine(bos, tabs + "\t\t\t" + lineCoords);		
		writeLine(bos, tabs + "\t\t</coordinates>");
		writeLine(bos, tabs + "\t</LineString>");
		writeLine(bos, tabs + "</Placemark>");
	}	
	/**
	 * Writes a KML Point placemark whose style comes from the caller. This is typically an id from
	 * writeMyPointStyle, writeMyPointGreenStyle or writeMyPointRedStyle, given without the '#'.
	 */
	public synchronized static void writePointPlacemark(BufferedOutputStream bos, String styleUrl, String label, double wgs84Lat, double wgs84Long, double height, String[] descrLines, int tabsCount) throws IOException
	{		
		String tabs = tabs(tabsCount);
		
		writeLine(bos, tabs + "<Placemark>");
		writeLine(bos, tabs + "\t<name>" + label + "</name>");
		writeLine(bos, tabs + "\t<description>");
		// Each description line is written on its own indented line; a null array leaves the
		// description element empty but present.
		if (descrLines != null)
			for (int i = 0; i < descrLines.length; i++)
				writeLine(bos, tabs + "\t\t" + descrLines[i]);
		writeLine(bos, tabs + "\t</description>");
		// The '#' is added here, so passing "myPoint" refers to the style written by
		// writeMyPointStyle.
		writeLine(bos, tabs + "\t<styleUrl>#" + styleUrl + "</styleUrl>");
		writeLine(bos, tabs + "\t<Point>");
		// KML wants longitude first, so the parameters are reordered from their latitude-first
		// signature.
		writeLine(bos, tabs + "\t\t<coordinates>" + wgs84Long + "," + 
													wgs84Lat + "," + 
													height + "</coordinates>");
		writeLine(bos, tabs + "\t</Point>");
		writeLine(bos, tabs + "</Placemark>");
	}
	/**
	 * Writes a polygon with only an outer boundary; inner rings are not supported by this method.
	 */
	public synchronized static void writePolygonPlacemark(BufferedOutputStream bos, String label, String polygoncoords, int tabsCount) throws IOException
	{		
		String tabs = tabs(tabsCount);
		
		writeLine(bos, tabs + "<Placemark>");
		writeLine(bos, tabs + "\t<name>" + label + "</name>");
		// m_ylw-pushpin is the style map written by writeHighlightPushpinStyles, which also
		// carries the PolyStyle fill.
		writeLine(bos, tabs + "\t<styleUrl>#m_ylw-pushpin</styleUrl>");
		writeLine(bos, tabs + "\t<Polygon>");		
		writeLine(bos, tabs + "\t\t<tessellate>1</tessellate>");
		writeLine(bos, tabs + "\t\t<outerBoundaryIs>");
		writeLine(bos, tabs + "\t\t\t<LinearRing>");		
		writeLine(bos, tabs + "\t\t\t\t<coordinates>");
								
		// polygoncoords goes out verbatim; a KML LinearRing expects the first and last coordinate
		// to be the same.
		writeLine(bos, tabs + "\t\t\t\t\t" + polygoncoords);	
		
		writeLine(bos, tabs + "\t\t\t\t</coordinates>");
		writeLine(bos, tabs + "\t\t\t</LinearRing>");
		writeLine(bos, tabs + "\t\t</outerBoundaryIs>");
		writeLine(bos, tabs + "\t</Polygon>");
		writeLine(bos, tabs + "</Placemark>");
	}	
	/**
	 * Writes the msn_ylw-pushpin style map with its two styles, which line placemarks reference.
	 * It belongs after writeKmlHeader and before the placemarks that use it.
	 */
	public synchronized static void writePushpinStyles(BufferedOutputStream bos) throws IOException
	{			
		// The map switches between the sn_ style for normal display and the sh_ style for
		// highlight, which are defined just below.
		writeLine(bos, "\t<StyleMap id=\"msn_ylw-pushpin\">");
		writeLine(bos, "\t\t<Pair>");
		writeLine(bos, "\t\t\t<key>normal</key>");
		writeLine(bos, "\t\t\t<styleUrl>#sn_ylw-pushpin</styleUrl>");
		writeLine(bos, "\t\t</Pair>");
		writeLine(bos, "\t\t<Pair>");
		writeLine(bos, "\t\t\t<key>highlight</key>");
		writeLine(bos, "\t\t\t<styleUrl>#sh_ylw-pushpin</styleUrl>");
		writeLine(bos, "\t\t</Pair>");
		writeLine(bos, "\t</StyleMap>");
		// The highlight style differs from the normal one only in its larger icon scale of 1.3
		// versus 1.1.
		writeLine(bos, "\t<Style id = \"sh_ylw-pushpin\">");
		writeLine(bos, "\t\t<IconStyle>");
		writeLine(bos, "\t\t\t<scale>1.3</scale>");
		writeLine(bos, "\t\t\t<Icon>");
		writeLine(bos, "\t\t\t\t<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>");
		writeLine(bos, "\t\t\t</Icon>");
		writeLine(bos, "\t\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>");
		writeLine(bos, "\t\t</IconStyle >");
		writeLine(bos, "\t\t<LineStyle>");
		writeLine(bos, "\t\t\t<color>ff0000ff</color>");
		writeLine(bos, "\t\t\t<width>2</width>");
		writeLine(bos, "\t\t</LineStyle>");
		writeLine(bos, "\t</Style>");
		writeLine(bos, "\t<Style id=\"sn_ylw-pushpin\">");	
		writeLine(bos, "\t\t<IconStyle>");
		writeLine(bos, "\t\t\t<scale>1.1</scale>");
		writeLine(bos, "\t\t\t<Icon>");
		writeLine(bos, "\t\t\t\t<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>");
		writeLine(bos, "\t\t\t</Icon>");
		writeLine(bos, "\t\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>");
		writeLine(bos, "\t\t</IconStyle>");
		writeLine(bos, "\t\t<LineStyle>");
		writeLine(bos, "\t\t\t<color>ff0000ff</color>");
		writeLine(bos, "\t\t\t<width>2</width>");
		writeLine(bos, "\t\t</LineStyle>");
		writeLine(bos, "\t</Style>");
	}	
	/**
	 * Defines the myPoint style, a circle icon with no colour override, for use as
	 * writePointPlacemark's styleUrl.
	 */
	public synchronized static void writeMyPointStyle(BufferedOutputStream bos) throws IOException
	{			
		writeLine(bos, "\t<Style id=\"myPoint\">");
		writeLine(bos, "\t\t<IconStyle>");
		writeLine(bos, "\t\t\t<Icon>");
		writeLine(bos, "\t\t\t\t<href>http://maps.google.com/mapfiles/kml/shapes/placemark_circle.png</href>");	
		writeLine(bos, "\t\t\t</Icon>");
		writeLine(bos, "\t\t</IconStyle>");
		writeLine(bos, "\t</Style>");
	}		
	/**
	 * Variant of myPoint that adds IconStyle and LabelStyle colours under the id myPointGreen.
	 */
	public synchronized static void writeMyPointGreenStyle(BufferedOutputStream bos) throws IOException
	{			
		writeLine(bos, "\t<Style id=\"myPointGreen\">");
		writeLine(bos, "\t\t<IconStyle>");
		writeLine(bos, "\t\t\t<Icon>");
		writeLine(bos, "\t\t\t\t<href>http://maps.google.com/mapfiles/kml/shapes/placemark_circle.png</href>");	
		writeLine(bos, "\t\t\t</Icon>");
		writeLine(bos, "\t\t\t<color>ff00ff00</color>");
		writeLine(bos, "\t\t</IconStyle>");
		writeLine(bos, "\t\t<LabelStyle>");
		writeLine(bos, "\t\t\t<color>8000ff00</color>");
		writeLine(bos, "\t\t</LabelStyle>");
		writeLine(bos, "\t</Style>");
	}
	/**
	 * Variant of myPoint that adds its own icon and label colours under the id myPointRed.
	 */
	public synchronized static void writeMyPointRedStyle(BufferedOutputStream bos) throws IOException
	{			
		writeLine(bos, "\t<Style id=\"myPointRed\">");
		writeLine(bos, "\t\t<IconStyle>");
		writeLine(bos, "\t\t\t<Icon>");
		writeLine(bos, "\t\t\t\t<href>http://maps.google.com/mapfiles/kml/shapes/placemark_circle.png</href>");	
		writeLine(bos, "\t\t\t</Icon>");
		writeLine(bos, "\t\t\t<color>ff0000ff</color>");
		writeLine(bos, "\t\t</IconStyle>");
		writeLine(bos, "\t\t<LabelStyle>");
		writeLine(bos, "\t\t\t<color>800000ff</color>");
		writeLine(bos, "\t\t</LabelStyle>");
		writeLine(bos, "\t</Style>");
	}
	
	/**
	 * Writes the m_ylw-pushpin style map and its two styles, which polygon placemarks reference.
	 * They carry the same line colour and differ in icon scale.
	 */
	public synchronized static void writeHighlightPushpinStyles(BufferedOutputStream bos) throws IOException
	{				
		writeLine(bos, "\t<Style id = \"s_ylw-pushpin\">");
		writeLine(bos, "\t\t<IconStyle>");
		writeLine(bos, "\t\t\t<scale>1.1</scale>");
		writeLine(bos, "\t\t\t<Icon>");
		writeLine(bos, "\t\t\t\t<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>");
		writeLine(bos, "\t\t\t</Icon>");
		writeLine(bos, "\t\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>");
		writeLine(bos, "\t\t</IconStyle >");
		writeLine(bos, "\t\t<LineStyle>");
		writeLine(bos, "\t\t\t<color>ff00ff00</color>");
		writeLine(bos, "\t\t\t<width>2</width>");
		writeLine(bos, "\t\t</LineStyle>");
		// PolyStyle is what gives polygons their fill colour; the line-only pushpin styles have
		// none.
		writeLine(bos, "\t\t<PolyStyle>");
		writeLine(bos, "\t\t\t<color>a000ff00</color>");
		writeLine(bos, "\t\t</PolyStyle>");
		writeLine(bos, "\t</Style>");
		
		// The map is written between the two styles it points to; KML resolves these by id within
		// the document.
		writeLine(bos, "\t<StyleMap id=\"m_ylw-pushpin\">");
		writeLine(bos, "\t\t<Pair>");
		writeLine(bos, "\t\t\t<key>normal</key>");
		writeLine(bos, "\t\t\t<styleUrl>#s_ylw-pushpin</styleUrl>");
		writeLine(bos, "\t\t</Pair>");
		writeLine(bos, "\t\t<Pair>");
		writeLine(bos, "\t\t\t<key>highlight</key>");
		writeLine(bos, "\t\t\t<styleUrl>#s_ylw-pushpin_hl</styleUrl>");
		writeLine(bos, "\t\t</Pair>");
		writeLine(bos, "\t</StyleMap>");
		
		writeLine(bos, "\t<Style id = \"s_ylw-pushpin_hl\">");
		writeLine(bos, "\t\t<IconStyle>");
		writeLine(bos, "\t\t\t<scale>1.3</scale>");
		writeLine(bos, "\t\t\t<Icon>");
		writeLine(bos, "\t\t\t\t<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>");
		writeLine(bos, "\t\t\t</Icon>");
		writeLine(bos, "\t\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>");
		writeLine(bos, "\t\t</IconStyle >");
		writeLine(bos, "\t\t<LineStyle>");
		writeLine(bos, "\t\t\t<color>ff00ff00</color>");
		writeLine(bos, "\t\t\t<width>2</width>");
		writeLine(bos, "\t\t</LineStyle>");
		writeLine(bos, "\t\t<PolyStyle>");
		writeLine(bos, "\t\t\t<color>a000ff00</color>");
		writeLine(bos, "\t\t</PolyStyle>");
		writeLine(bos, "\t</Style>");
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	public synchronized static void writeGeneratedByLine(BufferedOutputStream bos) throws IOException
	{						
		bos.write((	MyApplication.getAppContext().getString(R.string.genby) + " " + 
					MyApplication.getAppContext().getString(R.string.app_name) + " " + 
					MyApplication.getAppContext().getString(R.string.copyright, "" + Calendar.getInstance().get(Calendar.YEAR)) + 
					LINE_SEPARATOR).getBytes());

		// Flushes like writeLine, so the line reaches the underlying stream immediately.
		bos.flush();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	public synchronized static void writeLine(BufferedOutputStream bos, String line) throws IOException
	{							
		// Every writer funnels through here, so all output uses the same line ending and the same
		// byte encoding from getBytes.
		bos.write((line + LINE_SEPARATOR).getBytes());

		// Flushing after each line pushes content to the underlying stream even if the caller
		// never reaches closeStream.
		bos.flush();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	public static void zipFiles(String[] files, String zippedFilePath) throws IOException
	{
		// Copies each listed file into one zip archive, 1024 bytes at a time.
		final int BUFFER = 1024;

		FileOutputStream dest = null;
		dest = new FileOutputStream(zippedFilePath);

		BufferedInputStream origin = null;
		// Closing out in the finally block also closes the buffered stream and dest beneath it.
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		byte data[] = new byte[BUFFER];

		try
		{
			for (int i = 0; i < files.length; i++)
			{
				FileInputStream fi = new FileInputStream(files[i]);  
				origin = new BufferedInputStream(fi, BUFFER);

				try
				{
					// The entry name is the text after the last "/", for example "/a/b/points.kml"
					// gives "points.kml". A path with no slash gives lastIndexOf -1, so the whole
					// path is used. Two inputs with the same base name give duplicate entry names,
					// which ZipOutputStream rejects with a ZipException.
					ZipEntry entry = new ZipEntry(files[i].substring( files[i].lastIndexOf("/")+1 ));
					out.putNextEntry(entry);

					int count;

					// read returns -1 at end of file, and only the first count bytes of the buffer
					// are valid on each pass.
					while ((count = origin.read(data, 0, BUFFER)) != -1)
					{
						out.write(data, 0, count);
					}
				}
				finally
				{
					origin.close();
				}
			}
		}
		finally
		{
			// Runs even when a file fails to open, so the archive is closed with whatever entries
			// were already written.
			out.close();
		}
	}
	
	/**
	 * Zips a whole directory tree, keeping the source folder's own name in the entry paths. If
	 * sourceDir is not a directory, an empty archive is still created and closed.
	 */
	public static void zipDirectory(String sourceDir, String destZipfilePath) throws  IOException 
	{
		File srcFile = null;
		FileOutputStream fileOutputStream = new FileOutputStream(destZipfilePath);
		ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream)); 
		
		try
		{
			srcFile = new File(sourceDir);
			
			if (srcFile.isDirectory())
			{
				// The prefix is the parent's length, so the source folder name stays in each
				// entry. With sourceDir "/x/job1", the file "/x/job1/a.txt" cut at index 2 gives
				// "/job1/a.txt".
				int pathlength = srcFile.getParent().length();
				
				addDirectoryToZip(zipOutputStream, srcFile, pathlength);
			}
		}
		finally
		{
			zipOutputStream.close();
		}
	}
	
	/**
	 * Walks folder recursively and adds each regular file as an entry named by its path after
	 * prefixPathLength characters. Directories themselves get no entry, so empty subfolders are
	 * absent from the archive.
	 */
	public static void addDirectoryToZip(ZipOutputStream zout, File folder, int prefixPathLength) throws IOException
	{
		BufferedInputStream bufferedAssetInputStream = null;

		// The order of entries follows listFiles, which gives no sorted order.
		for (File file : folder.listFiles())
		{            
			if (!file.isDirectory())
			{
				final int BUFFER = 2048;
				byte data[] = new byte[BUFFER];

				String unmodifiedFilePath = file.getPath();
				// The same prefix length is used at every depth, so all names stay relative to the
				// one base given by zipDirectory.
				String relativePath = unmodifiedFilePath.substring(prefixPathLength);

				FileInputStream fis = new FileInputStream(unmodifiedFilePath);
				bufferedAssetInputStream = new BufferedInputStream(fis, BUFFER);

				try
				{
					ZipEntry zipEntry = new ZipEntry(relativePath);
					zout.putNextEntry(zipEntry);

					int count;

					while ((count = bufferedAssetInputStream.read(data, 0, BUFFER)) != -1)
					{
						zout.write(data, 0, count);
					}
				}
				finally
				{
					bufferedAssetInputStream.close();
				}
			}
			else
			{
				// Passes prefixPathLength down unchanged so nested files keep their full relative
				// path.
				addDirectoryToZip(zout, file, prefixPathLength);
			}
		}
	}
	
	//adds a single file to the zip, under the given directory name
	public static void addFileToZip(ZipOutputStream zout, File file, String dirName) throws IOException
	{     
		BufferedInputStream bufferedAssetInputStream = null;
		final int BUFFER = 1024;
		byte data[] = new byte[BUFFER];

		FileInputStream fis = new FileInputStream(file);
		bufferedAssetInputStream = new BufferedInputStream(fis, BUFFER);

		try
		{
			// The entry goes under dirName, for example dirName "export" and file "a.kml" give
			// "export/a.kml" on Android, where File.separator is "/". The caller owns zout and
			// closes it.
			ZipEntry zipEntry = new ZipEntry(dirName + File.separator + file.getName());
			zout.putNextEntry(zipEntry);

			int count;

			while ((count = bufferedAssetInputStream.read(data, 0, BUFFER)) != -1)
			{
				zout.write(data, 0, count);
			}
		}
		finally
		{
			bufferedAssetInputStream.close();
		}
	}
	
	/**
	 * Adds only the regular files directly inside srcDir under srcDirName, without descending into
	 * subfolders. zout stays open for the caller.
	 */
	public static void addFilesInDirToZip(ZipOutputStream zout, File srcDir, String srcDirName) throws IOException
	{
		File[] files = srcDir.listFiles();
		final int BUFFER = 1024;
		BufferedInputStream origin = null;
		byte data[] = new byte[BUFFER];

		for (int i = 0; i < files.length; i++)
		{
			// isFile skips subdirectories and other non-regular entries.
			if (files[i].isFile())
			{
				FileInputStream fi = new FileInputStream(files[i]);  
				origin = new BufferedInputStream(fi, BUFFER);

				try
				{
					int count;
					// Entry names follow the same dirName-plus-separator scheme as addFileToZip,
					// so the two helpers can fill the same folder in one archive.
					ZipEntry entry = new ZipEntry( srcDirName + File.separator + files[i].getName());
					zout.putNextEntry(entry);
					
					while ((count = origin.read(data, 0, BUFFER)) != -1)
					{
						zout.write(data, 0, count);
					}
				}
				finally
				{
					origin.close();
				}
			}
		}
	}
	
	/**
	 * Ensures a directory path exists, creating missing parents with mkdirs. It returns true at
	 * once if anything already exists at the path, even a plain file. On failure it shows a
	 * warning toast and returns false.
	 */
	public static boolean checkFilePath(File filePath)
	{
		if (!filePath.exists())
		{
			try
			{
				// mkdirs returns false when any directory in the chain could not be created.
				if (!filePath.mkdirs()) 
				{
					MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.warning, MyApplication.getAppContext().getString(R.string.cannotcreatepath, filePath.toString()), Toast.LENGTH_LONG);
					return(false);
				}											
			}
			catch (SecurityException secex)
			{
				// A SecurityException from mkdirs means storage access is denied; it is logged as
				// well as shown to the user, then reported as false.
				Log.e("MobileTopographerGIS", "ExportUtils.checkFilePath(): CANNOT write to media: " + filePath.toString());
				MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.warning, MyApplication.getAppContext().getString(R.string.cannotwritemedia, filePath.toString()), Toast.LENGTH_LONG);
				return(false);
			}
		}
		
		return(true);
	}
	
	/**
	 * Closes a stream on an error path, where a second error has nothing left to report; null is
	 * ignored.
	 */
	public static void closeQuietly(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	/**
	 * Closing the BufferedOutputStream flushes it and closes the stream from openOutputStream, so
	 * it is the last call for a file.
	 */
	public synchronized static void closeStream(BufferedOutputStream bos) throws IOException
	{
		bos.close();
	}	
	
	/**
	 * Opens a write stream for a content Uri through the app's ContentResolver and wraps it in a
	 * buffer. The caller owns the result and must finish with closeStream.
	 */
	public synchronized static BufferedOutputStream openOutputStream(Uri fileUri) throws FileNotFoundException
	{
		BufferedOutputStream bos;
        OutputStream outputStream = MyApplication.getAppContext().getContentResolver().openOutputStream(fileUri);
		bos = new BufferedOutputStream(outputStream);
		
		return(bos);
	}	
	
	/**
	 * Builds the indentation prefix used by the KML writers, for example 3 gives three tab
	 * characters; zero or a negative count gives an empty string.
	 */
	public synchronized static String tabs(int tabsCount)
	{
		StringBuilder tabs = new StringBuilder();
		
		for (int i = 0; i < tabsCount; i++) tabs.append("\t");
		
		return(tabs.toString());
	}
	
	//>>>>>>>>>> DXF FUNCTIONS START >>>>>>>>
	
	public synchronized static void writeEntitiesSection(BufferedOutputStream bos) throws IOException
	{			
		// Writes only the section-name pair, so writeDxfSectionStart must come first and
		// writeDxfEndSec must close the section.
		writeLine(bos, "  2" + LINE_SEPARATOR + "ENTITIES");
	}
	
	/**
	 * Group 0 with EOF ends a DXF file and belongs after the last ENDSEC.
	 */
	public synchronized static void writeEofMarker(BufferedOutputStream bos) throws IOException
	{			
		writeLine(bos, "  0" + LINE_SEPARATOR + "EOF");
	}
	
	/**
	 * Names a HEADER section and sets two header variables, $PDMODE and $PDSIZE. It must follow
	 * writeDxfSectionStart and be closed by writeDxfEndSec.
	 */
	public synchronized static void writeDxfHeader(BufferedOutputStream bos) throws IOException
	{							
		writeLine(bos, "  2" + LINE_SEPARATOR + "HEADER" + LINE_SEPARATOR + "  9" + LINE_SEPARATOR + "$PDMODE" + LINE_SEPARATOR + "  70" + LINE_SEPARATOR + "    34" + LINE_SEPARATOR + "  9" + LINE_SEPARATOR + "$PDSIZE" + LINE_SEPARATOR + "  40" + LINE_SEPARATOR + "    0.25");
	}	
	
	/**
	 * Writes one LAYER table entry: group 2 is the name, 70 the flags, 62 the colour number and 6
	 * the linetype. It belongs between writeDxfTableStart and writeDxfEndTab.
	 */
	public synchronized static void writeDxfLayer(BufferedOutputStream bos, CharSequence layername, CharSequence layerflags, CharSequence aciColor, CharSequence linetype) throws IOException
	{							
		writeLine(bos, "  0" + LINE_SEPARATOR + "LAYER" + LINE_SEPARATOR + " 2" + LINE_SEPARATOR + layername + LINE_SEPARATOR + " 70" + LINE_SEPARATOR + "    " + layerflags + LINE_SEPARATOR + " 62" + LINE_SEPARATOR + "    " + aciColor + LINE_SEPARATOR + "  6" + LINE_SEPARATOR + linetype);
	}
	
	/**
	 * Writes a DXF POINT entity at the point's formatted east, north and height. When
	 * writeNameLabelsToPointsLayer is set, it adds four 0.1-high TEXT entities stacked to the
	 * upper right: name, E=, N= and h=.
	 */
	public synchronized static void writeDxfPoint(BufferedOutputStream bos, FullPoint point, String layerName, AppSettings tsettings, boolean writeNameLabelsToPointsLayer, String pointsTextLayer) throws IOException
	{							
		// Label offsets are added after converting metres to the output unit, so they are in
		// output units. For a point at E=100, N=200, the labels sit at X=100.2 and Y=200.6,
		// 200.45, 200.3 and 200.15. Labels go to pointsTextLayer, or to layerName when that is
		// null.
		writeLine(bos, "  0" + LINE_SEPARATOR + "POINT" + LINE_SEPARATOR +
						"  8" + LINE_SEPARATOR + layerName + LINE_SEPARATOR +
						"  10" + LINE_SEPARATOR + point.formatGx(MyApplication.getAppContext(), tsettings.unitsEnz, false, false) + LINE_SEPARATOR +		//East
						"  20" + LINE_SEPARATOR + point.formatGy(MyApplication.getAppContext(), tsettings.unitsEnz, false) + LINE_SEPARATOR +						//North
						"  30" + LINE_SEPARATOR + point.formatHeight(MyApplication.getAppContext(), tsettings.units, false) + ((writeNameLabelsToPointsLayer)?
						
						(LINE_SEPARATOR + "  0" + LINE_SEPARATOR + "TEXT" + LINE_SEPARATOR +
						"  8" + LINE_SEPARATOR + ((pointsTextLayer != null) ? pointsTextLayer : layerName) + LINE_SEPARATOR + 
						"  10" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", MapUtils.convertMetersToUnit(point.getGx(), tsettings.unitsEnz) + 0.2) + LINE_SEPARATOR +
						"  20" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", MapUtils.convertMetersToUnit(point.getGy(), tsettings.unitsEnz) + 0.6) + LINE_SEPARATOR +
						"  30" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", MapUtils.convertMetersToUnit(point.getHeight(), tsettings.units)) + LINE_SEPARATOR +
						"  40" + LINE_SEPARATOR + "0.1" + LINE_SEPARATOR +
						"  1" + LINE_SEPARATOR + point.getName()) +
						
						LINE_SEPARATOR + "  0" + LINE_SEPARATOR + "TEXT" + LINE_SEPARATOR +
						"  8" + LINE_SEPARATOR + ((pointsTextLayer != null) ? pointsTextLayer : layerName) + LINE_SEPARATOR + 
						"  10" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", MapUtils.convertMetersToUnit(point.getGx(), tsettings.unitsEnz) + 0.2) + LINE_SEPARATOR +
						"  20" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", MapUtils.convertMetersToUnit(point.getGy(), tsettings.unitsEnz) + 0.45) + LINE_SEPARATOR +
						"  30" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", MapUtils.convertMetersToUnit(point.getHeight(), tsettings.units)) + LINE_SEPARATOR +
						"  40" + LINE_SEPARATOR + "0.1" + LINE_SEPARATOR +
						"  1" + LINE_SEPARATOR + "E=" + point.formatGx(MyApplication.getAppContext(), tsettings.unitsEnz, true, true) +
						
						LINE_SEPARATOR + "  0" + LINE_SEPARATOR + "TEXT" + LINE_SEPARATOR +
						"  8" + LINE_SEPARATOR + ((pointsTextLayer != null) ? pointsTextLayer : layerName) + LINE_SEPARATOR + 
						"  10" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", MapUtils.convertMetersToUnit(point.getGx(), tsettings.unitsEnz) + 0.2) + LINE_SEPARATOR +
						"  20" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", MapUtils.convertMetersToUnit(point.getGy(), tsettings.unitsEnz) + 0.3) + LINE_SEPARATOR +
						"  30" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", MapUtils.convertMetersToUnit(point.getHeight(), tsettings.units)) + LINE_SEPARATOR +
						"  40" + LINE_SEPARATOR + "0.1" + LINE_SEPARATOR +
						"  1" + LINE_SEPARATOR + "N=" + point.formatGy(MyApplication.getAppContext(), tsettings.unitsEnz, true) +
						
						LINE_SEPARATOR + "  0" + LINE_SEPARATOR + "TEXT" + LINE_SEPARATOR +
						"  8" + LINE_SEPARATOR + ((pointsTextLayer != null) ? pointsTextLayer : layerName) + LINE_SEPARATOR + 
						"  10" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", MapUtils.convertMetersToUnit(point.getGx(), tsettings.unitsEnz) + 0.2) + LINE_SEPARATOR +
						"  20" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", MapUtils.convertMetersToUnit(point.getGy(), tsettings.unitsEnz) + 0.15) + LINE_SEPARATOR +
						"  30" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", MapUtils.convertMetersToUnit(point.getHeight(), tsettings.units)) + LINE_SEPARATOR +
						"  40" + LINE_SEPARATOR + "0.1" + LINE_SEPARATOR +
						"  1" + LINE_SEPARATOR + "h=" + point.formatHeight(MyApplication.getAppContext(), tsettings.units, true): ""));
	}
	
	/**
	 * SEQEND ends the vertex list opened by writeDxfPolyline, so it must follow the last
	 * writeDxfVertex.
	 */
	public synchronized static void writeDxfSeqEnd(BufferedOutputStream bos) throws IOException
	{							
		writeLine(bos, "  0" + LINE_SEPARATOR + "SEQEND");
	}
	
	/**
	 * Opens a DXF POLYLINE whose vertices follow as separate VERTEX entities, ended by
	 * writeDxfSeqEnd.
	 */
	public synchronized static void writeDxfPolyline(BufferedOutputStream bos, CharSequence layerName, int elevation, boolean closed, boolean polyline3d) throws IOException
	{							
		// In DXF, flag 1 marks the line closed and 8 marks it 3D, so closed and 3D gives 9. Group
		// 66 set to 1 announces that vertices follow, and the 10/20 pair is a 0,0 base point with
		// the elevation as Z.
		writeLine(bos, "  0" + LINE_SEPARATOR + "POLYLINE" + LINE_SEPARATOR +
						"  8" + LINE_SEPARATOR + layerName + LINE_SEPARATOR +
						//group 70 holds the polyline flags, written only when one of them is set
						((!closed && !polyline3d)? "" : " 70" + LINE_SEPARATOR + "  " + ((closed ? 1 : 0) + (polyline3d ? 8 : 0)) + LINE_SEPARATOR) +
						" 66" + LINE_SEPARATOR + "    1" + LINE_SEPARATOR +
						"  10" + LINE_SEPARATOR + "0.0" + LINE_SEPARATOR +
						"  20" + LINE_SEPARATOR + "0.0" + LINE_SEPARATOR +
						"  30" + LINE_SEPARATOR + elevation);
	}
	
	/**
	 * Places free text 0.2 right and 0.15 above the given position with height 0.1. These are the
	 * same offsets as the h= label in writeDxfPoint, but the coordinates are used as given, with
	 * no unit conversion.
	 */
	public synchronized static void writeDxfText(BufferedOutputStream bos, CharSequence text, CharSequence layerName, double gx, double gy, double height) throws IOException
	{							
		writeLine(bos, "  0" + LINE_SEPARATOR + "TEXT" + LINE_SEPARATOR +
						"  8" + LINE_SEPARATOR + layerName + LINE_SEPARATOR + 
						"  10" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", 0.2 + gx) + LINE_SEPARATOR +
						"  20" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", gy + 0.15) + LINE_SEPARATOR +
						"  30" + LINE_SEPARATOR + String.format(Locale.US, "%.8f", height) + LINE_SEPARATOR +
						"  40" + LINE_SEPARATOR + "0.1" + LINE_SEPARATOR +
						"  1" + LINE_SEPARATOR + text);
	}
	
	/**
	 * Writes one vertex of the open polyline in the same east, north, height format as
	 * writeDxfPoint.
	 */
	public synchronized static void writeDxfVertex(BufferedOutputStream bos, AppSettings tsettings, CharSequence layerName, FullPoint point, boolean polygonVertex) throws IOException
	{							
		// When polygonVertex is set, flag 32 is written, which in DXF marks a vertex of a 3D
		// polyline.
		writeLine(bos, "  0" + LINE_SEPARATOR + "VERTEX" + LINE_SEPARATOR +
						"  8" + LINE_SEPARATOR + layerName + LINE_SEPARATOR +
						(   (polygonVertex)? " 70" + LINE_SEPARATOR + "  32" + LINE_SEPARATOR	:	"") +
						"  10" + LINE_SEPARATOR + point.formatGx(MyApplication.getAppContext(), tsettings.unitsEnz, false, false) + LINE_SEPARATOR +		//East
						"  20" + LINE_SEPARATOR + point.formatGy(MyApplication.getAppContext(), tsettings.unitsEnz, false) + LINE_SEPARATOR +						//North
						"  30" + LINE_SEPARATOR + point.formatHeight(MyApplication.getAppContext(), tsettings.units, false));
	}
	
	/**
	 * ENDSEC closes whatever section writeDxfSectionStart opened.
	 */
	public synchronized static void writeDxfEndSec(BufferedOutputStream bos) throws IOException
	{							
		writeLine(bos, "  0" + LINE_SEPARATOR + "ENDSEC");
	}


	/**
	 * Opens a section, and the next call names it: writeDxfHeader, writeDxfTablesStart or
	 * writeEntitiesSection.
	 */
	public synchronized static void writeDxfSectionStart(BufferedOutputStream bos) throws IOException
	{							
		writeLine(bos, "  0" + LINE_SEPARATOR + "SECTION");
	}
	
	public synchronized static void writeDxfEndTab(BufferedOutputStream bos) throws IOException
	{							
		writeLine(bos, "  0" + LINE_SEPARATOR + "ENDTAB");
	}
	
	/**
	 * Opens a named table such as the layer table; writeDxfLayer entries follow and writeDxfEndTab
	 * closes it. The group 70 count is fixed whatever number of entries is written.
	 */
	public synchronized static void writeDxfTableStart(BufferedOutputStream bos, String tableName) throws IOException
	{							
		writeLine(bos, "  0" + LINE_SEPARATOR + "TABLE" + LINE_SEPARATOR + 
						"  2" + LINE_SEPARATOR + tableName + LINE_SEPARATOR + 
						" 70" + LINE_SEPARATOR + "    4");		//4 is the number of sub-entries(?)
	}
	
	/**
	 * Names a TABLES section and must directly follow writeDxfSectionStart.
	 */
	public synchronized static void writeDxfTablesStart(BufferedOutputStream bos) throws IOException
	{							
		writeLine(bos, "  2" + LINE_SEPARATOR + "TABLES");
	}
		
	
	//<<<<<<<<< DXF FUNCTIONS END <<<<<<<<<
	
	
	////////// GPX WRITING METHODS START ///////////
	
	public synchronized static void writeGpxFooter(BufferedOutputStream bos) throws IOException
	{			
		// Closes the gpx root opened by writeGpxHeader, after all waypoints and tracks.
		writeLine(bos, "</gpx>");
	}
	
	public synchronized static void writeGpxHeader(BufferedOutputStream bos, String filetitle) throws IOException
	{					
		writeLine(bos, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		writeLine(bos, "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"MobileTopographer Pro\">");
		writeLine(bos, "\t<metadata>");
		writeLine(bos, "\t\t<name>" + filetitle + "</name>");
		writeLine(bos, "\t\t<author>");		
		writeLine(bos, "\t\t\t<name>Acme Survey Ltd.</name>");
		writeLine(bos, "\t\t\t<email id=\"support\" domain=\"acmesurvey.example\"/>");
		writeLine(bos, "\t\t\t<link href=\"http://www.acmesurvey.example\"/>");
		writeLine(bos, "\t\t</author>");
		writeLine(bos, "\t\t<copyright author=\"John Doe &amp; Acme Survey Ltd.\">");
		writeLine(bos, "\t\t\t<year>" + Calendar.getInstance().get(Calendar.YEAR) + "</year>");
		writeLine(bos, "\t\t</copyright>");
		writeLine(bos, "\t</metadata>");
	}
	
	/**
	 * Closes the trk opened by writeTrackStart, after its last writeTrackSegmentEnd.
	 */
	public synchronized static void writeTrackEnd(BufferedOutputStream bos) throws IOException
	{			
		writeLine(bos, "\t</trk>");
	}		
	
	/**
	 * Opens a named track at one tab level; segments written with writeTrackSegmentStart go inside
	 * it.
	 */
	public synchronized static void writeTrackStart(BufferedOutputStream bos, String trackname) throws IOException
	{			
		writeLine(bos, "\t<trk>");
		writeLine(bos, "\t\t<name>" + trackname + "</name>");
	}		
	
	////////// GPX WRITING METHODS END ///////////
	
	public static boolean checkFilePath(String filePath)
	{
		// Wraps the path string in a File and applies the same create-or-report logic.
		return(checkFilePath(new File(filePath)));
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	
	public static String fileTypeName(int filetypeID)
	{
		// Maps a numeric file-type id to its constant name, for example 5 gives "FILETYPE_DXF".
		switch (filetypeID) 
		{
			case -1:	return("FILETYPE_UNSUPPORTED");
			case 1:		return("FILETYPE_TXT");
			case 2:		return("FILETYPE_CSV");
			case 3:		return("FILETYPE_KML");
			case 4:		return("FILETYPE_GPX");
			case 5:		return("FILETYPE_DXF");
			case 6:		return("FILETYPE_SHP");
			case 7:		return("FILETYPE_ZIP");
		}
		
		// Any id without a case, such as 0, falls through to an empty string.
		return("");
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
}

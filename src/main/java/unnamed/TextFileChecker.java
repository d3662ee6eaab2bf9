/*
 * Checks a delimited text file, opened from a path or a content Uri, and infers a DbfField for
 * each column: type 78 ('N', numeric) or 67 ('C', character), width and decimal count. Call
 * check() after setting filePath or passing a Uri, then read getFields() and getLineCount().
 * check() returns a status code from 0 to 6, which getStatusMessage maps to a localized text. Each
 * run appends to fields and lineCount without clearing them.
 */
package unnamed;

import androidx.documentfile.provider.DocumentFile;

import android.net.Uri;
import android.util.Log;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TextFileChecker {
	public Uri sourceUri = null;
	public String filePath = null;
	public String delimiter = ",";
	public final ArrayList<DbfField> fields = new ArrayList<DbfField>();
	/**
	 * Only the constructor switches this to 1, and only for a non-null Uri; filePath has to be set
	 * directly.
	 */
	public int sourceType = 0; // 0 = file path, 1 = content Uri
	
	
	public int fieldCount = 0;
	public int lineCount = 0;
	public long fileSize = 0;
	/**
	 * Becomes false only when the first line proves to be data; the header path returns 0 with
	 * this still true.
	 */
	public boolean checkPending = true;
	
	/**
	 * A null delim keeps the default comma.
	 */
	public TextFileChecker(Uri uri,String delim) {
		
		
		if (uri != null) {
			sourceType = 1;
			sourceUri = uri;
		}
		
		if (delim != null) {
			delimiter = delim;
		}
	}
	
	/**
	 * Codes: 0 ok, 1 no source, 2 not found or not openable, 3 read error while scanning, 4
	 * invalid layout, 5 first-line read error, 6 fewer than two columns. Any other code gives an
	 * empty string.
	 */
	public static String getStatusMessage(int status){
		
		Log.d("MobileTopographerGIS","TextFileChecker.getTextFilesStatusString(" + status + ")....");
		
		switch(status) {
			
			case 0:
				return MyApplication.getAppContext().getString(R.string.textfileok);
				
			case 1:
				return MyApplication.getAppContext().getString(R.string.nofilespecified);

			case 2:
				return MyApplication.getAppContext().getString(R.string.filenotfound);
				
			case 3:
				return MyApplication.getAppContext().getString(R.string.errorparsingtxtfile);
				
			case 4:
				return MyApplication.getAppContext().getString(R.string.invalidfile);
				
			case 5:
				return MyApplication.getAppContext().getString(R.string.emptyfile);
				
			case 6:
				return MyApplication.getAppContext().getString(R.string.notenoughfields);
		
			default:
				return "";
		}
	}
	
	// Returns a status code, see getStatusMessage()
	public int check() {
		
		
		// The source that sourceType selects must be present, or the result is 1.
		if (filePath == null && sourceType == 0) {
			Log.e("MobileTopographerGIS","TextFileChecker.check(): filename is NULL...");
			return 1;
		}
		
		if (sourceUri == null && sourceType == 1) {
			Log.e("MobileTopographerGIS","TextFileChecker.check(): uri is null");
			return 1;
		}
		
		if (sourceType == 0) {
		
			if (!new File(filePath).exists()) {
				
				Log.e("MobileTopographerGIS","TextFileChecker.check(): file not found!");
				return 2;
			}
		}
		else {
			// Only a null DocumentFile counts as not found here; a failure to open later also
			// returns 2.
			if (DocumentFile.fromSingleUri(MyApplication.getAppContext(),sourceUri) == null) {
				Log.e("MobileTopographerGIS","TextFileChecker.check(): uri not found!");
				return 2;
			}
		}
		
		BufferedReader reader = null;
		
		try {
			
			if (sourceType == 0) {
				FileReader fileReader = new FileReader(filePath);
				reader = new BufferedReader(fileReader);
				fileSize = new File(filePath).length();
			}
			else {
				InputStreamReader inputStreamReader = new InputStreamReader(MyApplication.getAppContext().getContentResolver().openInputStream(sourceUri));
				reader = new BufferedReader(inputStreamReader);
				fileSize = DocumentFile.fromSingleUri(MyApplication.getAppContext(),sourceUri).length();
			}
			
		} catch(Exception e){
			Log.e("MobileTopographerGIS","TextFileChecker.check(): file or uri cannot be opened!");
			return 2;
		}
			
		// Read first line
		String firstLine;
		try {
			// A file with no first line is reported as 4 (invalid), not 5.
			firstLine = reader.readLine();
			
			if (firstLine == null) {
				reader.close();
				return 4;
			}
		}
		catch(Exception e){
			try{reader.close();}catch(Exception ignore){}
			return 5;
		}
			
		//create fields
		String[] fieldsStringArray = firstLine.split(delimiter);
		// String.split treats delimiter as a regular expression and drops trailing empty columns,
		// so "a,b," yields 2 fields.
		fieldCount = fieldsStringArray.length;
		
		if (fieldCount < 2) {
			try{reader.close();}catch(Exception e){}
			return 6;
		}
		
		int fspec = 0; 
		int fsize = 254; 
		int decimalCount = 0;
		// Create the fields list and set its properties to minimum
		for (int i = 0; i < fieldsStringArray.length; i++) {
			
			try {
				
				// Initial typing from the first line: "12.345" gives type 78, size 6 and decimals
				// 6 - 2 - 1 = 3; text gives type 67 with size 254.
				Double.valueOf(fieldsStringArray[i]);
				fspec = 78;
				fsize = fieldsStringArray[i].length();
				int p = fieldsStringArray[i].indexOf(".");
				if (p == -1) {
					decimalCount = 0;
				}
				else {
					decimalCount = fsize - p - 1;
				}
			}
			catch (NumberFormatException e){
				fspec = 67; // C
				fsize = 254;
				decimalCount = 0;
			}
			
			fields.add(new DbfField(fieldsStringArray[i],(byte)fspec,fsize,decimalCount));
		}
		
		// We are going to adjust the field size and determine what is the data type...
		try {
			String lineString = "";

			// Scanning ends at end of file or at the first empty line. Each data line needs
			// exactly fieldCount columns, or check() returns 4.
			while((lineString = reader.readLine()) != null && !lineString.isEmpty()) { // stops at the first empty line
				lineCount++;				

				String[] fieldContent = lineString.split(delimiter);
				if (fieldContent.length != fieldCount) {
					reader.close();
					return 4;
				}
				
				for(int i = 0; i < fieldContent.length; i++) {
					// On the first data line every column is retyped from its value, overriding
					// typing from a text header. After that, a column that has become character is
					// never re-examined.
					if (lineCount == 1 || fields.get(i).getType() != 67) { // If the field is a number, also adjust the decimal part
						
						fspec = 67;
						fsize = 254;
						decimalCount = 0;
						
						try {
							
							Double.valueOf(fieldContent[i]);
							fspec = 78;
							fsize = fieldContent[i].length();
							int p = fieldContent[i].indexOf(".");
							if (p == -1) {
								decimalCount = 0;
							}
							else {
								decimalCount = fsize - p - 1;
							}
							
							if(fields.get(i).getType() == 78) {
								
								// Widens to fit both the stored and the new value. Stored 6/3
								// ("12.345") and new "1234.5" give integer digits max(4, 2) = 4
								// and decimals max(3, 1) = 3, so the size is 4 + 3 + 1 = 8.
								int e = decimalCount == 0 ? decimalCount : decimalCount + 1; //pooner 0 en caso de que no exista punto
								int maxInteger = (fsize - e);
								int x = fields.get(i).getDecimals() == 0 ? 0 : fields.get(i).getDecimals() + 1; 
								maxInteger = Math.max(maxInteger, fields.get(i).getLength() - x);
								decimalCount = Math.max(fields.get(i).getDecimals(), decimalCount);
								fsize = decimalCount + maxInteger + (decimalCount == 0 ? 0 : 1); //sumar 1 es para el punto
								
							}
						}
						catch (NumberFormatException e){
							// One non-numeric value turns the column into character for the rest
							// of the scan.
							fspec = 67;
							fsize = 254;
							decimalCount = 0;
						}
						
						fields.get(i).setAll(fields.get(i).getName(),(byte)fspec,fsize,decimalCount);
					}
				}
			}
			reader.close();
		}
		
		catch(Exception e){
			try{reader.close();}catch(Exception ignore){}
			// Any read failure during the scan returns 3 after a best-effort close.
			return 3;
		}
		
		int cantidadCampos = 0;
		for (int i = 0; i < fieldCount; i++) {
			if (fields.get(i).getType() == 'N') {
				cantidadCampos++;
			}
		}
		// At least two columns must end up numeric, or the file is rejected with 4.
		if (cantidadCampos < 2) {
			return 4;
		}
		
		// Ver els primera linea para ver si hay cabecera
		String[] fieldsContent1 = firstLine.split(delimiter);
		// If any numeric column's first-line value is not a number, the first line is a header.
		// Its strings stay as field names, and 0 is returned at once.
		for(int i = 0; i < fieldsContent1.length; i++) {
			if (fields.get(i).getType() != 67) {
				try {
					Double.valueOf(fieldsContent1[i]);
				}
				catch (NumberFormatException e){
					return 0;
				}
			}
		}
		
		for(int i=0;i<fields.size();i++) {
			// The first line is data here, so fields get generated names: the localized field
			// string plus a 1-based index.
			fields.get(i).setName(MyApplication.getAppContext().getResources().getString(R.string.field) + " " + (i+1));	
		}
		// Counts the first line, which was read as data, toward lineCount.
		lineCount++; //Add 1 for the header
		
		checkPending = false;
		
		return 0;
		
	}
	
	public ArrayList<DbfField> getFields() {
		return fields;
	}
	
	public int getLineCount() {
		return lineCount;
	}

	public boolean isCheckPending() {
		return checkPending;
	}
}

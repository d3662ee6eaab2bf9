/*
 * Accumulates attribute fields, attribute rows and geometries in memory, then writes them as three
 * sibling files: path.dbf, path.shp and path.shx. Callers define every field with addField before
 * adding any row. They then add rows with addRecordWithGeometry, which keeps attribute rows,
 * shapes and index entries in step. save finalizes the header bounds and writes the files in that
 * order, while offset carries the start position of the next index entry between calls.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShapefileWriter {

   public int shapeType = 0;
   public ListPair attributes = new ListPair();
   public ShapeWriter shapes;
   public ShapeIndexWriter shapeIndex;
   /**
    * Start value for the first index entry. Afterwards it follows shapes.header.fileLengthWords,
    * so it stays in the same unit as that field.
    */
   public int offset = 50;

   public ShapefileWriter( int shapeType ) throws ShapeTypeException {
      // Only these three shape type codes are accepted. Any other value throws
      // ShapeTypeException(1) before any writer is created.
      if( shapeType == 8 || shapeType == 28 || shapeType == 18 ) {
         this.shapeType = shapeType;
         shapes = new ShapeWriter( shapeType );
         shapeIndex = new ShapeIndexWriter( shapeType );
      } else {
         throw new ShapeTypeException( 1 );
      }
   }

   public void addField( DbfField metadata ) throws DbfException {
      // The field list is frozen once a row exists, because each stored row was formatted against
      // the fields present when it was added.
      if( attributes.extras.size() == 0 ) {
         attributes.items.add( metadata );
      } else throw new DbfException( 1 );
   }

   public void addRecord( ArrayList<?> data ) throws DbfException {
      // With no fields defined the code is 2, and with a value count that differs from the field
      // count it is 3. Each value is then formatted into temp according to its field's type.
      if( attributes.items.size() == 0 ) throw new DbfException( 2 );
      if( data.size() != attributes.items.size() ) throw new DbfException( 3 );
      ArrayList<Object> temp = new ArrayList<>();
      for( int i = 0; i < attributes.items.size(); ++i ) {
         switch( ( (DbfField) attributes.items.get( i ) ).type ) {

            case 'C':
               // A null value fails every instanceof test, so it raises its type's error code (10,
               // 13 or 14) rather than being stored.
               if( data.get( i ) instanceof String ) {
                  temp.add( TextFormat.formatValue( data.get( i ), ( (DbfField) attributes.items.get( i ) ).type, ( (DbfField) attributes.items.get( i ) ).length, ( (DbfField) attributes.items.get( i ) ).decimals ) );
               } else if( data.get( i ) instanceof CharSequence ) {
                  temp.add( TextFormat.formatValue( data.get( i ).toString(), ( (DbfField) attributes.items.get( i ) ).type, ( (DbfField) attributes.items.get( i ) ).length, ( (DbfField) attributes.items.get( i ) ).decimals ) );
               } else throw new DbfException( 10 );
               break;
            case 'N':
               // Integer and Long need a field with zero decimals, else 11. Float and Double need
               // nonzero decimals, else 12, and any other object gives 13. Example: a Double for a
               // field with 2 decimals is accepted, but for a field with 0 decimals it throws 12.
               if( data.get( i ) instanceof Integer ) {
                  if( ( (DbfField) attributes.items.get( i ) ).decimals == 0 ) {
                     temp.add( TextFormat.formatValue( data.get( i ), ( (DbfField) attributes.items.get( i ) ).type, ( (DbfField) attributes.items.get( i ) ).length, ( (DbfField) attributes.items.get( i ) ).decimals ) );
                  } else throw new DbfException( 11 );
               } else if( data.get( i ) instanceof Long ) {
                  if( ( (DbfField) attributes.items.get( i ) ).decimals == 0 ) {
                     temp.add( TextFormat.formatValue( data.get( i ), ( (DbfField) attributes.items.get( i ) ).type, ( (DbfField) attributes.items.get( i ) ).length, ( (DbfField) attributes.items.get( i ) ).decimals ) );
                  } else throw new DbfException( 11 );
               } else if( data.get( i ) instanceof Float ) {
                  if( ( (DbfField) attributes.items.get( i ) ).decimals != 0 ) {
                     temp.add( TextFormat.formatValue( data.get( i ), ( (DbfField) attributes.items.get( i ) ).type, ( (DbfField) attributes.items.get( i ) ).length, ( (DbfField) attributes.items.get( i ) ).decimals ) );
                  } else throw new DbfException( 12 );
               } else if( data.get( i ) instanceof Double ) {
                  if( ( (DbfField) attributes.items.get( i ) ).decimals != 0 ) {
                     temp.add( TextFormat.formatValue( data.get( i ), ( (DbfField) attributes.items.get( i ) ).type, ( (DbfField) attributes.items.get( i ) ).length, ( (DbfField) attributes.items.get( i ) ).decimals ) );
                  } else throw new DbfException( 12 );
               } else throw new DbfException( 13 );
               break;
            case 'L':
               if( data.get( i ) instanceof Boolean ) {
                  temp.add( TextFormat.formatValue( data.get( i ), ( (DbfField) attributes.items.get( i ) ).type, ( (DbfField) attributes.items.get( i ) ).length, ( (DbfField) attributes.items.get( i ) ).decimals ) );
               } else throw new DbfException( 14 );
               break;
         }
      }
      // The row is stored only after every value has passed, so a rejected row leaves attributes
      // unchanged.
      attributes.extras.add( temp );
   }

   public void addRecordWithGeometry( ArrayList<?> data, GeometryBuilder geom ) throws DbfException {
      // addRecord runs first so that an invalid row throws before any geometry or index entry is
      // added, which keeps the three lists aligned.
      addRecord( data );
      shapes.addGeometry( geom );
      // The index entry pairs the current offset with the content length of the shape record just
      // appended. offset then advances to the new file length for the next entry.
      shapeIndex.addRecord( new IndexRecord( offset, shapes.records.get( shapes.records.size() - 1 ).contentLength ) );
      offset = shapes.header.fileLengthWords;
   }

   public final void updateBounds() {
      // Z or M bounds still at opposite infinities are replaced by 0 on both ends. X and Y bounds
      // are left as they are.
      if( shapes.header.minZ == Double.POSITIVE_INFINITY || shapes.header.maxZ == Double.NEGATIVE_INFINITY ) {
         shapes.header.maxZ = 0;
         shapes.header.minZ = 0;
      }
      if( shapes.header.minM == Double.POSITIVE_INFINITY || shapes.header.maxM == Double.NEGATIVE_INFINITY ) {
         shapes.header.maxM = 0;
         shapes.header.minM = 0;
      }
      // The index header mirrors the shape header's bounds, so this has to run after the last
      // geometry is added.
      shapeIndex.header.minX = shapes.header.minX;
      shapeIndex.header.minY = shapes.header.minY;
      shapeIndex.header.maxX = shapes.header.maxX;
      shapeIndex.header.maxY = shapes.header.maxY;
      shapeIndex.header.minM = shapes.header.minM;
      shapeIndex.header.maxM = shapes.header.maxM;
      shapeIndex.header.minZ = shapes.header.minZ;
      shapeIndex.header.maxZ = shapes.header.maxZ;
   }

   public void save( String path ) throws AttributeException, IndexException, DbfException {
      // Bounds are finalized first, even when save then fails on an empty geometry list.
      updateBounds();
      FileOutputStream out;
      boolean status;

      if( shapes.geometries.size() == 0 ) throw new AttributeException( 1 );

      // The parent directory of the base path is created before any file, and failure gives
      // DbfException(22).
      status = MapUtils.createDirectories( new File( path ).getParent() );
      if( !status ) throw new DbfException( 22 );
      // Each file is written in its own try block. FileNotFoundException maps to code 20 and other
      // IOException to 21, while the exception class tells the file apart: Dbf for .dbf, Attribute
      // for .shp, Index for .shx. A failure on a later file leaves earlier files written.
      try {
         out = new FileOutputStream( new File( path + ".dbf" ) );
         DbfWriter writer = new DbfWriter( out );
         writer.write( attributes );
      } catch( FileNotFoundException e ) {
         throw new DbfException( 20 );
      } catch( IOException e ) {
         throw new DbfException( 21 );
      }
      try {
         out = new FileOutputStream( new File( path + ".shp" ) );
         ShpWriter writer = new ShpWriter( out );
         writer.write( shapes );
      } catch( FileNotFoundException e ) {
         throw new AttributeException( 20 );
      } catch( IOException e ) {
         throw new AttributeException( 21 );
      }
      try {
         out = new FileOutputStream( new File( path + ".shx" ) );
         ShxWriter writer = new ShxWriter( out );
         writer.write( shapeIndex );
      } catch( FileNotFoundException e ) {
         throw new IndexException( 20 );
      } catch( IOException e ) {
         throw new IndexException( 21 );
      }
   }
}

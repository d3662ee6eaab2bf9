/*
 * Collects shape geometries for a shapefile-style output. Each added geometry gets a record header
 * with a running 1-based number and a content length in 16-bit words. The shared file header grows
 * by each record's length, and its bounding box widens to cover the geometry's X/Y, plus M and Z
 * ranges depending on the geometry type. The header is created in the constructor and mutated on
 * every add.
 */
package unnamed;

import java.util.ArrayList;

public class BoundsAccumulator {
   public ShapeFileHeader bounds;
   public ArrayList elements;
   public ArrayList sources;
   public int order;

   public BoundsAccumulator(int type) {
      this.order = 15;
      this.elements = new ArrayList();
      this.sources = new ArrayList();
      // Only types 5, 25 and 15 create a header; for any other type order keeps its default 15.
      // Type 5 zeroes both the Z and M ranges, type 25 zeroes only Z, and type 15 leaves them as
      // the header constructor set them.
      if (type == 5 || type == 25 || type == 15) {
         this.order = type;
         this.bounds = new ShapeFileHeader(type);
         type = this.order;
         if (type == 5) {
            this.bounds.maxZ = 0.0D;
            this.bounds.minZ = 0.0D;
            this.bounds.maxM = 0.0D;
            this.bounds.minM = 0.0D;
         } else if (type == 25) {
            this.bounds.maxZ = 0.0D;
            this.bounds.minZ = 0.0D;
         }
      }

   }

   public void add(ShapeGeometry geometry) {
      RecordHeader record = new RecordHeader();
      this.elements.add(record);
      this.sources.add(geometry);
      // The record number is the list size after adding, so the third geometry added gets number
      // 3.
      record.recordNumber = this.sources.size();
      // Byte length halved gives 16-bit words; for example, a 56-byte geometry gives 28.
      record.contentLength = geometry.getLengthInBytes() / 2;
      ShapeFileHeader fileHeader = this.bounds;
      // Each record adds its content plus 4 words (the 8-byte record header) to the file length;
      // for example, 28 content words add 32.
      fileHeader.fileLengthWords += record.contentLength + 4;
      int type = geometry.type;
      // Type 0 geometries still count toward length and numbering but never touch the bounds.
      if (type != 0) {
         double value = geometry.minX;
         double current = this.bounds.minX;
         ShapeFileHeader header = this.bounds;
         // Each bound keeps the smaller minimum or larger maximum; with minX at 10 and a geometry
         // minX of 4, the header becomes 4. A NaN from the geometry fails the comparison, so the
         // current value stays.
         if (!(value < current)) {
            value = header.minX;
         }

         header.minX = value;
         value = geometry.minY;
         current = this.bounds.minY;
         header = this.bounds;
         if (!(value < current)) {
            value = header.minY;
         }

         header.minY = value;
         value = geometry.maxX;
         current = this.bounds.maxX;
         header = this.bounds;
         if (!(value > current)) {
            value = header.maxX;
         }

         header.maxX = value;
         value = geometry.maxY;
         current = this.bounds.maxY;
         header = this.bounds;
         if (!(value > current)) {
            value = header.maxY;
         }

         header.maxY = value;
         // The type tested here is the geometry's, not the accumulator's; M widens only for types
         // 25 and 15 that carry M values.
         if ((type == 25 || type == 15) && geometry.hasM) {
            value = geometry.minM;
            current = this.bounds.minM;
            header = this.bounds;
            if (!(value < current)) {
               value = header.minM;
            }

            header.minM = value;
            value = geometry.maxM;
            current = this.bounds.maxM;
            header = this.bounds;
            if (!(value > current)) {
               value = header.maxM;
            }

            header.maxM = value;
         }

         // Z ranges are merged only for type 15 geometries.
         if (type == 15) {
            value = geometry.minZ;
            current = this.bounds.minZ;
            header = this.bounds;
            if (!(value < current)) {
               value = header.minZ;
            }

            header.minZ = value;
            value = geometry.maxZ;
            current = this.bounds.maxZ;
            header = this.bounds;
            if (!(value > current)) {
               value = header.maxZ;
            }

            header.maxZ = value;
         }
      }

   }
}

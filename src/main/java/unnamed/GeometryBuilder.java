/*
 * Collects the points of one geometry while tracking x/y bounds and, depending on the type code, z
 * values and m values with their bounds. Points go in through addPoint, which widens the bounds;
 * computeByteLength and toString then read the collected counts and flags. Every bound starts at
 * the infinity opposite its direction, so the first point added sets it. Getters hand out the live
 * lists and fields, not copies.
 */
package unnamed;

import java.util.ArrayList;

public class GeometryBuilder implements Cloneable {
    public int type;
    public double minX;
    public double minY;
    public double maxX;
    public double maxY;
    public int numPoints;
    public ArrayList points;
    public double minZ;
    public double maxZ;
    public ArrayList zValues;
    /**
     * Only addPoint changes this flag, and it only ever turns it from false to true.
     */
    public boolean hasM;
    public double minM;
    public double maxM;
    public ArrayList mValues;
    
	/**
	 * The type starts at 18 and keeps the argument only if it is 0, 8, 18 or 28; any other code,
	 * for example 5, leaves the builder at 18.
	 */
	public GeometryBuilder(int type) {
		this.type = 18;
		this.minX = Double.POSITIVE_INFINITY;
		this.minY = Double.POSITIVE_INFINITY;
		this.maxX = Double.NEGATIVE_INFINITY;
		this.maxY = Double.NEGATIVE_INFINITY;
		this.numPoints = 0;
		this.points = new ArrayList();
		this.minZ = Double.POSITIVE_INFINITY;
		this.maxZ = Double.NEGATIVE_INFINITY;
		this.zValues = new ArrayList();
		this.hasM = false;
		this.minM = Double.POSITIVE_INFINITY;
		this.maxM = Double.NEGATIVE_INFINITY;
		this.mValues = new ArrayList();
		if (type == 8 || type == 28 || type == 18 || type == 0) {
			this.type = type;
		}
	}
	
	public GeometryBuilder() {
		this.type = 18;
		this.minX = Double.POSITIVE_INFINITY;
		this.minY = Double.POSITIVE_INFINITY;
		this.maxX = Double.NEGATIVE_INFINITY;
		this.maxY = Double.NEGATIVE_INFINITY;
		this.numPoints = 0;
		this.points = new ArrayList();
		this.minZ = Double.POSITIVE_INFINITY;
		this.maxZ = Double.NEGATIVE_INFINITY;
		this.zValues = new ArrayList();
		this.hasM = false;
		this.minM = Double.POSITIVE_INFINITY;
		this.maxM = Double.NEGATIVE_INFINITY;
		this.mValues = new ArrayList();
	}
    
	   /**
	    * Used by clone. The point and z lists are copied with ArrayList.clone, a shallow copy, so
	    * the DoublePoint objects are shared. The m bounds and list are copied only when hasM is
	    * set; otherwise they go back to the empty state. The type and numPoints are taken as
	    * given, without checks.
	    */
	   public GeometryBuilder(int type, double minX, double minY, double maxX, double maxY, int numPoints, ArrayList points, double minZ, double maxZ, ArrayList zValues, boolean hasM, double minM, double maxM, ArrayList mValues)
	   {
	      this.type = type;
	      this.minX = minX;
	      this.minY = minY;
	      this.maxX = maxX;
	      this.maxY = maxY;
	      this.numPoints = numPoints;
	      this.points = (ArrayList) points.clone();
	      this.minZ = minZ;
	      this.maxZ = maxZ;
	      this.zValues = (ArrayList) zValues.clone();
	      this.hasM = hasM;
	      this.minM = Double.POSITIVE_INFINITY;
	      this.maxM = Double.NEGATIVE_INFINITY;
	      this.mValues = new ArrayList();
	      if(hasM)
	      {
	         this.minM = minM;
	         this.maxM = maxM;
	         this.mValues = (ArrayList) mValues.clone();
	      }
	   }
	
	/**
	 * An m counts as present when it is neither NaN nor -1.0E38. Once such a value arrives, hasM
	 * stays true for the rest of the builder's life.
	 */
	public void addPoint(DoublePoint point, double z, double m) {
		if (!Double.isNaN(m) && m != -1.0E38D) {
			this.hasM = true;
		}
		
		this.points.add(point);
		++this.numPoints;
		double x = point.x;
		this.minX = x < this.minX ? x : this.minX;
		double y = point.y;
		this.minY = y < this.minY ? y : this.minY;
		this.maxX = x > this.maxX ? x : this.maxX;
		this.maxY = y > this.maxY ? y : this.maxY;
		// Only type 18 records z; for the other types the z argument is ignored.
		if (this.type == 18) {
			this.minZ = z < this.minZ ? z : this.minZ;
			this.maxZ = z > this.maxZ ? z : this.maxZ;
			this.zValues.add(z);
		}

		// M values are stored only after hasM has turned on, so points added before the first real
		// m get no entry and mValues can be shorter than points; for example, a NaN m followed by
		// 5.0 leaves one entry. A later -1.0E38 is stored but kept out of the bounds. A later NaN
		// is also stored, and because comparisons with NaN are false it leaves the bounds
		// unchanged.
		if ((this.type == 28 || this.type == 18) && this.hasM) {
			if (m != -1.0E38D) {
				this.hasM = true;
				this.minM = m < this.minM ? m : this.minM;
				this.maxM = m > this.maxM ? m : this.maxM;
			}

			this.mValues.add(m);
		}
	}
	
	/**
	 * Type 0 gives 4. The other types give 40 plus 16 per point; types 18 and 28 with hasM add 16
	 * plus 8 per point, and type 18 adds another 16 plus 8 per point for z. Example: type 18 with
	 * 3 points and m gives 40+48+40+40 = 168. Any other code gives 0.
	 */
	public int computeByteLength() {
		int byteLength = 0;
		switch(this.type) {
		   case 0:
			   byteLength = 4;
			   break;
		   case 8:
			   byteLength = 40 + this.numPoints * 16;
			   break;
		   case 18:
			   byteLength = 40 + this.numPoints * 16 + (this.hasM ? 16 + this.numPoints * 8 : 0) + 16 + this.numPoints * 8;
			   break;
		   case 28:
			   byteLength = 40 + this.numPoints * 16 + (this.hasM ? 16 + this.numPoints * 8 : 0);
			   break;
		}
		return byteLength;
	}
	
	/**
	 * The object from super.clone is discarded and replaced by one built with the full
	 * constructor, so the copy rules described there apply.
	 */
	@Override
	public Object clone() {
		Object aGeometry = null;
		try {
			aGeometry = super.clone();
			return aGeometry = new GeometryBuilder(this.type, this.minX, this.minY, this.maxX, this.maxY, this.numPoints, this.points, this.minZ, this.maxZ, this.zValues, this.hasM, this.minM, this.maxM, this.mValues);
		} catch(CloneNotSupportedException exception) {
			return aGeometry;
		}
	}
	   /**
	    * Returns a text description with the type name, the x/y bounds, the number of points,
	    * the byte length and, where present, the z and m bounds.
	    */
	   @Override
	   public String toString()
	   {
	      String returnString = "" + TextFormat.geometryTypeName(this.type);
	      returnString += " BoundsXY [" + this.minX + "," + this.minY + "-" + this.maxX + "," + this.maxY + "]";
	      returnString += " NumPoints: " + this.numPoints;
	      returnString += " LengthInBytes: " + this.computeByteLength();
	      // Z bounds are printed only for type 18, and m bounds only for types 18 and 28 with
	      // hasM, matching where addPoint records them.
	      if(this.type == 18)
	      {
	         returnString += " BoundsZ [" + this.minZ + "-" + this.maxZ + "] ";
	      }
	      if((this.type == 28 || this.type == 18) && this.hasM)
	      {
	         returnString += " BoundsM [" + this.minM + "-" + this.maxM + "] ";
	      }
	      return returnString;
	   }
	   
	   public int getNumPoints()
	   {
	      return this.numPoints;
	   }

	   /**
	    * Returns the list of Points for this Geometry.
	    */
	   public ArrayList getPoints()
	   {
	      return this.points;
	   }
	   
	   public int getType()
	   {
	      return this.type;
	   }
	   
	   /**
	    * Holds one entry per point added after hasM turned on, so its size can differ from
	    * getNumPoints.
	    */
	   public ArrayList getMValues()
	   {
	      return this.mValues;
	   }
	   
	   public double getMaxM()
	   {
	      return this.maxM;
	   }
	   
	   public double getMinM()
	   {
	      return this.minM;
	   }
	   
	   public double getMinY()
	   {
	      return this.minY;
	   }
	   
	   public double getMinX()
	   {
	      return this.minX;
	   }

	   public double getMaxY()
	   {
	      return this.maxY;
	   }
	   
	   public double getMaxX()
	   {
	      return this.maxX;
	   }
	   
	   public ArrayList getZValues()
	   {
	      return this.zValues;
	   }
	   
	   public double getMaxZ()
	   {
	      return this.maxZ;
	   }
	   
	   public double getMinZ()
	   {
	      return this.minZ;
	   }
	
}

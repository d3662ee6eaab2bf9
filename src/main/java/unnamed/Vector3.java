/*
 * A mutable 3D point or vector with double components, offering dot product, distance and
 * subtraction; the two-argument constructor puts the point on z = 0.
 */
package unnamed;

public class Vector3
{
    public double x;
    public double y;
    public double z;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------
    public Vector3()
    {
    }

    public Vector3(double x,double y,double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(double x,double y)
    {
        this.x = x;
        this.y = y;
        this.z = 0;
    }

    // ------------------------------------------------------------------------
    // Public members
    // ------------------------------------------------------------------------
    public static double dot(Vector3 p,Vector3 q)
    {
        // Example: (1,2,3) dot (4,5,6) = 4 + 10 + 18 = 32.
        return ( p.x * q.x + p.y * q.y + p.z * q.z );
    }

    public static Vector3 subtract(Vector3 p,Vector3 q)
    {
        // Passing null makes subtractInto allocate, so every call here returns a new vector.
        return subtractInto(p,q,null);
    }

    public double distanceTo(Vector3 p)
    {
        double dx = this.x - p.x;
        double dy = this.y - p.y;
        double dz = this.z - p.z;

        // Euclidean distance; from (0,0,0) to (3,4,0) this gives sqrt(9 + 16) = 5.
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Writes p - q into result when one is given, else into a new vector, and returns it; all
     * three differences are computed before set stores any, so result may be p or q itself.
     */
    public static Vector3 subtractInto(Vector3 p,Vector3 q,Vector3 result)
    {
        if(result == null)
        {
            result = new Vector3(p.x - q.x,p.y - q.y,p.z - q.z);
        }
        else
        {
            result.set(p.x - q.x,p.y - q.y,p.z - q.z);
        }

        return result;
    }

    public void set(double x,double y,double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // ------------------------------------------------------------------------
    // Object members
    // ------------------------------------------------------------------------
    public String toString()
    {
        return "[ " + x + ", " + y + ", " + z + " ]";
    }

}

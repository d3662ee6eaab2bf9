/*
 * Immutable value type wrapping a non-null name. Equality, hashing and toString all derive from
 * that name alone, so two instances built from equal strings are interchangeable as map keys.
 */
package unnamed;

public final class Encoding {

   public static Encoding of( String name ) {
      return new Encoding( name );
   }

   public final String name;

   public Encoding( String name ) {
      // Rejecting null here lets equals and hashCode dereference name without checks.
      if( name == null ) throw new NullPointerException( "name is null" );
      this.name = name;
   }

   public String getName() {
      return name;
   }

   @Override
   public boolean equals( Object o ) {
      if( this == o ) return true;
      if( !( o instanceof Encoding ) ) return false;
      Encoding that = (Encoding)o;
      return name.equals( that.name );
   }

   @Override
   public int hashCode() {
      return 1000003 ^ name.hashCode();
   }

   @Override
   public String toString() {
      return "Encoding{name=\"" + name + "\"}";
   }
}

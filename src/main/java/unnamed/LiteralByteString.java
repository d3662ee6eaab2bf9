/*
 * Byte string backed by a whole array, so its offset is always zero and its size is the array
 * length. Reads index the array directly, and substrings build a SlicedByteString from the same
 * array reference. equals short-circuits on size and cached hashes before comparing bytes one by
 * one.
 */
package unnamed;

import java.nio.charset.Charset;

public class LiteralByteString extends AbstractWorker {

   public final byte[] bytes;

   public LiteralByteString( byte[] bytes ) {
      // Calling getClass throws NullPointerException for a null array, so construction fails at
      // once rather than on first access.
      bytes.getClass();
      this.bytes = bytes;
   }

   @Override
   public byte internalByteAt( int position ) {
      return bytes[position];
   }

   @Override
   public byte byteAt( int index ) {
      return bytes[index];
   }

   @Override
   public int size() {
      return bytes.length;
   }

   public int getOffset() {
      return 0;
   }

   @Override
   public final AbstractTask substring( int beginIndex, int endIndex ) {
      // checkRange validates the bounds against size and yields the slice length. An empty range
      // returns the shared EMPTY instance instead of a new slice.
      final int length = AbstractTask.checkRange( beginIndex, endIndex, size() );
      if( length == 0 ) return AbstractTask.EMPTY;
      return new SlicedByteString( bytes, beginIndex, length );
   }

   @Override
   public final void writeTo( ByteOutput out ) {
      byte[] bytes = this.bytes;
      int length = size();
      ( (CodedByteOutput)out ).writeBytes( bytes, 0, length );
   }

   @Override
   public final int partialHash( int h, int offset, int length ) {
      return Internal.partialHash( h, bytes, offset, length );
   }

   @Override
   public final String decodeString( Charset charset ) {
      return new String( bytes, 0, size(), charset );
   }

   @Override
   public final boolean isValidUtf8() {
      return Utf8.isValidUtf8Range( bytes, 0, size() );
   }

   @Override
   public final boolean equals( Object other ) {
      if( other == this ) return true;
      if( !( other instanceof AbstractTask ) ) return false;
      if( size() != ( (AbstractTask)other ).size() ) return false;
      // Sizes already match at this point, so two empty strings are equal without touching either
      // array.
      if( size() == 0 ) return true;

      if( other instanceof LiteralByteString ) {
         LiteralByteString otherBytes = (LiteralByteString)other;
         int thisHash = peekCachedHash();
         int thatHash = otherBytes.peekCachedHash();
         // A zero hash counts as not yet computed, so this shortcut applies only when both hashes
         // are cached and differ.
         if( thisHash != 0 && thatHash != 0 && thisHash != thatHash ) return false;
         return equalsRange( otherBytes, 0, size() );
      }
      // For any other AbstractTask subclass, that class's equals decides the result.
      return other.equals( this );
   }

   private boolean equalsRange( LiteralByteString other, int offset, int length ) {
      // Both guards use other's size. equals calls this with offset 0 and equal sizes, so neither
      // guard throws on that path.
      if( length > other.size() ) {
         throw new IllegalArgumentException( "Length too large: " + length + size() );
      }
      if( offset + length > other.size() ) {
         throw new IllegalArgumentException( "Ran off end of other: " + 0 + ", " + length + ", " + other.size() );
      }

      final byte[] ourBytes = bytes;
      final byte[] theirBytes = other.bytes;
      other.getOffset();
      for( int i = 0, j = offset; i < length; i++, j++ ) {
         if( ourBytes[i] != theirBytes[j] ) return false;
      }
      return true;
   }
}

/*
 * Decodes protocol buffer wire format directly from a byte array. Every reader takes a start
 * position and returns the position just past what it consumed, passing the decoded value back
 * through the shared ParseResult in intValue, longValue or object. Later calls overwrite those
 * slots, so callers must read them before the next decode. Message parsers hand payloads to a
 * MessageSchema and freeze the result with makeImmutable, and parseUnknownField recurses for
 * groups.
 */
package unnamed;

public abstract class WireFormatDecoder {

   public static int readStringField( byte[] data, int position, ParseResult codedHolder ) throws InvalidProtocolException {
      // This variant does no UTF-8 checking of its own and relies on the String constructor, which
      // also throws if length runs past the array.
      position = readVarint32( data, position, codedHolder );
      final int length = codedHolder.intValue;
      if( length < 0 ) throw InvalidProtocolException.negativeSize();
      if( length == 0 ) {
         codedHolder.object = "";
         return position;
      }
      codedHolder.object = new String( data, position, length, Internal.UTF_8 );
      return position + length;
   }

   public static int readStringUtf8( byte[] data, int position, ParseResult codedHolder ) throws InvalidProtocolException {
      position = readVarint32( data, position, codedHolder );
      final int length = codedHolder.intValue;
      if( length < 0 ) {
         throw InvalidProtocolException.negativeSize();
      }
      if( length == 0 ) {
         codedHolder.object = "";
         return position;
      }
      Utf8Processor processor = Utf8.processor;
      final int bufferLength = data.length;
      // OR-ing the three values is negative if any one of them is, so this single test checks
      // position >= 0, length >= 0 and position + length <= data.length. Example: array length 10,
      // position 8, length 5 gives 10 - 8 - 5 = -3 and throws.
      if( ( bufferLength - position - length | ( position | length ) ) < 0 ) {
         throw new ArrayIndexOutOfBoundsException( String.format( "buffer length=%d, index=%d, size=%d", bufferLength, position, length ) );
      }
      final int limit = position + length;
      // Each input byte yields at most one char, and a four-byte sequence yields two, so length
      // chars always suffice.
      final char[] resultArr = new char[length];
      int resultPos = 0;
      // Fast path for a leading run of single-byte characters
      while( position < limit ) {
         byte b = data[position];
         if( !Utf8Decoding.isOneByte( b ) ) break;
         position++;
         resultArr[resultPos++] = (char)b;
      }
      while( position < limit ) {
         byte byte1 = data[position++];
         if( Utf8Decoding.isOneByte( byte1 ) ) {
            resultArr[resultPos++] = (char)byte1;
            while( position < limit ) {
               byte b = data[position];
               if( !Utf8Decoding.isOneByte( b ) ) break;
               position++;
               resultArr[resultPos++] = (char)b;
            }
         } else if( byte1 < -32 ) {
            // A signed lead byte below -32 starts a two-byte sequence, so its continuation byte
            // has to lie before limit.
            if( position >= limit ) throw InvalidProtocolException.invalidUtf8();
            Utf8Decoding.handleTwoBytes( byte1, data[position++], resultArr, resultPos++ );
         } else if( byte1 < -16 ) {
            // A three-byte sequence needs two more bytes, so position must be at most limit - 2;
            // the four-byte branch needs three.
            if( position >= limit - 1 ) throw InvalidProtocolException.invalidUtf8();
            Utf8Decoding.handleThreeBytes( byte1, data[position++], data[position++], resultArr, resultPos++ );
         } else {
            if( position >= limit - 2 ) throw InvalidProtocolException.invalidUtf8();
            Utf8Decoding.handleFourBytes( byte1, data[position++], data[position++], data[position++], resultArr, resultPos );
            // A four-byte sequence yields a surrogate pair
            resultPos += 2;
         }
      }
      codedHolder.object = new String( resultArr, 0, resultPos );
      // After the loop the running position equals limit, since each branch refuses to read past
      // it.
      return limit;
   }

   public static int readBytes( byte[] data, int position, ParseResult codedHolder ) throws InvalidProtocolException {
      position = readVarint32( data, position, codedHolder );
      final int length = codedHolder.intValue;
      if( length < 0 ) throw InvalidProtocolException.negativeSize();
      // Unlike parseMessageWithLength, the bound here is the array end rather than a
      // caller-supplied limit.
      if( length > data.length - position ) throw InvalidProtocolException.truncatedMessage();
      if( length == 0 ) {
         codedHolder.object = AbstractTask.EMPTY;
         return position;
      }
      codedHolder.object = AbstractTask.copyFrom( data, position, length );
      return position + length;
   }

   public static int parseMessageField( MessageSchema schema, byte[] data, int position, int limit, ParseResult codedHolder ) throws InvalidProtocolException {
      Object message = schema.newInstance();
      int endPosition = parseMessageWithLength( message, schema, data, position, limit, codedHolder );
      schema.makeImmutable( message );
      codedHolder.object = message;
      return endPosition;
   }

   public static int parseRepeatedMessage( MessageSchema schema, int tag, byte[] data, int position, int limit, ProtoList list, ParseResult codedHolder ) throws InvalidProtocolException {
      position = parseMessageField( schema, data, position, limit, codedHolder );
      // The caller has already consumed the first element's tag. Each later element is taken only
      // if the next tag equals tag.
      list.add( codedHolder.object );
      while( position < limit ) {
         // The tag is read into position2, so on a mismatch position still points at that tag and
         // leaves it for the caller. Example: elements tagged 10 followed by a field tagged 16
         // stop just before the 16.
         int position2 = readVarint32( data, position, codedHolder );
         if( tag != codedHolder.intValue ) {
            break;
         }
         position = parseMessageField( schema, data, position2, limit, codedHolder );
         list.add( codedHolder.object );
      }
      return position;
   }

   public static int parseRepeatedChecked( byte[] data, int position, ProtoList list, ParseResult codedHolder ) {
      try {
         ListChecks.check( list );
         position = readVarint32( data, position, codedHolder );
         final int endPosition = codedHolder.intValue + position;
         if( position < endPosition ) {
            readVarint32( data, position, codedHolder );
            throw null;
         }
         if( position != endPosition ) throw InvalidProtocolException.truncatedMessage();
         return position;
      } catch( Throwable thrown ) {
         throw sneakyThrow( thrown );
      }
   }

   public static int parseUnusedRepeated( int tag, byte[] data, int position, int limit, ProtoList list, ParseResult codedHolder ) {
      ListChecks.check( list );
      readVarint32( data, position, codedHolder );
      int value = codedHolder.intValue;
      throw null;
   }

   public static int parseUnknownField( int tag, byte[] data, int position, int limit, UnknownFieldSet unknownFields, ParseResult codedHolder ) throws InvalidProtocolException {
      // The tag's low three bits are the wire type and the rest is the field number. Field number
      // 0 is invalid.
      if( tag >>> 3 == 0 ) throw InvalidProtocolException.invalidTag();
      switch( tag & 7 ) {
         case 0: {
            position = readVarint64( data, position, codedHolder );
            unknownFields.storeField( tag, codedHolder.longValue );
            return position;
         }
         case 1: {
            // Fixed-width values are read without a bounds check, so running past the array throws
            // ArrayIndexOutOfBoundsException.
            final long value = readFixed64( data, position );
            unknownFields.storeField( tag, value );
            position += 8;
            return position;
         }
         case 2: {
            position = readVarint32( data, position, codedHolder );
            final int length = codedHolder.intValue;
            if( length < 0 ) {
               throw InvalidProtocolException.negativeSize();
            }
            // Length-delimited payloads are bounded by the array end, not by limit.
            if( length > data.length - position ) {
               throw InvalidProtocolException.truncatedMessage();
            }
            if( length == 0 ) {
               unknownFields.storeField( tag, AbstractTask.EMPTY );
            } else {
               unknownFields.storeField( tag, AbstractTask.copyFrom( data, position, length ) );
            }
            return position + length;
         }
         case 3: {
            // The matching end tag keeps the field number and uses wire type 4. Example: start tag
            // 11 (field 1, type 3) expects end tag 12.
            final int endGroup = ( tag & ~7 ) | 4;
            int startField = 0;
            final UnknownFieldSet group = UnknownFieldSet.newInstance();
            while( position < limit ) {
               position = readVarint32( data, position, codedHolder );
               startField = codedHolder.intValue;
               if( startField == endGroup ) {
                  break;
               }
               // Nested fields, including inner groups, are parsed recursively into the group's
               // own set.
               position = parseUnknownField( startField, data, position, limit, group, codedHolder );
            }
            // Running out of input before the end tag, or overshooting limit, counts as a
            // malformed group.
            if( position > limit || startField != endGroup ) {
               throw InvalidProtocolException.malformedGroup();
            }
            unknownFields.storeField( tag, group );
            return position;
         }
         case 5: {
            final int value = readFixed32( data, position );
            unknownFields.storeField( tag, value );
            position += 4;
            return position;
         }
         // Wire type 4 here is an end tag with no open group, and types 6 and 7 are undefined, so
         // all of them throw.
         default:
            throw InvalidProtocolException.invalidTag();
      }
   }

   public static int parseGroupField( MessageSchema schema, byte[] data, int position, int limit, int tag, ParseResult codedHolder ) {
      Object message = schema.newInstance();
      // Groups carry no length prefix; parsing stops at the end tag for tag, and schema has to be
      // a SchemaMessage.
      int endPosition = parseMessageWithSchema( message, schema, data, position, limit, tag, codedHolder );
      schema.makeImmutable( message );
      codedHolder.object = message;
      return endPosition;
   }

   public static int readVarint32( byte[] data, int position, ParseResult codedHolder ) {
      // A non-negative first byte has its continuation bit clear and is the whole value, 0 to 127.
      // Otherwise the slow path continues from it.
      int value = data[position++];
      if( value < 0 ) {
         return readVarint32Slow( value, data, position, codedHolder );
      } else {
         codedHolder.intValue = value;
         return position;
      }
   }

   public static int readVarint32Slow( int firstByte, byte[] data, int position, ParseResult codedHolder ) {
      byte useByte = data[position++];
      // Each byte contributes its low seven bits, least significant first. The final byte is
      // shifted unmasked because a non-negative byte already has its top bit clear. Example: bytes
      // 0xAC 0x02 give 44 | 2 << 7 = 300.
      int result = ( firstByte & 0x7F );
      if( useByte >= 0 ) {
         codedHolder.intValue = ( result | ( useByte << 7 ) );
         return position;
      }
      result |= ( ( useByte & 0x7F ) << 7 );
      useByte = data[position++];
      if( useByte >= 0 ) {
         codedHolder.intValue = ( result | ( useByte << 14 ) );
         return position;
      }
      result |= ( ( useByte & 0x7F ) << 14 );
      useByte = data[position++];
      if( useByte >= 0 ) {
         codedHolder.intValue = ( result | ( useByte << 21 ) );
         return position;
      }
      result |= ( ( useByte & 0x7F ) << 21 );
      useByte = data[position++];
      if( useByte >= 0 ) {
         codedHolder.intValue = ( result | ( useByte << 28 ) );
         return position;
      }
      // The fifth byte supplies bit 28 upward, and bits shifted past 31 are dropped.
      result |= ( ( useByte & 0x7F ) << 28 );
      // Skip the remaining continuation bytes that do not fit into an int
      while( data[position++] < 0 ) ;
      codedHolder.intValue = result;
      return position;
   }

   public static int readVarint64( byte[] data, int position, ParseResult codedHolder ) {
      // Same seven-bits-per-byte scheme as the 32-bit reader, accumulated into a long until a byte
      // with a clear top bit. Example: 0x96 0x01 gives 0x16 | 1 << 7 = 150.
      long value = data[position++];
      if( value >= 0 ) {
         codedHolder.longValue = value;
         return position;
      }
      byte b = data[position++];
      long result = value & 0x7F | (long)( b & 0x7F ) << 7;
      int shift = 7;
      while( b < 0 ) {
         b = data[position++];
         shift += 7;
         result |= (long)( b & 0x7F ) << shift;
      }
      codedHolder.longValue = result;
      return position;
   }

   public static int parseMessageWithSchema( Object message, MessageSchema schema, byte[] data, int position, int limit, int requestedFieldTag, ParseResult codedHolder ) {
      int endLimit = ( (SchemaMessage)schema ).parseWithEndTag( message, data, position, limit, requestedFieldTag, codedHolder );
      codedHolder.object = message;
      return endLimit;
   }

   public static int parseMessageWithLength( Object message, MessageSchema schema, byte[] data, int position, int limit, ParseResult codedHolder ) throws InvalidProtocolException {
      // The length varint is decoded inline and takes the slow path only when the first byte has
      // its top bit set.
      int length = data[position++];
      if( length < 0 ) {
         position = readVarint32Slow( length, data, position, codedHolder );
         length = codedHolder.intValue;
      }
      // The payload must fit before limit. A varint whose value overflows into the sign bit shows
      // up here as a negative length.
      if( length < 0 || length > limit - position ) {
         throw InvalidProtocolException.truncatedMessage();
      }
      final int endPosition = position + length;
      // mergeFrom parses only between position and endPosition, and endPosition is returned
      // regardless of where it stopped.
      schema.mergeFrom( message, data, position, endPosition, codedHolder );
      codedHolder.object = message;
      return endPosition;
   }

   public static int readFixed32( byte[] data, int position ) {
      // Little-endian: the first byte is least significant, and masking with 0xff prevents sign
      // extension of negative bytes. Example: bytes 01 00 00 80 give 0x80000001.
      return ( data[position] & 0xff ) | ( ( data[position + 1] & 0xff ) << 8 ) | ( ( data[position + 2] & 0xff ) << 16 ) | ( ( data[position + 3] & 0xff ) << 24 );
   }

   public static long readFixed64( byte[] data, int position ) {
      return ( ( (long)data[position] ) & 0xff ) | ( ( (long)data[position + 1] & 0xff ) << 8 ) | ( ( (long)data[position + 2] & 0xff ) << 16 ) | ( ( (long)data[position + 3] & 0xff ) << 24 ) | ( ( (long)data[position + 4] & 0xff ) << 32 ) | ( ( (long)data[position + 5] & 0xff ) << 40 ) | ( ( (long)data[position + 6] & 0xff ) << 48 ) | ( ( (long)data[position + 7] & 0xff ) << 56 );
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
      throw (T)thrown;
   }
}

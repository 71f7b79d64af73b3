package unnamed;

/**
 * Holds a name, four long counters, two bounds and a scale.
 */
public final class Page {
   public String name;

   public long startTime;

   public long endTime;

   public long minValue;

   public long maxValue;

   public long lowBound;

   public long highBound;

   public int  scale;

   public boolean   valid;

   public boolean   signed;

   // The four counters always start at zero; only name, bounds and scale are taken.
   public Page( String name, long start, long end, long min, long max, long LOW, long HIGH, int SCALE ) {
      this.name = name;
      this.startTime = 0L;
      this.endTime = 0L;
      this.minValue = 0L;
      this.maxValue = 0L;
      this.lowBound = LOW;
      this.highBound = HIGH;
      this.scale = SCALE;
   }


   /**
    * The counters keep their default of zero, as in the longer constructor.
    */
   public Page( String name, long LOW, long HIGH, int SCALE ) {
      this.name = name;
      this.lowBound = LOW;
      this.highBound = HIGH;
      this.scale = SCALE;
   }


   public Page() {}

   // Parse a text line into the name, two projected coordinates and the scale.
   // Numbers are long bit patterns handled by the Messages arithmetic helpers.
   // Any parsing failure leaves the remaining fields unset.
   public Page( String line ) {
      try {
         name = Messages.nameText( line );
         long scaled = Messages.multiply( 4708606483430899712L, Messages.toRadians( Messages.parseNumber( Messages.longitudeText( line ) ) ) );
         lowBound = Messages.round( scaled );
         long latitude;
         // Latitude is clamped to two fixed limits before the trigonometry.
         if ( ( latitude = Messages.parseNumber( Messages.latitudeText( line ) ) ) > 4635963235168681984L ) {
            latitude = 4635963235168681984L;
         }
         if ( latitude < -4587408801686093824L ) {
            latitude = -4587408801686093824L;
         }
         long radians;
         long sinTerm = Messages.multiply( 4590560114707566468L, Messages.sin( radians = Messages.toRadians( latitude ) ) );
         long factor = Messages.pow( Messages.divide( Messages.subtract( 4607182418800017408L, sinTerm ), Messages.add( 4607182418800017408L, sinTerm ) ), 4586056515080195972L );
         highBound    = Messages.round( Messages.subtract( 0L, Messages.multiply( 4708606483430899712L, Messages.log( Messages.divide( Messages.tan( Messages.divide( Messages.subtract( 4609753056924675352L, radians ), 4611686018427387904L ) ), factor ) ) ) ) );
         // Scale is parsed last, so a bad scale still leaves the name and both bounds assigned.
         scale  = Integer.parseInt( Messages.scaleText( line ) );
      }
      catch ( Throwable throwable ) {
         ;
      }
   }


   // Deserialize from a ByteBuffer.
   public Page( ByteBuffer buffer ) {
      // Reads the name, then six little-endian longs in field order, then the int scale.
      name  = buffer.readUtf16String();
      startTime  = buffer.readLongLittle();
      endTime  = buffer.readLongLittle();
      minValue  = buffer.readLongLittle();
      maxValue  = buffer.readLongLittle();
      lowBound      = buffer.readLongLittle();
      highBound     = buffer.readLongLittle();
      scale      = buffer.readIntLe();
   }

   // Return the name up to its second ';', or the whole name; null if there is no name.
   public final String getKeyPrefix() {
      String val = null;
      try {
         // Character 59 is ';'. For example, "a;b;c" gives "a;b", while "a;b" and "a" are returned
         // whole.
         int idx = name.indexOf( 59, 0 );
         if ( idx == -1 ) {
            val = name;
         }
         else {
            idx = name.indexOf( 59, idx + 1 );
            if ( idx == -1 ) {
               val = name;
            }
            else {
               val = name.substring( 0, idx );
            }
         }
      }
      catch ( NullPointerException ex ) {
         // A null name ends up here and yields null.
         val = null;
      }
      catch ( IndexOutOfBoundsException ex ) {
         val = name;
      }
      return val;
   }


   // Return the low bound value that corresponds to the supplied index.
   public final long getLowAt( int idx ) {
      return Messages.scaleBy( lowBound, idx );
   }


   // Return the high bound value that corresponds to the supplied index.
   public final long getHighAt( int idx ) {
      return Messages.scaleBy( highBound, idx );
   }


   // Format this object as a one-line string.
   public final String format() {
      return Messages.formatPoint( lowBound, highBound, scale, name );
   }

}

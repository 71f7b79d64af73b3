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

   // Deserialize from a ByteBuffer.
   public Page( ByteBuffer buffer ) {
      // Reads the name, then six little-endian longs in field order, then the int scale.
      name  = buffer.readUtf16LeString();
      startTime  = buffer.readLong();
      endTime  = buffer.readLong();
      minValue  = buffer.readLong();
      maxValue  = buffer.readLong();
      lowBound      = buffer.readLong();
      highBound     = buffer.readLong();
      scale      = buffer.readInt();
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
      return MenuEntry.scale( lowBound, idx );
   }


   // Return the high bound value that corresponds to the supplied index.
   public final long getHighAt( int idx ) {
      return MenuEntry.scale( highBound, idx );
   }


   // The share link of this place.
   public final String format() {
      return Zone.buildUrl( lowBound, highBound, scale, name );
   }

}

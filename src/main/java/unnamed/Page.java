package unnamed;

/**
 * Holds a name, four long counters, two coordinates and a zoom.
 */
public final class Page {
   public String name;

   public long startTime;

   public long endTime;

   public long minValue;

   public long maxValue;

   public long lon;

   public long lat;

   public int  zoom;

   public boolean   valid;

   public boolean   changed;

   // The four counters always start at zero; only name, coordinates and zoom are taken.
   public Page( String name, long start, long end, long min, long max, long lon, long lat, int zoom ) {
      this.name = name;
      this.startTime = 0L;
      this.endTime = 0L;
      this.minValue = 0L;
      this.maxValue = 0L;
      this.lon = lon;
      this.lat = lat;
      this.zoom = zoom;
   }


   /**
    * The counters keep their default of zero, as in the longer constructor.
    */
   public Page( String name, long lon, long lat, int zoom ) {
      this.name = name;
      this.lon = lon;
      this.lat = lat;
      this.zoom = zoom;
   }


   public Page() {}

   // Parse a shared link (Zone.buildUrl) in a text into the name, two projected coordinates and
   // the zoom. Numbers are long bit patterns handled by the DoubleMath arithmetic helpers.
   // Any parsing failure leaves the remaining fields unset.
   public Page( String line ) {
      try {
         name = nameText( line );
         long scaled = DoubleMath.mul( 4708606483430899712L, DoubleMath.toRadians( DoubleMath.parse( field( line, 0 ) ) ) );
         lon = DoubleMath.round( scaled );
         long latitude;
         // Latitude is clamped to two fixed limits before the trigonometry.
         if ( ( latitude = DoubleMath.parse( field( line, 1 ) ) ) > 4635963235168681984L ) {
            latitude = 4635963235168681984L;
         }
         if ( DoubleMath.compare( latitude, -4587408801686093824L ) < 0 ) {
            latitude = -4587408801686093824L;
         }
         long radians;
         long sinTerm = DoubleMath.mul( 4590560114707566468L, DoubleMath.sin( radians = DoubleMath.toRadians( latitude ) ) );
         long factor = DoubleMath.pow( DoubleMath.div( DoubleMath.sub( 4607182418800017408L, sinTerm ), DoubleMath.add( 4607182418800017408L, sinTerm ) ), 4586056515080195972L );
         lat    = DoubleMath.round( DoubleMath.sub( 0L, DoubleMath.mul( 4708606483430899712L, DoubleMath.log( DoubleMath.div( DoubleMath.tan( DoubleMath.div( DoubleMath.sub( 4609753056924675352L, radians ), 4611686018427387904L ) ), factor ) ) ) ) );
         // Zoom is parsed last, so a bad zoom still leaves the name and both coordinates assigned.
         zoom  = Integer.parseInt( field( line, 2 ) );
      }
      catch ( Throwable throwable ) {
         ;
      }
   }

   /**
    * The link of Zone.buildUrl in a text, from text 853 to the next blank or the end; null if
    * there is none.
    */
   private static String link( String line ) {
      int start = line.indexOf( SlotStore.getString( 853 ) ), end = start;
      if ( start < 0 ) return null;
      while ( end < line.length() && line.charAt( end ) > ' ' ) end++;
      return line.substring( start, end );
   }

   /**
    * Field i of the link: 0 the longitude, 1 the latitude (degrees), 2 the zoom, each after its
    * separator; the zoom is its digits.
    */
   private static String field( String line, int i ) {
      String link = link( line );
      int[] parts = { 4028451, 4028710, 4028966 };
      int from = 0;
      for ( int k = 0; k <= i; k++ ) from = link.indexOf( SlotStore.unpackString( parts[ k ] ), from ) + SlotStore.unpackString( parts[ k ] ).length();
      int to = i < 2 ? link.indexOf( SlotStore.unpackString( parts[ i + 1 ] ), from ) : from;
      while ( i == 2 && to < link.length() && link.charAt( to ) >= '0' && link.charAt( to ) <= '9' ) to++;
      return link.substring( from, to );
   }

   /** The description of the link: "" for the placeholder of an empty one, null without one. */
   private static String nameText( String line ) {
      String link = link( line ), mark = SlotStore.unpackString( 1031040294 );
      int at = link.indexOf( mark, link.indexOf( SlotStore.unpackString( 4028966 ) ) );
      if ( at < 0 ) return null;
      String text = link.substring( at + mark.length() );
      return text.equals( SlotStore.unpackString( 1094795585 ) ) ? "" : AppController.decodeBase64( Props.wrap( text, 847, 851 ) ).toModifiedUtfString();
   }

   // Deserialize from a ByteBuffer.
   public Page( ByteBuffer buffer ) {
      // Reads the name, then six little-endian longs in field order, then the int zoom.
      name  = buffer.readUtf16LeString();
      startTime  = buffer.readLong();
      endTime  = buffer.readLong();
      minValue  = buffer.readLong();
      maxValue  = buffer.readLong();
      lon      = buffer.readLong();
      lat     = buffer.readLong();
      zoom      = buffer.readInt();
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


   // The x pixel of the place at the given zoom.
   public final long getPixelX( int atZoom ) {
      return MenuEntry.scale( lon, atZoom );
   }


   // The y pixel of the place at the given zoom.
   public final long getPixelY( int atZoom ) {
      return MenuEntry.scale( lat, atZoom );
   }


   // The share link of this place.
   public final String format() {
      return Zone.buildUrl( lon, lat, zoom, name );
   }

}

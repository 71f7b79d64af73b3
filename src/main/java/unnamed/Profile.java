package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps item keys in order in items and their entries in index under the same key. The save method
 * looks up an entry for every key in items, so each listed key is expected to have one in index.
 */
public final class Profile {

   public String    title;
   public int       capacity;
   public int       rank;
   public int       count;
   public String    note;
   public final Vector items;
   public final Vector pending;
   public final Hashtable index;
   public Hashtable extras;
   public Vector list;
   public boolean   dirty;
   public boolean   enabled;

   // Creates an enabled profile whose fields are read from the given source.
   public Profile( Object source ) {
      items = new Vector();
      pending = new Vector();
      index = new Hashtable();
      configure( source );
      enabled = true;
   }


   // Default constructor. Initializes the item vector, pending vector, index map.
   public Profile() {
      items = new Vector();
      pending = new Vector();
      index = new Hashtable();
      enabled = true;
   }


   // Serialize this Profile and all subordinate items to a ByteBuffer.
   // Caps items list to MAX_PROFILE_ITEMS (20) before writing; the entries' bulky data is dropped afterwards.
   public final void save( ByteBuffer buffer ) {
      // The field order and encodings here must match load exactly: title as UTF-16, then
      // capacity, rank, count, then note as byte characters.
      buffer.writeUtf16( title ).writeInt( capacity ).writeInt( rank ).writeInt( count ).writeAscii( note );
      // Trimming also shortens the in-memory list. Entries past the first 20 keys stay in index
      // but are no longer written or listed.
      if ( items.size() > MAX_PROFILE_ITEMS ) {
         items.setSize( MAX_PROFILE_ITEMS );
      }
      int itemCount = items.size();
      buffer.writeInt( itemCount );
      for ( int i = 0; i < itemCount; ++i ) {
         String key = (String) items.elementAt( i );
         ProfileEntry entry = findEntry( key );
         buffer.writeAscii( key );
         buffer.writeAscii( entry.label );
         Messages.writeField( entry.header, buffer );
         Messages.writeField( entry.body, buffer );
         buffer.writeInt( entry.type ).writeInt( entry.status ).writeInt( Messages.toInt( entry.extra ) );
         // Null text, or text over 3072 characters, is written as two zero ints, meaning no text
         // and no rows. Otherwise the layout is 1, the text, 1, the row count, and six strings per
         // row.
         if ( entry.text != null && entry.text.length() <= 3072 ) {
            buffer.writeInt( 1 ).writeUtf16( entry.text ).writeInt( 1 );
            Object[] lines = entry.rows;
            if ( lines != null ) {
               buffer.writeInt( lines.length );
               for ( int j = 0; j < lines.length; ++j ) {
                  // Each row must hold at least six strings.
                  String[] args = (String[]) lines[ j ];
                  for ( int k = 0; k < 6; ++k ) {
                     buffer.writeUtf16( args[ k ] );
                  }
               }
            }
            else {
               buffer.writeInt( 0 );
            }
         }
         else {
            buffer.writeInt( 0 ).writeInt( 0 );
         }
         // After writing, the bulky fields of the entry are dropped from memory. A later save sees
         // them as null.
         entry.header = null;
         entry.body = null;
         entry.extra = null;
         entry.text = null;
         entry.rows = null;
      }
   }


   // Deserialize a Profile and its items from a ByteBuffer.
   public static final Profile load( ByteBuffer buffer ) {
      // Built with the no-argument constructor, so the profile is enabled and not dirty, and
      // extras and list stay null.
      Profile profile = new Profile();
      profile.title = buffer.readUtf16String();
      profile.capacity = buffer.readIntLe();
      profile.rank = buffer.readIntLe();
      profile.count = buffer.readIntLe();
      profile.note = buffer.readByteChars();
      int itemCount = buffer.readIntLe();
      for ( int i = 0; i < itemCount; ++i ) {
         String key = buffer.readByteChars();
         profile.items.addElement( key );
         // The ProfileEntry constructor reads the rest of this item's record, so it must consume
         // exactly what save wrote for it.
         profile.index.put( key, new ProfileEntry( buffer, key ) );
      }
      return profile;
   }


   // Initialize title, capacity, rank and count from the source and mark the profile dirty.
   public final void configure( Object source ) {
      title = Messages.readString( source, 1074 );
      capacity = Messages.readInt( source, 1075 );
      rank = Messages.readInt( source, 1076 );
      count = Messages.readInt( source, 1077 );
      note = Messages.getString( 901 );
      dirty = true;
   }


   // Minimal constructor used when creating a placeholder/default profile.
   public Profile( int size ) {
      // Only this constructor creates extras and list. The enabled flag stays false here.
      this.rank = size;
      this.items = new Vector();
      this.pending = new Vector();
      this.index = new Hashtable();
      this.extras = new Hashtable();
      this.list = new Vector();
   }


   // Maps one of the five known titles to its display label; other titles are returned as they are.
   private String getStatus() {
      // String ids 1078 to 1082 pair by position with labels 1083 to 1087.
      for ( int i = 0; i < 5; ++i ) {
         if ( title.equals( Messages.getString( i + 1078 ) ) ) {
            return Messages.getString( i + 1083 );
         }
      }
      return title;
   }


   // Return true if the given name is in the pending list.
   public final boolean hasPending( String nick ) {
      return pending.contains( nick );
   }


   // Look up an entry by key.
   public final ProfileEntry findEntry( String name ) {
      if ( name != null ) {
         return (ProfileEntry) index.get( name );
      }
      return null;
   }


   // Return true if the given key is in the item list.
   public final boolean hasItem( String hex ) {
      return items.contains( hex );
   }


   // Remove a name from the pending list.
   public final void removePending( String name ) {
      pending.removeElement( name );
   }


   // Map the display label to a numeric tier (1-3).
   public final int getTier() {
      String key = getStatus();
      // Labels 1083 and 1087 give tier 1, and 1085 and 1086 give tier 2. Label 1084 and any title
      // not in the table give tier 3.
      if ( key.equals( Messages.getString( 1083 ) ) || key.equals( Messages.getString( 1087 ) ) ) {
         return 1;
      }
      if ( key.equals( Messages.getString( 1085 ) ) || key.equals( Messages.getString( 1086 ) ) ) {
         return 2;
      }
      return 3;
   }


   // Decrement the count.
   public final void decrementCount() {
      --count;
   }


   // Increment the count.
   public final void incrementCount() {
      ++count;
   }


   // Decrement capacity.
   public final void decrementTotal() {
      --capacity;
   }


   // Retrieve an int value stored as text in extras under the given key.
   public final int getExtraInt( String key ) {
      // Requires extras to be set and the stored value to be a decimal string; parseInt throws
      // otherwise.
      return Integer.parseInt( (String) extras.get( key ) );
   }


   // Update the enabled flag and mark dirty.
   public final void setEnabled( boolean enabled ) {
      this.enabled = enabled;
      dirty = true;
   }


   // Return the display string: the plain title for the current profile, else label with [count/capacity].
   public final String describe() {
      // This is an identity check, not equals.
      if ( this == Messages.app().currentProfile() ) {
         return title;
      }
      // For example, count 3 and capacity 10 give "label [3/10]".
      return Messages.release( Messages.obtainBuffer().append( getStatus() ).append( ' ' ).append( '[' ).append( count ).append( '/' ).append( capacity ).append( ']' ) );
   }

   private static final int MAX_PROFILE_ITEMS = 20;
}

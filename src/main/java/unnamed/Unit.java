package unnamed;

import java.util.Vector;

public final class Unit extends ListEntry {
    public final int     kind;
    public  int     level;
    public  String  label;
    private boolean locked;
    public  int     attack;
    public  int     defense;
    public  int     speed;
    
    public  boolean flagged;
    public  boolean hidden;

    // Clears the flags and resets the entry state.
    public final void reset() {
        // Status 256 is the value toRecord shows with style 0; any other status gives 3. It is set
        // before the base reset runs.
        super.status = 256;
        flagged      = false;
        hidden       = false;
        super.reset();
    }

    public Unit( ProtocolSession session, int kindId, int level, String label, String comment, boolean isTrial ) {
        super(session);
      
        this.kind     = kindId;
        this.level = level;
        this.label    = label;
      
        caption    = comment;
        searchKey     = Messages.toSearchKey( caption );
        locked        = isTrial;
        status     = 256;
        entryType   = 1;
        // The key is the session prefix, an underscore, then the label. Prefix "p" with label "x"
        // gives "p_x".
        key        = Messages.release( Messages.obtainBuffer().append( session.keyPrefix ).append( '_' ).append( label ) );
       
        // The lookup runs before register, so it cannot find this new unit.
        session.select( session.lookup( label ), false );
        session.register( this );
        refresh();
    }


    public Unit() {
        super( null );
        kind = 0;
    }


    public final Object getLabel() {
        return label;
    }


    // Restore a {@link Unit} from a buffer written by save().
    public Unit( BaseSession session, ByteBuffer data ) {
        super(session);
      
        kind       = data.readIntLe();
        level  = data.readIntLe();
        label      = data.readByteChars();
        setCaption( data.readUtf16String() );
        locked          = data.readBoolean();
        // This value is read and discarded. It pairs with the constant false written by save and
        // keeps the later fields aligned.
        data.readBoolean();
        attack        = data.readShort();
        defense       = data.readShort();
        speed     = data.readShort();
        // Units restored as marked are added back to the shared marked set.
        if ( marked = data.readBoolean() ) {
            Messages.addMarked( this );
        }
        entryType        = 1;
        status        = 256;
        key         = Messages.release( Messages.obtainBuffer().append( session.keyPrefix ).append( '_' ).append( label ) );
        session.register( this );
        refresh();
    }


    // Serialize the unit (label + caption + flags) to a ByteBuffer.
    public final void save( ByteBuffer buffer ) {
        // The order must match the buffer constructor. The stats are written as shorts, so values
        // outside -32768..32767 do not survive a save.
        buffer.writeInt( kind ).writeInt( level ).writeAscii( label ).writeUtf16( caption ).writeBoolean( locked ).writeBoolean( false ).writeShort( attack ).writeShort( defense ).writeShort( speed ).writeBoolean( marked );
    }


    // Build a TextNode record from this unit.
    public final TextNode toRecord() {
        // Defense wins over attack: style 3 when defense is set, 2 when only attack is set,
        // otherwise 0.
        TextNode rec     = TextNode.create( key ).setType( getEffectiveType() ).addText( caption, hasDefense() ? 3 : (hasAttack() ? 2 : 0), status == 256 ? 0 : 3 );
        rec.data = this;
        return rec;
    }


    // Base types 4 and 28 are kept; otherwise locked units and kind -1 give type 264.
    public final int getEffectiveType() {
        int base = super.getEffectiveType();
        // Types 4 and 28 are returned before the lock check, so locked units keep them.
        if ( base == 4 || base == 28 ) {
            return base;
        }
        if ( !locked && !isInfinite() ) {
            return base;
        }
        return 264;
    }


    // Return a copy of the owner's entries.
    public final Vector getChildren() {
        // The vector is new, but its elements are shared with owner.entries.
        Vector out = Messages.obtainVector();
        Vector items = owner.entries;
        int count = items.size();
        for ( int idx = 0; idx < count; ++idx ) {
            out.addElement( items.elementAt( idx ) );
        }
        return out;
    }


    // Build a wire-format request buffer; scope 2 carries no text, scope 5 adds an extra field.
    public final ByteBuffer buildRequest( int scope, String arg, int flag ) {
        // The body gets field 305 with arg unless scope is 2. The outer record is label, flag,
        // kind, 0, then the body with a length prefix.
        ByteBuffer body = new ByteBuffer();
        if ( scope != 2 ) {
            body.writeShort( 305 ).writeModifiedUtf( arg );
        }
        if ( scope == 5 ) {
            body.writeShort( 102 ).writeShort( 0 );
        }
        return new ByteBuffer().writeModifiedUtf( label ).writeShort( flag ).writeShort( kind ).writeShort( 0 ).writeBufferWithLength( body );
    }


    // Always empty for units.
    public final String getPrefix() {
        return Messages.getString( 901 );
    }


    // True if attack is non-zero.
    public final boolean hasAttack() {
        return attack != 0;
    }


    // True if defense is non-zero.
    public final boolean hasDefense() {
        return defense != 0;
    }


    // True if speed is non-zero.
    public final boolean hasSpeed() {
        return speed != 0;
    }


    // True if the kind is -1.
    public final boolean isInfinite() {
        return kind == -1;
    }


    // True if the unit is locked.
    public final boolean isLocked() {
        return locked;
    }


    // Clear the locked flag and refresh the entry.
    public final void unlock() {
        locked = false;
        refresh();
    }


    // Apply a stat value: 2 sets attack, 3 sets defense, anything else sets speed.
    public final void setBonus( int attribute, int level ) {
        // The parameter level shadows the field. Only a stat is changed here, never this.level.
        if ( attribute == 2 ) {
            attack = level;
        }
        else if ( attribute == 3 ) {
            defense = level;
        }
        else {
            speed = level;
        }
    }
    
}

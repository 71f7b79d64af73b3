package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

public final class ContactImporter {
    public Vector     pendingContacts;
    private Hashtable knownNumbers;
    
    private Hashtable knownKeys;
    public  int       statusCode;
    public  String    statusMessage;
    public  int       scannedCount;
    public  int       skippedCount;
    public  int       addedCount;
    public  ContactList contactList;

    public ContactImporter() {
        pendingContacts = new Vector();
        knownNumbers = new Hashtable();
        knownKeys = new Hashtable();
    }
   
    // Record a status code with an empty message.
    private final void setStatusCode( int code ) {
        statusCode    = code;
        statusMessage = SlotStore.getString( 901 );
    }


    // Record a status code with a message built from the given cause.
    private final void setStatusError( int code, Object data ) {
        statusCode    = code;
        statusMessage = SplashCanvas.releaseStringBuffer( SplashCanvas.acquireStringBuffer().append( SlotStore.getString( 635 ) ).append( data ) );
    }


    // Register the nicks and phone numbers of all contacts already held in memory.
    public final void syncFromRecords() {
        Enumeration enumeration = SlotStore.getCurrentPanel().contacts.elements();
        while ( enumeration.hasMoreElements() ) {
            ContactEntry contact = (ContactEntry) enumeration.nextElement();
            knownKeys.put( contact.title, contact.title );
            String[] numbers = splitNumbers( contact.phones );
            registerNumbers( numbers );
        }
    }


    // Scan device contacts and record all known names and phone numbers.
    public final void importContacts() {
        ContactList list = null;
        try {
            list = (ContactList)PIM.getInstance().openPIMList( PIM.CONTACT_LIST, PIM.READ_ONLY );
            if ( !supportsPhoneFields( list ) ) {
                setStatusCode( 5 );
                return;
            }
            int entries = 0;
            for ( Enumeration iter = list.items(); iter.hasMoreElements(); ) {
                javax.microedition.pim.Contact contact = (javax.microedition.pim.Contact)iter.nextElement();
                if ( contact.countValues( Contact.TEL ) > 0 ) {
                    String name = getDisplayName( contact, list );
                    knownKeys.put( name, name );
                    String[] numbers = getPhoneNumbers( contact );
                    registerNumbers( numbers );
                }
            }
        }
        catch ( SecurityException ex ) {
            setStatusError( 1, ex );
        }
        catch ( Throwable ex ) {
            setStatusError( 4, ex );
        }
        finally {
            if ( list != null ) {
                try {
                    list.close();
                }
                catch ( Throwable throwable ) {}
            }
        }
    }


    // Opens the device phone book, walks every contact, and
    // queues unknown contacts into {@code pendingContacts}.
    public final void collectNewContacts() {
        ContactList list = null;
        try {
            list = (ContactList)PIM.getInstance().openPIMList( PIM.CONTACT_LIST, PIM.READ_ONLY );
            if ( !supportsPhoneFields( list ) ) {
                setStatusCode( 3 );
                return;
            }
            int entries = 0;
            for ( Enumeration iter = list.items(); iter.hasMoreElements(); ) {
                javax.microedition.pim.Contact contact = (javax.microedition.pim.Contact)iter.nextElement();
                if ( contact.countValues( Contact.TEL ) > 0 ) {
                    String name = getDisplayName( contact, list );
                    String[] numbers = getPhoneNumbers( contact );
                    if ( knownKeys.get( name ) != null || isKnown( numbers ) ) {
                        ++skippedCount;
                    }
                    else {
                        for ( short idx = 2; idx >= 0; --idx ) {
                            if ( numbers[ idx ] == null ) {
                                numbers[ idx ] = SlotStore.getString( 901 );
                            }
                        }
                        Object[] pair = { name, numbers };
                        pendingContacts.addElement( pair );
                        registerNumbers( numbers );
                    }
                    ++scannedCount;
                }
            }
        }
        catch ( SecurityException ex ) {
            setStatusError( 1, ex );
        }
        catch ( Throwable ex ) {
            setStatusError( 3, ex );
        }
        finally {
            if ( list != null ) {
                try {
                    list.close();
                }
                catch ( Throwable throwable ) {}
            }
        }
    }


    // Walk the in-memory contact list and queue every contact with numbers not yet known.
    public final void collectRecords() {
        Enumeration enumeration = SlotStore.getCurrentPanel().contacts.elements();
        while ( enumeration.hasMoreElements() ) {
            ContactEntry contact = (ContactEntry) enumeration.nextElement();
            String[] numbers = splitNumbers( contact.phones );
            boolean has = false;
            for ( short idx = 0; idx < 3 && idx < numbers.length; ++idx ) {
                if ( numbers[ idx ].length() > 0 ) {
                    has = true;
                }
            }
            if ( !has ) {
                continue;
            }
            if ( isKnown( numbers ) ) {
                ++skippedCount;
            }
            else {
                registerNumbers( numbers );
                pendingContacts.addElement( contact );
            }
            ++scannedCount;
        }
    }


    // Add the next pending contact into the device phone book.
    public final boolean addContact() {
        try {
            ContactEntry contact = (ContactEntry) ArrayUtil.popFirst( pendingContacts );
            if ( contact == null ) {
                return false;
            }
            if ( contactList == null ) {
                contactList = (ContactList)PIM.getInstance().openPIMList( PIM.CONTACT_LIST, PIM.WRITE_ONLY );
            }
            PIMItem item = contactList.createContact();
            String nick = contact.title;
            if ( contactList.isSupportedField( Contact.NAME ) ) {
                String[] parts = new String[ contactList.stringArraySize( Contact.NAME ) ];
                if ( contactList.isSupportedArrayElement( Contact.NAME, 1 ) ) {
                    parts[ 1 ] = nick;
                }
                else if ( contactList.isSupportedArrayElement( Contact.NAME, 0 ) ) {
                    parts[ 0 ] = nick;
                }
                else if ( contactList.isSupportedArrayElement( Contact.NAME, 2 ) ) {
                    parts[ 2 ] = nick;
                }
                item.addStringArray( Contact.NAME, 0, parts );
            }
            else if ( contactList.isSupportedField( Contact.NICKNAME ) ) {
                item.addString( Contact.NICKNAME, 0, nick );
            }
            else if ( contactList.isSupportedField( Contact.FORMATTED_NAME ) ) {
                item.addString( Contact.FORMATTED_NAME, 0, nick );
            }
            String[] numbers = splitNumbers( contact.phones );
            int[] attrs = new int[] {
                Contact.ATTR_MOBILE,
                Contact.ATTR_WORK,
                Contact.ATTR_HOME
            };
            for ( int idx = 0; idx < 3 && idx < numbers.length; ++idx ) {
                StringBuffer number = SplashCanvas.acquireStringBuffer();
                if ( numbers[ idx ].length() > 0 ) {
                    if ( numbers[ idx ].charAt( 0 ) == '7' && numbers[ idx ].length() == 11 ) {
                        number.append( '+' );
                    }
                    number.append( numbers[ idx ] );
                    item.addString( Contact.TEL, attrs[ idx ], SplashCanvas.releaseStringBuffer( number ) );
                }
            }
            item.commit();
            ++addedCount;
            return true;
        }
        catch ( SecurityException ex ) {
            setStatusError( 2, ex );
        }
        catch ( Throwable ex ) {
            setStatusError( 4, ex );
        }
        return false;
    }


    // True if any number in the array is already registered in {@code knownNumbers}.
    private final boolean isKnown( String[] numbers ) {
        for ( int idx = numbers.length - 1; idx >= 0; --idx ) {
            String number = numbers[ idx ];
            if ( number != null && number.length() > 0 && knownNumbers.get( number ) != null ) {
                return true;
            }
        }
        return false;
    }


    // Register non-empty numbers in {@code knownNumbers}, normalizing the leading
    // 7/8 so both representations resolve to the same key.
    private final void registerNumbers( String[] numbers ) {
        Hashtable map = knownNumbers;
        for ( int idx = numbers.length - 1; idx >= 0; --idx ) {
            String number = numbers[ idx ];
            if ( number == null || number.length() <= 0 ) {
                continue;
            }
            map.put( number, number );
            char first = number.charAt( 0 );
            if ( first == '8' ) {
                map.put( new StringBuffer().append( '7' ).append( number.substring( 1 ) ).toString(), number );
            }
            else if ( first == '7' ) {
                map.put( new StringBuffer().append( '8' ).append( number.substring( 1 ) ).toString(), number );
            }
        }
    }


    // True if the open PIM contact list supports the fields needed for import.
    private static boolean supportsPhoneFields( ContactList list ) {
        if ( !list.isSupportedField( Contact.TEL ) ) {
            return false;
        }
        if ( !list.isSupportedField( Contact.NAME ) && !list.isSupportedField( Contact.NICKNAME ) && !list.isSupportedField( Contact.FORMATTED_NAME ) ) {
            return false;
        }
        return true;
    }


    // Derive a display name: FORMATTED_NAME, otherwise NICKNAME, otherwise the NAME parts joined.
    // A name starting with '\0' is unpacked by keeping its non-zero odd-indexed chars.
    private final String getDisplayName( javax.microedition.pim.Contact contact, ContactList list ) {
        String empty = SlotStore.getString( 901 );
        String name = empty;
        try {
            if ( list.isSupportedField( Contact.FORMATTED_NAME ) ) {
                name = contact.getString( Contact.FORMATTED_NAME, 0 );
            }
        }
        catch ( Throwable throwable ) {
            name = empty;
        }
        try {
            if ( name.length() == 0 && list.isSupportedField( Contact.NICKNAME ) ) {
                name = contact.getString( Contact.NICKNAME, 0 );
            }
        }
        catch ( Throwable throwable ) {
            name = empty;
        }
        if ( name.length() == 0 && list.isSupportedField( Contact.NAME ) && contact.countValues( Contact.NAME ) > 0 ) {
            StringBuffer sb = SplashCanvas.acquireStringBuffer();
            String[] parts = contact.getStringArray( Contact.NAME, 0 );
            for ( short i = 0; i < parts.length; ++i ) {
                if ( parts[ i ] != null && parts[ i ].length() > 0 ) {
                    sb.append( sb.length() > 0 ? SlotStore.getString( 1056 ) : empty ).append( parts[ i ] );
                }
            }
            name = SplashCanvas.releaseStringBuffer( sb );
        }
        if ( name.length() > 0 && name.charAt( 0 ) == '\u0000' ) {
            String decoded = name;
            StringBuffer sb = SplashCanvas.acquireStringBuffer();
            for ( int i = 1; i < decoded.length(); i += 2 ) {
                char ch = decoded.charAt( i );
                if ( ch != '\u0000' ) {
                    sb.append( ch );
                }
            }
            name = SplashCanvas.releaseStringBuffer( sb );
        }
        return name;
    }


    // Collect up to three phone numbers from the contact, keeping only digits
    // and turning a leading 8 into 7.
    private final String[] getPhoneNumbers( javax.microedition.pim.Contact contact ) {
        String[] numbers = new String[ 3 ];
        int count = contact.countValues( Contact.TEL );
        int idx = 0;
        for ( short i = 0; i < count && idx < 3; ++i ) {
            String raw = contact.getString( Contact.TEL, i );
            StringBuffer sb = SplashCanvas.acquireStringBuffer();
            for ( int j = 0; j < raw.length(); ++j ) {
                char ch = raw.charAt( j );
                if ( ch >= '0' && ch <= '9' ) {
                    if ( ch == '8' && sb.length() == 0 ) {
                        ch = '7';
                    }
                    sb.append( ch );
                }
            }
            String num = SplashCanvas.releaseStringBuffer( sb );
            if ( num != null && num.length() > 0 ) {
                numbers[ idx ] = num;
                ++idx;
            }
        }
        return numbers;
    }


    // Split a comma-separated phone list into 3 slots.
    private static String[] splitNumbers( String blob ) {
        String empty = SlotStore.getString( 901 );
        String[] parts = new String[] {
            empty,
            empty,
            empty
        };
        StringBuffer buf = SplashCanvas.acquireStringBuffer();
        int idx = 0;
        for ( int i = 0; i <= blob.length(); ++i ) {
            char ch;
            if ( i == blob.length() ) {
                ch = ',';
            }
            else {
                ch = blob.charAt( i );
            }
            if ( ch == ',' ) {
                parts[ idx ] = ArrayUtil.takeString( buf );
                ++idx;
                if ( idx == 3 ) {
                    break;
                }
            }
            else {
                buf.append( ch );
            }
        }
        SplashCanvas.releaseStringBuffer( buf );
        return parts;
    }

}

/*
 * Builds a login packet, edits vectors of two-string pairs, and fetches images over a raw HTTP
 * connection kept in slot 1276, caching them in record stores. fetchImage writes a request, then
 * reads the reply through readHeaderBlock, parseStatus, parseContentLength and readBody, and may
 * pass the bytes to storeRecord. readCachedImage finds them again through storeName. The cache
 * byte total lives in slot 1401; sumCacheSize sets it from the stores, and storeRecord and
 * deleteOldestStore adjust it. initialize fills the device, version and token slots that
 * buildRequest later reads, and the command methods decode item attribute lists from response
 * bodies.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class ImageCache
{
  /**
   * The int sent by buildRequest when slot 105 is false; it is a mutable static, so a change
   * affects every later packet.
   */
  private static int defaultValue=22;

  /**
   * The chained writes set the body's field order, so reordering them changes the packet sent
   * under type 4152.
   */
  public static final ByteBuffer buildRequest(final ContactList cl,final String login,final String password,final int status,final String third,final String fourth,final String fifth)
  {
    // Java evaluates arguments left to right, so flag is set inside the writeInt argument before
    // the following writeAscii reads it.
    boolean flag;
    // A status of 3 is sent as -2147483647. Slot 105 chooses between -1 with slot 901 and
    // defaultValue with the built string.
    return(Codec.createPacket(cl,4152,
        new ByteBuffer().writeAscii(login).writeAscii(password).writeInt(status != 3 ? status : -2147483647).writeAscii(third).writeUtf16Le(fourth).writeUtf16Le(fifth).writeInt((flag=SlotStore.getBool(105)) ? -1 : defaultValue)
        .writeAscii(flag ? SlotStore.getString(901) : new ByteBuffer().writeStringOf(774).writeStringOf(2229485).asciiToString()).writeInt(2).writeShort(29301)
        .writeAscii(new ByteBuffer().writeStringOf(775).writeStringOf(2098413).writeStringOf(2097374).writeStringOf(3998516).writeStringOf(2098416).writeStringOf(3998514).writeStringOf(2098414).writeStringOf(3998515)
        .writeStringOf(2098415).writeStringOf(3998513).writeStringOf(2098418).writeStringOf(3998518).writeStringOf(2098419).writeStringOf(3998512).writeStringOf(1268).asciiToString()).writeInt(3).writeByte(2)
        .writeInt(ArrayUtil.toInt((Object)SlotStore.getStringOrDefault(222))).writeInt(44).writeByte(1).writeAscii(SlotStore.getStringOrDefault(223))));
  }

  /**
   * Writes a count followed by both strings of each pair as UTF-16LE. A null vector writes a count
   * of 0, which readPairs reads back as an empty vector. Each element must be a String[] of at
   * least two entries.
   */
  public static final void writePairs(final Vector pairs,final ByteBuffer out)
  {
    if (pairs == null) {out.writeInt(0);return;}
    final int size;
    out.writeInt(size=pairs.size());
    for (int i=0;i<size;++i)
    {final String[] pair=(String[])pairs.elementAt(i);out.writeUtf16Le(pair[0]).writeUtf16Le(pair[1]);}
  }

  /**
   * Reverses writePairs. Any failure part way, such as a short buffer, returns null and drops the
   * pairs already read.
   */
  public static final Vector readPairs(final ByteBuffer in)
  {
    try
    {
      final int count=in.readInt();
      final Vector pairs=SplashCanvas.acquireVector();
      for (int i=0;i<count;++i) pairs.addElement(new String[]{in.readUtf16LeString(),in.readUtf16LeString()});
      return(pairs);
    }
    catch (final Throwable t){}
    return(null);
  }

  /**
   * Shallow copy: the new vector holds the same String[] objects. A null input gives an empty
   * vector.
   */
  public static final Vector copyPairs(final Vector pairs)
  {
    final Vector copy=SplashCanvas.acquireVector();
    if (pairs != null)
    {
      final Enumeration e=pairs.elements();
      while (e.hasMoreElements()) copy.addElement(e.nextElement());
    }
    return(copy);
  }

  /**
   * Adds into the first vector and returns it. Each pair passes through addPair, so keys without
   * '@' and keys already present are dropped. pairs must be non-null whenever more has elements.
   */
  public static final Vector addAllPairs(final Vector pairs,final Vector more)
  {
    if (more != null)
    {
      final Enumeration e=more.elements();
      while (e.hasMoreElements()) addPair(pairs,(String[])e.nextElement());
    }
    return(pairs);
  }

  /**
   * Returns a new vector holding at most the first element; null or empty input gives an empty
   * vector.
   */
  public static final Vector copyFirst(final Vector pairs)
  {
    final Vector copy=SplashCanvas.acquireVector();
    if (pairs != null)
    {
      final Enumeration e=pairs.elements();
      if (e.hasMoreElements()) copy.addElement(e.nextElement());
    }
    return(copy);
  }

  /**
   * Removes only the first pair whose key matches. The break stops the enumeration once the vector
   * has changed under it. Both arguments must be non-null.
   */
  public static final Vector removePair(final Vector pairs,final String key)
  {
    final Enumeration e=pairs.elements();
    while (e.hasMoreElements())
    {
      final String[] pair=(String[])e.nextElement();
      if (key.equals(pair[0])) {pairs.removeElement(pair);break;}
    }
    return(pairs);
  }

  // Adds the pair only if its key contains '@' and is not yet present.
  public static final Vector addPair(final Vector pairs,final String[] pair)
  {
    final String key;
    if ((key=pair[0]).indexOf(64) != -1)
    {
      boolean found=false;
      final Enumeration e=pairs.elements();
      while (e.hasMoreElements()) if (key.equals(((String[])e.nextElement())[0])) found=true;
      if (!found) pairs.addElement(pair);
    }
    return(pairs);
  }

  /**
   * Keys and values are matched by position after splitting. If values yields fewer parts than
   * keys, elementAt throws. Example: keys "a@x, b@y" and values "A, B" give [a@x,A] and [b@y,B].
   */
  public static final Vector parsePairs(final String keys,final String values)
  {
    final Vector pairs=SplashCanvas.acquireVector();
    final Vector keyList=splitCommaSpace(keys);
    final Vector valueList=splitCommaSpace(values);
    final int size=keyList.size();
    for (int i=0;i<size;++i) addPair(pairs,ArrayUtil.pair((String)keyList.elementAt(i),(String)valueList.elementAt(i)));
    return(pairs);
  }

  /**
   * Returns null for a null or empty vector, never an empty array.
   */
  public static final String[] firstPair(final Vector pairs)
  {
    if (pairs != null && pairs.size() > 0) return((String[])pairs.elementAt(0));
    return(null);
  }

  // Splits on commas and skips the character that follows each comma.
  private static final Vector splitCommaSpace(final String text)
  {
    final Vector parts=SplashCanvas.acquireVector();
    StringBuffer buf=SplashCanvas.acquireStringBuffer();
    final int len=text.length();
    boolean take=true;
    // The extra pass at i == len supplies a comma, so the last part is flushed. "a, b" gives "a"
    // and "b". Empty text gives one empty string. "a,b" gives "a" and "", because the 'b' after
    // the comma is skipped.
    for (int i=0;i<=len;++i)
    {
      final char c=i < len ? text.charAt(i) : ',';
      if (take)
      {
        if (c == ',') {parts.addElement(SplashCanvas.releaseStringBuffer(buf));buf=SplashCanvas.acquireStringBuffer();take=false;}
        else buf.append(c);
      }
      else take=true;
    }
    return(parts);
  }

  /**
   * Semicolons, commas and spaces all separate tokens, and runs of them produce no empty tokens.
   * Each token becomes a pair whose key and value are the same string, with no '@' check. Example:
   * "a@x; b@y" gives [a@x,a@x] and [b@y,b@y].
   */
  public static final Vector parseAddressList(final String text)
  {
    final Vector pairs=SplashCanvas.acquireVector();
    StringBuffer buf=SplashCanvas.acquireStringBuffer();
    final int len=text.length();
    for (int i=0;i<=len;++i)
    {
      final char c;
      if ((c=(i == len ? ';' : text.charAt(i))) != ';' && c != ',' && c != ' ') buf.append(c);
      else if (buf.length() > 0)
      {
        final String token=SplashCanvas.releaseStringBuffer(buf);
        pairs.addElement(new String[]{token,token});
        buf=SplashCanvas.acquireStringBuffer();
      }
    }
    return(pairs);
  }

  /**
   * Closes the connection held in slot 1276 and stores a newly opened one there. It returns false
   * if opening fails, and the slot then still holds the closed connection.
   */
  private static final boolean reconnect()
  {
    HttpException.close(getConnection());
    try
    {
      SlotStore.setObject(1276,HttpException.open(new ByteBuffer().writeStringOf(795).writeStringOf(859).asciiToString(),false));
      return(true);
    }
    catch (final Throwable t){}
    return(false);
  }

  /**
   * A failed write gets one retry after reconnect; a second failure becomes IOException. The
   * header is counted toward received bytes before its status is checked.
   */
  public static final Image fetchImage(final ImageRequest r) throws IOException, HttpException
  {
    final ByteBuffer buf=new ByteBuffer().writeStringOf(860).writeAsciiNoLength(r.getUrl()).writeStringOf(861).writeStringOf(2950381).writeStringOf(2097374).writeStringOf(3081012).writeStringOf(2098416).writeStringOf(3081013).writeStringOf(2098417).writeStringOf(3081014).writeStringOf(2098419).writeStringOf(3081011).writeStringOf(1263).writeStringOf(862);
    try
    {
      HttpException.write(getConnection(),buf.data,buf.size);
      MenuEntry.addMapSent(buf.size);
    }
    catch (final Throwable e)
    {
      if (!(reconnect())) throw new IOException();
      try
      {
        HttpException.write(getConnection(),buf.data,buf.size);
        MenuEntry.addMapSent(buf.size);
      }
      catch (final Throwable e1)
      {
        throw new IOException();
      }
    }
    final String hdr;
    if ((hdr=readHeaderBlock()) == null)
    {
      HttpException.close(getConnection());
      throw new IOException();
    }
    addReceivedBytes(hdr.getBytes().length);
    // A status that fails to parse returns 0, so it takes this error path as well.
    if (parseStatus(hdr) != 200)
    {
      final int length=parseContentLength(hdr);
      try
      {
        // Without a positive length the stream cannot be skipped to the next reply, so the
        // connection is closed. The IOException thrown here is swallowed by the empty catch, and
        // the caller receives HttpException either way.
        if (length <= 0)
        {
          HttpException.close(getConnection());
          throw new IOException();
        }
        ((DataInputStream)getConnection()[1]).skipBytes(length);
      }
      catch (final Throwable e)
      {
      }
      throw new HttpException();
    }
    final ByteBuffer img;
    if ((img=readBody(parseContentLength(hdr))) == null)
    {
      HttpException.close(getConnection());
      throw new IOException();
    }
    addReceivedBytes(img.size);
    // The raw bytes go to the cache before decoding, so they are stored whenever slot 1400 is
    // true.
    if (SlotStore.getBool(1400)) storeRecord(r,img.data,0,img.size);
    try
    {
      MenuEntry.addLoaded((img.size+255));
      return(img.toImage());
    }
    catch (final Throwable e)
    {
      HttpException.close(getConnection());
      throw new IOException();
    }
  }

  /**
   * Reads one byte at a time until it sees "\r\n\r\n": CR, LF, CR and LF raise the counts to 1, 1,
   * 2 and 2. Any other byte resets both counts. The returned string includes the terminating
   * bytes. End of stream or an error returns null.
   */
  private static final String readHeaderBlock()
  {
    final Object[] conn=getConnection();
    final ByteBuffer buf=new ByteBuffer();
    try
    {
      int d, lfCount=0, crCount=0;
      while ((d=((DataInputStream)conn[1]).read()) != -1)
      {
        buf.writeByte(d);
        if (d == '\n') {if (++lfCount == 2 && crCount == 2) return buf.asciiToString();}
        else if (d == '\r') ++crCount;
        else lfCount=crCount=0;
      }
    }
    catch (final Throwable t){}
    return(null);
  }

  /**
   * Reads in chunks no larger than the pooled buffer or the bytes still remaining, until exactly
   * length bytes arrive. A length of zero or less returns null.
   */
  private static final ByteBuffer readBody(final int length)
  {
    try
    {
      final Object[] conn=getConnection();
      if (length <= 0) throw new Throwable();
      final ByteBuffer out=new ByteBuffer();
      final byte[] buf=SplashCanvas.allocateBuffer(1024);
      final int bufSize=buf.length; int total=0, read=0;
      while (total != length && read != -1) {total+=(read=HttpException.read(conn,buf,0,ArrayUtil.min(bufSize,length-total)));out.appendBytes(buf,0,read);}
      SplashCanvas.releaseBuffer(buf);
      return(out);
    }
    catch (final Throwable t){}
    return(null);
  }

  /**
   * Takes the three characters after the nine-character status-line prefix: "HTTP/1.1 200 OK"
   * gives 200. Parse failure gives 0.
   */
  private static final int parseStatus(final String hdr)
  {
    try
    {return(Integer.parseInt(hdr.substring(9, 12)));}
    catch (final Throwable t){}
    return(0);
  }

  /**
   * Looks up the name held in slot 863 in the lowercased header. It parses the text that starts 16
   * characters after the match and ends at the next carriage return (13). Any failure gives -1.
   */
  private static final int parseContentLength(final String hdr)
  {
    try
    {final int i=hdr.toLowerCase( ).indexOf(SlotStore.getString(863))+16;return(Integer.parseInt(hdr.substring(i, hdr.indexOf(13, i))));}
    catch (final Throwable t){}
    return(-1);
  }

  /**
   * Keeps a running total of received bytes in slot 1397.
   */
  private static final void addReceivedBytes(final int delta)
  { SlotStore.setInt(1397, (delta + SlotStore.getInt(1397)));}

  private static final Object[] getConnection()
  { return((Object[])SlotStore.getObject(1276)); }

  /**
   * Order matters here. Slot 1261 must hold the app property before buildVersionString and
   * readConfigByte read it. Slot 222 must hold a number above 106 before ensureToken and the
   * string stored in 1269 use it.
   */
  public static final void initialize()
  {
    SlotStore.setObject(1261, SlotStore.getAppProperty(815)); SlotStore.clearSlot(815);
    // If slot 222 is empty, it is loaded from the resource named by slot 823.
    if (null == SlotStore.getString(222)) SlotStore.setObject(222,new String(new ByteBuffer(new Object().getClass().getResourceAsStream(SlotStore.popString(823))).toByteArray()));
    while (true)
    {
      // The loop keeps drawing seeds until slot 222 parses as an int above 106. A parse failure is
      // caught and simply leads to a new seed.
      try
      {if (ArrayUtil.toInt((Object)SlotStore.getStringOrDefault(222))>106) break;}
      catch (final Throwable t){}
      SlotStore.setObject(222,Integer.toString(ArrayUtil.nextSeed()));
    }
    ensureToken();
    SlotStore.setObject(1269,SlotStore.popString(826)+SlotStore.getStringOrDefault(222)+SlotStore.popString(827)+buildVersionString());
    SlotStore.setText(1262, System.getProperty(SlotStore.getString(818)));
    SlotStore.setText(1263, System.getProperty(SlotStore.getString(819)));
    SlotStore.setText(1265, System.getProperty(SlotStore.getString(821)));
    SlotStore.setText(1264, System.getProperty(SlotStore.getString(820)));

    SlotStore.setText(1266, System.getProperty(SlotStore.getString(817)));
    SlotStore.setText(1268, System.getProperty(SlotStore.getString(816)));
    SlotStore.setText(1267, System.getProperty(SlotStore.getString(822)));
    SlotStore.setBool(1392, false); SlotStore.setBool(1391, false);SlotStore.setBool(1390, false);
    final String sMoco=(SlotStore.getString(1262)+SlotStore.getString(1263)).toLowerCase();
    final boolean foundFirst, foundSecond;
    // Each flag is true when the lowercased text of slots 1262 and 1263 contains the string from
    // slot 824 or 825; slot 1396 records whether either matched.
    SlotStore.setBool(1393, foundFirst=(sMoco.indexOf(SlotStore.popString(824)) >= 0)); SlotStore.setBool(1394, foundSecond=(sMoco.indexOf(SlotStore.popString(825)) >= 0));
    SlotStore.setBool(1396,(foundSecond || foundFirst));
    final byte major=readConfigByte(0), minor=readConfigByte(1), revision=readConfigByte(2);
    final byte[] version;
    (version=SlotStore.getBytes(746))[12]=0;
    version[13]=major; version[14]=minor; version[15]=revision;
  }

  /**
   * Returns the idx-th dot-separated number of slot 1261, or 0 if that part is missing or not
   * numeric. The byte cast wraps values above 127. Example: "2.5.13" with idx 2 gives 13.
   */
  private static final byte readConfigByte(final int idx)
  {
    try
    {return((byte)ArrayUtil.toInt((Object)(String)ArrayUtil.split(SlotStore.getString(1261),'.').elementAt(idx)));}
    catch (final Throwable t){}
    return(0);
  }

  /**
   * Each dot moves to the next part, and each other character is appended to that part's starting
   * string s. Parts are left-padded with '0' to widths 2, 2 and 4. More than two dots would index
   * tmp[3] and throw.
   */
  private static final String buildVersionString()
  {
    final String version=SlotStore.getString(1261); final String s=SlotStore.getString(901);
    final String[] tmp={s,s,s};
    final int len0=version.length( ); char c=0; int i=0, k=0;
    while (i < len0) if ((c=version.charAt(i++)) == '.') ++k; else tmp[k]+=c;
    while (tmp[0].length() < 2) tmp[0]='0'+tmp[0];
    while (tmp[1].length() < 2) tmp[1]='0'+tmp[1];
    while (tmp[2].length() < 4) tmp[2]='0'+tmp[2];
    return(tmp[0]+tmp[1]+tmp[2]);
  }

  // Writes the current time and a seeded value as 32 hex digits.
  private static final void ensureToken()
  {
    // Runs only while slot 223 is empty, so the token stays fixed once created.
    if (null == SlotStore.getString(223))
    {
      final StringBuffer temp=SplashCanvas.acquireStringBuffer();
      for (int c=0; c < 2;++c)
      {
        // After initialize, slot 222 is above 106, so its int is positive and does not sign-extend
        // over the seed in the high 32 bits.
        final long v=(c == 0?System.currentTimeMillis():((((long)ArrayUtil.nextSeed())<<32)|ArrayUtil.toInt((Object)SlotStore.getStringOrDefault(222))));
        // Emits 16 nibbles per word, most significant first. byt+'W' maps 10..15 to 'a'..'f',
        // giving lowercase hex.
        for (int j=0; j < 64; j+=4)
        {final int byt=((int)(v>>>(60-j))&0xF);temp.append(byt<10?(char)(byt+'0'):(char)(byt+'W'));}
      }
      SlotStore.setBuffer(223,temp);
    }
  }

  /**
   * Status 1 replaces the default attributes with the first decoded item, and throws if there is
   * none. Other statuses set a message text, with the status number appended for unknown codes.
   * The result goes to slot 1201.
   */
  public static final void applyCommand(final ContactList cl, final int status, final ByteBuffer body)
  {
    ItemAttributes p=ItemAttributes.ofSource(cl);
    switch (status)
    {
      case 0 :{p.withMessage(SlotStore.getString(762));}break;
      case 1 :{p=(ItemAttributes)readItems(cl,body).elementAt(0);}break;
      case 2 :{p.withMessage(SlotStore.getString(763));}break;
      case 3 :{p.withMessage(SlotStore.getString(764));}break;
      default:{p.withMessage(SlotStore.getString(765)+status);}
    }
    SlotStore.setObject(1201,p);
  }

  /**
   * Uses the same status mapping as applyCommand but stores a text id in slot 1360 and the items
   * in slot 1206. A text id of 0 means items were decoded.
   */
  public static final void prepareCommand(final ContactList cl,final int status,final ByteBuffer body)
  {
    final int textId;
    final Vector items;
    switch (status)
    {
      case 0 :{textId=762;items=null;}break;
      case 1 :{textId=0;items=readItems(cl,body);}break;
      case 2 :{textId=763;items=null;}break;
      case 3 :{textId=764;items=null;}break;
      default:{textId=765;items=null;}
    }
    SlotStore.setInt(1360,textId);
    SlotStore.setObject(1206,items);
  }

  /**
   * Status 1 retitles the contact found by the first item's email and returns without logging.
   * Every other status appends its text to the log.
   */
  public static final void dispatchCommand(final ContactList cl, final int status, final ByteBuffer body)
  {
    int msg;
    switch (status)
    {
      case 0:{msg=762;}break;
      case 1:
      {
        final ItemAttributes p=(ItemAttributes)readItems(cl,body).elementAt(0);
        final Item contact;
        if (null != (contact=(ContactEntry)cl.contacts.get(p.getEmail())))
        {
          contact.setTitle(p.getNicknameOrEmail());
        }
      }return;
      case 2 :{msg=763;}break;
      case 3 :{msg=764;}break;
      default:{msg=765;}
    }
    Zone.appendLog(SlotStore.getString(msg));
  }

  /**
   * Body layout: key count, item count, one ignored int, the key names as Latin-1, then for each
   * item one value per key in key order. A key's position in list 766 chooses how its value is
   * read. Unknown keys still consume one Latin-1 string, so later fields stay aligned.
   */
  private final static Vector readItems(final ContactList cl,final ByteBuffer body)
  {
    final Vector items=SplashCanvas.acquireVector();
    final Vector knownKeys=ArrayUtil.loadList(766);
    final int keyCount=body.readInt(), itemCount=body.readInt();
    body.readInt();
    final Vector keys=SplashCanvas.acquireVector();
    for (int i=0;i<keyCount;++i) keys.addElement( body.readLatin1String());
    // Stops early once the body has no bytes left, even if fewer items than announced were read.
    for (int j=0;j<itemCount&&body.size>0;++j)
    {
      ItemAttributes p=ItemAttributes.ofSource(cl);
      items.addElement(p);
      for (int _j=0, _keyCount=keyCount, n;_j < _keyCount;++_j)
      {
        final Object key=keys.elementAt(_j);
        Vector v=knownKeys; ByteBuffer b=body; Object o=key; ItemAttributes u=p;
        // Position of the key in the known key list, or -1.
        for (n=v.size()-1;n>=0;--n) if (o.equals(v.elementAt(n))) break;
        switch (n)
        {
          case 0  :{u.withUser(b.readLatin1String());}break;
          case 1  :{u.withDomain(b.readLatin1String());}break;
          case 2  :{u.withNickname(b.readUtf16LeString());}break;
          case 3  :{u.withFirstName(b.readUtf16LeString());}break;
          case 4  :{u.withLastName(b.readUtf16LeString());}break;
          // Values 1 and 2 mark male and female; any other value leaves the gender unset.
          case 5  :{final String value=b.readLatin1String(); final int style; if (1==(style=ArrayUtil.parseIndex(value,1,2,0))) u.withMale( ); else if (2==style) u.withFemale( );}break;
          case 6  :{u.withBirthday(b.readLatin1String());}break;
          case 7  :{u.withCityId(b.readLatin1String());}break;
          case 8  :{u.withCity(b.readUtf16LeString());}break;
          case 9  :{u.withZodiac(b.readLatin1String());}break;
          case 10 :{b.readLatin1String();}break;
          case 11 :{b.readLatin1String();}break;
          case 12 :{u.withCountryId(b.readLatin1String());}break;
          case 13 :{u.withPhone(b.readLatin1String());}break;
          case 14 :{u.withStatus(b.readLatin1String());}break;
          case 15 :{u.setStatusUri(b.readLatin1String());}break;
          case 16 :{u.setStatusTitle(b.readUtf16LeString());}break;
          case 17 :{u.setStatusText(b.readUtf16LeString());}break;
          default:{b.readLatin1String();}
        }
      }
      // Joins value slots 50 and 51 with '@' to form the email used for contact lookups.
      p.withEmail(new StringBuffer().append(p.getValue(50)).append('@').append(p.getValue(51)).toString());
    }
    SplashCanvas.releaseVector(knownKeys);
    return(items);
  }

  /**
   * Adds up getSize of every record store whose name starts with the prefix in slot 867, skipping
   * stores that fail to open. The sum replaces slot 1401.
   */
  public static final void sumCacheSize()
  {
    int total=0; String[] names;
    if ((names=RecordStore.listRecordStores())!=null)
    {
      RecordStore rs=null;
      final String pfx=SlotStore.getString(867);
      for (int i=names.length-1; i >= 0;--i)
        if ((names[i]).startsWith(pfx))
        {
          try
          {total+=(rs=RecordStore.openRecordStore(names[i],false)).getSize();}
          catch (final Throwable t2){}
          finally
          {ArrayUtil.close(rs);}
        }
    }
    SlotStore.setInt(1401,total);
  }

  /**
   * A record is the URL, an 8-byte timestamp, then the image bytes. It gets up to three attempts.
   * When the cache total would reach 204800 bytes, or opening or adding fails, the oldest store is
   * deleted and the write retried. Example: 200000 cached plus 5000 new is at least 204800, so one
   * store is removed first.
   */
  private static void storeRecord(final ImageRequest r,final byte[] data,final int off,final int len)
  {
    if (r == null || data == null) return;
    final String storeName=storeName(r);
    final ByteBuffer rec=new ByteBuffer().writeAscii(r.getUrl()).writeLong(System.currentTimeMillis()).appendBytes(data,0,len);
    for (int attempt=3;attempt > 0;--attempt)
    {
      RecordStore rs=null;
      try
      {
        if (rec.size+SlotStore.getInt(1401)>=204800) throw new Throwable();
        (rs=RecordStore.openRecordStore(storeName,true)).addRecord(rec.data,rec.offset,rec.size);
        SlotStore.setInt(1401,(SlotStore.getInt(1401)+rec.size));
        rec.clear();
        return;
      }
      catch (final Throwable t)
      {
        deleteOldestStore();
      }
      finally
      {
        ArrayUtil.close(rs);
      }
    }
  }

  /**
   * Scans records 1..n of the request's store and compares each leading URL. On a match it skips
   * the 8-byte timestamp that storeRecord wrote and decodes the rest. A missing store or no match
   * returns null.
   */
  public static final Image readCachedImage(final ImageRequest r)
  {
    final String storeName=storeName(r);
    RecordStore rs=null;
    try
    {
      final String url=r.getUrl(); ByteBuffer rec;
      for (int i=1, j=(rs=RecordStore.openRecordStore(storeName,false)).getNumRecords();i<=j;++i)
      {
        if ((rec=(new ByteBuffer().wrap(rs.getRecord(i))) ).readLatin1String().equals(url))
        {rec.skip(8);return(rec.toImage( ));}
        rec.clear();
      }
    }
    catch (final Throwable e)
    {
    }
    finally
    {
      ArrayUtil.close(rs);
    }
    return(null);
  }

  private static final String findOldestStore()
  {
    String[] names;
    String oldest=null;
    if ((names=RecordStore.listRecordStores())!=null)
    {
      long lmod,oldestTime=0; RecordStore rs;
      final String pfx=SlotStore.getString(867);
      for (int i=names.length-1;i >= 0;--i)
        if ((names[i]).startsWith(pfx))
        {
          rs=null;
          try
          {
            rs=RecordStore.openRecordStore(names[i],false);
            // Keeps the store with the smallest last-modified time; oldestTime == 0 takes the first
            // store seen. Returns null when no name has the prefix.
            if (oldestTime > (lmod=rs.getLastModified()) || oldestTime == 0) {oldestTime=lmod;oldest=names[i];}
          }
          catch (final Throwable t2) {}
          finally
          { ArrayUtil.close(rs); }
        }
    }
    return(oldest);
  }

  /**
   * Subtracts each record's size from slot 1401 before deleting the store. The delete runs in
   * finally, so it is attempted even if the counting failed.
   */
  private static final void deleteOldestStore()
  {
    final String name=findOldestStore();
    if (name!=null)
    {
      RecordStore rs=null;
      try
      {
        rs=RecordStore.openRecordStore(name,false);
        for (int i=1,j=rs.getNumRecords();i<=j;++i)
          SlotStore.setInt(1401,(SlotStore.getInt(1401)-rs.getRecordSize(i)));
      }
      catch (final Throwable t1){}
      finally
      {
        ArrayUtil.close(rs);
        try{RecordStore.deleteRecordStore(name);}catch (final Throwable t){}
      }
    }
  }

  /**
   * Coordinates are truncated toward zero to a multiple of 4, so nearby tiles share one store.
   * Example: x 13 gives (13/4)<<2 = 12, so 12..15 map together, and x -5 gives -4.
   */
  private static final String storeName(final ImageRequest r)
  {
    return(
        SplashCanvas.releaseStringBuffer(
            SplashCanvas.acquireStringBuffer()
            .append(SlotStore.getString(867)).append(r.kind)
            .append('z').append(r.zoom)
            .append('x').append((r.x/4)<<2)
            .append('y').append((r.y/4)<<2)
        ));
  }
}

package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas implements Runnable {
    private MIDlet midlet;
    private boolean skipRequested;
    private Image splashImage;
    public static byte[][] byteBufferPool;
    public static StringBuffer[] stringBufferPool;
    public static Vector[] vectorPool;
    public static Hashtable internedStrings;
   public SplashCanvas(MIDlet midlet) {
      this.midlet = midlet;
	  if (midlet != null) {
	    try {
	      splashImage = Image.createImage("/splash.png");
		} catch (Throwable ignore){}
        (new Thread(this)).start();
		} else {
		  try {
		new SessionSaver(null, 0, 0);
		} catch (Throwable ignore){}
		}
   }

   public final void keyPressed(int code) {
      skipRequested = true;
   }

   public final void pointerPressed(int x, int y) {
      skipRequested = true;
   }

   public final void run() {
      try {
         setFullScreenMode(true);
         Display.getDisplay(midlet).setCurrent(this);
         long startMillis = System.currentTimeMillis();

         for(int i = 0; i < 3 || System.currentTimeMillis() - startMillis < 200L
            && !skipRequested; ++i) {
            repaint();
            serviceRepaints();
            if (i == 2) {
               System.gc();
            }
            Thread.sleep(50L);
            Thread.yield();
         }
            new SessionSaver(midlet, getWidth(), getHeight());
      } catch (Throwable error) {
         new CrashReporter(midlet, error);
      }

   }

   public final void paint(Graphics g) {
      try {
         g.setColor(0x00468C);
         g.fillRect(0, 0, getWidth(), getHeight());
         int x = getWidth();
         int y = getHeight();
         int x2 = x >> 1;
         int y2 = y >> 1;
         g.drawImage(splashImage, x2, y2, Graphics.VCENTER | Graphics.HCENTER);
         g.setColor(0x000000);
         g.drawString("Версия: 3.5", x2, y - 2, Graphics.BOTTOM | Graphics.HCENTER);
         g.setColor(0xFFFFFF);
         g.drawString("Версия: 3.5", x2 - 1, y - 3, Graphics.BOTTOM | Graphics.HCENTER);
      } catch (Throwable error) {}
   }

   public static final void openMap() {
      createMap();
      SlotStore.setInt(34, 1);
      RecordWriter screen = ScreenStack.buildFromSpec(1431);
      setMapSoftKeys(screen);
      ScreenStack.push(screen);
      MenuEntry.ensureSecondEntry();
      MenuEntry.setMode(6);
      SlotStore.setBool(1295, SlotStore.getBool(1303));
   }

   private static final void createMap() {
      if (SlotStore.slots[1270] == null) {
         try {
			RecordWriter screen = ScreenStack.buildFromSpec(1431);
            int viewHeight = screen.getViewHeight();

            SlotStore.setLong(1412, 4178628L);
            SlotStore.setLong(1414, 7482960L);
			Vector entries = LruCache.loadEntries(225);
            SlotStore.slots[1284] = entries;
			Vector elements = LruCache.loadEntries(226);
            SlotStore.slots[1285] = elements;
			Object[] notice = MenuEntry.newNotice(30, null);
            SlotStore.slots[1286] = notice;
			SlotStore.setInt(40, SlotStore.getInt(39));
            SlotStore.setInt(1304, SlotStore.getInt(1382));
            SlotStore.setInt(1305, viewHeight);
            SlotStore.setLong(1299, SlotStore.getLong(35));
            SlotStore.setLong(1301, SlotStore.getLong(37));
            MapView map = new MapView();
            SlotStore.slots[1270] = map;
            SlotStore.setLong(1410, System.currentTimeMillis() - 90L);
            SlotStore.setLong(1416, System.currentTimeMillis());
            String taskText = SlotStore.getString(889);
			new NetworkTask(12, taskText);
         } catch (Throwable err) {
         }
      }
   }

   private static final void setMapSoftKeys(RecordWriter screen) {
      screen.setSoftKeys(SlotStore.getString(931),
					  (!SlotStore.getBool(1303) ? SlotStore.getString(268) : SlotStore.getString(917)),
				       20, 231, 232);
   }

   public static final int updateAndDraw(RecordWriter status) {
      if (!SlotStore.getBool(1303)) {
         toggleActiveState();
         setMapSoftKeys(status);
      }

      return 0;
   }

   public static final int drawAfterUpdate(RecordWriter status) {
      toggleActiveState();
      setMapSoftKeys(status);
      return 0;
   }

   public static final int updateOrDisplay(RecordWriter status) {
      if (!SlotStore.getBool(1303)) {
         toggleActiveState();
         setMapSoftKeys(status);
      } else {
         if (!MapController.isTracking()) {
            return 113;
         }

         MapController.setTracking(false);
      }

      return -1;
   }

   public static final void drawOrUpdate(RecordWriter status) {
      if (!SlotStore.getBool(1303)) {
         toggleActiveState();
         setMapSoftKeys(status);
      } else {
         SlotStore.setInt(1422, 3);
      }
   }

   private static void toggleActiveState() {
	 boolean active = SlotStore.getBool(1303) ? false : true;
      SlotStore.setBool(1303, active);
      SlotStore.setBool(1295, active);
   }

   public static final void setScreenState(Page screen, boolean state) {
      createMap();
      MapController.showMarker(screen, state);
   }


   public static final Enumeration getElements() {
      return SlotStore.getVector(1285).elements();
   }

   public static final boolean hasElements() {
      if (SlotStore.getVector(1285).size() > 0) {
         return true;
      } else {
         return false;
      }
   }

   public static final void openMrimAccountForm() {
      SlotStore.clearSlot(1174);
	  SlotStore.clearSlot(1175);
      SlotStore.setInt(1336, 0);

      ContactListBase item;
      if (null != (item = SlotStore.getCurrentPage())) {
        String name = item.password;
		SlotStore.setObject(1175, name);
		String text = item.login;
        String formats = SlotStore.getString(551);
		Vector v;
        int c = (v = ArrayUtil.split(formats, '\0')).size();
		// strip the first known suffix and remember which one it was
		for (int i = 0; i <= c; i++) {
           if (i == c) {
              SlotStore.setObject(1174, text);
              break;
           }
           int pos = text.indexOf((String) v.elementAt(i));
           if (pos >= 0) {
              SlotStore.setInt(1336, i);
              text = text.substring(0, pos);
              SlotStore.setObject(1174, text);
              break;
           }
        }
      }
	  RecordWriter screen = ScreenStack.buildFromSpec(2186);
      ScreenStack.pushAndPlace(screen);
   }

   public static final int submitMrimAccountForm() {
      applyOps();
      String name = SlotStore.getStringOrDefault(1175);
      String msg;
      if ((msg = SlotStore.getStringOrDefault(1174)).length() == 0) {
         return MenuEntry.handleReturn(241);
      }
      String text = msg.toLowerCase();
      Vector formats = ArrayUtil.split(SlotStore.getString(551), '\u0000');
	  boolean found = false;
      int i = formats.size() - 1;
      for (; i >= 0; --i) {
         if (text.indexOf((String) formats.elementAt(i)) >= 0) {
            found = true;
            break;
         }
      }
      if (!found) {
        Vector vector = ArrayUtil.split(SlotStore.getString(552), '\u0000');
        i = vector.size() - 1;
        for (; i >= 0; --i) {
          if (text.indexOf((String) vector.elementAt(i)) >= 0) {
             found = true;
             break;
          }
        }
      }
      if (!found) {
        msg = msg + (String) ArrayUtil.split(SlotStore.getString(551), '\u0000').elementAt(SlotStore.getInt(1336));
      }

	  if (!isValidName(msg)) {
        return MenuEntry.handleReturn(428);
      }
      int error;
      if (0 != (error = MenuEntry.addAccount(0, SlotStore.getCurrentPage(), msg, name))) {
        return MenuEntry.handleReturn(error);
      }
      MenuEntry.selectSession(MenuEntry.findSession(msg));
      return 0;
   }

   public static final void clearInput() {
      SlotStore.clearSlot(1174);
      SlotStore.clearSlot(1175);
   }


   private static final boolean isValidName(String name) {
      for (int i = 0, len = name.length(); i < len; ++i) {
         char c = name.charAt(i);
         if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '.' && c != '_' && c != '-' && c != '@') {
            return false;
         }
      }

      return true;
   }

   public static final RecordWriter drawItems(RecordWriter canvas, Vector items) {
      int i = 0;
      for (int s = items.size(); i < s; ++i) {
         Object o = items.elementAt(i);
         canvas.add(o instanceof Item ? ((Item) o).toLabel() : (o instanceof Group ? ((Group) o).toLabel() : (o instanceof ItemAttributes ? ((ItemAttributes) o).buildLabel() : ((ContactListBase) o).getLabel())));
      }
      return canvas;
   }

   public static final int applyOps() {
      RecordWriter canvas  = ScreenStack.top();
	  int i = canvas.getSpecId() + 9;
      Vector ops = canvas.getOps();
      // walk the operation descriptors and store each field's value in its slot
      for (int count = SlotStore.getInt(i++), n = 0; n < count; ++n) {
         Operation operation = (Operation) ops.elementAt(n);
         Object data = operation.data;

         switch (SlotStore.getInt(i++)) {
         case 1:
            i += 2;
            break;
         case 2:
            ++i;
            int slot = i++;
		    boolean bool = ((Boolean) data).booleanValue();
            SlotStore.setBool(SlotStore.getInt(slot), bool);
            break;
         case 3:
            i += 2;
			int arg = ((Integer) ((Object[]) data)[0]).intValue();
            SlotStore.setIndirectInt(i++, arg);
            break;
         case 4:
            ++i;
            break;
         case 5:
            i += 3;
			int type = SlotStore.getInt(i++);
			String text = (String) ((Object[]) data)[0];
            if (type == 2) {
              int index = ArrayUtil.parseIndex(text, SlotStore.getInt(i++), SlotStore.getInt(i++), SlotStore.getInt(i++));
              SlotStore.setIndirectInt(i++, index);
            } else {
              SlotStore.setIndirectString(i++, text);
            }
            break;
         case 6:
            ++i;
            break;
         case 7:
            i += 3;
            break;
         case 10:
            ++i;
			String value = ((String[]) data)[1];
            SlotStore.setIndirectString(i++, value);
            break;
         default:
            break;
         }
      }
      return 0;
   }

   public static final StringBuffer getPrefixedText() {
	  String text;
      StringBuffer sb = acquireStringBuffer().append(text = SlotStore.getStringOrDefault(1162));
      int len = text.length();
      if (len != 0 && text.charAt(len - 1) != ' ') {
         sb.append(' ');
      }
      return sb;
   }

   public static final void setTextField(int mode, StringBuffer content) {
      SlotStore.setInt(3733, mode);
      SlotStore.setBuffer(1225, content);
      ScreenStack.pushAndPlace(ScreenStack.buildFromSpec(3732));
      SlotStore.clearSlot(1225);
   }

   public static final void setTextFieldOf(int mode, int textId) {
      SlotStore.setInt(3733, mode);
      SlotStore.setStringRef(1225, textId);
      ScreenStack.pushAndPlace(ScreenStack.buildFromSpec(3732));
      SlotStore.clearSlot(1225);
   }

   public static final void setPairField(int mode, int state) {
      SlotStore.setInt(3745, mode);
      SlotStore.setInt(3744, state);
      ScreenStack.pushAndPlace(ScreenStack.buildFromSpec(3744));
   }


   public static final void initImages() {
      SlotStore.setObject(1272, Image.createImage(64, 64));
      SlotStore.setObject(1273, Image.createImage(128, 64));
      SlotStore.setObject(1274, Image.createImage(64, 128));
      LruCache cache;
      SlotStore.setObject(1275, cache = new LruCache(1));
      int i = 0;

	  for (final int l = 1; i < l; ++i) {
        cache.put(String.valueOf(i), Image.createImage(128, 128), 1);
      }
   }

   public static final Image getBufferImage() {
      return (Image) getCache().evictOldest(true);
   }

   public static final boolean containsCached(Object key) {
      return getCache().containsKey(key);
   }


   public static final void putCached(Object key, Object value) {
      getCache().put(key, value, 1);
   }

   public static final Object getCached(Object key) {
      return getCache().get(key);
   }

   // Nearest-neighbour scaling: one column pass, then one row pass, stepping in 16.16 fixed point.
   public static final Image scaleImage(Image src, int srcX, int srcY, int srcW, int srcH, int targetW, int targetH) {
      final Image buffer = SlotStore.getImage(1272);
	  Graphics bufferGraphics = buffer.getGraphics();
      if (srcW < targetW || srcH < targetH) {
        bufferGraphics.drawImage(src, -srcX, -srcY, Graphics.LEFT | Graphics.TOP);
        src = buffer;
        srcX = srcY = 0;
      }

      int w = srcW;
      int h = srcH;

      Image temp = SlotStore.getImage(w >= targetW && h >= targetH ? 1274 : 1273);
      Graphics tempGraphics = temp.getGraphics();
      int stepX = (w << 16) / targetW;
      int posX = stepX / 2;
      for (int x = 0; x < targetW; ++x) {
         tempGraphics.setClip(x, 0, 1, h);
         tempGraphics.drawImage(src, x - (posX >> 16) - srcX, -srcY, Graphics.LEFT | Graphics.TOP);
         posX += stepX;
      }

      Image result;
      if (w >= targetW && h >= targetH) {
        result = SlotStore.getImage(1272);
      } else {
        result = getBufferImage();
      }

      Graphics resultGraphics = result.getGraphics();
      int stepY = (h << 16) / targetH;
      int posY = stepY / 2;
      for (int y = 0; y < targetH; ++y) {
         resultGraphics.setClip(0, y, targetW, 1);
         resultGraphics.drawImage(temp, 0, y - (posY >> 16), Graphics.LEFT | Graphics.TOP);
         posY += stepY;
      }
	  return result;
   }

   private static final LruCache getCache() {
      return (LruCache) SlotStore.getObject(1275);
   }

   // Replaces substrings of up to three characters using the lookup lists, keeping a leading capital.
   public static final String translateText(String source) {
      Vector keys = ArrayUtil.loadList(805);
      Vector values = ArrayUtil.loadList(806);
      Hashtable table = new Hashtable();
      int i = 0;
      for (int l = keys.size(); i < l; ++i) {
         table.put(keys.elementAt(i), values.elementAt(i));
      }
      String keyText = SlotStore.getString(803);
      String valueText = SlotStore.getString(804);
      i = keyText.length();
      Hashtable capitals = new Hashtable();
      StringBuffer out = acquireStringBuffer();
      for (int o = 0; o < i; ++o) {
         out.append(keyText.charAt(o));
         String lower = out.toString();
         out.setLength(0);
         capitals.put(lower, out.append(valueText.charAt(o)).toString());
         out.setLength(0);
      }
      i = source.length();
      for (int o = 0; o < i; ++o) {
         String key = null;
         int r = 3;
         while (r >= 1) {
            try {
               String word;
               boolean upper = Character.isUpperCase((word = source.substring(o, o + r)).charAt(0));
               if ((key = (String) table.get(word.toLowerCase())) != null) {
                  if (upper) {
                    int keyLength = key.length();
                    String capital;
                    if ((capital = (String) capitals.get(key.substring(0, 1))) != null) {
                      key = keyLength == 1 ? capital : new StringBuffer().append(capital).append(key.substring(1)).toString();
                    }
                  }
                  o += r - 1;
                  out.append(key);
                  break;
                }
            } catch (Throwable err) {}
			--r;
         }
         if (key == null) {
           out.append(source.charAt(o));
         }
      }
	  releaseVector(keys);
	  releaseVector(values);
      return releaseStringBuffer(out);
   }

   public static final ByteBuffer buildMessage(ContactList contactList, ContactEntry contact, String text, long timestamp) {
      ByteBuffer stream = (new ByteBuffer())
         .writeInt(0)
         .writeAscii(contact.name);


      Hashtable tokens = new Hashtable();
      for (int x = 0; x < 74; ++x) {
        String token = SlotStore.getString(x + 933);
        tokens.put(token, token.toLowerCase());
      }

      StringBuffer sb = acquireStringBuffer();
      final int len = text.length();

      for (int x = 0; x < len; ++x) {
         char c = text.charAt(x);
         int idx;
         if ((idx = indexOfToken(text, x, tokens)) < 0) {
            sb.append(c);
         } else {
            if (idx < 42) {
               sb.append(SlotStore.getString(1119)).append(idx).append('>');
            } else {
              sb.append(SlotStore.getString(1120)).append(idx + 258).append(SlotStore.getString(1121)).append(SlotStore.getString(idx + 933)).append(SlotStore.getString(1122));
            }
            x += SlotStore.getString(idx + 933).length() - 1;
         }
      }

      return contactList.wrapPacket(new Object[]{Codec.createPacket(contactList, 4104, stream.writeUtf16Le(releaseStringBuffer(sb)).writeInt(0)), AppController.boxInt(10), contact, new Long(timestamp)});
   }

   private static int indexOfToken(String str, int from, Hashtable lowerTokens) {
      if (str.length() > 0 && SlotStore.getString(1123).indexOf(str.charAt(from)) >= 0) {
		int j = 0;
	    if (j < 74) do {
            String token = SlotStore.getString(j + 933);
            if (str.indexOf(token, from) == from || str.indexOf((String) lowerTokens.get(token), from) == from) {
               return j;
            }

            j++;
         } while (j < 74);
      }

      return -1;
   }

   public static final void registerString(int slot) {
      String slotValue;
      internedStrings.put(slotValue = SlotStore.getString(slot), slotValue);
   }

   public static final void releaseBuffer(byte[] arr) {
      if (arr != null) {
         if (arr.length <= 2048) {
            if (arr.length > 8) {
              synchronized (byteBufferPool) {
                int j = 0;
                final int i = 20;
                for (; j < i && byteBufferPool[j] != null; ++j) {}

                if (j == i) {
                  System.arraycopy(byteBufferPool, 1, byteBufferPool, 0, i - 1);
                  --j;
                }

                byteBufferPool[j] = arr;
              }
            }
         }
      }
   }

   public static final byte[] acquireBuffer(byte[] data, int size) {
      if (size <= 2048) {
        synchronized (byteBufferPool) {
          byte[] best = null;
          int bestSize = 2147483647;
          int bestIdx = 0;
		  final int i = 20;

          for (int j = 0; j < i; ++j) {
            byte[] spare;
            if ((spare = byteBufferPool[j]) != null) {
              final int arrayLen;
              if ((arrayLen = spare.length) >= size && arrayLen < bestSize) {
                best = spare;
                bestSize = arrayLen;
                bestIdx = j;
              }
            }
          }

          if (best != null) {
             System.arraycopy(data, 0, best, 0, size);
             if (bestIdx != i - 1) {
                System.arraycopy(byteBufferPool, bestIdx + 1, byteBufferPool, bestIdx, i - 1 - bestIdx);
             }

             byteBufferPool[i - 1] = null;
             releaseBuffer(data);
             return best;
          } else {
             return null;
          }
        }
      } else {
        return null;
      }
   }

   public static final byte[] allocateBuffer(int size) {
      synchronized (byteBufferPool) {
		final int i = 20;
        for (int j = 0; j < i; ++j) {
          byte[] buf;
		  final int len;
          if ((buf = byteBufferPool[j]) != null && (len = buf.length) >= size) {
              for (int k = len - 1; k >= 0; --k) {
                buf[k] = 0;
              }

              if (j != i - 1) {
                System.arraycopy(byteBufferPool, j + 1, byteBufferPool, j, i - 1 - j);
              }

              byteBufferPool[i - 1] = null;
              return buf;
          }
        }
        return new byte[size];
      }
   }

   public static final void releaseVector(Vector vec) {
      if (vec != null) {
         vec.removeAllElements();
         vec.trimToSize();
         synchronized (vectorPool) {
           for (int o = 0; o < 5; ++o) {
              if (vectorPool[o] == null) {
                 vectorPool[o] = vec;
                 return;
              }
           }
         }
      }
   }

   public static final Vector acquireVector() {
      synchronized (vectorPool) {
        for (int i = 0; i < 5; ++i) {
          Vector v;
          if ((v = vectorPool[i]) != null) {
             int len = 5 - 1 - i;
             if (len > 0) {
                System.arraycopy(vectorPool, i + 1, vectorPool, i, len);
             }

             vectorPool[5 - 1] = null;
             return v;
          }
        }
      }
      return new Vector();
   }
   public static final String releaseStringBuffer(StringBuffer sb) {
      String str = sb.toString();
      String r;
      str = (String) ((r = (String) internedStrings.get(str)) != null ? r : str);
      sb.setLength(0);
      synchronized (stringBufferPool) {
        for (int i = 0; i < 5; ++i) {
          if (stringBufferPool[i] == null) {
             stringBufferPool[i] = sb;
             break;
          }
        }

        return str;
      }
   }

   public static final StringBuffer acquireStringBuffer() {
      synchronized (stringBufferPool) {
        for (int i = 0; i < 5; ++i) {
          StringBuffer sb;
          if ((sb = stringBufferPool[i]) != null) {
             int remaining = 5 - 1 - i;
             if (remaining > 0) {
              System.arraycopy(stringBufferPool, i + 1, stringBufferPool, i, remaining);
             }

             stringBufferPool[5 - 1] = null;
             return sb;
          }
        }
      }

      return new StringBuffer();
   }

	 public static final int handleCommand(String cmd) {
      final String template;
      StringBuffer text;
      final String current = SlotStore.getStringOrDefault(1162);
      if (cmd == SlotStore.getString(928)) {
         final String phone = SlotStore.getString(1199);
         ContactEntry contact;
         ContactList contactList;
		 final int problem;
         if (!(contactList = (ContactList) (contact = (ContactEntry) SlotStore.getObject(1253)).owner).isConnected()) {
            problem = 239;
         } else {
            contactList.send(
			  contactList.wrapPacket(
			    new Object[]{
                  Codec.createPacket(
				    contactList,
					4153,
                    new ByteBuffer()
                      .writeInt(0)
                      .writeAscii(new StringBuffer().append('+').append(phone.charAt(0) == '8' ? "7" + phone.substring(1) : phone).toString())
                      .writeUtf16Le(current)
					),
				  AppController.boxInt(6),
				    contact,
				    current,
				  phone}));
            contact.postEvent(1, releaseStringBuffer(acquireStringBuffer().append(SlotStore.getString(375)).append(phone).append(':').append(' ').append(current)), 0L, 0L);
            problem = 0;
         }

         if (0 != problem) {
            return MenuEntry.handleReturn(239);
         }
         return 0;
      }

      text = getPrefixedText();
	  template = SlotStore.getString(355);
      if (template.equals(cmd)) {
        SlotStore.setBuffer(1162, text.append(SlotStore.getString(1163)));
      } else if (SlotStore.getString(356).equals(cmd)) {
		SlotStore.setObject(1163, current);
        SlotStore.setBool(1325, true);
      } else if (SlotStore.getString(358).equals(cmd)) {
        SlotStore.setObject(1162, translateText(current));
      }
      return 0;
   }
}

/*
 * Zone is a rectangle in long coordinates, with a label and a traffic level and trend; top is the
 * larger y and bottom the smaller. It tests points and boxes against that rectangle and picks a
 * scale between 3 and 17. The static helpers around it share state through numbered Registry
 * slots. Server results are four-element arrays that checkResponse validates into slot 1239 for
 * takeResult, and outgoing messages wait in slot 1154 until takeMessage. Alerts keep their stream
 * and player in slots 1147 and 1148, and several log and flush helpers feed one vector queue in
 * slot 1149 under that vector's own lock. Menu actions and reports work on the record keyed by
 * slot 1227 inside the folder whose id is in slot 1366.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Zone {
  public String label;
  public long left;
  public long top;
  public long right;
  public long bottom;
  /**
   * Stays -1 until setTraffic is called.
   */
  public int level = -1;
  public int trend;

  /**
   * All four bounds start at 0 and the label at null, so contains rejects every point until the
   * bounds are set.
   */
  public Zone() {
  }

  public Zone(final String label, final long left, final long top,
      final long right, final long bottom) {
    this.label = label;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  public final void setTraffic(final int level, final int trend) {
    this.level = level;
    this.trend = trend;
  }

  /**
   * Integer division rounds toward zero, so left 0 and right 5 give a centre of 2.
   */
  public final long getCenterX() {
    return left + (right - left) / 2L;
  }

  public final long getCenterY() {
    // Starts from bottom because bottom is the smaller y; bottom 10 and top 15 give 12.
    return bottom + (top - bottom) / 2L;
  }

  /**
   * Every comparison is strict, so a point lying exactly on an edge, such as x equal to left, is
   * outside.
   */
  public final boolean contains(final long x, final long y) {
    if (x < right && x > left && y < top && y > bottom)
      return true;
    return false;
  }

  /**
   * True only when a width by height box centred on (x, y), converted at this scale, lies strictly
   * inside the zone. Each half-extent is size * equatorMetres / equatorPixels / 2.
   */
  public final boolean fitsAt(final long x, final long y, final int width,
      final int height, final int scale) {
    // Each bound multiplies by equatorMetres before dividing, which keeps integer precision. If
    // equatorMetres returned 1000 and equatorPixels 100, a width of 240 would give a half-extent
    // of 240 * 1000 / 100 / 2 = 1200.
    final long minX = x - width * MenuEntry.equatorMetres(scale)
        / MenuEntry.equatorPixels(scale) / 2L;
    final long maxY = y + height * MenuEntry.equatorMetres(scale)
        / MenuEntry.equatorPixels(scale) / 2L;
    final long maxX = x + width * MenuEntry.equatorMetres(scale)
        / MenuEntry.equatorPixels(scale) / 2L;
    final long minY = y - height * MenuEntry.equatorMetres(scale)
        / MenuEntry.equatorPixels(scale) / 2L;
    if (minX > left && maxX < right && maxY < top && minY > bottom)
      return true;
    return false;
  }

  /**
   * Both spans must be strictly smaller, so a zone of equal width but lower height is not smaller.
   */
  public final boolean isSmallerThan(final Zone other) {
    if ((right - left < other.right - other.left)
        && (top - bottom < other.top - other.bottom))
      return true;
    return false;
  }

  /**
   * Scans from the largest scale down and stops at the first scale where either span, scaled, fits
   * its screen size; only one of the two has to fit. With no match it returns 3, and a match of 8
   * is returned as 9.
   */
  public final int maxScaleFor(final int width, final int height) {
    int size = 3;
    final long spanX = right - left;
    final long spanY = top - bottom;
    for (int scale = 17; scale >= 3; scale--)
      if (MenuEntry.scale(spanX, scale) <= width
          || MenuEntry.scale(spanY, scale) <= height) {
        size = scale;
        break;
      }
    if (size == 8)
      size = 9;
    return size;
  }

  /**
   * Scans upward from 3 and keeps the first scale whose box fitsAt (x, y). With no match it
   * returns 3, and a match of 8 is returned as 7, the opposite way from maxScaleFor.
   */
  public final int findScale(final long x, final long y, final int width,
      final int height) {
    int size = 3;
    for (int scale = 3; scale <= 17; scale++)
      if (fitsAt(x, y, width, height, scale)) {
        size = scale;
        break;
      }
    if (size == 8)
      size = 7;
    return size;
  }

  /**
   * Stores the encoded message in the registry so that it can be sent later.
   * 
   * @param message
   *          message to store.
   */
  public static final void queueMessage(final Object[] message) {
    // The panel is notified before the encoded message reaches slot 1154, where takeMessage reads
    // it.
    MenuEntry.notifyPanel(Registry.getPanel());
    Registry.setObject(1154, Props.post(message));
  }

  public static final void pushItem(final Object item) {
    // Slot 1240 is the slot that flushReport later reads as a vector of pending items.
    Registry.setObject(1240, item);
  }

  public static void appendLog(final String eventData) {
    // Wraps the single string in a pooled vector and hands that vector to pushItem.
    final Vector tmpLog = Buffers.acquireVector();
    tmpLog.addElement(eventData);
    pushItem(tmpLog);
  }

  /**
   * takeMessage Message
   * 
   * <p>
   * Return the currently-stored message if there is one.
   * </p>
   * 
   * @return the currently-stored message or null
   */
  public static final Object[] takeMessage() {
    // The slot is cleared only when Props.result finds a result. Otherwise the same message is
    // returned and stays stored for a later call.
    final Object[] data = (Object[]) Registry.getObject(1154);
    if (data != null && Props.result(data) != null) {
      // Clear the currently stored message
      Registry.clearSlot(1154);
    }
    return data;
  }

  public static final StringBuffer appendData(final StringBuffer target,
      final String data) {
    final StringBuffer localBuffer = target;
    // The returned buffer is target itself, with the strings at indices 1269 and 1063 in front of
    // data; flushReport writes the same two strings inline.
    return localBuffer.append(Registry.getString(1269)).append(
        Registry.getString(1063)).append(data);
  }

  /**
   *
   * Checks the server response
   *
   * @param result
   *          server response
   * @return 0 on success, else result status code
   */
  public static final int checkResponse(final Object[] result) {
    // Clearing first means that on every failing path takeResult finds nothing left over from an
    // earlier response.
    Registry.setObject(1239, (Object) null);
    // The order of the checks decides the code: status -1 (makeEmptyResult) gives 703 and a
    // non-success gives 704. For example status 0 with HTTP 404 gives 704 and never reaches
    // parsing. An unparsable body gives 705 and a body rejected by Props.validate gives 706.
    if (((Integer) result[0]).intValue() == -1)
      return MenuEntry.handleReturn(703);

    if (!isSuccess(result))
      return MenuEntry.handleReturn(704);

    final Object response = decodeBody(result);
    if (response == null)
      return MenuEntry.handleReturn(705);

    if (!Props.validate(response))
      return MenuEntry.handleReturn(706);

    Registry.setObject(1239, response);
    return 0;
  }

  public static final Object takeResult() {
    // Reads and then clears the slot, so each validated response is taken once; the stored object
    // is unwrapped with key 2.
    final Object res = Registry.getObject(1239);
    Registry.clearSlot(1239);
    return Props.unwrap(res, 2);
  }

  public static String buildUrl(final long lon, final long lat,
      final int zoom, final String name) {

    // The request uses a pooled buffer, and releaseStringBuffer at the end turns it into the
    // returned string.
    final StringBuffer request = Buffers.acquireStringBuffer().append(
        Registry.getString(853)).append('/').append(
        Registry.unpackString(4028451));

    // Longitude and latitude take different paths. lon is turned into a DoubleMath value, divided,
    // scaled down and formatted with 9, while lat goes straight through toDecimalString.
    final String lonText = DoubleMath.format(AppController
        .scaleDown(DoubleMath.div(DoubleMath.toDouble(lon),
            4708606483430899712L)), 9);
    final String latText = AppController.toDecimalString(lat);

    // lonText and latText are kept because the optional name section repeats both.
    request.append(lonText).append(Registry.unpackString(4028710)).append(
        latText).append(Registry.unpackString(4028966)).append(zoom).append(
        Registry.getString(855));

    // A null name leaves out the whole trailing section. An empty one sends a fixed placeholder
    // instead of encoded text.
    if (name != null) {

      request.append(Registry.unpackString(1031302438)).append(lonText).append(
          Registry.unpackString(1031367974)).append(latText).append(
          Registry.unpackString(1031040294));

      String encoded = name;

      if (name.length() != 0) {

        final String text = encoded;
        final ByteBuffer utf8 = new ByteBuffer();
        final int count = text.length();

        // encode the text as UTF-8
        for (int i = 0; i < count; i++) {

          // Characters below 128 become one byte, below 2048 two bytes, and the rest three bytes;
          // each char is encoded on its own. For example 'é' (233) gives 192 + (233 >> 6) = 195,
          // then 128 + (233 & 63) = 169.
          final int c;
          if ((c = text.charAt(i) & 0xffff) < 128)
            utf8.writeByte(c);
          else if (c < 2048)
            utf8.writeByte(192 + (c >> 6)).writeByte(
                128 + (c & 0x3f));
          else
            utf8.writeByte(224 + (c >> 12)).writeByte(
                128 + (c >> 6 & 0x3f)).writeByte(
                128 + (c & 0x3f));

        }

        // The UTF-8 bytes are wrapped twice, first with indices 851 and 847 and then with 852 and
        // 848.
        final String wrapped = Props.wrap(Props.wrap(utf8
            .toByteArray(), 851, 847), 852, 848);

        encoded = wrapped;
      } else
        encoded = Registry.unpackString(1094795585);

      request.append(encoded);

    }

    return Buffers.releaseStringBuffer(request);
  }

  /**
   * Builds a result in the server format (status code, HTTP status code,
   * message, body)
   * 
   * @param statusCode
   *          the status code of the result
   * @param message
   *          result message
   * @param httpStatusCode
   *          the HTTP status code of the result
   * @param resultBody
   *          result body
   * @return a "makeResult"-formatted result
   */
  private static final Object[] makeResult(final int statusCode, final Object message,
      final int httpStatusCode, final ByteBuffer resultBody) {
    // Layout: status code, HTTP status, message text, body. isSuccess, checkResponse and
    // decodeBody read these by index 0 to 3.
    final Object[] responseData = new Object[4];
    responseData[0] = AppController.boxInt(statusCode);
    responseData[1] = AppController.boxInt(httpStatusCode);
    // message must be non-null, and any object is stored as its string form.
    responseData[2] = message.toString();
    responseData[3] = resultBody;
    return responseData;
  }

  private static final Object[] makeErrorResult(final int statusCode,
      final int errorId, final Object cause) {
    // The message is the text at errorId, the separator at index 740, then the cause's string
    // form. The HTTP status 0 and null body make isSuccess false, so checkResponse never passes an
    // error result to decodeBody.
    final StringBuffer message = Buffers.acquireStringBuffer();
    message.append(Registry.getString(errorId)).append(Registry.getString(740))
        .append(cause);
    return makeResult(statusCode, message, 0, null);
  }

  public static final Object[] makeEmptyResult() {
    // Status -1 is the value checkResponse maps to 703.
    return makeErrorResult(-1, 901, Registry.getString(901));
  }

  /**
   * The error helpers differ only in status and message index: I/O 1, connect 2, format 3, fatal
   * 4, storage 5, internal 6. Each has HTTP status 0.
   */
  public static final Object[] errorIo(final Throwable thr) {
    return makeErrorResult(1, 734, thr);
  }

  public static final Object[] errorConnect(final Throwable thr) {
    return makeErrorResult(2, 735, thr);
  }

  public static final Object[] errorFatal(final Throwable thr) {
    return makeErrorResult(4, 733, thr);
  }

  public static final Object[] errorFormat(final Throwable thr) {
    return makeErrorResult(3, 737, thr);
  }

  public static final Object[] errorStorage(final Throwable thr) {
    return makeErrorResult(5, 736, thr);
  }

  public static final Object[] errorInternal(final Throwable thr) {
    return makeErrorResult(6, 738, thr);
  }

  /**
   * makeResponse Result
   * 
   * Builds a success result in the server format (status code, HTTP status
   * code, message, body)
   * 
   * @param httpStatusCode
   *          the HTTP status code
   * @param message
   *          result message
   * @param body
   *          result body
   * @return a "makeResult"-formatted successful result
   */
  public static final Object[] makeResponse(final int httpStatusCode,
      final String message, final ByteBuffer body) {
    // body must be non-null, because its length is read before the result is built.
    MenuEntry.addReceived(body.size);
    // Status 0 makes this a success to isSuccess only when httpStatusCode is also 200.
    return makeResult(0, message, httpStatusCode, body);
  }

  /**
   * isSuccess Success Result
   * 
   * Return a Boolean value indicating whether the specified "makeResult"-format
   * result is successful.
   * 
   * @param result
   *          to verify
   * @return true if the "makeResult" request was successful; false otherwise
   */
  public static final boolean isSuccess(final Object[] result) {
    // Both checks must hold: status 0 with HTTP 500 is false, as is a non-zero status with HTTP
    // 200.
    if (((Integer) result[0]).intValue() == 0
        && ((Integer) result[1]).intValue() == 200) {
      return true;
    }
    return false;
  }

  /**
   * Any throwable from parsing becomes null, which checkResponse reports as 705. The body must be
   * a ByteBuffer, or the cast fails outside the try.
   */
  private static Object decodeBody(final Object[] resultData) {

    final ByteBuffer buf = (ByteBuffer) resultData[3];
    try {
      return Props.parse(buf);
    } catch (final Throwable throwable) {
      return null;
    }
  }

  /**
   * Slots 1341 and 1342 reset to -1 and the other ints to 0. positiveToString turns both into
   * null, so a reset leaves every numeric search field out.
   */
  public static final void resetState() {
    Registry.clearSlot(1179);
    Registry.clearSlot(1180);
    Registry.clearSlot(1181);
    Registry.clearSlot(1182);
    Registry.setInt(1339, 0);
    Registry.setInt(1340, 0);
    Registry.setInt(1341, -1);
    Registry.setInt(1342, -1);
    Registry.setInt(1343, 0);
    Registry.setInt(1344, 0);
    Registry.setInt(1345, 0);
    Registry.setInt(1346, 0);
    Registry.setInt(1347, 0);
    Registry.setInt(1348, 0);
  }

  public static final String[] loadSearchFields() {
    final String[] values = new String[16];

    // When slot 1179 holds text, only values[0] and values[1] are filled and every other field
    // stays null.
    String email = Registry.getStringOrDefault(1179);
    if (email.length() > 0) {
      email = email.toLowerCase();
      final int at = email.indexOf('@');
      if (at >= 0) {
        values[0] = email.substring(0, at);
        values[1] = email.substring(at + 1);
      } else {
        values[0] = email;
        values[1] = ((String) ArrayUtil.loadList(551)
            .elementAt(Registry.getInt(1339))).substring(1);
      }

      return values;
    }

    // values[6] and values[10] are never set on any path in this method.
    values[2] = Registry.getStringOrDefault(1180);
    values[3] = Registry.getStringOrDefault(1181);
    values[4] = Registry.getStringOrDefault(1182);

    values[5] = positiveToString(Registry.getInt(1340));
    values[7] = positiveToString(Registry.getInt(1341));
    values[8] = positiveToString(Registry.getInt(1342));

    // The category value picks a slot at category + 2828, so category 3 reads slot 2831.
    final int category = Registry.getInt(1344);
    values[15] = category != 0 ? Integer.toString(Registry.getInt(category
        + 2829 - 1)) : null;

    final int subcategory = Registry.getInt(1345);
    // The subcategory base depends on the category: category 2 with subcategory 4 reads slot 2841
    // + 3 = 2844. Category 0 or above 5 gives null.
    if (subcategory != 0) {
      switch (Registry.getInt(1344)) {
      case 1:
        values[11] = Integer.toString(Registry.getInt(2834 + subcategory - 1));
        break;
      case 2:
        values[11] = Integer.toString(Registry.getInt(2841 + subcategory - 1));
        break;
      case 3:
        values[11] = Integer.toString(Registry.getInt(2930 + subcategory - 1));
        break;
      case 4:
        values[11] = Integer.toString(Registry.getInt(2956 + subcategory - 1));
        break;
      case 5:
        values[11] = Integer.toString(Registry.getInt(2972 + subcategory - 1));
        break;
      default:
        values[11] = null;
        break;
      }
    }

    // A subcategory value replaces the category value, so at most one of values[11] and values[15]
    // is sent.
    if (values[11] != null)
      values[15] = null;

    values[12] = positiveToString(Registry.getInt(1343));

    values[13] = positiveToString(Registry.getInt(1346));

    values[14] = positiveToString(Registry.getInt(1347));

    // values[9] is "1" only when flag 1348 is set, and null otherwise.
    if (Registry.getBool(1348))
      values[9] = Integer.toString(1);

    return values;
  }

  /**
   * Zero and negative values both become null, which is how the -1 and 0 defaults from resetState
   * drop out.
   */
  private static final String positiveToString(final int value) {
    if (value > 0)
      return Integer.toString(value);
    return null;
  }

  /**
   * Loads the record keyed by slot 1227 from the folder in slot 1366 and logs the key, then
   * compares itemLabel with the strings at 652, 653, 654 and 658. Every branch, and no match,
   * returns 0. The body is the escaped record.subject field, while the subject line uses
   * getDisplayText.
   */
  public static final int handleCommand(final String itemLabel) {
    final String key = Registry.getString(1227);

    final int groupId = Registry.getInt(1366);

    final ContactList account = Registry.getPanel();
    final Roster folder = account.findFolderById(groupId);

    final ChatMessage record = folder.getRecord(key);
    final Vector recipients = record.getRecipients();
    final Vector copies = record.getCopies();
    final String subject = record.getDisplayText();
    final String replyPrefix = Registry.getString(1065);
    final String forwardPrefix = Registry.getString(1064);
    final ContactList pane = Registry.getPanel();
    final String currentPane = pane.listName;

    appendLog(key);
    if (Registry.getString(652).equals(itemLabel)) {
      MenuEntry.popScreen();
      final Vector vector = ImageCache.copyFirst(recipients);
      final String subjectLine = replyPrefix + subject;
      final String body = ArrayUtil.escape(record.subject);
      AppController.buildMessage(vector, subjectLine, body);
    } else if (Registry.getString(653).equals(itemLabel)) {
      MenuEntry.popScreen();
      // Copies come first and recipients are added to them, then the current pane's listName is
      // removed from the combined vector.
      final Vector combined = ImageCache.copyPairs(copies);
      final Vector vector = ImageCache.removePair(ImageCache.addAllPairs(combined,
          recipients), currentPane);
      final String subjectLine = replyPrefix + subject;
      final String body = ArrayUtil.escape(record.subject);
      AppController.buildMessage(vector, subjectLine, body);
    } else if (Registry.getString(654).equals(itemLabel)) {
      MenuEntry.popScreen();
      final Vector vector = Buffers.acquireVector();
      final String subjectLine = forwardPrefix + subject;
      final String body = ArrayUtil.escape(record.subject);
      AppController.buildMessage(vector, subjectLine, body);
    } else if (Registry.getString(658).equals(itemLabel)) {
      Registry.setInt(1380, account.getDefaultFolder().id);
    }
    return 0;
  }

  /**
   * applyPreset
   * 
   * Plays the sound and vibration configured for the given preset.
   * 
   * @param preset
   *          to apply
   */
  public static final void applyPreset(final int preset) {
    // Preset to offset: 1 gives 2, 0 gives 4, 3 gives 6, 4 gives 8, 5 gives 10, and any other
    // value 0. Preset 0 therefore reads the sound from slot 79 and vibration from slot 80, and
    // preset 2 reads slots 75 and 76.
    int offset = 0;
    if (preset == 1)
      offset = 2;
    else if (preset == 0)
      offset = 4;
    else if (preset == 3)
      offset = 6;
    else if (preset == 4)
      offset = 8;
    else if (preset == 5)
      offset = 10;

    final int sound = Registry.getInt(offset + 75);
    final boolean vibrate = Registry.getBool(offset + 76);
    playAlert(sound, vibrate);
  }

  public static final void playAlert(final int sound, final boolean vibrate) {
    final int now = Registry.getInt(1385);

    // at most one alert per second
    if (ArrayUtil.abs(now - Registry.getInt(1314)) >= 1000) {
      Registry.setInt(1314, now);
      // Vibration does not depend on flag 89, which only blocks the sound.
      if (vibrate)
        Display.getDisplay(Registry.getMidlet()).vibrate(250);
      if (sound != 0 && !Registry.getBool(89)) {
        final String names = Registry.getString(455);
        // The names at index 455 are separated by NUL characters, and sound indexes that list.
        // Sound 2 plays '/' + third name + the suffix at index 330; sound 0 means no sound.
        final Vector sounds = ArrayUtil.split(names, '\0');
        final String soundFile = Buffers.releaseStringBuffer(Buffers
            .acquireStringBuffer().append('/').append(sounds.elementAt(sound))
            .append(Registry.getString(330)));

        try {
          // stop and close each have their own try, so an empty slot 1148 (a null player) or a
          // failing stop still lets close and the stream cleanup run.
          currentPlayer().stop();
        } catch (final Throwable tmpThr) {
        }
        try {
          currentPlayer().close();
        } catch (final Throwable tmpThr) {
        }
        // The previous stream is closed before both slots are cleared, so the next alert starts
        // from empty slots.
        ArrayUtil.close((InputStream) Registry.getObject(1147));

        // Start playing the sound
        Registry.clearSlot(1147);
        Registry.clearSlot(1148);
        final InputStream stream;
        // The sound is loaded as a resource through String's class, and playback is attempted only
        // when setObject returns non-null.
        if (null != Registry.setObject(1147, stream = soundFile.getClass()
            .getResourceAsStream(soundFile))) {
          try {
            final Player player;
            // Storing the player in slot 1148 lets currentPlayer stop and close it at the next
            // alert.
            Registry
                .setObject(
                    1148,
                    player = Manager
                        .createPlayer(stream, Registry.getString(328)));
            // realize, the volume setting, prefetch and start each have their own try, so a
            // failure at one step still attempts the next.
            try {
              player.realize();
            } catch (final Throwable tmpThr) {
            }
            // The volume level comes from slot 88 and is applied only when flag 87 is set.
            if (Registry.getBool(87)) {
              try {
                ((VolumeControl) ((Controllable) player)
                    .getControl(Registry.getString(329)))
                    .setLevel(Registry.getInt(88));
              } catch (final Throwable tmpThr) {
              }
            }
            try {
              player.prefetch();
            } catch (final Throwable tmpThr) {
            }
            try {
              player.start();
            } catch (final Throwable tmpThr) {
            }
          } catch (final Throwable t) {
          }
        }
        Buffers.releaseVector(sounds);
      }
    }
  }

  /**
   * Does nothing unless flag 90 (vibrate) or 91 (sound) is on. Any message text is queued as an
   * [item, text] pair through enqueueNamed.
   */
  public static final void notifyUser(final ContactList current,
      final int unread, final String from, final String subject) {
    final boolean playSound = Registry.getBool(91);
    final boolean vibrate = Registry.getBool(90);
    if (vibrate || playSound) {

      String message = null;
      if (from != null) {
        // Preset 0 plays whenever a sender is given, even when no message follows.
        applyPreset(0);
      }

      if (playSound) {
        final boolean hasUnread = unread > 0;
        // A full message needs both subject and sender. Otherwise only a positive unread count
        // produces one.
        if (subject != null && from != null) {
          message = Registry.getString(769) + from + ' ' + '"' + subject
              + '"' + '.' + '\n';
          // With 3 unread the count is followed by the string at pluralIndex(3) = 772; with no
          // unread the empty string at 901 is used instead.
          message += (hasUnread ? Registry.getString(770) + unread
              + Registry.getString(pluralIndex(unread)) + "\n" : Registry
              .getString(901));
          message += Registry.getString(768);
          enqueueNamed(current, message);
        } else if (unread > 0) {
          message = Registry.getString(770) + unread
              + Registry.getString(pluralIndex(unread)) + "\n"
              + Registry.getString(768);
          enqueueNamed(current, message);
        }
      }

      // Runs only when a message would have been built. It re-reads flag 90, which at this point
      // equals vibrate.
      if (vibrate && (unread > 0 || subject != null && from != null)) {
        MenuEntry.notifyPanel(current);
        if (Registry.getBool(90))
          Registry.getVector(1135).addElement(current);
      }

    }
  }

  /**
   * 1 and 21 give 771. 2, 3, 4 and 22 give 772. 11 to 14, 0, 5 to 20 and 25 give 773, because a
   * remainder mod 100 between 11 and 19 never takes the first two forms.
   */
  private static final int pluralIndex(final int count) {
    final int lastDigit = count % 10;
    if (lastDigit == 1 && count % 100 != 11)
      return 771;
    else if (lastDigit <= 4 && lastDigit != 0
        && (count % 100 <= 10 || count % 100 >= 20))
      return 772;
    else
      return 773;
  }

  /**
   * With a current page only the two totals are set. Otherwise four rows of two cells (slots 1216
   * to 1223) are filled as well, and the two layout values in slots 3494 and 3501 differ between
   * the cases.
   */
  public static final void showTraffic() {
    final int scope = Registry.getInt(1363);

    int totalP, totalS;

    final ContactListBase top;
    if ((top = Registry.getCurrentPage()) != null) {
      setText(1214, totalP = top.getTraffic(
          scope, 0));
      setText(1213, totalS = top.getTraffic(
          scope, 1));
      Registry.setInt(3494, 8);
      Registry.setInt(3501, 3);
    } else {
      setText(1217, MenuEntry.sumCell(
          0, scope, 0));
      setText(1216, MenuEntry.sumCell(
          0, scope, 1));

      setText(1219, MenuEntry.sumCell(
          1, scope, 0));
      setText(1218, MenuEntry.sumCell(
          1, scope, 1));

      setText(1221, MenuEntry.sumCell(
          2, scope, 0));
      setText(1220, MenuEntry.sumCell(
          2, scope, 1));

      setText(1223, MenuEntry.sumCell(
          3, scope, 0));
      setText(1222, MenuEntry.sumCell(
          3, scope, 1));

      setText(1214, totalP = MenuEntry.sumTotal(scope, 0));
      setText(1213, totalS = MenuEntry.sumTotal(scope, 1));

      Registry.setInt(3494, 5);
      Registry.setInt(3501, 16);
    }

    // Rounding uses slot 114 times 1024. With 10 there, j is 10240 and a total of 15000 leaves
    // 4760, so the total becomes 20480. A value of 0 skips rounding, and with it the modulo by
    // zero.
    long total = totalP + totalS;
    final int j;
    final long k;
    // round up to a whole number of blocks
    if ((j = Registry.getInt(114) << 10) > 0
        && (k = total % j) > 0L)
      total += j - k;

    // The total is multiplied by the rate in slot 113 and divided by 1048576. Total 2097152 at
    // rate 150 gives bp 300, shown as 3, '.', then twoDigits(0).
    final int bp = (int) (total * Registry.getInt(113) / 0x100000);

    final StringBuffer sb = Buffers.acquireStringBuffer();
    sb.append(bp / 100).append('.').append(ArrayUtil.twoDigits(bp % 100));
    sb.append(' ').append(Registry.getString(117));
    Registry.setBuffer(1215, sb);

    // The screen spec is chosen by scope + 599. The text slots are cleared only after
    // buildFromSpec has read them.
    Registry.setInt(3492, scope + 599);
    ScreenStack.pushAndPlace(ScreenStack.buildFromSpec(3492));
    for (int slot = 1213; slot <= 1223; slot++)
      Registry.clearSlot(slot);
  }

  private static final void setText(final int index, final int value) {
    Registry.setObject(index, (Object) ArrayUtil.format(value));
  }

  /**
   * The four flush methods each put the object from one slot (1150 to 1153) on the shared queue as
   * it is, whatever its type.
   */
  public static final void flushStartup() {
    enqueue(Registry.getObject(1150));
  }

  public static final void flushDrafts() {
    enqueue(Registry.getObject(1151));
  }

  public static final void flushUploads() {
    enqueue(Registry.getObject(1152));
  }

  public static final void flushEvents() {
    enqueue(Registry.getObject(1153));
  }

  public static final void enqueueEvent(final int type, final int typeCopy,
      final int versionNo) {
    // Events are four-int arrays starting with 0. The second and third elements come from separate
    // parameters.
    enqueue(new int[] { 0, type, typeCopy, versionNo });
  }

  /**
   * Adds an object to the shared queue.
   * 
   * @param obj
   *          object
   */
  public static final void enqueue(final Object obj) {
    // The lock is the vector itself, so any other code that locks the slot 1149 vector sees each
    // add as a whole. The slot must already hold a vector.
    final Vector vector = Registry.getVector(1149);
    synchronized (vector) {
      vector.addElement(obj);
    }
  }

  /**
   * action needs at least three elements, and only action[2] is read.
   */
  public static final void logFailure(final Object[] action, final int code) {
    // logFailure, logRetry and logStatus differ only in their prefix (332, 333, 331). Each writes
    // action[2], the separator 334 and the numeric code.
    enqueue((Object) Buffers.releaseStringBuffer(Buffers
        .acquireStringBuffer().append(Registry.getString(332)).append(
            action[2]).append(Registry.getString(334)).append(code)));
  }

  public static final void logRetry(final Object[] action, final int code) {
    enqueue((Object) Buffers.releaseStringBuffer(Buffers
        .acquireStringBuffer().append(Registry.getString(333)).append(
            action[2]).append(Registry.getString(334)).append(code)));
  }

  public static final void logStatus(final Object[] action, final int code) {
    enqueue((Object) Buffers.releaseStringBuffer(Buffers
        .acquireStringBuffer().append(Registry.getString(331)).append(
            action[2]).append(Registry.getString(334)).append(code)));
  }

  /**
   * logEvent appends the string at index eventType, while logEventAt appends the separator 334 and
   * the number itself.
   */
  public static final void logEvent(final ContactListBase item,
      final int eventType) {
    enqueue((Object) Buffers.releaseStringBuffer(Buffers
        .acquireStringBuffer().append(Registry.getString(336)).append(item)
        .append(Registry.getString(337)).append(
            Registry.getString(eventType))));
  }

  public static final void logEventAt(final ContactListBase item,
      final int eventType) {
    enqueue((Object) Buffers.releaseStringBuffer(Buffers
        .acquireStringBuffer().append(Registry.getString(336)).append(item)
        .append(Registry.getString(337)).append(Registry.getString(334))
        .append(eventType)));
  }

  private static void enqueueNamed(final ContactListBase item,
      final String name) {
    // The queue can therefore hold strings, int arrays, two-element pairs and whatever the flush
    // slots contain.
    enqueue((Object) new Object[] { item, name });
  }

  /**
   * Shows the list of messages of the current group.
   */
  public static final void reportRecords() {

    final int groupId = Registry.getInt(1366);

    final ContactList account = Registry.getPanel();
    final Roster folder = account.findFolderById(groupId);
    final RecordWriter list = ScreenStack.buildFromSpec(3774);

    list.setTitle(236, folder.describe());

    // Keeps the order of folder.keys and skips keys that have no record.
    Vector items = new Vector();
    for(Enumeration e = folder.keys.elements(); e.hasMoreElements();) {
      final Object id = e.nextElement();
      if(folder.records.containsKey(id))
      items.addElement(folder.records.get(id));
    }
    // Each record is rendered against its folder, in the order collected above.
    for (Enumeration i = items.elements(); i.hasMoreElements();) {
        list.add(((ChatMessage) i.nextElement()).render(folder));
    }
    // An empty list gets no selection and a single placeholder item. Otherwise the selection is
    // restored from slot 1367 and the scroll is clamped to it.
    if (list.size() == 0) {
        list.withoutSelection();
        list.add(Operation.create().setLabel(Registry.getString(648)));
    } else {
        list.selectedIndex = Registry.getInt(1367);
        list.withText(Registry.getString(1226));
        list.clampScroll();
    }
    ScreenStack.pushAndPlace(list.withoutWrap());

  }

  public static final void flushReport() {

    // Each pending item from slot 1240 becomes a table with key 685 holding the item and key 684
    // holding the mode from slot 1378, which dispatchAction sets to 1 or 2. All tables share one
    // boxed mode.
    LruCache.saveState(72, 681);
    final Vector pending = Registry.getVector(1240);
    final Integer mode = AppController.boxInt(Registry.getInt(1378));
    final Vector entries = Buffers.acquireVector();

    final int i = pending.size();
    for (int j = 0; j < i; j++) {
      Hashtable entry = new Hashtable();
      Props.put(entry, 685, Props.unwrap(pending, j));
      Props.put(entry, 684, mode);
      Props.add(entries, entry);
    }

    final Vector args = Buffers.acquireVector();
    Props.add(args, entries);

    // The table list is serialized and encoded, placed after the strings at 716, 683, 1269 and
    // 1063, and stored through queueMessage in slot 1154.
    queueMessage(Props.build(Registry.getString(682), Buffers.acquireStringBuffer().append(
        Registry.getString(716)).append(Registry.getString(683)).append(
        Registry.getString(1269)).append(Registry.getString(1063))
        .append(Props.encode((Object) Props.serialize(args)))));

  }

  public static final void parseRecord(final ProtocolSession session,
      final ByteBuffer r) {

    // Header order: an 8-byte timestamp, a big-endian type, a byte-counted path, one ignored
    // short, then numItems entries that are each a short plus a length-prefixed block.
    final long timestamp = r.readLong();
    final int type = r.readShortHighToLow();
    final String path = r.readByteCountedAscii();
    r.readShortHighToLow();
    final int numItems = r.readShortHighToLow();
    for (int i = 0; i < numItems; i++) {
      r.readShortHighToLow();
      r.skip(r.readShortHighToLow());
    }

    // skip attributes until one of type 2 or 5
    int attrLen;
    // The loop ends only on attribute type 2 or 5, and attrLen keeps the length of that attribute
    // for the type cases.
    while (true) {
      final int attrType = r.readShortHighToLow();
      attrLen = r.readShortHighToLow();
      if (attrType == 2 || attrType == 5)
        break;
      r.skip(attrLen);
    }

    String text;
    switch (type) {
    // Type 1 scans nested entries for type 257. Its first short is an encoding: 2 means UTF-16BE
    // of nextLen - 4 bytes, and any other value is read with readCodedChars.
    case 1: {
      int remainingLength = attrLen;
      text = null;
      while (remainingLength > 0) {
        final int nextType = r.readShortHighToLow();
        final int nextLen = r.readShortHighToLow();
        remainingLength -= 4;
        if (nextType == 257) {
          final int enc = r.readShortHighToLow();
          r.readShortHighToLow();
          if (enc == 2)
            text = r.readUtf16Be(nextLen - 4);
          else
            text = r.readCodedChars(nextLen - 4);
          break;
        }
        r.skip(nextLen);
        remainingLength -= nextLen;
      }
      break;
    }
    // Type 2 reads text only when its first short is 0. The 26 subtracted covers that short plus
    // the 24 skipped bytes, and fields inside entry 10001 are read low byte first.
    case 2: {
      int remainingLength = attrLen;
      text = null;
      if (r.readShortHighToLow() == 0) {
        r.skip(24);
        remainingLength -= 26;
        while (remainingLength > 0) {
          final int innerType = r.readShortHighToLow();
          final int innerLen = r.readShortHighToLow();
          // remainingLength is reduced before the entry is skipped or read, so the loop stays in
          // step with the bytes consumed.
          remainingLength -= innerLen + 4;
          if (innerType != 10001) {
            r.skip(innerLen);
            continue;
          }
          r.readShortLowToHigh();
          r.readShortLowToHigh();
          final int pluginId1 = r.readInt();
          final int pluginId2 = r.readInt();
          final int pluginId3 = r.readInt();
          final int pluginId4 = r.readInt();
          r.readShortLowToHigh();
          r.readInt();
          r.readByteUnsigned();
          r.readShortLowToHigh();
          final int chunkLength = r.readShortLowToHigh();
          r.readShortLowToHigh();
          // chunkLength - 2 bytes are skipped here.
          r.skip(chunkLength - 2);
          // Text is read only when the plugin id (16 bytes) is zero. The first 10001 entry ends
          // the scan either way.
          if ((pluginId1 | pluginId2 | pluginId3 | pluginId4) == 0) {
            r.readShortLowToHigh();
            r.readShortLowToHigh();
            r.readShortLowToHigh();
            text = r.readPrefixedTextNoTerminator();
          }
          break;
        }
      }
      if (text != null && text.length() > 0) {
        // A non-empty type 2 text first sends a reply SNAC 1035 to the session. The reply echoes
        // the timestamp and path and carries session.currentStatus.
        session.send(Codec.snac(session, 1035,
            new ByteBuffer().writeLong(timestamp).writeShort(2).writeByteCountedString(path)
                .writeShort(3).writeShortLowToHigh(27).writeShortLowToHigh(8).writeInt(0).writeInt(0)
                .writeInt(0).writeInt(0).writeShort(0).writeInt(0)
                .writeByte(0).writeShort(0).writeShortLowToHigh(14).writeShort(0)
                .writeInt(0).writeInt(0).writeInt(0).writeShortLowToHigh(26)
                .writeShortLowToHigh(session.currentStatus).writeShortLowToHigh(0).writeShortLowToHigh(0)
                .writeEncodedChar(748)));
      }
      break;
    }
    // Type 4 carries text only for file types 1 and 4. It reads one character fewer than the
    // length prefix, so a prefix of 6 reads 5.
    case 4: {
      r.readInt();
      final int fileType = r.readShortLowToHigh();
      text = fileType != 1 && fileType != 4 ? null : r.readCodedChars(r
          .readShortLowToHigh() - 1);
      break;
    }
    default:
      text = null;
      break;
    }
    // Text is delivered with 0L, not the record's timestamp.
    if (text != null && text.length() > 0) {
      session.receiveMessage(path, 0L, text);
    }

  }

  /**
   * Returns null when slot 1148 is empty; playAlert's try blocks rely on that throwing.
   */
  private static final Player currentPlayer() {
    return (Player) Registry.getObject(1148);
  }

  /**
   * action 48 pops two screens first. With flag 96 on, 652, 653 and 654 record mode 0, 1 or 2 in
   * Constants 54 and return 0 instead of opening an editor. 668 and 669 set the position
   * flushReport sends.
   */
  public static final int dispatchAction(final String target,
      final int action) {
    // Unlike handleCommand, this uses the empty string at 901 as the body and normalizes
    // recipients first. For 653 it adds copies to recipients, in the opposite order, and removes
    // no pane.
    final String key = Registry.getString(1227);
    appendLog(key);
    final int groupId = Registry.getInt(1366);

    final ContactList account = Registry.getPanel();
    final Roster folder = account.findFolderById(groupId);

    final ChatMessage record = folder.getRecord(key);
    final String subject = record.getDisplayText();
    final Vector recipients = record.getRecipients();
    final Vector copies = record.getCopies();
    ArrayUtil.normalizeList(recipients);
    final boolean sendItDirectly = Registry.getBool(96);
    final String replyPrefix = Registry.getString(1065);
    final String forwardPrefix = Registry.getString(1064);
    final String empty = Registry.getString(901);

    // Pops two screens before the label checks, so even a label that matches nothing still leaves
    // two screens fewer.
    if (action == 48) {
      MenuEntry.popScreen();
      MenuEntry.popScreen();
    }

    // When flag 96 is off, the editor result from buildMessage is returned directly.
    if (Registry.getString(652).equals(target)) {
      if (!sendItDirectly)
        return AppController.buildMessage(ImageCache.copyFirst(
            recipients), replyPrefix + subject, empty);
      else
        LruCache.saveState(54, 0);
    } else if (Registry.getString(653).equals(target)) {
      if (!sendItDirectly)
        return AppController.buildMessage(ImageCache.addAllPairs(
            ImageCache.copyPairs(recipients), copies), replyPrefix + subject,
            empty);
      else
        LruCache.saveState(54, 1);
    } else if (Registry.getString(654).equals(target)) {
      if (!sendItDirectly) {

        final Vector noRecipients = Buffers.acquireVector();
        return AppController.buildMessage(noRecipients, forwardPrefix + subject, empty);
      } else
        LruCache.saveState(54, 2);
    } else if (Registry.getString(668).equals(target)) {
      Registry.setInt(1378, 2);
    } else if (Registry.getString(669).equals(target)) {
      Registry.setInt(1378, 1);
    } else if (Registry.getString(658).equals(target)) {
      Registry.setInt(1380, account.getDefaultFolder().id);
    }

    return 0;

  }
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.security.MessageDigest;

/**
 * Another ICQ user for the tests, a bare OSCAR client on the stand-in: it logs in, announces its
 * capabilities (02/04) and status (01/1E), sends SNACs and waits for the SNACs it expects.
 */
final class IcqPeer {
  private Socket socket;
  private DataInputStream in;
  private DataOutputStream out;
  private int seq;

  IcqPeer(String uin, String password, byte[] caps) throws Exception {
    open("127.0.0.1", 5190);
    snac(0x1706, tlv(1, uin.getBytes()));
    byte[] key = await(0x1707);
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    md5.update(key, 2, key.length - 2);
    md5.update(password.getBytes());
    md5.update("AOL Instant Messenger (SM)".getBytes());
    snac(0x1702, cat(tlv(1, uin.getBytes()), tlv(0x25, md5.digest())));
    byte[] reply = await(0x1703);
    String bos = new String(find(reply, 5));
    byte[] cookie = find(reply, 6);
    socket.close();
    open(bos.substring(0, bos.indexOf(':')), Integer.parseInt(bos.substring(bos.indexOf(':') + 1)));
    flap(1, cat(new byte[] {0, 0, 0, 1}, tlv(6, cookie)));
    snac(0x0204, tlv(5, caps));
    snac(0x011E, tlv(6, new byte[4]));
  }

  private void open(String host, int port) throws Exception {
    socket = new Socket(host, port);
    in = new DataInputStream(socket.getInputStream());
    out = new DataOutputStream(socket.getOutputStream());
    read(); // the sign-on FLAP
  }

  void close() throws Exception {
    socket.close();
  }

  private void flap(int channel, byte[] data) throws Exception {
    out.write(cat(new byte[] {42, (byte) channel, 0, (byte) ++seq, (byte) (data.length >> 8), (byte) data.length}, data));
  }

  void snac(int type, byte[] body) throws Exception {
    flap(2, cat(new byte[] {0, (byte) (type >> 8), 0, (byte) type, 0, 0, 0, 0, 0, (byte) seq}, body));
  }

  private byte[] read() throws Exception {
    in.readUnsignedByte();
    in.readUnsignedByte();
    in.readUnsignedShort();
    byte[] data = new byte[in.readUnsignedShort()];
    in.readFully(data);
    return data;
  }

  /** Reads until a SNAC of this type comes; returns its body. */
  byte[] await(int type) throws Exception {
    socket.setSoTimeout((int) Phone.TIMEOUT);
    while (true) {
      byte[] d = read();
      if (d.length >= 10 && ((d[1] & 255) << 8 | d[3] & 255) == type) return java.util.Arrays.copyOfRange(d, 10, d.length);
    }
  }

  static byte[] tlv(int type, byte[] value) {
    return cat(new byte[] {(byte) (type >> 8), (byte) type, (byte) (value.length >> 8), (byte) value.length}, value);
  }

  /** The value of TLV type in a run of TLVs. */
  static byte[] find(byte[] b, int type) {
    for (int i = 0; i + 4 <= b.length; i += 4 + ((b[i + 2] & 255) << 8 | b[i + 3] & 255))
      if (((b[i] & 255) << 8 | b[i + 1] & 255) == type) return java.util.Arrays.copyOfRange(b, i + 4, i + 4 + ((b[i + 2] & 255) << 8 | b[i + 3] & 255));
    return null;
  }

  static byte[] cat(byte[]... parts) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (byte[] p : parts) b.write(p, 0, p.length);
    return b.toByteArray();
  }

  /** A byte-counted uin. */
  static byte[] uin(String uin) {
    return cat(new byte[] {(byte) uin.length()}, uin.getBytes());
  }
}

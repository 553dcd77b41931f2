/*
 * Static helpers for text and binary encoding: CSV line splitting, lenient number and date
 * parsing, fixed date patterns, padding and stripping, hex and GZIP conversions, Java and
 * JavaBeans XML serialization, a DOM table format, and a length-prefixed string list format. The
 * methods share no mutable state except the SimpleDateFormat array, which is reached only through
 * one synchronized method. Most converters catch any failure, pass it to LOG and return null, so
 * callers must check for null rather than catch exceptions. Some families pair up as inverses:
 * compress/decompress, objEncode/objDecode, xmlEncode/xmlDecode, the sqlxmlEncode methods with
 * sqlxmlDecode, and jacEncode/jacDecode.
 */
package frank.lib;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SysFmt {
  /**
   * Prefix for the exception messages that jacDecode builds, so that a message names this class.
   */
  private static final String PRE = SysFmt.class.getName() + ": ";
  private static final Log LOG = new Log(SysFmt.class);

  /**
   * Single shared instance returned by L(); every other member shown is static.
   */
  private static SysFmt ICH = new SysFmt();

  public static SysFmt L() {
    return ICH;
  }

  /**
   * Splits one line with a state machine: IDLE at a field start, LOOKING_SEP inside an unquoted
   * field, QUOTED inside quotes, and QUOTED_QUOTE after the closing quote. Unquoted fields are
   * trimmed and quoted fields are not, and a doubled quote inside quotes gives one quote. Example
   * with sep ',' and quote '"': a,"b""c", gives a, b"c and an empty last field. An empty string
   * gives an empty array, and a field whose quote never closes is dropped.
   */
  public static String[] csvParse(String s, char sep, char quote) {
    ArrayList<String> ret = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    final int IDLE = 0;
    final int LOOKING_SEP = 1;
    final int QUOTED = 2;
    final int QUOTED_QUOTE = 3;
    int s_offs = 0;
    int status = IDLE;
    while (s_offs < s.length()) {
      char ch = s.charAt(s_offs++);
      switch (status) {
        case IDLE:
          if (ch == quote) {
            status = QUOTED;
            sb.setLength(0);
            break;
          }
          // Two separators in a row, or a separator at the start, produce an empty field.
          if (ch == sep) {
            ret.add("");
            break;
          }
          status = LOOKING_SEP;
          sb.setLength(0);
          sb.append(ch);
          break;
        
        case LOOKING_SEP:
          if (ch != sep) {
            sb.append(ch);
            break;
          }
          ret.add(sb.toString().trim());
          status = IDLE;
          break;
        
        case QUOTED:
          if (ch != quote) {
            sb.append(ch);
            break;
          }
          // Peeks one character ahead; a second quote is an escaped quote and is consumed here,
          // and anything else closes the quoted field.
          if (s_offs < s.length()) {
            if (s.charAt(s_offs) == quote) {
              sb.append(ch);
              s_offs++;
              break;
            }
          }
          status = QUOTED_QUOTE;
          break;
        
        case QUOTED_QUOTE:
          // Any characters between a closing quote and the next separator are discarded.
          if (ch != sep) {
            break;
          }
          ret.add(sb.toString());
          status = IDLE;
      }
    }
    // Flushes the field still open at end of input. The QUOTED state has no case here, which is
    // why an unterminated quoted field is lost.
    switch (status) {
      case IDLE:
        if (s_offs > 0) ret.add(""); // the line ends with a separator
        break;
      case LOOKING_SEP:
        ret.add(sb.toString().trim());
        break;
      case QUOTED_QUOTE:
        ret.add(sb.toString());
        break;
    }
    return ret.toArray(new String[0]);
  }

  /**
   * Returns def when parsing fails for any reason, including a null string.
   * Format.parseObject(String) needs only a leading part of s to be parseable.
   */
  public static Object parse(Format f, String s, Object def) {
    try {
      return f.parseObject(s);
    } catch (Exception e) {
      return def;
    }
  }

  /**
   * Any exception, whether null, empty or out of int range, yields def instead of propagating.
   */
  public static int parse(String s, int def) {
    try {
      return Integer.parseInt(s);
    } catch (Exception e) {
      return def;
    }
  }

  public static long parse(String s, long def) {
    try {
      return Long.parseLong(s);
    } catch (Exception e) {
      return def;
    }
  }

  /**
   * A null date is replaced by the current time. The sdf instance is used without locking, so its
   * thread safety is left to the caller.
   */
  public static String format(Date d, SimpleDateFormat sdf) {
    if (d == null) d = new java.util.Date(); 
    return sdf.format(d);
  }

  /**
   * Builds a new SimpleDateFormat on each call, so concurrent callers share no formatter.
   */
  public static String format(Date d, String format) {
    if (d == null) d = new java.util.Date(); 
    return format(d, new SimpleDateFormat(format));
  }

  /**
   * Indexes into SDF; each value must match the position of its pattern in that array.
   */
  public static final int DATEFMT_dd_MM_yyyy = 0;
  public static final int DATEFMT_yyMMddHHmmss = 1;
  public static final int DATEFMT_dd_MM_yy_HH_mm_ss = 2;
  public static final int DATEFMT_dd_MM_yy = 3;
  public static final int DATEFMT_yyyyMMddHHmmss = 4;
  public static final int DATEFMT_yyyyMMdd = 5;

  private static ParsePosition PP = new ParsePosition(0);
  /**
   * Shared formatters, used only through the synchronized format(Date,int). SimpleDateFormat keeps
   * mutable state while formatting, so without that lock concurrent calls could corrupt each
   * other's output.
   */
  private static SimpleDateFormat[] SDF = new SimpleDateFormat[] {
      
      new SimpleDateFormat("dd.MM.yyyy"),
      new SimpleDateFormat("yyMMddHHmmss"),
      new SimpleDateFormat("dd.MM.yy-HH:mm:ss"),
      new SimpleDateFormat("dd.MM.yy"),
      new SimpleDateFormat("yyyyMMddHHmmss"),
      new SimpleDateFormat("yyyyMMdd")
  };

  /**
   * An fmt outside 0..5 throws ArrayIndexOutOfBoundsException.
   */
  public static synchronized String format(Date d, int fmt) {
    if (d == null) d = new java.util.Date(); 
    return format(d, SDF[fmt]);
  }

  public static String format(Date d) {
    if (d == null) d = new java.util.Date(); 
    return format(d, DATEFMT_dd_MM_yyyy);
  }

  public static String formatDate14(Date d) {
    if (d == null) d = new java.util.Date(); 
    return format(d, DATEFMT_yyyyMMddHHmmss);
  }

  public static String formatT(Date d) {
    if (d == null) d = new java.util.Date(); 
    return format(d, DATEFMT_dd_MM_yy_HH_mm_ss);
  }

  public static String formatDate8(Date d) {
    if (d == null) d = new java.util.Date(); 
    return format(d, DATEFMT_yyyyMMdd);
  }

  /**
   * Returns def on a parse error or null input.
   */
  public static Date parse(String s, SimpleDateFormat sdf, Date def) {
    try {
      return sdf.parse(s);
    } catch (Exception e) {
      return def;
    }
  }

  /**
   * Returns the calendar day of date combined with the hour, minute and second of time, both read
   * in the default time zone. The milliseconds come from date, since only three fields are
   * overwritten after setTime(date).
   */
  public static Date dateAddTime(Date date, Date time) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(time);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int min = cal.get(Calendar.MINUTE);
    int sec = cal.get(Calendar.SECOND);
    
    cal.setTime(date);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, min);
    cal.set(Calendar.SECOND, sec);
    return cal.getTime();
  }

  /**
   * Splits a seconds count into hour, minute and second and sets them on today's date. Example:
   * 3725 gives 1 hour, 125 seconds left, then 2 minutes and 5 seconds, so 01:02:05. The current
   * milliseconds stay, and values of 24 hours or more roll into later days because Calendar is
   * lenient by default.
   */
  public static Date sec2time(int secs) {
    int hour = secs / 3600;
    secs = secs - hour * 3600;
    int min = secs / 60;
    secs = secs - min * 60;
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, min);
    cal.set(Calendar.SECOND, secs);
    return cal.getTime();
  }

  /**
   * Inverse of sec2time: it ignores the date and milliseconds and returns seconds since midnight
   * in the default time zone, for example 01:02:05 gives 3725.
   */
  public static int time2sec(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int min = cal.get(Calendar.MINUTE);
    int seconds = cal.get(Calendar.SECOND);
    return seconds + min * 60 + hour * 3600;
  }

  /**
   * Returns the index of the first character of s that does not occur in chars, or -1 if every
   * character does (including when s is empty).
   */
  public static int noIndexOf(String s, String chars) {
    for (int i = 0; i < s.length(); i++) {
      if (chars.indexOf(s.charAt(i)) < 0) return i;
    }
    return -1;
  }

  /**
   * Searches ii[start..end) for one byte. A negative or over-long bound gives -1, and start >= end
   * gives -1 through the empty loop.
   */
  public static int indexOf(byte[] ii, int start, int end, byte subj) {
      if (start < 0) return -1;
      if (end < 0) return -1;
      if (start > ii.length) return -1;
      if (end > ii.length) return -1;

      for (int i = start; i < end; i++) {
        if (ii[i] == subj) return i;
      }
      return -1;
  }

  /**
   * Finds the first position in ii[iiOffs..iiLimit) where subj[subjOffs..subjLimit) occurs. It
   * jumps to each occurrence of the first pattern byte and compares from there. Example: ii
   * {1,2,3,2,3,4} and subj {2,3,4}: the try at 1 fails on the third byte, and the try at 3
   * matches, so 3 is returned.
   */
  public static int indexOf(byte[] ii, int iiOffs, int iiLimit, byte[] subj, int subjOffs, int subjLimit) {
    while (iiOffs < iiLimit) {
      int i = indexOf(ii, iiOffs, iiLimit, subj[subjOffs]); 
      if (i < 0) return i;
      // Advances past the candidate before comparing, so a failed match resumes one byte later.
      iiOffs = i + 1;
      // Stops once fewer bytes remain than the pattern's length. This also keeps ii[j++] below
      // iiLimit in the compare loop.
      if ( (iiLimit - i) < (subjLimit - subjOffs) ) return -1;
      int j = i;
      int match = 1;
      for (int k = subjOffs; k < subjLimit; k++) {
        if (subj[k] != ii[j++]) {
          match = 0;
          break;
        }
      }
      if (match == 1) return i;
    }
    return -1;
  }

  public static int countOf(char what, String where) {
    int ret = 0;
    for (int i = 0; i < where.length(); i++) {
      if (where.charAt(i) == what) ret++;
    }
    return ret;
  }

  /**
   * Left-pads the trimmed s with filler to exactly width characters, cutting from the left when it
   * is longer. Example: fill('0', " 42", 5) builds "0000042" and keeps the last five, "00042";
   * with "1234567" it returns "34567".
   */
  public static String fill(char filler, String s, int width) {
    char[] filc = new char[width];
    for (int i = 0; i < width; i++) filc[i] = filler;
    String fil = new String(filc);
    fil = fil + s.trim();
    return fil.substring(fil.length() - width, fil.length());
  }

  /**
   * Right-pads the trimmed s to width, cutting from the right: fill("ab", '.', 4) gives "ab..",
   * and "abcdef" gives "abcd".
   */
  public static String fill(String s, char filler, int width) {
      char[] filc = new char[width];
      for (int i = 0; i < width; i++) filc[i] = filler;
      String fil = new String(filc);
      fil = s.trim() + fil;
      return fil.substring(0, width);
    }

  public static byte[] compress(byte[] bb) {
    return compress(bb, 0, bb.length);
  }

  /**
   * bbLimit is handed to write as a byte count starting at bbOffs. Closing the GZIP stream before
   * toByteArray is required, because close writes the trailer that decompress needs.
   */
  public static byte[] compress(byte[] bb, int bbOffs, int bbLimit) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      OutputStream os = new GZIPOutputStream(baos);
      os.write(bb, bbOffs, bbLimit);
      os.close();
      return baos.toByteArray();
    } catch (Exception e) {
      LOG.ex(e);
      return null;
    }
  }

  public static byte[] decompress(byte[] bb) {
    return decompress(bb, 0, bb.length);
  }

  /**
   * bbLimit is a byte count from bbOffs, as in compress. Returns null, after logging, on corrupt
   * or non-GZIP input.
   */
  public static byte[] decompress(byte[] bb, int bbOffs, int bbLimit) {
    try (ByteArrayInputStream bais = new ByteArrayInputStream(bb, bbOffs, bbLimit);
         InputStream is = new GZIPInputStream(bais)) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] tmpBuffer = new byte[4000];
      while (true) {
        int l = is.read(tmpBuffer);
        // read returns -1 at end of stream, which ends the copy loop.
        if (l < 1) break;
        baos.write(tmpBuffer, 0, l);
      }
      return baos.toByteArray();
    } catch (Exception e) {
      LOG.ex(e);
      return null;
    }
  }

  /**
   * Sorts an even-length key, value, key, value array by key in place, keeping each value next to
   * its key. Keys must be mutually Comparable and distinct, since each pair goes to the slot
   * binarySearch finds for its key. Example: {"b",2,"a",1} becomes {"a",1,"b",2}.
   */
  public static void sortForKeys(Object... kv) {
    Object[] keys = new Object[kv.length / 2];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = kv[i * 2];
    }
    Arrays.sort(keys);
    Object[] tmp = new Object[kv.length];
    for (int i = 0; i < kv.length; i+=2) {
      int idx = Arrays.binarySearch(keys, kv[i]);
      // A key's rank in the sorted keys, doubled, is the index of that pair in the result.
      idx = idx * 2;
      tmp[idx] = kv[i];
      tmp[idx + 1] = kv[i + 1];
    }
    System.arraycopy(tmp, 0, kv, 0, kv.length);
  }

  /**
   * Removes only leading occurrences of stripChar; if all characters match the result is empty.
   */
  public static String strip(char stripChar, String s) {
    int start = 0;
    for (; start < s.length(); start++) {
      if (s.charAt(start) != stripChar) break;
    }
    if (start > 0) s = s.substring(start);
    return s;
  }

  /**
   * Removes only trailing occurrences of stripChar.
   */
  public static String strip(String s, char stripChar) {
    int end = s.length() - 1;
    for (; end >= 0; end--) {
      if (s.charAt(end) != stripChar) break;
    }
    if (end != s.length() - 1) s = s.substring(0, end + 1);
    return s;
  }

  /**
   * Removes leading characters found in stripChars, then trailing characters found in stripChars2;
   * the two sets may differ.
   */
  public static String strip(String stripChars, String s, String stripChars2) {
    int start = 0;
    for (; start < s.length(); start++) {
      if (stripChars.indexOf(s.charAt(start)) < 0) break;
    }
    if (start > 0) s = s.substring(start);
    int end = s.length() - 1;
    for (; end >= 0; end--) {
      if (stripChars2.indexOf(s.charAt(end)) < 0) break;
    }
    if (end != s.length() - 1) s = s.substring(0, end + 1);
    return s;
  }

  public static String toHexString(int[] p) {
    return toHexString(p, 0, p.length);
  }

  /**
   * For each of limit values from offs, appends a space, then the low byte in hex, a dot, and the
   * value shifted right by 8. Example: 0x1234 gives " 34.12"; digits are lowercase and unpadded.
   */
  public static String toHexString(int[] p, int offs, int limit) {
    StringBuilder r = new StringBuilder();
    for (int i = 0; i < limit; i++) {
      r.append(" ");
      r.append(Integer.toHexString(p[i + offs] & 0xFF));
      r.append(".");
      r.append(Integer.toHexString(p[i + offs] >> 8));
    }
    return r.toString();
  }

  /**
   * Writes len values from bb[start] as lowercase hex, each exactly intLen digits, with sep
   * between them unless sep is 0. Short values get up to three leading zeros and long ones keep
   * their last intLen digits. Example: intLen 4 and 0x1F gives "001f". A length gap over three,
   * such as a negative int's eight digits with intLen 2, makes it log and return null.
   */
  public static String int2hex(int intLen, char sep, int[] bb, int start, int len) {
    try {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < len; i++) {
        if ( (i > 0) && (sep != 0)) sb.append(sep);
        String h = Integer.toHexString(bb[i + start]);
        switch (h.length() - intLen) {
          case -3: sb.append("000").append(h); break;
          case -2: sb.append("00").append(h); break;
          case -1: sb.append("0").append(h); break;
          case 0: sb.append(h); break;
          case 3:
          case 2:
          case 1: sb.append(h.substring(h.length() - intLen)); break;
          default: throw new IllegalArgumentException();
        } 
      } 
      return sb.toString();
    } catch (Exception e) {
      LOG.ex(e);
      return null;
    }
  }

  /**
   * Parses the substring pb[offs..offs+len) as hex. With sep 0 it reads fixed chunks of intLen
   * digits and ignores a shorter tail: "0a1b2" with intLen 2 gives {10, 27}. Otherwise it splits
   * on the literal sep. Malformed hex is logged and gives null.
   */
  public static int[] hex2int(int intLen, char sep, String pb, int offs, int len) {
    try {
      if ( (offs != 0) || (len != pb.length())) pb = pb.substring(offs, offs + len);
      if (pb.length() == 0) return new int[0];
      int[] hh = null;
      if (sep == 0) {
        if (intLen < 1) throw new IllegalArgumentException();
        hh = new int[pb.length() / intLen];
        int pos = 0;
        int pos2 = 0;
        while (pos2 != hh.length) {
          hh[pos2++] = Integer.parseInt(pb.substring(pos, pos + intLen), 16);
          pos += intLen;
        } 
      } else {
        // Pattern.quote makes a separator such as '.' or '|' match literally instead of as a
        // regex.
        String[] h = pb.split(Pattern.quote(new String(new char[] { sep })));
        hh = new int[h.length];
        for (int i = 0; i < hh.length; i++)
          hh[i] = Integer.parseInt(h[i], 16);
      } 
      return hh;
    } catch (Exception e) {
      LOG.ex(e);
      return null;
    } 
  }

  /**
   * bb2ii first maps bytes to 0..255, so each value has at most two hex digits and int2hex never
   * reaches its error case here.
   */
  public static String byte2hex(char sep, byte[] bb, int offs, int len) {
    return int2hex(2, sep, bb2ii(bb, offs, len), 0, len);
  }

  /**
   * Values above 0xFF keep only their low eight bits through ii2bb.
   */
  public static byte[] hex2byte(char sep, String pb, int offs, int len) {
    int[] ii = hex2int(2, sep, pb, offs, len);
    if (ii == null) return null;
    return ii2bb(ii, 0, ii.length);
  }

  public static int[] bb2ii(byte[] bb, int offs, int len) {
    int[] ret = new int[len];
    for (int i = 0; i < len; i++) ret[i] = bb[i + offs] & 0xff;
    return ret;
  }

  /**
   * The byte cast keeps the low eight bits, so 0x1FF becomes -1 and 0x80 becomes -128.
   */
  public static byte[] ii2bb(int[] ii, int offs, int len) {
    byte[] ret = new byte[len];
    for (int i = 0; i < len; i++) ret[i] = (byte) ii[i + offs];
    return ret;
  }

  /**
   * Writes two bytes per char, 0x30 OR the high nibble and then 0x30 OR the low nibble, so 10..15
   * come out as ':' to '?' instead of letters. Example: 'A' (0x41) writes '4' then '1'. For chars
   * above 0xFF the shifted value exceeds a nibble, and write(int) keeps only the low eight bits.
   */
  public static void toPdaHEX(OutputStream os, CharSequence cs) throws IOException {
    int cl = cs.length();
    for (int i = 0; i < cl; i++) {
      char c = cs.charAt(i);
      os.write(0x0030 | c >> 4);
      os.write(0x0030 | c & 0x0F);
    }
  }

  /**
   * Parses an even-length hex string into bytes, treating a single digit as if it had a leading
   * zero. Other odd lengths give null, and an empty string gives an empty array.
   */
  public static byte[] hexString(String hex){
    if (hex.length()==1) hex = "0"+hex;
    if ((hex.length()&1)==1) return null;
    hex = hex.toUpperCase();
    final int pplen = hex.length();
    byte[] a = new byte[pplen /2];

    int pos = 0;
    int k = 0;
    while (pos < pplen-1) {
      int h = hex.charAt(pos++);
      int l = hex.charAt(pos++);

      // After upper-casing, 'A'..'F' (65..70) minus 7 become 58..63, whose low nibbles are 10..15.
      // Example: "1F" gives 0x10 | 15 = 0x1F.
      if (h>57) h -= 7;
      if (l>57) l -= 7;

      a[k++] = (byte) (( (h << 4) & 0xF0) | (l & 0x0F));
    }
    return a;
  }

  public static String hexString(byte[] bb, int offset, int limit) {
    return hexString(bb, offset, limit, null);
  }

  /**
   * Uppercase, two-digit hex of limit bytes from offset, with separator between bytes. The
   * separator is written before every byte and the first copy is skipped when the String is built:
   * {0x0A,0xF3} with ":" builds ":0A:F3" and returns "0A:F3". Separator bytes and the result use
   * the platform default charset.
   */
  public static String hexString(byte[] bb, int offset, int limit, String separator) {
    if (limit < 1) return "";
    byte[] sep = separator == null ? new byte[0] : separator.getBytes();
    byte[] hex = new byte[limit*2 + limit*sep.length];
    int pos = offset;
    int phex = 0;
    boolean useseparator = sep.length > 0;
    for (;limit-->0;) {
      if (useseparator) {
        for (int i = 0; i < sep.length; i++) hex[phex++] = sep[i];
      }
      byte b = bb[pos++];
      int ch = 0x30 | ( (b >> 4) & 0xF);
      // Nibbles 10..15 give 0x3A..0x3F, and adding 7 moves them to 'A'..'F'.
      if (ch > 0x39) ch += 7;
      hex[phex++] = (byte) ch;
      ch = 0x30 | (b & 0xF);
      if (ch > 0x39) ch += 7;
      hex[phex++] = (byte) ch;
    }
    return new String(hex, sep.length, hex.length - sep.length);
  }

  public static String hexString(byte[] bb) {
    return hexString(bb, 0, bb.length);
  }

  public static boolean toHEX(Appendable b, byte[] bb, String sep) {
    return toHEX(b, bb, 0, bb.length, sep);
  }

  /**
   * Unlike hexString, digits are lowercase and unpadded: {0x05,0xAB} with "-" gives "5-ab".
   * Returns false if the Appendable throws IOException.
   */
  public static boolean toHEX(Appendable b, byte[] ii, int start, int len, String sep) {
    try {
      for (int i = start; i < start + len; i++) {
        b.append(Integer.toHexString((ii[i] & 0xFF)));
        if (i != start + len - 1) b.append(sep);
      }
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Standard Java serialization of o, so o and everything it references must be Serializable, or
   * null is returned after logging.
   */
  public static byte[] objEncode(Object o) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeUnshared(o);
      oos.close();
      return baos.toByteArray();
    } catch (Exception e) {
      LOG.ex(e);
      return null;
    }
  }

  /**
   * objClass only sets the static return type; the cast is unchecked, so a mismatched type fails
   * later where the caller uses the result. A null array returns null.
   */
  public static <T> T objDecode(byte[] b, Class<T> objClass) {
    if (b == null) return null;
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(b);
      ObjectInputStream ois = new ObjectInputStream(bais);
      return (T) ois.readUnshared();
    } catch (Exception e) {
      LOG.ex(e);
      return null;
    }
  }

  /**
   * Adds a child element named propsName under e and stores each map entry as an attribute of it,
   * with Dates as epoch milliseconds and other values through toString. A companion "classes"
   * element records each value's class name, or NULL for a null value, and is attached only when
   * storeClasses is true. Keys must be legal XML attribute names, since DOM rejects others.
   */
  public static Element xmlEncodeMap(Map<String,Object> props, String propsName, Element e, boolean storeClasses) {
    Document doc = e.getOwnerDocument();
    Element object = doc.createElement(propsName);
    e.appendChild(object);
    Element classes = doc.createElement("classes");
    if (storeClasses) object.appendChild(classes);
    for (Map.Entry<String,Object> en : props.entrySet()) {
      String key = en.getKey();
      Object val = en.getValue();
      if (val == null) {
        object.setAttribute(key, "");
        classes.setAttribute(key, "NULL");
        continue;
      }
      classes.setAttribute(key, val.getClass().getName());
      if (val instanceof java.util.Date) {
        object.setAttribute(key,""+((java.util.Date)val).getTime());
      } else {
        object.setAttribute(key,val.toString());
      }
    }
    return object;
  }
  
  /**
   * Uses JavaBeans XML persistence, so object is written through its public properties rather than
   * Java serialization.
   */
  public static byte[] xmlEncode(Object object) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    XMLEncoder xmlEncoder = new XMLEncoder(baos);
    xmlEncoder.writeObject(object);
    xmlEncoder.close();
    return baos.toByteArray();
  }
  
  /**
   * Converts with the platform default charset; xmlDecodeFromString uses the same default to go
   * back.
   */
  public static String xmlEncodeToString(Object object) {
    return new String(xmlEncode(object));
  }
  
  public static Object xmlDecode(byte[] objectData) {
    return xmlDecode(objectData,0,objectData.length);
  }

  /**
   * Reads only the first object in the stream; any failure is logged and gives null.
   */
  public static Object xmlDecode(byte[] objectData, int offset, int len) {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(objectData, offset, len);
      XMLDecoder xmlDecoder = new XMLDecoder( bais );
      Object ret = xmlDecoder.readObject();
      xmlDecoder.close();
      return ret; 
    } catch (Exception e) {
      LOG.ex(e);
      return null;
    } 
  }
  
  public static Object xmlDecodeFromString(String object) {
    return xmlDecode(object.getBytes());
  }
  
  /**
   * Pairs names[i] with vals[i], skipping null values; a repeated name keeps the later value. vals
   * must be at least as long as names.
   */
  public static Map<String,Object> toMap(String[] names, Object[] vals) {
    HashMap<String,Object> map = new HashMap<String,Object>();
    for (int i = 0; i < names.length; i++) {
      if (vals[i] != null) map.put(names[i],vals[i]);
    }
    return map;
  }

  /**
   * Writes the header of a table document: an sqlxml element holding column-names (cn) and
   * column-classes (cl) lists in the same order, plus an empty data element. The data element is
   * returned so rows can be added with sqlxmlEncodeData. columnClasses must hold class names that
   * sqlxmlDecode can load, and be at least as long as columnNames.
   */
  public static Element sqlxmlEncodeHeader(Element root, String[] columnNames, String[] columnClasses) {
    if (root == null) return null;
    Document doc = root.getOwnerDocument();
    Element sqlxml = doc.createElement("sqlxml");
    root.appendChild(sqlxml);
    Element columnNamesE = doc.createElement("column-names");
    Element columnClassesE = doc.createElement("column-classes");
    sqlxml.appendChild(columnNamesE);
    sqlxml.appendChild(columnClassesE);
    for (int i = 0; i < columnNames.length; i++) {
      Element cn = doc.createElement("cn");
      cn.setTextContent(columnNames[i]);
      columnNamesE.appendChild(cn);
      Element cl = doc.createElement("cl");
      cl.setTextContent(columnClasses[i]);
      columnClassesE.appendChild(cl);
    }
    Element data = doc.createElement("data");
    sqlxml.appendChild(data);
    return data;
  }

  /**
   * Appends one r element with a c child per value, in column order.
   */
  public static void sqlxmlEncodeData(Element data, Object[] objects) {
    if (data == null) return;
    Document doc = data.getOwnerDocument();
    Element row = doc.createElement("r");
    data.appendChild(row);
    for (int i = 0; i < objects.length; i++) {
      Element d = doc.createElement("c");
      row.appendChild(d);
      sqlxmlEncodeObject(d, objects[i]);
    }
  }
  
  /**
   * A null value is marked by the attribute NULL="true" instead of text, and a Date is stored as
   * epoch milliseconds so decoding can call a long constructor.
   */
  public static void sqlxmlEncodeObject(Element element, Object object) {
    if (element == null) return;
    if (object == null) {
      element.setAttribute("NULL", "true");
      return;
    }
    if (object instanceof Date) {
      element.setTextContent(""+((Date)object).getTime());
      return;
    }
    element.setTextContent(object.toString());
  }
  
  /**
   * Rebuilds a table written by the sqlxmlEncode methods: element 0 of the result is the column
   * names as a String[], and each later element is one row as Object[]. Cells are rebuilt from the
   * recorded class names, through a long constructor for Date types and a String constructor for
   * the rest, such as Integer or String. The child lists must hold only elements, with no
   * whitespace text nodes, and any failure is logged and gives null.
   */
  public static List<Object[]> sqlxmlDecode(Node node) {
    try {
      ArrayList<Object[]> ret = new ArrayList<Object[]>();
      // getElementsByTagName searches all descendants, so the first sqlxml element in the document
      // is used.
      if (node instanceof Document) node = ((Document)node).getElementsByTagName("sqlxml").item(0);
      Element sqlxml = (Element) node;
      Element columnNamesE = (Element) sqlxml.getElementsByTagName("column-names").item(0);
      Element columnClassesE = (Element) sqlxml.getElementsByTagName("column-classes").item(0);
      Element dataE = (Element) sqlxml.getElementsByTagName("data").item(0);
      NodeList nl = columnNamesE.getChildNodes();
      String[] columnNames = new String[nl.getLength()];
      for (int i = 0; i < columnNames.length; i++) columnNames[i] = nl.item(i).getFirstChild().getNodeValue();
      ret.add(columnNames);

      nl = columnClassesE.getChildNodes();
      Class[] columnClasses = new Class[nl.getLength()];
      for (int i = 0; i < columnClasses.length; i++) columnClasses[i] = Class.forName(nl.item(i).getFirstChild().getNodeValue());
      nl = dataE.getChildNodes();
      for (int rowNr = 0; rowNr < nl.getLength(); rowNr++) {
        NodeList l = nl.item(rowNr).getChildNodes();
        Object[] row = new Object[l.getLength()];
        for (int i = 0; i < row.length; i++) {
          Element c = (Element) l.item(i);
          if ("true".equals(c.getAttribute("NULL"))) {
            row[i] = null;
            continue;
          }
          String value = c.getTextContent();
          // Cell i is decoded with the class of column i, so a row must not have more cells than
          // there are column classes.
          if (Date.class.isAssignableFrom(columnClasses[i])) {
            Constructor<?> nwo = columnClasses[i].getConstructor(long.class);
            row[i] = nwo.newInstance(new Long(value));
            continue;
          }
          Constructor<?> nwo = columnClasses[i].getConstructor(String.class);
          row[i] = nwo.newInstance(value);
        } 
        ret.add(row);
      } 
      return ret;
    } catch (Exception e) {
      LOG.ex(e);
      return null;
    } 
  }

  /**
   * Encodes strings as "JAC:" total ":" then, per item, its length plus one, ":", the item and
   * ":", then a closing ":". Each count includes the item's trailing colon, so items may contain
   * colons. Example: ("ab","c") builds "3:ab:2:c:" of length 9 and returns "JAC:10:3:ab:2:c::".
   */
  public static String jacEncode(String... data) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < data.length; i++) {
      sb.append(data[i].length() + 1);
      sb.append(':');
      sb.append(data[i]);
      sb.append(':');
    }
    String s = sb.toString();
    return "JAC:" + (s.length() + 1) + ":" + s + ":";
  }
  
  /**
   * Checks the prefix and the total count, then walks the length-prefixed items until one
   * character, the closing colon, remains. Example: "JAC:10:3:ab:2:c::" becomes "10:3:ab:2:c::",
   * whose length 13 equals 2 + 10 + 1, and gives "ab" and "c". Any mismatch throws
   * IllegalArgumentException, and a non-numeric count throws NumberFormatException.
   */
  public static String[] jacDecode(String data) {
    if (!data.startsWith("JAC:")) throw new IllegalArgumentException(PRE+"format error ('JAC:' missing: cmd="+data+"<");
    data = data.substring(4);
    int i = 0;
    i = data.indexOf(":");
    if (i < 0) throw new IllegalArgumentException(PRE+"format error-0: cmd="+data+"<");
    int tlen = new Integer(data.substring(0, i));
    if (data.length() != i + tlen + 1) throw new IllegalArgumentException(PRE+"format error-1: i=" + i +" sl="+ data.length()+" tlen="+tlen+" cmd="+data+"<");
    if (data.charAt(i + tlen) != ':') throw new IllegalArgumentException(PRE+"format error-2: i=" + i +" sl="+ data.length()+" tlen="+tlen+" cmd="+data+"<");
    int ab = i + 1;
    ArrayList<String> ret = new ArrayList<String>();
    while (true) {
      i = data.indexOf(":", ab);
      if (i < 0) throw new IllegalArgumentException(PRE+"format error-3: ab="+ab+" cmd="+data+"<");
      int l = new Integer(data.substring(ab, i));
      if (i + l + 1 >= data.length()) throw new IllegalArgumentException(PRE+"format error-4: i=" + i + " l="+l+" tlen="+tlen+" cmd="+data+"<");
      if (data.charAt(i + l) != ':') throw new IllegalArgumentException(PRE+"format error-5: i=" + i +" sl="+ data.length()+" l="+l+" cmd="+data+"<");
      // Each count includes the item's trailing colon, so the item ends one character before i +
      // l.
      ret.add( data.substring(i+1, i+l) );
      ab = i + l + 1;
      if (ab == data.length() - 1) break;
    }
    return ret.toArray(new String[0]);
  }

  /**
   * Returns null on any error, first handing the exception to exl or, if exl is null, to LOG.
   */
  public static String[] jacDecode(String cmd, SysExceptionListener exl) {
    try {
      return jacDecode(cmd);
    } catch (Exception e) {
      if (exl != null) exl.exceptionReceived(e, SysFmt.class);
      else LOG.log(e);
    }
    return null;
  }
  
  /**
   * Returns the entries after the first entry equal to name, for example "-f" in
   * {"a","-f","x","y"} gives {"x","y"}. Returns an empty array if name is last, and null if it is
   * absent or either argument is null.
   */
  public static String[] seek(String name, String... params) {
    if (name == null) return null;
    if (params == null) return null;
    for (int i = 0; i < params.length; i++) {
      if (name.equals(params[i])) {
        String[] ret = new String[params.length - i - 1];
        System.arraycopy(params, i + 1, ret, 0, ret.length);
        return ret;
      }
    }
    return null;
  }

  /**
   * Returns the suffix starting at the first entry whose trimmed value differs from skip. Returns
   * null if every entry matches.
   */
  public static String[] skip(String skip, String... params) {
    if (skip == null) return null;
    if (params == null) return null;
    for (int i = 0; i < params.length; i++) {
      if (!skip.equals(params[i].trim())) {
        String[] ret = new String[params.length - i];
        System.arraycopy(params, i, ret, 0, ret.length);
        return ret;
      }
    }
    return null;
  }

  /**
   * Follows the keys in what in order through the params, then returns the first non-blank value
   * after the last one. Example: {"-db","-user","","bob"} with what {"-db","-user"} narrows to
   * {"","bob"} and returns "bob". A missing key turns ret into null, which the following seek and
   * skip calls pass through as null.
   */
  public static String seek(String[] params, String... what) {
    if (params == null) return null;
    if (what == null) return null;
    String[] ret = params;
    for (int i = 0; i < what.length; i++) {
      ret = seek(what[i], ret);
    }
    String[] ret2 = skip("", ret);
    if (ret2 == null) return null;
    if (ret2.length < 1) return null;
    return ret2[0];
  }

  /**
   * Returns a new DecimalFormat on each call whose parse results are Integers: "12.7" parses as
   * 12.7 and comes back as 12. Values beyond int range are narrowed by intValue.
   */
  public static DecimalFormat newIntFormat() {
    return new DecimalFormat("0") {
      @Override
      public Number parse(String s, ParsePosition p) {
        Number n = super.parse(s, p);
        return n == null ? null : Integer.valueOf(n.intValue());
      }
    };
  }
}

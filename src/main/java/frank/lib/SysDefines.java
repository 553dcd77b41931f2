/*
 * Shared constants: a version string, global name types, environment keys, MIME types, XML element
 * names, a default mail server address and A4 paper size in millimetres. Every field in an
 * interface is implicitly public, static and final, so classes read them by qualified name or by
 * implementing SysDefines.
 */
package frank.lib;

import java.io.Closeable;

public interface SysDefines
  {
  public final static String SYSDEF_VERSION="2.05";
  //
  // globale namen
  //
  public final static String GLNRN_TYP_LSNR="LSNR";
  public final static String GLNRN_TYP_RGNR="RGNR";
  //
  // umgebungsdefines
  //
  String ENV_USERINFO="frank.mod.logon";
  String ENV_UID="UID";
  String ENV_USER="USER";
  String ENV_MDNT="MDNT";
  String ENV_HOME="HOME";
  /**
   * A Class value rather than a string, holding Closeable.
   */
  Class EEOF=Closeable.class;
  String ENV_ENV = "ENV";
  String ENV_II = "II";
  String ENV_OO = "OO";
  String ENV_EE = "EE";
  String ENV_AA = "AA";
  String ENV_AA0 = "AA0";
  String ENV_SOC = "SOC";
  String ENV_CONTAINER = "CONTAINER";
  String ENV_ROOT = "ROOT";
  String ENV_RV = "RV";
  //
  // mimes
  //
  String MIME_BINARY = "application/octet-stream";
  /**
   * Same string as MIME_TEXT_XML, so comparing a MIME type cannot tell the two apart.
   */
  String MIME_XML_JS_OBJECT = "text/xml";
  String MIME_TEXT_XML = "text/xml";
  String MIME_APPL_XML = "application/xml";
  String MIME_XML_JAVA_OBJECT = "application/java-xml-object";
  String MIME_JAVA_STREAM_OBJECT = "application/java-stream-object"; // java
  String MIME_JAVA_STREAM_OBJECTS = "application/java-stream-objects"; // java
  String MIME_OK_ERR = "ack/ok-err";
  String MIME_POI = "application/excel"; // excel
  String MIME_JAR = "application/x-java-archive"; // jar
  String MIME_JNLP = "application/x-java-jnlp-file"; // jnlp
  //
  // some xml experimentals
  //
  String TMPSRC = "TMPSRC";
  String DOM_CMD = "CMD";
  String DOM_ARG = "ARG";
  String DOM_ERR = "ERR";
  String DOM_OK = "OK";
  String TMPNRI = "*tmp";
  //
  // some defaults 
  //
  String MAIL_DFLT_SERVER="127.0.0.1";
  //
  // some short stuff
  //
  public static int DINA4_MM_W = 210;
  public static int DINA4_MM_H = 297;
    
  }

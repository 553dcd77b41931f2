/*
 * Builds and reads DOM documents used as command and result messages: the root element's name is
 * the command, its attributes are arguments read back with typed defaults, and the attributes
 * ERRNO, CAUSE and FROM carry the result and the sender. Documents are turned into bytes,
 * optionally gzipped, and parsed back from bytes by running an identity Transformer. DOC and E0
 * are the shared state that every instance method works on. openArray or openList must run before
 * addRow, addItem or setClasses, because they set ARRAY_E0, ARRAY_CNCN and ARRAY_IDX. XArray is a
 * second table builder that stores row values as attributes instead of child elements.
 */
package frank.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Xml100Lib{
	static final Class SCL=Xml100Lib.class;
	static final Log SLOG=new Log(SCL);
	public final Log LOG=new Log(this);

	public Document DOC = null;
	public Element E0 = null;

	// Tools for document building
	public Element ARRAY_E0 = null;
	public String[] ARRAY_CNCN = null;
	public int ARRAY_IDX = 0;



	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Contructors
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	public Xml100Lib(){
		// Gives a root element named "doc" with no attributes and no FROM.
		_create(newDocument("doc"),null);
	}

	public Xml100Lib(String e0,String ... argv){
		reset(e0,null,argv);
	}

	public Xml100Lib(Document doc){
		_create(doc,null);
	}

	public Xml100Lib(Document doc,Class ifrom){
		_create(doc,ifrom);
	}

	/**
	 * E0 starts as the root element; from(null) leaves FROM unset.
	 */
	private void _create(Document doc,Class ifrom){
		DOC=doc;
		E0 = DOC.getDocumentElement();
		from(ifrom);
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Reset and factory methods
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	public Xml100Lib reset(String e0,Class ifrom,String ... argv){
		_create(newDocument(e0,argv),ifrom);
		return this;
	}

	/**
	 * E0 may be any element here, not only the root, so later arg, erg and openArray calls act on
	 * that element.
	 */
	public Xml100Lib reset(Element e0){
		E0=e0;
		DOC=e0.getOwnerDocument();
		return this;
	}

	public static Document newDocument(String htag,String ... args){
		try{
			Document res = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element rel = res.createElement(htag);
			// Attributes come in name/value pairs, and a trailing odd name is dropped: with three
			// args the loop runs only for i=0, because at i=2 the test 2<2 fails.
			for(int i=0;i<args.length-1;i+=2){
				rel.setAttribute(args[i],args[i+1]);
			}
			res.appendChild(rel);
			return res;
		}catch(Exception ee){
			SLOG.ex(ee);
		}
		// Callers get null after any parser setup failure has been logged.
		return null;
	}



	/**
	 * cn gives the root's attribute pairs, and each entry of cols becomes one ctag child holding
	 * that text; ("r",{"a","1"},"c","x","y") builds <r a="1"><c>x</c><c>y</c></r>.
	 */
	public static Document newDocument (String htag,String[] cn,String ctag,String ... cols){
		Document res = newDocument(htag,cn);
		for(int i=0;i<cols.length;i++){
			Element nel= (Element) res.getDocumentElement().appendChild(res.createElement(ctag) );
			nel.setTextContent(cols[i]);
		}
		return res;
	}


	/**
	 * Parse a byte array in xml format and return new Document
	 * @param input
	 * @param ioff
	 * @param ilen
	 */
	public static Document newDocument(byte[] input,int ioff,int ilen){
		try {
			// Parses by copying the byte range through an identity transform into an empty
			// DOMResult.
			StreamSource sx= new StreamSource(new ByteArrayInputStream(input,ioff,ilen));
			DOMResult dr=new DOMResult();
			TransformerFactory ft = TransformerFactory.newInstance();
			// no external DTDs or entities are fetched while parsing
			ft.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD,"");
			Transformer tr = ft.newTransformer();
			tr.transform(sx,dr);
			Node nres=dr.getNode();
			return nres instanceof Document ? (Document) nres : nres.getOwnerDocument();
		} catch (Exception cfg) {
			SLOG.ex(cfg);
		}
		return null;
	}


	public static Document newDocument(byte[] xdata){
		return xdata==null ? null : newDocument(xdata,0,xdata.length);	}


	public static Document newDocumentUTF8(String xdata){
		return newDocument(xdata.getBytes(IoLib.UTF8()));
	}


	/**
	 * Gets the Document from the Xml100 object in byte form, using UTF8 encoding
	 * @param hdoc
	 */
	public static byte[] toByteArray (Node hdoc){
		return toByteArray(hdoc,false);
	}
	/**
	 * Gets the Document from the Xml100 object in byte form, using UTF8 encoding
	 * @param hdoc
	 */
	public static byte[] toByteArray (Node hdoc,boolean fgzip){
		try {

			ByteArrayOutputStream rr = new ByteArrayOutputStream();
			// GZIPOutputStream writes its trailer only on close, so bos.close() must run before
			// rr.toByteArray(); closing the plain ByteArrayOutputStream has no effect.
			OutputStream bos = fgzip ? new GZIPOutputStream(rr) : rr;
			StreamResult sr = new StreamResult(bos);
			DOMSource ds = new DOMSource(hdoc);
			TransformerFactory tf=TransformerFactory.newInstance();
			Transformer ft = tf.newTransformer();
			ft.transform(ds,sr);
			bos.close();
			return rr.toByteArray();
		}catch(Exception ee){
			SLOG.ex(ee);
			return null;
		}

	}




	public static String toString(Node hdoc){
		// A null node gives the literal text "<null>" rather than an exception.
		return hdoc == null ? "<null>" : new String(toByteArray(hdoc), IoLib.UTF8());
	}


	public String toString(){
		return toString(DOC);
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Attributes
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	public static String getCmd(Document xdoc){
		return xdoc.getDocumentElement().getNodeName();
	}
	public String getCmd(){
		return getCmd(DOC);
	}


	/**
	 * Flattens the attributes into alternating name and value entries, so two attributes give an
	 * array of length 4; returns null for nodes that have no attribute map, such as text nodes.
	 */
	public static String[] args(Node hdoc){
		NamedNodeMap hm = hdoc.getAttributes();
		if(hm==null) return null;
		String[] ares = new String[hm.getLength()*2];
		for(int i=0;i<hm.getLength();i++){
			Node hn=hm.item(i);
			ares[i*2]=hn.getNodeName();
			ares[i*2+1]=hn.getNodeValue();
		}
		return ares;
	}

	public String arg (String iname,String defval){
		return getAttr(E0,iname,defval);
	}
	public int arg (String iname,int defval){
		return getAttr(E0, iname, defval);
	}
	public long arg (String iname,long defval){
		return getAttr(E0, iname, defval);
	}

	public boolean arg (String iname,boolean defval){
		return getAttr(E0, iname, defval);
	}


	/**
	 * getAttributeNode tells a missing attribute, which returns defval, apart from one that is
	 * present but empty, which returns "".
	 */
	public static String getAttr (Element el,String iname,String defval){
		Attr aa = el.getAttributeNode(iname);
		if (aa==null) return defval;
		return aa.getValue();
	}

	public static int getAttr (Element el,String iname,int defval){
		Attr aa = el.getAttributeNode(iname);
		if (aa==null) return defval;
		// The text goes to SysFmt.parse together with defval as its fallback.
		return SysFmt.parse(aa.getValue(),defval);
	}

	public static long getAttr (Element el,String iname,long defval){
		Attr aa = el.getAttributeNode(iname);
		if (aa==null) return defval;
		return SysFmt.parse(aa.getValue(),defval);
	}

	public static boolean getAttr (Element el,String iname,boolean defval){
		Attr aa = el.getAttributeNode(iname);
		if (aa==null) return defval;
		// Only the exact lowercase words count, so "TRUE" or "1" yields defval.
		if ("true".equals(aa.getValue())) return true;
		if ("false".equals(aa.getValue())) return false;
		return defval;
	}





	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Extended services
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Fill in the FROM result attribute of this doc
	 * @param ifrom
	 */
	public Xml100Lib from(Object ifrom){
		// A String is stored as is, a Class by its name, and any other object by its class name;
		// null leaves FROM unchanged.
		if(ifrom!=null){
			String fname=null;
			if(ifrom instanceof String) fname=(String) ifrom;
			if(ifrom instanceof Class) fname=((Class)ifrom).getName();
			if(fname==null) fname= ifrom.getClass().getName();
			E0.setAttribute("FROM",fname);
		}
		return this;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Result setting
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	public void ok (){
		erg(0,null);
	}

	/**
	 * A null cause removes any CAUSE from an earlier call, so ok() leaves ERRNO="0" with no CAUSE.
	 */
	public void erg (int ierrno, String icause){
		E0.setAttribute("ERRNO",""+ierrno);
		if(icause==null) E0.removeAttribute("CAUSE");
		else E0.setAttribute("CAUSE", icause);
	}




	/**
	 * Create an element given the owner document.
	 * @param doc
	 * @param tag
	 * @param attrs
	 */
	public static Element newElement(Document doc, String tag, String ... attrs){
		Element ele = doc.createElement(tag);
		for(int i=0;i<attrs.length-1;i+=2){
			ele.setAttribute(attrs[i], attrs[i + 1]);
		}
		return ele;
	}

	public Element createElement(String tag, String ... attrs){
		return newElement(DOC,tag,attrs);
	}

	public void openArray(String tag,String ... cn){
		openArray(tag,cn,(Class[])null);
	}

	/**
	 * Appends <tag><array .../></tag> under E0, and the array element maps each column name to a
	 * type name; openArray("res",new String[]{"id","name"},null) gives <res><array id="Object"
	 * name="Object"/></res>. When ct is given it needs at least cn.length entries.
	 */
	public void openArray(String tag,String[] cn,Class[] ct){
		Element ele = (Element) E0.appendChild(DOC.createElement(tag));
		Element dmm = (Element) ele.appendChild(DOC.createElement("array"));
		for(int i=0;i<cn.length;i++){
			dmm.setAttribute(cn[i],(ct==null ? Object.class.getSimpleName() : ct[i].getSimpleName()));
		}
		ARRAY_E0=dmm;
		ARRAY_CNCN=cn;
		ARRAY_IDX=0;
	}

	/**
	 * Replaces the column type names with the runtime classes of a sample record, which needs one
	 * non-null value per column. It works only after openArray, because openList sets ARRAY_CNCN
	 * to null.
	 */
	public void setClasses(Object ... rec){
		for(int i=0;i<ARRAY_CNCN.length;i++){
			ARRAY_E0.setAttribute(ARRAY_CNCN[i],rec[i].getClass().getSimpleName());
		}
	}

	/**
	 * Appends a <d> row whose IDX counts up from 0, with one child per value named after its
	 * column; rec must not be longer than the column list.
	 */
	public void addRow(Object ... rec){
		Element dnew = (Element) ( ARRAY_E0.appendChild( DOC.createElement("d") ) );
		dnew.setAttribute("IDX",""+(ARRAY_IDX++));
		for(int i=0;i<rec.length;i++){
			dnew.appendChild(DOC.createElement(ARRAY_CNCN[i])).setTextContent(toString(rec[i]));
		}
	}



	////////////////////////////////////////////////////////
	// Item lists
	////////////////////////////////////////////////////////

	public void openList(String tag,Class item){
		Element ele = (Element) E0.appendChild(DOC.createElement(tag));
		Element dmm = (Element) ele.appendChild(DOC.createElement("list"));
		dmm.setAttribute("item",item.getSimpleName());
		ARRAY_E0=dmm;
		ARRAY_CNCN=null;
		ARRAY_IDX=0;
	}

	public void addItem(Object objval){
			Element dnew = (Element) ( ARRAY_E0.appendChild( DOC.createElement("d") ) );
			dnew.setAttribute("IDX",""+(ARRAY_IDX++));
			dnew.setTextContent(toString(objval));

	}






	////////////////////////////////////////////////////////
	// Object to String converters and string to object
	////////////////////////////////////////////////////////

	public static String toString(Object objval){
		// null becomes the text "<null>", byte arrays are written through SysFmt.hexString, and
		// all other objects use their own toString.
		if(objval==null) return "<null>";
		if(objval instanceof byte[]) return SysFmt.hexString((byte[]) objval);
		return objval.toString();
	}

	/**
	 * tval gives both the target type and the fallback. fromString("42",0) calls the
	 * Integer(String) constructor and returns 42, and a parse failure is logged and returns tval.
	 * Byte arrays go through SysFmt.hexString, and a null result there also returns tval.
	 */
	public static <T> T fromString(String txt,T tval){
		try{
			if(tval.getClass()==byte[].class){
				byte[] bb=SysFmt.hexString(txt);
				return bb==null ? tval : (T) bb;
			}
			return (T) ( (tval.getClass()).getConstructor(String.class).newInstance(txt) );
		}catch(Exception ee){
			SLOG.ex(ee);
			return tval;
		}
	}


	/**
	 * Applies a filter to all nodes (recursive)
	 * @param md
	 * @param ndf
	 */
	public static void listAll(Node md,DocNodeFilter ndf){
		// Depth-first and pre-order: each child is passed to the filter before its own children,
		// and md itself is never passed. An exception at any depth ends the whole walk after it is
		// logged.
		try{
			NodeList nl=md.getChildNodes();
			for(int i=0;i<nl.getLength();i++){
				Node nd=nl.item(i);
				ndf.doNode(nd);
				listAll(nd,ndf);
			}
		}catch(Exception ex){
			SLOG.ex(ex);
		}
	}


	public void listAll(DocNodeFilter ndf){
		listAll(E0,ndf);
	}




	// ************************************************************************************************
	// Tools / Utils
	// ************************************************************************************************

	public XArray openXArray(String tag,String ... cn){
		return openXArray(E0,tag,cn);
	}

	/**
	 * rel must belong to DOC, because the new element is created through createElement on DOC.
	 */
	public XArray openXArray(Element rel,String tag,String ... cn){
		Element rr=createElement(tag);
		rel.appendChild(rr);
		return new XArray(rr,cn);
	}


	/**
	 * Writes a <cn> header listing each column with JTYP="String", followed by one <d> per row
	 * that holds the values as attributes named after the columns.
	 */
	public static class XArray{
		Element E0=null;
		Document DOC=null;
		String[] CNCN=null;
		public XArray(Element iarray,String ... cn){
			E0=iarray;
			iarray.setAttribute("XTYP","Array");
			DOC=E0.getOwnerDocument();
			CNCN=cn;
			Element rc = DOC.createElement("cn");
			iarray.appendChild(rc);
			for(int i=0;i<cn.length;i++){
				Element rcn=DOC.createElement(cn[i]);
				rcn.setAttribute("JTYP","String");
				rc.appendChild(rcn);
			}
		}

		public XArray add(Object ... rec){
			// A null record or one with the wrong number of values is skipped without notice, and
			// this is still returned for chaining.
			if(rec==null || rec.length!=CNCN.length) return this;
			Element dnew = DOC.createElement("d");
			E0.appendChild(dnew);
			for(int i=0;i<rec.length;i++){
				dnew.setAttribute(CNCN[i],Xml100Lib.toString(rec[i]));
			}
			return this;
		}

		public XArray setClasses(Object ... rec){
			return this;
		}

	}
}

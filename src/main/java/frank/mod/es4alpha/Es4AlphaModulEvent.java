package frank.mod.es4alpha;

import frank.lib.SysFmt;
import frank.lib.Xml100Lib;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract class Es4AlphaModulEvent implements Runnable, Es4AlphaDefines
{
 Object SRC=null;
 Object L=null;
 Document DOC=null;
 Element E1=null;

 Es4AlphaModulEvent(Object src, Object l, Element Eresponse)
   { SRC=src; L=l;
     E1=Eresponse; DOC=E1.getOwnerDocument();
   }

 public Object getSource()
   { return SRC;
   }


 public String getName()
   { return E1.getAttribute("name");
   }


 public String toString()
   { return "Es4AlphaModulEvent.SRC="+SRC+" DOC="+Xml100Lib.toString(DOC)+"";
   }


 public String getEventType()
   { Element E0=DOC.getDocumentElement();
     return E0.getAttribute("type");
   }


 /**
  * Returns 8 when the errno attribute is absent.
  */
 public int errno(String cmd)
   { return result(cmd,"errno",8);
   }

 public String cause(String cmd)
   { return result(cmd,"cause",null);
   }


 public int result(String cmd, String key, int def)
   { String p1=result(cmd,key,null);
     if (p1==null)
       return def;
     return SysFmt.parse(p1,def);
   }

 /**
  * Returns def when the command's element has no trailing result element or lacks the key. Throws
  * if no element has a matching cmdtok.
  */
 public String result(String cmd, String key, String def)
   { String value=def;
     Element E2=resele(E1,cmd);
     if (E2!=null)
      { Attr attribute=E2.getAttributeNode(key);
	if (attribute!=null)
	  value=attribute.getValue();
      }
     return value;
   }

 /**
  * Only the very last child counts. A result followed by any other node, even text, is not found.
  */
 private Element resele(Element Esearch, String cmd)
   { Element hit=null;
     Element E1=tokele(Esearch, cmd);
     if (E1==null)
       throw new IllegalArgumentException("command="+cmd+" missing");
     Node Nlast=E1.getLastChild();
     if (Nlast instanceof Element)
      { Element El=(Element)Nlast;
        if (El.getNodeName().equals("result"))
	 { hit=El;
	 }
      }
     return hit;
   }

 /**
  * Depth-first, checking Esearch itself before its children. The first match wins.
  */
 private Element tokele(Element Esearch, String cmd)
   { NamedNodeMap M0=Esearch.getAttributes();
     Node N0=M0.getNamedItem("cmdtok");
     if (N0!=null && N0 instanceof Attr)
      { Attr A=(Attr)N0;
        String tok=A.getValue();
	if (tok.equals(cmd))
	  return Esearch;
      }
     NodeList Nchilds=Esearch.getChildNodes();
     for (int i=0; i<Nchilds.getLength(); i++)
      { Node N=Nchilds.item(i);
        if (N instanceof Element)
	 { Esearch=tokele( (Element)N, cmd);
	   if (Esearch!=null)
	     return Esearch;
	 }
      }
     return null;
   }
}

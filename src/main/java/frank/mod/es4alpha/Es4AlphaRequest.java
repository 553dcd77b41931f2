/*
 * Holds one DOM document per request and its element E1, which receives command elements, plus a
 * pending token written once as cmdtok.
 */
package frank.mod.es4alpha;

import frank.lib.Xml100Lib;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract class Es4AlphaRequest
{
 protected Document DOC=Xml100Lib.newDocument("dest");
 protected Element E1=null;

 /**
  * Set by _cid_ and cleared by add after one use; a second _cid_ before any command replaces the
  * first.
  */
 protected String NEXT_NAME=null;

 protected Es4AlphaRequest(String tag, String name)
   { E1=Xml100Lib.newElement(DOC, tag);
     DOC.getDocumentElement().appendChild(E1);
     if (name!=null)
       E1.setAttribute("name", name);
   }

 protected void _cid_(String nexttok)
   { NEXT_NAME=nexttok;
   }

 protected void _cmd_(String node, String... s)
   { add(E1,node,s);
   }

 protected Element add(Element Eroot, String node, String... s)
   { Element E2=Xml100Lib.newElement( DOC, node, s);
     Eroot.appendChild(E2);
     if (NEXT_NAME!=null)
      { E2.setAttribute("cmdtok",NEXT_NAME);
        NEXT_NAME=null;
      }
     return E2;
   }


  public String toString()
    { return Xml100Lib.toString(DOC);
    }
}

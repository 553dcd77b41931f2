/*
 * Builds an XML request whose ofr-request element collects chained commands, each method appending
 * one command element and returning this; cid tags the next appended command, and toString
 * serializes the whole document.
 */
package frank.mod.es4alpha;

import frank.lib.Xml100Lib;

import org.w3c.dom.Element;

public final class Es4AlphaOfrRequest extends Es4AlphaRequest
{
 public Es4AlphaOfrRequest()
   { super("ofr-request",null);
     addRequestData();
   }

 public Es4AlphaOfrRequest(String name)
   { super("ofr-request", name);
     addRequestData();
   }

 private void addRequestData()
   { Element edata=Xml100Lib.newElement(DOC,"do-reqdata");

     Element Emain=DOC.getDocumentElement();
     // Placing do-reqdata before E1 makes it precede the command element under the document
     // element.
     Emain.insertBefore(edata, E1);
     Emain.setAttribute("type", "ofr-data");
   }


 public Es4AlphaOfrRequest cid(String cid)
   { _cid_(cid);
     return this;
   }


 public Es4AlphaOfrRequest waitcard()
   { return waitcard(false);
   }

 public Es4AlphaOfrRequest waitcard(boolean token)
   { String[] attr={"wakeup",token+""};
     _cmd_("do-waitcard",attr);
     return this;
   }

 public Es4AlphaOfrRequest halt()
   { _cmd_("do-halt");
     return this;
   }

 public Es4AlphaOfrRequest power(boolean on)
   { String[] attr={"power",on?"on":"off"};
     _cmd_("do-power",attr);
     return this;
   }


 public Es4AlphaOfrRequest trace(int level)
   { String[] attr={"trace",level+""};
     _cmd_("set-context",attr);
     return this;
   }

 public Es4AlphaOfrRequest reloadKeys()
   { String[] attr={"reload","keys"};
     _cmd_("set-context",attr);
     return this;
   }

}

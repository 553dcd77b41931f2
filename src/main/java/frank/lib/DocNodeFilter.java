/*
 * Callback interface that receives one DOM node per call.
 */
package frank.lib;

import org.w3c.dom.Node;

public interface DocNodeFilter
  {public void doNode (Node node);
  }

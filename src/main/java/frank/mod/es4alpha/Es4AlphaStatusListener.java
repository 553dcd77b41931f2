/*
 * Callback for status changes; Es4AlphaStatusEvent.run passes itself to statusChanged.
 */
package frank.mod.es4alpha;

public interface Es4AlphaStatusListener {

    public void statusChanged(Es4AlphaStatusEvent event);
    
}

/*
 * Pairs a source and its online flag with one listener; as a Runnable it can be queued on any
 * thread, and running it calls the listener.
 */
package frank.mod.es4alpha;

public class Es4AlphaStatusEvent implements Runnable {
    private Object source=null;
    private boolean online=false;
    private Es4AlphaStatusListener listener=null;
    
    public Es4AlphaStatusEvent(Object src, boolean online0, Es4AlphaStatusListener listener0){
        source=src; online=online0; listener=listener0;
    }

    public Object getSource(){ return source; }
    
    public boolean isOnline(){ return online; }
    public String toString(){ return "Es4AlphaStatusEvent.SRC="+source+" ST="+online; }
    
    /**
     * A null listener fails only here, not in the constructor.
     */
    public void run(){ listener.statusChanged(this); }
    
}

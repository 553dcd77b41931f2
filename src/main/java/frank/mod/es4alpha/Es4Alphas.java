/*
 * Moves notification and command work off the caller's thread. Listener events go either to the
 * Swing event thread or to one shared single-thread executor, which keeps their order. A separate
 * queue thread runs the Runnables given to cmd one at a time, logs any RuntimeException and
 * continues, and ends only when interrupted. checkThread exits the JVM with status 99 when it is
 * called from any other thread.
 */
package frank.mod.es4alpha;

import frank.lib.Log;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;

public final class Es4Alphas{
    private static final Class OWNER=Es4Alphas.class;
    private static final Log LOG=new Log(OWNER);
    private static final ExecutorService EXECUTOR=Executors.newSingleThreadExecutor();
    private static final BlockingQueue<Runnable> QUEUE=new LinkedBlockingQueue<>();
    /**
     * Declared after QUEUE, so the queue exists before the thread that takes from it starts.
     */
    private static final Thread THREAD=startQueueThread();

    private static final Thread startQueueThread(){
        Thread thread=new Thread(OWNER.getSimpleName()){ public void run(){ doQueue(); } };
        thread.start();
        return thread;
    }

    private static void doQueue(){
        try{ while(true)try{ QUEUE.take().run(); } catch(RuntimeException ex){ LOG.ex(ex); } } catch(InterruptedException ex){ LOG.ex(ex); }
    }

    static void cmd(Runnable run){ QUEUE.offer(run); }
    static void checkThread(){ if(Thread.currentThread()!=THREAD)System.exit(99); }

    static void submit(Runnable task, boolean swing){
        if(swing)SwingUtilities.invokeLater(task); else EXECUTOR.execute(task);
    }
    
    static void sayState(boolean ST, Object who, Es4AlphaStatusListener listener, boolean swing){
        Es4AlphaStatusEvent event=new Es4AlphaStatusEvent(who, ST, listener);
        submit(event, swing);
    }
    
    /**
     * Each entry's Boolean value selects Swing or the executor for that listener.
     */
    static void sayState(boolean ST, Object who, Map.Entry<Es4AlphaStatusListener, Boolean>... listeners){
        for(int n=0; n<listeners.length; ++n)sayState(ST, who, listeners[n].getKey(), listeners[n].getValue());
    }
    
}

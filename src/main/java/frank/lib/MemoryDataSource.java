/*
 * Keeps bytes in a growable array and exposes them as a DataSource. OutStream appends through
 * writeNext, growing the array by BLKSIZE up to MAXBB. Each InStream reads the first BBIDX bytes
 * from its own position. getOutputStream resets the length to zero, so asking for a writer
 * discards the earlier content. MIME defaults to the class name.
 */
package frank.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class  MemoryDataSource implements DataSource
  {
  final public static int DEFAULT_MAX_BUFFER_SIZE = 100000;
  protected final static int BLKSIZE = 1000;
  protected byte[] BB = new byte[BLKSIZE];
  protected int BBIDX = 0;
  /**
   * A value of zero or below disables the limit.
   */
  protected int MAXBB = DEFAULT_MAX_BUFFER_SIZE;
  protected String MIME= (getClass()).getName();
  
  
  public MemoryDataSource ()
    {
    }  
  public MemoryDataSource (byte[] data)
    {
    // The array is cloned, and the length equals its size, so the first append has to grow it. If
    // it already holds MAXBB bytes or more, appends throw until the buffer is reset.
    this.BB=data.clone();
    this.BBIDX = data.length;
    }
  public MemoryDataSource (String mime,byte[] data)
    {
    if (mime != null) this.MIME=mime;
    this.BB=data.clone();
    this.BBIDX = data.length;
    }  
  public MemoryDataSource (String mime)
    {
    if (mime != null) this.MIME=mime;
    } 
  public MemoryDataSource(String mime,int maxSize)
    {
    if (mime != null) this.MIME=mime;
    this.MAXBB = maxSize;
    }
  public void setMime (String mime)
    {
    if (mime != null) this.MIME=mime;
    }
  /**
   * Only the length is reset, and the array keeps its capacity.
   */
  public void clear()
    {
    this.setIDX(0);
    }
  public String toString (java.nio.charset.Charset charset)
    {
    return(new String(BB,0,BBIDX,charset));
    }
  public byte[] toByteArray ()
    {
    byte[] neu = new byte[BBIDX];
    System.arraycopy(BB,0,neu,0,neu.length);
    return(neu);
    }

  @Override public String getContentType() { return(MIME); }
  @Override public InputStream getInputStream() { return( new InStream());}
  @Override public String getName ()
    { return((getClass()).getSimpleName()); }
  @Override public OutputStream getOutputStream() { this.setIDX(0); return(new OutStream());}
  @Override public String toString() { return(new String(BB,0,BBIDX));}
  public int size () { return(BBIDX); }
  public long  getContentLength()
    {
    return(BBIDX);
    }
  
  // intern methods
  private void setIDX (int idx) { BBIDX=idx;}
  private int readNext (int idx)
    {
    if (idx >= this.BBIDX) return(-1);
    return (((int) BB[idx])&0xff);
    }
  /**
   * With MAXBB 1500 the array grows 1000 to 2000, and the write at index 1500 throws. With the
   * default limit, the array stops at 100000 and the next byte throws because the length has
   * reached MAXBB.
   */
  private void writeNext (int b) throws IOException
    {
    if (BBIDX < BB.length)
      {if (MAXBB > 0 && BBIDX >= MAXBB)
        throw new java.io.IOException ("buffer limit reached ("+MAXBB+")");
      BB[BBIDX++] = (byte) b;
      }
    else if (MAXBB >0 && BB.length >= MAXBB)
      throw new java.io.IOException ("buffer limit reached ("+MAXBB+")");
    else
      {//block erweitern
      byte[] neu = new byte[BB.length+BLKSIZE];
      System.arraycopy(BB,0,neu,0,BB.length);
      BB=neu;
      writeNext(b);
      }
    }
  // sub classes
  public class InStream extends InputStream
    {private int IDX = 0;
    
    @Override public int available()
      { if (IDX < 0) return (0);
      return (BBIDX-IDX);}
    /**
     * Once the end is reached IDX becomes -1, so this stream returns -1 and available() returns 0
     * from then on, even if more bytes are written later.
     */
    @Override public int read()
      {if (IDX < 0) return(IDX);
      int xx = readNext(IDX);
      if (xx <0) IDX=xx;
      else IDX++;
      return(xx);}

    @Override public void close ()
      throws IOException
      {
      super.close();
      }
    }// intstream
  public class OutStream extends OutputStream
    {
    @Override public void write (int b)
      throws IOException
      { writeNext(b);}
    }
  }

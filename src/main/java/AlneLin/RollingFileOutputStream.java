/*
 * Writes bytes to a file and, when maxBytes is positive, closes it and opens the next file each
 * time maxBytes bytes have been written. The next file's name comes from the path with its first
 * run of '?' replaced by the zero-padded roll index; with maxBytes zero or less everything goes to
 * the single given path. The constructor opens the first file, and the write methods call openFile
 * again on rollover, which resets bytesWritten and advances fileIndex.
 */
package AlneLin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class RollingFileOutputStream extends OutputStream
{
  FileOutputStream out = null;
  private boolean overwrite = false;
  private String path  = "";
  private long maxBytes = 0;
  private long bytesWritten = 0;
  /**
   * Next index to place in the path; it advances only when the path contains a '?', so without one
   * the same name is reopened on every rollover.
   */
  private int fileIndex = 0;
   
  public RollingFileOutputStream(String path, long maxBytes, boolean overwrite) throws FileException
  {
    this.maxBytes=maxBytes;
    this.path=path;
    this.overwrite=overwrite;
    openFile(path);
  }
  
  private void openFile(String path) throws FileException
  {
    try
    {
      // The previous file is closed before the next opens, and a close failure becomes a
      // FileException.
      if ( out != null )
        out.close();
    }
    catch (IOException ex)
    {
      throw new FileException(304, "Error closing file \"" + path + "\".");
    }

    
    bytesWritten = 0;
    
    // we need to perform transforms on the path when maxBytes is specified
    if ( maxBytes > 0 )
    {
      int count = 0;
      // The first run of '?' is replaced. For example, "log???.txt" with index 7 becomes
      // "log007.txt". An index longer than the run is not truncated.
      int position = path.indexOf("?");
      if ( position >= 0 )
      {
        for ( int i=position ; i < path.length() ; i++ )
        {
          
          if ( path.charAt(i) == '?' )
            count++;
          else
            break;
        }
        
        // pad the file index with zeros to the number of '?' characters
        String index;
        for ( index ="" + fileIndex ; count > index.length() ; index = "0" + index ) {}
        path = path.substring(0, position) + index + path.substring(position + count);
        fileIndex++;
      }
    }
        
    boolean fileExists = new File(path).exists();
    
    // Checked for every file opened, rolled files included.
    if ( !overwrite && fileExists )
      throw new FileException(8, "File \"" + path + "\" exists and Overwrite is set to false.");
    
    try
    {
      out = new FileOutputStream(path);
    }
    catch (IOException ex)
    {
      throw new FileException(3, "Cannot create file \"" + path + "\".");
    }
  }

  @Override
  public void write(byte[] b) throws IOException
  {
    write(b, 0, b.length);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
      if (b == null)
      {
        throw new NullPointerException();
      }
      else if ((off < 0) || (off > b.length) || (len < 0) ||
                 ((off + len) > b.length) || ((off + len) < 0))
      {
        throw new IndexOutOfBoundsException();
      }
      else if (len == 0)
      {
        return;
      }
      
      while ( len > 0 )
      {
        // Caps each chunk at the room left in the current file; with maxBytes 100, 90 bytes
        // written and len 25, ten bytes go out, the file rolls, and the other 15 go to the next
        // file.
        int size = len;
        if ( maxBytes > 0 )
          size = (int)Math.min(len, maxBytes-bytesWritten);
        
        out.write(b, off, size);
        off += size;
        len -=size;
        bytesWritten += size;
        // The roll happens as soon as a file fills, so the next file is opened even if no further
        // bytes arrive.
        if ( maxBytes > 0 && bytesWritten >= maxBytes )
          openFile(path);
      }
 }

 @Override
 public void flush() throws IOException
  {
    out.flush();
  }
  
  @Override
  public void close() throws IOException
  {
    out.close();
  }
  
  @Override
  public void write(int b) throws FileException
  {
    // we need to rollover here if necessary
    if ( maxBytes > 0 && bytesWritten >= maxBytes )
      openFile(path);
    
    try
    {
      out.write(b);
    }
    catch (IOException ex)
    {
      throw new FileException(3, "Cannot create file \"" + path + "\".");
    }
    
    bytesWritten++;
  }
  
  /**
   * Returns the index the next rolled file would use, which equals the number of '?' substitutions
   * made so far.
   */
  public int getFileIndex()
  {
    return fileIndex;
  }
}

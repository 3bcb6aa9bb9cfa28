package AlneLin;

/**
 * This is a concrete implementation of the DataHolder interface.
 */
public class BinaryDataHolder implements DataHolder
{
   /** Underlying engine */
   private DataEngine engine = null;

   /** Listener to notify of data events */
   private DataListener listener = null;

   /**
    * Creates a new holder without a listener.
    */
   public BinaryDataHolder()
   {
      // No listener means the notify methods do nothing.
      this(null);
   }

   /**
    * Creates a new holder and assigns the given listener.
    *
    * @param listener  {@link DataListener} The listener to notify of data events.
    */
   public BinaryDataHolder(DataListener listener)
   {
      this.listener = listener;

      try
      {
         engine = new DataEngine(this, this);
         // initializing is true only while the defaults below are applied.
         engine.initializing = true;
         engine.setInitialState(false);
         engine.setPosition(0);
         engine.setMimeType("");
         engine.setLimit(0);
         engine.setCount(0);
      }
      catch (ApiException ex)
      {
         // ignored
      }

      // The flag is cleared even when one of the setters above threw and was ignored.
      engine.initializing = false;
   }

   /**
    * Sets the specified listener.
    *
    * @param listener {@link DataListener} A listener to notify of data events.
    */
   public void setListener(DataListener listener)
   {
      // Passing null stops all further notifications.
      this.listener = listener;
   }

   /**
    * Get the enabled status.
    */
   public boolean isEnabled()
   {
      return engine.isEnabled();
   }

   public void setEnabled(boolean flag)
   {
      // Engine setters throw the checked ApiException. Like the other methods here, this rethrows
      // it as the unchecked ApiRuntimeException.
      try
      {
         engine.setEnabled(flag);
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * Get the ready status.
    */
   public boolean isReady()
   {
      return engine.isReady();
   }

   public void setReady(boolean flag)
   {
      try
      {
         engine.setReady(flag);
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * Sets the bytes of this holder.
    *
    * @param bytes byte[] value for this class
    */
   public void setBytes(byte[] bytes)
   {
      try
      {
         // The array is cloned, so later changes by the caller do not reach the stored bytes; null
         // is passed on unchanged.
         engine.setBytes(bytes != null ? bytes.clone() : null);
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * Sets the contents of this holder with the specified bytes.
    *
    * @param buf Byte array of the new contents
    * @param off Offset from where to begin the contents
    * @param len Length of bytes to read for the new contents
    */
   public void setBytesRange(byte[] buf, int off, int len)
   {
      try
      {
         // Only len bytes starting at off are stored.
         engine.setBytes(java.util.Arrays.copyOfRange(buf, off, off + len));
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * Sets the contents of this holder with the specified string.
    *
    * @param text  String value of the contents
    */
   public void setText(String text)
   {
      try
      {
         // getBytes uses the platform default charset, so the stored bytes can differ between
         // platforms. A null string throws NullPointerException.
         engine.setBytes(text.getBytes());
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * Get the closed status.
    */
   public boolean isClosed()
   {
      return engine.isClosed();
   }

   public void setClosed(boolean flag)
   {
      try
      {
         engine.setClosed(flag);
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * Returns the contents of this holder as a String.
    */
   public String getText()
   {
      return engine.getText();
   }

   /**
    * Sets the name of this data holder.
    */
   public void setName(String name)
   {
      try
      {
         engine.setName(name);
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * The following method returns the length.
    */
   public int getLength()
   {
      return engine.getLength();
   }

   /**
    * The following method sets the position.
    * @param position int value of the position
    */
   public void setPosition(int position)
   {
      try
      {
         engine.setPosition(position);
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * The following method returns the MIME type.
    */
   public String getMimeType()
   {
      return engine.getMimeType();
   }

   public void setMimeType(String mimeType)
   {
      try
      {
         engine.setMimeType(mimeType);
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * The following method returns the limit.
    */
   public int getLimit()
   {
      return engine.getLimit();
   }

   public void setLimit(int limit)
   {
      try
      {
         engine.setLimit(limit);
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * The following method returns the count.
    */
   public int getCount()
   {
      return engine.getCount();
   }

   public void setCount(int count)
   {
      try
      {
         engine.setCount(count);
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * The following method returns a String representation of the given property.
    */
   public String getProperty(String name)
   {
      try
      {
         return engine.getProperty(name);
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * The following method passes the flush operation to the engine.
    */
   public void flush()
   {
      try
      {
         engine.flush();
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * The following method writes the given bytes to the engine.
    */
   public void writeBytes(byte[] buffer)
   {
      try
      {
         engine.writeBytes(buffer);
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * The following method closes the engine, if there is one.
    */
   public void close()
   {
      try
      {
         // close tolerates a null engine, while the other methods call the engine directly.
         if (engine != null)
         {
            engine.close();
         }
      }
      catch (ApiException ex)
      {
         throw new ApiRuntimeException(ex);
      }
   }

   /**
    * Passes data to the listener, if there is one.
    */
   public void notifyData(byte[] buffer, String contentName, int contentType)
   {
      // Without a listener, data is dropped.
      if (listener != null)
      {
         listener.onData(buffer, contentName, contentType);
      }
   }

   /**
    * The following method passes the call to the listener,
    * if there is one.
    */
   public void notifyEvent(int eventType, String additionalInfo)
   {
      if (listener != null)
      {
         listener.onEvent(eventType, additionalInfo);
      }
   }

   /**
    * The following method passes the call to the listener,
    * if there is one.
    */
   public void notifyEnd()
   {
      if (listener != null)
      {
         listener.onEnd();
      }
   }
}

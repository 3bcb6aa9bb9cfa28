package AlneLin;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * Writes a Zip archive entry by entry: a local header, then the data, with CRC and sizes filled in
 * afterward by seeking back to a mark or by a trailing data descriptor; finish() appends the
 * central directory and end record.
 */
public class ZipWriter extends OutputStreamBase implements ArchiveWriter
{

  // Constants for flags.
  public static final int FLAG_ENCRYPTED          = 1;
  public static final int FLAG_DEFLATE_SUPER_FAST = 1 << 1;
  public static final int FLAG_DEFLATE_FAST       = 1 << 2;
  public static final int FLAG_DATA_DESCRIPTOR    = 1 << 3;


  private boolean zip64Enabled = false;

  private String comment = "";         // Zip file comment, a string.

  private EncryptionOptions encryptionOptions = null;

  byte[] encryptionHeader;

  private ArchiveEntry currentEntry = null;
  private Vector entries = new Vector();      // List of entries that were added.
  private java.util.zip.CRC32 crc = new java.util.zip.CRC32();
  long entryBytes;
  long bytesWritten;

  String encoding = "";

  public void setComment(String comment)
  {
    this.comment = comment;
  }

  public void setZip64(boolean zip64Enabled)
  {
    this.zip64Enabled = zip64Enabled;
  }

  public ZipWriter(OutputTarget target, String encoding)
  {
    super(target);
    this.entryBytes = 0;
    this.bytesWritten = 0;
    this.encoding = encoding;
  }

  public ZipWriter(OutputTarget target, OutputConfig outputConfig, String encoding)
  {
    super(target, outputConfig);
    this.entryBytes = 0;
    this.bytesWritten = 0;
    this.encoding = encoding;

    if (outputConfig instanceof ZipConfigurable)
      ((ZipConfigurable)outputConfig).setWriter(this);
  }

  // Sets the current output offset.
  public void setBytesWritten(long position)
  {
    bytesWritten = position;
  }


  public void addEntries(ArchiveEntry[] inEntries)
  {
    for (int i = 0; i < inEntries.length; i++)
      entries.add(inEntries[i]);
  }

  /**
   * An override of -1 means "none"; any other value, including 0, replaces the computed flags
   * entirely.
   */
  private int getFlags(ArchiveEntry entry)
  {
    if (entry.getFlagsOverride() != -1)
      return entry.getFlagsOverride();  // Direct override.

    int flags = 0x0;

    if (entry.isEncrypted())
      flags |= FLAG_ENCRYPTED;

    // A streaming target cannot seek back to patch the header, and a descriptor entry does not,
    // so bit 3 announces that CRC and sizes follow the data.
    if (out.isStreaming() || entry.usesDataDescriptor())
      flags |= FLAG_DATA_DESCRIPTOR;

    // Levels 1, 2 and 6 map to bits 1 and 2 only for methods 8 and 9; other levels leave both bits
    // clear.
    if (entry.getMethod() == 8 || entry.getMethod() == 9)
    {
      if (entry.getLevel() == 1)
        flags |= FLAG_DEFLATE_FAST | FLAG_DEFLATE_SUPER_FAST;

      else if (entry.getLevel() == 2)
        flags |= FLAG_DEFLATE_FAST;

      else if (entry.getLevel() == 6)
        flags |= FLAG_DEFLATE_SUPER_FAST;
    }

    return flags;
  }

  /**
   * Marks a restore point in the output stream.
   */
  public void markRestorePoint() throws IOException
  {
    if (out instanceof RestorableStream)
      ((RestorableStream)out).mark("restore");
  }

  /**
   * Drops the current entry without closing it, so a partly written entry never reaches the entry
   * list, then truncates to the mark and finishes the archive from there.
   */
  public void rollbackToRestorePoint() throws ArchiveException, IOException
  {
    this.currentEntry = null;
    if (out instanceof RestorableStream)
    {
      if (!((RestorableStream)out).seekToMark("restore"))
        throw new ArchiveException(199, "Unable to restore file.");
      ((RestorableStream)out).truncate();
      finish();
    }
    else
      throw new ArchiveException(199, "No restore point marked.");
  }


  /**
   * Starts a new Zip entry. It automatically closes the previous entry if necessary.
   *
   * @param inEntry The ZipEntry to start.
   * @exception IOException If I/O errors occur.
   */
  public void putNextEntry(ArchiveEntry inEntry) throws IOException
  {
    // finish() sets entries to null, so this rejects any entry added after the archive was
    // completed.
    if (entries == null)
      throw new ArchiveException(199, "Can't put another zip entry -- stream was finished!");

    int method = inEntry.getMethod();
    // Stored entries keep their uncompressed size as compressed size.
    if (method == 0)
      inEntry.setCompressedSize(inEntry.getSize());

    // Closing the previous entry advances bytesWritten, which must happen before the new offset is
    // recorded below.
    if (this.currentEntry != null)   // Already was an entry.
      closeEntry();


    // Set the offset where this entry begins.
    inEntry.setOffset(bytesWritten);

    inEntry.setCompressionMethod(method);

    // Write local header.
    this.writeInt(0x04034b50);    // Header signature.

    this.writeShort(inEntry.getVersionNeeded());   // Version needed to extract.
    // The flags are recomputed from the entry here and again in finish(), so both headers agree
    // only while getFlags stays deterministic for an entry.
    this.writeShort(this.getFlags(inEntry));
    this.writeShort(inEntry.getHeaderMethod());
    this.writeInt(inEntry.getDosTime());    // Last modification time and date.


    // Mark the position of the CRC and sizes so they can be filled in
    // after the file data is written.
    out.mark("descriptor");

    this.writeInt(0);   // CRC placeholder.
    this.writeInt(0);   // Compressed size placeholder.
    this.writeInt(0);   // Uncompressed placeholder.

    byte []entryName = encode(inEntry.getName());

    if (inEntry.isAesEncrypted())
      inEntry.buildAesExtraField();

    // Write the name length and extra field length.
    int entryExtraLength = inEntry.getExtra().length;
    // 20 bytes: a 4-byte id and length, then two 8-byte sizes, matching the reserve written below.
    int zip64ExtraLength = inEntry.isZip64() ? 20 : 0;

    this.writeShort(entryName.length);   // Length of the filename.
    this.writeShort(entryExtraLength + zip64ExtraLength);  // Entry extra length.

    // Write the file name to the zip stream.
    out.write(entryName, 0, entryName.length);

    if (inEntry.isZip64())
    {
      // Reserve the Zip64 extension field; it is filled in when the entry is closed.
      out.mark("zip64header");
      this.writeInt(0);  // Header id and length placeholder.
      this.writeLong(0L);  // Uncompressed size.
      this.writeLong(0L);  // Compressed size.
    }


    out.write(inEntry.getExtra(), 0, entryExtraLength);  // Extra fields.

    // Entry is started.
    entryBytes = 0;
    this.currentEntry = inEntry;

    crc.reset();

    // Methods 8, 98 and 12 go through the compressor; it is reset so totals from the previous
    // entry do not carry into this one.
    if (method == 8 ||
        method == 98 ||
        method == 12)
      compressor.reset();


    if (inEntry.isEncrypted())
    {
      if (inEntry.isAesEncrypted())
      {
        if (encryptionOptions == null)
        {
          encryptionOptions = new EncryptionOptions();
        }
        encryptionOptions.setFixedSalt(!inEntry.isRandomSalt());

        if (inEntry.getSalt() != null && inEntry.getSalt().length > 0)
        {
          encryptionOptions.salt = inEntry.getSalt();
          encryptionOptions.setFixedSalt(true);
        }

        // From here until closeEntry, out is the encrypting wrapper; closeEntry unwraps it, so
        // every AES entry must be closed before another stream change.
        out = new EncryptingOutputStream(out, inEntry.getAesStrength(), inEntry.getPassword(), encryptionOptions);
        this.cipher = null;
      }
      else
      {
        // The non-AES path writes its 12-byte header as part of the entry data; closeEntry adds
        // those 12 bytes to the compressed size.
        initEncryption(inEntry.getPassword(), inEntry.getCrc(), inEntry.getDosTime(), inEntry.usesDataDescriptor() || out.isStreaming());
        out.write(encryptionHeader, 0, encryptionHeader.length);
      }
    }
    else
      this.cipher = null;
  }


  /**
   * Builds the 12-byte header: 10 random bytes, then check bytes from the time (when a descriptor
   * is used, as the CRC is not yet known) or from the CRC, all run through the stream cipher so
   * the keys are primed for the data.
   */
  private void initEncryption(byte[] password, long entryCrc, int dosTime, boolean useTime)
  {
    cipher = new StreamCipher(password);
    encryptionHeader = new byte[12];

    //  Generate it.
    new SecureRandom().nextBytes(encryptionHeader);

    if (useTime)
      encryptionHeader[11] = (byte)(dosTime >> 8);
    else
    {
      encryptionHeader[10] = (byte)(entryCrc >> 16);
      encryptionHeader[11] = (byte)(entryCrc >> 24);
    }

    // Apply the encryption header.
    for (int x = 0; x < 12; x++)
    {
      byte c = (byte)(encryptionHeader[x] ^ cipher.keyStreamByte());
      // Keys are updated with the plaintext byte, so the update must come after the XOR but before
      // the byte is overwritten.
      cipher.updateKeys(encryptionHeader[x]);
      encryptionHeader[x] = c;
    }
  }


  /**
   * Writes the CRC and sizes by seeking back to the header, or appends a data descriptor when
   * seeking is not possible or a descriptor is required, then records the entry for the central
   * directory.
   */
  public void closeEntry()
    throws IOException
  {
    if (currentEntry == null)
      throw new ArchiveException(199, "current entry is null");

    // Flushes the remaining compressed output so getTotalOut below is final.
    if (currentEntry.getMethod() == 8 ||
        currentEntry.getMethod() == 98 ||
        currentEntry.getMethod() == 12)
      super.finish();

    // For stored entries the compressed size equals the bytes passed to write.
    long compressedSize = entryBytes;
    if (currentEntry.getMethod() == 8 ||
      currentEntry.getMethod() == 98 ||
      currentEntry.getMethod() == 12)
      compressedSize = compressor.getTotalOut();

    // With a password, no data descriptor and a seekable target, the CRC from the entry is kept
    // as given, since write skips the CRC update in that case.
    if (currentEntry.getPassword().length > 0 && currentEntry.isEncrypted())
    {
      if (!currentEntry.isAesEncrypted())
      {
        if (currentEntry.usesDataDescriptor() || out.isStreaming())
          currentEntry.setCrc(crc.getValue());

        compressedSize += encryptionHeader.length;
      }
      else  //uses advanced encryption
      {
        EncryptingOutputStream outputStream = ((EncryptingOutputStream)out);
        out = outputStream.getUnderlyingStream();
        compressedSize += outputStream.getOverhead();
        currentEntry.setCrc(0L);   // Not going to set this.
      }
    }
    else // no password on the element
    {
      currentEntry.setCrc(crc.getValue());
    }

    currentEntry.setSize(entryBytes);
    currentEntry.setCompressedSize(compressedSize);

    bytesWritten += compressedSize;

    // Size of the local header.
    bytesWritten += 30 + encode(currentEntry.getName()).length + currentEntry.getExtra().length +
                    (currentEntry.isZip64() ? 20 : 0);

    // Check to see if the header fields can be filled in or a data descriptor needs to be written.
    boolean patchInPlace = !currentEntry.usesDataDescriptor() && out.seekToMark("descriptor");
    // Patching in place needs both a seekable mark and no descriptor flag; otherwise the
    // descriptor is written after the data.
    if (!currentEntry.usesDataDescriptor() && patchInPlace)   // Seek back, write and seek back to origin.
    {
      if (patchInPlace)
      {
        writeInt((int)currentEntry.getCrc());    // CRC.
        if (!currentEntry.isZip64())
        {
          writeInt((int)compressedSize);   // Compressed size.
          writeInt((int)entryBytes);   // Uncompressed size.
        }
        else
        {
          // 0xFFFFFFFF tells readers to take the sizes from the Zip64 extra field reserved at the
          // entry start.
          writeInt(0xFFFFFFFF); // Size is in the Zip64 field.
          writeInt(0xFFFFFFFF); // Size is in the Zip64 field.
          out.restorePosition();
          out.seekToMark("zip64header");
          writeShort(1);   // Header id.
          writeShort(16);  // Size of the field data.
          writeLong(entryBytes);  // Uncompressed.
          writeLong(compressedSize); // Compressed.
        }
        out.restorePosition();
      }
    }
    else  // Write a data descriptor after the data.
    {
      writeInt(0x08074b50);  // Descriptor header.

      writeInt((int)currentEntry.getCrc());   // CRC.

      if (currentEntry.isZip64())
      {
        // Zip64 sizes.
        writeLong(compressedSize);  // Compressed size.
        writeLong(entryBytes);  // Uncompressed size.
      }
      else
      {
        writeInt((int)compressedSize);   // Compressed size.
        writeInt((int)entryBytes);   // Uncompressed size.
      }

      // 16 bytes: signature, CRC and two 4-byte sizes; Zip64 widens both sizes, adding 8.
      bytesWritten += 16;
      if (currentEntry.isZip64())
        bytesWritten += 8;

      out.flush();
      this.currentEntry.setDescriptorLength(currentEntry.isZip64() ? 24 : 16);  // Store the descriptor length.
    }

    entries.add(currentEntry);
    this.currentEntry = null;
  }


  /**
   * Writes bytes in the buffer to the Zip stream. Always writes out the entire length.
   * @param buffer is the byte buffer of data to write out.
   * @param offset The start offset.
   * @param len The length to read from the buffer.
   * @exception IOException If I/O errors occur.
   */
  @Override
  public void write(byte[] buffer, int offset, int len)
    throws IOException
  {
    if (currentEntry == null)
      throw new ArchiveException(199, "current entry is null");

    // The CRC is computed over plaintext, before the in-place encryption below changes the buffer.
    if (currentEntry.getPassword().length == 0 || currentEntry.usesDataDescriptor() || out.isStreaming())
      crc.update(buffer, offset, len);

    if (currentEntry.getMethod() == 0)
    {
      if (currentEntry.usesStreamCipher())  // Encrypt in place.
      {
        // This overwrites the caller's buffer with ciphertext.
        for (int x = offset; x < offset + len; x++)
        {
          // Calculate byte.
          byte c = (byte)(buffer[x] ^ cipher.keyStreamByte());
          cipher.updateKeys(buffer[x]);
          buffer[x] = c;
        }
      }

      out.write(buffer, offset, len);
    }
    else if (currentEntry.getMethod() == 12)
    {
      // For this entry type, we write in chunks of 1000 bytes.
      writeChunked(buffer, offset, len);
    }
    else
      super.write(buffer, offset, len); // Write using the compressor.

    entryBytes += len;
  }

  /**
   * Feeds the compressor at most 1000 bytes at a time; 2500 bytes go in as 1000, 1000 and 500.
   */
  private void writeChunked(byte[] buffer, int offset, int len)
    throws IOException
  {
    while(len > 0)
    {
      int chunkLength = (len < 1000 ? len : 1000);

      compressor.setInput(buffer, offset, chunkLength);
      this.compressor.compress(null, 0, 0);   // Write with no uncompressed buffer.

      offset += chunkLength;
      len -= chunkLength;
    }
  }

  // Writes data, ignoring any errors.
  public void writeSilently(byte []buffer, int offset, int len)
  {
    try
    {
      super.writeData(java.util.Arrays.copyOfRange(buffer, offset, offset + len), len);
    } catch (Exception e) {}
  }


  /**
   * Encodes a string with the configured encoding.
   */
  private byte[] encode (String string)
      throws IOException
  {
    try
    {
      if (encoding.equals(""))
        return StringUtils.getBytes(string);
      else
        return EncodingUtil.toBytes(string, encoding);
    }
    catch (ArchiveException e)
    {
      throw new IOException("Invalid encoding " + encoding + ".");
    }
  }

  private void checkZip64(ArchiveEntry zipEntry)
    throws IOException
  {
    if (!zipEntry.isZip64())
      throw new IOException("Expected to be writing Zip64 format archive.");
    else if (!zip64Enabled)
      throw new IOException("Expected to be writing Zip64 format archive.");
  }

  /**
   * Emits the 56-byte Zip64 end record followed by the 20-byte locator; bytesWritten must still
   * hold the central directory's start offset here.
   */
  public void writeZip64EndRecord(int numberOfEntries, int directorySize)
    throws IOException
  {
    // The 64bit end of central directory record signature
    this.writeInt(0x6064b50);

    this.writeLong(44L); // Size of the zip64 end record.

    this.writeShort(45); // The version made by the computer.
    this.writeShort(45); // The version needed to extract.
    this.writeLong(0L); // The number of this disk and of the disk the central directory starts on.
    this.writeLong(numberOfEntries); // The number of entries in this disk's directory.
    this.writeLong(numberOfEntries); // The total number of entries.
    this.writeLong(directorySize); // The size of the central directory.
    this.writeLong(bytesWritten); // The offset of the central directory.

    // Write the Zip64 end of central directory locator.
    this.writeInt(0x7064b50); // The 64bit end of central directory record locator signature.
    this.writeInt(0); // The number of this disk that the the 64bit end of c.d. starts on.
    // The Zip64 end record starts just after the central directory.
    this.writeLong(bytesWritten + directorySize); // The offset of the zip64 end record.
    this.writeInt(1); // The total number of disks.


  }


  /**
   * Writes the central directory and end of the Zip file.
   *
   * @exception IOException If I/O errors occur.
   */
  @Override
  public void finish ()
    throws IOException
  {
    // A null list marks a finished archive, so repeated finish() or close() calls write nothing
    // more.
    if (entries == null)  // Was already finished.
      return;

    if (this.currentEntry != null)   // Already was an entry.
      closeEntry();

    byte[] zipFileComment = encode(comment);

    // Write the central directory of the Zip stream.
    int directorySize = 0;

    // Write the dir record for each entry.
    for (int i = 0; i < entries.size(); i++)
    {
      ArchiveEntry entry = (ArchiveEntry)entries.get(i);

      // The length of all the Zip64 fields, if this file needs it.
      int zip64ExtraLength = 0;


      int method = entry.getHeaderMethod();

      //Write the signature.
      this.writeInt(0x02014b50);

      // Write the version made by.
      this.writeShort(entry.getVersionNeeded());

      // Write the version needed to process the entry.
      this.writeShort(entry.getVersionNeeded());

      // And the flags.
      this.writeShort(getFlags(entry));

      // Write compression method.
      this.writeShort((short)method);

      // Write last modified time.
      this.writeInt(entry.getDosTime());

      this.writeInt((int)entry.getCrc());   // CRC-32

      long compressedSize = entry.getCompressedSize();
      long uncompressedSize = entry.getSize();

      // 4294967294 is the largest value written directly; anything larger is written as 0xFFFFFFFF
      // with the real value in the Zip64 field.
      if (compressedSize > 4294967294L)
      {
        checkZip64(entry);
        this.writeInt(0xffffffff);   // Size is indicated in extension field.
        zip64ExtraLength += 8;
      }
      else
        this.writeInt((int)compressedSize);  // Compressed size.

      if (uncompressedSize > 4294967294L)
      {
        checkZip64(entry);
        this.writeInt(0xffffffff);   // Size is indicated in extension field.
        zip64ExtraLength += 8;
      }
      else
        this.writeInt((int)uncompressedSize);  // Uncompressed size.

      long offset = entry.getOffset();
      if (offset > 4294967294L)
      {
        checkZip64(entry);
        zip64ExtraLength += 8;        // It won't fit.
      }

      // Add in the length of the Zip64 header if we used it.
      if (zip64ExtraLength > 0)
        zip64ExtraLength += 4;

      // File name length.
      byte[] filename = encode(entry.getName());
      this.writeShort(filename.length);

      // Extra field length.
      byte[] extra = entry.getExtra();
      this.writeShort(extra.length + zip64ExtraLength);

      // File comment length.
      byte[] entryComment  = encode(entry.getComment());
      this.writeShort(entryComment.length);

      // The disk number where the file starts, unused.
      this.writeShort(0);

      // Internal File attributes -- indicate Ascii or binary.  Allow them
      // to set this.
      this.writeShort(entry.isText() ? 1 : 0);

      // If the filename ends in a '/' then it must have the directory attribute.
      if (entry.getName().endsWith("/"))
      {
        if ((entry.getExternalAttributes() & 0x10) == 0)
          throw new IOException("Mismatch in directory attribute.");
      }

      // External file attributes.
      this.writeInt(entry.getExternalAttributes());

      // Relative offset of local header.
      if (offset > 4294967294L)
        this.writeInt(0xFFFFFFFF);
      else
        this.writeInt((int)offset);

      // Write out the file name.
      out.write(filename, 0, filename.length);

      // Write the Zip64 extension field with the values that don't fit.
      if (zip64ExtraLength > 0)
      {
        // The header id.
        this.writeShort(1);

        // The length of the extension field.
        this.writeShort(zip64ExtraLength - 4);

        // Values go in order uncompressed, compressed, offset, and only those that did not fit.
        if (uncompressedSize > 4294967294L)
          this.writeLong(uncompressedSize);

        if (compressedSize > 4294967294L)
          this.writeLong(compressedSize);

        if (offset > 4294967294L)
          this.writeLong(offset);
      }

      // Write out the extra fields.
      out.write(extra, 0, extra.length);

      // Write out comment.
      out.write(entryComment, 0, entryComment.length);

      // Advance 46 + fileName length + extra length + comment length
      directorySize += (46 + filename.length + zip64ExtraLength + extra.length + entryComment.length);
    }

    if (zip64Enabled)
      writeZip64EndRecord(entries.size(), directorySize);

    // Write the end record signature.
    this.writeInt(0x06054b50);

    // Number of disks, this one.
    this.writeShort(0);
    this.writeShort(0);

    // If over the limit, we'll write -1.
    int entryCount = (entries.size() >= 65534 ? -1 : entries.size());

    this.writeShort((short)entryCount);
    this.writeShort((short)entryCount);

    // The size of the central directory.
    this.writeInt(directorySize);

    // The offset of the start of the central directory.
    this.writeInt(bytesWritten > 4294967294L ? -1 : (int)bytesWritten);

    this.writeShort(zipFileComment.length);
    out.write(zipFileComment, 0, zipFileComment.length);
    out.flush();
    // Marks the archive finished; later putNextEntry calls throw and finish() returns at once.
    entries = null;
  }

  /**
   * Write out and close the zip stream.
   */
  @Override
  public void close ()
    throws IOException
  {
    try
    {
      finish();
    }
    finally
    {
      // The stream is closed even when finish() throws.
      out.close();
    }
  }
}

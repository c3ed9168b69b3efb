/*
 * Manages a zip archive as parallel per-entry vectors of names, paths, attributes and comments,
 * which loadEntries fills from an opened ZipArchive during beginOperation. dispose builds a new
 * archive by passing each included entry through writeEntryAt and writeEntryData into a ZipWriter.
 * addFile and copyToNewArchive append in place through a ZipArchiveEditor, and deleteEntries
 * removes matching entries. A state field (idle, reading, writing, busy) gates each operation, and
 * busy calls fail with error 125. The archive comes either from archivePath or from in-memory
 * bytes, and setting one clears the other. Cancellation is polled while data is copied: a
 * cancelled append rolls back to the editor mark, and a cancelled dispose deletes the output and
 * resets.
 */
package BraviFen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/** Zip archive support built around the file-based editor backend. */
public class ZipArchive2 extends ArchiveBase implements ZipOptions, ProgressMonitor {

  // constants
  /** State constant indicating the ZIP backend is idle. */
  public static final int STATE_IDLE = 0;
  /** State constant indicating an archive is open for reading. */
  public static final int STATE_READING = 1;
  /** State constant indicating an archive write or append operation is active. */
  public static final int STATE_WRITING = 2;
  /** State constant indicating the entries are being extracted or tested. */
  public static final int STATE_BUSY = 3;

  // instance variables
  public ZipArchive entries;
  /** Buffered archive contents used when the archive is backed by in-memory bytes. */
  private byte[] inMemoryData = null;

  /** Per-entry comments kept separately from the central-directory entry names. */
  public Vector entryComments = new Vector();
  /** Archive-level comment that will be written to newly generated ZIP files. */
  public String comment = "";

  /**
   * Copied into every written entry's textFile flag; set through the markastext option and cleared
   * by reset.
   */
  public boolean markAsText = false;
  /** When true, encrypted zip files may also be written to a stream. */
  public boolean streamingEncryption = false;
  /** The aesgenerateuniquekeys setting; written AES entries get unique keys whatever its value. */
  public boolean aesUniqueKeys = false;

  /** Password, as a string, currently in use. */
  public String password = "";
  /** AES strength used when writing encrypted entries. */
  public int aesStrength = 0;

  // methods

  public void writeBytes(byte[] data, int offset, int length) {
    // Only reports the chunk as progress; bytesDone is advanced by writeEntryData, not here.
    fireProgress(data, length, archivePath, bytesDone);
  }

  /**
   * @return whether the current operation has been cancelled.
   */
  public boolean isCancelled() {
    return cancelled;
  }

  public void report(int timeoutMs) throws CodecException {
    pumpEvents(timeoutMs);
  }

  public void setPassword(String arg) throws CodecException {
    // Null becomes "", because the rest of the class treats an empty password as meaning no
    // encryption.
    String newValue = (arg == null) ? "" : arg;
    if (isBusy())
      throwError(125, "Component is busy.");
    password = newValue;
  }

  /**
   * Sets the AES strength.  A value of 1 clears aesUniqueKeys, the values 2 and 3
   * set it.
   *
   * @param strength the AES strength.
   */
  public void setAesStrength(int strength) {
    // The strength is stored first; any value other than the three constants leaves aesUniqueKeys
    // unchanged. For example, 0 keeps the flag, and encrypted entries then take the CRC path in
    // writeEntryData.
    aesStrength = strength;
    if (strength == ZipFileEntry.AES_STRENGTH_128) this.aesUniqueKeys = false;
    if (strength == ZipFileEntry.AES_STRENGTH_192) this.aesUniqueKeys = true;
    if (strength == ZipFileEntry.AES_STRENGTH_256) this.aesUniqueKeys = true;
  }

  public void setComment(String comment) throws CodecException {
    this.comment = (comment == null) ? "" : comment;
  }

  public void setEntryComment(int index, String comment) throws CodecException {
    String newValue = (comment == null) ? "" : comment;
    // Valid indexes are 0 to fileCount-1, matching the length that setFileCount and loadEntries
    // give entryComments.
    if (index < 0 || index >= fileCount) throwError(117, "Index out of range.");
    entryComments.set(index, newValue);
  }

  public String getEntryComment(int index) {
    // Unlike the setter, an out-of-range index yields "" instead of an error, and so does a null
    // slot left after the vector was grown.
    if (index < 0 || index >= fileCount)
      return "";
    String res = (String) entryComments.get(index);
    return res == null ? "" : res;
  }

  /** Converts the password field into the bytes expected by the underlying ZIP editor. */
  private byte[] getPasswordBytes() throws CodecException {
    // No password gives an empty array; otherwise an empty encoding falls back to the default
    // encoding.
    if (password.equals(""))
      return new byte[0];
    if (encoding.equals("")) {
      return Encodings.encodeDefault(password);
    }
    else {
      return Encodings.encodeString(password, encoding);
    }
  }

  /** Sets the archive path and discards any in-memory archive data. */
  public void setArchivePath(String value) throws CodecException {
    super.setArchivePath(value);
    // Dropping the bytes makes beginOperation read from the new file path.
    inMemoryData = null;
  }

  /** Provides in-memory archive bytes instead of reading from a file on disk. */
  public void setInMemoryData(byte[] value) throws CodecException {
    if (isBusy()) {
      throwError(125, "Component is busy.");
    }
    try {
      // Entries are cleared and stopped before the bytes are stored, and archivePath is emptied so
      // that beginOperation takes the in-memory branch.
      resetEntryData();
      stop();
      inMemoryData = value;
      archivePath = "";
    } catch (java.io.IOException e) {
      throwIoError(e);
    }
  }

  /** Convenience overload that copies the requested byte range before in-memory use. */
  public void setInMemoryBytes(byte[] value, int offset, int length) throws CodecException {
    setInMemoryData(Encodings.copyRange(value, offset, length));
  }

  /** Applies Zip-specific writer options on top of the shared archive settings. */
  public String applySetting(ArgumentReader reader) throws CodecException {
    // Each option works in two modes: a query returns the current value as "true" or "false", and
    // a set reads a boolean and returns "". Unknown names fall through to the superclass.
    if (reader.isNamed("markastext")) {
      if (reader.query) {
        return "" + markAsText;
      }
      markAsText = reader.readBoolean();
      return "";
    }
    if (reader.isNamed("enablestreamingencryption")) {
      if (reader.query) {
        return "" + streamingEncryption;
      }
      streamingEncryption = reader.readBoolean();
      return "";
    }
    if (reader.isNamed("aesgenerateuniquekeys")) {
      if (reader.query) {
        return "" + aesUniqueKeys;
      }
      aesUniqueKeys = reader.readBoolean();
      return "";
    }
    return super.applySetting(reader);
  }

  /** Creates a Zip archive; the input is used as listener when it is a SourceStream. */
  public ZipArchive2(Object input, Object output) {
    super(output);
    // Otherwise the listener keeps whatever the superclass assigned.
    if (input instanceof SourceStream)
      listener = (SourceStream) input;
  }

  public void setFileCount(int numFiles) throws CodecException {
    super.setFileCount(numFiles);
    // Keeps entryComments the same length as the base class's per-entry vectors.
    entryComments.setSize(numFiles);
  }

  /**
   * Reads the whole file once to get its CRC-32 before any data is written; the stream is closed
   * in finally even when a read fails.
   */
  private long computeFileCrc(String fileName) throws java.io.IOException {
    java.io.FileInputStream fis = new java.io.FileInputStream(fileName);
    byte[] buffer = new byte[ZipArchive2.bufferSize];
    Crc32 crc = new Crc32();
    int r;
    try {
      while ( (r = fis.read(buffer, 0, ArchiveBase2.bufferSize)) != -1) {
        crc.update(buffer, 0, r);
      }
    }
    finally {
      fis.close();
    }
    return crc.getValue();
  }

  /** Writes one file, or directory marker entry, into the active Zip writer implementation. */
  private ZipFileEntry writeEntryData(String entryName, String fileName, int attributes, String entryComment,
                                      ZipWriter writer) throws CodecException, IOException {

    // Per-chunk progress is fired only for file writers; streaming and editor writers receive no
    // fireProgress calls from this method.
    boolean writingToFile = writer instanceof ZipFileWriter;

    ZipFileEntry entry = new ZipFileEntry(entryName);
    // File.lastModified returns 0 for a missing file, so such an entry gets the zero time.
    entry.setTime(new java.io.File(fileName).lastModified());
    entry.externalAttributes = attributes;
    entry.comment = entryComment;
    entry.textFile = markAsText;

    // Directories get a trailing slash, are stored with zero sizes and carry no data.
    if (isDirectory(fileName)) {
      if (!entryName.endsWith("/")) entry.name = entryName + "/"; // how readers know a folder
      entry.method = ZipFileEntry.METHOD_STORED;
      entry.versionNeeded = ZipFileEntry.VERSION_1_0;
      entry.size = 0;
      entry.compressedSize = 0;
      writer.putEntry(entry);
    }
    else {
      // Level 0 stores the data uncompressed; any other level deflates it at that level.
      if (compressionLevel == 0) {
        entry.method = ZipFileEntry.METHOD_STORED;
        entry.versionNeeded = ZipFileEntry.VERSION_1_0;
      }
      else {
        entry.method = ZipFileEntry.METHOD_DEFLATED;
        writer.setCompressionLevel(compressionLevel);
      }
      if (!password.equals("")) {
        entry.encrypted = true;
        // A non-AES encrypted entry needs its CRC set before putEntry, so the file is read once
        // here ahead of the copy loop.
        if (aesStrength == 0) {
          entry.crc = computeFileCrc(fileName);
        }
        else {
          entry.setAesStrength(aesStrength);
        }
      }
      // Files over 4,200,000,000 bytes are flagged zip64 before the header is put.
      if (new File(fileName).length() > 4200000000l)
        entry.zip64 = true;
      writer.putEntry(entry);
      java.io.FileInputStream fis = new java.io.FileInputStream(fileName);
      byte[] buffer = new byte[ZipArchive2.bufferSize];
      int r;
      try {
        // Stops at end of file or as soon as cancelled is set. pumpEvents(0) between chunks lets a
        // cancel request arrive, and bytesDone accumulates across all entries of the operation.
        while ( (r = fis.read(buffer, 0, ArchiveBase2.bufferSize)) != -1 && !cancelled) {
          bytesDone += r;
          if (writingToFile)
            fireProgress(null, 0, archivePath, bytesDone);
          writer.write(buffer, 0, r);
          pumpEvents(0);
        }
      }
      finally {
        fis.close();
      }
      // A cancelled entry is left unclosed and null is returned, so callers must test cancelled
      // before using the result.
      if (cancelled) {
        return null;
      }
      writer.closeEntry();
    }
    return entry;
  }

  /** Appends one entry from this archive onto an in-progress Zip writer stream. */
  public void writeEntryAt(int entryindex, ZipWriter writer) throws
      CodecException, IOException {
    // fireBeginFile runs before the readability check, so an unreadable file gets a begin event
    // and no end event.
    fireBeginFile(entryindex);
    if (isFileUnreadable( (String) filePaths.get(entryindex), entryindex)) {
      return;
    }

    int attributes = ( (IntValue) fileAttributes.get(entryindex)).value;

    ZipFileEntry entry = writeEntryData((String) entryNames.get(entryindex),
                                        (String) filePaths.get(entryindex),
                                        attributes,
                                        getEntryComment(entryindex),
                                        writer);
    // When cancelled, entry is null, so the sizes below must not be read.
    if (cancelled)
      return;

    // The sizes are stored as loadEntries stores them.
    uncompressedSizes[entryindex] = entry.size;
    compressedSizes[entryindex] = entry.compressedSize;
    fireEndFile(entryindex);
  }

  public void copyToNewArchive(String fileList) throws CodecException {
    // A temporary archive expands the file list with this archive's recursion, exclusions and
    // path; only its entry vectors are used, and the entries are appended to this archive.
    ZipArchive2 tmp = new ZipArchive2(listener, new Object());
    tmp.setRecurseSubfolders(recurseSubfolders);
    tmp.processFileList(fileList);
    tmp.excludedAttributes = excludedAttributes;
    tmp.setExcludePatterns(excludePatterns);
    tmp.setArchivePath(archivePath);

    if (isBusy())
      throwError(125, "Component is busy.");

    try {
      tmp.bytesDone = 0;
      tmp.totalLength = 0;

      // The summed size feeds the zip64 decision below. For example, a 4,000,000,000-byte archive
      // plus 300,000,000 bytes of new files exceeds the threshold.
      for (int i = 0; i < tmp.fileCount; i++) {
        tmp.totalLength += tmp.getEntrySize(i);
      }

      cancelled = false;
      tmp.cancelled = false;

      // An already loaded, unmodified listing is reused and the editor is reopened without
      // reloading; otherwise the entry list is loaded from the editor.
      if (state == STATE_READING && !entries.isModified()) {
        closeEntries();
        entries = new ZipArchiveEditor(archivePath, encoding, listener);
      }
      else {
        state = STATE_READING;
        entries = new ZipArchiveEditor(archivePath, encoding, listener);
        loadEntries(entries);
      }

      ((ZipArchiveEditor) entries).setCacheKeys(aesUniqueKeys);

      ((ZipArchiveEditor) entries).setComment(comment);
      if (new File(archivePath).length() + tmp.totalLength > 4200000000l) {
        ((ZipArchiveEditor) entries).setZip64(true);
      }
      // Turns on zip64 when more than 65534 entries would result.
      if (fileCount + tmp.fileCount > 65534)
        ((ZipArchiveEditor) entries).setZip64(true);

      state = STATE_WRITING;

      if (!password.equals("")) {
        entries.setPassword(getPasswordBytes());
      }

      for (int i = 0; i < tmp.fileCount; i++) {
        int attributes = getFileAttributes(new java.io.File(tmp.getEntryPath(i)));
        // Skipped and unreadable files are left out without stopping the loop.
        if (tmp.isEntrySkipped(i)) {
          continue;
        }
        if (isFileUnreadable((String) tmp.filePaths.get(i), i)) {
          continue;
        }

        attributes = ( (IntValue) tmp.fileAttributes.get(i)).value;

        writeEntryData((String) tmp.entryNames.get(i),
                       (String) tmp.filePaths.get(i),
                       attributes,
                       "",
                       (ZipArchiveEditor) entries);
      }

      // Cancel rolls the editor back to its mark; otherwise the appended entries are committed.
      if (cancelled) {
        ((ZipArchiveEditor) entries).restoreToMark();
      }
      else
        ((ZipArchiveEditor) entries).finish();

      // The state must be idle before beginOperation, whose busy check would otherwise fail; the
      // reload makes the listing include the new entries.
      closeEntries();
      state = STATE_IDLE;
      if (!cancelled)
        beginOperation();
      cancelled = false;
    }
    catch (IOException ex) {
      throwIoError(ex);
    }
    finally {
      // A successful reload leaves READING in place; every other exit ends idle.
      if (state != STATE_READING)
        state = STATE_IDLE;
    }
  }

  public void addFile(String path, String entryName) throws CodecException {
    // paths with wildcard characters are handled by copyToNewArchive
    if (path.indexOf("*")!=-1||path.indexOf("?")!=-1||path.indexOf("<")!=-1||path.indexOf(">")!=-1||
        path.indexOf("|")!=-1){
      // The wildcard branch ignores entryName, since names come from the expanded list.
      copyToNewArchive(path);
      return;
    }

    if (isBusy())
      throwError(125, "Component is busy.");

    // Only a non-empty in-memory archive blocks appending; an empty array falls through to the
    // file path.
    if (inMemoryData != null && inMemoryData.length != 0)
      throwError(121, "Append not supported for in-memory archives.");

    try {
      bytesDone = 0;
      cancelled = false;

      java.io.File file = new java.io.File(path);
      if (!file.exists()) {
        // Raised inside try so it surfaces through throwIoError like other IO failures.
        throw new java.io.IOException("File " + path + " does not exist.");
      }
      totalLength = file.length();

      int attributes = getFileAttributes(file);
      if (state == STATE_READING && !entries.isModified()) {
        closeEntries();
        entries = new ZipArchiveEditor(archivePath, encoding, listener);
      }
      else {
        state = STATE_READING;
        entries = new ZipArchiveEditor(archivePath, encoding, listener);
        loadEntries(entries);
      }

      ((ZipArchiveEditor) entries).setComment(comment);
      if (new File(archivePath).length() + new File(path).length() > 4200000000l)
        ((ZipArchiveEditor) entries).setZip64(true);
      // Here the limit is hit at fileCount+1 reaching 65534.
      if (fileCount + 1 >= 65534) {
        ((ZipArchiveEditor) entries).setZip64(true);
      }

      state = STATE_WRITING;

      if (!password.equals(""))
        entries.setPassword(getPasswordBytes());

      writeEntryData(entryName, path, attributes, "", (ZipArchiveEditor) entries);

      if (cancelled) {
        ((ZipArchiveEditor) entries).restoreToMark();
      }
      else
        ((ZipArchiveEditor) entries).finish();

      closeEntries();
      state = STATE_IDLE;
      if (!cancelled)
        beginOperation();
      cancelled = false;
    }
    catch (IOException ex) {
      throwIoError(ex);
    }
    finally {
      if (state != STATE_READING)
        state = STATE_IDLE;
    }
  }

  public void deleteEntries(String spec) throws CodecException {
    if (isBusy()) {
      throwError(125, "Component is busy.");
    }
    if (inMemoryData != null && inMemoryData.length != 0) {
      throwError(122, "Delete not supported for in-memory archives.");
    }

    try {
      // Reloading first makes the flag array line up with the current entry count.
      beginOperation();
      entries.refresh();
      state = STATE_WRITING;
      boolean[] flags = new boolean[fileCount];
      // flags[i] is true only when the name matches spec and matches none of excludePatterns.
      for (int i = 0; i < fileCount; i++) {
        // An entry is deleted when it matches spec and does not match excludePatterns.
        flags[i] = matchesAnyPattern((String) entryNames.get(i), spec, false) &&
            !matchesAnyPattern( (String) entryNames.get(i), excludePatterns, false);
      }
      entries.deleteEntries(flags, this);

      state = STATE_READING;
      // The listing is rebuilt only after a completed delete; cancelled is cleared either way.
      if (!cancelled) beginOperation();  /* rebuild the file directory */
      cancelled = false;
    }
    catch (java.io.IOException ex) {
      throwIoError(ex);
    }
  }

  public void dispose() throws CodecException {
    ZipWriter file = null;
    try {
      // When prepareArchive returns false, nothing is written and the state is left unchanged.
      if (!prepareArchive())
        return;

      state = STATE_WRITING;
      // An empty archivePath is only usable by the streaming writer, which is given a null stream.
      File fout = archivePath.equals("") ? null : new java.io.File(archivePath);

      if (streaming && fout == null) {
        file = new EncryptingOutputStream(null, encoding, this);
      }
      else if (streaming) {
        FileOutputStream fileStream = new java.io.FileOutputStream(fout);
        file = new EncryptingOutputStream(fileStream, encoding, this);
      }
      else {
        file = new ZipFileWriter(new java.io.RandomAccessFile(fout,
            "rw"), encoding);
      }

      // Closing the writer then also closes the file or stream it wraps.
      file.setCloseStream(true);

      file.setComment(comment);
      if (totalLength > 4200000000l)
        file.setZip64(true);
      if (fileCount >= 65534)
        file.setZip64(true);
      file.setCacheKeys(aesUniqueKeys);
      // Encrypting while streaming needs the enablestreamingencryption option, otherwise error
      // 106.
      if (!password.equals("") && streaming && !streamingEncryption) {
        throwError(106,
                   "Streaming not supported while encrypting zip files.");
      }

      file.setPassword(getPasswordBytes());
      for (int i = 0; i < fileCount; i++) {
        // After a cancel the loop keeps running but writes nothing more.
        if (!includeFlags[i] || cancelled) {
          continue;
        }
        writeEntryAt(i, file);
      }

      // A cancelled archive is closed without finish, so it gets no trailing directory.
      if (!cancelled) {
        file.finish();
      }
      file.close();
    }
    catch (Exception ex) {
      // The writer is closed with its own errors ignored, the state returns to idle, and the
      // original failure is rethrown: IOException through throwIoError, CodecException as is,
      // anything else as a generic CodecException.
      try {
        if (file != null)
          file.close();
      }
      catch (Exception ex2) { /* ignore */}
      state = STATE_IDLE;
      if (ex instanceof java.io.IOException) {
        throwIoError( (IOException) ex);
      }
      else if (ex instanceof CodecException) {
        throw (CodecException) ex;
      }
      else {
        throw new CodecException("Unknown exception type");
      }

    }
    state = STATE_IDLE;

    // The partial output is deleted, with failures ignored, and all settings are reset.
    if (cancelled) {
      try {
        new File(archivePath).delete();
      }
      catch (Exception ex3) {
        //ignore we can't always delete it.
      }
      reset();
    }
  }

  private void loadEntries(ZipArchive tmp) throws IOException {
    // Every parallel vector and both size arrays are resized to the entry count before being
    // filled, so stale entries from an earlier listing are dropped.
    fileCount = tmp.entryCount;
    entryNames.setSize(fileCount);
    filePaths.setSize(fileCount);
    fileAttributes.setSize(fileCount);
    entryComments.setSize(fileCount);
    uncompressedSizes = new long[fileCount];
    compressedSizes = new long[ fileCount];
    for (int i = 0; i < tmp.entryCount; i++) {
      ZipFileEntry entry = tmp.getEntry(i);
      entryNames.set(i, toArchivePath(entry.name).replace('\240', '\341'));
      filePaths.set(i, toPlatformPath(entry.name).replace('\240', '\341'));
      uncompressedSizes[i] = entry.size;
      compressedSizes[i] = entry.compressedSize;
      fileAttributes.set(i, new IntValue(entry.externalAttributes));
      entryComments.set(i, entry.comment);
    }
    // The archive's own comment replaces any comment set beforehand.
    comment = tmp.comment;
  }

  public void beginOperation() throws CodecException {
    if (isBusy()) {
      throwError(125, "Component is busy.");
    }

    // READING is set before opening, and the in-memory bytes take precedence when they are
    // non-empty; otherwise an empty archivePath is error 119.
    state = STATE_READING;
    try {
      if (entries != null) {
        closeEntries();
      }
      if (inMemoryData == null || inMemoryData.length == 0) {
        if (archivePath.equals("")) {
          throwError(119, "A valid archive filename must be specified.");
        }
        entries = new ZipArchive(archivePath, encoding, listener);
      }
      else {
        entries = new ZipArchive(inMemoryData, encoding, listener);
      }
      loadEntries(entries);
      // The entry source is suspended after listing; openArchive refreshes it and closeEntries
      // resumes it.
      entries.suspend();
    }
    catch (IOException ex) {
      // A failed open leaves an empty listing and a stopped component before the error is raised.
      setFileCount(0);
      stop();
      throwIoError(ex);
    }
  }

  /** Passes the current password to the open archive. */
  public void onPrepare() throws CodecException {
    if (!password.equals("")) {
      entries.setPassword(getPasswordBytes());
    }
  }

  public void openArchive() throws CodecException, IOException {
    entries.refresh();
  }

  public void closeArchive() throws IOException {
    entries.suspend();
  }

  public void closeEntries() throws IOException {
    entries.resume();
  }

  /** Returns whether the given output path lies within the extraction folder. */
  private boolean isWithinBasePath(String path) throws IOException {
    // Both paths are canonicalized, and "" means the current directory. The separator-terminated
    // prefix keeps base /x/out from accepting /x/output. Example: base /tmp/out with target
    // /tmp/out/../etc canonicalizes to /tmp/etc, which gives false.
    String base = new File(basePath.equals("") ? "." : basePath).getCanonicalPath();
    String target = new File(path.equals("") ? "." : path).getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.equals(base) || target.startsWith(prefix);
  }

  public void processEntry(int index) throws CodecException {
    try {
      // The location check runs before any directory or file is created for the entry.
      if (!isWithinBasePath(basePath + (String) filePaths.get(index))) {
        throw new IOException("Entry " + (String) entryNames.get(index) +
                              " resolves outside the extraction folder.");
      }
      if ( (entries.getEntry(index).externalAttributes & 0x10) != 0) {
        /* entry is a directory */
        String path = basePath + (String) filePaths.get(index);
        // mkdirs returns false for an existing folder, so an error is raised only when no
        // directory exists afterwards.
        if (!new File(path).mkdirs() && !new File(path).isDirectory()) {
          throwError(113,
                     "Failed to create necessary directories.");
        }
      }
      else if (writeStreamToFile( (String) filePaths.get(index),
                                 (String) entryNames.get(index),
                                 entries.getInputStream(index),
                                 entries.getEntry(index).getTime(),
                                 index) && !cancelled &&
               !( (String) filePaths.get(index)).equals(""))
        setFileAttributes(new java.io.File(basePath + (String) filePaths.get(index)),
                          getEntryAttributes(index));
    }
    catch (IOException ex) {
      throwIoError(ex);
    }
  }

  /**
   * Returns the entry's getTime value only while reading or busy; in any other state, or if the
   * lookup throws, it returns 0.
   */
  public long getEntryModifiedTime(int index) {
    if (state == STATE_READING || state == STATE_BUSY) {
      try {
        return entries.getEntry(index).getTime();
      }
      catch (Exception ex) {
        // Ignore exceptions
      }
    }
    return 0;
  }

  public void finish() throws IOException {
    // Does nothing when no archive was ever opened.
    if (entries != null) {
      closeEntries();
    }
  }

  public void reset() throws CodecException {
    // setPassword can raise error 125 while busy, so reset fails partway during an operation.
    super.reset();
    setPassword("");
    setComment("");
    markAsText = false;
  }
}

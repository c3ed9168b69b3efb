package BraviFen;

import java.io.IOException;

/**
 * Component responsible for reading and creating java archives.  Simply put, a jar file is
 * equivalent to a zip file with an additional manifest entry included.
 *
 * <p>To create a jar file you call {@link #dispose dispose}.  The META-INF/ directory entry and
 * the manifest entry are added when they are missing.
 */
public class JarArchive extends ZipArchive2 {
  // instance variables
  /** Local file path of the manifest entry. */
  public String manifestPath = "";
  /** Flag used to add the META-INF/ if necessary. */
  private boolean metaPending;
  /** Flag used to add the META-INF/MANIFEST.MF entry if necessary. */
  private boolean manifestPending;
  /** Extra field data written with the META-INF/ entry. */
  private byte[] extraField;

  /**
   * Initialize instance variables used by this class.
   */
  private void initExtraField() {
    this.extraField = new byte[] {-2, -54, 0, 0};
  }

  /**
   * The superclass gets a placeholder input, so its SourceStream check never matches; the listener
   * is only taken here, and only when input is an ArchiveInput. Encoding is set after super() so
   * UTF-8 overrides any default.
   */
  public JarArchive(Object input, Object output) {
    super(new Object(), output);
    this.initExtraField();
    encoding = "UTF-8";
    if (input instanceof ArchiveInput)
      listener = (ArchiveInput) input;
  }
  
  /**
   * Generates a default manifest, to be used when no manifest file is supplied.
   *
   * @return the contents of the default manifest.
   */
  private byte[] getManifestBytes() {
    // The blank line after the version header ends the manifest's main section.
    return Encodings.encodeDefault("Manifest-Version: 1.0\n\n");
  }

  /**
   * Sets the path of the manifest file.
   *
   * @param path the manifest path, converted to archive form.
   * @throws CodecException if the component is busy.
   */
  public void setManifestPath(String path) throws CodecException {
    // Only the writing state blocks this, unlike the isBusy check in dispose.
    if (state == STATE_WRITING)
      throwError(125, "Component is busy.");
    manifestPath = toArchivePath(path);
  }

  /**
   * Finishes the creation of the jar file.
   *
   * @throws CodecException (with a error code of 125) if the component is busy, that is a method
   * is currently executing.
   * @throws CodecException if there are IO problems generating the jar file.
   */
  public void dispose() throws CodecException {
    if (isBusy())
      throwError(125, "Component is busy.");

    // Stops scanning once both entries are found; -1 means not found.
    int metaindex = -1;
    int manifestindex = -1;
    for (int i = 0; (i < fileCount) &&
        (metaindex == -1 || manifestindex == -1); i++) {
      String file = (String) entryNames.get(i);
      // accept the names with or without a leading slash
      if (file.toUpperCase().equals("META-INF/")) {
        metaindex = i;
      } else  if (file.toUpperCase().equals("/META-INF/")) {
        metaindex = i;
      } else  if (file.toUpperCase().equals(
          "META-INF/MANIFEST.MF") ||
          file.toUpperCase().equals("/META-INF/MANIFEST.MF")) {
        manifestindex = i;
      }
    }

    // we need to make sure that the manifest entries are at the start
    // if they don't exist, then we need to create them in memory to write them.
    if (manifestindex == -1) { // manifest wasn't found.
      // All four parallel vectors get an insert at index 0, so they stay aligned. The manifest
      // goes in first so that META-INF/, inserted after it, ends up in front of it.
      entryNames.add(  0, new String("META-INF/MANIFEST.MF"));
      filePaths.add( 0, new String(manifestPath));
      fileAttributes.add( 0, new IntValue(
          0x20));
      entryComments.add( 0, new String(""));
      fileCount ++;
      manifestindex = 0;
    }
    if (metaindex == -1) { // meta-inf wasn't found
      entryNames.add( 0, new String("META-INF/"));
      filePaths.add( 0, new String(""));
      fileAttributes.add( 0, new IntValue(
          0x10));
      entryComments.add( 0, new String(""));
      fileCount ++;
      // Inserting META-INF/ at 0 shifts the manifest down by one. For example, if neither existed,
      // the manifest moves from 0 to 1. If it already sat at 3, it moves to 4.
      manifestindex++;  // new entries are created before their counterparts
    }

    // An explicit manifest path replaces whatever path the manifest entry had.
    if (!manifestPath.equals(""))
      filePaths.set(manifestindex, manifestPath);
    // This is always set, but writeEntryAt only acts on an entry named exactly META-INF/
    // (upper-cased). A name with a leading slash goes to the superclass.
    metaPending = true;
    // With no local file behind the manifest entry, the default manifest bytes are generated in
    // writeEntryAt.
    manifestPending = ( (String) filePaths.get(manifestindex)).equals(
        "");
    super.dispose();
  }

  /**
   * Searches the entries for the manfiest file.
   *
   *
   * @throws CodecException if a manifest cannot be found.
   */
  public void beginOperation() throws CodecException {
    // The superclass loads the entry list first. Then the manifest's local path is recorded, and
    // error 120 is thrown if no manifest entry exists in either slash form.
    super.beginOperation();
    // need to find the manifest entry.
    manifestPath = "";
    for (int i = 0; i < fileCount; i++) {
      String file = ( (String) entryNames.get(i)).toUpperCase();
      // accept the names with or without a leading slash
      if (file.equals("META-INF/MANIFEST.MF") ||
          file.equals("/META-INF/MANIFEST.MF")) {
        manifestPath = (String) filePaths.get(i);
        return; // don't check any further
      }
    }
    throwError(120, "The jar file does not contain a manifest.");
  }

  /**
   * Writes entry at position to writer.
   *
   * <p>Generated META-INF/ and manifest entries are written here; all others go to the superclass.
   *
   * @param entryindex index of entry to be written.
   * @param writer writer for keeping track of archive
   * @throws IOException if there are exceptions in input or output.
   * @throws CodecException if writing the entry fails.
   */
  public void writeEntryAt(int entryindex, ZipWriter writer) throws
      CodecException, IOException {

    String file = ( (String) entryNames.get(entryindex)).
        toUpperCase();
    // Clearing the pending flag means each generated entry is written at most once per dispose.
    if (metaPending && file.equals("META-INF/")) {  // need to add
      fireBeginFile(entryindex);
      metaPending = false;
      ZipFileEntry entry = new ZipFileEntry("META-INF/");
      entry.extra = extraField;
      entry.method = ZipFileEntry.METHOD_DEFLATED;
      entry.setTimeNow();
      // Same 0x10 attribute value that dispose gives the inserted META-INF/ entry.
      entry.externalAttributes = 0x10;
      writer.putEntry(entry);
      writer.closeEntry();
      fireEndFile(entryindex);
      return;
    }
    else if (manifestPending && file.equals("META-INF/MANIFEST.MF")) {
      fireBeginFile(entryindex);
      manifestPending = false;
      ZipFileEntry entry = new ZipFileEntry("META-INF/MANIFEST.MF");
      entry.method = ZipFileEntry.METHOD_DEFLATED;
      entry.setTimeNow();
      writer.putEntry(entry);
      byte[] mfbytes = getManifestBytes();
      writer.write(mfbytes, 0, mfbytes.length);
      writer.closeEntry();
      fireEndFile(entryindex);
      return;
    }
    super.writeEntryAt(entryindex, writer);
  }


  public void processEntry(int index) throws CodecException {
    String file = ( (String) entryNames.get(index)).
        toUpperCase();
    // The manifest is routed to manifestPath, used as both path and name, only when a path is set
    // and the operation is not cancelled. Every other entry takes the normal extraction path.
    if (! (file.equals("META-INF/MANIFEST.MF") ||
        file.equals("/META-INF/MANIFEST.MF")) || manifestPath.equals("") ||
        cancelled) {
      super.processEntry(index);
    }
    else {
      try {
        writeStreamToFile(manifestPath, manifestPath, entries.getInputStream(index),
                          entries.getEntry(index).getTime(), index);
      }
      catch (IOException ex) {
        throwIoError(ex);
      }
    }
  }

  /**
   * Resets the Archive to the default values.
   *
   * @throws CodecException if resetting fails.
   */
  public void reset() throws CodecException {
    super.reset();
    // Clears the manifest path. Encoding is restored after super.reset so it stays UTF-8.
    setManifestPath("");
    encoding = "UTF-8";
  }
}

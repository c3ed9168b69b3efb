/*
 * Keeps a growable list of archive entries, each with an archive name, a source path and attribute
 * bits, and runs the shared steps of building, testing and extracting archives. Subclasses do the
 * format-specific work through processEntry, openArchive, closeArchive and beginOperation. Files
 * are added through processFileList, addPath, addDirectoryContents and addFileToArchive, which
 * grow the list and share a vector of canonical paths to skip duplicates and the archive file
 * itself. prepareArchive chooses which entries to write and allocates the size arrays.
 * runOperation, called by testArchive and extractArchive, marks entries by pattern, sums
 * totalLength and loops through processEntries.
 */
package BraviFen;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class ArchiveBase extends ArchiveBase2
{
    /**
     * Output directory prefix for extraction. setBasePath appends a separator to a nonempty value
     * that lacks one, so writeStreamToFile can join it to an entry path by plain concatenation.
     */
    public String basePath = "";
    /**
     * Per-entry sizes indexed like entryNames. They stay null until prepareArchive allocates them,
     * and resetEntryData sets them back to null; getEntrySize and getEntryCrc treat null as no
     * cached archive data.
     */
    public long uncompressedSizes[] = null;
    public long compressedSizes[] = null;

    /**
     * entryNames, filePaths and fileAttributes are parallel: setFileCount resizes all three to
     * fileCount, so index i refers to the same entry in each.
     */
    public Vector entryNames;
    public int fileCount;
    public Vector filePaths;
    public Vector fileAttributes;
    /**
     * One flag per entry telling whether it takes part in the current write or extraction. It can
     * be longer than fileCount, because it is reallocated only when too short.
     */
    public boolean includeFlags[];
    /**
     * A '|'-separated list of name patterns; an empty string excludes nothing.
     */
    public String excludePatterns;
    /**
     * Bit mask ANDed with each entry's attribute bits; any nonzero result excludes the entry.
     */
    public int excludedAttributes;
    public boolean recurseSubfolders;

    public static int bufferSize2 = 256;

    /**
     * Starts with no entries and no exclusions, with overwriting and recursion both on, which are
     * the same values reset restores.
     */
    public ArchiveBase(Object parent)
    {
        super(parent);
        fileCount = 0;
        includeFlags = new boolean[0];
        entryNames = new Vector();
        filePaths = new Vector();
        fileAttributes = new Vector();
        excludePatterns = "";
        excludedAttributes = 0;
        super.overwriteDefault = true;
        recurseSubfolders = true;
    }

    /**
     * Resizes all three parallel vectors together and rejects a negative count before changing
     * anything. Shrinking drops trailing entries. Growing from 2 to 4 initialises only slots 2 and
     * 3, giving each an empty name and path and the attribute value 32.
     */
    public void setFileCount(int count) throws CodecException
    {
        if(isBusy()) throwError(125, "Component is busy.");
        if(count < 0) throwError(117, "FileCount must be positive.");
        int oldFileCount = fileCount;
        fileCount = count;
        entryNames.setSize(count);
        filePaths.setSize(count);
        fileAttributes.setSize(count);
        // Vector.setSize leaves new slots null, and the getters cast them without a null check.
        // Without this fill, prepareArchive's equals call on an entry name would fail.
        if(fileCount > oldFileCount)
            for(int i = oldFileCount; i < fileCount; i++)
            {
                entryNames.set(i, new String(""));
                filePaths.set(i, new String(""));
                // 32 is the same bit that the letter 'A' sets in excludedAttributes.
                fileAttributes.set(i, new IntValue(32));
            }
    }

    /**
     * Discards the cached sizes and stops the component before handing the new path to the
     * superclass. An IOException is reported through throwIoError.
     */
    public void setArchivePath(String source) throws CodecException
    {
        if(isBusy())
            throwError(125, "Component is busy.");
        try
        {
            resetEntryData();
            stop();
            super.setArchivePath(source);
        }
        catch(IOException ex)
        {
            throwIoError(ex);
        }
    }

    /**
     * Both arrays return to null together, which getEntryCrc and getEntrySize read as meaning no
     * archive data is loaded.
     */
    public void resetEntryData() throws IOException
    {
        uncompressedSizes = null;
        compressedSizes = null;
    }

    /**
     * Stores the name after toArchivePath converts it. The busy check compares state with
     * STATE_BUSY directly instead of calling isBusy.
     */
    public void setEntryName(int index, String source) throws CodecException
    {
        if(super.state == STATE_BUSY)
            throwError(125, "Component is busy.");
        try
        {
            // In STATE_WRITING the cached sizes are kept. In any other state the component
            // is stopped and they are discarded.
            if(super.state != STATE_WRITING)
            {
                stop();
                resetEntryData();
            }
            // The range check runs after the stop, so an invalid index still clears the cached
            // sizes before the error is raised.
            if(index < 0 || index >= fileCount)
                throwError(117, "Index out of range.");
            entryNames.set(index, toArchivePath(source));
        }
        catch(IOException ex)
        {
            throwIoError(ex);
        }
    }

    /**
     * Unlike setEntryName, this neither checks the busy state nor discards cached sizes; it only
     * validates the index and converts the path with toPlatformPath.
     */
    public void setEntryPath(int index, String source) throws CodecException
    {
        if(index < 0 || index >= fileCount)
            throwError(117, "Index out of range.");
        filePaths.set(index, toPlatformPath(source));
    }

    /**
     * Replaces one entry's attribute bits, which isEntrySkipped and processEntries compare with
     * excludedAttributes.
     */
    public void setEntryAttributes(int index, int fileAttributesNew) throws CodecException
    {
        if(index < 0 || index >= fileCount)
            throwError(117, "Index out of range.");
        fileAttributes.set(index, new IntValue(fileAttributesNew));
    }

    public int getEntryAttributes(int index)
    {
        if(index < 0 || index >= fileCount)
            return -1;
        return ((IntValue)fileAttributes.get(index)).value;
    }

    public void setExcludePatterns(String source) throws CodecException
    {
        if(isBusy())
            throwError(125, "Component is busy.");
        excludePatterns = source;
    }

    private void setExcludedAttributes(int value) throws CodecException
    {
        if(isBusy())
            throwError(125, "Component is busy.");
        excludedAttributes = value;
    }

    // accepts either a number or a combination of the letters H, S, A and R
    private void parseExcludedAttributes(String s) throws CodecException
    {
        try
        {
            // If IntValue.parseInt accepts the text, that number is stored and the method returns.
            // Any exception falls through to letter parsing.
            setExcludedAttributes(IntValue.parseInt(s));
            return;
        }
        catch(Exception ex) { }
        
        // Letters are read in any case and any order, and other characters are ignored. For
        // example "ha" gives 2 | 32 = 34.
        int value = 0;
        s = s.toUpperCase();
        if(s.indexOf('H') != -1)
            value |= 2;
        if(s.indexOf('S') != -1)
            value |= 4;
        if(s.indexOf('A') != -1)
            value |= 32;
        if(s.indexOf('R') != -1)
            value |= 1;
        setExcludedAttributes(value);
    }

    /**
     * Emits letters in the fixed order H, S, A, R. Bits other than 1, 2, 4 and 32 are not shown,
     * so a mask of 34 yields "HA".
     */
    public String getExcludedAttributesString()
    {
        String s = "";
        if((excludedAttributes & 2) != 0)
            s += "H";
        if((excludedAttributes & 4) != 0)
            s += "S";
        if((excludedAttributes & 32) != 0)
            s += "A";
        if((excludedAttributes & 1) != 0)
            s += "R";
        return s;
    }
    
    /**
     * Unlike most other setters here, this one has no busy check.
     */
    public void setOverwriteEnabled(boolean source) throws CodecException
    {
        overwriteDefault = source;
    }

    public boolean isOverwriteEnabled()
    {
        return overwriteDefault;
    }

    public void setRecurseSubfolders(boolean source) throws CodecException
    {
        if(isBusy())
            throwError(125, "Component is busy.");
        recurseSubfolders = source;
    }

    /**
     * The separator test looks at source. For example "out" gains the platform separator, while ""
     * stays empty, which isInsideBasePath reads as the current directory.
     */
    public void setBasePath(String source) throws CodecException
    {
        basePath = toPlatformPath(source);
        if(!source.equals("") && !endsWithSeparator(source))
            basePath += ArchiveBase2.separator;
    }

    public String getEntryName(int index)
    {
        if(index < 0 || index >= fileCount)
            return "";
        else
            return (String)entryNames.get(index);
    }

    public String getEntryPath(int index)
    {
        if(index < 0 || index >= fileCount)
            return "";
        else
            return (String)filePaths.get(index);
    }

    /**
     * Returns the cached uncompressedSizes value for the entry. It gives -1 when no sizes are
     * cached or the index is out of range.
     */
    public long getEntryCrc(int index)
    {
        if(uncompressedSizes == null) return -1L;
        if(index < 0 || index >= fileCount)
            return -1L;
        else
            return uncompressedSizes[index];
    }

    public abstract long getEntryModifiedTime(int index);

    /**
     * Once the size arrays exist, the value comes from compressedSizes. Before that, it is the
     * length of the source file on disk, or -1 if the file is absent.
     */
    public long getEntrySize(int index)
    {
        if(index < 0 || index >= fileCount)
            return -1L;
        else if(uncompressedSizes != null)
            return compressedSizes[index];
        else
        {
            String file = (String)filePaths.get(index);
            if((new File(file)).exists())
                return (new File(file)).length();
            else
                return -1L;
        }
    }
    
    /**
     * Handles two named settings and passes every other argument to the superclass. A query
     * returns the current value as text; otherwise the value is applied and an empty string is
     * returned.
     */
    public String applySetting(ArgumentReader arg)
        throws CodecException
    {
        if(arg.isNamed("excludedattributes"))
        {
            if(arg.isQuery)
                return "" + getExcludedAttributesString();
            parseExcludedAttributes(arg.value);
            return "";
        }
        if(arg.isNamed("GuiAvailable"))
        {
            if(arg.isQuery)
                return "" + useEventQueue;
            setAsync(arg.booleanValue());
            return "";
        }
        return super.applySetting(arg);
    }

    /**
     * An empty path skips the basePath prefix, the containment check and the directory handling,
     * and goes straight to extractStream. Otherwise the entry path is joined to basePath, checked
     * to stay inside it, and passed to ensureOutputDir.
     */
    public boolean writeStreamToFile(String path, String fullPath, InputStream is, long modified, int attrib)
        throws CodecException
    {
        if(!path.equals(""))
        {
            path = basePath + path;
            // The check runs before ensureOutputDir so no directory is created for a rejected
            // entry.
            if(!isInsideBasePath(path))
                throw new ArchiveException(112, "Can\'t write file " + path + ": the path lies outside the target directory.");
            ensureOutputDir(path);
            // An existing directory at the target is accepted only when fullPath ends in '/',
            // marking the entry as a directory. In that case only its modification time is set,
            // and the stream is not read.
            if(isDirectory(path))
            {
                if(!fullPath.endsWith("/"))
                    throw new ArchiveException(112, "Can\'t write file " + path + ": a directory of that name already exists.");
                new File(path).setLastModified(modified);
                return true;
            }
        }
        
        try
        {
            return extractStream(path, fullPath, is, modified, attrib);
        }
        catch(IOException ex)
        {
            // The false return is reached only if throwIoError returns without throwing.
            throwIoError(ex);
            return false;
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The separator is
     * appended before startsWith so that a sibling such as "/out2" does not count as inside
     * "/out". Any IOException counts as outside.
     */
    private boolean isInsideBasePath(String path)
    {
        try
        {
            String base = (new File(basePath.equals("") ? "." : basePath)).getCanonicalPath();
            String target = (new File(path)).getCanonicalPath();
            if(target.equals(base))
                return true;
            if(!endsWithSeparator(base))
                base += File.separator;
            return target.startsWith(base);
        }
        catch(IOException ex)
        {
            return false;
        }
    }

    public abstract void processEntry(int index)
        throws CodecException;

    /**
     * An entry with an empty source path is never skipped here. Otherwise it is skipped when its
     * attribute bits meet excludedAttributes, when its source is the archive file itself, or when
     * it matches excludePatterns.
     */
    public boolean isEntrySkipped(int index)
        throws IOException
    {
        if(((String)filePaths.get(index)).equals(""))
            return false;
        else if((excludedAttributes & getEntryAttributes(index)) != 0)
            return true;
        else if(!archivePath.equals("") && (new File((String)filePaths.get(index))).getCanonicalPath().equals((new File(archivePath)).getCanonicalPath()))
            return true;

        // Resolves the directory part of each pattern in excludePatterns against the disk, because these
        // are source paths.
        return matchesAnyPattern((String)filePaths.get(index), excludePatterns, true);
    }

    /**
     * Probes readability by opening and closing the file. An empty name counts as unreadable
     * without any report, and a directory counts as readable. A failed open is reported through
     * raiseError with the entry index and returns true.
     */
    public boolean isFileUnreadable(String fileName, int i)
        throws CodecException
    {
        if(fileName.equals(""))
            return true;
        if((new File(fileName)).isDirectory())
            return false;
        try
        {
            FileInputStream fs = new FileInputStream(fileName);
            fs.close();
            return false;
        }
        catch(IOException ex)
        {
            raiseError("Could not open file for read.", 111, i, fileName);
            return true;
        }
    }

    /**
     * Runs before writing: fills each empty entry name from the source file name, sets
     * includeFlags, and sums totalLength over the included entries. The size arrays are replaced
     * only after the loop, so getEntrySize still sees whatever was cached before, or disk lengths
     * when nothing was.
     */
    public boolean prepareArchive() throws CodecException, IOException
    {
        if(isBusy())
            throwError(125, "Component is busy.");
        stop();
        totalLength = 0L;

        if(includeFlags.length < fileCount)
            includeFlags = new boolean[fileCount];

        // When the superclass preparation fails, this returns false before any name, flag or total
        // is touched.
        if(!super.prepareArchive())
            return false;
        
        for(int i = 0; i < fileCount; i++)
        {
            if(((String)entryNames.get(i)).equals(""))
                entryNames.set(i, getFileName((String)filePaths.get(i)));
            
            boolean skipped = isEntrySkipped(i);
            includeFlags[i] = !skipped;
            if(!skipped)
                totalLength += getEntrySize(i);
        }

        uncompressedSizes = new long[fileCount];
        compressedSizes = new long[fileCount];

        return true;
    }

    public void onPrepare() throws CodecException { }
    public abstract void dispose() throws CodecException;
    public abstract void beginOperation() throws CodecException;
    public abstract void openArchive() throws CodecException, IOException;
    public abstract void closeArchive() throws IOException;
    
    /**
     * Calls processEntry on each entry in index order until cancelled is set. With extract off,
     * includeFlags is ignored; with extract on, only flagged entries are visited. Each processed
     * entry is bracketed by fireBeginFile and fireEndFile even when processEntry fails, and a
     * failure is reported through raiseError rather than ending the loop.
     */
    private void processEntries(boolean extract)
        throws CodecException
    {
        super.state = STATE_BUSY;
        for(int i = 0; i < fileCount && !cancelled; i++)
        {
            if(!extract || includeFlags[i] == true)
            {
                // Entries whose attributes share any bit with excludedAttributes are skipped even when
                // includeFlags allows them.
                if((getEntryAttributes(i) & excludedAttributes) == 0)
                {
                    fireBeginFile(i);
                    try
                    {
                        processEntry(i);
                    }
                    catch(CodecException ex)
                    {
                        // The state is dropped to STATE_READING while the error is raised, then restored
                        // to STATE_BUSY so the loop keeps running.
                        super.state = STATE_READING;
                        raiseError(ex.getMessage(), ex.code, i, getEntryPath(i));
                        super.state = STATE_BUSY;
                    }
                    fireEndFile(i);
                }
            }
        }
        super.state = STATE_READING;
    }

    /**
     * beginOperation runs only when state is not already STATE_READING. The loops below read
     * uncompressedSizes without a null check, so openArchive must leave it allocated for fileCount
     * entries. On an IOException the entry list is emptied and the component stopped before the
     * error is raised.
     */
    private void runOperation(boolean extract, String spec)
        throws CodecException
    {
        try
        {
            cancelled = false;
            if(isBusy())
                throwError(125, "Component is busy.");
            if(super.state != STATE_READING)
                beginOperation();
            openArchive();
            super.bytesDone = 0L;
            super.totalLength = 0L;
            // For extraction, an entry is included when its name matches spec and matches none of
            // the patterns in excludePatterns.
            if(extract)
            {
                if(includeFlags.length < fileCount)
                    includeFlags = new boolean[fileCount];
                for(int i = 0; i < fileCount; i++)
                {
                    // An empty spec has no tokens and matches nothing, so nothing is extracted.
                    // With spec "*.txt" and excludePatterns "tmp.txt", entry "a.txt" is included
                    // and "tmp.txt" is not.
                    includeFlags[i] = matchesAnyPattern((String)entryNames.get(i), spec, false) && !matchesAnyPattern((String)entryNames.get(i), excludePatterns, false);
                    if(includeFlags[i])
                        totalLength += uncompressedSizes[i];
                }

            } else
            {
                for(int i = 0; i < fileCount; i++)
                    super.totalLength += uncompressedSizes[i];

            }
            onPrepare();
            processEntries(extract);
            closeArchive();
        }
        catch(IOException ex)
        {
            setFileCount(0);
            stop();
            throwIoError(ex);
        }
    }
    
    /**
     * Visits every entry through runOperation with extract off, so no spec is applied.
     */
    public void testArchive()
        throws CodecException
    {
        runOperation(false, "");
    }

    public void extractArchive(String spec)
        throws CodecException
    {
        runOperation(true, spec);
    }

    /**
     * Appends one entry, or a directory and everything below it when isDir and
     * addingDirectoryContents are both set. When f is null, it is built from srcPath and isDir is
     * recomputed; the recursive calls rely on this.
     */
    public void addFileToArchive(String srcPath, String dstPath, Vector addedFiles, File f,
            boolean isDir, boolean addingDirectoryContents)
        throws IOException, CodecException
    {
        if(f == null)
        {
            f = new File(srcPath);
            isDir = f.isDirectory();
        }

        String canonicalPath = f.getCanonicalPath();
        if(!archivePath.equals("") && canonicalPath.equals((new File(archivePath)).getCanonicalPath()))
            return;

        if(addedFiles.contains(canonicalPath))
            return;
        addedFiles.add(canonicalPath);

        // The new entry sits at index fileCount - 1. Unless state is STATE_WRITING, setEntryName
        // also stops the component and drops the cached sizes.
        setFileCount(fileCount + 1);

        setEntryName(fileCount - 1, dstPath);
        setEntryPath(fileCount - 1, srcPath);

        // Replaces the default attribute value 32 that setFileCount gave the new slot.
        int attributes = getFileAttributes(f, isDir);
        fileAttributes.set(fileCount - 1, new IntValue(attributes));

        if(isDir && addingDirectoryContents)
        {
            // File.list returns null when the directory cannot be listed, and this branch then
            // ends quietly.
            String[] fileList = f.getCanonicalFile().list();
            if(fileList == null)
                return;

            for(int i = 0; i < fileList.length; i++)
                addFileToArchive(ensureTrailingSeparator(srcPath) + fileList[i],
                    ensureTrailingSeparator(dstPath) + fileList[i], addedFiles,
                    null, false, addingDirectoryContents);
        }
    }

    /**
     * Treats either the platform separator or '/' as already present. It reads the last character,
     * so s must not be empty.
     */
    private static String ensureTrailingSeparator(String s)
    {
        char c = s.charAt(s.length() - 1);
        if(c != ArchiveBase2.separator && c != '/')
            s = s + ArchiveBase2.separator;
        return s;
    }

    /**
     * Scans one directory, adding files whose plain name matches includeSpec, with archive names
     * built by appending each name to archiveDirName. An empty dirName means the current
     * directory. Cancellation is checked and pumpEvents runs before each listed name, so a long
     * scan can be stopped.
     */
    public void addDirectoryContents(String includeSpec, String dirName, String archiveDirName, Vector addedFiles)
        throws IOException, CodecException
    {
        if(dirName.equals(""))
            dirName = ".";
        File f = new File(dirName);
        String fileList[] = f.getCanonicalFile().list();
        if(fileList == null)
            return;
        for(int i = 0; i < fileList.length; i++)
        {
            if(cancelled)
                return;
            pumpEvents(0);
            String str = dirName;
            char c = dirName.charAt(dirName.length() - 1);
            if(c != ArchiveBase2.separator && c != '/')
                str += ArchiveBase2.separator;
            str = str + fileList[i];
            boolean isDir = (f = new File(str)).isDirectory();
            // With recurseSubfolders off, subdirectories are skipped entirely. With it on, a
            // directory is added as a "/" entry only when its name matches, but it is descended
            // into unless it is a link back to a folder on its own path.
            if(isDir)
            {
                if(recurseSubfolders)
                {
                    if(pathMatches(fileList[i], includeSpec))
                        addFileToArchive(str, archiveDirName + fileList[i] + '/', addedFiles, f, isDir, false);
                    String canonicalPath = f.getCanonicalPath();
                    boolean loops = false;
                    // Walks up from dirName to the root. If any ancestor has the same canonical
                    // path as the subdirectory, descending would revisit it without end. For
                    // example, a link a/b/loop that points at a is caught when p reaches a.
                    for(File p = new File(dirName).getAbsoluteFile(); p != null && !loops; p = p.getParentFile())
                        loops = p.getCanonicalPath().equals(canonicalPath);
                    if(!loops)
                        addDirectoryContents(includeSpec, str, archiveDirName + fileList[i] + '/', addedFiles);
                }
            } else if(pathMatches(fileList[i], includeSpec))
                addFileToArchive(str, archiveDirName + fileList[i], addedFiles, f, isDir, false);
        }

    }

    /**
     * A name without wildcards becomes one entry named by its last path part, plus its contents
     * when recurseSubfolders is on. A wildcard name is split by getFileName and getParentDir into
     * a pattern and a directory, and the directory's matching contents are added with names
     * relative to it.
     */
    public void addPath(String filename, Vector addedFiles)
        throws IOException, CodecException
    {
        if(!hasWildcard(filename))
        {
            addFileToArchive(filename, getFileName(filename), addedFiles, null, false, recurseSubfolders);
        } else
        {
            addDirectoryContents(getFileName(filename), getParentDir(filename), "", addedFiles);
        }
    }

    /**
     * Seeds the duplicate list with every entry already present, so calling processFileList again
     * does not add the same file twice.
     */
    private Vector getCanonicalPaths() throws IOException
    {
        Vector addedFiles = new Vector();
        for(int i = 0; i < fileCount; i++)
            addedFiles.add(new File((String)filePaths.get(i)).getCanonicalPath());
        return addedFiles;
    }
    
    /**
     * Takes a '|'-separated list of paths or wildcard specs and trims each one. A cancel during
     * the scan calls reset, which clears every entry, including those present before this call.
     */
    public void processFileList(String filenames)
        throws CodecException
    {
        if(isBusy())
            throwError(125, "Component is busy.");
        try
        {
            stop();

            Vector addedFiles = getCanonicalPaths();

            StringTokenizer st = new StringTokenizer(filenames, "|");
            while(st.hasMoreTokens() && !cancelled)
                addPath(st.nextToken().trim(), addedFiles);

            if(cancelled)
                reset();
        }
        catch(IOException ex)
        {
            throwIoError(ex);
        }
    }
    
    /**
     * Restores the constructor defaults and also clears the archive path, streaming,
     * continueOnError and encoding.
     */
    public void reset() throws CodecException
    {
        // setArchivePath runs first and also discards the cached sizes.
        setArchivePath("");
        setFileCount(0);
        setExcludedAttributes(0);
        super.continueOnError = false;
        setStreaming(false);
        setExcludePatterns("");
        setBasePath("");
        setOverwriteEnabled(true);
        setRecurseSubfolders(true);
        super.encoding = "";
        cancelled = false;
    }

    /**
     * Returns true as soon as one '|'-separated pattern matches. Blank tokens are ignored, so an
     * empty list matches nothing. Exact path equality is tried first. A pattern with a directory
     * part then compares directories, while a plain pattern is matched against the file-name part
     * of name.
     */
    public boolean matchesAnyPattern(String name, String patterns, boolean resolveDirs)
    {
        StringTokenizer st = new StringTokenizer(patterns, "|");
        while(st.hasMoreTokens())
        {
            String pattern = st.nextToken().trim();
            if(pattern.length() == 0)
                continue;
            // With resolveDirs set, the pattern's directory is made canonical so it compares with
            // canonical source paths. Patterns whose directory cannot be resolved are skipped.
            if(resolveDirs && !getParentDir(pattern).equals(""))
            {
                try
                {
                    String canonicalPath = (new File(getParentDir(pattern))).getCanonicalPath();
                    if(!endsWithSeparator(canonicalPath))
                        canonicalPath += ArchiveBase2.separator;
                    pattern = canonicalPath + getFileName(pattern);
                }
                catch(IOException ex)
                {
                    continue;
                }
            }
            
            if(pathEquals(name, pattern))
                return true;
                
            String wildcard = getFileName(pattern);
            // A pattern with a directory part matches only names in that directory. With
            // recurseSubfolders set, subdirectories also match when name contains a wildcard.
            if(!wildcard.equals(pattern))
            {
                if(pathEquals(getParentDir(pattern), getParentDir(name)) ||
                    recurseSubfolders && pathStartsWith(getParentDir(name),
                        getParentDir(pattern)) && hasWildcard(name))
                {
                    String fileName = getFileName(name);
                    if(fileName.length() > 0 && pathMatches(fileName, wildcard))
                        return true;
                }
                
                continue;
            }
           
           // A plain pattern without wildcards matches only through pathEquals above. So "a.txt"
           // does not match "dir/a.txt", but "*.txt" does.
           if(hasWildcard(pattern) && pathMatches(getFileName(name), pattern))
                return true;
        }
        return false;
    }

    /**
     * When slashIsSeparator is false, both sides are upper-cased, so pathEquals, pathStartsWith
     * and pathMatches all ignore case.
     */
    public boolean pathEquals(String a, String b)
    {
        if(!ArchiveBase2.slashIsSeparator)
        {
            a = a.toUpperCase();
            b = b.toUpperCase();
        }
        return a.equals(b);
    }
    
    public boolean pathStartsWith(String a, String b)
    {
        if(!ArchiveBase2.slashIsSeparator)
        {
            a = a.toUpperCase();
            b = b.toUpperCase();
        }
        return a.startsWith(b);
    }
    
    public boolean pathMatches(String a, String b)
    {
        if(!ArchiveBase2.slashIsSeparator)
        {
            a = a.toUpperCase();
            b = b.toUpperCase();
        }
        return WildcardMatcher.matchWildcard(a, b);
    }

    /**
     * Counts '?', '*' and '<' as wildcards; addPath sends any name containing one of them through
     * addDirectoryContents.
     */
    public boolean hasWildcard(String s)
    {
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if(c == '?' || c == '*' || c == '<')
                return true;
        }
        return false;
    }
    
    public boolean isDirectory(String s)
    {
        return (new File(s)).isDirectory();
    }
    
    /**
     * Recognises both '/' and '\\' whatever the platform, and returns false for an empty string.
     */
    public boolean endsWithSeparator(String s)
    {
        if(s.length() == 0)
            return false;
        char c = s.charAt(s.length() - 1);
        return c == '/' || c == '\\';
    }
}

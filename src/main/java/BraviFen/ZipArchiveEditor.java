/*
 * Edits an existing zip archive in place by opening it read-write, reading its central directory
 * and handing the found entries to a writer on the same file. Before the first new entry or the
 * final finish, the file is cut back to where the old central directory began, so new data
 * overwrites it and the writer emits a fresh directory. Most setters simply forward to the writer.
 */
package BraviFen;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ZipArchiveEditor extends ZipArchive implements ZipWriter {

//State:
public ZipFileWriter writer;
public RandomAccessFile raf = null; //Used to truncate Central directory at first call to putEntry.

public ZipArchiveEditor(String filename, String encoding, CryptoBase crypto) throws IOException  {
	super(crypto);
	this.encoding = encoding;
	File f = new File(filename);
	// Checked first because opening a RandomAccessFile in rw mode would otherwise create an empty
	// file.
	if (!f.exists()) throw new IOException("File "+filename+" does not exist or has been deleted.");
	reader = new ArchiveReader(filename,"rw");
	raf = reader.getFile();
	writer = new ZipFileWriter(raf,encoding);
	try {
		readCentralDirectory();
	} catch (IOException e) {
		// Closes the file handle before rethrowing, since the object is never constructed for the
		// caller to close.
		reader.close();
		throw e;
	}
	writer.setZip64(super.zip64);
	writer.addEntries(entries);
}

public void setZip64(boolean value) throws IOException{
	writer.setZip64(value);
}

public void setCloseStream(boolean value){
	writer.setCloseStream(value);
}

public void setCacheKeys(boolean value){
	writer.setCacheKeys(value);
}


public void close() throws IOException {
	super.close();
	writer.close();
}

public void setPassword(byte[] value)  {
	password = value;
	writer.setPassword(value);
}

public void putEntry(ZipFileEntry entry) throws IOException {
	truncateCentralDirectory();
	writer.putEntry(entry);
}

private void truncateCentralDirectory() throws IOException {
	if (centralDirOffset!=0) { //First call to putEntry or finish.  Truncate central directory.
		reader.seek(centralDirOffset);
		raf.setLength(centralDirOffset);
		writer.setArchiveOffset(centralDirOffset);
		writer.markRestorePoint();
		// Zeroing the offset makes later calls skip the truncation.
		centralDirOffset = 0;
	}
}

public void restoreToMark() throws IOException {
	writer.restoreToMark();
}

public void write(byte[] data, int offset, int len) throws IOException{
	writer.write(data,offset,len);
}

public void write(int b) throws IOException{
	writer.write(b);
}

public void setCompressionLevel(int level) {
	writer.setCompressionLevel(level);
}

public void closeEntry() throws CodecException,IOException {
	writer.closeEntry();
}

public void finish() throws IOException {
	truncateCentralDirectory(); //No putEntry before: the directory is written again where it was.
	writer.finish();
}

public void setComment(String comment) {
	writer.setComment(comment);
}

}

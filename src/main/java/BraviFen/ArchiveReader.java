/*
 * Gives one read interface over either a RandomAccessFile or an in-memory byte array; every method
 * branches on whether file is set and uses the array and position only otherwise. Writing and
 * truncating always throw, so the reader is read-only whichever source it wraps.
 */
package BraviFen;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ArchiveReader {

//State:
private RandomAccessFile file = null;
private byte[] bytes = null;
/**
 * Next array index to read, kept between 0 and bytes.length by seek and the clamped reads.
 */
private int position = 0;

//Construction and Initialization:
public ArchiveReader(String pathname, String mode) throws IOException {
	file = new RandomAccessFile(pathname, mode);
}

public ArchiveReader(File file, String mode) throws IOException {
	this.file = new RandomAccessFile(file,mode);
}

public ArchiveReader(byte[] data) throws IOException {
	bytes = Encodings.copyBytes(data);
}

public ArchiveReader(RandomAccessFile file) {
	this.file = file;
}

//Methods for internal use:
public boolean isFile() {
	return file!=null;
}

public RandomAccessFile getFile() throws IOException{
	if (file==null) throw new IOException("Not a RandomAccessFile!");
	return file;
}

//Internal versions of RandomAccessFile/ByteArrayInput/OutputStream methods:
public int readUnsignedByte() throws IOException {
	// At end of input the file path returns -1, while the array path below throws instead.
	if (file!=null) return file.read();
	if (position>=bytes.length) throw new IOException("Byte array index out of bounds.");
	return bytes[position++]&0xFF;
}

public int read(byte[] b, int off, int len) throws IOException {
	if (file!=null) return file.read(b,off,len);
	if (position>=bytes.length) return -1;
	// Clamps to what remains: with 10 bytes at position 7, a request for 5 copies 3 and returns 3,
	// and the next call returns -1.
	if (len>(bytes.length-position)) len = (bytes.length-position);
	System.arraycopy(bytes,position,b,off,len);
	position+=len;
	return len;	
}

public int read(byte[] b) throws IOException {
	return read(b,0,b.length);
}

public int skip(int amt) throws IOException {
	if (file!=null) return file.skipBytes(amt);
	if (position>=bytes.length) return -1;
	if (amt>(bytes.length-position)) amt = (bytes.length-position);
	position+=amt;
	return amt;	
}

public void write(int b) throws IOException {
	throw new IOException();	
}

public void write(byte[] b) throws IOException {
	throw new IOException();	
}

public void write(byte[] b, int off, int len) throws IOException {
	throw new IOException();	
}

public long getPosition() throws IOException {
	if (file!=null) return file.getFilePointer();
	return position;	
}

public void seek(long pos) throws IOException {
	if (file!=null) file.seek(pos);
	else {
		// A position equal to the length is allowed and leaves the reader at end of input.
		if ((pos<0)||(pos>bytes.length)) throw new IOException("Array index out of bounds.");
		position = (int)pos;
	}
}

public long getLength() throws IOException {
	if (file!=null) return file.length();
	return bytes.length;	
}

public long truncate() throws IOException {
	throw new IOException();	
}

public void close() throws IOException {
	// Array mode holds no handle, so closing does nothing.
	if (file!=null) file.close();	
}

public byte readByte() throws IOException {
	if (file!=null) return file.readByte();
	if (position==bytes.length) throw new IOException("End of input reached.");
	return bytes[position++];
}

}

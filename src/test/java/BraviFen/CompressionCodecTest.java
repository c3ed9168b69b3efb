/*
 * Round-trips data through CompressionCodec in its raw, zlib and gzip modes and checks the output
 * with the JDK's Inflater. Its input side gets JDK-made streams with damaged trailers and
 * hand-built gzip headers. LzWindow is driven through the setInput, setFinishing and deflate loop
 * that java.util.zip.Deflater uses. RangeInputStream is read over a source that returns short
 * reads.
 */
package BraviFen;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class CompressionCodecTest {

  /**
   * The codec is built with no listener. Its mode field picks the framing and must be set before
   * compress or decompress is called.
   */
  private static CompressionCodec codec(int mode) {
    CompressionCodec codec = new CompressionCodec(null, new Object());
    codec.mode = mode;
    return codec;
  }

  @Test
  public void codeLengthCodeAtIndexFourIsSent() throws Exception {
    // The bytes 0..254 give a code length code list whose last used entry is index 4.
    byte[] data = new byte[255];
    for (int i = 0; i < data.length; i++) data[i] = (byte) i;
    byte[] packed = codec(CompressionCodec.RAW).compress(data);
    // Inflater(true) takes raw deflate data with no zlib header or trailer, which is what RAW mode
    // must produce.
    byte[] back = new InflaterInputStream(new ByteArrayInputStream(packed), new Inflater(true)).readAllBytes();
    assertArrayEquals(data, back);
  }

  @Test
  public void decompressionStreamReadsToTheEndWithReadAllBytes() throws Exception {
    byte[] data = new byte[100000];
    // 100,000 bytes cycling through the values of i*7 mod 251; readAllBytes must get every one of
    // them before the end of the stream.
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 % 251);
    CompressionCodec codec = codec(CompressionCodec.ZLIB);
    byte[] packed = codec.compress(data);
    assertArrayEquals(data, codec.createInputStream(new ByteArrayInputStream(packed)).readAllBytes());
  }

  @Test
  public void aWrongChecksumHasAFailureCode() throws Exception {
    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) {
      z.write("zlib data with a damaged trailer".getBytes("US-ASCII"));
    }
    byte[] b = packed.toByteArray();
    b[b.length - 1] ^= 1; // the Adler-32 value no longer matches
    try {
      codec(CompressionCodec.ZLIB).decompress(b);
      fail("a wrong checksum passed");
    }
    catch (ArchiveException expected) {
      // The test expects failure code 104 for the mismatched Adler-32.
      assertEquals(104, expected.code);
    }
  }

  private static byte[] gzipMember(int flags, String comment, byte[] data) throws Exception {
    ByteArrayOutputStream member = new ByteArrayOutputStream();
    // The 10-byte gzip header: magic 31 139, method 8 (deflate), the given flag byte, a zero
    // modification time, zero extra flags and OS byte 3.
    member.write(new byte[] { 31, (byte) 139, 8, (byte) flags, 0, 0, 0, 0, 0, 3 });
    member.write(comment.getBytes("US-ASCII"));
    // Deflater(6, true) writes raw deflate with no zlib wrapper, which is the form a gzip member's
    // body takes.
    try (DeflaterOutputStream z = new DeflaterOutputStream(member, new Deflater(6, true))) {
      z.write(data);
    }
    CRC32 crc = new CRC32();
    crc.update(data);
    long v = crc.getValue();
    int n = data.length;
    // The trailer is the CRC-32 and then the input length, each four bytes little-endian.
    member.write(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24),
        (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
    return member.toByteArray();
  }

  @Test
  public void gzipMemberWithCommentIsReadAndReservedFlagRefused() throws Exception {
    byte[] data = "a gzip member with a comment".getBytes("US-ASCII");
    // Flag 0x10 says a zero-terminated comment follows the header, so the codec must skip "a
    // comment\0" before it inflates.
    assertArrayEquals(data, codec(CompressionCodec.GZIP).decompress(gzipMember(0x10, "a comment\0", data)));
    try {
      // 0x20 is a reserved gzip flag bit, and it must make decompress throw.
      codec(CompressionCodec.GZIP).decompress(gzipMember(0x20, "", data));
      fail("a reserved flag bit was accepted");
    }
    catch (ArchiveException expected) {
    }
  }

  @Test
  public void gzipStreamWithADamagedCrcIsRefused() throws Exception {
    byte[] data = "gzip data with a checked trailer\n".repeat(100).getBytes("US-ASCII");
    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    try (GZIPOutputStream z = new GZIPOutputStream(packed)) {
      z.write(data);
    }
    byte[] damaged = packed.toByteArray();
    // A gzip stream ends with four CRC-32 bytes and then four length bytes, so length - 8 is the
    // first CRC byte.
    damaged[damaged.length - 8] ^= 1;
    try {
      codec(CompressionCodec.GZIP).decompress(damaged);
      fail("a damaged CRC passed");
    }
    catch (ArchiveException expected) {
      assertTrue(expected.getMessage().contains("CRC"));
    }
  }

  /** Feeds all of data to w at once, as with java.util.zip.Deflater, and inflates the result with the JDK. */
  private static byte[] deflateAndInflate(LzWindow w, byte[] data) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    // Calling setFinishing right after setInput says no more input follows, so the loop calls
    // deflate until isFinished.
    w.setInput(data);
    w.setFinishing();
    while (!w.isFinished()) out.write(buf, 0, w.deflate(buf, 0, buf.length));
    return new InflaterInputStream(new ByteArrayInputStream(out.toByteArray()), new Inflater(true)).readAllBytes();
  }

  @Test
  public void deflaterTakesInputLargerThanItsWindow() throws Exception {
    // 50 characters times 4000 give 200,000 bytes, handed over in a single setInput call.
    byte[] data = "a line of text that the deflater will find again, ".repeat(4000).getBytes("US-ASCII");
    assertArrayEquals(data, deflateAndInflate(new LzWindow(), data));
  }

  @Test
  public void deflaterResetMidStreamStartsClean() throws Exception {
    Random random = new Random(14);
    byte[] first = new byte[20000], second = new byte[40000];
    random.nextBytes(first);
    random.nextBytes(second);
    LzWindow w = new LzWindow();
    w.setInput(first);
    byte[] buf = new byte[4096];
    while (!w.needsInput()) w.deflate(buf, 0, buf.length);
    w.reset();
    assertArrayEquals(second, deflateAndInflate(w, second));
  }

  @Test
  public void rangeStreamKeepsItsPlaceOnShortReads() throws Exception {
    byte[] data = new byte[1000];
    new Random(22).nextBytes(data);
    // A source may return fewer bytes than asked for, as RandomAccessFile.read allows.
    ArchiveReader source = new ArchiveReader(data) {
      public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, Math.min(len, 100));
      }
    };
    // With reads capped at 100 bytes, the 1000 bytes take at least ten reads, and the stream must
    // move its position by each count returned.
    assertArrayEquals(data, new RangeInputStream(source, 0, data.length).readAllBytes());
  }
}

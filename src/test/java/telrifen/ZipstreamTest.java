/*
 * Tests the Zipstream bean against the JDK's java.util.zip classes for raw deflate, zlib and gzip,
 * in both directions: the bean's output must inflate with the JDK, and JDK output must decompress
 * with the bean. They also cover a chunked stream round trip, the text config interface and the
 * bean's descriptor metadata. All tests share one instance, so each test sets the format it needs
 * instead of relying on test order.
 */
package telrifen;

import static org.junit.Assert.*;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ZipstreamTest {
  // Each new Zipstream shows the evaluation notice and waits 3 s, so the tests share one.
  private static Zipstream zipstream;

  @BeforeClass
  public static void createBean() {
    zipstream = new Zipstream();
  }

  /**
   * Gives the same bytes on every run because the seed is fixed. Every third byte is random and
   * the rest repeat a 13-character phrase, so the data is only partly compressible.
   */
  private static byte[] sample(int size) {
    byte[] data = new byte[size];
    Random random = new Random(7);
    for (int i = 0; i < size; i++) {
      // For example, i=0 is random, i=1 gives 'o' and i=2 gives 'm'.
      data[i] = (byte) ((i % 3 == 0) ? random.nextInt(256) : "compress me, ".charAt(i % 13));
    }
    return data;
  }

  private static byte[] jdkDeflate(byte[] data, boolean nowrap) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // With nowrap true the output is raw deflate without a header or checksum; with false it has
    // the zlib wrapper. Closing the stream finishes the deflater, so the bytes are complete before
    // toByteArray.
    try (DeflaterOutputStream z = new DeflaterOutputStream(out, new Deflater(6, nowrap))) {
      z.write(data);
    }
    return out.toByteArray();
  }

  private static byte[] jdkInflate(byte[] data, boolean nowrap) throws Exception {
    // The nowrap flag must match how the data was produced, or inflating fails.
    return new InflaterInputStream(new ByteArrayInputStream(data), new Inflater(nowrap)).readAllBytes();
  }

  @Test
  public void deflateMatchesJdk() throws Exception {
    byte[] data = sample(5000);
    zipstream.setStreamFormat(Zipstream.sfDeflate);
    // The first check sends bean output to the JDK, and the second sends JDK output to the bean.
    assertArrayEquals(data, jdkInflate(zipstream.compressData(data), true));
    assertArrayEquals(data, zipstream.decompressData(jdkDeflate(data, true)));
  }

  @Test
  public void zlibMatchesJdk() throws Exception {
    byte[] data = sample(5000);
    zipstream.setStreamFormat(Zipstream.sfZlib);
    assertArrayEquals(data, jdkInflate(zipstream.compressData(data), false));
    assertArrayEquals(data, zipstream.decompressData(jdkDeflate(data, false)));
  }

  @Test
  public void gzipMatchesJdk() throws Exception {
    byte[] data = sample(5000);
    zipstream.setStreamFormat(Zipstream.sfGzip);
    byte[] packed = zipstream.compressData(data);
    assertArrayEquals(data, new GZIPInputStream(new ByteArrayInputStream(packed)).readAllBytes());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream z = new GZIPOutputStream(out)) {
      z.write(data);
    }
    assertArrayEquals(data, zipstream.decompressData(out.toByteArray()));
  }

  @Test
  public void streamsRoundTripLargeData() throws Exception {
    byte[] data = sample(200000);
    zipstream.setStreamFormat(Zipstream.sfZlib);
    zipstream.setCompressionLevel(6);
    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    OutputStream out = zipstream.getCompressionStream(packed);
    // Splitting the write at 70000 makes the compression stream handle data across separate calls.
    out.write(data, 0, 70000);
    out.write(data, 70000, data.length - 70000);
    // Closing flushes the final compressed data, which must happen before packed is read.
    out.close();
    InputStream in = zipstream.getDecompressionStream(new ByteArrayInputStream(packed.toByteArray()));
    assertArrayEquals(data, in.readAllBytes());
  }

  @Test
  public void configSetsAndQueries() throws Exception {
    zipstream.config("AbsoluteTimeout=true");
    assertEquals("true", zipstream.config("AbsoluteTimeout"));
    zipstream.config("AbsoluteTimeout=false");
    // The lowercase key must still match, so setting names are not case-sensitive.
    assertEquals("false", zipstream.config("absolutetimeout"));
    try {
      zipstream.config("NoSuchSetting=1");
      fail("unknown setting accepted");
    } catch (TelriFenException e) {
      // Only a TelriFenException with this code passes.
      assertEquals(202, e.getCode());
    }
  }

  @Test
  public void beanInfoListsPropertiesEditorsAndIcons() {
    ZipstreamBeanInfo info = new ZipstreamBeanInfo();
    PropertyDescriptor[] props = info.getPropertyDescriptors();
    // The index checks depend on the order of the returned descriptors.
    assertEquals(4, props.length);
    assertEquals("closeBaseStream", props[0].getName());
    assertEquals("compressionLevel", props[1].getName());
    assertEquals(ZipstreamStreamFormatPropertyEditor.class, props[2].getPropertyEditorClass());
    assertEquals(AboutPropertyEditor.class, props[3].getPropertyEditorClass());
    assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_16x16));
    assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_32x32));
  }
}

/*
 * Checks that PRC writes and reads resource databases consistently. An image written by write must
 * read back to the same resources and rewrite identically. Data offsets in the resource headers
 * must follow resources as they are added and removed. read must refuse images that are truncated,
 * lack the resource flag or carry a nonzero appInfo value.
 */
package valsara;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

// -------------------------------------------------------------
// class definitions
// -------------------------------------------------------------
public class PRCTest {

  // -------------------------------------------------------------
  // Function   : image (a resource database with two resources)
  // -------------------------------------------------------------
  private static byte[] image(int flags, int appinfo) throws Exception {
    // Code has 3 data bytes and data has 5, which the offset checks below rely on.
    PRC prc = new PRC();
    PRC_Header header = new PRC_Header(prc);
    header.setName("Demo");
    header.setFlags(flags);
    header.setAppInfo(appinfo);
    prc.setHeader(header);
    prc.newResource(PRC.strToType("code"), 1).setBuffer(new byte[] { 1, 2, 3 });
    prc.newResource(PRC.strToType("data"), 0).setBuffer(new byte[] { 4, 5, 6, 7, 8 });
    return prc.write();
  }

  @Test
  public void writeReadRoundTrip() throws Exception {
    byte[] image = image(PRC_Header.PRC_FLAGS_RESOURCE, 0);
    PRC prc = new PRC();
    prc.read(image);

    // Besides the header and the two resource headers, the image holds two more bytes plus the 3 +
    // 5 data bytes.
    assertEquals(PRC_Header.PRC_HEADERSIZE + 2 * PRC_ResourceHeader.PRC_RES_HEADERSIZE + 2 + 8, image.length);
    assertArrayEquals(new byte[] { 4, 5, 6, 7, 8 }, prc.getResource(PRC.strToType("data"), 0).getBuffer());
    assertArrayEquals(image, prc.write());
  }

  @Test
  public void offsetsFollowNewAndRemoved() throws Exception {
    PRC prc = new PRC();
    prc.read(image(PRC_Header.PRC_FLAGS_RESOURCE, 0));
    PRC_Resource code = prc.getResource(PRC.strToType("code"), 1);
    PRC_Resource data = prc.getResource(PRC.strToType("data"), 0);

    // The code data starts at 100, and the data resource follows its 3 bytes at 103.
    assertEquals(100, code.getHeader().getOffset());
    assertEquals(103, data.getHeader().getOffset());

    // One more resource header moves each data offset by 10; the new data goes last, at 113 + 5 =
    // 118.
    PRC_Resource added = prc.newResource(PRC.strToType("TSIG"), 2);
    added.setBuffer(new byte[] { 9, 9 });
    assertEquals(110, code.getHeader().getOffset());
    assertEquals(113, data.getHeader().getOffset());
    assertEquals(118, added.getHeader().getOffset());

    // Removing code drops its header and its 3 bytes, so data returns to 100 and added sits at 100
    // + 5.
    prc.remResource(code);
    assertEquals(100, data.getHeader().getOffset());
    assertEquals(105, added.getHeader().getOffset());

    File file = File.createTempFile("prc", ".prc");
    file.deleteOnExit();
    // The file starts with 200 zero bytes, more than the image, so the read-back checks writing
    // over existing content.
    Files.write(file.toPath(), new byte[200]);
    prc.write(file);
    PRC copy = new PRC();
    copy.read(file);
    assertArrayEquals(new byte[] { 9, 9 }, copy.getResource(PRC.strToType("TSIG"), 2).getBuffer());
  }

  @Test
  public void readRefusesBadDatabases() throws Exception {
    // The cases are an image cut to 85 bytes, an image with no flags, and an image with appInfo
    // set to 1.
    byte[][] bad = {
      Arrays.copyOf(image(PRC_Header.PRC_FLAGS_RESOURCE, 0), 85),
      image(0, 0),
      image(PRC_Header.PRC_FLAGS_RESOURCE, 1)
    };
    for (byte[] image : bad) {
      try {
        new PRC().read(image);
        fail("read accepted a bad database");
      } catch (Exception expected) {
      }
    }
  }
}

// ---------------=================-------------------------------------------
// end of file
// ---------------=================-------------------------------------------

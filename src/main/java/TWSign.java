/*
 * Produces SHA1withRSA signatures with an RSA private key given as PKCS#8 bytes. appSignature
 * covers the padded app name, creator ID and type, then the type, id and contents of each resource
 * that tw_process admits. cdeSignature signs purchase info alone. lckSignature signs purchase
 * info, lock requirements and an existing signature, then prefixes the first requirements byte.
 * tw_process keeps the app signature, purchase info, lock signature, skip-listed and high-bit
 * types out of the app hash. Adding those resources later therefore leaves the app signature's
 * input unchanged. When DEBUG_MODE is nonzero, debugOut prints each byte range fed to a signature.
 */
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import valsara.PRC;
import valsara.PRC_Header;
import valsara.PRC_Resource;
import valsara.PRC_ResourceHeader;

// -------------------------------------------------------------
// class definitions
// -------------------------------------------------------------
public class TWSign {

  // debug mode (enable to see byte streams)
  public static int DEBUG_MODE = 0;

  // TWExec signature resources
  public final static int TSIG_SKIP_LIST = 0;
  /**
   * Not excluded by tw_process, so lock requirements stored in the image are covered by the app
   * signature.
   */
  public final static int TSIG_HW_LOCK_REQUIREMENTS = 1;
  /**
   * Excluded from the app hash, since the app signature cannot cover itself.
   */
  public final static int TSIG_APP_SIGNATURE = 2;
  public final static int TSIG_PURCHASE_INFO = 3;
  public final static int TSIG_HW_LOCK_SIGNATURE = 4;

  // -------------------------------------------------------------
  // Function   : cdeSignature
  // -------------------------------------------------------------
  public static byte[] cdeSignature(byte[] keyf, byte[] purchaseInfo) throws Exception {
    // keyf must be DER-encoded PKCS#8 RSA key bytes; anything else makes generatePrivate throw.
    PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyf));
    Signature signature = Signature.getInstance("SHA1withRSA");

    signature.initSign(key);
    signature.update(purchaseInfo, 0, purchaseInfo.length);
    debugOut(purchaseInfo, 0, purchaseInfo.length);

    // Returns raw signature bytes whose length equals the RSA modulus size in bytes.
    return signature.sign();
  }

  // -------------------------------------------------------------
  // Function   : appSignature
  // -------------------------------------------------------------
  public static byte[] appSignature(byte[] keyf, byte[] prcImage) throws Exception {
    PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyf));
    Signature signature = Signature.getInstance("SHA1withRSA");
    signature.initSign(key);

    PRC prc = new PRC();
    // The image is reparsed from bytes, so what is signed is exactly the serialized image at call
    // time.
    prc.read(prcImage);

    PRC_Header header = prc.getHeader();

    // copy in the application name into the algorithm
    byte[] name1 = header.getName().getBytes();
    byte[] name2 = new byte[PRC_Header.PRC_MAX_NAMESIZE];
    // Same zero-padding as TWPrc.app_keyID, giving a fixed-width name field.
    System.arraycopy(name1, 0, name2, 0, name1.length);

    signature.update(name2, 0, PRC_Header.PRC_MAX_NAMESIZE);
    debugOut(name2, 0, PRC_Header.PRC_MAX_NAMESIZE);

    // creator id and application type (palm os format)
    signature.update(PRC.typeToByteArray(header.getCreatorID()), 0, 4);
    debugOut(PRC.typeToByteArray(header.getCreatorID()), 0, 4);

    signature.update(PRC.typeToByteArray(header.getType()), 0, 4);
    debugOut(PRC.typeToByteArray(header.getType()), 0, 4);

    // Resources are visited in stored order, so reordering them in the image changes the
    // signature.
    for (int i = 0; i < header.getRecordCount(); i++) {
      PRC_Resource resource = prc.getResource(i);

      // The skip list is rescanned for every resource.
      if (tw_process(prc, resource)) {
        // resource type, resource id and contents (palm os format)
        signature.update(PRC.typeToByteArray(resource.getHeader().getType()), 0, 4);
        debugOut(PRC.typeToByteArray(resource.getHeader().getType()), 0, 4);

        signature.update(PRC.typeToByteArray(resource.getHeader().getId()), 0, 4);
        debugOut(PRC.typeToByteArray(resource.getHeader().getId()), 0, 4);

        // Only the first getSize() bytes of the buffer are fed.
        signature.update(resource.getBuffer(), 0, resource.getSize());
        debugOut(resource.getBuffer(), 0, resource.getSize());
      }
    }

    return signature.sign();
  }

  // -------------------------------------------------------------
  // Function   : lckSignature
  // -------------------------------------------------------------
  public static byte[] lckSignature(byte[] keyf, byte[] purchaseInfo, byte[] req, byte[] signature_in) throws Exception {
    PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyf));
    Signature signature = Signature.getInstance("SHA1withRSA");
    signature.initSign(key);

    // The three inputs are fed in this fixed order with no length markers between them.
    signature.update(purchaseInfo, 0, purchaseInfo.length);
    debugOut(purchaseInfo, 0, purchaseInfo.length);

    signature.update(req, 0, req.length);
    debugOut(req, 0, req.length);

    signature.update(signature_in, 0, signature_in.length);
    debugOut(signature_in, 0, signature_in.length);

    byte[] result = signature.sign();
    // The output is one byte longer than the raw signature.
    byte[] lockSignature = new byte[1+result.length];

    // place the lock requirements + signature
    lockSignature[0] = req[0];
    System.arraycopy(result,0,lockSignature,1,result.length);

    return lockSignature;
  }

  // -------------------------------------------------------------
  // Function   : tw_process
  // -------------------------------------------------------------
  private static boolean tw_process(PRC prc, PRC_Resource resource) {
    // Starts as hashed; every rule below can only clear it, so the rules may be applied in any
    // order.
    boolean result = true;
    PRC_ResourceHeader header = resource.getHeader();

    // exception: app signature should not be hashed
    if (header.getType() == PRC.strToType("TSIG")) {
      if (header.getId() == TSIG_APP_SIGNATURE)
        result = false;
    }

    // exception: resources named in the skip list (8 byte entries) are not hashed
    PRC_Resource skipList = prc.getResource(PRC.strToType("TSIG"), TSIG_SKIP_LIST);
    if (skipList != null) {
      byte[] buffer = skipList.getBuffer();

      // Each entry is 8 bytes: a 4-byte big-endian type, a 2-byte big-endian id and 2 ignored
      // bytes. Trailing bytes that do not complete an entry are dropped, so 20 bytes give 2
      // entries.
      for (int i = 0, x = 0, type = 0, id = 0; i < (buffer.length>>3); i++) {
        // read in the type
        type = 0; x = 4;
        // x runs 3..0, so 3-x reads offsets 0..3, most significant byte first. Adding 256 undoes
        // sign extension, so bytes 0x01 0x02 0x03 0xFF give 0x010203FF.
        while (x != 0) {
          x--;
          type <<= 8;
          if (buffer[i*8+0+(3-x)] < 0)
            type |= buffer[i*8+0+(3-x)]+256;
          else
            type |= buffer[i*8+0+(3-x)];
        }

        // read in the id
        id = 0; x = 2;
        // Reads offsets 4 and 5 the same way, giving an id in 0..65535.
        while (x != 0) {
          x--;
          id <<= 8;
          if (buffer[i*8+4+(1-x)] < 0)
            id |= buffer[i*8+4+(1-x)]+256;
          else
            id |= buffer[i*8+4+(1-x)];
        }

        // Any matching entry clears the result; later entries cannot set it back.
        if (type == header.getType() && id == header.getId()) 
          result = false;
      }
    }

    if (header.getType() == PRC.strToType("TSIG")) {
      if (header.getId() == TSIG_PURCHASE_INFO)
        result = false;
    }

    if (header.getType() == PRC.strToType("TSIG")) {
      if (header.getId() == TSIG_HW_LOCK_SIGNATURE)
        result = false;
    }

    // resources with the high bit set in their type are not hashed
    if ((header.getType() & 0x80000000) != 0)
      result = false;

    return result;
  }

  // -------------------------------------------------------------
  // Function   : debugOut
  // -------------------------------------------------------------
  public static void debugOut(byte[] buffer, int ofs, int outsize) {
    // Returns before any allocation when debugging is off.
    if (DEBUG_MODE == 0)
      return;

    // normalize the buffer (2's complement)
    int[] buf = new int[buffer.length];
    for (int ii = 0; ii < buffer.length; ii++) {
      buf[ii] = buffer[ii];
      if (buf[ii] < 0)
        buf[ii] += 256;
    }

    System.out.println("debug out: size = "+buf.length+" ofs = "+ofs+" outsize = "+outsize);

    StringBuffer out = new StringBuffer("  ");
    // ofs + outsize must not exceed the buffer length, or indexing throws.
    for (int i = ofs; i < (ofs+outsize); i++) {
      out.append("0x");
      // Pads to two hex digits, so 10 prints as 0x0a.
      if (buf[i] < 16)
        out.append("0");
      out.append(Integer.toHexString(buf[i])+" ");

      // Breaks are based on the absolute index i, so with a nonzero ofs the first line can hold
      // fewer than eight bytes.
      if (i%8 == 7)
        out.append("\n  ");
    }
    System.out.println(out);
    System.out.println("debug out: end\n");
  }

}

// ---------------=================-------------------------------------------
// end of file
// ---------------=================-------------------------------------------

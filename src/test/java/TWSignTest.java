/*
 * Exercises the development and commerce signing tools on small resource databases built in a
 * temporary folder with a fresh RSA key. A test builds a database with prcFile and runs
 * TWSignDevelopment or TWSignCommerce on the file in place through their main methods. It then
 * reopens the file as a TWPrc and checks its TSIG resources, verifying signatures against the
 * public half of the key. setUp must run first, because the helpers read keys and keyName.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valsara.PRC;
import valsara.PRC_Header;

// -------------------------------------------------------------
// class definitions
// -------------------------------------------------------------
public class TWSignTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Replaced before each test, so no signature carries over from another test.
   */
  private KeyPair keys;
  /**
   * Path of the key file without its extension, which is the form the tools are given.
   */
  private String keyName;

  private static final byte[] CODE = { 1, 2, 3 };
  /**
   * Buffer of the skip-list TSIG resource; appStream expects these bytes verbatim in the signed
   * stream.
   */
  private static final byte[] SKIP = { 't', 'A', 'I', 'N', 0x03, (byte)0xE8, 0, 0 };
  private static final byte[] BUY  = { 'b', 'u', 'y', 9 };
  private static final byte[] LOCK = { 5, 6, 7 };

  @Before
  public void setUp() throws Exception {
    // A new 1024-bit RSA pair for each test; only the encoded private key is written to disk, at
    // keyName plus ".prv".
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    keys = generator.generateKeyPair();
    keyName = new File(dir.getRoot(), "dev").getPath();
    Files.write(new File(keyName + ".prv").toPath(), keys.getPrivate().getEncoded());
  }

  // -------------------------------------------------------------
  // Function   : prcFile
  // -------------------------------------------------------------
  private File prcFile(boolean stale) throws Exception {
    PRC prc = new PRC();
    PRC_Header header = new PRC_Header(prc);
    header.setName("Demo");
    header.setFlags(PRC_Header.PRC_FLAGS_RESOURCE);
    header.setType(PRC.strToType("appl"));
    header.setCreatorID(PRC.strToType("DEMO"));
    prc.setHeader(header);

    // Of these four resources, appStream expects only the code resource and the skip list in the
    // signed stream.
    prc.newResource(PRC.strToType("code"), 1).setBuffer(CODE);
    prc.newResource(PRC.strToType("TSIG"), TWSign.TSIG_SKIP_LIST).setBuffer(SKIP);
    prc.newResource(PRC.strToType("tAIN"), 1000).setBuffer(new byte[] { 8 });
    prc.newResource(0x80414243, 1).setBuffer(new byte[] { 9 });
    // Adds purchase-info and lock-signature resources, which development signing must remove.
    if (stale) {
      prc.newResource(PRC.strToType("TSIG"), TWSign.TSIG_PURCHASE_INFO).setBuffer(new byte[] { 1 });
      prc.newResource(PRC.strToType("TSIG"), TWSign.TSIG_HW_LOCK_SIGNATURE).setBuffer(new byte[] { 2 });
    }

    File file = dir.newFile();
    prc.write(file);
    return file;
  }

  // -------------------------------------------------------------
  // Function   : appStream (what TSIG 2 must sign for prcFile)
  // -------------------------------------------------------------
  private static byte[] appStream() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The name is zero-padded to PRC_MAX_NAMESIZE bytes, followed by the creator and then the
    // type.
    out.write(Arrays.copyOf("Demo".getBytes(), PRC_Header.PRC_MAX_NAMESIZE));
    out.write("DEMO".getBytes());
    out.write("appl".getBytes());
    // Each included resource adds its four-character type, then its id as four big-endian bytes
    // (0,0,0,1 for code id 1), then its data.
    out.write("code".getBytes());
    out.write(new byte[] { 0, 0, 0, 1 });
    out.write(CODE);
    out.write("TSIG".getBytes());
    // The skip-list resource follows with four zero id bytes and the SKIP data.
    out.write(new byte[] { 0, 0, 0, 0 });
    out.write(SKIP);
    return out.toByteArray();
  }

  private boolean verifies(byte[] data, byte[] sig) throws Exception {
    // Checks a SHA1withRSA signature with the public key, matching the private key the tools read
    // from disk.
    Signature signature = Signature.getInstance("SHA1withRSA");
    signature.initVerify(keys.getPublic());
    signature.update(data);
    return signature.verify(sig);
  }

  private static TWPrc open(File file) throws Exception {
    return new TWPrc(Files.readAllBytes(file.toPath()));
  }

  private File signed() throws Exception {
    File file = prcFile(true);
    // The development tool takes the key name and then the database path.
    TWSignDevelopment.main(new String[] { keyName, file.getPath() });
    return file;
  }

  @Test
  public void developmentSignsApplicationAndClearsCommerce() throws Exception {
    TWPrc prc = open(signed());

    assertNull(prc.getResource("TSIG", TWSign.TSIG_PURCHASE_INFO));
    assertNull(prc.getResource("TSIG", TWSign.TSIG_HW_LOCK_SIGNATURE));
    assertTrue(verifies(appStream(), prc.getResource("TSIG", TWSign.TSIG_APP_SIGNATURE)));
  }

  @Test
  public void developmentWithWrongArgumentsLeavesFile() throws Exception {
    File file = prcFile(true);
    byte[] before = Files.readAllBytes(file.toPath());

    // With only the database path given, the tool must leave the file byte-for-byte unchanged.
    TWSignDevelopment.main(new String[] { file.getPath() });

    assertArrayEquals(before, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void commerceAddsPurchaseInfoAndLockSignature() throws Exception {
    File file = signed();
    File buy = dir.newFile(), lock = dir.newFile();
    Files.write(buy.toPath(), BUY);
    Files.write(lock.toPath(), LOCK);

    // Argument order: purchase-info file, lock file, key name, database.
    TWSignCommerce.main(new String[] { buy.getPath(), lock.getPath(), keyName, file.getPath() });

    TWPrc prc = open(file);
    byte[] app = prc.getResource("TSIG", TWSign.TSIG_APP_SIGNATURE);
    byte[] lck = prc.getResource("TSIG", TWSign.TSIG_HW_LOCK_SIGNATURE);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    stream.write(BUY);
    stream.write(LOCK);
    stream.write(app);

    assertArrayEquals(BUY, prc.getResource("TSIG", TWSign.TSIG_PURCHASE_INFO));
    // The lock-signature resource starts with the first byte of the lock data; the rest is a
    // signature over purchase info, lock data and app signature joined in that order.
    assertEquals(LOCK[0], lck[0]);
    assertTrue(verifies(stream.toByteArray(), Arrays.copyOfRange(lck, 1, lck.length)));
    // Commerce signing must leave the app signature valid.
    assertTrue(verifies(appStream(), app));
  }

  @Test
  public void commerceRefusesUnsignedPrc() throws Exception {
    // This database was never development-signed, so it has no app signature, and commerce signing
    // must not touch the file.
    File file = prcFile(false);
    byte[] before = Files.readAllBytes(file.toPath());
    File buy = dir.newFile();
    Files.write(buy.toPath(), BUY);

    // The same file serves as both the purchase-info input and the lock input.
    TWSignCommerce.main(new String[] { buy.getPath(), buy.getPath(), keyName, file.getPath() });

    assertArrayEquals(before, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void cdeSignatureSignsPurchaseInfo() throws Exception {
    // cdeSignature takes the encoded private key bytes and signs the data given.
    assertTrue(verifies(BUY, TWSign.cdeSignature(keys.getPrivate().getEncoded(), BUY)));
  }

  @Test
  public void keyIdsFallInTheirRanges() throws Exception {
    TWPrc prc = open(prcFile(false));

    // Each key id, whether derived from the app, the purchase info or the lock data, must fall
    // inside its own index range.
    assertTrue(prc.app_keyID() >= TWPrc.FIRST_APP_KEY_INDEX && prc.app_keyID() <= TWPrc.LAST_APP_KEY_INDEX);
    assertTrue(prc.cde_keyID(BUY) >= TWPrc.FIRST_CDE_KEY_INDEX && prc.cde_keyID(BUY) <= TWPrc.LAST_CDE_KEY_INDEX);
    assertTrue(prc.hdw_keyID(LOCK) >= TWPrc.FIRST_HDW_KEY_INDEX && prc.hdw_keyID(LOCK) <= TWPrc.LAST_HDW_KEY_INDEX);
    // rotl(rotl(0 ^ gScatter[0x00]) ^ gScatter[0xFF]), rotl being a rotate left by one bit
    assertEquals(-758810525, TWPrc.hash(0, new byte[] { 0x00, (byte)0xFF }, 2));
  }
}

// ---------------=================-------------------------------------------
// end of file
// ---------------=================-------------------------------------------

/*
 * Wraps a PRC image parsed by the valsara library so callers can read, replace and remove
 * resources and then serialize the edited image with image(). It also derives key-table indexes.
 * hash folds bytes through the 256-entry gScatter table with a one-bit rotate. app_keyID,
 * cde_keyID and hdw_keyID each reduce the resulting seed into one of three seven-slot ranges: 0–6,
 * 7–13 and 14–20. Every instance method reads the parsed prc, so an object must come from the
 * buffer constructor before any of them is called.
 */
import valsara.PRC;
import valsara.PRC_Header;
import valsara.PRC_Resource;

// -------------------------------------------------------------
// class definitions
// -------------------------------------------------------------
public class TWPrc {

  /**
   * Shared parsed image; only the buffer constructor assigns it, and every instance method reads
   * or edits it in place.
   */
  private PRC prc;

  // 0 - 6    = TSIG_KEY_ID_PRC
  // 7 - 13   = TSIG_KEY_ID_CDE
  // 14 - 20  = TSIG_KEY_ID_HW

  // set the required ranges for the table
  final static public int FIRST_APP_KEY_INDEX = 0;
  /**
   * LAST equals FIRST + COUNT - 1, but the keyID methods use only FIRST and COUNT, so moving a
   * range means keeping all three constants in step.
   */
  final static public int LAST_APP_KEY_INDEX = 6;
  final static public int APP_KEY_COUNT = 7;

  // set the required ranges for the table
  final static public int FIRST_CDE_KEY_INDEX = 7;
  /**
   * Same layout as the application range, shifted to start at 7.
   */
  final static public int LAST_CDE_KEY_INDEX = 13;
  final static public int CDE_KEY_COUNT = 7;

  // set the required ranges for the table
  final static public int FIRST_HDW_KEY_INDEX = 14;
  /**
   * Same layout again, starting at 14, so the three ranges tile 0..20 with no overlap.
   */
  final static public int LAST_HDW_KEY_INDEX = 20;
  final static public int HDW_KEY_COUNT = 7;

  // -------------------------------------------------------------
  // Function   : TWPrc
  // -------------------------------------------------------------
  private TWPrc() {
  }

  // -------------------------------------------------------------
  // Function   : TWPrc
  // -------------------------------------------------------------
  public TWPrc(byte[] buffer) throws Exception {
    prc = new PRC();
    // Parsing failures from a malformed buffer propagate out of the constructor, so no half-built
    // object is returned.
    prc.read(buffer);
  }

  // -------------------------------------------------------------
  // Function   : image
  // -------------------------------------------------------------
  public byte[] image() throws Exception {
    // Serializes the current state, including every resource added or removed since construction.
    return prc.write();
  }

  // ---------------=================-------------------------------------------
  // constants
  // ---------------=================-------------------------------------------
final static public int gScatter[] = { // 256 entries, one per byte value
    1511353538, 771575734, 113272751, 1655654518, 1111557421, 1450202054,
    182063370, 304304652, 237590008, 2063926177, 2062694462, 1385175337, 538929325, 1839210016, 2097497046,
    1725264310, 652816762, 1345864157, 667097154, 673266848, 977353136, 358116278, 118426198, 779775575,
    1196841542, 1352533326, 1887658441, 1228481872, 1296631380, 1463747468, 669608887, 1200312451, 1773217176,
    813765914, 1405230368, 284321261, 890732276, 1446994151, 1103316327, 230828304, 1870279406, 1164530853,
    2069057748, 1604583790, 2093762094, 1585578828, 705633042, 1779917074, 829701124, 371200917, 1279676849,
    719993607, 1858748640, 1970224768, 964519589, 1656883678, 262038743, 1789812175, 1995182789, 228222508,
    615605797, 1773144713, 1543465037, 725560586, 20581286, 1549618040, 114718045, 1473263251, 392302427,
    1664045994, 549877368, 876878954, 617158891, 1706381556, 1926633733, 518197298, 788482080, 1930644074,
    1245859282, 1003242003, 1342918502, 1920929512, 754658188, 1299076924, 1390943823, 600191885, 1579508040,
    1561227355, 537074705, 1875190330, 848771325, 860307495, 2042524166, 150026264, 895429127, 545599959,
    149972524, 1540387855, 473725862, 361373607, 962807203, 1333605712, 203585405, 199891290, 1716805425,
    1445464524, 767110164, 1049508531, 1459031489, 1301482682, 299777878, 842273275, 183522016, 798381333,
    1713459475, 233641599, 1457193279, 312243228, 2034593151, 1134440207, 1355118388, 2049180624, 264507313,
    142559359, 212953400, 2000766329, 138949670, 496991274, 689192042, 421154850, 1345485627, 1751074410,
    727281931, 762007320, 672619446, 1525828897, 744299776, 1359106159, 943613246, 753153587, 1425307219,
    1346577277, 1965298398, 1670319626, 711159218, 1470383964, 1408773511, 715603472, 719542511, 1949395309,
    1327447691, 2091914041, 975515006, 1678406608, 984683042, 461591671, 1573407482, 920660973, 1761233384,
    1489791299, 1239766432, 1048338670, 519733085, 781127707, 1032069331, 1329080898, 1491433060, 664675582,
    790833558, 1350776348, 1587830725, 405043185, 1228284181, 492906481, 676539307, 639513470, 916588317,
    887686910, 314600486, 568152880, 1061246111, 986070208, 1676822442, 780544537, 878786097, 1203184506,
    530611087, 982612300, 759518860, 168699059, 733310607, 1213011555, 329464079, 909404085, 1154700107,
    106570233, 2368571, 1193545742, 1120754374, 942558769, 1726422069, 250350611, 757888744, 1855010094,
    335441223, 388985688, 531311868, 270548889, 2012169824, 1369863482, 2126149682, 835590942, 1144284047,
    412768086, 2080259102, 1063141615, 1471891596, 2137719822, 1792034616, 1944783936, 2070350639, 1930176779,
    1689937242, 576807113, 1854811638, 713385398, 1039991365, 1308713287, 1132006019, 1735330237, 1242455068,
    316683771, 199707676, 108815252, 1880376807, 1583899433, 1435204138, 1609375474, 258767377, 2010525594,
    1988694715, 2014917456, 874872043, 1488591643, 704394496, 2146263661, 461639463, 1434150140, 2087934927,
    627459789, 142684253, 365961873, 141502497, 874082869, 1749561737, 1565025717
   };

// -------------------------------------------------------------
// Function   : hash
// -------------------------------------------------------------
  static public int hash(int seed, byte[] buffer, int length) {
    // Only the first length bytes are read; length larger than buffer.length throws
    // ArrayIndexOutOfBoundsException, and length 0 returns the seed unchanged.
    for (int j = 0; j < length; j++) {
      // Masking maps signed bytes -128..-1 to 128..255, so the index always lies in 0..255; byte
      // -1 selects entry 255.
      seed = seed ^ gScatter[buffer[j] & 0xFF];
      // A 32-bit rotate left by one: the top bit moves to bit 0. For example, 0x80000001 becomes
      // 0x00000003, so the order of input bytes changes the result.
      seed = (seed << 1) ^ (seed >>> 31);
    }
    return seed;
  }

// -------------------------------------------------------------
// Function   : app_keyID
// -------------------------------------------------------------
  public int app_keyID() {
    // The app index depends only on the header name, type and creator ID, not on any resource
    // contents.
    int seed = 0;
    PRC_Header prcHeader = prc.getHeader();

    // read in the application name
    byte[] buffer = prcHeader.getName().getBytes();
    // The name is zero-padded to a fixed width so the hash always covers PRC_MAX_NAMESIZE bytes;
    // an encoded name longer than that makes arraycopy throw IndexOutOfBoundsException.
    byte[] name = new byte[PRC_Header.PRC_MAX_NAMESIZE];
    System.arraycopy(buffer, 0, name, 0, buffer.length);
    seed = hash(seed, name, PRC_Header.PRC_MAX_NAMESIZE);

    // convert the type field to byte stream
    seed = hash(seed, PRC.typeToByteArray(prcHeader.getType()), 4);
    // Type is hashed before creator ID here, the reverse of the order appSignature feeds them to
    // the signature.
    seed = hash(seed, PRC.typeToByteArray(prcHeader.getCreatorID()), 4);

    // adjust for the range required
    int k = (seed % APP_KEY_COUNT);
    // Java's % keeps the dividend's sign, so a negative seed gives -6..-1 and adding the count
    // maps it into 0..6. For example, seed -10 gives -3, then 4.
    if (k < 0)
      k += APP_KEY_COUNT;

    // Always in 0..6.
    return FIRST_APP_KEY_INDEX + k;
  }

// -------------------------------------------------------------
// Function   : cde_keyID
// -------------------------------------------------------------
  public int cde_keyID(byte[] buffer) {
    // The CDE index depends only on the given block; for example, seed 20 gives 20 % 7 = 6, which
    // becomes index 13.
    int seed = 0;

    // take in the signature info block and add it
    seed = hash(seed, buffer, buffer.length);

    // adjust for the range required
    int k = (seed % CDE_KEY_COUNT);
    if (k < 0)
      k += CDE_KEY_COUNT;

    return FIRST_CDE_KEY_INDEX + k;
  }

// -------------------------------------------------------------
// Function   : hdw_keyID
// -------------------------------------------------------------
  public int hdw_keyID(byte[] buffer) {
    // The block is hashed first and the padded name second; because hash rotates, swapping that
    // order gives a different index.
    int seed = 0;

    // take in the signature info block and add it
    seed = hash(seed, buffer, buffer.length);

    // read in the application name
    byte[] name1 = prc.getHeader().getName().getBytes();
    byte[] name2 = new byte[PRC_Header.PRC_MAX_NAMESIZE];
    System.arraycopy(name1, 0, name2, 0, name1.length);
    seed = hash(seed, name2, PRC_Header.PRC_MAX_NAMESIZE);

    // adjust for the range required
    int k = (seed % HDW_KEY_COUNT);
    if (k < 0)
      k += HDW_KEY_COUNT;

    // Always in 14..20.
    return FIRST_HDW_KEY_INDEX + k;
  }

  // -------------------------------------------------------------
  // Function   : getResource
  // -------------------------------------------------------------
  public byte[] getResource(String id, int idValue) throws Exception {
    // A null result means the resource is absent, which callers can tell apart from an empty
    // resource.
    byte[] result = null;
    PRC_Resource resource = prc.getResource(PRC.strToType(id), idValue);

    if (resource != null) {
      // copy it into an array
      result = new byte[resource.getSize()];
      resource.write(result);
    }

    return result;
  }

  // -------------------------------------------------------------
  // Function   : addResource
  // -------------------------------------------------------------
  public void addResource(String id, int idValue, byte[] chunk) throws Exception {
    // Removing first keeps at most one resource per type and id pair.
    remResource(id, idValue);

    PRC_Resource resource = prc.newResource(PRC.strToType(id), idValue);
    // The new resource lives inside prc, so it appears in the next image() output.
    resource.setBuffer(chunk);
  }

  // -------------------------------------------------------------
  // Function   : remResource
  // -------------------------------------------------------------
  public void remResource(String id, int idValue) throws Exception {
    PRC_Resource resource = prc.getResource(PRC.strToType(id), idValue);

    // A missing resource is a no-op, so callers may remove unconditionally before adding.
    if (resource != null)
      prc.remResource(resource);
  }
}

// ---------------=================-------------------------------------------
// end of file
// ---------------=================-------------------------------------------

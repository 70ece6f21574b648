/*
 * Holds the fixed-size database header that opens a PRC image and converts it to and from exactly
 * PRC_HEADERSIZE big-endian bytes. PRC.read passes the first bytes of a file to read and then
 * rejects the image unless the resource flag is set, while PRC.write asks write for the same bytes
 * and puts them first. The record count kept here is the count PRC uses to walk its resource
 * lists, and PRC.newResource and remResource change it through setRecordCount.
 */
package valsara;

public class PRC_Header
{
    // constants
    public static int         PRC_MAX_NAMESIZE        = 32;
    /**
     * Equals 78 bytes, the sum of the layout read and write walk: 32 name bytes, two 2-byte
     * fields, ten 4-byte fields and a 2-byte record count (32 + 4 + 40 + 2). Both size checks and
     * PRC's buffer arithmetic use it, so it must change together with that layout.
     */
    public static int         PRC_HEADERSIZE          = 0x4E;

    /**
     * Bit masks for the 16-bit flags field; PRC.read refuses any header whose PRC_FLAGS_RESOURCE
     * bit is clear.
     */
    public static int PRC_FLAGS_RESOURCE     = 0x0001; // 0000 0000 0000 0001
    public static int PRC_FLAGS_READONLY     = 0x0002; // 0000 0000 0000 0010
    public static int PRC_FLAGS_DIRTY        = 0x0004; // 0000 0000 0000 0100
    public static int PRC_FLAGS_BACKUP       = 0x0008; // 0000 0000 0000 1000
    public static int PRC_FLAGS_NEWER        = 0x0010; // 0000 0000 0001 0000
    public static int PRC_FLAGS_RESET        = 0x0020; // 0000 0000 0010 0000
    public static int PRC_FLAGS_COPYPREVENT  = 0x0040; // 0000 0000 0100 0000
    public static int PRC_FLAGS_STREAM       = 0x0080; // 0000 0000 1000 0000
    public static int PRC_FLAGS_HIDDEN       = 0x0100; // 0000 0001 0000 0000
    public static int PRC_FLAGS_LAUNCHABLE   = 0x0200; // 0000 0010 0000 0000
    public static int PRC_FLAGS_RECYCLABLE   = 0x0400; // 0000 0100 0000 0000
    public static int PRC_FLAGS_BUNDLE       = 0x0800; // 0000 1000 0000 0000
    public static int PRC_FLAGS_OPEN         = 0x8000; // 1000 0000 0000 0000

	// vars
	protected PRC prc;
	/**
	 * Copied byte for byte to and from the image; unused tail bytes stay zero, and a name filling
	 * all 32 bytes carries no zero terminator.
	 */
	private byte        name[]            = new byte[PRC_MAX_NAMESIZE];
	private int         flags;
	private int         version;
	private int         ctime;
	private int         mtime;
	private int         btime;
	private int         modnum;
	private int         appinfo;
	private int         sortinfo;
	private int         type;
	private int         cid;
	private int         unique_id_seed;
	private int         next_record_list;
	/**
	 * Read and written as 16 bits, so it is 0 to 65535 after read, and write keeps only the low 16
	 * bits of a larger value.
	 */
	private int         nrecords;


	public PRC_Header(PRC newPRC)
	{
		// alloc var
		this.prc = newPRC;

		// init vars
		for (int loop=0; loop<PRC_MAX_NAMESIZE; loop++)
			this.name[loop] = 0;

		this.flags            = 0;
		this.version          = 0;
		this.ctime            = 0;
		this.mtime            = 0;
		this.btime            = 0;
		this.modnum           = 0;
		this.appinfo          = 0;
		this.sortinfo         = 0;
		this.type             = 0;
		this.cid              = 0;
		this.unique_id_seed   = 0;
		this.next_record_list = 0;
		this.nrecords         = 0;
	}

	// properties
	public String getName()
	{
		// Decodes with the platform default charset and trims, which strips the zero padding left
		// by setName or the constructor.
		return new String(this.name).trim();
	}

	/**
	 * Zeroes all 32 bytes first so a shorter name leaves nothing of the previous one, then copies
	 * at most 32 bytes of the default-charset encoding; a 40-byte encoding keeps its first 32.
	 */
	public void setName(final String nName)
	{
	    // get String as byte[]
		byte buffer[] = nName.getBytes();

		// clear buffer
		for (int loop=0; loop<PRC_MAX_NAMESIZE; loop++)
			this.name[loop] = 0;

		// overwrite incoming chars
		for (int loop=0; (loop<buffer.length && loop<PRC_MAX_NAMESIZE); loop++)
			this.name[loop] = buffer[loop];
	}

	public int getFlags()
	{
		return this.flags;
	}

	public void setFlags(final int nFlags)
	{
		this.flags = nFlags;
	}

	public int getVersion()
	{
		return this.version;
	}

	public void setVersion(final int nVersion)
	{
		this.version = nVersion;
	}

	public int getCreationTime()
	{
		return this.ctime;
	}

	public void setCreationTime(final int nTime)
	{
		this.ctime = nTime;
	}

	public int getModificationTime()
	{
		return this.mtime;
	}

	public void setModificationTime(final int nTime)
	{
		this.mtime = nTime;
	}

	public int getLastBackupTime()
	{
		return this.btime;
	}

	public void setLastBackup(final int nTime)
	{
		this.btime = nTime;
	}

	public int getModificationNumber()
	{
		return this.modnum;
	}

	public void setModificationNumber(final int number)
	{
		this.modnum = number;
	}

	public int getAppInfo()
	{
		return this.appinfo;
	}

	public void setAppInfo(final int info)
	{
		this.appinfo  = info;
	}

	public int getSortInfo()
	{
		return this.sortinfo;
	}

	public void setSortInfo(final int info)
	{
		this.sortinfo = info;
	}

	public int getType()
	{
		return this.type;
	}

	public void setType(final int nType)
	{
		this.type = nType;
	}

	public int getCreatorID()
	{
		return this.cid;
	}

	public void setCreatorID(final int nCid)
	{
		this.cid = nCid;
	}

	public int getUniqueIdSeed()
	{
		return this.unique_id_seed;
	}

	public void setUniqueIdSeed(final int nUID)
	{
		this.unique_id_seed = nUID;
	}

	public int getNextRecordList()
	{
		return this.next_record_list;
	}

	public void setNextRecordList(final int number)
	{
		this.next_record_list = number;
	}

	public int getRecordCount()
	{
		return this.nrecords;
	}

	public void setRecordCount(final int number)
	{
		this.nrecords = number;
	}

	// read
	public void read(byte[] data) throws Exception
	{
	    // get and check size
		int size = data.length;

		if (size != PRC_HEADERSIZE)
			throw new Exception("PRC_Header.read - data[] invalid size");

		// store all data in int array(negative fix)
		int newData[] = new int[data.length];
		// Java bytes are signed, so a raw 0xFF reads as -1; adding 256 makes it 255, otherwise
		// shifting the sign-extended value would set every high bit of the combined field.
		for (int loop=0; loop<data.length; loop++)
		{
			newData[loop] = data[loop];

			if (newData[loop] < 0)
				newData[loop] += 256;
		}

		// reverse vars
		int pos = 0;
		// name[32]
		while (pos<PRC_MAX_NAMESIZE)
			this.name[pos] = (byte)newData[pos++];

		// Java evaluates operands left to right, so each pos++ takes the next byte and the first
		// lands highest: bytes 0x12 0x34 at offsets 32 and 33 give flags 0x1234.
		this.flags            = (newData[pos++] << 8) | newData[pos++];
		this.version          = (newData[pos++] << 8) | newData[pos++];
		this.ctime            = (newData[pos++] << 24) | (newData[pos++] <<16) | (newData[pos++] << 8) | newData[pos++];
		this.mtime            = (newData[pos++] << 24) | (newData[pos++] <<16) | (newData[pos++] << 8) | newData[pos++];
		this.btime            = (newData[pos++] << 24) | (newData[pos++] <<16) | (newData[pos++] << 8) | newData[pos++];
		this.modnum           = (newData[pos++] << 24) | (newData[pos++] <<16) | (newData[pos++] << 8) | newData[pos++];
		this.appinfo          = (newData[pos++] << 24) | (newData[pos++] <<16) | (newData[pos++] << 8) | newData[pos++];
		this.sortinfo         = (newData[pos++] << 24) | (newData[pos++] <<16) | (newData[pos++] << 8) | newData[pos++];
		this.type             = (newData[pos++] << 24) | (newData[pos++] <<16) | (newData[pos++] << 8) | newData[pos++];
		this.cid              = (newData[pos++] << 24) | (newData[pos++] <<16) | (newData[pos++] << 8) | newData[pos++];
		this.unique_id_seed   = (newData[pos++] << 24) | (newData[pos++] <<16) | (newData[pos++] << 8) | newData[pos++];
		this.next_record_list = (newData[pos++] << 24) | (newData[pos++] <<16) | (newData[pos++] << 8) | newData[pos++];
		// The count takes offsets 76 and 77, bringing pos to exactly 78; the appinfo and sortinfo
		// check after it runs once every field is assigned, so a rejected header leaves this
		// object holding the rejected values.
		this.nrecords         = (newData[pos++] << 8) | newData[pos++];

		// check some reserved bytes, and leave ...
		if ((this.appinfo) != 0 || (this.sortinfo != 0))
			throw new Exception("PRC_Header.read - appinfo/sortinfo blocks not NULL");
	}

	// write
	public void write(byte[] data) throws Exception
	{
	    // get and check size
		int size = data.length;

		// PRC.write allocates the 78-byte array and copies it to the front of the image.
		if (size != PRC_HEADERSIZE)
			throw new Exception("PRC_Header.write - data[] invalid size");

		// fill buffer
		int pos = 0;
		// name[32]
		while (pos<PRC_MAX_NAMESIZE)
			data[pos] = this.name[pos++];

		// Each field is split big-endian with unsigned shifts and masks at the offsets read uses;
		// 16-bit fields keep only their low bits, e.g. version 0x12345 is written as 0x23 0x45.
		data[pos++] = (byte)(0xFF & (this.flags >>> 8));
		data[pos++] = (byte)(0xFF & this.flags);

		data[pos++] = (byte)(0xFF & (this.version >>> 8));
		data[pos++] = (byte)(0xFF & this.version);

		data[pos++] = (byte)(0xFF & (this.ctime >>> 24));
		data[pos++] = (byte)(0xFF & (this.ctime >>> 16));
		data[pos++] = (byte)(0xFF & (this.ctime >>>  8));
		data[pos++] = (byte)(0xFF & this.ctime);

		data[pos++] = (byte)(0xFF & (this.mtime >>> 24));
		data[pos++] = (byte)(0xFF & (this.mtime >>> 16));
		data[pos++] = (byte)(0xFF & (this.mtime >>>  8));
		data[pos++] = (byte)(0xFF & this.mtime);

		data[pos++] = (byte)(0xFF & (this.btime >>> 24));
		data[pos++] = (byte)(0xFF & (this.btime >>> 16));
		data[pos++] = (byte)(0xFF & (this.btime >>>  8));
		data[pos++] = (byte)(0xFF & this.btime);

		data[pos++] = (byte)(0xFF & (this.modnum >>> 24));
		data[pos++] = (byte)(0xFF & (this.modnum >>> 16));
		data[pos++] = (byte)(0xFF & (this.modnum >>>  8));
		data[pos++] = (byte)(0xFF & this.modnum);

		// Written as given, but read rejects a header where appinfo or sortinfo is nonzero, so
		// setting either makes the written image unreadable here.
		data[pos++] = (byte)(0xFF & (this.appinfo >>> 24));
		data[pos++] = (byte)(0xFF & (this.appinfo >>> 16));
		data[pos++] = (byte)(0xFF & (this.appinfo >>>  8));
		data[pos++] = (byte)(0xFF & this.appinfo);

		data[pos++] = (byte)(0xFF & (this.sortinfo >>> 24));
		data[pos++] = (byte)(0xFF & (this.sortinfo >>> 16));
		data[pos++] = (byte)(0xFF & (this.sortinfo >>>  8));
		data[pos++] = (byte)(0xFF & this.sortinfo);

		data[pos++] = (byte)(0xFF & (this.type >>> 24));
		data[pos++] = (byte)(0xFF & (this.type >>> 16));
		data[pos++] = (byte)(0xFF & (this.type >>>  8));
		data[pos++] = (byte)(0xFF & this.type);

		data[pos++] = (byte)(0xFF & (this.cid >>> 24));
		data[pos++] = (byte)(0xFF & (this.cid >>> 16));
		data[pos++] = (byte)(0xFF & (this.cid >>>  8));
		data[pos++] = (byte)(0xFF & this.cid);

		data[pos++] = (byte)(0xFF & (this.unique_id_seed >>> 24));
		data[pos++] = (byte)(0xFF & (this.unique_id_seed >>> 16));
		data[pos++] = (byte)(0xFF & (this.unique_id_seed >>>  8));
		data[pos++] = (byte)(0xFF & this.unique_id_seed);

		data[pos++] = (byte)(0xFF & (this.next_record_list >>> 24));
		data[pos++] = (byte)(0xFF & (this.next_record_list >>> 16));
		data[pos++] = (byte)(0xFF & (this.next_record_list >>>  8));
		data[pos++] = (byte)(0xFF & this.next_record_list);

		// The count is not compared with the resources PRC holds; PRC.newResource and remResource
		// keep the two in step.
		data[pos++] = (byte)(0xFF & (this.nrecords >>> 8));
		data[pos++] = (byte)(0xFF & this.nrecords);
	}

    /**
     * Splits type and creator into their four big-endian bytes shown as characters, so a type
     * built by PRC.strToType from "abcd" prints as 'abcd'; the name is printed untrimmed, zero
     * padding included, and flags and times are left out.
     */
    public String toString()
    {
    	byte type[] = new byte[4];
    	byte cid[]  = new byte[4];

    	type[0] = (byte)(0xFF & (this.type >>> 24));
    	type[1] = (byte)(0xFF & (this.type >>> 16));
    	type[2] = (byte)(0xFF & (this.type >>>  8));
    	type[3] = (byte)(0xFF &  this.type);

    	cid[0] = (byte)(0xFF & (this.cid >>> 24));
    	cid[1] = (byte)(0xFF & (this.cid >>> 16));
    	cid[2] = (byte)(0xFF & (this.cid >>>  8));
    	cid[3] = (byte)(0xFF &  this.cid);


    	// begin text row
		return "- name     = " + new String(this.name) + "\n"
		+ "- version  = " + this.version + "\n"
		+ "- type     = '" + new String(type) + "'\n"
		+ "- cid      = '" + new String(cid) + "'\n"
		+ "- nrecords = " + this.nrecords + "\n";
    }
}

/*
 * Holds one 10-byte resource entry, a 4-byte type, 2-byte id and 4-byte offset, all big-endian,
 * and converts it to and from bytes. The offset counts from the start of the whole image, so
 * PRC.newResource and remResource move it by 10 for each entry added or removed, and
 * PRC_Resource.setSize moves it when an earlier resource changes size.
 */
package valsara;

public class PRC_ResourceHeader
{
	// constants
	public static int         PRC_RES_HEADERSIZE      = 10;
	// vars
	private PRC       prc;
	private int         type;
	private int         id;
	private int         offset;

	public PRC_ResourceHeader(PRC newPRC)
	{
		this.prc    = newPRC;
		this.type   = 0;
		this.id     = 0;
		this.offset = 0;
	}

	// properties
	public int getType()
	{
		return this.type;
	}

	public void setType(final int nType)
	{
		this.type = nType;
	}

	public int getId()
	{
		return this.id;
	}

	public void setId(final int nId)
	{
		this.id = nId;
	}

	public int getOffset()
	{
		return this.offset;
	}

	public void setOffset(final int nOffset)
	{
		this.offset = nOffset;
	}

	// read
	public void read(byte[] data) throws Exception
	{
	    // get and check size
		int size = data.length;

		// Accepts 10 bytes or more and decodes only the first 10, while write requires exactly 10.
		if (size < PRC_RES_HEADERSIZE)
			throw new Exception("PRC_ResourceHeader.read - data[] invalid size");

		// store all data in int array(negative fix)
		int newData[] = new int[data.length];
		for (int loop=0; loop<data.length; loop++)
		{
			newData[loop] = data[loop];

			if (newData[loop] < 0)
				newData[loop] += 256;
		}

		int pos = 0;

		// Unsigned bytes combined left to right, first byte highest: offset bytes 00 00 00 64 give
		// 100.
		this.type               = ((newData[pos++]<<24) | (newData[pos++]<<16) | (newData[pos++] << 8) | newData[pos++]);
		this.id                 = ((newData[pos++]<<8) | newData[pos++]);
		this.offset             = ((newData[pos++]<<24) | (newData[pos++]<<16) | (newData[pos++] << 8) | newData[pos++]);
	}

	// write
	public void write(byte[] data) throws Exception
	{
	    // get and check size
		int size = data.length;

		if (size != PRC_RES_HEADERSIZE)
			throw new Exception("PRC_ResourceHeader.write - data[] invalid size");

		// fill buffer
		int pos = 0;

		data[pos++] = (byte)(0xFF & (this.type >>> 24));
		data[pos++] = (byte)(0xFF & (this.type >>> 16));
		data[pos++] = (byte)(0xFF & (this.type >>> 8));
		data[pos++] = (byte)(0xFF & this.type);

		data[pos++] = (byte)(0xFF & (this.id >>> 8));
		data[pos++] = (byte)(0xFF & this.id);

		data[pos++] = (byte)(0xFF & (this.offset >>> 24));
		data[pos++] = (byte)(0xFF & (this.offset >>> 16));
		data[pos++] = (byte)(0xFF & (this.offset >>>  8));
		data[pos++] = (byte)(0xFF & this.offset);
	}

    public String toString()
    {
    	// begin text row
    	byte type[] = new byte[4];
    	// The id is read as 16 bits and is never negative after read; a negative value comes only
    	// from setId, and adding 0x10000 shows the low 16 bits write stores, so -1 prints as
    	// 65535.
    	int id = this.id;

    	// correct unsigned
    	if (id<0)
    		id += 0x10000;

    	type[0] = (byte)(0xFF & (this.type >>> 24));
    	type[1] = (byte)(0xFF & (this.type >>> 16));
    	type[2] = (byte)(0xFF & (this.type >>>  8));
    	type[3] = (byte)(0xFF &  this.type);

		return "- type     = '" + new String(type) + "'\n"
		+ "- id       = " + id + "\n";
    }
}

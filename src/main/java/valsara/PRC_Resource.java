/*
 * Holds one resource's bytes and its entry header inside a PRC, and keeps the offsets of later
 * entries correct when its size changes. PRC.read fills it through read, and PRC.write copies it
 * out through write into an array of getSize() bytes.
 */
package valsara;

public class PRC_Resource
{
	// vars
	private PRC                prc;
	private PRC_ResourceHeader header;
	private byte                 buffer[];
	private int                  size;

	public PRC_Resource(PRC newPRC)
	{
		// set vars
		this.prc      = newPRC;
		this.buffer   = null;
	}

	// properties
	public PRC_ResourceHeader getHeader()
	{
		return this.header;
	}

	public void setHeader(final PRC_ResourceHeader nHeader)
	{
		this.header = nHeader;
	}

	public byte[] getBuffer()
	{
		return this.buffer;
	}

	/**
	 * Copies the array, so later changes to the caller's array do not reach the resource.
	 */
	public void setBuffer(byte[] nBuffer)
	{
		this.buffer = new byte[nBuffer.length];

		System.arraycopy(nBuffer, 0, this.buffer, 0, nBuffer.length);

		// adjust size
		this.setSize(nBuffer.length);
	}

	public int getSize()
	{
		return this.size;
	}

	/**
	 * Shifts every later entry's offset by the size change: if the resource at index 1 grows from
	 * 10 to 14 bytes, entries from index 2 on move 4 bytes later. Nothing shifts while this object
	 * is not yet in prc.resourceData, as in PRC.read, where read runs before the object is added,
	 * so offsets from the file are kept.
	 */
	private void setSize(final int nSize)
	{
	    // calc delta
		int delta = nSize - this.size;

		this.size = nSize;

		// adjust offsets
		int index = this.prc.resourceData.indexOf(this);

		if ((index != -1) && (delta != 0))
			for (int loop=(index+1); loop<this.prc.header.getRecordCount(); loop++)
			{
				PRC_ResourceHeader header = (PRC_ResourceHeader)this.prc.resourceHeader.elementAt(loop);
				header.setOffset(header.getOffset() + delta) ;
		    }
	}

	// load resource from byte array
	public void read(byte[] data) throws Exception
	{
		this.setBuffer(data);
	}

	// fill byte array from resource
	public void write(byte[] data) throws Exception
	{
		// check arraysize
		if (data.length != this.buffer.length)
			throw new Exception("PRC_Resource.write - data[] invalid size");

		System.arraycopy(this.buffer, 0, data, 0, this.buffer.length);
	}

	public String toString()
    {
    	// init
    	String result = "";

    	// dump 8 bytes, use unsigned numbers
    	int loopMax = 8;

    	if (loopMax > this.buffer.length)
    		loopMax = this.buffer.length;

    	int value[] = new int[loopMax];

    	for (int loop=0; loop<loopMax; loop++)
    	{
    		value[loop] = this.buffer[loop];

    		if (value[loop]<0)
    			value[loop] += 256;
    	}

    	// begin text row
    	result += this.header.toString();
 		result += "- size     = " + this.size + "\n";
		result += "- data     = ";

    	// build data string
    	for (int loop=0; loop<loopMax; loop++)
    	{
    		result += "0x";

    		// add additionnal zero if necessary
    		if (value[loop]< 0x10)
    			result += "0";

    		result += Integer.toHexString(value[loop]) + " ";
    	}

		// end text row
		result += "\n";

    	// return it
    	return result;
    }
}

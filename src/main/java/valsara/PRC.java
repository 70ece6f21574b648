package valsara;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * A resource database held as a header plus two parallel vectors. Element i of resourceHeader and
 * element i of resourceData describe the same resource, and the loops run to the header's record
 * count, so all three must change together.
 */
public class PRC
{
	 // vars
	protected PRC_Header         header;
	protected Vector             resourceHeader; // List<PRC_ResourceHeader>
	protected Vector             resourceData;   // List<PRC_Resource>

	public PRC()
	{
	    // alloc seg. vars
		this.header         = null;
		this.resourceHeader = new Vector();
		this.resourceData   = new Vector();
	}


	public PRC_Header getHeader()
	{
		return this.header;
	}

	public void setHeader(final PRC_Header header)
	{
		// save and set link to this in header
		this.header = header;
		// The header keeps a back link to this PRC. A null header throws NullPointerException
		// here.
		this.header.prc = this;
	}

	// manage resources
	public PRC_Resource getResource(int index) throws Exception
	{
		// check range
		if (index >= this.header.getRecordCount())
			throw new Exception("PRC.getResource() invalid index");

		// return it
		return (PRC_Resource)this.resourceData.elementAt(index);
	}

	/**
	 * This is a linear search. With duplicate type and id pairs the first match wins, and null is
	 * returned when nothing matches.
	 */
	public PRC_Resource getResource(int type, int id)
	{
	    // init
		PRC_Resource resource = null;

		// loop thru resources
		for (int loop=0; (loop<this.header.getRecordCount()) && (resource==null); loop++)
	    {
            PRC_Resource    loopRes = (PRC_Resource)this.resourceData.elementAt(loop);
            PRC_ResourceHeader loopResHead = loopRes.getHeader();

            if ((loopResHead.getType() == type) && (loopResHead.getId() == id))
                	resource = loopRes;
		}

		// return it
		return resource;
	}

    public PRC_Resource newResource(int type, int id)
    {
        int offset;

        // init
        if (this.header.getRecordCount() == 0)
            offset = PRC_Header.PRC_HEADERSIZE + 2;

        else
        {
            PRC_Resource    lastRes = (PRC_Resource)this.resourceData.elementAt(this.header.getRecordCount()-1);
            PRC_ResourceHeader lastResHead = lastRes.getHeader();

            // The new data starts right after the last resource's data. This offset is still
            // counted against the old, shorter header table.
            offset = lastResHead.getOffset() + lastRes.getSize();
        }

        // set header
        PRC_ResourceHeader newHead = new PRC_ResourceHeader(this);

        newHead.setType(type);
        newHead.setId(id);
        newHead.setOffset(offset);

        // make resource
         PRC_Resource newResource = new PRC_Resource(this);

        // set new resource
        newResource.setHeader(newHead);

        // add to arrays
        this.resourceData.addElement(newResource);
        // Both vectors grow together so one index addresses both the header and the data.
        this.resourceHeader.addElement(newHead);

        // adjust offset and counter
        this.header.setRecordCount(this.header.getRecordCount()+1);

        // Every offset, the new one included, grows by one table entry because the table now holds
        // one more header. For a first resource, 78 + 2 = 80, then 80 + 10 = 90, which covers the
        // header, one entry and the two pad bytes.
        for (int loop=0; loop<this.header.getRecordCount(); loop++)
        {
            PRC_ResourceHeader loopRes = (PRC_ResourceHeader)this.resourceHeader.elementAt(loop);
            loopRes.setOffset(loopRes.getOffset() + PRC_ResourceHeader.PRC_RES_HEADERSIZE);
        }

        // return it
        return newResource;
    }

    /**
     * An unknown resource is ignored. Otherwise offsets are shifted so they stay absolute
     * positions in the written file.
     */
    public void remResource(PRC_Resource toRemove)
    {
        // get index
        int index = this.resourceData.indexOf(toRemove);

        // check result
        if (index == -1)
            return;
        // get resource size
        int  resSize = toRemove.getSize();
        /* remove from arrays */
        this.resourceData.removeElement(toRemove);
        this.resourceHeader.removeElement(toRemove.getHeader());
        /* adjust header counter */
        this.header.setRecordCount(this.header.getRecordCount()-1);
        /* adjust offsets */
        // one resource header less in front of these
        for (int loop=0; loop<index; loop++)
        {
            // Resources before the removed one lose only the removed table entry.
            PRC_ResourceHeader loopRes = (PRC_ResourceHeader)this.resourceHeader.elementAt(loop);
            loopRes.setOffset(loopRes.getOffset() - PRC_ResourceHeader.PRC_RES_HEADERSIZE);
        }

        // one resource header and the removed data less in front of these
        for (int loop=index; loop<this.header.getRecordCount(); loop++)
        {
            // These resources came after the removed one, so they lose its entry and its data.
            // Removing a 20-byte resource moves them back by 30.
            PRC_ResourceHeader loopRes = (PRC_ResourceHeader)this.resourceHeader.elementAt(loop);
            loopRes.setOffset(loopRes.getOffset() - (resSize + PRC_ResourceHeader.PRC_RES_HEADERSIZE));
        }
     }

	// read
	public void read(byte[]    buffer) throws Exception
	{
	    // alloc
		int                bufPos  = 0;
		// Layout is a 78-byte header, then record count times 10-byte resource headers, then two
		// pad bytes, then each resource's data in order.
		int                bufSize = buffer.length;

		// read header
		byte[]        bufHeader = new byte[PRC_Header.PRC_HEADERSIZE];

		// read in buffer
		if ((bufSize-bufPos)<bufHeader.length)
			throw new Exception("PRC.read() error reading file");

		System.arraycopy(buffer, bufPos, bufHeader, 0, bufHeader.length);
		bufPos+=bufHeader.length;

		// store it
		this.header = new PRC_Header(this);
		// Throws if appinfo or sortinfo is nonzero.
		this.header.read(bufHeader);

		// is database a resource ?
		if ((this.header.getFlags() & PRC_Header.PRC_FLAGS_RESOURCE)==0)
			throw new Exception("PRC.read() not a resource database");

		// create recordheaders vector
		this.resourceHeader = new Vector();

		// loop - read resource header and store it
		for (int loop=0; loop<this.header.getRecordCount(); loop++)
		{
		    // alloc
			byte[]            resHeadBuf = new byte[PRC_ResourceHeader.PRC_RES_HEADERSIZE];

			// read in buffer
			if ((bufSize-bufPos) < resHeadBuf.length)
				throw new Exception("PRC.read() error reading file");

			System.arraycopy(buffer, bufPos, resHeadBuf, 0, resHeadBuf.length);
			bufPos += resHeadBuf.length;

			// store it
			PRC_ResourceHeader resHead = new PRC_ResourceHeader(this);
			resHead.read(resHeadBuf);

			// add to vector
			this.resourceHeader.addElement(resHead);
		}

		// skip 0x00.0x00
		bufPos+=2;

		// create resource data vector
		this.resourceData = new Vector();

		// loop - read resource data and store it
		for (int loop=0; loop<this.header.getRecordCount(); loop++)
		{
		    // get resourceHeaderData
			PRC_ResourceHeader resHead     = (PRC_ResourceHeader)this.resourceHeader.elementAt(loop);
			// resource size = offset(loop+1) - offset(loop)
			int                resSize     = 0;

			// Sizes come from offset differences, and the last one runs to the end of the buffer.
			// Data is copied sequentially from bufPos rather than from each offset, so offsets
			// must ascend and the first must point right after the pad bytes.
			if (loop==(this.header.getRecordCount()-1))
				resSize = bufSize - resHead.getOffset();
			else
				resSize = ((PRC_ResourceHeader)this.resourceHeader.elementAt(loop+1)).getOffset() - resHead.getOffset();

			// Offsets out of order give a negative size and a NegativeArraySizeException.
			byte[]            resData = new byte[resSize];

			// read in buffer
			if ((bufSize-bufPos) < resData.length)
				throw new Exception("PRC.read() error reading file");

			System.arraycopy(buffer, bufPos, resData, 0, resData.length);
			bufPos += resData.length;

			// store it
			PRC_Resource resource = new PRC_Resource(this);
			// The resource is not in resourceData yet, so setSize finds index -1 and leaves the
			// offsets just read untouched. Adding it first would shift them.
			resource.read(resData);

			// link to header
			resource.setHeader(resHead);

			// add to vector
			this.resourceData.addElement(resource);
		}
	}

	public void read(File        fromFile) throws Exception
	{
		// load whole file in buffer
		RandomAccessFile fFile = new RandomAccessFile(fromFile, "r");

		try
		{
			byte[]                buffer = new byte[(int)fFile.length()];

			fFile.read(buffer);

			// read buffer
			this.read(buffer);
		}
		finally
		{
			// close file
			fFile.close();
		}
	}

	// write
	public byte[] write() throws Exception
	{
	    // alloc
		int                bufPos  = 0;

		// calculate buffer size
		int                bufSize = PRC_Header.PRC_HEADERSIZE + this.header.getRecordCount() *  PRC_ResourceHeader.PRC_RES_HEADERSIZE + 2;

		// Size is 78 + count*10 + 2 plus every resource size. Two resources of 100 and 20 bytes
		// give 78 + 20 + 2 + 120 = 220.
		for (int loop=0; loop<this.header.getRecordCount(); loop++)
		{
			PRC_Resource    resource = (PRC_Resource)this.resourceData.elementAt(loop);
			bufSize += resource.getSize();
		}

		// A new array is zero-filled, so the two pad bytes skipped below are zero.
		byte[]            buffer   = new byte[bufSize];

		// write header
		byte[]        headData = new byte[PRC_Header.PRC_HEADERSIZE];
		this.header.write(headData);

		// fill buffer
		System.arraycopy(headData, 0, buffer, bufPos, headData.length);
		bufPos+=headData.length;

		// loop - resourceHeaderdata
		for (int loop=0; loop<this.header.getRecordCount(); loop++)
		{
			PRC_ResourceHeader    resHead  = (PRC_ResourceHeader)this.resourceHeader.elementAt(loop);
			// write header
			byte[]            resHeadData = new byte[PRC_ResourceHeader.PRC_RES_HEADERSIZE];
			// Offsets are written as stored, not recomputed, so they rely on newResource,
			// remResource and setSize having kept them current.
			resHead.write(resHeadData);

			// fill buffer
			System.arraycopy(resHeadData, 0, buffer, bufPos, resHeadData.length);
			bufPos+=resHeadData.length;
		}

		// 0x00 0x00
		bufPos+=2;

		// loop - resourcedata
		for (int loop=0; loop<this.header.getRecordCount(); loop++)
		{
			PRC_Resource    resource = (PRC_Resource)this.resourceData.elementAt(loop);
			// write resource data
			byte[]            resData  = new byte[resource.getSize()];
			resource.write(resData);

			// fill buffer
			System.arraycopy(resData, 0, buffer, bufPos, resData.length);
			bufPos+=resData.length;
		}

		return buffer;
	}

	public void write(File toFile) throws Exception
	{
		// open file
		RandomAccessFile fFile = new RandomAccessFile(toFile, "rw");
		byte[] buffer = this.write();

		fFile.write(buffer, 0, buffer.length);
		// drop what an older, longer file held past the new image
		fFile.setLength(buffer.length);

		// close file
		fFile.close();
	}


	// static utility functions
    public static int strToType(final String typeStr)
    {
    	// alloc row var
    	int typeInt = 0;

    	// prepare value
    	for (int loop=0; (loop<typeStr.length() && loop< 4); loop++)
    		typeInt = (typeInt << 8) | typeStr.charAt(loop);
    	// return it
    	return typeInt;

    }

    /**
     * Splits a type into four big-endian bytes, the reverse of strToType for strings of up to four
     * one-byte chars. For example, 0x41424344 gives 0x41 0x42 0x43 0x44.
     */
    public static byte[] typeToByteArray(final int srcType)
    {
        byte[] typeStr = new byte[4];

        typeStr[0] = (byte)(0xFF & (srcType >>> 24));
        typeStr[1] = (byte)(0xFF & (srcType >>> 16));
        typeStr[2] = (byte)(0xFF & (srcType >>>  8));
        typeStr[3] = (byte)(0xFF &  srcType);

        return typeStr;
    }

    public static String typeToStr(final int srcType)
    {
        // The bytes are decoded with the platform default charset.
        return new String(typeToByteArray(srcType));
    }

    public String toString()
    {
    	// alloc row var
        String result  = "PRC:\n" + this.header.toString() + "\n";

    	// convert text
    	for (int loop=0; loop<this.header.getRecordCount(); loop++)
    	{
    	    PRC_Resource resource = (PRC_Resource)this.resourceData.elementAt(loop);
    	    result = result + resource.toString() + "\n";
    	}

    	// return it
    	return result;
    }
}

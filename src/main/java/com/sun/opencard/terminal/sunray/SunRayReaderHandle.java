package com.sun.opencard.terminal.sunray;

/**
 * The reader of one card terminal: where it is (termID, termIP), the SRCOM handle it was
 * allocated under and whether it is allocated.
 */
public class SunRayReaderHandle
{

	private String		readerName;
	private String		termID;
	private String		termIP;
	private int			SRCOMreaderHandle;
	private boolean		allocated = false;

public
SunRayReaderHandle(String	readerName)
{
	this.readerName = readerName;
}

public String
getReaderName()
{
	return readerName;
}

public String
getTermID()
{
	return termID;
}

public void
setTermID(String	termID)
{
	this.termID = termID;
}

public String
getTermIP()
{
	return termIP;
}

public void
setTermIP(String	termIP)
{
	this.termIP = termIP;
}

public int
getSRCOMreaderHandle()
{
	return SRCOMreaderHandle;
}

public void
setSRCOMreaderHandle(int	SRCOMreaderHandle)
{
	this.SRCOMreaderHandle = SRCOMreaderHandle;
}

public void
allocate()
{
	allocated = true;
}

public void
deallocate()
{
	allocated = false;
}

public boolean
isAllocated()
{
	return allocated;
}

}

/*
 * An input stream over a byte array whose positions are measured from the offset it was built
 * with. It can cut sub-streams over the same array and read text lines, which MultipartResponse
 * and Part use to slice parts without copying.
 */
package com.teltario.service.cloudstorage.auCloud.multipart;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class MyByteArrayInputStream extends ByteArrayInputStream{
	
     private int offset = 0;
    public MyByteArrayInputStream(byte [] b, int off, int len) {
    	super(b,off,len);
    	offset = off;
    }
    
    public long getPosition(){
    	return pos-offset;
    }
    
    /**
     * begin and end are measured from this stream's offset; an end of -1 means the end of this
     * stream's range.
     */
    public MyByteArrayInputStream newStream(long begin, long end){
    	if(end==-1)
    		end = count-offset;
    	return new MyByteArrayInputStream(buf,offset+(int)begin,(int)(end-begin));
    }

    /**
     * Returns the line without its terminator, which may be LF, CR, CRLF or CR CR LF, and turns
     * each byte into one char; it returns null only at end of data with nothing read.
     */
    public String readLine() throws IOException{
    	int c1;
    	boolean gotEOF = false;
    	boolean gotEOL = false;

	int next_alloc = 128;
	int max_alloc = 1024*1024;
	int alloc_length = next_alloc;
    	char lineBuf[] = new char[alloc_length];
    	char tempBuf[] ;
    	int loc = 0;

    	while(! (gotEOL || gotEOF) ){
		    c1 = read();
		    switch(c1){
		    case -1:
			    gotEOF = true;
			    break;
		    case '\r' : //CR
			    /* Look ahead for the LF of a CRLF pair */
			    mark(2);
                
                int c2 = read();
                // When a CR or CR CR is not followed by LF, reset moves back so the byte after the
                // first CR is read again.
                if(c2 == '\r') // also accept CR CR LF
					c2 = read();
			    if(c2 != '\n')
				    reset();
			    gotEOL = true;
			    break;
		    case '\n' :
			    gotEOL = true;
			    break;
		    default:
			    if(alloc_length == 0)
			    {
			        // the buffer is full, grow it
					if(lineBuf.length < max_alloc)
					    next_alloc = lineBuf.length * 2;
					else
					    next_alloc = lineBuf.length + max_alloc;
					alloc_length = next_alloc - loc;

					tempBuf = new char[next_alloc];
					System.arraycopy(lineBuf,0,tempBuf,0,loc);
					lineBuf = tempBuf;
			    }
			    lineBuf[loc++] = (char)c1;
			    alloc_length--;
			    break;
			}
	    }
    	if(gotEOF && loc==0)
    		return null;
    	return String.copyValueOf(lineBuf,0,loc);
    }
}

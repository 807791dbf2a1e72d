/*
 * Buffers a whole multipart body in memory and splits it lazily into Part objects. The constructor
 * copies the input stream into a byte array and stores the boundary with a leading "--". The first
 * call to getCount or getBodyPart runs parseFromStream, which skips the preamble up to the opening
 * boundary line and then finds each later boundary with a Boyer-Moore style skip. Each part's byte
 * range becomes a MyByteArrayInputStream over the same array, from which Part reads its headers
 * and content. The two accessors share the synchronized parse and the parts vector, and close
 * drops both the data and the parts.
 */
package com.teltario.service.cloudstorage.auCloud.multipart;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MultipartResponse {

    /**
     * The constructor sets this to false, and it becomes true only when parseFromStream finishes
     * without throwing.
     */
    protected boolean hasParsed = true;

    private Vector parts = new Vector();
    private String boundary = null;    
    private String contentType = "multipart/mixed";
    /**
     * This may be the output stream's oversized internal buffer, so only its first len bytes are
     * valid.
     */
    private byte[] data;
    private int len = -1;
    
    public MultipartResponse(InputStream in, String boundary) throws Exception, IOException{
        hasParsed = false;
        setByteArrayDataSource(in);
        // A boundary of "xyz" is matched as the line "--xyz", and the closing line as "--xyz--".
        this.boundary = "--"+boundary;
    }
    
    /**
     * After close, the count is 0 if a parse already ran; if no parse ran, the parse throws
     * because data is null.
     */
    synchronized public int getCount() throws Exception {
        // This method needs to be synchronized so that only one thread tries to
        // do a parse.
        if (!hasParsed) {
            parseFromStream();
        }
        if (parts == null) {
            return 0;
        }
        return parts.size();
    }
    
    synchronized public Part getBodyPart(int index) throws Exception {
        // This method needs to be synchronized so that only one thread tries to
        // do a parse.

        if (!hasParsed) {
            parseFromStream();
        }
        if (parts == null) {
            throw new IndexOutOfBoundsException("No such BodyPart");
        }
        // An index outside 0..size-1 makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
        return (Part)parts.elementAt(index);
    }
    
    /**
     * Reads 8192-byte chunks until read returns 0 or -1, then keeps the stream's own buffer rather
     * than a copy and records the filled count in len.
     */
    private void setByteArrayDataSource(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        MyByteArrayOutputStream outStream = new MyByteArrayOutputStream();
        do {
            int i = in.read(buffer);
            if (i <= 0) {
                break;
            }
            outStream.write(buffer, 0, i);
        } while (true);
        data = outStream.getBuf();
        len = outStream.getCount();
        // Trim the backing buffer if too much of it is unused
        if (data.length - len > 0x40000) {
            // toByteArray copies exactly count bytes, so afterwards len equals data.length.
            data = outStream.toByteArray();
            len = data.length;
        }
        outStream.close();
    }
    
    /**
     * Recreates the vector if close has set it to null.
     */
    private synchronized void addBodyPart(Part part)throws Exception{
        if(parts == null)
        	parts = new Vector();
        parts.addElement(part);
    }
    
    private synchronized void parseFromStream() throws IOException, Exception {
        if (hasParsed)
            return;
        
        MyByteArrayInputStream b_in;
        byte boundaryBytes[];
        try {
            // The catch below replaces this exception with the "No inputstream from datasource"
            // message.
            if (data == null)
                throw new IOException("no data");
            if (len < 0)
                len = data.length;
            b_in = new MyByteArrayInputStream(data, 0, len);
        }
        catch (Exception ex) {
            throw new IOException("No inputstream from datasource");
        }
        
        try{
            
            // Skip the preamble
	    String line;
	    // readLine strips LF, CR and CRLF endings; the loop stops at the opening boundary line or
	    // at the end of the data.
	    while ((line = b_in.readLine()) != null) {
		Log.d("multipart","line: "+line);
		int i;
		// Walks back past trailing spaces and tabs, so "--xyz \t" still equals the boundary.
		for(i = line.length()-1 ; i >= 0; i--){
		    char c = line.charAt(i);
		    if (!(c == ' ' || c == '\t'))
			break;
		}
		line = line.substring(0,i+1);
		if(line.equals(boundary)) // only search for the first boundary
		    break;
		else if (line.length() == boundary.length()+2 && line.startsWith(boundary) && line.endsWith("--"))
		{
		    // A closing boundary seen before any opening one is treated like running out of data
		    // and gives the missing-start error.
		    line = null;
		    break;
		}
	    }
	    if (line == null)
	    {
		throw new IOException("Missing start boundary");
	    }

            /* Pre-compute the bad character table for the boundary to be
             * used by the fast Boyer-Moore algorithm.  This assumes that
             * the characters are seven-bit ASCII.
             */
            boundaryBytes = getBytesFromString(boundary);
            int boundaryBytesLength = boundaryBytes.length;
            // Maps each byte value to one plus its last index in the boundary, or 0 if absent; for
            // "--ab" this gives '-'=2, 'a'=3, 'b'=4.
            int boundaryHandle[] = new int[256];
            for (int k = 0; k < boundaryBytesLength; k++)
                boundaryHandle[boundaryBytes[k] & 0xff] = k + 1;
            
            /* Find the next boundary.  This is essentially a
             * fast version of the indexOf method.
             */
            boolean done = false;
            while (!done) {
                // This is the position just after the boundary line, where the part's headers
                // begin.
                long boundaryStart = b_in.getPosition(); // Start of the body part
                Log.d("multipart","start: "+boundaryStart);

                // tailChars holds the window under test; lastMatchChars holds the skipCn bytes
                // just before the window, so a match can be checked for a preceding line ending.
                byte tailChars[] = new byte[boundaryBytesLength];
                byte lastMatchChars[] = new byte[boundaryBytesLength];
                boolean firstRead = true;
                int skipCn = 0; // number of valid bytes in lastMatchChars
                long partEnd;

                while (true) {
                    // ByteArrayInputStream ignores the read limit, so reset can always undo the
                    // window read below.
                    b_in.mark(1);
                    if (readStream(b_in, tailChars, 0, boundaryBytesLength) < boundaryBytesLength) {
                        // Not enough data left for another boundary: the part runs to the end
                        partEnd = b_in.getPosition();
                        done = true;
                        break;
                    }

                    int k2;
                    // Compares from the last byte backward; k2 ends at the rightmost mismatch, or
                    // at -1 on a full match.
                    for (k2 = boundaryBytesLength - 1; k2 >= 0 && tailChars[k2] == boundaryBytes[k2]; k2--) {
                    }

                    if (k2 < 0) {
                        // Boundary found; it only counts at the start of a line
                        int eolLen = 0;
                        // A match right at the part start needs no line ending; anywhere else the
                        // byte before it must be CR or LF, and a preceding CRLF counts as two
                        // bytes.
                        if (!firstRead) {
                            byte b = lastMatchChars[skipCn - 1];
                            if (b == '\r' || b == '\n') {
                                if (b == '\n' && skipCn >= 2 && lastMatchChars[skipCn - 2] == '\r')
                                    eolLen = 2;
                                else
                                    eolLen = 1;
                            }
                        }
                        // Example: with a 6-byte boundary after "body\r\n", the position ends 8
                        // bytes past "body", so partEnd = position - 6 - 2 falls just after it.
                        if (firstRead || eolLen > 0) {
                            // Deduct the newline before the boundary
                            partEnd = b_in.getPosition() - boundaryBytesLength - eolLen;
                            // "--" after the boundary ends the whole parse; otherwise optional
                            // spaces or tabs followed by LF, CR or CRLF close this part.
                            int c = b_in.read();
                            if (c == 0x2D && b_in.read() == 0x2D) {
                                // closing boundary "--"
                                done = true;
                                break;
                            }
                            // Eat linear white space before the newline
                            while (c == 0x20 || c == 0x09)
                                c = b_in.read();
                            if (c == 10)
                                break;
                            if (c == 13) {
                                b_in.mark(1);
                                if (b_in.read() != 10)
                                    b_in.reset();
                                break;
                            }
                        }
                        // A boundary-shaped match that is not on its own line is handled as a
                        // mismatch at index 0, so the search moves on.
                        k2 = 0;
                    }

                    // Now move forward to the next possible boundary position
                    int skipDistance = k2 + 1 - boundaryHandle[tailChars[k2] & 0x7f];
                    if (skipDistance < 2) {
                        // Advance by one byte, keeping the last two bytes seen
                        b_in.reset();
                        skipStream(b_in, 1);
                        if (skipCn >= 1) {
                            // These are the two bytes before the new position: the byte before the
                            // old window and the old window's first byte.
                            lastMatchChars[0] = lastMatchChars[skipCn - 1];
                            lastMatchChars[1] = tailChars[0];
                            skipCn = 2;
                        } else {
                            lastMatchChars[0] = tailChars[0];
                            skipCn = 1;
                        }
                    } else {
                        b_in.reset();
                        skipStream(b_in, skipDistance);
                        skipCn = skipDistance;
                        // After a skip of d bytes, the d bytes before the new position are the
                        // first d bytes of the window just read, so the swap puts the preceding
                        // byte at lastMatchChars[skipCn - 1].
                        byte temp[] = lastMatchChars;
                        lastMatchChars = tailChars;
                        tailChars = temp;
                    }
                    firstRead = false;
                }

                MyByteArrayInputStream ins = b_in.newStream(boundaryStart, partEnd);
                Part part = new Part(ins);
                try {
                    ins.close();
                } catch (IOException e) {
                }
                addBodyPart(part);
            }

        } catch (IOException e) {
            // Every IOException, including EOFException from skipStream, gets this generic
            // message; other exceptions pass through unchanged.
            throw new IOException("IO Error when parse from stream");

        } catch (Exception e) {
            throw e;
        } finally {
	        try {
	            b_in.close();
	        } catch (IOException e) {
	            }
		}
        hasParsed = true;
    }
    
    
    /**
     * Returns the number of bytes read, or -1 when none were read, so a short result means the
     * data ran out.
     */
    private int readStream(InputStream is, byte[] target, int start, int len) throws IOException {
    	int readTotal = 0;
		int read = 0;
		
		if(len == 0)
			return 0;

		// read off a chunk
		while ( len > 0 )
		{
			read = is.read(target,start,len);

			if (read <= 0)
				break;

			start += read;
			readTotal += read;
			len -= read;
		}
		return (readTotal <= 0 ? -1 : readTotal);
 	}
    
    /**
     * Throws EOFException when skip makes no progress before len bytes are skipped.
     */
    private void skipStream (InputStream is, long len) throws IOException {
    	long skippedCount = 0;

		while (len > 0) {
			skippedCount = is.skip(len);
			if (skippedCount <= 0)
				throw new EOFException("can't skip");
			len -= skippedCount;
		}
	}
    
    /**
     * Keeps only the low eight bits of each char.
     */
    private static byte[] getBytesFromString(String str) {
        char[] chars = str.toCharArray();
        byte[] bytes = new byte[chars.length];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }
    
    public void close() {
        //Try to release every possible references
        data = null;
        parts = null;
    }
    
    /**
     * Exposes the protected buffer and count so the bytes can be used without the copy toByteArray
     * makes.
     */
    static class MyByteArrayOutputStream extends ByteArrayOutputStream {
        public byte[] getBuf() {
            return buf;
        }
        public int getCount() {
            return count;
        }
    }
}

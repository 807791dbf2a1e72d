/*
 * Splits one part's stream into headers and content. The constructor reads header lines up to the
 * first empty line, and the content stream then covers the remaining bytes of the same array.
 * Header names are matched without regard to case, and Content-Type defaults to text/plain.
 */
package com.teltario.service.cloudstorage.auCloud.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Part{
	private List headerlist = null;
	private InputStream contentStream = null;
	public Part(MyByteArrayInputStream in) throws IOException{
		headerlist = new ArrayList(10);
		getHeaders(in);
		// Headers must be read first, because the content starts at the position where getHeaders
		// stops.
		contentStream = in.newStream(in.getPosition(), -1); 
	}
	
	public InputStream getContentStream() throws Exception{
            if (contentStream == null)
                throw new Exception("No MimeBodyPart content");
            return contentStream;
	}
	
	public String getContentType() throws Exception{
		String ct = getHeader("Content-Type");
		if(ct == null)
			ct ="text/plain";
			 
		return ct;
	}
	
        /*
         *  Read the header lines of this Part, up to the empty line
         *  that ends them, into the list of Header objects.
         */
        public void getHeaders(MyByteArrayInputStream in) throws IOException {
        	String line1 = null;
        	String line2 ;
        	StringBuffer resBuf = new StringBuffer();        	
        	try{
        		// line1 holds the previous line until it is clear that no continuation follows,
        		// while continuation lines are joined in resBuf with CRLF between them; the loop
        		// stops after the empty line or at end of data.
        		do
        		{
				    line2 = in.readLine();
				    /* Look for continuation lines */
				    if (line2 != null && (line2.startsWith(" ") || line2.startsWith("\t"))) 
				    {
					if(line1 != null)
					{
					    resBuf.append(line1);
					    line1 = null;
					}
					resBuf.append("\r\n");
					resBuf.append(line2);
				    }
				    else 
				    {
					/* Not a continuation line */
					if(line1 != null)
					    headerlist.add(new Header(line1));
					else if(resBuf.length()>0)
					{
					    headerlist.add(new Header(resBuf.toString()));
					    resBuf.setLength(0);
					} 
					line1 = line2;
				    }    
        		} while (line2 != null && line2.length() != 0);
        	}catch(IOException ex){
        		throw new IOException("Error when get headers from input stream");
        	}
        	
        	return;
        }
        
        public String getHeader(String name) {
                Iterator iterator = headerlist.iterator();
                Header header;
                while (iterator.hasNext()) {
                    header = (Header) iterator.next();
                    // Returns the first match, so a repeated header gives its earliest value.
                    if (name.equalsIgnoreCase(header.getName())) {
                        return header.value;
                    }
                }
                return null;
            }
        
    protected final static class Header {
        private String value;
        private String name;

        public String getName() {
            return name;
        }

        public Header(String line) {
            if (line == null || line.length() == 0 || line.equals(""))
                {
                name = "";
                value = null;
                return;
                }
                
            // The name is the trimmed text before the first colon, and the value skips leading
            // spaces, tabs, CR and LF, so "Content-Type:\r\n text/html" gives "text/html"; a line
            // with no colon gets a null value.
            int p = line.indexOf(':');
            if (p >= 0) {
                name = line.substring(0, p).trim();
                int start = p + 1;
                while (start < line.length()) {
                    char c = line.charAt(start);
                    if (c == ' ' || c == '\t' || c == '\r' || c == '\n') // skip leading white space of the value
                        start++;
                    else
                        break;
                }
                value = line.substring(start);
            } else {
                name = line.trim();
                value = null;
            }
        }
    }
}

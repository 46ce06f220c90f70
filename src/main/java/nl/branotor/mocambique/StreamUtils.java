/*
 * Copies an input stream into an output stream in 1024-byte chunks until read returns -1, leaving
 * both streams open for the caller to close.
 */
package nl.branotor.mocambique;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
    	try {
    		byte[] buffer = new byte[1024];
        	int length;

        	while( (length = inputStream.read( buffer, 0, buffer.length)) != -1) {
                 outputStream.write( buffer, 0, length);
             }
    	} catch (Exception e){
    		throw e;
    	}
    }
}

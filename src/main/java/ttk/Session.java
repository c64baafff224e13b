/*
 * Holds one socket to the server and moves Buffer frames over it. connect must run before any
 * read, write or disconnect. A write sends a whole frame. A read takes the two-byte length first,
 * then that many body bytes, and hands them to the Buffer parser.
 */
package ttk;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

public class Session {
	public  final static	int maxTTKBufSize = 65000;
	public Socket socket;
	String address;
	int port;
	
	public
	Session(String srvAdress, int srvPort){
		address = srvAdress;
		port =  srvPort;
	}
	
	
	public
	boolean connect() throws IOException {
		socket = new Socket(address, port);
		if (socket.isConnected()) return true;
		return false;
	}

	public
	boolean  isClosed(){
		// Reports false until connect has created a socket.
		if (socket == null) return false;
		return socket.isClosed();
	}
	
	public
	void  disconnect() throws IOException
	{
		socket.close();
	}
	
	/*
	 *    blocking read from socket
	 */
	public
	Buffer readBufFromSocket() throws IOException
	{
		
		Buffer result = null;
		byte[] buffer = new byte[maxTTKBufSize];
		InputStream in = socket.getInputStream();
		// Returns null when the stream ends before both length bytes arrive.
		int len = readFully(in, buffer, 0, 2);
		if (len == 2) { 
			int bodyLen = Buffer.deserializeTTKLength( Arrays.copyOf(buffer, 2)) & 0xFFFF; 
			// The 65000-byte buffer holds at most 64998 body bytes after the prefix.
			if (bodyLen > buffer.length - 2) {
				throw new IOException("Frame length " + bodyLen + " exceeds buffer size " + buffer.length);
			}
			// readFully stops at end of stream, so len can be below bodyLen and only the bytes
			// read are parsed.
			len = readFully(in, buffer, 2, bodyLen);
			System.out.println(DatatypeConverter.printHexBinary(Arrays.copyOf(buffer, len+2)));
			result = new Buffer(Arrays.copyOf(buffer, len+2) );
			return result;
		}
		
		return null;
	}

	private static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException
	{
		int total = 0;
		while (total < len) {
			int n = in.read(buf, off + total, len - total);
			if (n < 0) break;
			total += n;
		}
		return total;
	}


	public 
	void  writeBufferToSocket(Buffer buffer) throws IOException
	{
		byte[] frame = buffer.makeFrame();
		socket.getOutputStream().write(frame, 0, frame.length); 
		System.out.println(DatatypeConverter.printHexBinary(frame));
	}
}

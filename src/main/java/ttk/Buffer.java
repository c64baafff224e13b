/*
 * Builds and parses the frames exchanged over the session. A frame is a two-byte big-endian
 * length, a control byte for the message type, a protocol-version byte, and then the encoded TLV
 * items. makeFrame puts this header in front of the serialized items, and the byte-array
 * constructor takes a frame apart again. deserializeTTKLength decodes the length prefix that
 * Session reads first.
 */
package ttk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import tlv.TlvItem;

public class Buffer {
   	/**
   	 * Direction of a frame; UNKNOWN stays when a received control byte matches neither known
   	 * value.
   	 */
   	public enum MessageTypes{
		CLIENT_REQUEST,
		SERVER_ANSWER,
		UNKNOWN;
	}

	private static class Serializer
	{
		static byte serializeControlChar(MessageTypes message_type)
		{
			char result;
			switch (message_type) {
			case CLIENT_REQUEST  : result = 0x96;	break;
			case SERVER_ANSWER   : result = 0x97;	break;
			default : result = 0;
			}
			return (byte) result;
		}
		
		/**
		 * Keeps only the low 16 bits, high byte first, so a size of 12 gives 0x00 0x0C.
		 */
		static byte[] serializeFrameSize(int size) 
		{
			byte[] result = new byte[2];	
			result[0] = (byte) ( (size >> 8) & 0xFF ) ;
			result[1] = (byte) (size & 0xFF);
			return result;
		}

	}

	private MessageTypes  messageType = MessageTypes.UNKNOWN;
	private byte         protocolVersion = (byte)0xF2;
	public  ArrayList<TlvItem> tagContainer;


	public Buffer(MessageTypes _messageType, ArrayList<TlvItem> _tags) {
		messageType = _messageType;
		tagContainer = _tags;
	}
	
	/**
	 * Reads the first two bytes as a signed big-endian short, so callers mask with 0xFFFF; 0x01
	 * 0x2C yields 300.
	 */
	static short deserializeTTKLength(byte[] src_bytes) {		
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.put(src_bytes, 0, 2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.flip();
        return bb.getShort();
	}

	
	/*
	 *   
	 *   Deserializing constructor 
	 */	
	public Buffer(byte[] src_bytes){
		
		tagContainer = new ArrayList<TlvItem>();
			
		// A frame of four bytes or fewer holds no items, so it leaves the type UNKNOWN and the
		// item list empty.
		if (src_bytes.length > 4 ) {
			switch (src_bytes[2]) {
			case (byte)0x96 : 	messageType = MessageTypes.CLIENT_REQUEST; break;
			case (byte)0x97 : 	messageType = MessageTypes.SERVER_ANSWER; break;
			}
			
			protocolVersion = src_bytes[3];
			tagContainer = TlvItem.parseBinaryBuffer(Arrays.copyOfRange(src_bytes, 4, src_bytes.length));
		}
	}
	
	private String getMessageTypeStr(){
		String str;
		switch (messageType)
		{
			case SERVER_ANSWER  : str = "<<" ; break;
			case CLIENT_REQUEST : str = ">>" ; break;
			default: str = "??" ;
		}
		return str;
	}
	
	public void print(){
		System.out.println(getMessageTypeStr());
		for(TlvItem o:tagContainer)
			o.print();
		System.out.println(); 
	}
	
	byte[]  makeFrame(){
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		try {
			for(TlvItem o: tagContainer)
				frame.write(o.getFullTLV());
			
			byte[] tagsSerialized = frame.toByteArray();
			frame.reset();
			// The items are encoded first so their total length is known, and the size field also
			// counts the control and version bytes, so 10 bytes of items give a size of 12.
			frame.write(Serializer.serializeFrameSize(2+tagsSerialized.length));
			frame.write(Serializer.serializeControlChar(messageType));
			frame.write(protocolVersion);
			frame.write(tagsSerialized);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return  frame.toByteArray();	
	}

}

// Stand-in (stubs/): one audio (type 8) or video (type 9) message that RTMPClient sends on a stream; the body is an FLV tag body.
package org.renraren.server.stream.message;

public class RTMPMessage {
	public static final byte AUDIO = 8;
	public static final byte VIDEO = 9;

	private final byte dataType;
	private final int timestamp;
	private final byte[] body;

	public RTMPMessage(byte dataType, int timestamp, byte[] body) {
		this.dataType = dataType;
		this.timestamp = timestamp;
		this.body = body;
	}

	public byte getDataType() {
		return dataType;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public byte[] getBody() {
		return body;
	}
}

// Stand-in (stubs/): a stream that a client publishes; the console host feeds it the tags of an FLV
// file in real time, and recording writes them to streams/<name>.flv in the scope's folder.
package org.renraren.server.stream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.renraren.server.api.IScope;
import org.renraren.server.host.Scope;

public class ClientBroadcastStream {
	private static final byte[] FLV_HEADER = {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};

	private final String name;
	private final IScope scope;
	private final File source;
	private Thread feeder;
	private volatile boolean closed;
	// The last script, audio and video sequence headers, written first into each new recording.
	private byte[] metaData, audioConfig, videoConfig;
	private int lastTimestamp;
	private RandomAccessFile recorder;
	private int recordBase, recordOffset;
	private boolean awaitKeyframe;

	public ClientBroadcastStream(String name, IScope scope, File source) {
		this.name = name;
		this.scope = scope;
		this.source = source;
	}

	public String getPublishedName() {
		return name;
	}

	/** Feeds the source's tags at the pace of their timestamps until the source ends or the stream closes. */
	public void start() {
		feeder = new Thread(() -> {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)))) {
				in.skipBytes(5);
				in.skipBytes(in.readInt() - 9 + 4);
				long start = System.currentTimeMillis();
				while (!closed) {
					int type = in.readUnsignedByte() & 0x1f;
					int size = in.readUnsignedShort() << 8 | in.readUnsignedByte();
					int ts = (in.readUnsignedShort() << 8 | in.readUnsignedByte()) | in.readUnsignedByte() << 24;
					in.skipBytes(3);
					byte[] data = new byte[size];
					in.readFully(data);
					in.skipBytes(4);
					long wait = start + ts - System.currentTimeMillis();
					if (wait > 0) {
						Thread.sleep(wait);
					}
					dispatch(type, ts, data);
				}
			} catch (EOFException | InterruptedException end) {
				// the source has ended or the stream was closed
			} catch (IOException ex) {
				System.out.println("stream " + name + ": cannot read " + source + ": " + ex.getMessage());
			}
		}, "stream-" + name);
		feeder.setDaemon(true);
		feeder.start();
	}

	private synchronized void dispatch(int type, int ts, byte[] data) throws IOException {
		boolean config = data.length > 1 && data[1] == 0;
		if (type == 18) {
			metaData = data;
		} else if (type == 8 && (data[0] & 0xf0) == 0xa0 && config) {
			audioConfig = data;
		} else if (type == 9 && (data[0] & 0x0f) == 7 && config) {
			videoConfig = data;
		}
		lastTimestamp = ts;
		if (recorder == null || awaitKeyframe && (type != 9 || (data[0] & 0xf0) != 0x10 || config)) {
			return;
		}
		if (awaitKeyframe) {
			// a recording of a stream with video starts at its next keyframe
			awaitKeyframe = false;
			recordBase = ts;
		}
		writeTag(type, recordOffset + Math.max(0, ts - recordBase), data);
	}

	/** Starts recording to streams/name.flv; with append, the recording goes on after the file's last tag. */
	public synchronized void saveAs(String fileName, boolean append) throws IOException {
		stopRecording();
		File file = scope.getResource("streams/" + fileName + ".flv").getFile();
		file.getParentFile().mkdirs();
		recorder = new RandomAccessFile(file, "rw");
		recordOffset = 0;
		if (append && recorder.length() > FLV_HEADER.length) {
			recorder.seek(recorder.length() - 4);
			recorder.seek(recorder.length() - 4 - recorder.readInt() + 4);
			recordOffset = (recorder.readUnsignedShort() << 8 | recorder.readUnsignedByte()) | recorder.readUnsignedByte() << 24;
			recorder.seek(recorder.length());
		} else {
			recorder.setLength(0);
			recorder.write(FLV_HEADER);
		}
		recordBase = lastTimestamp;
		awaitKeyframe = videoConfig != null;
		if (metaData != null) {
			writeTag(18, recordOffset, metaData);
		}
		if (videoConfig != null) {
			writeTag(9, recordOffset, videoConfig);
		}
		if (audioConfig != null) {
			writeTag(8, recordOffset, audioConfig);
		}
	}

	private void writeTag(int type, int ts, byte[] data) throws IOException {
		int size = data.length;
		recorder.write(new byte[] {(byte) type, (byte) (size >> 16), (byte) (size >> 8), (byte) size,
				(byte) (ts >> 16), (byte) (ts >> 8), (byte) ts, (byte) (ts >> 24), 0, 0, 0});
		recorder.write(data);
		recorder.writeInt(size + 11);
	}

	public synchronized boolean isRecording() {
		return recorder != null;
	}

	public synchronized void stopRecording() {
		if (recorder != null) {
			try {
				recorder.close();
			} catch (IOException ex) {
				System.out.println("stream " + name + ": " + ex.getMessage());
			}
			recorder = null;
		}
	}

	public void close() {
		closed = true;
		if (feeder != null) {
			feeder.interrupt();
		}
		stopRecording();
		((Scope) scope).removeBroadcastStream(name);
	}
}

/*
 * Takes in AVC frames, each with an int timestamp, and keeps an ICudaListener as its output that
 * can be read and replaced.
 */
package org.renraren.server.plugin.jni.objects.net;

public interface IGForce {

	public void pushAVCFrame(byte[] frame, int timestamp);
	
	public ICudaListener getOutput();
	
	public void setOutput(ICudaListener output);
}

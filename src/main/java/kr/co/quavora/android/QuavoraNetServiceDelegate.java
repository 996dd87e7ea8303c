/*
 * Callbacks through which QuavoraNetService reports connection changes, parsed replies and
 * finished video frames; most run on its receive thread, while hasConnectionOpened and failures in
 * openConnection or closeConnection arrive on the caller's thread.
 */
package kr.co.quavora.android;

import java.util.Date;
import java.util.Hashtable;

public interface QuavoraNetServiceDelegate {
	public void didReceiveVideoFrame(QuavoraNetService ns, QuavoraVideoFrame vf);
	public void hasConnectionOpened(QuavoraNetService ns);
	/**
	 * msg is an exception message, which may be null, or a host error text.
	 */
	public void hasConnectionClosed(QuavoraNetService ns, String msg);
	public void didReceivePtzInfo(QuavoraNetService ns, int chanId, String directs);
	public void didReceiveSvcLevel(QuavoraNetService ns, int liveChanBits, int ptzChanBits);
	public void didReceiveAvailChannel(QuavoraNetService ns, int channels);
	public void didReceiveCameraInfo(QuavoraNetService ns, Hashtable<String, String> cams);
	public void didReceiveModelInfo(QuavoraNetService ns, int modelId, int maxChannel, int videoFormat, int feature);
	/**
	 * size is the whole packet length, head included.
	 */
	public void didReceivePacket(QuavoraNetService ns, int size);
	public void didDetectOldIDEModel(QuavoraNetService ns);
	public void didReceivePlaybackInfo(QuavoraNetService ns, Date minDate, Date maxDate, int status);
}

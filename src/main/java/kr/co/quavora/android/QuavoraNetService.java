/*
 * Runs a binary request/reply client for a host over one TCP socket. openConnection connects and
 * starts a receive thread. The public request methods build packets in a shared send buffer with
 * pack and write them on the caller's thread. Meanwhile run reassembles incoming packets into
 * recvBuffer and hands each complete one to handleNetEvent, which picks a parser by the event
 * byte; each parser decodes fixed offsets and reports through the delegate. Replies shape later
 * requests: model info and event 135 choose the live-request layout, and the fps given to
 * requestStartLive sets how synthesized video timestamps advance.
 */
package kr.co.quavora.android;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class QuavoraNetService implements Runnable {
	public QuavoraNetServiceDelegate delegate;
	/**
	 * Model code from the last model-info reply; requestStartLive checks it to pick the older
	 * 16-byte layout.
	 */
	int modelId;
	/**
	 * Host error code from byte 7 of the last packet read whole in one pass, or from a close
	 * packet; a close packet's code indexes errors.
	 */
	int lastError;
	// video timestamp
	int vSync;
	/**
	 * Frames per second from the last requestStartLive; 1 makes synthesized timestamps step by 60,
	 * any other value by 4.
	 */
	int reqFps;
	boolean isOldIDEModel;
	boolean isConnected;
	// receive buffer
	private int recvSize;
	/**
	 * Total length of a packet whose body is still arriving, or 0 while a head is being read;
	 * while it is nonzero, run resumes the body read.
	 */
	private int recvPacketSize;
	/**
	 * Holds one whole packet from offset 0, head included, so parsers read fields at absolute
	 * packet offsets.
	 */
	private byte[] recvBuffer;
	/**
	 * Frame being assembled across packets; null until a video packet of a matching type starts
	 * one.
	 */
	private QuavoraVideoFrame aVideoFrame;
	// send buffer
	private byte[] sendBuffer;
	/**
	 * Type byte of the first packet of the frame in progress; later fragments reuse it for the
	 * payload offset.
	 */
	private int packetType;
	/**
	 * Stamped into byte 8 of each packet; pack advances it modulo 255, so it cycles 1 to 254, then
	 * 0.
	 */
	private int packetId;
	// socket
	private Socket sock;
	private DataInputStream dis;
	private DataOutputStream dos;
	private Thread thread;
	/**
	 * Cleared by closeConnection, a close packet or an error to end the receive loop; volatile so
	 * the loop sees a change made on another thread.
	 */
	private volatile boolean isRunning;
	/**
	 * Error texts indexed by host error code, 0 for success through 16.
	 */
	private Vector<String> errors;

	public QuavoraNetService(QuavoraNetServiceDelegate _delegate) {
		delegate = _delegate;
		modelId = 0;
		lastError = 0;
		vSync = 0;
		reqFps = 1;
		isOldIDEModel = false;
		isConnected = false;

		recvSize = 0;
		recvPacketSize = 0;
		recvBuffer = new byte[256 * 1024];
		aVideoFrame = null;

		sendBuffer = new byte[15 + 255 + 255]; // login: 15-byte head, name and password of up to 255 bytes each
		packetType = -1;
		packetId = 0;

		sock = null;
		isRunning = false;

		errors = new Vector<String>(20);
		errors.add("Success");
		errors.add("Authentication failed");
		errors.add("Invalid channel request");
		errors.add("The file has corrupted");
		errors.add("Invalid file request");
		errors.add("Host is out of memory");
		errors.add("Host I/O errors");
		errors.add("End of file request");
		errors.add("Invalid directory request");
		errors.add("Invalid command request");
		errors.add("Request not allowed");
		errors.add("Unknown I/O errors");
		errors.add("No more data");
		errors.add("Host is in playback");
		errors.add("Host is busy");
		errors.add("Host has no space");
		errors.add("Invalid device request");
	}

	/**
	 * Fills the 12-byte head of a packet of size bytes in total: size-4 big-endian in bytes 0-3,
	 * 0xa1 in byte 5, the command in byte 6, the next packet id in byte 8, and size little-endian
	 * in bytes 9-11. For example pack(1, 25) writes 0,0,0,21 at bytes 0-3 and 25,0,0 at bytes
	 * 9-11. It touches only the head, so callers may fill the body from byte 12 before calling it.
	 */
	private void pack(int cmd, int size) {
		packetId = (packetId + 1) % 255;
		sendBuffer[0] = (byte) (((size - 4) >> 24) & 0x000000ff);
		sendBuffer[1] = (byte) (((size - 4) >> 16) & 0x000000ff);
		sendBuffer[2] = (byte) (((size - 4) >> 8) & 0x000000ff);
		sendBuffer[3] = (byte) (((size - 4) >> 0) & 0x000000ff);
		sendBuffer[4] = (byte) 0x0;
		sendBuffer[5] = (byte) 0xa1;
		sendBuffer[6] = (byte) (cmd & 0x000000ff);
		sendBuffer[7] = 0x0;
		sendBuffer[8] = (byte) (packetId & 0x000000ff);
		sendBuffer[9] = (byte) ((size >> 0) & 0x000000ff);
		sendBuffer[10] = (byte) ((size >> 8) & 0x000000ff);
		sendBuffer[11] = (byte) ((size >> 16) & 0x000000ff);
	}

	private void pack() {
		pack(0, 12);
	}

	/**
	 * Prints up to the first 12 bytes of data in hex, one per line.
	 */
	private void dump(byte[] data) {
		System.out.println("---------------------");
		for (int i = 0; i < 12 && i < data.length; i++) {
			System.out
					.println("["
							+ i
							+ ":"
							+ Integer.toHexString(data[i] & 0x000000ff)
							+ "]");
		}
	}

	public void openConnection(String hostname, int port) {
		// An existing connection is closed, and its receive thread joined, before a new socket
		// opens.
		if (isConnected == true) {
			closeConnection();
		}
		try {
			sock = new Socket(InetAddress.getByName(hostname.trim()), port);
			if (sock == null) {
				isConnected = false;
				if (delegate != null) {
					delegate.hasConnectionClosed(this, "Socket Open Error");
				}
			} else {
				// Both streams are buffered, so each request method flushes for its bytes to
				// leave.
				dis = new DataInputStream(new BufferedInputStream(sock
						.getInputStream()));
				dos = new DataOutputStream(new BufferedOutputStream(sock
						.getOutputStream()));
				if (dis == null || dos == null) {
					if (dis != null) {
						dis.close();
					}
					if (dos != null) {
						dos.close();
					}
					sock.close();
					if (delegate != null) {
						delegate.hasConnectionClosed(this, "Input/Output Error");
					}
				} else {
					// The thread starts before the delegate hears of the open connection, so
					// replies may arrive while hasConnectionOpened still runs.
					isConnected = true;
					isRunning = true;
					thread = new Thread(this);
					thread.start();
					if (delegate != null) {
						delegate.hasConnectionOpened(this);
					}					
				}
			}
		} catch (Exception e) {
			// A failed lookup or connect is reported with the exception message, which may be
			// null; isConnected stays false.
			if (delegate != null) {
				delegate.hasConnectionClosed(this, e.getLocalizedMessage());
			}
			System.out.println("Connection Error" + e);
			e.printStackTrace();
		}
	}

	public void closeConnection() {
		if (isConnected == true) {
			// With isRunning cleared first, the loop stops after the read that the socket close
			// breaks; that exception still reaches the delegate as hasConnectionClosed.
			isRunning = false;
			isConnected = false;
			try {
				sock.close(); // ends a read that waits for the host
				thread.interrupt();
				// Waits for run to return before the streams are closed and dropped.
				thread.join();
				dis.close();
				dos.close();
				thread = null;
				dis = null;
				dos = null;
				sock = null;
			} catch (Exception e) {
				if (delegate != null) {
					delegate.hasConnectionClosed(this, "Socket Close Error");
				}
				System.out.println(e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends command 1 with the name's bytes from offset 15 and the password's right after, their
	 * byte lengths in bytes 13 and 14; both use the platform default charset. A 5-byte name and an
	 * 8-byte password give a 28-byte packet with the password at bytes 20-27.
	 */
	public void requestLogin(String name, String pass) throws IOException {
		// Like every request method here, it sends nothing and raises nothing while there is no
		// output stream.
		if (dos != null) {
			int size = 15;
			byte[] tmp;

			tmp = name.getBytes();
			System.arraycopy(tmp, 0, sendBuffer, size, tmp.length);
			sendBuffer[13] = (byte) (tmp.length & 0x000000ff);
			size += tmp.length;

			tmp = pass.getBytes();
			System.arraycopy(tmp, 0, sendBuffer, size, tmp.length);
			sendBuffer[14] = (byte) (tmp.length & 0x000000ff);
			size += tmp.length;

			pack(1, size);
			dos.write(sendBuffer, 0, size);
			dos.flush();
		}
	}

	public void requestNewIntra(int chanId) throws IOException {
		if (dos != null) {
			int size = 13;

			sendBuffer[12] = (byte) chanId;

			pack(40, size);
			dos.write(sendBuffer, 0, size);
			dos.flush();
		}
	}

	/**
	 * chanBits is a 16-bit channel mask sent little-endian in bytes 12-13. Models flagged old, or
	 * with one of the listed ids, get command 3 in 16 bytes; all others get command 0x87 in 20
	 * bytes, with mode at byte 17. modelId and isOldIDEModel come from replies, so the choice
	 * reflects only replies the receive thread has already handled.
	 */
	public void requestStartLive(int mode, int chanBits, int fps)
			throws IOException {
		if (dos != null) {
			int size = 20;

			// Saved for the timestamps didReceiveVideoFrame synthesizes.
			reqFps = fps;

			if (isOldIDEModel
					|| modelId == 0x04 || modelId == 0x07
					|| modelId == 0x12 || modelId == 0x11
					|| modelId == 0x10) {
				size = 16;

				sendBuffer[12] = (byte) ((chanBits >> 0) & 0x000000ff); // chan
																		// bits
				sendBuffer[13] = (byte) ((chanBits >> 8) & 0x000000ff);
				sendBuffer[14] = (byte) (fps & 0x000000ff);
				sendBuffer[15] = 0x0;

				pack(3, size);
			} else {
				sendBuffer[12] = (byte) ((chanBits >> 0) & 0x000000ff); // chan
																		// bits
				sendBuffer[13] = (byte) ((chanBits >> 8) & 0x000000ff);
				sendBuffer[14] = (byte) (fps & 0x000000ff);
				sendBuffer[15] = 0x0;
				sendBuffer[16] = 0x0;
				sendBuffer[17] = (byte) mode;
				sendBuffer[18] = 0x0;
				sendBuffer[19] = 0x0;

				pack(0x87, size);
			}
			dos.write(sendBuffer, 0, size);
			dos.flush();
		}
	}

	public void requestPtzInfo(int chanId) throws IOException {
		if (dos != null) {
			int size = 13;

			sendBuffer[12] = (byte) chanId;

			pack(6, size);
			dos.write(sendBuffer, 0, size);
			dos.flush();
		}
	}

	public void requestPtzControl(int chanId, int cmd, int speed)
			throws IOException {
		if (dos != null) {
			int size = 18;

			sendBuffer[12] = (byte) chanId;
			sendBuffer[13] = (byte) cmd;
			sendBuffer[14] = (byte) speed;
			sendBuffer[15] = 0x0;
			sendBuffer[16] = 0x0;
			sendBuffer[17] = 0x0;

			pack(8, size);
			dos.write(sendBuffer, 0, size);
			dos.flush();
		}
	}

	public void requestStopLive(int chanBits) throws IOException {
		if (dos != null) {
			int size = 14;

			sendBuffer[12] = (byte) ((chanBits >> 0) & 0x000000ff); // chan bits
			sendBuffer[13] = (byte) ((chanBits >> 8) & 0x000000ff);

			pack(4, size);
			dos.write(sendBuffer, 0, size);
			dos.flush();
		}
	}

	public void requestModelInfo() throws IOException {
		if (dos != null) {
			int size = 16;

			sendBuffer[12] = 0x0;
			sendBuffer[13] = 0x0;
			sendBuffer[14] = 0x0;
			sendBuffer[15] = 0x0;

			pack(28, size);
			dos.write(sendBuffer, 0, size);
			dos.flush();
		}
	}

	public void requestCameraInfo() throws IOException {
		if (dos != null) {
			int size = 12;

			pack(46, size);
			dos.write(sendBuffer, 0, size);
			dos.flush();
		}
	}

	public void sendAlive() throws IOException {
		if (dos != null) {
			int size = 12;

			pack(42, size);
			dos.write(sendBuffer, 0, size);
			dos.flush();
		}
	}

	public void requestStartAudio() throws IOException {
		if (dos != null) {
			int size = 12;

			pack(61, size);
			dos.write(sendBuffer, 0, size);
			dos.flush();
		}
	}

	public void requestStopAudio() throws IOException {
		if (dos != null) {
			int size = 12;

			pack(62, size);
			dos.write(sendBuffer, 0, size);
			dos.flush();
		}
	}

	/**
	 * Sends command 149 in 28 bytes: mode and reqId at 12-13, cmd as 16-bit little-endian at
	 * 14-15, option at 16, the channel mask at 18-19, then date and time as 32-bit little-endian
	 * at 20 and 24.
	 */
	public void requestStartPlayback(int reqId, int mode, int date, int time,
			int chanBits, int cmd, int option) throws IOException {
		if (dos != null) {
			int size = 28;

			sendBuffer[12] = (byte) (mode & 0x000000ff);
			sendBuffer[13] = (byte) (reqId & 0x000000ff);
			sendBuffer[14] = (byte) ((cmd >> 0) & 0x000000ff);
			sendBuffer[15] = (byte) ((cmd >> 8) & 0x000000ff);
			sendBuffer[16] = (byte) (option & 0x000000ff);
			sendBuffer[17] = 0x0;

			sendBuffer[18] = (byte) ((chanBits >> 0) & 0x000000ff);
			sendBuffer[19] = (byte) ((chanBits >> 8) & 0x000000ff);

			sendBuffer[20] = (byte) ((date >> 0) & 0x000000ff);
			sendBuffer[21] = (byte) ((date >> 8) & 0x000000ff);
			sendBuffer[22] = (byte) ((date >> 16) & 0x000000ff);
			sendBuffer[23] = (byte) ((date >> 24) & 0x000000ff);

			sendBuffer[24] = (byte) ((time >> 0) & 0x000000ff);
			sendBuffer[25] = (byte) ((time >> 8) & 0x000000ff);
			sendBuffer[26] = (byte) ((time >> 16) & 0x000000ff);
			sendBuffer[27] = (byte) ((time >> 24) & 0x000000ff);

			pack(149, size);
			dos.write(sendBuffer, 0, size);
			dos.flush();
		}
	}

	public void requestStopPlayback() throws IOException {
		// A stop is the start request with all 16 channel bits set and every other field zero.
		requestStartPlayback(0, 0, 0, 0, 0xffff, 0, 0);
	}

	/**
	 * maxBuffer goes out as a 32-bit little-endian value in bytes 12-15, followed by four zero
	 * bytes.
	 */
	public void requestPlaybackData(int maxBuffer) throws IOException {
		if (dos != null) {
			int size = 20;

			sendBuffer[12] = (byte) ((maxBuffer >> 0) & 0x000000ff);
			sendBuffer[13] = (byte) ((maxBuffer >> 8) & 0x000000ff);
			sendBuffer[14] = (byte) ((maxBuffer >> 16) & 0x000000ff);
			sendBuffer[15] = (byte) ((maxBuffer >> 24) & 0x000000ff);

			sendBuffer[16] = 0x0;
			sendBuffer[17] = 0x0;
			sendBuffer[18] = 0x0;
			sendBuffer[19] = 0x0;

			pack(141, size);
			dos.write(sendBuffer, 0, size);
			dos.flush();
		}
	}

	public void requestPlaybackInfo() throws IOException {
		if (dos != null) {
			int size = 16;

			sendBuffer[12] = 0x0;
			sendBuffer[13] = 0x0;
			sendBuffer[14] = 0x0;
			sendBuffer[15] = 0x0;

			pack(150, size);
			dos.write(sendBuffer, 0, size);
			dos.flush();
		}
	}

	/**
	 * Reads each packet in two phases: a 6-byte head, which may take several reads, then the body.
	 * A body that arrives only in part leaves its total length in recvPacketSize, and later passes
	 * finish it before a new head is read. Any exception ends the loop and reaches the delegate as
	 * hasConnectionClosed.
	 */
	public void run() {
		while (isRunning) {
			try {
				if (dis == null) {
					Thread.sleep(1000);
					continue;
				}

				// Finishes a body left part-read by an earlier pass; recvSize already counts the
				// bytes in recvBuffer.
				if (recvPacketSize != 0) {
					readStream(recvPacketSize - recvSize);
					if (recvPacketSize == recvSize) {
						handleNetEvent(recvSize);
						recvSize = 0;
						recvPacketSize = 0;
					}
					continue;
				}

				// Asks only for the bytes still missing from the 6-byte head, so a head split
				// across reads is joined in place.
				int nRead = dis.read(recvBuffer, recvSize, 6 - recvSize);
				if (nRead < 0) {
					throw new EOFException();
				} else if (nRead == 0) {
					Thread.sleep(10);
					continue;
				} else {
					recvSize += nRead;
					if (recvSize != 6) {
						Thread.sleep(5);
						continue;
					}
				}

				// The length field is big-endian in bytes 0-3 and excludes itself, hence the +4;
				// for example 00 00 00 1C gives 32, leaving 26 body bytes to read.
				int packetSize = (recvBuffer[3] & 0x000000ff);
				packetSize |= (recvBuffer[2] << 8 & 0x0000ff00);
				packetSize |= (recvBuffer[1] << 16 & 0x00ff0000);
				packetSize |= (recvBuffer[0] << 24 & 0xff000000);
				packetSize += 4;

				// Byte 5 selects the handling: 0xA1 packets are read and dispatched, 0x01 is only
				// logged as alive, and 0x11 ends the session.
				int packetStatus = recvBuffer[5] & 0x000000ff;

				switch (packetStatus) {
				case 0xA1:
					// Only lengths from 7 to 262143 fit recvBuffer and are read; for any other
					// length only the head is consumed.
					if (packetSize > 6 && packetSize < 256 * 1024) {
						readStream(packetSize - 6);
						if (packetSize == recvSize) {
							lastError = (recvBuffer[7] & 0x000000ff);
							handleNetEvent(recvSize);
							recvSize = 0;
							recvPacketSize = 0;
						} else {
							// Short read: keep the total so the next passes complete this body.
							recvPacketSize = packetSize;
						}
					}
					break;
				case 0x01:
					System.out.println("<<< NET Alive");
					break;
				case 0x11:
					// The body is read for its error byte, which becomes text through errors, or
					// "Error n" past the end of the table.
					readStream(packetSize - 6);
					lastError = (recvBuffer[7] & 0x000000ff);
					isRunning = false; // the host closes the connection
					if (delegate != null) {
						String msg = (lastError < errors.size()) ? errors
								.elementAt(lastError) : ("Error " + lastError);
						delegate.hasConnectionClosed(this, msg);
					}
					System.out.println("<<< NET CLOSED:" + lastError);
					break;
				default:
					System.out.println("<<<NET Unknown Packet:"
							+ Integer.toHexString(packetStatus)
							+ ", size:" + packetSize);
				}
				if (recvPacketSize == 0) {
					recvSize = 0; // header-only, refused or finished packet: the next read starts a header
				}
				Thread.sleep(2);
			} catch (IOException ex1) {
				isRunning = false; // the connection is broken or closed
				System.out.println("IO ERROR:" + ex1);
				ex1.printStackTrace();
				if (delegate != null) {
					delegate.hasConnectionClosed(this, ex1.getLocalizedMessage());
				}
			} catch (Exception ex2) {
				isRunning = false; // the packet state is lost; the connection is reported closed
				System.out.println("ERROR:" + ex2);
				ex2.printStackTrace();
				if (delegate != null) {
					delegate.hasConnectionClosed(this, ex2.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Reads up to leftSize bytes into recvBuffer at recvSize, at most 32768 per read, and advances
	 * recvSize. It returns after any read shorter than asked, so callers compare recvSize with the
	 * packet length to see whether the body is done; end of stream raises EOFException. With 40000
	 * bytes left it asks for 32768, then, if all of them came, 7232.
	 */
	private void readStream(int leftSize) throws IOException {
		while (leftSize > 0) {
			int i = (leftSize > 32768) ? 32768 : leftSize;
			int nRead = dis.read(recvBuffer, recvSize, i);
			if (nRead < 0) {
				throw new EOFException();
			} else if (nRead == 0) {
				break;
			}
			leftSize -= nRead;
			recvSize += nRead;
			if (nRead != i) {
				break;
			}
		}
	}

	private void didReceiveSvcLevel(int size) {
		// Live and PTZ channel masks are 16-bit little-endian at bytes 22-23 and 24-25.
		int liveChanBits = (recvBuffer[22] & 0x000000ff);
		liveChanBits |= (recvBuffer[23] & 0x000000ff) << 8;

		int ptzChanBits = (recvBuffer[24] & 0x000000ff);
		ptzChanBits |= (recvBuffer[25] & 0x000000ff) << 8;
		if (delegate != null) {
			delegate.didReceiveSvcLevel(this, liveChanBits, ptzChanBits);
		}
	}

	private void didReceiveAvailChannel(int size) {
		// Available-channel mask is 16-bit little-endian at bytes 12-13.
		int availChanBits = (recvBuffer[12] & 0x000000ff);
		availChanBits |= (recvBuffer[13] & 0x000000ff) << 8;
		if (delegate != null) {
			delegate.didReceiveAvailChannel(this, availChanBits);
		}
	}

	/**
	 * Reads up to 16 names from 16-byte slots starting at byte 12, keyed by slot index as a
	 * string. Slot i is read only while i*16+28 <= size, so a 60-byte packet yields slots 0, 1 and
	 * 2 and stops at 3, since 76 > 60.
	 */
	private void didReceiveCameraInfo(int size) {
		Hashtable<String, String> names = new Hashtable<String, String>(16);
		StringBuffer sb;
		// One byte longer than a slot and never written past 16, so a name filling all 16 bytes
		// still ends at a zero.
		byte[] b = new byte[17];

		for (int i = 0; i < 16; i++) {
			if ((i * 16 + 28) > size) {
				break;
			}
			sb = new StringBuffer();
			System.arraycopy(recvBuffer, (i * 16) + 12, b, 0, 16);
			// Each name stops at its first zero byte; bytes become chars one for one, with no
			// charset decoding.
			for (int j = 0; j < b.length; j++) {
				if (b[j] != 0) {
					sb.append((char) b[j]);
				} else {
					break;
				}
			}
			sb.trimToSize();
			names.put(i + "", sb.toString());
		}

		if (delegate != null) {
			delegate.didReceiveCameraInfo(this, names);
		}
	}

	/**
	 * Byte 12 is the channel and byte 13 the text length; the text starts at byte 14 and is cut at
	 * the packet end or the first zero byte. Length 10 in a 20-byte packet reads bytes 14-19 only.
	 */
	private void didReceivePtzInfo(int size) {
		int chanId = (recvBuffer[12] & 0x000000ff);
		int len = 14 + (recvBuffer[13] & 0x000000ff);
		if (len > size) {
			len = size;
		}
		StringBuffer sb = new StringBuffer();

		for (int i = 14; i < len; i++) {
			if (recvBuffer[i] != 0) {
				sb.append((char) recvBuffer[i]);
			} else {
				break;
			}
		}

		sb.trimToSize();

		if (delegate != null) {
			delegate.didReceivePtzInfo(this, chanId, sb.toString());
		}
	}

	/**
	 * Stores modelId for later requestStartLive calls, then reports it with the channel count at
	 * byte 14, the format byte at 15 and a 32-bit little-endian feature mask at 44-47.
	 */
	private void didReceiveModelInfo(int size) {
		modelId = (recvBuffer[12] & 0x000000ff);
		int maxChannel = (recvBuffer[14] & 0x000000ff);
		// Not masked, so a byte of 0x80 or more arrives negative.
		int videoFormat = recvBuffer[15];

		int feature = recvBuffer[44] & 0x000000ff;
		feature |= (recvBuffer[45] & 0x000000ff) << 8;
		feature |= (recvBuffer[46] & 0x000000ff) << 16;
		feature |= (recvBuffer[47] & 0x000000ff) << 24;
		if (delegate != null) {
			delegate.didReceiveModelInfo(this, modelId, maxChannel, videoFormat, feature);
		}
	}

	/**
	 * Four 32-bit little-endian fields at bytes 12, 16, 20 and 24 give the first and last date and
	 * time, which toDate turns into Dates; the status byte at 28 is passed on as is.
	 */
	private void didReceivePlaybackInfo(int size) {
		int firstDate = (recvBuffer[12] & 0x000000ff);
		firstDate |= (recvBuffer[13] & 0x000000ff) << 8;
		firstDate |= (recvBuffer[14] & 0x000000ff) << 16;
		firstDate |= (recvBuffer[15] & 0x000000ff) << 24;

		int firstTime = (recvBuffer[16] & 0x000000ff);
		firstTime |= (recvBuffer[17] & 0x000000ff) << 8;
		firstTime |= (recvBuffer[18] & 0x000000ff) << 16;
		firstTime |= (recvBuffer[19] & 0x000000ff) << 24;

		int lastDate = (recvBuffer[20] & 0x000000ff);
		lastDate |= (recvBuffer[21] & 0x000000ff) << 8;
		lastDate |= (recvBuffer[22] & 0x000000ff) << 16;
		lastDate |= (recvBuffer[23] & 0x000000ff) << 24;

		int lastTime = (recvBuffer[24] & 0x000000ff);
		lastTime |= (recvBuffer[25] & 0x000000ff) << 8;
		lastTime |= (recvBuffer[26] & 0x000000ff) << 16;
		lastTime |= (recvBuffer[27] & 0x000000ff) << 24;

		int status = recvBuffer[28] & 0x000000ff;
		Date minDate = QuavoraVideoFrame.toDate(firstDate, firstTime);
		Date maxDate = QuavoraVideoFrame.toDate(lastDate, lastTime);

		if (delegate != null) {
			delegate.didReceivePlaybackInfo(this, minDate, maxDate, status);
		}
	}

	/**
	 * Builds a frame from one or more packets. The first fixes packetType and the header fields,
	 * and every packet appends its payload. The frame goes to the delegate once the gathered bytes
	 * reach the size from bytes 16-19.
	 */
	private void didReceiveVideoFrame(int size) {
		if (aVideoFrame == null) {
			packetType = recvBuffer[12] & 0x000000ff;
			// Only types whose low four bits are 1 start a frame; other packets are dropped while
			// no frame is in progress.
			if ((packetType & 0x0f) != 0x01) {
				return;
			} else {
				aVideoFrame = new QuavoraVideoFrame();
			}
		}

		// chanId is -1 only on a new frame, so the header fields are parsed once per frame.
		if (aVideoFrame.chanId < 0) {
			aVideoFrame.types = packetType;

			aVideoFrame.chanId = recvBuffer[14] & 0x000000ff;
			aVideoFrame.flags = recvBuffer[15] & 0x000000ff;
			aVideoFrame.reqId = recvBuffer[37] & 0x000000ff;

			// With bit 0x40, a nonzero byte 36 marks playback data by setting bit 0x8000 in types.
			if ((packetType & 0x40) != 0) {
				int isPlaybackData = recvBuffer[36] & 0x000000ff;
				if (isPlaybackData != 0) {
					aVideoFrame.types |= 0x8000;
				}
			}

			// little-endian time, date and size fields
			for (int i = 0; i < 4; i++) {
				// The fields start at zero in a new frame, so OR-ing in the shifted bytes builds
				// each value.
				int s = i * 8;
				int t = recvBuffer[i + 24] & 0x000000ff;
				aVideoFrame.time |= t << s;
				t = recvBuffer[i + 28] & 0x000000ff;
				aVideoFrame.date |= t << s;
				t = recvBuffer[i + 16] & 0x000000ff;
				aVideoFrame.size |= t << s;
			}

			// Bit 0x80 means the packet carries a 16-bit little-endian timestamp at bytes 32-33.
			if ((packetType & 0x80) != 0) {
				aVideoFrame.timestamp = (recvBuffer[32] & 0x000000ff)
						| ((recvBuffer[33] & 0x000000ff) << 8);
			} else {
				// Otherwise the timestamp is synthesized: with reqFps 1 the frames read 60, 120,
				// 180 and so on, with any other fps they step by 4. vSync is set only in the
				// constructor, so it keeps growing across frames and reconnects.
				int i = (reqFps == 1) ? 60 : 4;
				aVideoFrame.timestamp = vSync + i;
				vSync += i;
			}
		}

		// payload starts after a 40-byte header for these packet types, else 32
		int offset = ((packetType & 0xc0) != 0) ? 40 : 32;
		if (size > offset) {
			aVideoFrame.data.write(recvBuffer, offset, size - offset);
		}

		// After delivery the field is cleared, so the next matching packet starts a new frame.
		if (aVideoFrame.isCompleted()) {
			if (delegate != null) {
				delegate.didReceiveVideoFrame(this, aVideoFrame);
			}
			aVideoFrame = null;
		}
	}

	/**
	 * Sets isOldIDEModel for the rest of the service's life, so requestStartLive then uses the
	 * older layout.
	 */
	private void didDetectOldIDEModel(int size) {
		isOldIDEModel = true;
		if (delegate != null) {
			delegate.didDetectOldIDEModel(this);
		}
	}

	/**
	 * Dispatches a whole packet by its event byte at offset 6; didReceivePacket follows every
	 * dispatch, unknown events included, with the packet's total length.
	 */
	private void handleNetEvent(int size) {
		int evt = recvBuffer[6] & 0x000000ff;

		switch (evt) {
		case 5:
			didReceiveAvailChannel(size);
			break;
		case 29:
			didReceiveModelInfo(size);
			break;
		case 47:
			didReceiveCameraInfo(size);
			break;
		case 135:
			didDetectOldIDEModel(size);
			break;
		case 41:
			didReceiveVideoFrame(size);
			break;
		case 7:
			didReceivePtzInfo(size);
			break;
		case 2:
			didReceiveSvcLevel(size);
			break;
		case 151:
			didReceivePlaybackInfo(size);
			break;
		default:
			break;
		}
		if (delegate != null) {
			delegate.didReceivePacket(this, size);
		}
	}
}

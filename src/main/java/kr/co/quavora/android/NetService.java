/*
 * Keeps one TCP session with a DVR. connect() opens the socket and starts run() on its own thread;
 * run() reads framed packets into one shared receive buffer, and dispatchPacket() passes each
 * packet to a handler that reads fixed byte offsets and reports to NetServiceListener. Requests
 * are built in sendBuffer as the 12-byte header from writeHeader() followed by little-endian
 * fields, and the send methods are synchronized so callers cannot interleave writes into that
 * buffer. Model info and slot-id replies received earlier change how the start-audio and playback
 * requests are encoded. disconnect() stops the thread and closes the socket and streams.
 */
package kr.co.quavora.android;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class NetService implements Runnable
{
	/**
	 * Set from bytes 72 and 73 of the model-info reply; revision 16 or 17 with modelId 255 picks
	 * special byte values in the start-audio and playback requests.
	 */
	int  subType;
	int  revision;

	/**
	 * Byte 99 of the model-info reply; the value 4 makes requestStartAudio send 0x04 in byte 13.
	 */
	private int      audioMode;
	/**
	 * Slot id per channel index, filled by the kind-116 reply; -1 marks an unused entry, and every
	 * entry is 0 until the first such reply arrives.
	 */
	private int 	 ids[] = new int [16];
	//Application Interfaces
	private Context 	context  = null;
	/**
	 * Every callback is null-checked. Packet callbacks run on the reader thread, while connect()
	 * and disconnect() report failures on the caller's thread.
	 */
	public  NetServiceListener	listener = null;
	/**
	 * Byte 12 of the model-info reply; its low four bits select live, audio and playback request
	 * variants, e.g. 0x27 & 15 = 7.
	 */
	int  modelId;
	/**
	 * Taken from byte 7 of a close packet (type 17) or a data packet (type 161).
	 */
	int  errorCode;
	/**
	 * Running local timestamp, advanced by 60 when rate is 1 and by 4 otherwise, for frames whose
	 * type carries neither 0x40 nor 0x80.
	 */
	int  timestamp;
	/**
	 * Last rate passed to requestStartLive; it picks the local timestamp step above.
	 */
	int  rate;
	/**
	 * Set by a kind-135 packet and never cleared here; while true, requestStartLive sends the
	 * short type-3 form.
	 */
	boolean oldModel;
	/**
	 * Set only after a successful connect() and cleared only by disconnect(); when run() stops on
	 * an error it stays true, so the next disconnect() or connect() still closes the socket.
	 */
	boolean connected;
	//Data Buffer
	private int      received;
	/**
	 * Total size of a type-161 packet whose payload has not fully arrived; 0 means the next read
	 * starts a new 6-byte header.
	 */
	private int      expected;
	/**
	 * Holds one whole incoming packet from its first header byte, so handlers index it from 0;
	 * run() refuses packets of 256 KB or more so they cannot overflow it.
	 */
	private byte     buffer[] = new byte[256*1024];
	/**
	 * Frames being assembled from several type-161 packets; a frame stays here until
	 * Packet.isComplete() reports true.
	 */
	private Packet   pendingVideo;
	private Packet   pendingAudio;

	//Flag
	private boolean  audioSupport;
	/**
	 * secure comes from flag bit 0x100000; encrypted also needs the model's low nibble to be 8,
	 * and it forces value 2 in the playback and audio requests.
	 */
	private boolean  secure;
	private boolean  encrypted;

	//Data Buffer
	private byte     sendBuffer[] = new byte[64];
	//Message
	private int	packetType;
	/**
	 * Counter from 0 to 127, bumped only by requestStartLive and requestPlayback and written into
	 * byte 8 of every outgoing header.
	 */
	private int	sequence;
	//Network Class
	private Socket          socket;
	/**
	 * volatile because disconnect() clears it on another thread while run() polls it.
	 */
	private volatile boolean running;
	/**
	 * Cleared when model-info bytes 41 and 42 are 3 and at most 10; frames that are not marked
	 * playback then take the local sequence instead of byte 37.
	 */
	private boolean modernProtocol;
	/**
	 * Indexed by the error code of a close packet; a code beyond the last entry yields a null
	 * message.
	 */
	private Vector<String>	errorMessages;

	private Thread thread;
	/**
	 * Both are null until connect() succeeds and again after disconnect(); each send method
	 * returns quietly while output is null.
	 */
	private DataInputStream  input;
	private DataOutputStream output;
	
	
	/**
	 * Only builds state; nothing touches the network until connect(). The context must be non-null
	 * because the error strings are loaded here.
	 */
	public NetService(NetServiceListener listener, Context context)
	{
		super();
		this.context  = context;
		this.listener = listener;
		modelId   = 0;
		errorCode = 0;
		timestamp = 0;
		rate      = 1;
		oldModel  = false;
		connected = false;
		received  = 0;
		expected  = 0;
		buffer           = new byte[256*1024];
		pendingVideo     = null;
		pendingAudio     = null;
		audioSupport     = false;
		secure           = false;
		encrypted        = false;
		sendBuffer       = new byte[15 + 255 + 255]; // login: 15-byte head, user and password of up to 255 bytes each
		packetType       = -1;
		sequence         = 0;
		socket           = null;
		running          = false;
		modernProtocol   = true;
		// Seventeen entries are added in code order, so codes 0 to 16 map to a message.
		errorMessages = new Vector<String>(20);
		errorMessages.add(this.context.getString(R.string.str_netservice_error_00));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_01));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_02));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_03));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_04));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_05));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_06));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_07));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_08));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_09));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_10));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_11));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_12));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_13));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_14));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_15));
		errorMessages.add(this.context.getString(R.string.str_netservice_error_16));
	}

	// Header: big-endian length minus 4, marker 0xA1, type, sequence, little-endian total size
	private void writeHeader(int type, int size)
	{
		// size counts the whole message including these 12 bytes, and the first field stores size
		// minus 4, which run() adds back. For size 32: bytes 0-3 are 00 00 00 1C and bytes 9-11
		// are 20 00 00. Bytes 12 and above are left for the caller.
		sendBuffer[0] = (byte)((size - 4) >> 24 & 255);
		sendBuffer[1] = (byte)((size - 4) >> 16 & 255);
		sendBuffer[2] = (byte)((size - 4) >>  8 & 255);
		sendBuffer[3] = (byte)((size - 4) >>  0 & 255);
		sendBuffer[4] = 0;
		sendBuffer[5] = (byte)0xA1;
		sendBuffer[6] = (byte)(type & 255);
		sendBuffer[7] = 0;
		sendBuffer[8] = (byte)(sequence & 255);
		sendBuffer[9] = (byte)((size >>   0) & 0xFF);
		sendBuffer[10]= (byte)((size >>   8) & 0xFF);
		sendBuffer[11]= (byte)((size >>  16) & 0xFF);
	}

	/**
	 * With increment true the counter wraps, e.g. 127 becomes 0, before the header is written, so
	 * the header carries the new value.
	 */
	private void writeHeaderWithSequence(int type, int size, boolean increment)
	{
		if(increment == true)
			sequence = (sequence + 1) % 128;
		writeHeader(type, size);
	}

	/**
	 * Appends up to length bytes at buffer[received] in blocks of at most 32 KB and advances
	 * received. It stops early on a short or zero read, leaving the rest for run() to fetch
	 * through expected; end of stream throws EOFException.
	 */
	private void readPayload(int length) throws IOException
	{
		int read = 0;
		int rest = 32 * 1024; //32K block read
		while(length > 0)
		{
			if(length < rest)
				rest = length;
			read = input.read(buffer, received, rest);
			if(read < 0)
				throw new EOFException();
			if(read == 0)
				break;
			length -= read;
			received += read;
			// For length 70000 a full pass reads 32768, 32768 and then 4464; any shorter read ends
			// the loop.
			if(read != rest)
				break;
		}
	}

	private void handleServiceLevel(int size)
	{
		// Two 16-bit little-endian counts; byte 21 equal to 0x3F reports mode 1, any other value
		// mode 0.
		int liveChannels = ( buffer[22] & 0xFF) |((buffer[23] & 0xFF) << 8);
		int ptzChannels  = ( buffer[24] & 0xFF) |((buffer[25] & 0xFF) << 8);
		int mode = 0;
		if(buffer[21] == 0x3F)
			mode = 1;
		if(listener != null)
			listener.serviceLevelReceived(this, liveChannels, ptzChannels, mode);
	}

	private void handleAvailableChannels(int size)
	{
		// Channel count is the 16-bit little-endian value at bytes 12-13.
		int channels = (buffer[12] & 0xFF) | ((buffer[13] & 0xFF) << 8);
		if(listener != null)
			listener.availableChannelsReceived(this, channels);
	}

	private void handleCameraNames(int size)
	{
		// STRING TABLE:
		int offset = 12;
		int column = 0;
		int index  = 0;
		Hashtable <String, String> table = new Hashtable<String, String>(16);
		byte binary[] = new byte[16 + 1];
		// Names are 16-byte slots from offset 12, read only while a whole slot fits in size; size
		// 76 gives slots 0 to 3, because slot 4 would end at 92.
		while(column < 16 && (column * 16 + offset + 16) <= size)
		{
			StringBuffer buffer = new StringBuffer();
			System.arraycopy(this.buffer, offset + 16 * column, binary, 0, 16);
			try
			{
				// The 17-byte copy keeps its last byte zero. trim() below removes NUL and space
				// characters at either end, and each name is keyed by its slot number as a string,
				// "0" to "15".
				Reader reader = new BufferedReader( new InputStreamReader(new ByteArrayInputStream(binary), "UTF-8"));
				while((index = reader.read()) > -1)
				{
					buffer.append((char)index);
				}
				reader.close();
			}
			catch(IOException ex)
			{
				// If decoding fails, bytes are copied one to one as chars up to the first zero.
				index = 0;
				while(index < binary.length)
				{
					if(binary[index] == 0)
						break;
					buffer.append((char)binary[index]);
					index++;
				}
			}
			buffer.trimToSize();
			table.put("" + column, buffer.toString().trim());
			column++;
		}
		if(listener != null)
			listener.cameraNamesReceived(this, table);
	}

	private void handlePtzInfo(int size)
	{
		// Byte 12 is the index and byte 13 the text length; the text starts at byte 14 and ends at
		// that length or at the first zero byte.
		int index  = (buffer[12] & 0xFF);
		int offset = (buffer[13] & 0xFF) + 14;
		int column = 12 + 2;
		StringBuffer buffer = new StringBuffer();
		while(column < offset)
		{
			if((this.buffer[column] == 0))
				break;
			buffer.append((char)this.buffer[column]);
			column++;
		}
		buffer.trimToSize();
		if(listener != null)
			listener.ptzInfoReceived(this, index, buffer.toString());
	}

	private void handlePrivateZone(int size)
	{
		// Zone receives the whole receive buffer and decodes it itself.
		Zone zone = new Zone(buffer);
		if(listener != null)
			listener.privateZoneReceived(this, zone);
	}	

	private void handleModelInfo(int size)
	{
		// Channels and streams come from bytes 14 and 15, and the flags from the 32-bit
		// little-endian value at bytes 44-47. audioSupport and secure are only ever set here,
		// never cleared.
		modelId   = (buffer[12] & 0xFF);
		
		subType    = (buffer[72] & 0xFF);
		revision   = (buffer[73] & 0xFF);		
		int   channels = (buffer[14] & 0xFF);
		byte  streams  = buffer[15];

		int   flags= (buffer[44] & 0xFF) | 
				((buffer[45] & 0xFF) << 8) | ((buffer[46] & 0xFF) << 16) | ((buffer[47] & 0xFF) << 24);
		if(( flags & 0x200000 ) != 0 ){
			audioSupport = true;
		}
		if(( flags & 0x100000) != 0 ){
			secure = true;
		}
		if(secure == true && (modelId & 15) == 8)
			encrypted = true;

		audioMode = (buffer[99] & 0xFF);
		if(buffer[41] == 3 && buffer[42] <= 10)
			modernProtocol = false;
		if(listener != null)
			listener.modelInfoReceived(this, modelId, channels, streams, flags, subType, revision);
	}

	/**
	 * Four 32-bit little-endian values give the start date and time and the end date and time,
	 * each pair turned into a Date by Packet.parseDate; byte 28 is the status.
	 */
	private void handlePlaybackInfo(int size)
	{
		int    fdate  = (buffer[12] & 0xFF) |((buffer[13] & 0xFF) << 8) |
		((buffer[14] & 0xFF) << 16) | ((buffer[15] & 0xFF) << 24);
		int    ftime  = (buffer[16] & 0xFF) |((buffer[17] & 0xFF) << 8) |
		((buffer[18] & 0xFF) << 16) | ((buffer[19] & 0xFF) << 24);
		int    tdate  = (buffer[20] & 0xFF) |((buffer[21] & 0xFF) << 8) |
		((buffer[22] & 0xFF) << 16) | ((buffer[23] & 0xFF) << 24);
		int    ttime  = (buffer[24] & 0xFF) |((buffer[25] & 0xFF) << 8) |
		((buffer[26] & 0xFF) << 16) | ((buffer[27] & 0xFF) << 24);
		int    status = (buffer[28] & 0xFF);
		Date   from      = Packet.parseDate(fdate, ftime);
		Date   to        = Packet.parseDate(tdate, ttime);
		if(listener != null)
			listener.playbackInfoReceived(this, from, to, status);
	}

	private void handleSlotIds(int size)
	{
		// Slot ID List:
		for(int index = 0; index < 16; index++)
			ids[index] = -1;
		int column = 0;
		while(column < size - 12 && column < ids.length)
		{
			// The byte is sign-extended, so 0xFF is stored as -1, which requestStartAudio rejects.
			ids[column] = buffer[column + 12];
			column++;
		}
	}

	private void handleAudioPacket(int size)
	{
		// Only the first packet of a frame is checked: byte 12 must be 208 or 80. Later packets of
		// the same frame reuse the packetType remembered from it.
		if(pendingAudio == null)
		{
			packetType = (buffer[12] & 0xFF);
			if(packetType != 208 && packetType != 80)
				return;
			pendingAudio = new Packet();
		}
		// The frame header fields are read only while chid is still negative; later packets just
		// add payload.
		if(pendingAudio.chid < 0)
		{
			pendingAudio.type = packetType;
			pendingAudio.chid = (buffer[14] & 0xFF);
			pendingAudio.flags= (buffer[15] & 0xFF);
			pendingAudio.sequence=(buffer[37] & 0xFF);
			// With bit 0x40, a nonzero byte 36 marks playback by adding 0x8000 to the type: 80
			// becomes 0x8050, which goes to playbackAudioReceived, while 208 becomes 0x80D0 and
			// still goes to audioReceived.
			if((packetType & 0x40) != 0)
			{
				if((buffer[36] & 0xFF) != 0)
					pendingAudio.type |= 0x8000;
				else
					if(modernProtocol == false)
						pendingAudio.sequence = sequence;
				pendingAudio.frameFlags = buffer[39] & 1;
			}
			else 
			{
				pendingAudio.sequence = sequence;
			}
			int index = 0;
			while(index < 4)
			{
				// time, date and size are 32-bit little-endian values at bytes 24, 28 and 16, ORed
				// into fields the new Packet holds.
				pendingAudio.time   |= ((buffer[index + 24] & 0xFF) << (index * 8));
				pendingAudio.date   |= ((buffer[index + 28] & 0xFF) << (index * 8));
				pendingAudio.size       |= ((buffer[index + 16] & 0xFF) << (index * 8));
				index++;
			}
			if((packetType & 0x40) != 0)
				pendingAudio.timestamp = (buffer[32] & 0xFF) | ((buffer[33] & 0xFF) << 8) |
									  ((buffer[34] & 0xFF) << 16) | ((buffer[35] & 0xFF) << 24);
			else if((packetType & 0x80) != 0)
				pendingAudio.timestamp = (buffer[32] & 0xFF) | ((buffer[33] & 0xFF) << 8);
			else
			{
				// No timestamp in the packet: advance the local one
				int step = rate == 1? 60: 4;
				pendingAudio.timestamp= timestamp + step;
				timestamp += step;
			}
		}
		// Frames whose type has bit 0x40 or 0x80 carry a 40-byte head, the others 32 bytes;
		// everything after it up to size is appended.
		if((packetType & 0xC0) != 0)
			pendingAudio.data.write(buffer, 40, size - 40);
		else
			pendingAudio.data.write(buffer, 32, size - 32);
		if(pendingAudio.isComplete() == true)
		{
			if(listener != null)
			{
				if(pendingAudio.type == 0x8050)
					listener.playbackAudioReceived(this, pendingAudio);
				else
					listener.audioReceived(this, pendingAudio);
			}
			// Clearing the frame lets the next packet start a new one.
			pendingAudio = null;
		}
	}

	private void handleVideoPacket(int size)
	{
		// Same layout as handleAudioPacket, but the first packet is accepted when the low nibble
		// of its type is 1, and all completed frames go to videoReceived.
		if(pendingVideo == null)
		{
			packetType = (buffer[12] & 0xFF);
			if((packetType & 0x0F) != 1)
				return;
			pendingVideo = new Packet();
		}
		if(pendingVideo.chid < 0)
		{
			pendingVideo.type = packetType;
			pendingVideo.chid = (buffer[14] & 0xFF);
			pendingVideo.flags= (buffer[15] & 0xFF);
			pendingVideo.sequence= (buffer[37] & 0xFF);
			if((packetType & 0x40) != 0){
				if((buffer[36] & 0xFF) != 0)
					pendingVideo.type |= 0x8000;
				else
					if(modernProtocol == false)
						pendingVideo.sequence = sequence;
				// Video keeps the whole byte 39 as frameFlags, while audio keeps only its lowest
				// bit.
				pendingVideo.frameFlags = buffer[39] & 0xFF;
			}
			else{
				pendingVideo.sequence     = sequence;
			}
			int index = 0;
			while(index < 4)
			{
				pendingVideo.time   |= ((buffer[index + 24] & 0xFF) << (index * 8));
				pendingVideo.date   |= ((buffer[index + 28] & 0xFF) << (index * 8));
				pendingVideo.size       |= ((buffer[index + 16] & 0xFF) << (index * 8));
				index++;
			}
			if((packetType & 0x40) != 0)
				pendingVideo.timestamp = (buffer[32] & 0xFF) | ((buffer[33] & 0xFF) << 8) |
										((buffer[34] & 0xFF) << 16) | ((buffer[35] & 0xFF) << 24);
			else if((packetType & 0x80) != 0)
				pendingVideo.timestamp = (buffer[32] & 0xFF) | ((buffer[33] & 0xFF) << 8);
			else
			{
				// No timestamp in the packet: advance the local one
				int step = rate == 1? 60: 4;
				pendingVideo.timestamp= timestamp + step;
				timestamp += step;
			}
		}
		if((packetType & 0xC0) != 0)
			pendingVideo.data.write(buffer, 40, size - 40);
		else
			pendingVideo.data.write(buffer, 32, size - 32);
		if(pendingVideo.isComplete() == true)
		{
			if(listener != null)
				listener.videoReceived(this, pendingVideo);
			pendingVideo = null;
		}
	}

	private void handleOldModel(int size){
		// Any kind-135 packet switches later start-live requests to the old form.
		oldModel = true;
		if(listener != null)
			listener.oldModelDetected(this);
	}
	
	private void handleStatus(int size)
	{
		// Both are 16-bit little-endian: blankMask at bytes 30-31 and status at bytes 26-27.
		int    blankMask = (buffer[30] & 0xFF) |((buffer[31] & 0xFF) << 8);
		int    status    = (buffer[26] & 0xFF) |((buffer[27] & 0xFF) << 8);
		if(listener != null)
			listener.statusReceived(this, blankMask, status);
	}
	
	private void dispatchPacket(int size)
	{
		// Byte 6 is the message kind and byte 12 the payload type, which kind 41 uses to choose
		// video or audio. Unknown kinds are ignored.
		int    kind   = (buffer[6] & 0xFF);
		int    type   = (buffer[12] & 0xFF);	
		
		switch(kind)
		{
			case 2:                    handleServiceLevel(size);break;
			case 5:                    handleAvailableChannels(size);  break;
			case 7:                    handlePtzInfo(size); break;
			case 29:                   handleModelInfo(size);  break;
			case 35:                   handleStatus(size);  break;
			case 41:
				if((type & 0x0F) == 1)
					handleVideoPacket(size);
				else
					if(type == 208)
						handleAudioPacket(size);
					else
						if(type == 80)
							handleAudioPacket(size);
						else
							System.out.println("unknown packet type fuck >>>>"+type);
				break;
			case 47:                   handleCameraNames(size); break;
			case 116:                  handleSlotIds(size);      break;
			case 135:                  handleOldModel(size);       break;
			case 151:                  handlePlaybackInfo(size);   break;
			case 173:                  handlePrivateZone(size);      break;
			default:
				break;
		}
		// Runs for every dispatched packet, whatever its kind.
		if(listener != null)
			listener.packetReceived(this, size);
	}

	//Send Interface
	public int getSequence()
	{
		return sequence;
	}

	//Common Commands
	public synchronized void requestPtzInfo(int channel) throws IOException
	{
		// 13-byte message of type 6 with the channel in byte 12.
		if(output == null) return;
		sendBuffer[12] = (byte)channel;
		writeHeader(6, 13);
		output.write(sendBuffer, 0, 13);
		output.flush();
	}

	public synchronized void sendPtzControl(int channel, int command,int speed) throws IOException
	{
		// Type 6 has 18 bytes: channel, command and speed in bytes 12-14, then three zero bytes.
		if(output == null) return;
		sendBuffer[12] = (byte)channel;
		sendBuffer[13] = (byte)command;
		sendBuffer[14] = (byte)speed;
		sendBuffer[15] = 0;
		sendBuffer[16]= 0x00;
		sendBuffer[17]= 0x00;
		writeHeader(8, 18);
		output.write(sendBuffer, 0, 18);
		output.flush();
	}

	public synchronized void requestStartLive(int mode, int stream, int channels, int rate) throws IOException
	{
		if(output == null) return;
		// The rate is kept even before sending, because it sets the local timestamp step for
		// frames without a timestamp.
		this.rate = rate;			
		// Model ids 4, 7, 16, 17 and 18, or an old model, get the 16-byte type-3 form without
		// stream and mode; all others get the 20-byte type-135 form. Both forms bump the sequence.
		if(oldModel == false && modelId != 4 && modelId != 7 && modelId != 18 &&
			modelId != 17 && modelId != 16)
		{
			sendBuffer[12] = (byte)(channels >> 0 & 255);
			sendBuffer[13] = (byte)(channels >> 8 & 255);
			sendBuffer[14] = (byte)(rate & 255);
			sendBuffer[15] = 0;
			sendBuffer[16] = (byte)(stream & 255);
			sendBuffer[17] = (byte)(mode & 255);
			sendBuffer[18] = 0;
			sendBuffer[19] = 0;
			writeHeaderWithSequence(135, 20, true);
			output.write(sendBuffer, 0, 20);
		}
		else
		{
			sendBuffer[12] = (byte)(channels >> 0 & 255);
			sendBuffer[13] = (byte)(channels >> 8 & 255);
			sendBuffer[14] = (byte)(rate & 255);
			sendBuffer[15] = 0;
			writeHeaderWithSequence(3, 16, true);
			output.write(sendBuffer, 0, 16);
		}
		output.flush();
	}

	public synchronized void requestPlayback(int command, int date, int time, int channels, int mode, int param, int streamMode) throws IOException
	{
		if(output == null) return;
		// The header is written first so byte 13 can carry the sequence it just incremented.
		writeHeaderWithSequence(149, 32, true);
		sendBuffer[12] = (byte)(command & 0xFF);
		sendBuffer[13] = (byte)(sequence & 0xFF);
		sendBuffer[14] = (byte)(mode  >> 0 & 0xFF);
		sendBuffer[15] = (byte)(mode  >> 8 & 0xFF);
		sendBuffer[16] = (byte)(param & 0xFF);
		sendBuffer[17] = 0;
		sendBuffer[18] = (byte)(channels >> 0 & 0xFF);
		sendBuffer[19] = (byte)(channels >> 8 & 0xFF);
		sendBuffer[20] = (byte)(date >>  0 & 0x00FF);
		sendBuffer[21] = (byte)(date >>  8 & 0x00FF);
		sendBuffer[22] = (byte)(date >> 16 & 0x00FF);
		sendBuffer[23] = (byte)(date >> 24 & 0x00FF);
		sendBuffer[24] = (byte)(time >>  0 & 0x00FF);
		sendBuffer[25] = (byte)(time >>  8 & 0x00FF);
		sendBuffer[26] = (byte)(time >> 16 & 0x00FF);
		sendBuffer[27] = (byte)(time >> 24 & 0x00FF);
		sendBuffer[28] = (byte)(streamMode & 0xFF);
		sendBuffer[29] = 0;
		sendBuffer[30] = 0;
		sendBuffer[31] = 0;
		output.write(sendBuffer, 0, 32);
		output.flush();
	}

	public synchronized void requestPlayback(int command, int date, int time, int channels, int mode, int param, int streamMode, int channel) throws IOException
	{
		if(output == null) return;
		writeHeaderWithSequence(149, 32, true);
		sendBuffer[12] = (byte)(command & 0xFF);
		sendBuffer[13] = (byte)(sequence & 0xFF);
		sendBuffer[14] = (byte)(mode  >> 0 & 0xFF);
		sendBuffer[15] = (byte)(mode  >> 8 & 0xFF);
		sendBuffer[16] = (byte)(param & 0xFF);
		// The channel is sent one-based, e.g. channel 3 becomes 4, and 0 means none.
		if(channel > -1)
			sendBuffer[17] = (byte)((channel + 0x01) & 0xFF);
		else
			sendBuffer[17] = 0;
		sendBuffer[18] = (byte)(channels >> 0 & 0xFF);
		sendBuffer[19] = (byte)(channels >> 8 & 0xFF);
		sendBuffer[20] = (byte)(date >>  0 & 0x00FF);
		sendBuffer[21] = (byte)(date >>  8 & 0x00FF);
		sendBuffer[22] = (byte)(date >> 16 & 0x00FF);
		sendBuffer[23] = (byte)(date >> 24 & 0x00FF);
		sendBuffer[24] = (byte)(time >>  0 & 0x00FF);
		sendBuffer[25] = (byte)(time >>  8 & 0x00FF);
		sendBuffer[26] = (byte)(time >> 16 & 0x00FF);
		sendBuffer[27] = (byte)(time >> 24 & 0x00FF);
		sendBuffer[28] = (byte)(streamMode & 0xFF);		
		// Byte 29 follows the model: modelId 255 with revision 16, or low nibble 13 or 14, gives
		// 2; low nibble 7 or 11 gives 1; otherwise 0. encrypted overrides this with 2.
		if(modelId == 255 && revision == 16)
			sendBuffer[29] = 2;
		else if((modelId & 15) == 13 || (modelId & 15) == 14)
			sendBuffer[29] = 2;
		else if((modelId & 15) == 7 || (modelId & 15) == 11)
			sendBuffer[29] = 1;
		else
			sendBuffer[29] = 0;

		if(encrypted == true)
			sendBuffer[29] = 2;
		sendBuffer[30] = 0;
		sendBuffer[31] = 0;
		output.write(sendBuffer, 0, 32);
		output.flush();
	}
	
	public void connect(String host, int port)
	{
		// A live session is closed first, so its reader thread has ended before a new one starts.
		if(this.connected == true)
			disconnect();
		try
		{
			socket = new Socket(InetAddress.getByName(host.trim()), port);
			if(socket == null)
			{
				connected = false;
				if(listener != null)
					listener.connectionClosed(this, "Socket Open Error");
			}
			else
			{
				// Buffered streams; each send method flushes after writing.
				input  = new DataInputStream(
						new BufferedInputStream(socket.getInputStream()));
				output = new DataOutputStream(
						new BufferedOutputStream(socket.getOutputStream()));
				if(input == null || output == null)
				{
					if(input != null)
						input.close();
					if(output != null)
						output.close();
					socket.close();
					if(listener != null)
						listener.connectionClosed(this, "Input/Output Error");
				}
				else
				{
					//---------------------------------------------
					//	SUCCESS
					//---------------------------------------------
					connected = true;
					// running must be true before the thread starts, or run() would exit at once.
					running = true;
					thread = new Thread(this);
					thread.start();
					// The reader thread is already running here, so packet callbacks may arrive on
					// it before or during connectionOpened.
					if(listener != null)
						listener.connectionOpened(this);
				}
			}
		}
		catch(Exception ex)
		{
			// Lookup or connect failures go to the listener with the exception message; connected
			// stays false.
			if(listener != null)
				listener.connectionClosed(this, ex.getLocalizedMessage());
			System.out.println("Connection Error" + ex);
			ex.printStackTrace();
		}
	}

	public synchronized void sendCredentials(String user, String password) throws IOException
	{
		if(output == null) return;
		// Layout: byte 13 holds the user length, byte 14 the password length, then user and
		// password follow from byte 15. Each must fit in 255 bytes so sendBuffer holds them.
		int offset = 12 + 3;
		byte bytes[] = user.getBytes();
		System.arraycopy(bytes, 0, sendBuffer, offset, bytes.length);
		sendBuffer[13] = (byte)(bytes.length & 0xFF);
		offset += bytes.length;
		bytes = password.getBytes();
		System.arraycopy(bytes, 0, sendBuffer, offset, bytes.length);
		sendBuffer[14] = (byte)(bytes.length & 0xFF);
		offset += bytes.length;
		// For "admin" and "1234" the size is 15 + 5 + 4 = 24, so the header's length field is 20.
		writeHeader(1, offset);
		output.write(sendBuffer, 0, offset);
		output.flush();
	}

	public void disconnect()
	{
		// Does nothing unless connect() succeeded.
		if(connected == false)
			return;
		running = false; // thread finish flag
		connected = false;
		try
		{
			socket.close(); // ends a read that waits for the DVR
			// join() waits for run() to see running false, so the streams are closed only after
			// the thread has left its reads.
			thread.interrupt();
			thread.join();
			input.close();
			output.close();
			thread = null;
			input  = null;
			output = null;
			socket = null;
		}
		catch(Exception ex)
		{
			if(listener != null)
				listener.connectionClosed(this, "Socket Close Error");
			System.out.println(ex);
			ex.printStackTrace();
		}
	}

	public synchronized void requestPrivateZone(int channel) throws IOException
	{
		// Type 172, 16 bytes, with the channel in byte 12; bytes 13-15 keep whatever the last
		// request left there.
		if(output == null) return;
		sendBuffer[12] = (byte)(channel & 255);
		writeHeader(172, 16);
		output.write(sendBuffer, 0, 16);
		output.flush();
	}

	public synchronized void sendPtzControl(int channel, int command, int param, int value) throws IOException
	{
		// Same type-8 message as the other overload, but byte 14 holds param and byte 15 value,
		// and only two trailing zero bytes follow.
		if(output == null) return;
		sendBuffer[12] = (byte)(channel);
		sendBuffer[13] = (byte)(command);
		sendBuffer[14] = (byte)(param);
		sendBuffer[15] = (byte)(value & 255);
		sendBuffer[16]= 0;
		sendBuffer[17]= 0;
		writeHeader(8, 18);
		output.write(sendBuffer, 0, 18);
		output.flush();
	}

	public synchronized void requestModelInfo() throws IOException
	{
		// Type 28 with four zero bytes; the kind-29 reply fills modelId and the flags.
		if(output == null) return;
		sendBuffer[12] = 0;
		sendBuffer[13] = 0;
		sendBuffer[14] = 0;
		sendBuffer[15] = 0;
		writeHeader(28, 16);
		output.write(sendBuffer, 0, 16);
		output.flush();
	}

	public synchronized void requestStopLive(int channels) throws IOException
	{
		// Type 4 with the 16-bit channel mask in bytes 12-13.
		if(output == null) return;
		sendBuffer[12] = (byte)(channels >> 0 & 0xFF);
		sendBuffer[13] = (byte)(channels >> 8 & 0xFF);
		writeHeader(4, 14);
		output.write(sendBuffer, 0, 14);
		output.flush();
	}

	public synchronized void requestCameraInfo() throws IOException
	{
		// Sends type 46, then a ping and a slot-id request in the same locked call.
		if(output == null) return;
		writeHeader(46, 12);
		output.write(sendBuffer, 0, 12);
		output.flush();
		
		sendPing();
		requestSlotIds();
	}

	public synchronized void requestStartAudio(int channel) throws IOException
	{
		// channel must be 0 to 15, or ids[channel] throws. Slot -1, the value for an unset slot,
		// makes this a no-op, as does 0xFF.
		int slot = getSlotId(channel);
		if(slot < 0 || slot == 0xFF)
			return;
		if(output == null)
			return;
		sendBuffer[12] = (byte)(slot & 0xFF);
		if(audioMode == 4)
			sendBuffer[13] = (byte)(0x04   );
		else
			sendBuffer[13] = (byte)(0x00);
		// Byte 14 is chosen by model like byte 29 of requestPlayback; modelId 255 with revision 16
		// or 17, or audio support together with encryption, also forces byte 13 to 0x04 and byte
		// 14 to 2.
		if(modelId == 255 && (revision == 16 || revision == 17))
		{
			sendBuffer[13] = (byte)(0x04   );
			sendBuffer[14] = (byte)(0x02);
		}
		else if((modelId & 15) == 13 || (modelId & 15) == 14)
			sendBuffer[14] = (byte)(0x02);
		else if((modelId & 15) == 7 || (modelId & 15) == 11)
			sendBuffer[14] = (byte)(0x01);
		else
			sendBuffer[14] = (byte)(0x00);
			
		if(audioSupport == true && encrypted == true)
		{
			sendBuffer[13] = (byte)(0x04   );
			sendBuffer[14] = (byte)(0x02);
		}
		sendBuffer[15] = 0;
		writeHeader(61, 16);
		output.write(sendBuffer, 0, 16);
		output.flush();
	}

	public int getSlotId(int code)
	{
		// No bounds check; returns -1 for channels missing from the last slot-id reply and 0
		// before any reply.
		return ids[code];
	}

	public synchronized void sendAlive() throws IOException
	{
		if(output == null) return;
		// Type 42 keep-alive, followed by a ping.
		writeHeader(42, 12);
		output.write(sendBuffer, 0, 12);
		output.flush();
		sendPing();
	}

	public synchronized void requestSlotIds() throws IOException
	{
		// The kind-116 reply refills ids.
		if(output == null) return;
		writeHeader(115, 12);
		output.write(sendBuffer, 0, 12);
		output.flush();
	}

	public synchronized void requestStopAudio() throws IOException
	{
		if(output == null) return;
		// Header-only type-62 message.
		writeHeader(62, 12);
		output.write(sendBuffer, 0, 12);
		output.flush();
	}

	public synchronized void requestStopPlayback() throws IOException
	{
		// Command 0 with channel mask 0xFFFF; the call re-enters the lock this method already
		// holds.
		requestPlayback(0, 0, 0, 0xFFFF, 0, 0, 0);
	}

	public synchronized void requestPlaybackInfo() throws IOException
	{
		// Type 150; the kind-151 reply carries the recorded time range.
		if(output == null) return;
		sendBuffer[12] = 0;
		sendBuffer[13] = 0;
		sendBuffer[14] = 0;
		sendBuffer[15] = 0;
		writeHeader(150, 16);
		output.write(sendBuffer, 0, 16);
		output.flush();
	}

	public int getAudioMode()
	{
		return audioMode;
	}

	public synchronized void sendPing() throws IOException
	{
		// Header-only type-34 message.
		if(output == null) return;
		writeHeader(34, 12);
		output.write(sendBuffer, 0, 12);
		output.flush();
	}

	@Override
	public void run()
	{
		// One loop pass reads either part of a 6-byte header or more of a pending payload, never
		// both, so a packet can span many passes.
		while(running == true)
		{
			try
			{
				// Polls once a second while no stream exists.
				if(input == null)
				{
					Thread.sleep(1000);
					continue;
				}

				else if(expected == 0)
				{
					// Reads only what is missing from the 6 header bytes, so a header split over
					// several reads is rebuilt in buffer.
					int read = input.read(buffer, received, 6 - received);
					if(read < 0)
						throw new EOFException();
					if(read == 0)
					{
						Thread.sleep(10);
						continue;
					}
					received += read;
					if(received != 6){
						Thread.sleep(5);
						continue;
					}
					// Bytes 0-3 are a big-endian length that excludes those 4 bytes: 00 00 00 1C
					// gives 28 + 4 = 32 bytes in all.
					int size = (((buffer[0] << 24) & 0xFF000000) |
							((buffer[1] << 16) & 0x00FF0000) |
							((buffer[2] <<  8) & 0x0000FF00) |
							((buffer[3] <<  0) & 0x000000FF)) + 4;
					int type = buffer[5] & 0xFF;
					{
						switch(type)
						{
							case 1:
								System.out.println("<<< NET Alive");
								break;
							case 17:
								// The close message's payload is read so byte 7 holds the code,
								// e.g. code 3 picks the fourth message.
								readPayload(size - 6);
								errorCode = buffer[7] & 0xFF;
								running = false; // the DVR closes the connection
								if(listener != null)
									listener.connectionClosed(this, errorCode < errorMessages.size() ? errorMessages.elementAt(errorCode) : null);
								System.out.println("<<< NET CLOSED:" + errorCode);
								break;
							case 161:
								// Data packets are taken only when larger than the header and
								// smaller than the receive buffer; otherwise the payload bytes are
								// not read here.
								if(size > 6 && size < 256*1024)
								{
									readPayload(size - 6);
									if(size == received)
									{
										errorCode = buffer[7] & 0xFF;
										dispatchPacket(received);
										received = 0;
										expected = 0;
									}
									else
									{
										// Part of the payload is still missing; later passes take
										// the branch below until received reaches size.
										expected = size;
									}
								}
								break;
							default:
								System.out.println("<<<NET Unknown Packet:" + Integer.toHexString(type) + ", size:" + size);
								break;
						}
					}
					if(expected == 0)
						received = 0; // header-only, refused or finished packet: the next read starts a header
					Thread.sleep(2);
				}
				else if(expected != 0)
				{
					// Continues into buffer where the last read stopped; the packet is dispatched
					// only when every byte has arrived.
					readPayload(expected - received);
					if(expected == received)
					{
						dispatchPacket(received);
						received = 0;
						expected = 0;
					}
				}
			}
			catch(IOException ex)
			{
				running = false; // the connection is broken or closed
				System.out.println("IO ERROR:" + ex);
				ex.printStackTrace();
				if(listener != null)
					listener.connectionClosed(this, ex.getLocalizedMessage());
			}
			catch(Exception ex)
			{
				running = false; // the packet state is lost; the session ends with the message
				System.out.println("ERROR:" + ex);
				ex.printStackTrace();
				if(listener != null)
					listener.connectionClosed(this, ex.getLocalizedMessage());
			}
		}
	}
}

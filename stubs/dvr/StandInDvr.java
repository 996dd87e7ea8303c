/*
 * Stand-in DVR: a small server on a port of this machine that speaks the protocol NetService
 * speaks, so the app can log in, walk the handshake, stream live and recorded video and audio and
 * send PTZ commands without a device. Its video is a clip in this folder (clip.264 for H.264
 * models, clip.m4v for older ones), its audio a generated tone. It logs each request it takes.
 *
 * Run: java -cp target/classes dvr.StandInDvr [port [user [password [model [channels [flags
 *      [answer135 [playbackStatus]]]]]]]]
 */
package dvr;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class StandInDvr implements Runnable {
    /** Feature flags of the model info: playback, audio, dual stream and private zones. */
    public static final int PLAYBACK = 0x1000;
    public static final int AUDIO = 0x200000;
    public static final int DUAL_STREAM = 0x100000;
    public static final int PRIVATE_ZONE = 0x400000;

    public final int port;
    final String user;
    final String password;
    final int model;
    final int channels;
    final int flags;
    final boolean answer135;
    final int playbackStatus;
    /** Every request taken, one line each, also printed to standard output. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private final ServerSocket server;
    private final List<Socket> sessions = Collections.synchronizedList(new ArrayList<Socket>());
    private final List<byte[]> frames = new ArrayList<byte[]>();
    private final List<Boolean> keyFrames = new ArrayList<Boolean>();
    private final int fps = 10;

    /** port 0 takes a free port; the clip is read from clipFolder. */
    public StandInDvr(int port, String user, String password, int model, int channels, int flags,
                      boolean answer135, int playbackStatus, File clipFolder) throws IOException {
        this.user = user;
        this.password = password;
        this.model = model;
        this.channels = channels;
        this.flags = flags;
        this.answer135 = answer135;
        this.playbackStatus = playbackStatus;
        boolean h264 = (model >= 22 && model <= 26) || (flags & 0x20) != 0;
        splitClip(Files.readAllBytes(new File(clipFolder, h264 ? "clip.264" : "clip.m4v").toPath()), h264);
        server = new ServerSocket(port);
        this.port = server.getLocalPort();
    }

    /** The seeded host's login, model 22 with 4 channels and the default features. */
    public StandInDvr(int port, File clipFolder) throws IOException {
        this(port, "remote", "1111", 22, 4, PLAYBACK | AUDIO | DUAL_STREAM, false, 0, clipFolder);
    }

    public static void main(String[] args) throws IOException {
        String[] a = {"7000", "remote", "1111", "22", "4", "" + (PLAYBACK | AUDIO | DUAL_STREAM), "false", "0"};
        System.arraycopy(args, 0, a, 0, Math.min(args.length, a.length));
        StandInDvr dvr = new StandInDvr(Integer.parseInt(a[0]), a[1], a[2], Integer.parseInt(a[3]),
                Integer.parseInt(a[4]), Integer.decode(a[5]), Boolean.parseBoolean(a[6]),
                Integer.parseInt(a[7]), new File("stubs/dvr"));
        System.out.println("Stand-in DVR listening on port " + dvr.port);
        dvr.run();
    }

    public void start() {
        Thread thread = new Thread(this, "stand-in DVR");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops listening and drops the connections it has, as a DVR that shuts down. */
    public void close() throws IOException {
        server.close();
        synchronized (sessions) {
            for (Socket socket : sessions)
                socket.close();
        }
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                sessions.add(socket);
                Thread session = new Thread(new Runnable() {
                    public void run() {
                        new Session(socket).serve();
                    }
                }, "stand-in DVR session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                if (!server.isClosed())
                    e.printStackTrace();
            }
        }
    }

    void log(String line) {
        log.add(line);
        System.out.println("DVR " + line);
    }

    /** Cuts the clip into access units (H.264) or VOPs (MPEG-4 Part 2), each one frame. */
    private void splitClip(byte[] clip, boolean h264) {
        int start = 0;
        boolean picture = false;
        boolean key = false;
        for (int i = 0; i + 4 < clip.length; i++) {
            if (clip[i] != 0 || clip[i + 1] != 0 || clip[i + 2] != 1)
                continue;
            int unit = clip[i + 3] & 0xFF;
            boolean begins = h264 ? (unit & 0x1F) == 7 || (unit & 0x1F) == 9
                    || ((unit & 0x1F) == 1 || (unit & 0x1F) == 5) && picture && (clip[i + 4] & 0x80) != 0
                    : unit == 0xB0 || unit == 0xB6 && picture;
            int from = i > 0 && clip[i - 1] == 0 ? i - 1 : i;
            if (begins && picture) {
                frames.add(java.util.Arrays.copyOfRange(clip, start, from));
                keyFrames.add(key);
                start = from;
                picture = false;
                key = false;
            }
            if (h264 && ((unit & 0x1F) == 1 || (unit & 0x1F) == 5)) {
                picture = true;
                key |= (unit & 0x1F) == 5;
            } else if (!h264 && unit == 0xB6) {
                picture = true;
                key |= (clip[i + 4] & 0xC0) == 0;
            }
        }
        frames.add(java.util.Arrays.copyOfRange(clip, start, clip.length));
        keyFrames.add(key);
    }

    static void putInt(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
        b[at + 2] = (byte) (value >> 16);
        b[at + 3] = (byte) (value >> 24);
    }

    static int getInt(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    static int date(Date d) {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(d));
    }

    static int time(Date d) {
        return Integer.parseInt(new SimpleDateFormat("HHmmss").format(d));
    }

    /** One client connection: answers its requests and runs its streams. */
    final class Session {
        private final Socket socket;
        private OutputStream out;
        /** Each stream runs while its generation stays the one it started with. */
        private volatile int liveGeneration;
        private volatile int audioGeneration;
        private volatile int playbackGeneration;

        Session(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                out = new BufferedOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[12];
                while (true) {
                    in.readFully(header, 0, 4);
                    int size = ((header[0] & 0xFF) << 24 | (header[1] & 0xFF) << 16
                            | (header[2] & 0xFF) << 8 | (header[3] & 0xFF)) + 4;
                    byte[] request = new byte[Math.max(size, 12)];
                    System.arraycopy(header, 0, request, 0, 4);
                    in.readFully(request, 4, size - 4);
                    handle(request[6] & 0xFF, request);
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                log("CLOSED");
                liveGeneration++;
                audioGeneration++;
                playbackGeneration++;
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }

        /** Writes one packet: big-endian length less 4, marker 0xA1, then kind; body from byte 12. */
        synchronized void send(int kind, byte[] packet) throws IOException {
            int size = packet.length - 4;
            packet[0] = (byte) (size >> 24);
            packet[1] = (byte) (size >> 16);
            packet[2] = (byte) (size >> 8);
            packet[3] = (byte) size;
            packet[5] = (byte) 0xA1;
            packet[6] = (byte) kind;
            out.write(packet);
            out.flush();
        }

        void handle(int type, byte[] r) throws IOException {
            int sequence = r[8] & 0xFF;
            switch (type) {
                case 1: {
                    String name = new String(r, 15, r[13] & 0xFF);
                    String pass = new String(r, 15 + (r[13] & 0xFF), r[14] & 0xFF);
                    boolean ok = name.equals(user) && pass.equals(password);
                    log("LOGIN user=" + name + (ok ? " accepted" : " refused"));
                    if (!ok) {
                        byte[] error = new byte[8];
                        error[0] = 0;
                        error[3] = 4;
                        error[5] = 0x11;
                        error[7] = 1;
                        synchronized (this) {
                            out.write(error);
                            out.flush();
                        }
                        socket.close();
                        return;
                    }
                    send(2, new byte[26]);
                    break;
                }
                case 28: {
                    log("MODEL INFO");
                    byte[] info = new byte[100];
                    info[12] = (byte) model;
                    info[14] = (byte) channels;
                    info[15] = (byte) ((flags & DUAL_STREAM) != 0 ? 2 : 1);
                    putInt(info, 44, flags);
                    send(29, info);
                    break;
                }
                case 46: {
                    log("CAMERA NAMES");
                    byte[] names = new byte[12 + 16 * 16];
                    for (int ch = 0; ch < 16; ch++) {
                        byte[] name = ("CAM " + (ch + 1)).getBytes();
                        System.arraycopy(name, 0, names, 12 + 16 * ch, name.length);
                    }
                    send(47, names);
                    break;
                }
                case 6: {
                    int channel = r[12] & 0xFF;
                    log("PTZ INFO channel=" + channel);
                    byte[] label = "PELCO-D".getBytes();
                    byte[] answer = new byte[14 + label.length];
                    answer[12] = (byte) channel;
                    answer[13] = (byte) label.length;
                    System.arraycopy(label, 0, answer, 14, label.length);
                    send(7, answer);
                    break;
                }
                case 172: {
                    int channel = r[12] & 0xFF;
                    log("PRIVATE ZONE channel=" + channel);
                    byte[] zone = new byte[20];
                    zone[12] = (byte) channel;
                    zone[13] = 1;
                    zone[14] = 16;
                    zone[15] = 12;
                    zone[16] = 2;
                    zone[17] = 2;
                    zone[18] = 6;
                    zone[19] = 5;
                    send(173, zone);
                    break;
                }
                case 34: {
                    log("PING");
                    byte[] status = new byte[32];
                    status[26] = 1;
                    send(35, status);
                    break;
                }
                case 42:
                    log("KEEP ALIVE");
                    synchronized (this) {
                        out.write(new byte[]{0, 0, 0, 2, 0, 1}); // a header-only alive packet
                        out.flush();
                    }
                    break;
                case 115: {
                    log("SLOT IDS");
                    byte[] ids = new byte[12 + 16];
                    for (int ch = 0; ch < 16; ch++)
                        ids[12 + ch] = (byte) (ch < channels ? 16 + ch : 0xFF);
                    send(116, ids);
                    break;
                }
                case 135:
                case 3: {
                    int mask = (r[12] & 0xFF) | (r[13] & 0xFF) << 8;
                    int rate = r[14] & 0xFF;
                    log("START LIVE request=" + type + " mask=0x" + Integer.toHexString(mask) + " rate=" + rate
                            + " stream=" + (type == 135 ? r[16] & 0xFF : 0));
                    if (type == 135 && answer135) {
                        send(135, new byte[12]);
                        break;
                    }
                    startLive(mask, rate, sequence);
                    break;
                }
                case 4:
                    log("STOP LIVE");
                    liveGeneration++;
                    break;
                case 61: {
                    int slot = r[12] & 0xFF;
                    log("AUDIO START slot=" + slot);
                    startAudio(slot, sequence);
                    break;
                }
                case 62:
                    log("AUDIO STOP");
                    audioGeneration++;
                    break;
                // Only logs the command and moves nothing, unlike a real DVR, which would turn the
                // camera's pan, tilt or zoom.
                case 8: {
                    int command = r[13] & 0xFF;
                    log("PTZ channel=" + (r[12] & 0xFF) + " command=" + command + " value="
                            + (command == 26 ? r[15] & 0xFF : r[14] & 0xFF));
                    break;
                }
                // The range offered is always the 24 hours up to now, and the status comes from
                // the constructor, whatever was recorded; a real DVR reports the span its
                // recordings cover.
                case 150: {
                    log("PLAYBACK INFO");
                    Calendar from = Calendar.getInstance();
                    Date to = from.getTime();
                    from.add(Calendar.DATE, -1);
                    byte[] range = new byte[29];
                    putInt(range, 12, date(from.getTime()));
                    putInt(range, 16, time(from.getTime()));
                    putInt(range, 20, date(to));
                    putInt(range, 24, time(to));
                    range[28] = (byte) playbackStatus;
                    send(151, range);
                    break;
                }
                case 149: {
                    int reco = r[12] & 0xFF;
                    if (reco == 2) {
                        int mode = (r[14] & 0xFF) | (r[15] & 0xFF) << 8;
                        int param = r[16] & 0xFF;
                        int mask = (r[18] & 0xFF) | (r[19] & 0xFF) << 8;
                        int day = getInt(r, 20);
                        int clock = getInt(r, 24);
                        log("PLAYBACK START date=" + day + " time=" + clock + " mode=" + mode + " param=" + param
                                + " mask=0x" + Integer.toHexString(mask));
                        // Any requested date and time is accepted and the same clip is played from
                        // it, so only the stamps follow the request, while a real DVR plays what
                        // it recorded at that time.
                        startPlayback(mask, day, clock, mode, param, r[13] & 0xFF);
                    } else {
                        log("PLAYBACK STOP");
                        playbackGeneration++;
                    }
                    break;
                }
                default:
                    log("UNKNOWN request=" + type);
                    break;
            }
        }

        /** A video or audio packet: 40-byte header, then the data, split over packets when large. */
        void sendFrame(int type, int channel, byte[] frame, Date when, int stamp, boolean playback, int sequence,
                       boolean key) throws IOException {
            int offset = 0;
            do {
                int part = Math.min(frame.length - offset, 60000);
                byte[] packet = new byte[40 + part];
                packet[12] = (byte) type;
                packet[14] = (byte) channel;
                putInt(packet, 16, frame.length);
                putInt(packet, 24, time(when));
                putInt(packet, 28, date(when));
                putInt(packet, 32, stamp);
                packet[36] = (byte) (playback ? 1 : 0);
                packet[37] = (byte) sequence;
                packet[39] = (byte) (key ? 0 : 2);
                System.arraycopy(frame, offset, packet, 40, part);
                send(41, packet);
                offset += part;
            } while (offset < frame.length);
        }

        /** size bytes: a 24-byte prefix, then a 1 kHz tone as signed 8-bit samples at 8 kHz. */
        byte[] tone(int size, int from) {
            byte[] samples = new byte[size];
            for (int i = 24; i < size; i++)
                samples[i] = (byte) (60 * Math.sin(2 * Math.PI * (from + i - 24) / 8));
            return samples;
        }

        void startLive(final int mask, final int rate, final int sequence) {
            final int generation = ++liveGeneration;
            stream(new Streamer() {
                public boolean step(int frame) throws IOException, InterruptedException {
                    int index = frame % frames.size();
                    // Every selected channel gets the same clip frame, where a real DVR sends each
                    // camera's own picture.
                    for (int ch = 0; ch < channels; ch++) {
                        if ((mask & 1 << ch) != 0 && generation == liveGeneration)
                            sendFrame(0x41, ch, frames.get(index), new Date(), frame * 1000 / fps, false, sequence,
                                    keyFrames.get(index));
                    }
                    Thread.sleep(1000 / Math.max(1, Math.min(rate, fps)));
                    return generation == liveGeneration;
                }
            });
        }

        void startAudio(final int slot, final int sequence) {
            final int generation = ++audioGeneration;
            stream(new Streamer() {
                public boolean step(int block) throws IOException, InterruptedException {
                    if (generation == audioGeneration)
                        sendFrame(208, slot, tone(536, block * 512), new Date(), 0, false, sequence, true);
                    Thread.sleep(64);
                    return generation == audioGeneration;
                }
            });
        }

        /**
         * Plays the clip once from the requested date, each frame followed by a 4-byte counter packet
         * (0 while recording lasts, then 1, 2, 3 once it has run out), with playback audio where the
         * audio feature is on. Fast modes (32, 512) go 2, 4, 8 or 16 times faster by param 130..133.
         */
        void startPlayback(final int mask, int day, int clock, int mode, int param, final int sequence) {
            final int generation = ++playbackGeneration;
            final int speed = (mode == 32 || mode == 512) && param >= 130 && param <= 133 ? 1 << (param - 129) : 1;
            final long start;
            try {
                start = new SimpleDateFormat("yyyyMMddHHmmss").parse(String.format("%08d%06d", day, clock)).getTime();
            } catch (java.text.ParseException e) {
                log("PLAYBACK bad date");
                return;
            }
            stream(new Streamer() {
                public boolean step(int frame) throws IOException, InterruptedException {
                    Date when = new Date(start + frame * 1000L / fps);
                    int idle = Math.max(0, frame - frames.size() + 1);
                    if (idle == 0) {
                        for (int ch = 0; ch < channels; ch++) {
                            if ((mask & 1 << ch) != 0 && generation == playbackGeneration)
                                sendFrame(0x41, ch, frames.get(frame), when, frame * 1000 / fps, true, sequence,
                                        keyFrames.get(frame));
                        }
                        if ((flags & AUDIO) != 0 && generation == playbackGeneration)
                            sendFrame(0x50, 0, tone(664, frame * 640), when, 0, true, sequence, true);
                    }
                    byte[] counter = new byte[4];
                    putInt(counter, 0, idle);
                    if (generation == playbackGeneration)
                        sendFrame(0x41, 0, counter, when, frame * 1000 / fps, true, sequence, true);
                    Thread.sleep(1000 / fps / speed);
                    return generation == playbackGeneration && idle < 3;
                }
            });
        }

        void stream(final Streamer streamer) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        for (int step = 0; streamer.step(step); step++) {
                        }
                    } catch (IOException | InterruptedException e) {
                        // the connection closed
                    }
                }
            }, "stand-in DVR stream");
            thread.setDaemon(true);
            thread.start();
        }
    }

    interface Streamer {
        /** Sends step number step; false ends the stream. */
        boolean step(int step) throws IOException, InterruptedException;
    }
}

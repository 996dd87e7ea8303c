/*
 * Declares the native entry points of the SecubeDecoder library: setup and teardown, decoding from
 * byte arrays into int arrays, H.264 decoding, MP4 writing from H.264 data, and contrast and
 * brightness settings. A static initializer runs once on first use of the class, reading the CPU
 * info and then loading the library, so every native call here depends on that load having
 * succeeded.
 */
package kr.co.quavora.android;

import java.io.IOException;
import java.io.InputStream;

public final class Decoder {
    public static native int init(int width, int height);

    public static native int clean();

    public static native int decode(int idx, byte[] in,
                                    int width, int[] out, int height);

    public static native int decode_h264(final int idx, final byte[] in, final int d, final int[] w,
                                         final int h, final int st);

    public static native int writeMp4FromH264(final byte[] filename,
                                               final int length, final byte[] filePath, final int frameRate,
                                               final byte[] fname, final int filenameLen, final int width,
                                               final int height);

    public static native int setContrast(final int idx, final int c1,
                                         final int c2);

    public static native int setBrightness(final int idx, final int c1,
                                         final int c2);

    static {
        try {
            // Runs cat on /proc/cpuinfo and reads its output in 1024-byte chunks, stopping at end
            // of stream or at the first chunk whose lowercased text contains " neon ".
            String[] cmd = { "/system/bin/cat", "/proc/cpuinfo" };
            ProcessBuilder bld = new ProcessBuilder(cmd);
            java.lang.Process p = bld.start();
            InputStream is = p.getInputStream();
            byte[] buff = new byte[1024];
            while (is.read(buff) != -1 && new String(buff).toLowerCase().indexOf(" neon ") == -1);
            is.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Reached whether or not the read above threw an IOException, since the catch only prints
        // the stack trace; an UnsatisfiedLinkError from loading would propagate out of class
        // initialization.
        System.loadLibrary("SecubeDecoder");
    }
}

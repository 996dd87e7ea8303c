package kr.co.quavora.android;

import java.util.Date;
import java.util.Hashtable;

/**
 * Every command receives as its first argument the NetService it is issued through.
 */
public interface DisplayCommands {
    void begin(NetService service);

    void setMode(NetService service, int mode);

    void setOffset(NetService service, int x, int y);

    void drawPixel(NetService service, int x, int y, int color);

    void drawRegion(NetService service, int x, int y, int width, int height, int stride, int color);

    void drawText(NetService service, int color, String text);

    void showMessage(NetService service, String message);

    void drawSchedule(NetService service, Date start, Date end, int channel);

    void setProperties(NetService service, Hashtable<String, String> properties);

    void drawPacket(NetService service, Packet packet);

    void drawZone(NetService service, Zone zone);

    void flush(NetService service);

    void removePacket(NetService service, Packet packet);

    void setBrightness(NetService service, int brightness);

    void updatePacket(NetService service, Packet packet);
}

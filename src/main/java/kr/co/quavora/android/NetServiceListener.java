/*
 * A callback interface through which NetService reports connection events, DVR-reported details
 * and media packets to whoever implements it. Every callback carries the service first, so one
 * listener can tell several services apart.
 */
package kr.co.quavora.android;

import java.util.Date;
import java.util.Hashtable;

/**
 * What NetService reports from the DVR. Every callback receives as its first argument the
 * NetService it comes through.
 */
public interface NetServiceListener {
    void connectionOpened(NetService service);

    void packetReceived(NetService service, int size);

    void statusReceived(NetService service, int blankMask, int status);

    void serviceLevelReceived(NetService service, int liveChannels, int ptzChannels, int mode);

    void modelInfoReceived(NetService service, int model, int channels, int streams, int flags, int subType, int revision);

    void ptzInfoReceived(NetService service, int channel, String protocol);

    void connectionClosed(NetService service, String message);

    /**
     * Reports a pair of dates together with a status value from the DVR.
     */
    void playbackInfoReceived(NetService service, Date first, Date last, int status);

    void cameraNamesReceived(NetService service, Hashtable<String, String> names);

    /**
     * Video, live audio and playback audio each come through their own callback as a Packet, so an
     * implementer can route them separately.
     */
    void videoReceived(NetService service, Packet frame);

    void privateZoneReceived(NetService service, Zone zone);

    void oldModelDetected(NetService service);

    void audioReceived(NetService service, Packet packet);

    void availableChannelsReceived(NetService service, int channels);

    void playbackAudioReceived(NetService service, Packet packet);
}

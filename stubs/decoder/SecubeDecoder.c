/*
 * Stand-in for libSecubeDecoder, the DVR maker's native decoder library, which can't be had.
 * It implements the native methods of kr.co.quavora.android.Decoder and hands the work to
 * FFmpeg: libavcodec decodes each channel's video, libswscale turns it into ARGB and applies the
 * channel's brightness and contrast, libavformat writes saved clips.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libswscale/swscale.h>

#define CHANNELS 16

typedef struct {
    AVCodecContext *codec;
    struct SwsContext *scaler;
    AVFrame *frame;
    int brightness; /* -100..100 */
    int contrast;   /* -100..100 */
} Channel;

static Channel channels[CHANNELS];

static void free_channel(Channel *ch)
{
    avcodec_free_context(&ch->codec);
    av_frame_free(&ch->frame);
    sws_freeContext(ch->scaler);
    ch->scaler = NULL;
}

/* Sets the channel's brightness and contrast on its scaler, on the scale of -100..100. */
static void apply_color(Channel *ch)
{
    int *inv_table, *table, src_range, dst_range, brightness, contrast, saturation;
    int new_brightness = (ch->brightness * 65536) / 100;
    int new_contrast = ((ch->contrast + 100) * 65536) / 100;

    if (ch->scaler == NULL)
        return;
    if (sws_getColorspaceDetails(ch->scaler, &inv_table, &src_range, &table, &dst_range,
                                 &brightness, &contrast, &saturation) < 0
        || (brightness == new_brightness && contrast == new_contrast))
        return;
    brightness = new_brightness;
    contrast = new_contrast;
    sws_setColorspaceDetails(ch->scaler, inv_table, src_range, table, dst_range,
                             brightness, contrast, saturation);
}

/* Decodes one access unit on a channel; returns width * 10000 + height, or 0 without a picture. */
static jint decode_unit(JNIEnv *env, enum AVCodecID codec_id, jint idx, jbyteArray in, jint size,
                        jintArray out)
{
    Channel *ch;
    AVPacket *packet;
    jint result = 0;

    if (idx < 0 || idx >= CHANNELS || in == NULL || out == NULL || size <= 0
        || size > (*env)->GetArrayLength(env, in))
        return 0;
    ch = &channels[idx];
    if (ch->codec != NULL && ch->codec->codec_id != codec_id)
        free_channel(ch);
    if (ch->codec == NULL) {
        const AVCodec *codec = avcodec_find_decoder(codec_id);
        if (codec == NULL)
            return 0;
        ch->codec = avcodec_alloc_context3(codec);
        ch->frame = av_frame_alloc();
        if (ch->codec == NULL || ch->frame == NULL || avcodec_open2(ch->codec, codec, NULL) < 0) {
            free_channel(ch);
            return 0;
        }
    }

    packet = av_packet_alloc();
    if (packet == NULL || av_new_packet(packet, size) < 0) {
        av_packet_free(&packet);
        return 0;
    }
    (*env)->GetByteArrayRegion(env, in, 0, size, (jbyte *) packet->data);
    if (avcodec_send_packet(ch->codec, packet) >= 0) {
        while (avcodec_receive_frame(ch->codec, ch->frame) >= 0) {
            int w = ch->frame->width, h = ch->frame->height;
            jint *pixels;
            uint8_t *planes[1];
            int strides[1];

            if ((jlong) w * h > (*env)->GetArrayLength(env, out) || h >= 10000)
                continue;
            ch->scaler = sws_getCachedContext(ch->scaler, w, h, ch->frame->format, w, h,
                                              AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
            if (ch->scaler == NULL)
                continue;
            apply_color(ch);
            pixels = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
            if (pixels == NULL)
                continue;
            planes[0] = (uint8_t *) pixels;
            strides[0] = w * 4;
            sws_scale(ch->scaler, (const uint8_t * const *) ch->frame->data, ch->frame->linesize,
                      0, h, planes, strides);
            (*env)->ReleasePrimitiveArrayCritical(env, out, pixels, 0);
            result = w * 10000 + h;
        }
    }
    av_packet_free(&packet);
    return result;
}

JNIEXPORT jint JNICALL Java_kr_co_quavora_android_Decoder_init(JNIEnv *env, jclass cls,
                                                               jint width, jint height)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_quavora_android_Decoder_clean(JNIEnv *env, jclass cls)
{
    for (int i = 0; i < CHANNELS; i++)
        free_channel(&channels[i]);
    return 0;
}

/* The older codec, taken here as MPEG-4 Part 2. */
JNIEXPORT jint JNICALL Java_kr_co_quavora_android_Decoder_decode(JNIEnv *env, jclass cls, jint idx,
                                                                 jbyteArray in, jint size,
                                                                 jintArray out, jint mode)
{
    return decode_unit(env, AV_CODEC_ID_MPEG4, idx, in, size, out);
}

JNIEXPORT jint JNICALL Java_kr_co_quavora_android_Decoder_decode_1h264(JNIEnv *env, jclass cls,
                                                                       jint idx, jbyteArray in,
                                                                       jint size, jintArray out,
                                                                       jint mode, jint is_key)
{
    return decode_unit(env, AV_CODEC_ID_H264, idx, in, size, out);
}

/* query 0 stores value for the channel; query 1 returns the stored value. */
static jint channel_setting(jint idx, jint value, jint query, int brightness)
{
    Channel *ch;
    int *setting;

    if (idx < 0 || idx >= CHANNELS)
        return 0;
    ch = &channels[idx];
    setting = brightness ? &ch->brightness : &ch->contrast;
    if (query == 0) {
        *setting = value < -100 ? -100 : value > 100 ? 100 : value;
        apply_color(ch);
    }
    return *setting;
}

JNIEXPORT jint JNICALL Java_kr_co_quavora_android_Decoder_setBrightness(JNIEnv *env, jclass cls,
                                                                        jint idx, jint value,
                                                                        jint query)
{
    return channel_setting(idx, value, query, 1);
}

JNIEXPORT jint JNICALL Java_kr_co_quavora_android_Decoder_setContrast(JNIEnv *env, jclass cls,
                                                                      jint idx, jint value,
                                                                      jint query)
{
    return channel_setting(idx, value, query, 0);
}

static char *copy_name(JNIEnv *env, jbyteArray name, jint length)
{
    char *text;

    if (name == NULL || length <= 0 || length > (*env)->GetArrayLength(env, name))
        return NULL;
    text = av_malloc(length + 1);
    if (text != NULL) {
        (*env)->GetByteArrayRegion(env, name, 0, length, (jbyte *) text);
        text[length] = 0;
    }
    return text;
}

/*
 * Writes the raw H.264 file at fps frames a second, with the PCM file (signed 16-bit little-endian,
 * mono, sample_rate Hz) where one is given, into the container that out_path's name gives.
 * Returns 0 on success.
 */
static int write_clip(const char *h264_path, const char *pcm_path, const char *out_path, int fps,
                      int sample_rate)
{
    AVFormatContext *in = NULL, *out = NULL;
    AVStream *video, *audio = NULL;
    AVPacket *packet = av_packet_alloc();
    FILE *pcm = NULL;
    int64_t frame = 0, samples = 0;
    int result = -1;

    if (packet == NULL || fps <= 0 || sample_rate <= 0)
        goto end;
    if (avformat_open_input(&in, h264_path, av_find_input_format("h264"), NULL) < 0
        || avformat_find_stream_info(in, NULL) < 0 || in->nb_streams < 1)
        goto end;
    if (avformat_alloc_output_context2(&out, NULL, NULL, out_path) < 0)
        goto end;
    video = avformat_new_stream(out, NULL);
    if (video == NULL || avcodec_parameters_copy(video->codecpar, in->streams[0]->codecpar) < 0)
        goto end;
    video->codecpar->codec_tag = 0;
    video->time_base = (AVRational) {1, fps};
    if (pcm_path != NULL) {
        pcm = fopen(pcm_path, "rb");
        if (pcm == NULL)
            goto end;
        audio = avformat_new_stream(out, NULL);
        if (audio == NULL)
            goto end;
        audio->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
        audio->codecpar->codec_id = AV_CODEC_ID_PCM_S16LE;
        audio->codecpar->sample_rate = sample_rate;
        audio->codecpar->bits_per_coded_sample = 16;
        av_channel_layout_default(&audio->codecpar->ch_layout, 1);
        audio->time_base = (AVRational) {1, sample_rate};
    }
    if (avio_open(&out->pb, out_path, AVIO_FLAG_WRITE) < 0)
        goto end;
    if (avformat_write_header(out, NULL) < 0)
        goto end;

    while (av_read_frame(in, packet) >= 0) {
        packet->stream_index = video->index;
        packet->pts = packet->dts = av_rescale_q(frame++, (AVRational) {1, fps}, video->time_base);
        packet->duration = av_rescale_q(1, (AVRational) {1, fps}, video->time_base);
        packet->pos = -1;
        if (av_interleaved_write_frame(out, packet) < 0)
            goto trailer;
        /* Audio up to the end of this frame's period. */
        while (pcm != NULL && samples * fps < frame * sample_rate) {
            int chunk = sample_rate / fps;
            if (av_new_packet(packet, chunk * 2) < 0)
                goto trailer;
            chunk = (int) fread(packet->data, 2, chunk, pcm);
            if (chunk <= 0) {
                av_packet_unref(packet);
                fclose(pcm);
                pcm = NULL;
                break;
            }
            packet->size = chunk * 2;
            packet->stream_index = audio->index;
            packet->pts = packet->dts = av_rescale_q(samples, (AVRational) {1, sample_rate},
                                                     audio->time_base);
            samples += chunk;
            if (av_interleaved_write_frame(out, packet) < 0)
                goto trailer;
        }
    }
    result = 0;
trailer:
    if (av_write_trailer(out) < 0)
        result = -1;
end:
    if (pcm != NULL)
        fclose(pcm);
    av_packet_free(&packet);
    avformat_close_input(&in);
    if (out != NULL) {
        avio_closep(&out->pb);
        avformat_free_context(out);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_kr_co_quavora_android_Decoder_writeMp4FromH264(
    JNIEnv *env, jclass cls, jbyteArray h264_name, jint h264_length, jbyteArray pcm_name,
    jint pcm_length, jbyteArray out_name, jint out_length, jint fps, jint sample_rate)
{
    char *h264_path = copy_name(env, h264_name, h264_length);
    char *pcm_path = copy_name(env, pcm_name, pcm_length);
    char *out_path = copy_name(env, out_name, out_length);
    int result = -1;

    if (h264_path != NULL && out_path != NULL)
        result = write_clip(h264_path, pcm_path, out_path, fps, sample_rate);
    av_free(h264_path);
    av_free(pcm_path);
    av_free(out_path);
    return result;
}

// lib: libTatvikAACEncoder64.so -lavcodec -lavutil
/*
 * Stand-in for the outside native Tatvik AAC encoder library (libTatvikAACEncoder64.so) that
 * ...tatvik.aac.encoder.AACEncoder loads: its JNI methods over the AAC-LC encoder of Debian's
 * libavcodec. Init reads _mSampleRate, _mNumbChannels and _mBitRate; the encoder lives behind
 * _mHandle. Input is interleaved 16-bit PCM, up to 1024 samples a channel a call; output is raw
 * AAC frames (no ADTS), and the decoder specific info is the AudioSpecificConfig.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *pkt;
    int64_t pts;
} aac_t;

#define CLASS_FN(name) Java_com_obmevan_media_encoding_third_1party_tatvik_tatvik_aac_encoder_AACEncoder_##name

static jfieldID field(JNIEnv *env, jobject self, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, sig);
}

static aac_t *get_state(JNIEnv *env, jobject self) {
    return (aac_t *)(intptr_t)(*env)->GetLongField(env, self, field(env, self, "_mHandle", "J"));
}

static void free_state(aac_t *s) {
    avcodec_free_context(&s->ctx);
    av_frame_free(&s->frame);
    av_packet_free(&s->pkt);
    free(s);
}

JNIEXPORT jint JNICALL CLASS_FN(TatvikAACEncoderClose)(JNIEnv *env, jobject self) {
    aac_t *s = get_state(env, self);
    if (!s) return -1;
    free_state(s);
    (*env)->SetLongField(env, self, field(env, self, "_mHandle", "J"), 0);
    return 0;
}

JNIEXPORT jint JNICALL CLASS_FN(TatvikAACEncoderInit)(JNIEnv *env, jobject self) {
    if (get_state(env, self)) CLASS_FN(TatvikAACEncoderClose)(env, self);
    int rate = (*env)->GetIntField(env, self, field(env, self, "_mSampleRate", "I"));
    int channels = (*env)->GetIntField(env, self, field(env, self, "_mNumbChannels", "I"));
    int bitrate = (*env)->GetIntField(env, self, field(env, self, "_mBitRate", "I"));
    const AVCodec *codec = avcodec_find_encoder_by_name("aac");
    if (!codec || rate <= 0 || channels < 1 || channels > 2 || bitrate <= 0) return -1;
    av_log_set_level(AV_LOG_ERROR);
    aac_t *s = calloc(1, sizeof *s);
    s->ctx = avcodec_alloc_context3(codec);
    s->ctx->sample_rate = rate;
    s->ctx->bit_rate = bitrate;
    s->ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
    s->ctx->time_base = (AVRational){1, rate};
    s->ctx->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    av_channel_layout_default(&s->ctx->ch_layout, channels);
    s->frame = av_frame_alloc();
    s->pkt = av_packet_alloc();
    if (avcodec_open2(s->ctx, codec, NULL) < 0) {
        free_state(s);
        return -1;
    }
    s->frame->format = AV_SAMPLE_FMT_FLTP;
    s->frame->nb_samples = s->ctx->frame_size;
    av_channel_layout_copy(&s->frame->ch_layout, &s->ctx->ch_layout);
    if (av_frame_get_buffer(s->frame, 0) < 0) {
        free_state(s);
        return -1;
    }
    (*env)->SetLongField(env, self, field(env, self, "_mHandle", "J"), (jlong)(intptr_t)s);
    return 0;
}

JNIEXPORT jint JNICALL CLASS_FN(TatvikAACEncoderEncode)(JNIEnv *env, jobject self, jbyteArray pcm, jint length, jboolean big_endian) {
    aac_t *s = get_state(env, self);
    if (!s) return -1;
    if (!pcm) return avcodec_send_frame(s->ctx, NULL) < 0 ? -1 : 0;
    int channels = s->ctx->ch_layout.nb_channels;
    int samples = length / (2 * channels);
    if (samples <= 0 || samples > s->ctx->frame_size || (*env)->GetArrayLength(env, pcm) < length) return -1;
    s->frame->nb_samples = s->ctx->frame_size;
    if (av_frame_make_writable(s->frame) < 0) return -1;
    jbyte *b = (*env)->GetByteArrayElements(env, pcm, NULL);
    for (int i = 0; i < samples; i++)
        for (int c = 0; c < channels; c++) {
            const uint8_t *q = (const uint8_t *)b + 2 * (i * channels + c);
            int16_t v = (int16_t)(big_endian ? (q[0] << 8 | q[1]) : (q[1] << 8 | q[0]));
            ((float *)s->frame->data[c])[i] = v / 32768.0f;
        }
    (*env)->ReleaseByteArrayElements(env, pcm, b, JNI_ABORT);
    s->frame->nb_samples = samples;
    s->frame->pts = s->pts;
    s->pts += samples;
    return avcodec_send_frame(s->ctx, s->frame) < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL CLASS_FN(TatvikAACEncoderReceive)(JNIEnv *env, jobject self, jbyteArray out, jint cap) {
    aac_t *s = get_state(env, self);
    if (!s || !out) return -1;
    int ret = avcodec_receive_packet(s->ctx, s->pkt);
    if (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF) return 0;
    if (ret < 0) return -1;
    int size = s->pkt->size;
    if (size > cap || (*env)->GetArrayLength(env, out) < size) size = -1;
    else (*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *)s->pkt->data);
    av_packet_unref(s->pkt);
    return size;
}

JNIEXPORT jint JNICALL CLASS_FN(TatvikAACEncoderGetDecoderSpecInfo)(JNIEnv *env, jobject self, jbyteArray out, jint cap) {
    aac_t *s = get_state(env, self);
    if (!s || !out || s->ctx->extradata_size > cap || (*env)->GetArrayLength(env, out) < s->ctx->extradata_size) return -1;
    (*env)->SetByteArrayRegion(env, out, 0, s->ctx->extradata_size, (const jbyte *)s->ctx->extradata);
    return s->ctx->extradata_size;
}

// lib: libResampler64.so -lspeexdsp
/*
 * Stand-in for the outside native Speex resampler library (libResampler64.so) that
 * com.obmevan.media.encoding.third_party.speex.Resampler loads: its JNI methods over Debian's
 * libspeexdsp (speex_resampler_*). The native state lives behind the Java field _mHandle.
 * Samples are 16-bit PCM, interleaved, in the byte order the caller names; channel counts other
 * than 2 are taken as mono, as Resampler.Config does.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <speex/speex_resampler.h>

typedef struct {
    SpeexResamplerState *st;
    int channels; /* channels the speex state works on */
    int in_rate, out_rate;
} resampler_t;

static jfieldID handle_field(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "_mHandle", "J");
}

static resampler_t *get_state(JNIEnv *env, jobject self) {
    return (resampler_t *)(intptr_t)(*env)->GetLongField(env, self, handle_field(env, self));
}

static void free_state(JNIEnv *env, jobject self) {
    resampler_t *r = get_state(env, self);
    if (r) {
        speex_resampler_destroy(r->st);
        free(r);
    }
    (*env)->SetLongField(env, self, handle_field(env, self), 0);
}

JNIEXPORT void JNICALL Java_com_obmevan_media_encoding_third_1party_speex_Resampler_init(
    JNIEnv *env, jobject self, jlong channels, jlong in_rate, jlong out_rate,
    jlong in_channels, jlong out_channels, jint quality, jintArray error) {
    (void)in_channels; (void)out_channels;
    free_state(env, self);
    int err = 0;
    resampler_t *r = calloc(1, sizeof *r);
    r->channels = channels == 2 ? 2 : 1;
    r->in_rate = (int)in_rate;
    r->out_rate = (int)out_rate;
    r->st = speex_resampler_init(r->channels, (spx_uint32_t)in_rate, (spx_uint32_t)out_rate, quality, &err);
    if (error && (*env)->GetArrayLength(env, error) > 0) {
        jint e = err;
        (*env)->SetIntArrayRegion(env, error, 0, 1, &e);
    }
    if (!r->st) {
        free(r);
        return;
    }
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong)(intptr_t)r);
}

/* Converts interleaved frames from one channel count (1 or 2) to another. */
static void remix(const int16_t *in, int in_ch, int16_t *out, int out_ch, size_t frames) {
    for (size_t i = 0; i < frames; i++) {
        if (in_ch == out_ch) {
            for (int c = 0; c < in_ch; c++) out[i * out_ch + c] = in[i * in_ch + c];
        } else if (in_ch == 2) {
            out[i] = (int16_t)(((int)in[2 * i] + in[2 * i + 1]) / 2);
        } else {
            out[2 * i] = out[2 * i + 1] = in[i];
        }
    }
}

JNIEXPORT jbyteArray JNICALL Java_com_obmevan_media_encoding_third_1party_speex_Resampler_spResampler(
    JNIEnv *env, jobject self, jbyteArray samples, jshort length, jboolean in_stereo,
    jboolean out_stereo, jint big_endian) {
    resampler_t *r = get_state(env, self);
    if (!r || !samples) return NULL;
    int in_ch = in_stereo ? 2 : 1, out_ch = out_stereo ? 2 : 1, sc = r->channels;
    size_t nbytes = (uint16_t)length; /* the Java side passes the length as a short */
    size_t avail = (size_t)(*env)->GetArrayLength(env, samples);
    if (nbytes > avail) nbytes = avail;
    size_t frames = nbytes / (2 * in_ch);

    jbyte *bytes = (*env)->GetByteArrayElements(env, samples, NULL);
    int16_t *pcm = malloc((frames * in_ch + 1) * sizeof *pcm);
    for (size_t i = 0; i < frames * in_ch; i++) {
        uint8_t a = (uint8_t)bytes[2 * i], b = (uint8_t)bytes[2 * i + 1];
        pcm[i] = (int16_t)(big_endian ? (a << 8 | b) : (b << 8 | a));
    }
    (*env)->ReleaseByteArrayElements(env, samples, bytes, JNI_ABORT);

    int16_t *in = malloc((frames * sc + 1) * sizeof *in);
    remix(pcm, in_ch, in, sc, frames);
    free(pcm);

    size_t cap = frames * (size_t)r->out_rate / (size_t)r->in_rate + 64;
    int16_t *res = malloc(cap * sc * sizeof *res);
    size_t used = 0, made = 0;
    while (used < frames && made < cap) {
        spx_uint32_t in_len = (spx_uint32_t)(frames - used), out_len = (spx_uint32_t)(cap - made);
        speex_resampler_process_interleaved_int(r->st, in + used * sc, &in_len, res + made * sc, &out_len);
        if (in_len == 0 && out_len == 0) break;
        used += in_len;
        made += out_len;
    }
    free(in);

    int16_t *out = malloc((made * out_ch + 1) * sizeof *out);
    remix(res, sc, out, out_ch, made);
    free(res);
    size_t outbytes = made * out_ch * 2;
    uint8_t *ob = malloc(outbytes + 1);
    for (size_t i = 0; i < made * out_ch; i++) {
        uint16_t v = (uint16_t)out[i];
        ob[2 * i] = big_endian ? v >> 8 : v & 0xff;
        ob[2 * i + 1] = big_endian ? v & 0xff : v >> 8;
    }
    free(out);
    jbyteArray result = (*env)->NewByteArray(env, (jsize)outbytes);
    if (result) (*env)->SetByteArrayRegion(env, result, 0, (jsize)outbytes, (const jbyte *)ob);
    free(ob);
    return result;
}

JNIEXPORT void JNICALL Java_com_obmevan_media_encoding_third_1party_speex_Resampler_close(JNIEnv *env, jobject self) {
    free_state(env, self);
}

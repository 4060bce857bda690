// lib: libTatvikH264Encoder64.so -lx264
/*
 * Stand-in for the outside native Tatvik H.264 encoder library (libTatvikH264Encoder64.so) that
 * ...tatvik.h264.encoder.TatvikH264Encoder loads: its JNI methods over Debian's libx264.
 * Init reads the settings from the Java fields; the encoder lives behind _mHandle and each encode
 * writes the output picture's timestamp to _mTimeStamp. Input is RGB32 (int[] 0x00RRGGBB, or
 * bytes B,G,R,X), RGB24 (bytes R,G,B) or YUV420 (planar I420 bytes), converted to I420 (BT.601).
 * Output is Annex-B with a 4-byte start code before every NAL unit; the decoder specific info
 * is the SPS and PPS, each behind a 4-byte start code.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <x264.h>

#define RGBMODE_RGB24 0x4
#define RGBMODE_RGB32 0x8
#define RGBMODE_YUV420 0x20

typedef struct {
    x264_t *enc;
    x264_picture_t pic;
    int w, h;
    uint8_t spspps[256];
    int spspps_size;
} h264_t;

#define CLASS_FN(name) Java_com_obmevan_media_encoding_third_1party_tatvik_h264_tatvik_h264_encoder_TatvikH264Encoder_##name

static int get_int(JNIEnv *env, jobject self, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, name, "I"));
}

static void set_long(JNIEnv *env, jobject self, const char *name, jlong v) {
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, cls, name, "J"), v);
}

static h264_t *get_state(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (h264_t *)(intptr_t)(*env)->GetLongField(env, self, (*env)->GetFieldID(env, cls, "_mHandle", "J"));
}

/* Copies the NAL units to out, each behind a 4-byte start code; -1 when they do not fit. */
static int write_nals(const x264_nal_t *nals, int n, uint8_t *out, int cap) {
    int size = 0;
    for (int i = 0; i < n; i++) {
        const uint8_t *p = nals[i].p_payload;
        int skip = p[2] == 1 ? 3 : 4, len = nals[i].i_payload - skip;
        if (size + 4 + len > cap) return -1;
        memcpy(out + size, "\0\0\0\1", 4);
        memcpy(out + size + 4, p + skip, len);
        size += 4 + len;
    }
    return size;
}

JNIEXPORT jint JNICALL CLASS_FN(TatvikH264EncoderClose)(JNIEnv *env, jobject self) {
    h264_t *s = get_state(env, self);
    if (!s) return -1;
    x264_encoder_close(s->enc);
    x264_picture_clean(&s->pic);
    free(s);
    set_long(env, self, "_mHandle", 0);
    return 0;
}

JNIEXPORT jint JNICALL CLASS_FN(TatvikH264EncoderInit)(JNIEnv *env, jobject self) {
    static const char *presets[] = {"medium", "fast", "faster", "veryfast", "superfast", "ultrafast"};
    if (get_state(env, self)) CLASS_FN(TatvikH264EncoderClose)(env, self);
    int w = get_int(env, self, "_mLumaWidth"), h = get_int(env, self, "_mLumaHeight");
    int mips = get_int(env, self, "_mMipsVsQuality"), profile = get_int(env, self, "_mProfile");
    int slices = get_int(env, self, "_mNumberOfSlices");
    if (w <= 0 || h <= 0 || w % 2 || h % 2) return -1;
    x264_param_t p;
    if (x264_param_default_preset(&p, presets[mips < 0 ? 0 : mips > 5 ? 5 : mips], "zerolatency") < 0) return -1;
    p.i_log_level = X264_LOG_ERROR;
    p.i_width = w;
    p.i_height = h;
    p.i_csp = X264_CSP_I420;
    p.i_fps_num = get_int(env, self, "_mFrameRatex1000");
    p.i_fps_den = 1000;
    p.i_keyint_max = get_int(env, self, "_mIFrameFreq");
    p.rc.i_rc_method = X264_RC_ABR;
    p.rc.i_bitrate = get_int(env, self, "_mBitRate") / 1000; /* kbit/s */
    p.i_level_idc = get_int(env, self, "_mLevel");
    p.b_deblocking_filter = !get_int(env, self, "_mDeblockDisable");
    p.b_cabac = get_int(env, self, "_mEntropyCodingMode") == 1;
    p.i_slice_count = slices <= 1 ? 1 : slices - 1; /* the slice index: 1 = one slice, 9 = 8 slices */
    p.i_bframe = get_int(env, self, "_mNumberOfBFrames");
    p.analyse.b_transform_8x8 = get_int(env, self, "_mTransform8x8mode") == 0;
    p.analyse.i_me_range = get_int(env, self, "_mSearchRange");
    if (get_int(env, self, "_mMVResln") == 1) p.analyse.i_subpel_refine = 1; /* coarser motion search */
    p.b_repeat_headers = 1;
    p.b_annexb = 1;
    if (p.i_fps_num <= 0 || p.rc.i_bitrate <= 0) return -1;
    if (x264_param_apply_profile(&p, profile == 100 ? "high" : profile == 77 ? "main" : "baseline") < 0) return -1;

    h264_t *s = calloc(1, sizeof *s);
    s->w = w;
    s->h = h;
    s->enc = x264_encoder_open(&p);
    if (!s->enc || x264_picture_alloc(&s->pic, X264_CSP_I420, w, h) < 0) {
        if (s->enc) x264_encoder_close(s->enc);
        free(s);
        return -1;
    }
    x264_nal_t *nals;
    int n;
    x264_encoder_headers(s->enc, &nals, &n);
    for (int i = 0; i < n; i++) {
        if (nals[i].i_type != NAL_SPS && nals[i].i_type != NAL_PPS) continue;
        int size = write_nals(&nals[i], 1, s->spspps + s->spspps_size, (int)sizeof s->spspps - s->spspps_size);
        if (size > 0) s->spspps_size += size;
    }
    set_long(env, self, "_mHandle", (jlong)(intptr_t)s);
    return 0;
}

JNIEXPORT jint JNICALL CLASS_FN(TatvikH264EncoderGetDecoderSpecInfo)(JNIEnv *env, jobject self, jbyteArray out, jint size) {
    h264_t *s = get_state(env, self);
    if (!s || !out || size < s->spspps_size || (*env)->GetArrayLength(env, out) < s->spspps_size) return -1;
    (*env)->SetByteArrayRegion(env, out, 0, s->spspps_size, (const jbyte *)s->spspps);
    return s->spspps_size;
}

/* Packed pixels (bpp bytes each, red/green/blue at the given offsets) to the I420 picture. */
static void rgb_to_i420(const uint8_t *px, int bpp, int ro, int go, int bo, h264_t *s) {
    x264_image_t *img = &s->pic.img;
    for (int y = 0; y < s->h; y++)
        for (int x = 0; x < s->w; x++) {
            const uint8_t *q = px + ((size_t)y * s->w + x) * bpp;
            img->plane[0][y * img->i_stride[0] + x] = (uint8_t)(((66 * q[ro] + 129 * q[go] + 25 * q[bo] + 128) >> 8) + 16);
        }
    for (int y = 0; y < s->h / 2; y++)
        for (int x = 0; x < s->w / 2; x++) {
            int r = 0, g = 0, b = 0;
            for (int k = 0; k < 4; k++) {
                const uint8_t *q = px + ((size_t)(2 * y + k / 2) * s->w + 2 * x + k % 2) * bpp;
                r += q[ro]; g += q[go]; b += q[bo];
            }
            r /= 4; g /= 4; b /= 4;
            img->plane[1][y * img->i_stride[1] + x] = (uint8_t)(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            img->plane[2][y * img->i_stride[2] + x] = (uint8_t)(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        }
}

static void copy_i420(const uint8_t *in, h264_t *s) {
    x264_image_t *img = &s->pic.img;
    for (int pl = 0; pl < 3; pl++) {
        int pw = pl ? s->w / 2 : s->w, ph = pl ? s->h / 2 : s->h;
        for (int y = 0; y < ph; y++) memcpy(img->plane[pl] + y * img->i_stride[pl], in + y * pw, pw);
        in += (size_t)pw * ph;
    }
}

/* Encodes the filled picture into out; returns the bytes written, 0 when x264 holds the frame. */
static jint encode(JNIEnv *env, jobject self, h264_t *s, jbyteArray out, jint cap, jlong ts) {
    x264_nal_t *nals;
    int n;
    x264_picture_t pic_out;
    s->pic.i_pts = ts;
    if (x264_encoder_encode(s->enc, &nals, &n, &s->pic, &pic_out) < 0) return -1;
    if (n == 0) return 0;
    if (!out || (*env)->GetArrayLength(env, out) < cap) return -1;
    uint8_t *buf = malloc(cap > 0 ? cap : 1);
    int size = write_nals(nals, n, buf, cap);
    if (size > 0) {
        (*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *)buf);
        set_long(env, self, "_mTimeStamp", pic_out.i_pts);
    }
    free(buf);
    return size;
}

JNIEXPORT jint JNICALL CLASS_FN(TativkH264EncoderEncode)(JNIEnv *env, jobject self, jintArray in,
    jbyteArray out, jint cap, jint colorspace, jlong ts) {
    h264_t *s = get_state(env, self);
    if (!s || !in || colorspace != RGBMODE_RGB32 || (*env)->GetArrayLength(env, in) < s->w * s->h) return -1;
    jint *px = (*env)->GetIntArrayElements(env, in, NULL);
    rgb_to_i420((const uint8_t *)px, 4, 2, 1, 0, s); /* 0x00RRGGBB ints in little-endian memory */
    (*env)->ReleaseIntArrayElements(env, in, px, JNI_ABORT);
    return encode(env, self, s, out, cap, ts);
}

JNIEXPORT jint JNICALL CLASS_FN(TativkH264EncoderEncodeBytes)(JNIEnv *env, jobject self, jbyteArray in,
    jbyteArray out, jint cap, jint colorspace, jlong ts) {
    h264_t *s = get_state(env, self);
    if (!s || !in) return -1;
    int need = colorspace == RGBMODE_RGB32 ? s->w * s->h * 4 : colorspace == RGBMODE_RGB24 ? s->w * s->h * 3
             : colorspace == RGBMODE_YUV420 ? s->w * s->h * 3 / 2 : -1;
    if (need < 0 || (*env)->GetArrayLength(env, in) < need) return -1;
    jbyte *px = (*env)->GetByteArrayElements(env, in, NULL);
    if (colorspace == RGBMODE_YUV420) copy_i420((const uint8_t *)px, s);
    else if (colorspace == RGBMODE_RGB24) rgb_to_i420((const uint8_t *)px, 3, 0, 1, 2, s);
    else rgb_to_i420((const uint8_t *)px, 4, 2, 1, 0, s);
    (*env)->ReleaseByteArrayElements(env, in, px, JNI_ABORT);
    return encode(env, self, s, out, cap, ts);
}

/*
 * Stand-in for libftaudio, the device's native real-time audio engine (input, amp models,
 * cabinets, pitch-to-MIDI detector, latency measurement), which this project does not hold.
 * It lets FtAudioEngine run off the device: its input is a synthetic plucked 110 Hz tone at a
 * fixed level, and every answer is computed from that signal and from the arguments and
 * parameters it was given. The "license" command of the ampface engine always refuses.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <pthread.h>

#define NPARAM 17
static const float DEFAULTS[NPARAM] = {
    1, 0, 1.0f,            /* on, model, inGain */
    0, -60.0f, 0.1f,       /* gate on, threshold (dB), release (s) */
    0.5f, 0, 0.5f, 0.5f, 0.5f, 0.5f, 0.25f, /* gain, bright, bass, mid, treble, presence, master */
    0, 0, 1.0f, 1.0f       /* cab, mic, out, oversampling */
};
static float params[NPARAM];
static float g2m[8] = {0, 0, -50.0f, 440.0f, 2.0f, 0, 0, 0}; /* preset, mode, gateDb, ref, bendRange, transpose, octShift, midiCh */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int running, srate, burst, bufBursts, useAf, g2mOn, noteOn, inMidiHeld, afMeters = 1;
static long lastPluck;
static double t0, lastTick;
static char events[8192];
static int nEvents;
static char cache[16][64];
static int nCache;

#define TONE_HZ 110.0
#define TONE_AMP 0.25
#define PLUCK_S 2.0

static double now_s(void) { struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t); return t.tv_sec + t.tv_nsec / 1e9; }
static void reset_params(void) { memcpy(params, DEFAULTS, sizeof params); }
/* Peak of the input tone: a pluck every PLUCK_S seconds decaying with a 0.8 s time constant. */
static double in_peak(void) { double t = fmod(now_s() - t0, PLUCK_S); return TONE_AMP * exp(-t / 0.8); }
static double db(double x) { return x <= 1e-6 ? -120.0 : 20.0 * log10(x); }
static double lat_ms(int frames) { return srate > 0 ? frames * 1000.0 / srate : -1; }

/* Value after "key": in a flat JSON text, or NULL. */
static const char *find(const char *json, const char *key) {
    char k[64]; snprintf(k, sizeof k, "\"%s\"", key);
    const char *p = strstr(json, k); if (!p) return NULL;
    p = strchr(p + strlen(k), ':'); if (!p) return NULL;
    for (p++; *p == ' '; p++) {}
    return p;
}
static void str_value(const char *json, const char *key, char *out, size_t n) {
    const char *p = find(json, key); out[0] = 0;
    if (!p || *p != '"') return;
    size_t i = 0; for (p++; *p && *p != '"' && i + 1 < n; p++) out[i++] = *p; out[i] = 0;
}
static void queue(const char *ev) {
    size_t len = strlen(events), add = strlen(ev);
    if (len + add + 2 >= sizeof events) return;
    if (nEvents++) strcat(events, ",");
    strcat(events, ev);
}
static jstring js(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

JNIEXPORT jstring JNICALL Java_app_melvenor_companion_FtAudioEngine_nativeStart(JNIEnv *env, jobject o,
        jint inDev, jint outDev, jint sr, jboolean exclusive, jint bursts, jboolean unprocessed,
        jboolean useAmp, jboolean useG2m, jboolean monitor, jboolean af) {
    char out[512];
    pthread_mutex_lock(&mu);
    const char *err = running ? "already running" : (sr < 8000 || sr > 192000) ? "sample rate out of range"
        : bursts < 1 ? "bufBursts below 1" : (inDev < 0 || outDev < 0) ? "negative device id" : NULL;
    if (err) { snprintf(out, sizeof out, "{\"ok\":false,\"err\":\"%s\"}", err); pthread_mutex_unlock(&mu); return js(env, out); }
    running = 1; srate = sr; burst = sr / 250; bufBursts = bursts; useAf = af; g2mOn = useG2m; noteOn = 0;
    t0 = now_s(); lastTick = 0; lastPluck = -1; events[0] = 0; nEvents = 0;
    snprintf(out, sizeof out, "{\"ok\":true,\"engine\":\"%s\",\"in\":{\"sr\":%d,\"burst\":%d,\"latencyMs\":%.2f},"
        "\"out\":{\"sr\":%d,\"burst\":%d,\"latencyMs\":%.2f},\"g2m\":%s}", af ? "ampface" : "amp",
        sr, burst, lat_ms(burst), sr, burst, lat_ms(burst * bursts), useG2m ? "true" : "false");
    pthread_mutex_unlock(&mu);
    return js(env, out);
}

JNIEXPORT void JNICALL Java_app_melvenor_companion_FtAudioEngine_nativeStop(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&mu); running = 0; g2mOn = 0; noteOn = 0; pthread_mutex_unlock(&mu);
}
JNIEXPORT void JNICALL Java_app_melvenor_companion_FtAudioEngine_nativeSetParam(JNIEnv *env, jobject o, jint id, jfloat v) {
    if (id >= 0 && id < NPARAM) params[id] = v;
}
JNIEXPORT void JNICALL Java_app_melvenor_companion_FtAudioEngine_nativeReset(JNIEnv *env, jobject o) { reset_params(); }
JNIEXPORT jboolean JNICALL Java_app_melvenor_companion_FtAudioEngine_nativeAmpAvailable(JNIEnv *env, jobject o) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_app_melvenor_companion_FtAudioEngine_nativeG2mAvailable(JNIEnv *env, jobject o) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_app_melvenor_companion_FtAudioEngine_nativeAfAvailable(JNIEnv *env, jobject o) { return JNI_TRUE; }

/* Output level: the input through inGain, the gate, the drive (gain), master and out. */
static void levels(double *inPk, double *outPk, int *gateOpen) {
    *inPk = in_peak() * params[2];
    *gateOpen = params[3] < 0.5f || db(*inPk / sqrt(2.0)) > params[4];
    double drive = params[0] >= 0.5f ? (1.0 + 9.0 * params[6]) * 2.0 * params[12] : 1.0;
    *outPk = *gateOpen ? *inPk * drive * params[15] : 0.0;
}

JNIEXPORT jfloatArray JNICALL Java_app_melvenor_companion_FtAudioEngine_nativeMeters(JNIEnv *env, jobject o) {
    float m[14] = {0};
    pthread_mutex_lock(&mu);
    if (running) {
        double inPk, outPk; int gate; levels(&inPk, &outPk, &gate);
        m[0] = inPk / sqrt(2.0); m[1] = fmin(outPk, 1.0) / sqrt(2.0); m[2] = gate; m[3] = outPk > 1.0;
        m[6] = 1; m[8] = lat_ms(burst * bufBursts); m[10] = lat_ms(burst);
        m[11] = lat_ms(burst) * 0.25; m[12] = g2mOn ? 0.3f : 0;
    }
    pthread_mutex_unlock(&mu);
    jfloatArray a = (*env)->NewFloatArray(env, 14);
    (*env)->SetFloatArrayRegion(env, a, 0, 14, m);
    return a;
}

JNIEXPORT jstring JNICALL Java_app_melvenor_companion_FtAudioEngine_nativeAfCmd(JNIEnv *env, jobject o, jstring jjson) {
    const char *json = (*env)->GetStringUTFChars(env, jjson, NULL);
    char op[32], id[64], out[8300];
    str_value(json, "op", op, sizeof op); str_value(json, "id", id, sizeof id);
    pthread_mutex_lock(&mu);
    if (!strcmp(op, "set")) {
        const char *p = find(json, "p");
        snprintf(out, sizeof out, "{\"ev\":\"params\",\"p\":%.*s", p ? (int) (strlen(p) - 1) : 2, p ? p : "{}");
        strcat(out, "}"); queue(out);
        strcpy(out, "{\"ok\":true}");
    } else if (!strcmp(op, "meters")) {
        const char *v = find(json, "on"); afMeters = !(v && !strncmp(v, "false", 5));
        snprintf(out, sizeof out, "{\"ok\":true,\"meters\":%s}", afMeters ? "true" : "false");
    } else if (!strcmp(op, "cache")) {
        int have = 0; for (int i = 0; i < nCache; i++) have |= !strcmp(cache[i], id);
        if (!have && id[0] && nCache < 16) { strcpy(cache[nCache++], id); have = 1; }
        snprintf(out, sizeof out, "{\"ok\":%s,\"n\":%d}", have ? "true" : "false", nCache);
    } else if (!strcmp(op, "has")) {
        int have = 0; for (int i = 0; i < nCache; i++) have |= !strcmp(cache[i], id);
        snprintf(out, sizeof out, "{\"ok\":true,\"has\":%s}", have ? "true" : "false");
    } else if (!strcmp(op, "gc")) {
        snprintf(out, sizeof out, "{\"ok\":true,\"removed\":%d}", nCache); nCache = 0;
    } else if (!strcmp(op, "license")) {
        strcpy(out, "{\"ok\":false,\"err\":\"licence refusée\"}");
    } else snprintf(out, sizeof out, "{\"ok\":false,\"err\":\"commande inconnue : %s\"}", op);
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseStringUTFChars(env, jjson, json);
    return js(env, out);
}

JNIEXPORT jstring JNICALL Java_app_melvenor_companion_FtAudioEngine_nativeAfPoll(JNIEnv *env, jobject o) {
    char out[8400];
    pthread_mutex_lock(&mu);
    if (running && useAf && afMeters) {
        double inPk, outPk; int gate; levels(&inPk, &outPk, &gate);
        snprintf(out, sizeof out, "{\"ev\":\"meters\",\"inDb\":%.1f,\"outDb\":%.1f}", db(inPk / sqrt(2.0)), db(fmin(outPk, 1.0) / sqrt(2.0)));
        queue(out);
    }
    int n = nEvents;
    if (n) snprintf(out, sizeof out, "[%s]", events);
    events[0] = 0; nEvents = 0;
    pthread_mutex_unlock(&mu);
    return n ? js(env, out) : NULL;
}

JNIEXPORT void JNICALL Java_app_melvenor_companion_FtAudioEngine_nativeG2mCmd(JNIEnv *env, jobject o, jint id, jfloat v) {
    pthread_mutex_lock(&mu);
    if (id >= 4096 && id < 4096 + 8) g2m[id - 4096] = v;
    else if (id == 4352) { g2mOn = v > 0.5f; if (!g2mOn) noteOn = 0; }
    else if (id == 4353 && noteOn) noteOn = 2;   /* note-off at the next poll */
    pthread_mutex_unlock(&mu);
}

/* Tuples of 8 floats: 1 note-on, 2 note-off, 3 tick (level, noise, hz, cents). */
JNIEXPORT jfloatArray JNICALL Java_app_melvenor_companion_FtAudioEngine_nativeG2mPoll(JNIEnv *env, jobject o) {
    float t[16] = {0}; int n = 0;
    pthread_mutex_lock(&mu);
    if (running && noteOn == 2) {
        t[0] = 2; t[1] = inMidiHeld; n = 1; noteOn = 0;
    } else if (running && g2mOn) {
        double lvl = db(in_peak() / sqrt(2.0)), hz = TONE_HZ;
        long pluck = (long) ((now_s() - t0) / PLUCK_S);
        double midi = 69.0 + 12.0 * log2(TONE_HZ / g2m[3]);
        int inMidi = (int) lround(midi);
        double cents = (midi - inMidi) * 100.0;
        /* One note-on a pluck, above the detector's gate. */
        if (!noteOn && pluck != lastPluck && lvl > g2m[2]) {
            int vel = (int) fmax(1, fmin(127, 127.0 * in_peak() / TONE_AMP));
            t[0] = 1; t[1] = inMidi; t[2] = inMidi + g2m[5] + 12 * g2m[6]; t[3] = vel; t[4] = TONE_HZ;
            t[5] = 0; t[6] = lat_ms(burst) * 2; t[7] = g2m[7]; n = 1;
            noteOn = 1; inMidiHeld = inMidi; lastPluck = pluck;
        }
        double now = now_s();
        if (now - lastTick >= 0.1) {
            lastTick = now; float *k = t + 8 * n;
            k[0] = 3; k[1] = lvl; k[2] = -90; k[3] = hz; k[4] = cents; n++;
        }
    }
    pthread_mutex_unlock(&mu);
    jfloatArray a = (*env)->NewFloatArray(env, 8 * n);
    (*env)->SetFloatArrayRegion(env, a, 0, 8 * n, t);
    return a;
}

/* Round trip: a click through the output and input buffers (two bursts each way) and the
 * converters (1.5 ms); a gain below 0.2 leaves the click under the detection threshold. */
JNIEXPORT jstring JNICALL Java_app_melvenor_companion_FtAudioEngine_nativeMeasure(JNIEnv *env, jobject o,
        jint inDev, jint outDev, jint sr, jboolean exclusive, jint preset, jfloat gain) {
    char out[256];
    if (sr < 8000 || sr > 192000) return js(env, "{\"ok\":false,\"err\":\"sample rate out of range\"}");
    double peak = gain * TONE_AMP * 0.2, noise = 0.0004;
    int detected = peak / noise >= 25.0 ? 8 : (int) (8 * peak / noise / 25.0);
    int b = sr / 250;
    if (detected < 8)
        snprintf(out, sizeof out, "{\"ok\":false,\"reason\":\"weak\",\"detected\":%d,\"of\":8,\"peakAmp\":%.5f,\"noiseRms\":%.5f}",
            detected, peak, noise);
    else
        snprintf(out, sizeof out, "{\"ok\":true,\"rttMs\":%.2f,\"detected\":8,\"of\":8,\"peakAmp\":%.5f,\"noiseRms\":%.5f}",
            4.0 * b * 1000.0 / sr + 1.5, peak, noise);
    return js(env, out);
}

__attribute__((constructor)) static void init(void) { reset_params(); }

/*
 * The other natives of the app: OboeAudioPlayer's output stream, JavaAudioPlayer.nativeProcess
 * and the WAV recorder of api.Sndfile. The output stream plays the live transport of the engine.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sndfile.h>

#include "engine.h"
#include "audio_device.h"

static int g_burst = 192;
static SNDFILE *g_record;

static void device_callback(float *stereo, int frames, void *user) {
    pthread_mutex_lock(&g_lock);
    render(LIVE, stereo, frames, g_deviceRate);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_norvavik_dalratix_services_OboeAudioPlayer_setDefaultStreamValues(
        JNIEnv *env, jclass cls, jint sampleRate, jint framesPerBurst) {
    if (sampleRate > 0) g_deviceRate = sampleRate;
    if (framesPerBurst > 0) g_burst = framesPerBurst;
}

JNIEXPORT jint JNICALL Java_com_norvavik_dalratix_services_OboeAudioPlayer_createEngine(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norvavik_dalratix_services_OboeAudioPlayer_destroyEngine(JNIEnv *env, jclass cls) {
    audio_device_stop();
    return 0;
}

JNIEXPORT void JNICALL Java_com_norvavik_dalratix_services_OboeAudioPlayer_playTrack(JNIEnv *env, jclass cls) {
    audio_device_start(g_deviceRate, g_burst, device_callback, NULL);
}

JNIEXPORT void JNICALL Java_com_norvavik_dalratix_services_OboeAudioPlayer_stopPlayTrack(JNIEnv *env, jclass cls) {
    audio_device_stop();
    pthread_mutex_lock(&g_lock);
    transport_reset(LIVE);
    pthread_mutex_unlock(&g_lock);
}

/* Fills the buffer with 16-bit stereo at 44100 Hz and returns its length. */
JNIEXPORT jint JNICALL Java_com_norvavik_dalratix_services_JavaAudioPlayer_nativeProcess(
        JNIEnv *env, jobject obj, jshortArray frame) {
    int len = (*env)->GetArrayLength(env, frame) & ~1;
    short *buf = malloc(sizeof(short) * (len + 2));
    pthread_mutex_lock(&g_lock);
    render_short(LIVE, buf, len / 2, EXPORT_RATE);
    pthread_mutex_unlock(&g_lock);
    (*env)->SetShortArrayRegion(env, frame, 0, len, buf);
    free(buf);
    return len;
}

/* A 16-bit WAV file, at a path or at "content://<fd>". */
JNIEXPORT void JNICALL Java_com_norvavik_dalratix_api_Sndfile_createFile(
        JNIEnv *env, jobject obj, jstring jpath, jint rate, jint channels) {
    if (g_record) sf_close(g_record);
    SF_INFO info = {.samplerate = rate, .channels = channels, .format = SF_FORMAT_WAV | SF_FORMAT_PCM_16};
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (strncmp(path, "content://", 10) == 0) g_record = sf_open_fd(atoi(path + 10), SFM_WRITE, &info, 1);
    else g_record = sf_open(path, SFM_WRITE, &info);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

JNIEXPORT void JNICALL Java_com_norvavik_dalratix_api_Sndfile_write(JNIEnv *env, jobject obj, jshortArray samples, jint size) {
    if (!g_record || size <= 0) return;
    jshort *data = (*env)->GetShortArrayElements(env, samples, NULL);
    int len = (*env)->GetArrayLength(env, samples);
    sf_write_short(g_record, data, size < len ? size : len);
    (*env)->ReleaseShortArrayElements(env, samples, data, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_norvavik_dalratix_api_Sndfile_close(JNIEnv *env, jobject obj) {
    if (g_record) sf_close(g_record);
    g_record = NULL;
}

/*
 * Stand-in for the audio output device (the Oboe stream of a phone): a thread that pulls frames
 * from the callback at the stream's rate and drops them.
 */
#include <pthread.h>
#include <stdlib.h>
#include <time.h>

#include "audio_device.h"

static pthread_t g_thread;
static volatile int g_running;
static int g_rate, g_burst;
static audio_callback g_callback;
static void *g_user;

static void *device_thread(void *arg) {
    float *buf = malloc(sizeof(float) * 2 * g_burst);
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    long period = 1000000000L * g_burst / g_rate;
    while (g_running) {
        g_callback(buf, g_burst, g_user);
        next.tv_nsec += period;
        while (next.tv_nsec >= 1000000000L) {
            next.tv_nsec -= 1000000000L;
            next.tv_sec++;
        }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
    }
    free(buf);
    return NULL;
}

void audio_device_start(int rate, int framesPerBurst, audio_callback callback, void *user) {
    if (g_running) return;
    g_rate = rate > 0 ? rate : 48000;
    g_burst = framesPerBurst > 0 ? framesPerBurst : 192;
    g_callback = callback;
    g_user = user;
    g_running = 1;
    pthread_create(&g_thread, NULL, device_thread, NULL);
}

void audio_device_stop(void) {
    if (!g_running) return;
    g_running = 0;
    pthread_join(g_thread, NULL);
}

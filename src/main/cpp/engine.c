/*
 * The song model and its samples. Samples decode through libsndfile and are resampled with
 * libresample to the output rate and to each note's pitch.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <sndfile.h>
#include <libresample.h>

#include "engine.h"

pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
Song *g_song;
int g_modified, g_stepChanged, g_deviceRate = 44100;

char *str_dup(const char *s) {
    return strdup(s ? s : "");
}

Pattern *pattern_new(const char *name) {
    Pattern *p = calloc(1, sizeof(Pattern));
    p->name = str_dup(name);
    p->beats = 4;
    p->notes = 4;
    p->volume = 100;
    for (int c = 0; c < CHANNELS; c++) {
        p->channel[c].sid = -1;
        p->channel[c].volume = 100;
        p->channel[c].pan = 0.5f;
    }
    for (int t = 0; t < TRANSPORTS; t++) p->rt[t].begin = p->rt[t].step = -1;
    return p;
}

void pattern_free(Pattern *p) {
    if (!p) return;
    for (int i = 0; i < p->fxCount; i++) {
        fx_free_state(p->fx[i], -1);
        free(p->fx[i]);
    }
    free(p->fx);
    free(p->order);
    free(p->name);
    free(p);
}

Song *song_new(void) {
    Song *song = calloc(1, sizeof(Song));
    song->tempo = 120;
    song->patterns = malloc(sizeof(Pattern *));
    song->patterns[0] = pattern_new("Pattern 1");
    song->patternCount = 1;
    return song;
}

void song_free(Song *song) {
    if (!song) return;
    for (int i = 0; i < song->sampleCount; i++) sample_free(song->samples[i]);
    for (int i = 0; i < song->patternCount; i++) pattern_free(song->patterns[i]);
    free(song->samples);
    free(song->patterns);
    free(song);
}

/* Replaces the song; the caller holds the lock. Nothing of the old song keeps sounding. */
void song_install(Song *song) {
    for (int t = 0; t < TRANSPORTS; t++) transport_stop_voices(t);
    if (g_song) {
        for (int i = 0; i < g_song->sampleCount; i++) voices_forget(g_song->samples[i]);
        song_free(g_song);
    }
    g_song = song;
    g_transport[LIVE].beat = 0;
    g_transport[LIVE].orderPos = 0;
    g_transport[LIVE].mode = 0;
    g_modified = 0;
    g_stepChanged = 1;
}

/* Decodes a sound file; NULL when libsndfile can't read it or it holds no audio. */
Sample *sample_load(const char *path, const char *name) {
    SF_INFO info;
    memset(&info, 0, sizeof(info));
    SNDFILE *sf = sf_open(path, SFM_READ, &info);
    if (!sf) return NULL;
    if (info.frames <= 0 || info.channels <= 0 || info.frames > 60L * 60 * 192000) {
        sf_close(sf);
        return NULL;
    }
    float *buf = malloc(sizeof(float) * info.frames * info.channels);
    sf_count_t frames = sf_readf_float(sf, buf, info.frames);
    sf_close(sf);
    if (frames <= 0) {
        free(buf);
        return NULL;
    }
    Sample *s = calloc(1, sizeof(Sample));
    s->name = str_dup(name);
    s->path = str_dup(path);
    s->rate = info.samplerate;
    s->frames = (int) frames;
    s->channels = info.channels >= 2 ? 2 : 1;
    for (int c = 0; c < s->channels; c++) {
        s->data[c] = malloc(sizeof(float) * s->frames);
        for (int i = 0; i < s->frames; i++) s->data[c][i] = buf[i * info.channels + c];
    }
    free(buf);
    return s;
}

void sample_free(Sample *s) {
    if (!s) return;
    Resampled *r = s->cache;
    while (r) {
        Resampled *next = r->next;
        free(r->data[0]);
        free(r->data[1]);
        free(r);
        r = next;
    }
    free(s->data[0]);
    free(s->data[1]);
    free(s->name);
    free(s->path);
    free(s);
}

static float *resample_channel(const float *in, int frames, double factor, int *outFrames) {
    int cap = (int) (frames * factor) + 256;
    float *out = malloc(sizeof(float) * cap);
    if (fabs(factor - 1.0) < 1e-9) {
        memcpy(out, in, sizeof(float) * frames);
        *outFrames = frames;
        return out;
    }
    void *h = resample_open(1, factor, factor);
    int used = 0, total = 0;
    for (;;) {
        int inUsed = 0;
        int n = resample_process(h, factor, (float *) in + used, frames - used, 1, &inUsed,
                                 out + total, cap - total);
        used += inUsed;
        if (n <= 0) break;
        total += n;
        if (total >= cap) break;
    }
    resample_close(h);
    *outFrames = total;
    return out;
}

/* The sample as it sounds at this rate and pitch; made once and kept. */
Resampled *sample_at(Sample *s, int rate, int pitch) {
    for (Resampled *r = s->cache; r; r = r->next) {
        if (r->rate == rate && r->pitch == pitch) return r;
    }
    double factor = (double) rate / s->rate / pow(2.0, (pitch - DEFAULT_PITCH) / 12.0);
    Resampled *r = calloc(1, sizeof(Resampled));
    r->rate = rate;
    r->pitch = pitch;
    for (int c = 0; c < s->channels; c++) {
        r->data[c] = resample_channel(s->data[c], s->frames, factor, &r->frames);
    }
    r->next = s->cache;
    s->cache = r;
    return r;
}

/* The begin cell of the instance of p that sounds at pos, or -1. */
int pattern_begin_at(Pattern *p, int pos) {
    if (pos < 0) return -1;
    for (int b = pos; b >= 0 && b > pos - p->beats; b--) {
        int o = b < p->orderLen ? p->order[b] : 0;
        if (o == 1) return b;
        if (o != 0) return -1;
    }
    return -1;
}

/* The song's length in order positions: past every instance and every set cell. */
int song_max_order(Song *song) {
    int max = 0;
    for (int i = 0; i < song->patternCount; i++) {
        Pattern *p = song->patterns[i];
        for (int b = 0; b < p->orderLen; b++) {
            if (p->order[b] == 0) continue;
            int end = b + 1;
            if (p->order[b] == 1) {
                end = b + p->beats;
                for (int k = b + 1; k < end; k++) {
                    if (k < p->orderLen && p->order[k] != 0) {
                        end = k;
                        break;
                    }
                }
            }
            if (end > max) max = end;
        }
    }
    return max;
}

/*
 * The sequencer engine behind com.norvavik.dalratix.Track: the song model, the mixer and the
 * effects. One song per process; every access goes through g_lock.
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <pthread.h>
#include <stdio.h>

#define CHANNELS 8
#define MAX_STEPS 512
#define MAX_ORDER 9999
#define FX_SLOTS 8
#define DEFAULT_PITCH 60
#define BLOCK 256
#define EXPORT_RATE 44100

/* transports: the live one (audio device, nativeProcess) and the offline one of exports */
enum { LIVE = 0, OFFLINE = 1, TRANSPORTS = 2 };

/* a sample resampled for one output rate and pitch */
typedef struct Resampled {
    int rate, pitch, frames;
    float *data[2];
    struct Resampled *next;
} Resampled;

typedef struct Sample {
    char *name, *path;
    int channels, rate, frames;
    float *data[2];
    Resampled *cache;
} Sample;

typedef struct Voice {
    Sample *sample;
    Resampled *r;
    int pos;
    float velocity;
} Voice;

typedef struct FxState FxState;

typedef struct Fx {
    int type;
    float param[FX_SLOTS];
    FxState *state[TRANSPORTS];
} Fx;

typedef struct Channel {
    int sid, volume, state;
    float pan;
    unsigned char note[MAX_STEPS];
    float velocity[MAX_STEPS];
} Channel;

/* the playback state of a pattern in one transport */
typedef struct PatternRt {
    int begin, step;
    Voice voice[CHANNELS];
    float buf[2][BLOCK];
} PatternRt;

typedef struct Pattern {
    char *name;
    int beats, notes, volume, state;
    Channel channel[CHANNELS];
    unsigned char *order;
    int orderLen;
    Fx **fx;
    int fxCount;
    PatternRt rt[TRANSPORTS];
} Pattern;

typedef struct Song {
    int tempo;
    Sample **samples;
    int sampleCount;
    Pattern **patterns;
    int patternCount;
} Song;

typedef struct Transport {
    int mode, pid, loop, lastCol, max, orderPos;
    double beat;
    Voice preview;
} Transport;

extern pthread_mutex_t g_lock;
extern Song *g_song;
extern Transport g_transport[TRANSPORTS];
extern int g_modified, g_stepChanged, g_deviceRate;
extern Sample *g_previewSample;

/* engine.c */
Song *song_new(void);
void song_free(Song *song);
void song_install(Song *song);
Pattern *pattern_new(const char *name);
void pattern_free(Pattern *p);
Sample *sample_load(const char *path, const char *name);
void sample_free(Sample *s);
Resampled *sample_at(Sample *s, int rate, int pitch);
int song_max_order(Song *song);
int pattern_begin_at(Pattern *p, int pos);
char *str_dup(const char *s);

/* render.c */
void transport_reset(int t);
void transport_stop_voices(int t);
void voices_forget(Sample *s);
void render(int t, float *out, int frames, int rate);
void render_short(int t, short *out, int frames, int rate);

/* fx.c */
void fx_defaults(Fx *fx);
void fx_process(Fx *fx, int t, float *l, float *r, int frames, int rate);
void fx_free_state(Fx *fx, int only);

/* io.c */
int groove_save(Song *song, FILE *f);
Song *groove_load(FILE *f, const char *cachePath, int *error);
int export_audio(const char *filename, int format);
int export_midi(const char *filename);
FILE *open_path(const char *filename, const char *mode, int *fd);

#endif

/*
 * Track files. A .groove holds the whole song with each sample's file embedded:
 *   "DLGV", u32 version, u32 tempo,
 *   u32 samples, each: str name, u32 size, bytes,
 *   u32 patterns, each: str name, u32 beats, notes, volume, state,
 *     8 channels of i32 sample id, u32 volume, f32 pan, u32 state, 512 x (u8 note, f32 velocity),
 *     u32 order length, order bytes, u32 effects, each: u32 type, 8 x f32.
 * Numbers are little-endian; str is u32 length and bytes. Exports render the song offline.
 * A file name of the form "content://<fd>" is an open descriptor that the engine closes.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sndfile.h>

#include "engine.h"

#define MAGIC "DLGV"
#define VERSION 1

FILE *open_path(const char *filename, const char *mode, int *fd) {
    *fd = -1;
    if (strncmp(filename, "content://", 10) == 0) {
        *fd = atoi(filename + 10);
        return fdopen(*fd, mode);
    }
    return fopen(filename, mode);
}

static void put_u32(FILE *f, uint32_t v) {
    unsigned char b[4] = {v, v >> 8, v >> 16, v >> 24};
    fwrite(b, 1, 4, f);
}

static void put_f32(FILE *f, float v) {
    uint32_t u;
    memcpy(&u, &v, 4);
    put_u32(f, u);
}

static void put_str(FILE *f, const char *s) {
    put_u32(f, (uint32_t) strlen(s));
    fwrite(s, 1, strlen(s), f);
}

/* Writes the song; a negative value when the file can't be written. */
int groove_save(Song *song, FILE *f) {
    fwrite(MAGIC, 1, 4, f);
    put_u32(f, VERSION);
    put_u32(f, song->tempo);
    put_u32(f, song->sampleCount);
    for (int i = 0; i < song->sampleCount; i++) {
        Sample *s = song->samples[i];
        put_str(f, s->name);
        FILE *in = fopen(s->path, "rb");
        long size = 0;
        if (in && fseek(in, 0, SEEK_END) == 0) size = ftell(in);
        put_u32(f, (uint32_t) (size > 0 ? size : 0));
        if (in) {
            rewind(in);
            char buf[65536];
            size_t n;
            while (size > 0 && (n = fread(buf, 1, sizeof(buf), in)) > 0) fwrite(buf, 1, n, f);
            fclose(in);
        }
    }
    put_u32(f, song->patternCount);
    for (int i = 0; i < song->patternCount; i++) {
        Pattern *p = song->patterns[i];
        put_str(f, p->name);
        put_u32(f, p->beats);
        put_u32(f, p->notes);
        put_u32(f, p->volume);
        put_u32(f, p->state);
        for (int c = 0; c < CHANNELS; c++) {
            Channel *ch = &p->channel[c];
            put_u32(f, (uint32_t) ch->sid);
            put_u32(f, ch->volume);
            put_f32(f, ch->pan);
            put_u32(f, ch->state);
            for (int s = 0; s < MAX_STEPS; s++) {
                fputc(ch->note[s], f);
                put_f32(f, ch->velocity[s]);
            }
        }
        put_u32(f, p->orderLen);
        fwrite(p->order, 1, p->orderLen, f);
        put_u32(f, p->fxCount);
        for (int k = 0; k < p->fxCount; k++) {
            put_u32(f, p->fx[k]->type);
            for (int s = 0; s < FX_SLOTS; s++) put_f32(f, p->fx[k]->param[s]);
        }
    }
    return ferror(f) ? -1 : 0;
}

static int get_u32(FILE *f, uint32_t *v) {
    unsigned char b[4];
    if (fread(b, 1, 4, f) != 4) return 0;
    *v = b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24;
    return 1;
}

static int get_int(FILE *f, int *v, int min, int max) {
    uint32_t u;
    if (!get_u32(f, &u) || (int32_t) u < min || (int32_t) u > max) return 0;
    *v = (int32_t) u;
    return 1;
}

static int get_f32(FILE *f, float *v) {
    uint32_t u;
    if (!get_u32(f, &u)) return 0;
    memcpy(v, &u, 4);
    return 1;
}

static char *get_str(FILE *f) {
    int len;
    if (!get_int(f, &len, 0, 4096)) return NULL;
    char *s = malloc(len + 1);
    if (fread(s, 1, len, f) != (size_t) len) {
        free(s);
        return NULL;
    }
    s[len] = 0;
    return s;
}

/* Writes an embedded sample file into the cache and decodes it. */
static Sample *load_sample(FILE *f, const char *cachePath, char *name) {
    int size;
    if (!get_int(f, &size, 0, 1 << 30) || strchr(name, '/')) return NULL;
    char *path = malloc(strlen(cachePath) + strlen(name) + 1);
    sprintf(path, "%s%s", cachePath, name);
    FILE *out = fopen(path, "wb");
    char buf[65536];
    int left = size, ok = 1;
    while (left > 0 && ok) {
        size_t n = fread(buf, 1, left < (int) sizeof(buf) ? left : (int) sizeof(buf), f);
        if (n == 0) ok = 0;
        if (out) fwrite(buf, 1, n, out);
        left -= (int) n;
    }
    if (out) fclose(out);
    Sample *s = NULL;
    if (ok) {
        s = sample_load(path, name);
        if (!s) {
            /* kept without audio, so the ids of the samples after it stay */
            s = calloc(1, sizeof(Sample));
            s->name = str_dup(name);
            s->path = str_dup(path);
            s->channels = 1;
            s->rate = 44100;
        }
    }
    free(path);
    return s;
}

static int load_pattern(FILE *f, Pattern *p, int samples) {
    if (!get_int(f, &p->beats, 1, 32) || !get_int(f, &p->notes, 1, 16) ||
        !get_int(f, &p->volume, 0, 100) || !get_int(f, &p->state, 0, 2)) return 0;
    for (int c = 0; c < CHANNELS; c++) {
        Channel *ch = &p->channel[c];
        if (!get_int(f, &ch->sid, -1, samples - 1) || !get_int(f, &ch->volume, 0, 100) ||
            !get_f32(f, &ch->pan) || !get_int(f, &ch->state, 0, 2)) return 0;
        for (int s = 0; s < MAX_STEPS; s++) {
            int note = fgetc(f);
            if (note == EOF || note > 128 || !get_f32(f, &ch->velocity[s])) return 0;
            ch->note[s] = (unsigned char) note;
        }
    }
    if (!get_int(f, &p->orderLen, 0, MAX_ORDER)) return 0;
    p->order = malloc(p->orderLen + 1);
    if (fread(p->order, 1, p->orderLen, f) != (size_t) p->orderLen) return 0;
    if (!get_int(f, &p->fxCount, 0, 256)) return 0;
    p->fx = calloc(p->fxCount, sizeof(Fx *));
    for (int k = 0; k < p->fxCount; k++) {
        Fx *fx = p->fx[k] = calloc(1, sizeof(Fx));
        if (!get_int(f, &fx->type, 0, 8)) return 0;
        for (int s = 0; s < FX_SLOTS; s++) if (!get_f32(f, &fx->param[s])) return 0;
    }
    return 1;
}

/* The song of a .groove file, or NULL with *error -2 when the file is not a whole one. */
Song *groove_load(FILE *f, const char *cachePath, int *error) {
    char magic[4];
    uint32_t version;
    *error = -2;
    if (fread(magic, 1, 4, f) != 4 || memcmp(magic, MAGIC, 4) != 0 || !get_u32(f, &version) || version != VERSION)
        return NULL;
    Song *song = calloc(1, sizeof(Song));
    int count;
    if (!get_int(f, &song->tempo, 20, 400) || !get_int(f, &count, 0, 100000)) goto fail;
    song->samples = calloc(count, sizeof(Sample *));
    for (int i = 0; i < count; i++) {
        char *name = get_str(f);
        if (!name) goto fail;
        Sample *s = load_sample(f, cachePath, name);
        free(name);
        if (!s) goto fail;
        song->samples[song->sampleCount++] = s;
    }
    if (!get_int(f, &count, 1, 100000)) goto fail;
    song->patterns = calloc(count, sizeof(Pattern *));
    for (int i = 0; i < count; i++) {
        char *name = get_str(f);
        if (!name) goto fail;
        Pattern *p = song->patterns[song->patternCount++] = pattern_new(name);
        free(name);
        if (!load_pattern(f, p, song->sampleCount)) goto fail;
    }
    *error = 0;
    return song;
fail:
    song_free(song);
    return NULL;
}

/* Renders the song from its start to its end, plus a second for the sounds to die away. */
int export_audio(const char *filename, int format) {
    static const int FORMATS[] = {0, SF_FORMAT_WAV | SF_FORMAT_PCM_16, SF_FORMAT_OGG | SF_FORMAT_VORBIS,
                                  SF_FORMAT_FLAC | SF_FORMAT_PCM_16, 0, SF_FORMAT_MPEG | SF_FORMAT_MPEG_LAYER_III};
    pthread_mutex_lock(&g_lock);
    int max = song_max_order(g_song);
    long frames = (long) (max * 60.0 / g_song->tempo * EXPORT_RATE) + EXPORT_RATE;
    Transport *tr = &g_transport[OFFLINE];
    transport_reset(OFFLINE);
    tr->mode = 2;
    tr->loop = 0;
    tr->beat = 0;
    pthread_mutex_unlock(&g_lock);
    if (max == 0) return -1;

    SF_INFO info = {.samplerate = EXPORT_RATE, .channels = 2, .format = FORMATS[format]};
    int fd = -1;
    if (strncmp(filename, "content://", 10) == 0) fd = atoi(filename + 10);
    SNDFILE *sf = fd >= 0 ? sf_open_fd(fd, SFM_WRITE, &info, 1) : sf_open(filename, SFM_WRITE, &info);
    if (!sf) {
        if (fd >= 0) close(fd);
        return -1;
    }
    float buf[2 * BLOCK];
    int result = 0;
    for (long done = 0; done < frames && result == 0; done += BLOCK) {
        int n = frames - done < BLOCK ? (int) (frames - done) : BLOCK;
        pthread_mutex_lock(&g_lock);
        render(OFFLINE, buf, n, EXPORT_RATE);
        pthread_mutex_unlock(&g_lock);
        for (int i = 0; i < 2 * n; i++) buf[i] = buf[i] > 1 ? 1 : buf[i] < -1 ? -1 : buf[i];
        if (sf_writef_float(sf, buf, n) != n) result = -1;
    }
    pthread_mutex_lock(&g_lock);
    transport_reset(OFFLINE);
    pthread_mutex_unlock(&g_lock);
    sf_close(sf);
    return result;
}

/* Standard MIDI file, format 1: a tempo track, then one track for each pattern channel with notes. */
#define PPQ 480

typedef struct Buf {
    unsigned char *data;
    int len, cap;
} Buf;

static void buf_put(Buf *b, const void *src, int n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 64;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, src, n);
    b->len += n;
}

static void buf_byte(Buf *b, int v) {
    unsigned char c = (unsigned char) v;
    buf_put(b, &c, 1);
}

static void buf_varlen(Buf *b, uint32_t v) {
    unsigned char tmp[5];
    int n = 0;
    tmp[n++] = v & 0x7f;
    while (v >>= 7) tmp[n++] = 0x80 | (v & 0x7f);
    while (n) buf_byte(b, tmp[--n]);
}

static void buf_be(Buf *b, uint32_t v, int bytes) {
    while (bytes--) buf_byte(b, (v >> (8 * bytes)) & 0xff);
}

typedef struct Event {
    uint32_t tick;
    int on, note, velocity;
} Event;

static int event_cmp(const void *a, const void *b) {
    const Event *x = a, *y = b;
    if (x->tick != y->tick) return x->tick < y->tick ? -1 : 1;
    return x->on - y->on;
}

static void write_track(FILE *f, Buf *track) {
    fwrite("MTrk", 1, 4, f);
    unsigned char len[4] = {track->len >> 24, track->len >> 16, track->len >> 8, track->len};
    fwrite(len, 1, 4, f);
    fwrite(track->data, 1, track->len, f);
}

int export_midi(const char *filename) {
    int fd;
    FILE *f = open_path(filename, "wb", &fd);
    if (!f) return -1;
    pthread_mutex_lock(&g_lock);
    Song *song = g_song;
    int max = song_max_order(song);
    int tracks = 1;
    Buf out[1 + song->patternCount * CHANNELS];
    memset(out, 0, sizeof(out));
    Buf *tempo = &out[0];
    uint32_t usPerBeat = 60000000u / song->tempo;
    buf_byte(tempo, 0); buf_byte(tempo, 0xff); buf_byte(tempo, 0x51); buf_byte(tempo, 3);
    buf_be(tempo, usPerBeat, 3);
    buf_byte(tempo, 0); buf_byte(tempo, 0xff); buf_byte(tempo, 0x2f); buf_byte(tempo, 0);
    for (int i = 0; i < song->patternCount; i++) {
        Pattern *p = song->patterns[i];
        for (int c = 0; c < CHANNELS; c++) {
            Channel *ch = &p->channel[c];
            int cap = 16, count = 0;
            Event *ev = malloc(sizeof(Event) * cap);
            for (int pos = 0; pos < max; pos++) {
                int b = pattern_begin_at(p, pos);
                if (b != pos) continue;
                /* the instance plays until its end, a cut or a new begin */
                int end = b + p->beats;
                for (int k = b + 1; k < end; k++) if (k < p->orderLen && p->order[k] != 0) { end = k; break; }
                for (int s = 0; s < p->beats * p->notes; s++) {
                    if (!ch->note[s] || b * p->notes + s >= end * p->notes) continue;
                    if (count + 2 > cap) ev = realloc(ev, sizeof(Event) * (cap *= 2));
                    uint32_t on = (uint32_t) ((long) (b * p->notes + s) * PPQ / p->notes);
                    int vel = (int) (ch->velocity[s] * 127 + 0.5f);
                    if (vel < 1) vel = 1;
                    if (vel > 127) vel = 127;
                    ev[count++] = (Event) {on, 1, ch->note[s] - 1, vel};
                    ev[count++] = (Event) {on + PPQ / p->notes, 0, ch->note[s] - 1, 0};
                }
            }
            if (count) {
                qsort(ev, count, sizeof(Event), event_cmp);
                Buf *t = &out[tracks++];
                const char *sample = ch->sid >= 0 && ch->sid < song->sampleCount ? song->samples[ch->sid]->name : "";
                char name[256];
                snprintf(name, sizeof(name), "%s %s", p->name, sample);
                buf_byte(t, 0); buf_byte(t, 0xff); buf_byte(t, 0x03);
                buf_varlen(t, (uint32_t) strlen(name));
                buf_put(t, name, (int) strlen(name));
                uint32_t last = 0;
                for (int e = 0; e < count; e++) {
                    buf_varlen(t, ev[e].tick - last);
                    last = ev[e].tick;
                    buf_byte(t, (ev[e].on ? 0x90 : 0x80) | c);
                    buf_byte(t, ev[e].note);
                    buf_byte(t, ev[e].velocity);
                }
                buf_byte(t, 0); buf_byte(t, 0xff); buf_byte(t, 0x2f); buf_byte(t, 0);
            }
            free(ev);
        }
    }
    pthread_mutex_unlock(&g_lock);
    unsigned char header[14] = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, tracks >> 8, tracks, PPQ >> 8, PPQ & 0xff};
    fwrite(header, 1, 14, f);
    for (int t = 0; t < tracks; t++) write_track(f, &out[t]);
    for (int t = 0; t < tracks; t++) free(out[t].data);
    fflush(f);
    if (fd >= 0) ftruncate(fd, ftell(f));
    int result = ferror(f) ? -1 : 0;
    fclose(f);
    return max == 0 ? -1 : result;
}

/*
 * The sequencer and the mixer. Mode 1 loops one pattern; mode 2 plays the song, where each order
 * position is one beat and a pattern set at position b sounds for its beats unless a cut or a new
 * begin comes first. Each pattern is mixed into its own buffer, run through its effects and added
 * to the output. Notes choke the previous note of their channel.
 */
#include <math.h>
#include <string.h>

#include "engine.h"

Transport g_transport[TRANSPORTS];
Sample *g_previewSample;

static void voice_stop(Voice *v) {
    v->sample = NULL;
    v->r = NULL;
}

void transport_stop_voices(int t) {
    Transport *tr = &g_transport[t];
    voice_stop(&tr->preview);
    tr->lastCol = -1;
    if (!g_song) return;
    for (int i = 0; i < g_song->patternCount; i++) {
        PatternRt *rt = &g_song->patterns[i]->rt[t];
        rt->begin = rt->step = -1;
        for (int c = 0; c < CHANNELS; c++) voice_stop(&rt->voice[c]);
    }
}

void transport_reset(int t) {
    transport_stop_voices(t);
    for (int i = 0; g_song && i < g_song->patternCount; i++) {
        for (int k = 0; k < g_song->patterns[i]->fxCount; k++) fx_free_state(g_song->patterns[i]->fx[k], t);
    }
    g_stepChanged = 1;
}

/* Stops every voice that plays s, before s is freed or replaced. */
void voices_forget(Sample *s) {
    for (int t = 0; t < TRANSPORTS; t++) {
        if (g_transport[t].preview.sample == s) voice_stop(&g_transport[t].preview);
        if (!g_song) continue;
        for (int i = 0; i < g_song->patternCount; i++) {
            for (int c = 0; c < CHANNELS; c++) {
                Voice *v = &g_song->patterns[i]->rt[t].voice[c];
                if (v->sample == s) voice_stop(v);
            }
        }
    }
}

static int any_state(Pattern *p, int state) {
    for (int c = 0; c < CHANNELS; c++) if (p->channel[c].state == state) return 1;
    return 0;
}

static int any_pattern_state(int state) {
    for (int i = 0; i < g_song->patternCount; i++) if (g_song->patterns[i]->state == state) return 1;
    return 0;
}

static void trigger(Pattern *p, PatternRt *rt, int step, int rate) {
    for (int c = 0; c < CHANNELS; c++) {
        Channel *ch = &p->channel[c];
        int note = ch->note[step];
        if (!note || ch->sid < 0 || ch->sid >= g_song->sampleCount) continue;
        Sample *s = g_song->samples[ch->sid];
        Voice *v = &rt->voice[c];
        v->sample = s;
        v->r = sample_at(s, rate, note - 1);
        v->pos = 0;
        v->velocity = ch->velocity[step];
    }
}

/* Finds what each pattern plays at the transport's position and starts the notes of new steps. */
static void sequence(Transport *tr, int t, int rate) {
    Song *song = g_song;
    int col = (int) floor(tr->beat);
    int colChanged = col != tr->lastCol;
    if (colChanged) {
        tr->lastCol = col;
        g_stepChanged = 1;
    }
    for (int i = 0; i < song->patternCount; i++) {
        Pattern *p = song->patterns[i];
        PatternRt *rt = &p->rt[t];
        int begin = -1, step = -1;
        if (tr->mode == 1) {
            if (i == tr->pid) {
                begin = 0;
                step = (int) floor(tr->beat * p->notes);
            }
        } else if (tr->mode == 2 && (tr->loop || col < tr->max)) {
            begin = pattern_begin_at(p, col);
            if (begin >= 0) step = (int) floor((tr->beat - begin) * p->notes);
            else if (colChanged && col < p->orderLen && p->order[col] == 2) {
                for (int c = 0; c < CHANNELS; c++) voice_stop(&rt->voice[c]);
            }
        }
        if (step >= p->beats * p->notes) begin = step = -1;
        if (begin != rt->begin || step != rt->step) {
            rt->begin = begin;
            rt->step = step;
            g_stepChanged = 1;
            if (step >= 0) trigger(p, rt, step, rate);
        }
    }
}

static void advance(Transport *tr, int rate) {
    Song *song = g_song;
    tr->beat += song->tempo / 60.0 / rate;
    if (tr->mode == 1) {
        if (tr->pid < 0 || tr->pid >= song->patternCount) return;
        int beats = song->patterns[tr->pid]->beats;
        if (tr->beat >= beats) tr->beat -= beats;
    } else if (tr->mode == 2 && tr->loop) {
        if (tr->max > 0 && tr->beat >= tr->max) tr->beat -= tr->max;
    }
}

/* Adds one frame of the voice, scaled, and ends it at the end of its sample. */
static void mix_voice(Voice *v, float gl, float gr, float *l, float *r) {
    Resampled *rs = v->r;
    if (!rs) return;
    if (v->pos >= rs->frames) {
        voice_stop(v);
        return;
    }
    float a = rs->data[0][v->pos] * v->velocity;
    float b = rs->data[1] ? rs->data[1][v->pos] * v->velocity : a;
    *l += a * gl;
    *r += b * gr;
    v->pos++;
}

/* Left and right gain of a channel as the mixer sets them now: volumes, pan, mute and solo. */
static void channel_gain(Transport *tr, Pattern *p, int c, float *gl, float *gr) {
    Channel *ch = &p->channel[c];
    float g = ch->volume / 100.0f * p->volume / 100.0f;
    if (ch->state == 2 || (ch->state != 1 && any_state(p, 1))) g = 0;
    if (tr->mode == 2 && (p->state == 2 || (p->state != 1 && any_pattern_state(1)))) g = 0;
    *gl = g * (ch->pan <= 0.5f ? 1.0f : 2.0f * (1.0f - ch->pan));
    *gr = g * (ch->pan >= 0.5f ? 1.0f : 2.0f * ch->pan);
}

/* Renders frames of interleaved stereo; the caller holds the lock. */
void render(int t, float *out, int frames, int rate) {
    Transport *tr = &g_transport[t];
    memset(out, 0, sizeof(float) * 2 * frames);
    if (!g_song) return;
    for (int done = 0; done < frames; ) {
        int n = frames - done < BLOCK ? frames - done : BLOCK;
        Song *song = g_song;
        tr->max = song_max_order(song);
        float gain[song->patternCount][CHANNELS][2];
        for (int i = 0; i < song->patternCount; i++) {
            Pattern *p = song->patterns[i];
            memset(p->rt[t].buf, 0, sizeof(p->rt[t].buf));
            for (int c = 0; c < CHANNELS; c++) channel_gain(tr, p, c, &gain[i][c][0], &gain[i][c][1]);
        }
        for (int k = 0; k < n; k++) {
            if (tr->mode != 0) sequence(tr, t, rate);
            for (int i = 0; i < song->patternCount; i++) {
                PatternRt *rt = &song->patterns[i]->rt[t];
                for (int c = 0; c < CHANNELS; c++) {
                    mix_voice(&rt->voice[c], gain[i][c][0], gain[i][c][1], &rt->buf[0][k], &rt->buf[1][k]);
                }
            }
            float *o = out + 2 * (done + k);
            mix_voice(&tr->preview, 1, 1, &o[0], &o[1]);
            if (tr->mode != 0) advance(tr, rate);
        }
        for (int i = 0; i < song->patternCount; i++) {
            Pattern *p = song->patterns[i];
            PatternRt *rt = &p->rt[t];
            for (int f = 0; f < p->fxCount; f++) fx_process(p->fx[f], t, rt->buf[0], rt->buf[1], n, rate);
            for (int k = 0; k < n; k++) {
                out[2 * (done + k)] += rt->buf[0][k];
                out[2 * (done + k) + 1] += rt->buf[1][k];
            }
        }
        done += n;
    }
}

/* The same as 16-bit interleaved stereo, clipped. */
void render_short(int t, short *out, int frames, int rate) {
    float buf[2 * BLOCK];
    for (int done = 0; done < frames; ) {
        int n = frames - done < BLOCK ? frames - done : BLOCK;
        render(t, buf, n, rate);
        for (int i = 0; i < 2 * n; i++) {
            float v = buf[i];
            if (v > 1) v = 1;
            if (v < -1) v = -1;
            out[2 * done + i] = (short) lrintf(v * 32767);
        }
        done += n;
    }
}

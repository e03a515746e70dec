/*
 * The effects of com.dalratix.fx.FxConst, run on a pattern's mix. Slot 0 switches an effect on,
 * slot 1 blends its output with the dry sound; the other float slots are 0..1 and are mapped here
 * to the effect's own units.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "engine.h"

enum { DELAY, FILTER, COMPRESSOR, DISTORTION, BITCRUSHER, REVERB, OVERDRIVE, GAIN, TREMOLO };

#define COMBS 4
#define ALLPASSES 2

static const int COMB_TUNING[COMBS] = {1116, 1188, 1277, 1356};
static const int ALLPASS_TUNING[ALLPASSES] = {556, 441};
static const int STEREO_SPREAD = 23;

struct FxState {
    int rate;
    float *line[2];            /* delay line */
    int lineLen, linePos;
    float z1[2], z2[2];        /* filter */
    float env;                 /* compressor */
    float hold[2];             /* bitcrusher */
    double phase;              /* bitcrusher, tremolo */
    float *comb[2][COMBS], *allpass[2][ALLPASSES], combStore[2][COMBS];
    int combLen[2][COMBS], allpassLen[2][ALLPASSES], combPos[2][COMBS], allpassPos[2][ALLPASSES];
};

void fx_defaults(Fx *fx) {
    static const float defaults[9][FX_SLOTS] = {
        {1, 0.5f, 0.25f, 0.4f},                     /* delay: time, feedback */
        {1, 1, 0.5f, 0.1f, 0},                      /* filter: cutoff, resonance, low pass */
        {1, 1, 0.2f, 0.5f, 0.1f, 0.2f},             /* compressor: ratio, threshold, attack, release */
        {1, 1, 0.3f, 0.5f, 1, 0.5f, 0.3f},          /* distortion: drive, master, soft, threshold, k */
        {1, 1, 8, 0.5f},                            /* bitcrusher: bits, frequency */
        {1, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 1, 0},    /* reverb: room, damp, wet, dry, width, normal */
        {1, 1, 0.3f},                               /* overdrive: drive */
        {1, 1, 0.5f},                               /* gain: 0 dB */
        {1, 1, 0.5f, 0.25f},                        /* tremolo: depth, rate */
    };
    memcpy(fx->param, defaults[fx->type >= 0 && fx->type < 9 ? fx->type : GAIN], sizeof(fx->param));
}

/* Frees the state of transport only, or of every transport when only is -1; it restarts cleared. */
void fx_free_state(Fx *fx, int only) {
    for (int t = 0; t < TRANSPORTS; t++) {
        if (only >= 0 && t != only) continue;
        FxState *s = fx->state[t];
        if (!s) continue;
        for (int c = 0; c < 2; c++) {
            free(s->line[c]);
            for (int i = 0; i < COMBS; i++) free(s->comb[c][i]);
            for (int i = 0; i < ALLPASSES; i++) free(s->allpass[c][i]);
        }
        free(s);
        fx->state[t] = NULL;
    }
}

static FxState *state_for(Fx *fx, int t, int rate) {
    FxState *s = fx->state[t];
    if (s && s->rate == rate) return s;
    if (s) fx_free_state(fx, t);
    s = calloc(1, sizeof(FxState));
    s->rate = rate;
    if (fx->type == DELAY) {
        s->lineLen = rate + 1;
        for (int c = 0; c < 2; c++) s->line[c] = calloc(s->lineLen, sizeof(float));
    } else if (fx->type == REVERB) {
        for (int c = 0; c < 2; c++) {
            for (int i = 0; i < COMBS; i++) {
                s->combLen[c][i] = (COMB_TUNING[i] + c * STEREO_SPREAD) * rate / 44100;
                s->comb[c][i] = calloc(s->combLen[c][i], sizeof(float));
            }
            for (int i = 0; i < ALLPASSES; i++) {
                s->allpassLen[c][i] = (ALLPASS_TUNING[i] + c * STEREO_SPREAD) * rate / 44100;
                s->allpass[c][i] = calloc(s->allpassLen[c][i], sizeof(float));
            }
        }
    }
    fx->state[t] = s;
    return s;
}

static void delay(FxState *s, const float *p, float *x[2], int n) {
    int d = 1 + (int) ((0.01f + p[2] * 0.99f) * (s->lineLen - 2));
    float feedback = p[3] * 0.95f;
    for (int k = 0; k < n; k++) {
        int read = (s->linePos - d + s->lineLen) % s->lineLen;
        for (int c = 0; c < 2; c++) {
            float echo = s->line[c][read];
            s->line[c][s->linePos] = x[c][k] + echo * feedback;
            x[c][k] = echo;
        }
        s->linePos = (s->linePos + 1) % s->lineLen;
    }
}

/* A biquad of the cookbook form, transposed direct form II. */
static void filter(FxState *s, const float *p, float *x[2], int n) {
    double f0 = 20.0 * pow(1000.0, p[2]);
    if (f0 > s->rate * 0.45) f0 = s->rate * 0.45;
    double q = 0.5 + p[3] * 9.5;
    double w = 2 * M_PI * f0 / s->rate, cw = cos(w), alpha = sin(w) / (2 * q);
    double b0, b1, b2, a0 = 1 + alpha, a1 = -2 * cw, a2 = 1 - alpha;
    int type = (int) lrintf(p[4]);
    if (type == 1) {
        b0 = (1 + cw) / 2; b1 = -(1 + cw); b2 = (1 + cw) / 2;
    } else if (type == 2) {
        b0 = alpha; b1 = 0; b2 = -alpha;
    } else {
        b0 = (1 - cw) / 2; b1 = 1 - cw; b2 = (1 - cw) / 2;
    }
    for (int c = 0; c < 2; c++) {
        for (int k = 0; k < n; k++) {
            double in = x[c][k];
            double out = b0 / a0 * in + s->z1[c];
            s->z1[c] = (float) (b1 / a0 * in - a1 / a0 * out + s->z2[c]);
            s->z2[c] = (float) (b2 / a0 * in - a2 / a0 * out);
            x[c][k] = (float) out;
        }
    }
}

static void compressor(FxState *s, const float *p, float *x[2], int n) {
    float ratio = 1 + p[2] * 19;
    float threshold = powf(10, (-60 + p[3] * 60) / 20);
    float attack = expf(-1.0f / ((0.1f + p[4] * 99.9f) * 0.001f * s->rate));
    float release = expf(-1.0f / ((10 + p[5] * 990) * 0.001f * s->rate));
    for (int k = 0; k < n; k++) {
        float level = fmaxf(fabsf(x[0][k]), fabsf(x[1][k]));
        float coef = level > s->env ? attack : release;
        s->env = coef * s->env + (1 - coef) * level;
        float g = 1;
        if (s->env > threshold) g = powf(s->env / threshold, 1 / ratio - 1);
        x[0][k] *= g;
        x[1][k] *= g;
    }
}

static void distortion(const float *p, float *x[2], int n) {
    float drive = 1 + p[2] * 49, master = p[3] * 2, threshold = 0.05f + p[5] * 0.95f, k = 0.1f + p[6] * 9.9f;
    int clipping = (int) lrintf(p[4]);
    for (int c = 0; c < 2; c++) {
        for (int i = 0; i < n; i++) {
            float v = x[c][i] * drive;
            if (clipping == 0) v = fmaxf(-threshold, fminf(threshold, v));
            else if (clipping == 1) v = threshold * tanhf(v / threshold);
            else v = copysignf(threshold * (1 - expf(-k * fabsf(v) / threshold)), v);
            x[c][i] = v * master;
        }
    }
}

static void bitcrusher(FxState *s, const float *p, float *x[2], int n) {
    int bits = (int) lrintf(p[2]);
    if (bits < 1) bits = 1;
    if (bits > 16) bits = 16;
    float levels = (float) (1 << (bits - 1));
    double step = (100.0 + p[3] * (s->rate - 100.0)) / s->rate;
    for (int k = 0; k < n; k++) {
        s->phase += step;
        if (s->phase >= 1) {
            s->phase -= floor(s->phase);
            for (int c = 0; c < 2; c++) s->hold[c] = roundf(x[c][k] * levels) / levels;
        }
        x[0][k] = s->hold[0];
        x[1][k] = s->hold[1];
    }
}

/* Parallel combs into series allpasses per side; freeze keeps what the combs hold. */
static void reverb(FxState *s, const float *p, float *x[2], int n) {
    int freeze = lrintf(p[7]) == 1;
    float feedback = freeze ? 1 : 0.7f + p[2] * 0.28f, damp = freeze ? 0 : p[3] * 0.4f;
    float gainIn = freeze ? 0 : 0.015f, wet = p[4] * 3, dry = p[5] * 2;
    float wet1 = wet * (p[6] / 2 + 0.5f), wet2 = wet * ((1 - p[6]) / 2);
    for (int k = 0; k < n; k++) {
        float in = (x[0][k] + x[1][k]) * gainIn, out[2];
        for (int c = 0; c < 2; c++) {
            float sum = 0;
            for (int i = 0; i < COMBS; i++) {
                float *buf = s->comb[c][i];
                int pos = s->combPos[c][i];
                float y = buf[pos];
                s->combStore[c][i] = y * (1 - damp) + s->combStore[c][i] * damp;
                buf[pos] = in + s->combStore[c][i] * feedback;
                s->combPos[c][i] = (pos + 1) % s->combLen[c][i];
                sum += y;
            }
            for (int i = 0; i < ALLPASSES; i++) {
                float *buf = s->allpass[c][i];
                int pos = s->allpassPos[c][i];
                float b = buf[pos];
                buf[pos] = sum + b * 0.5f;
                sum = b - sum;
                s->allpassPos[c][i] = (pos + 1) % s->allpassLen[c][i];
            }
            out[c] = sum;
        }
        float l = x[0][k], r = x[1][k];
        x[0][k] = out[0] * wet1 + out[1] * wet2 + l * dry;
        x[1][k] = out[1] * wet1 + out[0] * wet2 + r * dry;
    }
}

static void overdrive(const float *p, float *x[2], int n) {
    float drive = 1 + p[2] * 20, norm = atanf(drive);
    for (int c = 0; c < 2; c++) {
        for (int i = 0; i < n; i++) x[c][i] = atanf(x[c][i] * drive) / norm;
    }
}

static void gain(const float *p, float *x[2], int n) {
    float g = powf(10, (-24 + p[2] * 48) / 20);
    for (int c = 0; c < 2; c++) {
        for (int i = 0; i < n; i++) x[c][i] *= g;
    }
}

static void tremolo(FxState *s, const float *p, float *x[2], int n) {
    double rate = 0.1 + p[3] * 19.9;
    for (int k = 0; k < n; k++) {
        float g = 1 - p[2] * (float) (0.5 - 0.5 * cos(2 * M_PI * s->phase));
        s->phase += rate / s->rate;
        if (s->phase >= 1) s->phase -= 1;
        x[0][k] *= g;
        x[1][k] *= g;
    }
}

void fx_process(Fx *fx, int t, float *l, float *r, int n, int rate) {
    if (lrintf(fx->param[0]) != 1) return;
    FxState *s = state_for(fx, t, rate);
    float dry[2][BLOCK], *x[2] = {l, r};
    float mix = fminf(1, fmaxf(0, fx->param[1]));
    memcpy(dry[0], l, sizeof(float) * n);
    memcpy(dry[1], r, sizeof(float) * n);
    const float *p = fx->param;
    switch (fx->type) {
        case DELAY: delay(s, p, x, n); break;
        case FILTER: filter(s, p, x, n); break;
        case COMPRESSOR: compressor(s, p, x, n); break;
        case DISTORTION: distortion(p, x, n); break;
        case BITCRUSHER: bitcrusher(s, p, x, n); break;
        case REVERB: reverb(s, p, x, n); break;
        case OVERDRIVE: overdrive(p, x, n); break;
        case GAIN: gain(p, x, n); break;
        case TREMOLO: tremolo(s, p, x, n); break;
    }
    for (int c = 0; c < 2; c++) {
        for (int k = 0; k < n; k++) x[c][k] = dry[c][k] * (1 - mix) + x[c][k] * mix;
    }
}

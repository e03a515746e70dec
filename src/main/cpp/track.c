/*
 * The JNI methods of com.norvavik.dalratix.Track. Bad indices are ignored, or answered with 0 or
 * an empty string.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <sndfile.h>
#include <sys/stat.h>
#include <unistd.h>

#include "engine.h"

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_norvavik_dalratix_Track_##name
#define LOCK pthread_mutex_lock(&g_lock)
#define UNLOCK pthread_mutex_unlock(&g_lock)

/* the clipboard of copy and paste: one channel, or all eight */
static struct {
    int valid, all, steps;
    unsigned char note[CHANNELS][MAX_STEPS];
    float velocity[CHANNELS][MAX_STEPS];
} g_clip;

static Pattern *pattern(int pid) {
    if (!g_song || pid < 0 || pid >= g_song->patternCount) return NULL;
    return g_song->patterns[pid];
}

static Channel *channel(int pid, int cid) {
    Pattern *p = pattern(pid);
    if (!p || cid < 0 || cid >= CHANNELS) return NULL;
    return &p->channel[cid];
}

static int steps(Pattern *p) {
    return p->beats * p->notes;
}

static int clampi(int v, int min, int max) {
    return v < min ? min : v > max ? max : v;
}

static jstring jstr(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s ? s : "");
}

static char *cstr(JNIEnv *env, jstring s) {
    if (!s) return str_dup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = str_dup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* Creates the folders of a path that ends with a separator. */
static void make_dirs(const char *path) {
    char *dir = strdup(path);
    for (char *p = dir + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(dir, 0775);
            *p = '/';
        }
    }
    free(dir);
}

/* Leaves song mode, keeping the song position. */
static void leave_song_mode(Transport *tr) {
    if (tr->mode == 2) tr->orderPos = (int) floor(tr->beat);
}

static void ensure_song(void) {
    if (!g_song) song_install(song_new());
}

/* track and files */

JNI(void, createNewTrack)(JNIEnv *env, jobject obj) {
    LOCK;
    song_install(song_new());
    UNLOCK;
}

JNI(jint, loadTrack)(JNIEnv *env, jobject obj, jstring jfile, jstring jcache) {
    char *file = cstr(env, jfile), *cache = cstr(env, jcache);
    int fd, error = -1;
    FILE *f = open_path(file, "rb", &fd);
    Song *song = NULL;
    if (f) {
        make_dirs(cache);
        song = groove_load(f, cache, &error);
        fclose(f);
    }
    LOCK;
    if (song) song_install(song);
    else if (error == -2) song_install(song_new());
    UNLOCK;
    free(file);
    free(cache);
    return error;
}

JNI(jint, saveTrack)(JNIEnv *env, jobject obj, jstring jfile, jint format) {
    char *file = cstr(env, jfile);
    int result = -1;
    if (format == 0) {
        int fd;
        FILE *f = open_path(file, "wb", &fd);
        if (f) {
            LOCK;
            result = groove_save(g_song, f);
            if (result == 0) g_modified = 0;
            UNLOCK;
            fflush(f);
            if (fd >= 0) ftruncate(fd, ftell(f));
            if (fclose(f) != 0) result = -1;
        }
    } else if (format == 4) {
        result = export_midi(file);
    } else if (format >= 1 && format <= 5) {
        result = export_audio(file, format);
    }
    free(file);
    return result;
}

JNI(jboolean, isModified)(JNIEnv *env, jobject obj) {
    return g_modified;
}

JNI(void, release)(JNIEnv *env, jobject obj) {
    LOCK;
    for (int t = 0; t < TRANSPORTS; t++) transport_stop_voices(t);
    UNLOCK;
}

/* transport */

JNI(jint, getPlayMode)(JNIEnv *env, jobject obj) {
    return g_transport[LIVE].mode;
}

JNI(void, setPlayMode)(JNIEnv *env, jobject obj, jint mode) {
    LOCK;
    if (mode >= 0 && mode <= 2) {
        leave_song_mode(&g_transport[LIVE]);
        g_transport[LIVE].mode = mode;
    }
    UNLOCK;
}

JNI(void, playPattern)(JNIEnv *env, jobject obj, jint pid) {
    LOCK;
    if (pattern(pid)) {
        transport_reset(LIVE);
        leave_song_mode(&g_transport[LIVE]);
        g_transport[LIVE].mode = 1;
        g_transport[LIVE].pid = pid;
        g_transport[LIVE].beat = 0;
    }
    UNLOCK;
}

JNI(void, playList)(JNIEnv *env, jobject obj) {
    LOCK;
    Transport *tr = &g_transport[LIVE];
    leave_song_mode(tr);
    transport_reset(LIVE);
    tr->mode = 2;
    tr->loop = 1;
    tr->beat = tr->orderPos;
    UNLOCK;
}

static void preview(Sample *s, int pitch, float velocity) {
    Voice *v = &g_transport[LIVE].preview;
    v->sample = s;
    v->r = s->frames ? sample_at(s, g_deviceRate, pitch) : NULL;
    v->pos = 0;
    v->velocity = velocity;
}

JNI(void, playNote)(JNIEnv *env, jobject obj, jint pid, jint cid, jint note) {
    LOCK;
    Channel *ch = channel(pid, cid);
    if (ch && ch->sid >= 0 && ch->sid < g_song->sampleCount && note >= 0 && note < 128) {
        preview(g_song->samples[ch->sid], note, ch->volume / 100.0f);
    }
    UNLOCK;
}

JNI(void, playFile)(JNIEnv *env, jobject obj, jstring jpath) {
    char *path = cstr(env, jpath);
    Sample *s = sample_load(path, path);
    free(path);
    if (!s) return;
    LOCK;
    if (g_previewSample) {
        voices_forget(g_previewSample);
        sample_free(g_previewSample);
    }
    g_previewSample = s;
    preview(s, DEFAULT_PITCH, 1);
    UNLOCK;
}

JNI(void, stopPlayPreview)(JNIEnv *env, jobject obj) {
    LOCK;
    g_transport[LIVE].preview.sample = NULL;
    g_transport[LIVE].preview.r = NULL;
    UNLOCK;
}

JNI(jboolean, isStepChanged)(JNIEnv *env, jobject obj) {
    LOCK;
    int changed = g_stepChanged;
    g_stepChanged = 0;
    UNLOCK;
    return changed;
}

JNI(jint, getCurrentStep)(JNIEnv *env, jobject obj, jint pid) {
    LOCK;
    Pattern *p = pattern(pid);
    int step = p && g_transport[LIVE].mode != 0 ? p->rt[LIVE].step + 1 : 0;
    UNLOCK;
    return step;
}

JNI(jint, getOrderPos)(JNIEnv *env, jobject obj) {
    Transport *tr = &g_transport[LIVE];
    return tr->mode == 2 ? (jint) floor(tr->beat) : tr->orderPos;
}

JNI(void, setOrderPos)(JNIEnv *env, jobject obj, jint pos) {
    LOCK;
    Transport *tr = &g_transport[LIVE];
    tr->orderPos = clampi(pos, 0, MAX_ORDER - 1);
    if (tr->mode == 2) {
        transport_reset(LIVE);
        tr->beat = tr->orderPos;
    }
    UNLOCK;
}

JNI(jint, getMaxOrder)(JNIEnv *env, jobject obj) {
    LOCK;
    int max = g_song ? song_max_order(g_song) : 0;
    UNLOCK;
    return max;
}

JNI(jint, getTempo)(JNIEnv *env, jobject obj) {
    return g_song ? g_song->tempo : 120;
}

JNI(void, setTempo)(JNIEnv *env, jobject obj, jint bpm) {
    LOCK;
    ensure_song();
    bpm = clampi(bpm, 20, 400);
    if (g_song->tempo != bpm) g_modified = 1;
    g_song->tempo = bpm;
    UNLOCK;
}

/* song */

JNI(jint, getPatternCount)(JNIEnv *env, jobject obj) {
    return g_song ? g_song->patternCount : 0;
}

static int add_pattern(Pattern *p) {
    g_song->patterns = realloc(g_song->patterns, sizeof(Pattern *) * (g_song->patternCount + 1));
    g_song->patterns[g_song->patternCount] = p;
    g_modified = 1;
    return g_song->patternCount++;
}

JNI(jint, createPattern)(JNIEnv *env, jobject obj) {
    LOCK;
    ensure_song();
    char name[32];
    snprintf(name, sizeof(name), "Pattern %d", g_song->patternCount + 1);
    int pid = add_pattern(pattern_new(name));
    UNLOCK;
    return pid;
}

JNI(void, clonePattern)(JNIEnv *env, jobject obj, jint pid) {
    LOCK;
    Pattern *src = pattern(pid);
    if (src) {
        Pattern *p = pattern_new(src->name);
        p->beats = src->beats;
        p->notes = src->notes;
        p->volume = src->volume;
        p->state = src->state;
        memcpy(p->channel, src->channel, sizeof(p->channel));
        p->fx = calloc(src->fxCount + 1, sizeof(Fx *));
        for (int i = 0; i < src->fxCount; i++) {
            p->fx[i] = calloc(1, sizeof(Fx));
            p->fx[i]->type = src->fx[i]->type;
            memcpy(p->fx[i]->param, src->fx[i]->param, sizeof(p->fx[i]->param));
        }
        p->fxCount = src->fxCount;
        add_pattern(p);
    }
    UNLOCK;
}

JNI(void, removePattern)(JNIEnv *env, jobject obj, jint pid) {
    LOCK;
    Pattern *p = pattern(pid);
    if (p && g_song->patternCount > 1) {
        memmove(&g_song->patterns[pid], &g_song->patterns[pid + 1],
                sizeof(Pattern *) * (g_song->patternCount - pid - 1));
        g_song->patternCount--;
        for (int t = 0; t < TRANSPORTS; t++) {
            if (g_transport[t].mode == 1 && g_transport[t].pid == pid) g_transport[t].mode = 0;
            else if (g_transport[t].pid > pid) g_transport[t].pid--;
        }
        pattern_free(p);
        g_modified = 1;
    }
    UNLOCK;
}

JNI(void, movePattern)(JNIEnv *env, jobject obj, jint pid, jint direction) {
    LOCK;
    int other = pid + (direction < 0 ? -1 : 1);
    if (pattern(pid) && pattern(other)) {
        Pattern *p = g_song->patterns[pid];
        g_song->patterns[pid] = g_song->patterns[other];
        g_song->patterns[other] = p;
        for (int t = 0; t < TRANSPORTS; t++) {
            if (g_transport[t].pid == pid) g_transport[t].pid = other;
            else if (g_transport[t].pid == other) g_transport[t].pid = pid;
        }
        g_modified = 1;
    }
    UNLOCK;
}

JNI(jstring, getPatternName)(JNIEnv *env, jobject obj, jint pid) {
    LOCK;
    Pattern *p = pattern(pid);
    jstring s = jstr(env, p ? p->name : "");
    UNLOCK;
    return s;
}

JNI(void, setPatternName)(JNIEnv *env, jobject obj, jint pid, jstring jname) {
    char *name = cstr(env, jname);
    LOCK;
    Pattern *p = pattern(pid);
    if (p) {
        free(p->name);
        p->name = name;
        name = NULL;
        g_modified = 1;
    }
    UNLOCK;
    free(name);
}

JNI(jint, getPatternState)(JNIEnv *env, jobject obj, jint pid) {
    Pattern *p = pattern(pid);
    return p ? p->state : 0;
}

JNI(void, setPatternState)(JNIEnv *env, jobject obj, jint pid, jint state) {
    LOCK;
    Pattern *p = pattern(pid);
    if (p && state >= 0 && state <= 2) {
        p->state = state;
        g_modified = 1;
    }
    UNLOCK;
}

JNI(jint, getPatternVolume)(JNIEnv *env, jobject obj, jint pid) {
    Pattern *p = pattern(pid);
    return p ? p->volume : 0;
}

JNI(void, setPatternVolume)(JNIEnv *env, jobject obj, jint pid, jint volume) {
    LOCK;
    Pattern *p = pattern(pid);
    if (p) {
        p->volume = clampi(volume, 0, 100);
        g_modified = 1;
    }
    UNLOCK;
}

JNI(jint, getOrder)(JNIEnv *env, jobject obj, jint pid, jint pos) {
    LOCK;
    Pattern *p = pattern(pid);
    int v = p && pos >= 0 && pos < p->orderLen ? p->order[pos] : 0;
    UNLOCK;
    return v;
}

JNI(void, setOrder)(JNIEnv *env, jobject obj, jint pid, jint pos, jint value) {
    LOCK;
    Pattern *p = pattern(pid);
    if (p && pos >= 0 && pos < MAX_ORDER && value >= 0 && value <= 2) {
        if (pos >= p->orderLen) {
            p->order = realloc(p->order, pos + 1);
            memset(p->order + p->orderLen, 0, pos + 1 - p->orderLen);
            p->orderLen = pos + 1;
        }
        p->order[pos] = (unsigned char) value;
        while (p->orderLen > 0 && p->order[p->orderLen - 1] == 0) p->orderLen--;
        g_modified = 1;
    }
    UNLOCK;
}

JNI(jint, getOrderType)(JNIEnv *env, jobject obj, jint pid, jint pos) {
    LOCK;
    Pattern *p = pattern(pid);
    int type = 0;
    if (p && pos >= 0 && pos < p->orderLen + p->beats) {
        int v = pos < p->orderLen ? p->order[pos] : 0;
        if (v == 1) type = 1;
        else if (v == 2) type = 4;
        else {
            for (int b = pos - 1; b >= 0 && b > pos - p->beats; b--) {
                int o = b < p->orderLen ? p->order[b] : 0;
                if (o == 0) continue;
                if (o == 1) type = pos == b + p->beats - 1 ? 3 : 2;
                break;
            }
        }
    }
    UNLOCK;
    return type;
}

/* pattern content */

JNI(void, getPatternMeasure)(JNIEnv *env, jobject obj, jint pid, jintArray out) {
    LOCK;
    Pattern *p = pattern(pid);
    jint m[2] = {p ? p->beats : 4, p ? p->notes : 4};
    UNLOCK;
    if (out && (*env)->GetArrayLength(env, out) >= 2) (*env)->SetIntArrayRegion(env, out, 0, 2, m);
}

JNI(void, setPatternMeasure)(JNIEnv *env, jobject obj, jint pid, jint beats, jint notes) {
    LOCK;
    Pattern *p = pattern(pid);
    if (p) {
        p->beats = clampi(beats, 1, 32);
        p->notes = clampi(notes, 1, 16);
        g_modified = 1;
    }
    UNLOCK;
}

JNI(jint, getNote)(JNIEnv *env, jobject obj, jint pid, jint cid, jint step) {
    LOCK;
    Channel *ch = channel(pid, cid);
    int note = ch && step >= 0 && step < steps(pattern(pid)) ? ch->note[step] : 0;
    UNLOCK;
    return note;
}

JNI(void, setNote)(JNIEnv *env, jobject obj, jint pid, jint cid, jint step, jboolean on) {
    LOCK;
    Channel *ch = channel(pid, cid);
    if (ch && step >= 0 && step < steps(pattern(pid))) {
        ch->note[step] = on ? DEFAULT_PITCH + 1 : 0;
        ch->velocity[step] = on ? 1 : 0;
        g_modified = 1;
    }
    UNLOCK;
}

JNI(void, setPitch)(JNIEnv *env, jobject obj, jint pid, jint cid, jint step, jint note) {
    LOCK;
    Channel *ch = channel(pid, cid);
    if (ch && step >= 0 && step < steps(pattern(pid)) && note >= 0 && note < 128) {
        if (ch->note[step] == note + 1) {
            ch->note[step] = 0;
            ch->velocity[step] = 0;
        } else {
            if (!ch->note[step]) ch->velocity[step] = 1;
            ch->note[step] = (unsigned char) (note + 1);
        }
        g_modified = 1;
    }
    UNLOCK;
}

JNI(void, setVelocity)(JNIEnv *env, jobject obj, jint pid, jint cid, jint step, jfloat velocity) {
    LOCK;
    Channel *ch = channel(pid, cid);
    if (ch && step >= 0 && step < MAX_STEPS && ch->note[step]) {
        ch->velocity[step] = fminf(1, fmaxf(0, velocity));
        g_modified = 1;
    }
    UNLOCK;
}

JNI(jfloat, getNoteVolume)(JNIEnv *env, jobject obj, jint pid, jint cid, jint step) {
    LOCK;
    Channel *ch = channel(pid, cid);
    float v = ch && step >= 0 && step < steps(pattern(pid)) && ch->note[step] ? ch->velocity[step] : 0;
    UNLOCK;
    return v;
}

JNI(void, copy)(JNIEnv *env, jobject obj, jint pid, jint cid) {
    LOCK;
    Pattern *p = pattern(pid);
    if (p && cid >= -1 && cid < CHANNELS) {
        g_clip.valid = 1;
        g_clip.all = cid == -1;
        g_clip.steps = steps(p);
        for (int c = 0; c < CHANNELS; c++) {
            Channel *ch = &p->channel[cid == -1 ? c : cid];
            memcpy(g_clip.note[c], ch->note, MAX_STEPS);
            memcpy(g_clip.velocity[c], ch->velocity, sizeof(ch->velocity));
            if (cid != -1) break;
        }
    }
    UNLOCK;
}

static void paste_channel(Channel *ch, int clip, int n) {
    memcpy(ch->note, g_clip.note[clip], n);
    memcpy(ch->velocity, g_clip.velocity[clip], sizeof(float) * n);
}

/* A whole pattern pastes into a pattern, or its channel cid into channel cid; one channel pastes
 * into a channel only. */
JNI(void, paste)(JNIEnv *env, jobject obj, jint pid, jint cid) {
    LOCK;
    Pattern *p = pattern(pid);
    if (p && g_clip.valid && cid >= -1 && cid < CHANNELS && (cid != -1 || g_clip.all)) {
        int n = steps(p) < g_clip.steps ? steps(p) : g_clip.steps;
        if (cid == -1) {
            for (int c = 0; c < CHANNELS; c++) paste_channel(&p->channel[c], c, n);
        } else {
            paste_channel(&p->channel[cid], g_clip.all ? cid : 0, n);
        }
        g_modified = 1;
    }
    UNLOCK;
}

JNI(void, clear)(JNIEnv *env, jobject obj, jint pid, jint cid) {
    LOCK;
    Pattern *p = pattern(pid);
    if (p && cid >= -1 && cid < CHANNELS) {
        for (int c = 0; c < CHANNELS; c++) {
            if (cid != -1 && c != cid) continue;
            memset(p->channel[c].note, 0, MAX_STEPS);
            memset(p->channel[c].velocity, 0, sizeof(p->channel[c].velocity));
        }
        g_modified = 1;
    }
    UNLOCK;
}

/* Rotates the steps: a note at step s moves to s + delta, wrapping within the pattern. */
JNI(void, shift)(JNIEnv *env, jobject obj, jint pid, jint cid, jint delta) {
    LOCK;
    Pattern *p = pattern(pid);
    if (p && cid >= -1 && cid < CHANNELS) {
        int n = steps(p);
        for (int c = 0; c < CHANNELS; c++) {
            if (cid != -1 && c != cid) continue;
            Channel *ch = &p->channel[c];
            unsigned char note[MAX_STEPS];
            float velocity[MAX_STEPS];
            for (int s = 0; s < n; s++) {
                int d = ((s + delta) % n + n) % n;
                note[d] = ch->note[s];
                velocity[d] = ch->velocity[s];
            }
            memcpy(ch->note, note, n);
            memcpy(ch->velocity, velocity, sizeof(float) * n);
        }
        g_modified = 1;
    }
    UNLOCK;
}

/* Moves every note of the channel by delta semitones, kept within the piano roll's 36..95. */
JNI(void, transpose)(JNIEnv *env, jobject obj, jint pid, jint cid, jint delta) {
    LOCK;
    Channel *ch = channel(pid, cid);
    if (ch) {
        for (int s = 0; s < MAX_STEPS; s++) {
            if (ch->note[s]) ch->note[s] = (unsigned char) (clampi(ch->note[s] - 1 + delta, 36, 95) + 1);
        }
        g_modified = 1;
    }
    UNLOCK;
}

/* channels */

JNI(jstring, getChannelName)(JNIEnv *env, jobject obj, jint pid, jint cid) {
    LOCK;
    Channel *ch = channel(pid, cid);
    const char *name = ch && ch->sid >= 0 && ch->sid < g_song->sampleCount ? g_song->samples[ch->sid]->name : "";
    jstring s = jstr(env, name);
    UNLOCK;
    return s;
}

JNI(jint, getChannelState)(JNIEnv *env, jobject obj, jint pid, jint cid) {
    Channel *ch = channel(pid, cid);
    return ch ? ch->state : 0;
}

JNI(void, setChannelState)(JNIEnv *env, jobject obj, jint pid, jint cid, jint state) {
    LOCK;
    Channel *ch = channel(pid, cid);
    if (ch && state >= 0 && state <= 2) {
        ch->state = state;
        g_modified = 1;
    }
    UNLOCK;
}

JNI(jint, getChannelVolume)(JNIEnv *env, jobject obj, jint pid, jint cid) {
    Channel *ch = channel(pid, cid);
    return ch ? ch->volume : 0;
}

JNI(void, setChannelVolume)(JNIEnv *env, jobject obj, jint pid, jint cid, jint volume) {
    LOCK;
    Channel *ch = channel(pid, cid);
    if (ch) {
        ch->volume = clampi(volume, 0, 100);
        g_modified = 1;
    }
    UNLOCK;
}

JNI(jfloat, getChannelPan)(JNIEnv *env, jobject obj, jint pid, jint cid) {
    Channel *ch = channel(pid, cid);
    return ch ? ch->pan : 0.5f;
}

JNI(void, setChannelPan)(JNIEnv *env, jobject obj, jint pid, jint cid, jfloat pan) {
    LOCK;
    Channel *ch = channel(pid, cid);
    if (ch) {
        ch->pan = fminf(1, fmaxf(0, pan));
        g_modified = 1;
    }
    UNLOCK;
}

JNI(void, setChannelSampleId)(JNIEnv *env, jobject obj, jint pid, jint cid, jint sid) {
    LOCK;
    Channel *ch = channel(pid, cid);
    if (ch && sid >= 0 && sid < g_song->sampleCount) {
        ch->sid = sid;
        g_modified = 1;
    }
    UNLOCK;
}

/* samples */

JNI(jint, addSample)(JNIEnv *env, jobject obj, jstring jpath, jstring jname, jint replace) {
    char *path = cstr(env, jpath), *name = cstr(env, jname);
    Sample *s = sample_load(path, name);
    free(path);
    free(name);
    if (!s) return -1;
    LOCK;
    ensure_song();
    int sid;
    if (replace >= 0 && replace < g_song->sampleCount) {
        sid = replace;
        voices_forget(g_song->samples[sid]);
        sample_free(g_song->samples[sid]);
    } else {
        sid = g_song->sampleCount++;
        g_song->samples = realloc(g_song->samples, sizeof(Sample *) * g_song->sampleCount);
    }
    g_song->samples[sid] = s;
    g_modified = 1;
    UNLOCK;
    return sid;
}

/* The ids after sid move down by one; channels that used sid have no sample any more. */
JNI(void, deleteSample)(JNIEnv *env, jobject obj, jint sid) {
    LOCK;
    if (g_song && sid >= 0 && sid < g_song->sampleCount) {
        Sample *s = g_song->samples[sid];
        voices_forget(s);
        memmove(&g_song->samples[sid], &g_song->samples[sid + 1], sizeof(Sample *) * (g_song->sampleCount - sid - 1));
        g_song->sampleCount--;
        for (int i = 0; i < g_song->patternCount; i++) {
            for (int c = 0; c < CHANNELS; c++) {
                Channel *ch = &g_song->patterns[i]->channel[c];
                if (ch->sid == sid) ch->sid = -1;
                else if (ch->sid > sid) ch->sid--;
            }
        }
        sample_free(s);
        g_modified = 1;
    }
    UNLOCK;
}

JNI(jint, getSampleCount)(JNIEnv *env, jobject obj) {
    return g_song ? g_song->sampleCount : 0;
}

JNI(jstring, getSampleName)(JNIEnv *env, jobject obj, jint sid) {
    LOCK;
    jstring s = jstr(env, g_song && sid >= 0 && sid < g_song->sampleCount ? g_song->samples[sid]->name : "");
    UNLOCK;
    return s;
}

JNI(jstring, getSamplePath)(JNIEnv *env, jobject obj, jint sid) {
    LOCK;
    jstring s = jstr(env, g_song && sid >= 0 && sid < g_song->sampleCount ? g_song->samples[sid]->path : "");
    UNLOCK;
    return s;
}

JNI(jint, getSampleByName)(JNIEnv *env, jobject obj, jstring jname) {
    char *name = cstr(env, jname);
    int sid = -1;
    LOCK;
    for (int i = 0; g_song && i < g_song->sampleCount; i++) {
        if (strcmp(g_song->samples[i]->name, name) == 0) {
            sid = i;
            break;
        }
    }
    UNLOCK;
    free(name);
    return sid;
}

/* libsndfile reads the file and finds audio in it; nothing is decoded yet. */
JNI(jboolean, isSampleSupported)(JNIEnv *env, jobject obj, jstring jpath) {
    char *path = cstr(env, jpath);
    SF_INFO info = {0};
    SNDFILE *sf = sf_open(path, SFM_READ, &info);
    free(path);
    if (sf) sf_close(sf);
    return sf && info.frames > 0;
}

/* effects */

static Fx *fx_at(int pid, int index) {
    Pattern *p = pattern(pid);
    if (!p || index < 0 || index >= p->fxCount) return NULL;
    return p->fx[index];
}

JNI(jint, getFxCount)(JNIEnv *env, jobject obj, jint pid) {
    Pattern *p = pattern(pid);
    return p ? p->fxCount : 0;
}

JNI(jint, getFxType)(JNIEnv *env, jobject obj, jint pid, jint index) {
    LOCK;
    Fx *fx = fx_at(pid, index);
    int type = fx ? fx->type : 0;
    UNLOCK;
    return type;
}

JNI(jint, addFx)(JNIEnv *env, jobject obj, jint pid, jint type) {
    LOCK;
    Pattern *p = pattern(pid);
    int index = -1;
    if (p && type >= 0 && type <= 8) {
        Fx *fx = calloc(1, sizeof(Fx));
        fx->type = type;
        fx_defaults(fx);
        p->fx = realloc(p->fx, sizeof(Fx *) * (p->fxCount + 1));
        index = p->fxCount;
        p->fx[p->fxCount++] = fx;
        g_modified = 1;
    }
    UNLOCK;
    return index;
}

JNI(void, removeFx)(JNIEnv *env, jobject obj, jint pid, jint index) {
    LOCK;
    Pattern *p = pattern(pid);
    Fx *fx = fx_at(pid, index);
    if (fx) {
        memmove(&p->fx[index], &p->fx[index + 1], sizeof(Fx *) * (p->fxCount - index - 1));
        p->fxCount--;
        fx_free_state(fx, -1);
        free(fx);
        g_modified = 1;
    }
    UNLOCK;
}

JNI(jfloat, getFxParameter)(JNIEnv *env, jobject obj, jint pid, jint index, jint slot) {
    LOCK;
    Fx *fx = fx_at(pid, index);
    float v = fx && slot >= 0 && slot < FX_SLOTS ? fx->param[slot] : 0;
    UNLOCK;
    return v;
}

JNI(void, setFxParameter)(JNIEnv *env, jobject obj, jint pid, jint index, jint slot, jfloat value) {
    LOCK;
    Fx *fx = fx_at(pid, index);
    if (fx && slot >= 0 && slot < FX_SLOTS) {
        fx->param[slot] = value;
        g_modified = 1;
    }
    UNLOCK;
}

/*
 * Replacement for libmp4-jni, the native MP4 parser that Mp4Jni and Mp4ExtractorJni load with
 * System.loadLibrary("mp4-jni") (not in the project). Written from their callers: OpenNative
 * parses the moov box it is given (tracks, timescales, durations, handler, sample entries with
 * avcC/esds, stts, ctts, stss, stsc, stsz, stco/co64) into the TreeMaps the Java side reads; the
 * extractor walks the samples of the enabled tracks in file order, and a seek puts each track at
 * its last sample at or before the time (back to a sync sample when NextNative asks for keySync).
 * Plain C against the JDK's JNI headers; the pom builds it into target/native.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    jlong *v;
    int n;
} Table;

typedef struct {
    char type[4];
    char configname[4];
    const unsigned char *config;
    int configlen, oti, channels, width, height;
    jlong samplerate;
} Entry;

typedef struct {
    jlong duration, timescale, flags, trackid;
    char handler[4];
    Entry entries[4];
    int nentries;
    Table stts, ctts, stss, stsc, stsz, stco;
    /* samples, expanded from the tables */
    int count;
    jlong *offset, *dts, *cto, *dur;
    char *sync;
} Track;

typedef struct {
    unsigned char *data; /* copy of the moov box; entries point into it */
    jint timescale;
    jlong duration;
    int ntracks;
    Track tracks[16];
} Movie;

typedef struct {
    Movie *movie;
    int pos[16];
    char enabled[16];
    int seekPending;
    jlong seekUs;
} Extractor;

static jclass longClass, integerClass, treeMapClass, listClass;
static jmethodID longValueOf, longValue, integerValueOf, treeMapInit, treeMapPut, listInit, listAdd;

static uint32_t be16(const unsigned char *p) { return p[0] << 8 | p[1]; }
static uint32_t be32(const unsigned char *p) { return (uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static uint64_t be64(const unsigned char *p) { return (uint64_t) be32(p) << 32 | be32(p + 4); }

/* reads count values of width bytes each (4 or 8) from p, or count copies of fill if width is 0 */
static void table(Table *t, const unsigned char *p, const unsigned char *end, int count, int width, jlong fill) {
    if (count < 0 || (width && (end - p) / width < count))
        count = 0;
    t->v = malloc(sizeof(jlong) * (count ? count : 1));
    t->n = count;
    for (int i = 0; i < count; i++)
        t->v[i] = width == 8 ? (jlong) be64(p + 8 * i) : width == 4 ? (jlong) (int32_t) be32(p + 4 * i) : fill;
}

/* length of an MPEG-4 descriptor, 7 bits a byte */
static int descriptor(const unsigned char **p, const unsigned char *end, int tag) {
    if (*p >= end || **p != tag)
        return -1;
    int size = 0;
    for ((*p)++; *p < end; (*p)++) {
        size = size << 7 | (**p & 0x7f);
        if (!(**p & 0x80))
            break;
    }
    (*p)++;
    return size;
}

static void esds(Entry *e, const unsigned char *p, const unsigned char *end) {
    p += 4; /* version, flags */
    if (descriptor(&p, end, 3) < 0 || end - p < 3)
        return;
    int flags = p[2];
    p += 3 + (flags & 0x80 ? 2 : 0);
    if (flags & 0x40 && p < end)
        p += 1 + *p;
    p += flags & 0x20 ? 2 : 0;
    if (descriptor(&p, end, 4) < 0 || end - p < 13)
        return;
    e->oti = p[0];
    p += 13;
    int size = descriptor(&p, end, 5);
    if (size >= 0 && size <= end - p) {
        memcpy(e->configname, "esds", 4);
        e->config = p;
        e->configlen = size;
    }
}

/* child boxes of a sample entry: avcC, esds (also inside a QuickTime wave box) */
static void entryChildren(Entry *e, const unsigned char *p, const unsigned char *end) {
    while (end - p >= 8) {
        uint32_t size = be32(p);
        if (size < 8 || size > end - p)
            return;
        if (!memcmp(p + 4, "avcC", 4)) {
            memcpy(e->configname, "avcC", 4);
            e->config = p + 8;
            e->configlen = size - 8;
        } else if (!memcmp(p + 4, "esds", 4)) {
            esds(e, p + 8, p + size);
        } else if (!memcmp(p + 4, "wave", 4)) {
            entryChildren(e, p + 8, p + size);
        }
        p += size;
    }
}

static void stsd(Track *t, const unsigned char *p, const unsigned char *end) {
    p += 8; /* version, flags, entry count */
    while (end - p >= 16 && t->nentries < 4) {
        uint32_t size = be32(p);
        if (size < 16 || size > end - p)
            return;
        Entry *e = &t->entries[t->nentries++];
        const unsigned char *b = p + 8, *eend = p + size;
        memcpy(e->type, p + 4, 4);
        if (!memcmp(t->handler, "vide", 4) && eend - b >= 78) {
            e->width = be16(b + 24);
            e->height = be16(b + 26);
            entryChildren(e, b + 78, eend);
        } else if (!memcmp(t->handler, "soun", 4) && eend - b >= 28) {
            int version = be16(b + 8);
            e->channels = be16(b + 16);
            e->samplerate = be32(b + 24) >> 16;
            entryChildren(e, b + 28 + (version == 1 ? 16 : version == 2 ? 36 : 0), eend);
        }
        p += size;
    }
}

static void parse(Movie *m, const unsigned char *p, const unsigned char *end) {
    Track *t = m->ntracks ? &m->tracks[m->ntracks - 1] : NULL;
    while (end - p >= 8) {
        uint64_t size = be32(p);
        int header = 8;
        if (size == 1 && end - p >= 16) {
            size = be64(p + 8);
            header = 16;
        } else if (size == 0) {
            size = end - p;
        }
        if (size < (uint64_t) header || size > (uint64_t) (end - p))
            return;
        const unsigned char *b = p + header, *e = p + size;
        const char *type = (const char *) p + 4;
        int v1 = e - b > 0 && b[0] == 1;
        if (!memcmp(type, "moov", 4) || !memcmp(type, "mdia", 4) || !memcmp(type, "minf", 4)
                || !memcmp(type, "stbl", 4)) {
            parse(m, b, e);
        } else if (!memcmp(type, "trak", 4) && m->ntracks < 16) {
            t = &m->tracks[m->ntracks++];
            parse(m, b, e);
        } else if (e - b < 12) {
            /* too short for any table or header box */
        } else if (!memcmp(type, "mvhd", 4)) {
            m->timescale = be32(b + (v1 ? 20 : 12));
            m->duration = v1 ? (jlong) be64(b + 24) : be32(b + 16);
        } else if (t == NULL) {
            /* boxes below belong to a track */
        } else if (!memcmp(type, "tkhd", 4) && e - b >= 36) {
            t->flags = be32(b) & 0xffffff;
            t->trackid = be32(b + (v1 ? 20 : 12));
            t->duration = v1 ? (jlong) be64(b + 28) : be32(b + 20);
        } else if (!memcmp(type, "mdhd", 4)) {
            t->timescale = be32(b + (v1 ? 20 : 12));
        } else if (!memcmp(type, "hdlr", 4)) {
            memcpy(t->handler, b + 8, 4);
        } else if (!memcmp(type, "stsd", 4)) {
            stsd(t, b, e);
        } else if (!memcmp(type, "stts", 4)) {
            table(&t->stts, b + 8, e, 2 * be32(b + 4), 4, 0);
        } else if (!memcmp(type, "ctts", 4)) {
            table(&t->ctts, b + 8, e, 2 * be32(b + 4), 4, 0);
        } else if (!memcmp(type, "stss", 4)) {
            table(&t->stss, b + 8, e, be32(b + 4), 4, 0);
        } else if (!memcmp(type, "stsc", 4)) {
            table(&t->stsc, b + 8, e, 3 * be32(b + 4), 4, 0);
        } else if (!memcmp(type, "stsz", 4)) {
            table(&t->stsz, b + 12, e, be32(b + 8), be32(b + 4) ? 0 : 4, be32(b + 4));
        } else if (!memcmp(type, "stco", 4) || !memcmp(type, "co64", 4)) {
            table(&t->stco, b + 8, e, be32(b + 4), type[0] == 'c' ? 8 : 4, 0);
        }
        p = e;
    }
}

/* one entry per sample: file offset, decode time, composition offset, duration, sync flag */
static void expand(Track *t) {
    int n = t->count = t->stsz.n;
    t->offset = calloc(n + 1, sizeof(jlong));
    t->dts = calloc(n + 1, sizeof(jlong));
    t->cto = calloc(n + 1, sizeof(jlong));
    t->dur = calloc(n + 1, sizeof(jlong));
    t->sync = calloc(n + 1, 1);
    int s = 0;
    for (int i = 0; i + 2 < t->stsc.n && s < n; i += 3) {
        jlong last = i + 5 < t->stsc.n ? t->stsc.v[i + 3] : t->stco.n + 1;
        for (jlong chunk = t->stsc.v[i]; chunk < last && chunk <= t->stco.n; chunk++) {
            jlong offset = t->stco.v[chunk - 1];
            for (jlong k = 0; k < t->stsc.v[i + 1] && s < n; k++, s++) {
                t->offset[s] = offset;
                offset += t->stsz.v[s];
            }
        }
    }
    t->count = s;
    jlong time = 0;
    s = 0;
    for (int i = 0; i + 1 < t->stts.n; i += 2)
        for (jlong k = 0; k < t->stts.v[i] && s < n; k++, s++) {
            t->dts[s] = time;
            t->dur[s] = t->stts.v[i + 1];
            time += t->stts.v[i + 1];
        }
    s = 0;
    for (int i = 0; i + 1 < t->ctts.n; i += 2)
        for (jlong k = 0; k < t->ctts.v[i] && s < n; k++, s++)
            t->cto[s] = t->ctts.v[i + 1];
    for (s = 0; s < n; s++)
        t->sync[s] = t->stss.n == 0;
    for (int i = 0; i < t->stss.n; i++)
        if (t->stss.v[i] >= 1 && t->stss.v[i] <= n)
            t->sync[t->stss.v[i] - 1] = 1;
}

static void *pointer(JNIEnv *env, jobject handle) {
    return handle ? (void *) (intptr_t) (*env)->CallLongMethod(env, handle, longValue) : NULL;
}

static jobject boxLong(JNIEnv *env, jlong v) {
    return (*env)->CallStaticObjectMethod(env, longClass, longValueOf, v);
}

static jobject boxInt(JNIEnv *env, jint v) {
    return (*env)->CallStaticObjectMethod(env, integerClass, integerValueOf, v);
}

static jobject bytes(JNIEnv *env, const void *p, int n) {
    if (p == NULL)
        return NULL;
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, p);
    return a;
}

static jobject longs(JNIEnv *env, const Table *t) {
    jlongArray a = (*env)->NewLongArray(env, t->n);
    if (t->n)
        (*env)->SetLongArrayRegion(env, a, 0, t->n, t->v);
    return a;
}

static void put(JNIEnv *env, jobject map, const char *key, jobject value) {
    jstring k = (*env)->NewStringUTF(env, key);
    jobject old = (*env)->CallObjectMethod(env, map, treeMapPut, k, value);
    (*env)->DeleteLocalRef(env, k);
    if (value)
        (*env)->DeleteLocalRef(env, value);
    if (old)
        (*env)->DeleteLocalRef(env, old);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    longClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Long"));
    integerClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Integer"));
    treeMapClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/util/TreeMap"));
    listClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/util/ArrayList"));
    longValueOf = (*env)->GetStaticMethodID(env, longClass, "valueOf", "(J)Ljava/lang/Long;");
    longValue = (*env)->GetMethodID(env, longClass, "longValue", "()J");
    integerValueOf = (*env)->GetStaticMethodID(env, integerClass, "valueOf", "(I)Ljava/lang/Integer;");
    treeMapInit = (*env)->GetMethodID(env, treeMapClass, "<init>", "()V");
    treeMapPut = (*env)->GetMethodID(env, treeMapClass, "put",
            "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    listInit = (*env)->GetMethodID(env, listClass, "<init>", "()V");
    listAdd = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    return JNI_VERSION_1_6;
}

JNIEXPORT jobject JNICALL Java_com_dallania_media_format_mp4_Mp4Jni_OpenNative(JNIEnv *env, jobject self,
        jobject buffer) {
    const unsigned char *data = (*env)->GetDirectBufferAddress(env, buffer);
    jlong length = (*env)->GetDirectBufferCapacity(env, buffer);
    if (data == NULL || length < 8)
        return NULL;
    Movie *m = calloc(1, sizeof(Movie));
    m->data = malloc(length);
    memcpy(m->data, data, length);
    parse(m, m->data, m->data + length);
    for (int i = 0; i < m->ntracks; i++)
        expand(&m->tracks[i]);
    return boxLong(env, (jlong) (intptr_t) m);
}

static void freeTrack(Track *t) {
    Table *tables[] = {&t->stts, &t->ctts, &t->stss, &t->stsc, &t->stsz, &t->stco};
    for (int i = 0; i < 6; i++)
        free(tables[i]->v);
    free(t->offset);
    free(t->dts);
    free(t->cto);
    free(t->dur);
    free(t->sync);
}

JNIEXPORT void JNICALL Java_com_dallania_media_format_mp4_Mp4Jni_CloseNative(JNIEnv *env, jobject self,
        jobject handle) {
    Movie *m = pointer(env, handle);
    if (m == NULL)
        return;
    for (int i = 0; i < m->ntracks; i++)
        freeTrack(&m->tracks[i]);
    free(m->data);
    free(m);
}

JNIEXPORT jobject JNICALL Java_com_dallania_media_format_mp4_Mp4Jni_GetMoovNative(JNIEnv *env, jobject self,
        jobject handle) {
    Movie *m = pointer(env, handle);
    if (m == NULL)
        return NULL;
    jobject moov = (*env)->NewObject(env, treeMapClass, treeMapInit);
    jobject tracks = (*env)->NewObject(env, listClass, listInit);
    for (int i = 0; i < m->ntracks; i++) {
        Track *t = &m->tracks[i];
        jobject track = (*env)->NewObject(env, treeMapClass, treeMapInit);
        put(env, track, "duration", boxLong(env, t->duration));
        put(env, track, "timescale", boxLong(env, t->timescale));
        put(env, track, "flag", boxLong(env, t->flags));
        put(env, track, "trackid", boxLong(env, t->trackid));
        put(env, track, "handler", bytes(env, t->handler, 4));
        put(env, track, "stts", longs(env, &t->stts));
        put(env, track, "ctts", longs(env, &t->ctts));
        put(env, track, "stss", longs(env, &t->stss));
        put(env, track, "stsc", longs(env, &t->stsc));
        put(env, track, "stsz", longs(env, &t->stsz));
        put(env, track, "stco", longs(env, &t->stco));
        jobject entries = (*env)->NewObject(env, listClass, listInit);
        for (int j = 0; j < t->nentries; j++) {
            Entry *e = &t->entries[j];
            jobject entry = (*env)->NewObject(env, treeMapClass, treeMapInit);
            put(env, entry, "mediatype", bytes(env, e->type, 4));
            put(env, entry, "mediaconfigname", bytes(env, e->config ? e->configname : NULL, 4));
            put(env, entry, "mediaconfig", bytes(env, e->config, e->configlen));
            put(env, entry, "objectTypeIndication", boxInt(env, e->oti));
            put(env, entry, "channelcount", boxInt(env, e->channels));
            put(env, entry, "samplerate", boxLong(env, e->samplerate));
            put(env, entry, "width", boxInt(env, e->width));
            put(env, entry, "height", boxInt(env, e->height));
            (*env)->CallBooleanMethod(env, entries, listAdd, entry);
            (*env)->DeleteLocalRef(env, entry);
        }
        put(env, track, "stsd", entries);
        (*env)->CallBooleanMethod(env, tracks, listAdd, track);
        (*env)->DeleteLocalRef(env, track);
    }
    put(env, moov, "tracks", tracks);
    put(env, moov, "timescale", boxInt(env, m->timescale));
    put(env, moov, "duration", boxLong(env, m->duration));
    return moov;
}

JNIEXPORT jobject JNICALL Java_com_dallania_media_format_mp4_Mp4ExtractorJni_OpenExtractorNative(JNIEnv *env,
        jobject self, jobject source) {
    Movie *m = pointer(env, source);
    if (m == NULL)
        return NULL;
    Extractor *x = calloc(1, sizeof(Extractor));
    x->movie = m;
    memset(x->enabled, 1, sizeof(x->enabled));
    return boxLong(env, (jlong) (intptr_t) x);
}

JNIEXPORT void JNICALL Java_com_dallania_media_format_mp4_Mp4ExtractorJni_CloseExtractorNative(JNIEnv *env,
        jobject self, jobject handle) {
    free(pointer(env, handle));
}

JNIEXPORT void JNICALL Java_com_dallania_media_format_mp4_Mp4ExtractorJni_EnableTrackNative(JNIEnv *env,
        jobject self, jobject handle, jint track, jboolean enable) {
    Extractor *x = pointer(env, handle);
    if (x != NULL && track >= 0 && track < x->movie->ntracks)
        x->enabled[track] = enable;
}

/* preview is always false from the Java side and not used */
JNIEXPORT void JNICALL Java_com_dallania_media_format_mp4_Mp4ExtractorJni_SeekNative(JNIEnv *env,
        jobject self, jobject handle, jlong timeUs, jboolean preview) {
    Extractor *x = pointer(env, handle);
    if (x == NULL)
        return;
    x->seekPending = 1;
    x->seekUs = timeUs;
}

JNIEXPORT jobject JNICALL Java_com_dallania_media_format_mp4_Mp4ExtractorJni_NextNative(JNIEnv *env,
        jobject self, jobject handle, jboolean keySync) {
    Extractor *x = pointer(env, handle);
    if (x == NULL)
        return NULL;
    Movie *m = x->movie;
    if (x->seekPending) {
        x->seekPending = 0;
        for (int i = 0; i < m->ntracks; i++) {
            Track *t = &m->tracks[i];
            jlong target = x->seekUs * t->timescale / 1000000;
            int s = 0;
            while (s + 1 < t->count && t->dts[s + 1] <= target)
                s++;
            while (keySync && s > 0 && !t->sync[s])
                s--;
            x->pos[i] = s;
        }
    }
    int best = -1;
    for (int i = 0; i < m->ntracks; i++) {
        if (x->enabled[i] && x->pos[i] < m->tracks[i].count
                && (best < 0 || m->tracks[i].offset[x->pos[i]] < m->tracks[best].offset[x->pos[best]]))
            best = i;
    }
    if (best < 0)
        return NULL;
    Track *t = &m->tracks[best];
    int s = x->pos[best]++;
    jobject info = (*env)->NewObject(env, treeMapClass, treeMapInit);
    put(env, info, "stts", boxLong(env, t->dts[s]));
    put(env, info, "ctts", boxLong(env, t->cto[s]));
    put(env, info, "offset", boxLong(env, t->offset[s]));
    put(env, info, "size", boxLong(env, t->stsz.v[s]));
    put(env, info, "duration", boxLong(env, t->dur[s]));
    put(env, info, "seekable", boxInt(env, t->sync[s]));
    put(env, info, "index", boxInt(env, best));
    return info;
}

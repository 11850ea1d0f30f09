/*
 * Stand-in for the native library libvobilesync (not to be had): the JNI methods of
 * com.seltetec.vobilesyncapi.utilities.avprocessor.Adna and Idna, built by build/native.sh.
 *
 * Audio DNA here is the loudness envelope of 8 kHz 16-bit mono PCM: the summed magnitude of an
 * 80-sample (10 ms) frame at every 1 ms step, stored as "ADNA", a count and that many floats.
 * Tracks are kept in tables (one stable table, a ring of recycled ones). A sample matches a track
 * where the rise/fall pattern of its 10 ms frames agrees with the track's at some 1 ms offset at
 * least abs_thresh * 10 percent of the time (7 -> 70 %; unrelated audio agrees about half the
 * time); the offset is the sample's position in the track (skew, seconds).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

#define HOP 8      /* samples per envelope step: 1 ms */
#define FRAME 80   /* samples per frame: 10 ms */
#define STEP 10    /* envelope steps per frame */
#define RATE 8000.0

typedef struct { int id; int n; float *env; } Track;
typedef struct { Track *tracks; int count; } Table;

static Table *tables;   /* tables[0] is the stable table, the rest the recycled ring */
static int table_count; /* slots in use */
static int current;     /* recycled table that receives live tracks */

static float *envelope(const short *s, int samples, int *n) {
    *n = samples >= FRAME ? (samples - FRAME) / HOP + 1 : 0;
    float *e = malloc(sizeof(float) * (*n > 0 ? *n : 1));
    for (int k = 0; k < *n; k++) {
        double sum = 0;
        for (int i = 0; i < FRAME; i++) sum += fabs((double) s[k * HOP + i]);
        e[k] = (float) sum;
    }
    return e;
}

static float *read_dna(const char *path, int *n) {
    FILE *f = fopen(path, "rb");
    char magic[4];
    if (!f) return NULL;
    if (fread(magic, 1, 4, f) != 4 || memcmp(magic, "ADNA", 4) || fread(n, sizeof(int), 1, f) != 1 || *n < 0) { fclose(f); return NULL; }
    float *e = malloc(sizeof(float) * (*n > 0 ? *n : 1));
    if (fread(e, sizeof(float), *n, f) != (size_t) *n) { free(e); fclose(f); return NULL; }
    fclose(f);
    return e;
}

static int write_file(const char *path, const void *head, size_t hl, const void *body, size_t bl) {
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    int ok = fwrite(head, 1, hl, f) == hl && fwrite(body, 1, bl, f) == bl;
    return fclose(f) == 0 && ok ? 0 : -1;
}

static void ensure_tables(int count) {
    if (table_count >= count) return;
    tables = realloc(tables, sizeof(Table) * count);
    memset(tables + table_count, 0, sizeof(Table) * (count - table_count));
    table_count = count;
}

static void clear_table(Table *t) {
    for (int i = 0; i < t->count; i++) free(t->tracks[i].env);
    free(t->tracks);
    t->tracks = NULL;
    t->count = 0;
}

/* Agreement (0..1) of the sample's frame pattern with the track's at offset o (in steps). */
static double agreement(const float *s, int sn, const float *r, int o) {
    int frames = (sn - 1) / STEP, same = 0;
    for (int j = 0; j < frames; j++)
        same += (s[(j + 1) * STEP] > s[j * STEP]) == (r[o + (j + 1) * STEP] > r[o + j * STEP]);
    return frames > 0 ? (double) same / frames : 0;
}

JNIEXPORT jint JNICALL Java_com_seltetec_vobilesyncapi_utilities_avprocessor_Adna_dnagen
  (JNIEnv *env, jclass cls, jbyteArray pcm, jstring tmp, jstring dna, jstring wav) {
    jsize len = (*env)->GetArrayLength(env, pcm);
    jbyte *bytes = (*env)->GetByteArrayElements(env, pcm, NULL);
    const char *tmpPath = (*env)->GetStringUTFChars(env, tmp, NULL);
    const char *dnaPath = (*env)->GetStringUTFChars(env, dna, NULL);
    const char *wavPath = (*env)->GetStringUTFChars(env, wav, NULL);
    int n;
    float *e = envelope((const short *) bytes, len / 2, &n);
    char head[8];
    memcpy(head, "ADNA", 4);
    memcpy(head + 4, &n, 4);
    int rc = n > STEP ? 0 : -1;
    if (rc == 0) rc = write_file(tmpPath, head, 8, e, sizeof(float) * n);
    if (rc == 0) rc = rename(tmpPath, dnaPath);
    if (rc == 0) rc = write_file(wavPath, "", 0, bytes, len);
    free(e);
    (*env)->ReleaseStringUTFChars(env, tmp, tmpPath);
    (*env)->ReleaseStringUTFChars(env, dna, dnaPath);
    (*env)->ReleaseStringUTFChars(env, wav, wavPath);
    (*env)->ReleaseByteArrayElements(env, pcm, bytes, JNI_ABORT);
    return rc;
}

JNIEXPORT jdouble JNICALL Java_com_seltetec_vobilesyncapi_utilities_avprocessor_Adna_version
  (JNIEnv *env, jclass cls) {
    return 1.0 + (double) FRAME / 1000.0; /* 1.08: format 1, 80-sample frames */
}

JNIEXPORT void JNICALL Java_com_seltetec_vobilesyncapi_utilities_avprocessor_Adna_addTable
  (JNIEnv *env, jclass cls, jint state) {
    ensure_tables(state == 0 ? 1 : 2);
    if (state != 0) { current = current + 1 < table_count ? current + 1 : 1; clear_table(&tables[current]); }
}

JNIEXPORT void JNICALL Java_com_seltetec_vobilesyncapi_utilities_avprocessor_Adna_createRecycledTableList
  (JNIEnv *env, jclass cls, jint count) {
    ensure_tables(1 + (count > 0 ? count : 1));
    current = 1;
}

JNIEXPORT void JNICALL Java_com_seltetec_vobilesyncapi_utilities_avprocessor_Adna_recycleTable
  (JNIEnv *env, jclass cls) {
    /* the oldest recycled table is the one after the current one in the ring */
    if (table_count > 1) clear_table(&tables[current + 1 < table_count ? current + 1 : 1]);
}

JNIEXPORT void JNICALL Java_com_seltetec_vobilesyncapi_utilities_avprocessor_Adna_destroyTableList
  (JNIEnv *env, jclass cls) {
    for (int i = 0; i < table_count; i++) clear_table(&tables[i]);
    free(tables);
    tables = NULL;
    table_count = current = 0;
}

static jobject new_object(JNIEnv *env, const char *name) {
    jclass c = (*env)->FindClass(env, name);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

static void call(JNIEnv *env, jobject o, const char *method, const char *sig, double value) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), method, sig);
    if (sig[1] == 'I') (*env)->CallVoidMethod(env, o, m, (jint) value);
    else (*env)->CallVoidMethod(env, o, m, (jdouble) value);
}

JNIEXPORT jobject JNICALL Java_com_seltetec_vobilesyncapi_utilities_avprocessor_Adna_addTrack
  (JNIEnv *env, jclass cls, jstring dna, jint id, jboolean isFile, jint channels, jint state) {
    const char *path = (*env)->GetStringUTFChars(env, dna, NULL);
    int n;
    float *e = read_dna(path, &n);
    (*env)->ReleaseStringUTFChars(env, dna, path);
    jobject info = new_object(env, "com/seltetec/vobilesyncapi/utilities/avprocessor/ADD_TRACK_INFO");
    if (!e) return info;
    ensure_tables(state == 0 ? 1 : 2);
    if (state != 0 && current == 0) current = 1;
    Table *t = &tables[state == 0 ? 0 : current];
    t->tracks = realloc(t->tracks, sizeof(Track) * (t->count + 1));
    t->tracks[t->count++] = (Track) { id, n, e };
    double seconds = (n - 1) * HOP / RATE + FRAME / RATE;
    call(env, info, "setDnaStart", "(D)V", 0);
    call(env, info, "setDnaEnd", "(D)V", seconds);
    call(env, info, "setT0", "(I)V", ceil(seconds));
    return info;
}

JNIEXPORT void JNICALL Java_com_seltetec_vobilesyncapi_utilities_avprocessor_Adna_match
  (JNIEnv *env, jclass cls, jstring dna, jint abs, jint inc, jint rel, jint wea, jint end, jobject result) {
    const char *path = (*env)->GetStringUTFChars(env, dna, NULL);
    int sn;
    float *s = read_dna(path, &sn);
    (*env)->ReleaseStringUTFChars(env, dna, path);
    if (!s) return;
    double need = abs > 0 && abs < 10 ? abs / 10.0 : 0.7;
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, result), "add", "(Ljava/lang/Object;)Z");
    for (int ti = 0; ti < table_count; ti++)
        for (int k = 0; k < tables[ti].count; k++) {
            Track *tr = &tables[ti].tracks[k];
            int best = -1;
            double score = 0;
            for (int o = 0; o + sn <= tr->n; o++) {
                double a = agreement(s, sn, tr->env, o);
                if (a > score) { score = a; best = o; }
            }
            if (best < 0 || score < need) continue;
            jobject info = new_object(env, "com/seltetec/vobilesyncapi/utilities/avprocessor/MATCH_INFO");
            call(env, info, "setDnaID", "(I)V", tr->id);
            call(env, info, "setSkew", "(D)V", best * HOP / RATE);
            call(env, info, "setScore", "(D)V", score);
            (*env)->CallBooleanMethod(env, result, add, info);
        }
    free(s);
}

/* Image DNA: the picture (one byte a pixel, rows of `stride`) as 16 x 16 block means times gain. */
JNIEXPORT void JNICALL Java_com_seltetec_vobilesyncapi_utilities_avprocessor_Idna_dnagen
  (JNIEnv *env, jclass cls, jbyteArray pixels, jint width, jint height, jint stride, jfloat gain, jstring lut, jstring out, jstring name) {
    jbyte *p = (*env)->GetByteArrayElements(env, pixels, NULL);
    unsigned char cells[256];
    for (int by = 0; by < 16; by++)
        for (int bx = 0; bx < 16; bx++) {
            double sum = 0;
            int count = 0;
            for (int y = by * height / 16; y < (by + 1) * height / 16; y++)
                for (int x = bx * width / 16; x < (bx + 1) * width / 16; x++, count++) sum += (unsigned char) p[y * stride + x];
            double v = count ? sum / count * gain : 0;
            cells[by * 16 + bx] = (unsigned char) (v > 255 ? 255 : v);
        }
    (*env)->ReleaseByteArrayElements(env, pixels, p, JNI_ABORT);
    const char *outPath = (*env)->GetStringUTFChars(env, out, NULL);
    write_file(outPath, "IDNA", 4, cells, sizeof cells);
    (*env)->ReleaseStringUTFChars(env, out, outPath);
}

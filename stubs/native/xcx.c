/*
 * Plain stand-in for libtararixcx.so, the JNI library of the XML accelerator device behind the
 * 002 API (see README). Not the device: it tokenizes in software with the shared tokenizer
 * (tokenizer.c), keeps buffers, jobs and documents in one handle table (xcx.h) that
 * libtararixpath.so shares, and keeps loaded schemas in a list.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include "xcx.h"

typedef struct { unsigned char *mem; int size; int refs; } xbuf;
typedef struct { int *tok; int nbytes; int pos; } xjob;

#define MAXH 4096
static struct { int kind; void *p; } table[MAXH];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

int xcx_put(int kind, void *p)
{
    int i;
    pthread_mutex_lock(&lock);
    for (i = 1; i < MAXH && table[i].kind; i++);
    if (i < MAXH) { table[i].kind = kind; table[i].p = p; } else i = -1;
    pthread_mutex_unlock(&lock);
    return i;
}

void *xcx_get(int kind, jlong h)
{
    return h > 0 && h < MAXH && table[h].kind == kind ? table[h].p : NULL;
}

static void *take(int kind, jlong h)
{
    void *p;
    pthread_mutex_lock(&lock);
    p = xcx_get(kind, h);
    if (p) table[h].kind = 0;
    pthread_mutex_unlock(&lock);
    return p;
}

xcx_doc *xcx_tokenized(jlong h, int *err)
{
    xcx_doc *d = xcx_get(XCX_DOC, h);
    if (!d) { *err = 6; return NULL; }
    if (!d->tokenized) {
        if ((*err = tk_tokenize(d->bytes, d->len, TK_ENC_UNKNOWN, &d->tk))) { tk_free(&d->tk); return NULL; }
        d->tokenized = 1;
    }
    return d;
}

/* ---------- messages ---------- */

static const struct { int code; const char *msg; } messages[] = {
    { 1, "Agent unavailable" }, { 2, "Agent driver unavailable" }, { 3, "Job not found" },
    { 4, "Invalid agent handle" }, { 11, "No system resource" }, { 15, "I/O error" },
    { 62, "Token buffer overflow" }, { 63, "Get mapped buffer failed" },
    { 1006, "Internal tokenizer error" }, { 2990, "XPaths not initialized" },
    { 2991, "Group info uninitialized" }, { 2998, "Invalid XPath expression id" },
    { 3020, "XPath compile error: bad parse" }, { 3040, "XPath compile error: not an absolute path" },
    { 4001, "Cannot open file" }, { 4003, "File write error" },
    { 5001, "Schema loading error" }, { 5002, "Schema source open failed" },
    { 5003, "Schema syntax error" },
};

JNIEXPORT jstring JNICALL Java_com_allezo_xml_XMLErrorCode_jGetMessage(JNIEnv *env, jclass c, jint code)
{
    unsigned i;
    for (i = 0; i < sizeof messages / sizeof messages[0]; i++)
        if (messages[i].code == code) return (*env)->NewStringUTF(env, messages[i].msg);
    return (*env)->NewStringUTF(env, tk_message(code));
}

JNIEXPORT void JNICALL Java_com_allezo_xml_XMLFailover_jLogFailover(JNIEnv *env, jclass c, jint context, jint id)
{
    fprintf(stderr, "failover: context %d, agent %d\n", context, id);
}

JNIEXPORT jlong JNICALL Java_com_allezo_util_Time_getTime(JNIEnv *env, jclass c)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    /* microseconds in the high half, seconds in the low half, as Time.diffTime reads them */
    return (jlong)tv.tv_usec << 32 | ((jlong)tv.tv_sec & 0xffffffffL);
}

JNIEXPORT void JNICALL Java_com_allezo_util_Time_printTime(JNIEnv *env, jclass c, jint id)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    printf("%d: %ld.%06ld\n", id, (long)tv.tv_sec, (long)tv.tv_usec);
    fflush(stdout);
}

/* ---------- buffers ---------- */

static jobject pool_get(JNIEnv *env, jint size, jlongArray info, int both)
{
    xbuf *b = calloc(1, sizeof *b);
    jlong v[2] = { -1, 63 };
    int h = -1;
    if (b && size >= 0 && (b->mem = calloc(size ? size : 1, 1))) {
        b->size = size;
        b->refs = 1;
        h = xcx_put(XCX_BUFFER, b);
    }
    if (h > 0) { v[0] = h; v[1] = both ? h : 0; }
    else if (b) { free(b->mem); free(b); }
    (*env)->SetLongArrayRegion(env, info, 0, (*env)->GetArrayLength(env, info) < 2 ? 1 : 2, v);
    return h > 0 ? (*env)->NewDirectByteBuffer(env, b->mem, size) : NULL;
}

static void pool_release(jlong h)
{
    xbuf *b = take(XCX_BUFFER, h);
    if (b) { free(b->mem); free(b); }
}

JNIEXPORT jobject JNICALL Java_com_allezo_xml_XMLBufferPool_getBuffer(JNIEnv *env, jclass c, jint size, jlongArray info)
{ return pool_get(env, size, info, 0); }

JNIEXPORT void JNICALL Java_com_allezo_xml_XMLBufferPool_releaseBuffer(JNIEnv *env, jclass c, jlong h)
{ pool_release(h); }

JNIEXPORT jobject JNICALL Java_com_allezo_tokenizer_BufferPool_getMappedBuffer(JNIEnv *env, jclass c, jint size, jlongArray info)
{ return pool_get(env, size, info, 1); }

JNIEXPORT void JNICALL Java_com_allezo_tokenizer_BufferPool_releaseMappedBuffer(JNIEnv *env, jclass c, jobject buf, jlong h)
{ pool_release(h); }

JNIEXPORT jobject JNICALL Java_com_allezo_util_buffer_MappedBuffer_jGetBuffer(JNIEnv *env, jclass c, jint size, jlongArray ref)
{ return pool_get(env, size, ref, 0); }

JNIEXPORT void JNICALL Java_com_allezo_util_buffer_MappedBuffer_jReleaseBuffer(JNIEnv *env, jclass c, jlong h, jobject buf)
{ pool_release(h); }

JNIEXPORT void JNICALL Java_com_allezo_util_buffer_MappedBuffer_jIncrementRefCount(JNIEnv *env, jclass c, jlong h)
{ xbuf *b = xcx_get(XCX_BUFFER, h); if (b) b->refs++; }

JNIEXPORT void JNICALL Java_com_allezo_util_buffer_MappedBuffer_jDecrementRefCount(JNIEnv *env, jclass c, jlong h)
{ xbuf *b = xcx_get(XCX_BUFFER, h); if (b && b->refs > 0) b->refs--; }

JNIEXPORT jint JNICALL Java_com_allezo_util_buffer_MappedBuffer_jGetRefCount(JNIEnv *env, jclass c, jlong h)
{ xbuf *b = xcx_get(XCX_BUFFER, h); return b ? b->refs : 0; }

/* ---------- the streaming tokenizer ---------- */

JNIEXPORT jint JNICALL Java_com_allezo_xml_tokenizer_XMLTokenizer_checkAvailable(JNIEnv *env, jclass c)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_allezo_xml_tokenizer_XMLTokenizer_jGetCharset(JNIEnv *env, jobject self, jobject bb, jint len, jintArray ret)
{
    unsigned char *p = (*env)->GetDirectBufferAddress(env, bb);
    jint r[4] = { 0, 0, 0, 0 };
    if (!p) return 6;
    if ((r[0] = tk_detect_encoding(p, len, &r[1])) == TK_ENC_UNKNOWN) return 18;
    (*env)->SetIntArrayRegion(env, ret, 0, 4, r);
    return 0;
}

/* The XMLTokenException type of a syntax error the tokenizer describes. */
static int syntax_error_id(const char *msg)
{
    static const struct { const char *what; int id; } ids[] = {
        { "invalid XML character", 0x81 }, { "invalid element name", 0x83 },
        { "character reference", 0x84 }, { "'=' expected", 0x88 }, { "']]>'", 0x8C },
        { "'<' in an attribute value", 0x8D }, { "not at the start", 0x8E },
        { "no document element", 0x8F }, { "after the document element", 0x90 },
        { "not closed", 0x91 }, { "end tag", 0x92 }, { "invalid attribute name", 0x96 },
        { "unterminated", 0x9C }, { "whitespace required", 0x9E }, { "comment", 0x9F },
    };
    unsigned i;
    for (i = 0; i < sizeof ids / sizeof ids[0]; i++)
        if (strstr(msg, ids[i].what)) return ids[i].id;
    return 0xA1;
}

/*
 * Tokenizes len bytes of in (a copy; bom bytes of byte order mark first). With nout > 0 the
 * document is written over the out buffers as UTF-16LE. The char tokens after token 0 (id 0, which
 * peekTokenID takes as the end) go to tokbuf as far as they fit; the rest stays in a job for
 * jReadNextBlock.
 */
static jint run_job(JNIEnv *env, unsigned char *in, int len, int bom, int enc, jobject *out, int nout,
                    jobject tokbuf, int tokcap, jintArray info)
{
    tk_doc d;
    jint r[6] = { 0, 0, 0, 0, 0, 0 };
    int *tb = (*env)->GetDirectBufferAddress(env, tokbuf);
    int i, j, k = 0, total, n, err;
    if (bom < 0 || bom > len) bom = 0;
    if (!tb || tokcap < 8) return 62;
    if ((err = tk_tokenize(in + bom, len - bom, enc, &d))) {
        if (err == TK_CANNOT_TOKENIZE) { tb[0] = syntax_error_id(d.err_msg); tb[1] = 0x10000000 | d.err_line; }
        tk_free(&d);
        return err;
    }
    for (i = 0; i < nout && k < d.nchars; i++) {
        unsigned char *o = (*env)->GetDirectBufferAddress(env, out[i]);
        int cap = (int)(*env)->GetDirectBufferCapacity(env, out[i]) / 2;
        for (j = 0; o && j < cap && k < d.nchars; j++, k++) { o[2 * j] = d.chars[k] & 0xff; o[2 * j + 1] = d.chars[k] >> 8; }
    }
    if (nout && k < d.nchars) { tk_free(&d); return 62; }
    total = d.ntokens * 8 - 8;
    n = total < (tokcap & ~7) ? total : tokcap & ~7;
    memcpy(tb, d.char_tokens + 2, n);
    if (n < total) {
        xjob *jb = malloc(sizeof *jb);
        jb->tok = d.char_tokens;
        jb->nbytes = total + 8;
        jb->pos = n + 8;
        if ((r[0] = xcx_put(XCX_JOB, jb)) < 0) { free(jb); tk_free(&d); return 11; }
        d.char_tokens = NULL;
    }
    r[1] = n;
    r[2] = total - n;
    r[3] = d.nchars * 2;
    r[5] = d.stats[TK_STAT_HAS_CARRIAGERETURNS];
    (*env)->SetIntArrayRegion(env, info, 0, 6, r);
    tk_free(&d);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_tokenizer_Tokenizer_jTokenize(JNIEnv *env, jobject self,
    jobject in, jint inMap, jint inLimit, jint bom, jint rewrite, jobject next, jint nextMap, jint nextCap,
    jobject tok, jint tokMap, jint tokCap, jint enc, jintArray info)
{
    unsigned char *src = (*env)->GetDirectBufferAddress(env, in), *copy;
    jobject out[2] = { in, next };
    jint r;
    if (!src || !(copy = malloc(inLimit + 1))) return 6;
    memcpy(copy, src, inLimit);
    r = run_job(env, copy, inLimit, bom, enc, out, rewrite ? (next ? 2 : 1) : 0, tok, tokCap, info);
    free(copy);
    return r;
}

JNIEXPORT jint JNICALL Java_com_allezo_tokenizer_Tokenizer_jTokenizeV(JNIEnv *env, jobject self,
    jobjectArray bufs, jintArray maps, jint numIn, jint inCap, jint total, jint bom, jint rewrite,
    jobject tok, jint tokMap, jint tokCap, jint enc, jintArray info)
{
    jmethodID limit = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/nio/Buffer"), "limit", "()I");
    jobject out[256];
    unsigned char *copy = malloc(total + 1);
    int i, k = 0, nout = rewrite < 256 ? rewrite : 256;
    jint r;
    if (!copy) return 7;
    for (i = 0; i < numIn; i++) {
        jobject b = (*env)->GetObjectArrayElement(env, bufs, i);
        unsigned char *p = (*env)->GetDirectBufferAddress(env, b);
        int n = (*env)->CallIntMethod(env, b, limit);
        if (n > total - k) n = total - k;
        if (p && n > 0) memcpy(copy + k, p, n), k += n;
    }
    for (i = 0; i < nout; i++) out[i] = (*env)->GetObjectArrayElement(env, bufs, i);
    r = run_job(env, copy, k, bom, enc, out, nout, tok, tokCap, info);
    free(copy);
    return r;
}

JNIEXPORT jint JNICALL Java_com_allezo_tokenizer_Tokenizer_jReadNextBlock(JNIEnv *env, jobject self,
    jobject tok, jint map, jint cap, jint id, jintArray info)
{
    xjob *jb = xcx_get(XCX_JOB, id);
    int *tb = (*env)->GetDirectBufferAddress(env, tok);
    jint r[2];
    int n;
    if (!jb) return 3;
    if (!tb) return 6;
    n = jb->nbytes - jb->pos < (cap & ~7) ? jb->nbytes - jb->pos : cap & ~7;
    memcpy(tb, (char *)jb->tok + jb->pos, n);
    jb->pos += n;
    r[0] = n;
    r[1] = jb->nbytes - jb->pos;
    (*env)->SetIntArrayRegion(env, info, 1, 2, r);
    if (r[1] == 0 && take(XCX_JOB, id)) { free(jb->tok); free(jb); }
    return 0;
}

JNIEXPORT void JNICALL Java_com_allezo_tokenizer_Tokenizer_jAbort(JNIEnv *env, jobject self, jint id)
{
    xjob *jb = take(XCX_JOB, id);
    if (jb) { free(jb->tok); free(jb); }
}

/* Reads the file into inputBuf, asking the Tokenizer for more buffers (newInputBuffer) while
 * data remains; info[0] gets the bytes in the last buffer. */
JNIEXPORT jint JNICALL Java_com_allezo_tokenizer_Tokenizer_jReadFile(JNIEnv *env, jobject self,
    jstring name, jobject buf, jint cap, jintArray info)
{
    const char *fn = (*env)->GetStringUTFChars(env, name, NULL);
    FILE *f = fopen(fn, "rb");
    jmethodID more = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "newInputBuffer", "()Ljava/nio/ByteBuffer;");
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buf);
    int total = 0, fill = 0, c;
    (*env)->ReleaseStringUTFChars(env, name, fn);
    if (!f) return -1;
    while (p) {
        fill += (int)fread(p + fill, 1, cap - fill, f);
        if (fill < cap || (c = fgetc(f)) == EOF) break;
        ungetc(c, f);
        total += fill;
        fill = 0;
        buf = (*env)->CallObjectMethod(env, self, more);
        if ((*env)->ExceptionCheck(env) || !buf) break;
        p = (*env)->GetDirectBufferAddress(env, buf);
        cap = (int)(*env)->GetDirectBufferCapacity(env, buf);
    }
    c = ferror(f) || !p || (*env)->ExceptionCheck(env);
    fclose(f);
    if (c) return -1;
    (*env)->SetIntArrayRegion(env, info, 0, 1, &fill);
    return total + fill;
}

/* ---------- XMLDocument ---------- */

JNIEXPORT jlong JNICALL Java_com_allezo_xml_XMLDocument_jCreateDocumentHandle(JNIEnv *env, jobject self,
    jobjectArray bufs, jlongArray handles, jintArray offs, jintArray lens)
{
    jobject b = (*env)->GetObjectArrayElement(env, bufs, 0);
    unsigned char *p = b ? (*env)->GetDirectBufferAddress(env, b) : NULL;
    xcx_doc *d;
    jint off, len;
    int h;
    (*env)->GetIntArrayRegion(env, offs, 0, 1, &off);
    (*env)->GetIntArrayRegion(env, lens, 0, 1, &len);
    if (!p || len < 0 || !(d = calloc(1, sizeof *d))) return -1;
    if (!(d->bytes = malloc(len + 1)) || (h = xcx_put(XCX_DOC, d)) < 0) { free(d->bytes); free(d); return -1; }
    memcpy(d->bytes, p + off, len);
    d->len = len;
    return h;
}

JNIEXPORT void JNICALL Java_com_allezo_xml_XMLDocument_jDestroyDocumentHandle(JNIEnv *env, jobject self, jlong h)
{
    xcx_doc *d = take(XCX_DOC, h);
    if (!d) return;
    if (d->ext_free) d->ext_free(d->ext);
    if (d->tokenized) tk_free(&d->tk);
    free(d->bytes);
    free(d);
}

JNIEXPORT void JNICALL Java_com_allezo_xml_XMLDocument_jMergeInputBuffers(JNIEnv *env, jclass c,
    jobjectArray bufs, jintArray offs, jintArray lens, jint n, jobject target)
{
    unsigned char *t = (*env)->GetDirectBufferAddress(env, target);
    jint *o = (*env)->GetIntArrayElements(env, offs, NULL), *l = (*env)->GetIntArrayElements(env, lens, NULL);
    int i, k = 0;
    for (i = 0; t && i < n; i++) {
        unsigned char *p = (*env)->GetDirectBufferAddress(env, (*env)->GetObjectArrayElement(env, bufs, i));
        if (p) memcpy(t + k, p + o[i], l[i]);
        k += l[i];
    }
    (*env)->ReleaseIntArrayElements(env, offs, o, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, lens, l, JNI_ABORT);
}

/* The tokens of the document (offsets in document bytes), tokenizing it on first use. */
JNIEXPORT jobject JNICALL Java_com_allezo_xml_XMLDocument_jGetNextTokenBuffer(JNIEnv *env, jobject self,
    jlong h, jintArray length, jboolean rewind)
{
    int err;
    xcx_doc *d = xcx_tokenized(h, &err);
    jint n;
    if (!d) return NULL;
    n = d->tk.ntokens * 8;
    (*env)->SetIntArrayRegion(env, length, 0, 1, &n);
    return (*env)->NewDirectByteBuffer(env, d->tk.byte_tokens, n);
}

/* Decodes len bytes at start + off of a document buffer into arr; returns the chars written. */
JNIEXPORT jint JNICALL Java_com_allezo_xml_XMLDocument_jBufferGetCharArray(JNIEnv *env, jobject self,
    jobject buf, jint start, jcharArray arr, jint off, jint len, jboolean keep)
{
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buf), *e;
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    int bom, enc, n = 0;
    jchar *out;
    if (!p || start + off < 0 || len < 0 || start + off + len > cap) return 0;
    enc = tk_detect_encoding(p + start, (int)(cap - start), &bom);
    out = (*env)->GetCharArrayElements(env, arr, NULL);
    e = p + start + off + len;
    for (p += start + off; p < e; ) {
        unsigned b = *p, v, k, need = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : 1;
        if (enc == TK_ENC_UTF16LE || enc == TK_ENC_UTF16BE) {
            if (p + 1 >= e) break;
            out[n++] = enc == TK_ENC_UTF16LE ? p[0] | p[1] << 8 : p[0] << 8 | p[1];
            p += 2;
            continue;
        }
        if (b < 0x80 || enc != TK_ENC_UTF8) { out[n++] = b; p++; continue; }
        for (v = b & (0x3F >> need), k = 1; k <= need && p + k < e && (p[k] & 0xC0) == 0x80; k++)
            v = v << 6 | (p[k] & 0x3F);
        if (k <= need || b < 0xC2) { out[n++] = keep ? b : 0xFFFD; p++; continue; }
        if (v >= 0x10000) { v -= 0x10000; out[n++] = 0xD800 | v >> 10; v = 0xDC00 | (v & 0x3FF); }
        out[n++] = v;
        p += need + 1;
    }
    (*env)->ReleaseCharArrayElements(env, arr, out, 0);
    return n;
}

JNIEXPORT jbyteArray JNICALL Java_com_allezo_xml_XMLDocument_jGetFragmentByteArray(JNIEnv *env, jclass c, jlong h, jint index)
{
    xcx_doc *d = xcx_get(XCX_DOC, h);
    jbyteArray a;
    if (!d || index != 0) return NULL;
    a = (*env)->NewByteArray(env, d->len);
    (*env)->SetByteArrayRegion(env, a, 0, d->len, (jbyte *)d->bytes);
    return a;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_tokenizer_XMLTokens_jGetNumTokens(JNIEnv *env, jclass c, jlong h)
{
    int err;
    xcx_doc *d = xcx_tokenized(h, &err);
    return d ? d->tk.ntokens : 0;
}

/* ---------- schemas: kept by id when they are well-formed ---------- */

#define MAXS 64
static char *schemas[MAXS];

static void unload_schema(const char *id)
{
    int i;
    for (i = 0; i < MAXS; i++)
        if (schemas[i] && strcmp(schemas[i], id) == 0) { free(schemas[i]); schemas[i] = NULL; }
}

static jint add_schema(const unsigned char *b, int n, const char *id)
{
    tk_doc d;
    int i, err = tk_tokenize(b, n, TK_ENC_UNKNOWN, &d);
    tk_free(&d);
    if (err) return 5003;
    unload_schema(id);
    for (i = 0; i < MAXS && schemas[i]; i++);
    if (i == MAXS) return 5001;
    schemas[i] = strdup(id);
    return 0;
}

static jint add_schema_j(JNIEnv *env, const unsigned char *b, int n, jstring id)
{
    const char *s = (*env)->GetStringUTFChars(env, id, NULL);
    jint r = add_schema(b, n, s);
    (*env)->ReleaseStringUTFChars(env, id, s);
    return r;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_schema_SchemaLoader_jLoadSchema__Ljava_lang_String_2(JNIEnv *env, jclass c, jstring url)
{
    const char *u = (*env)->GetStringUTFChars(env, url, NULL), *path = u;
    FILE *f;
    unsigned char *b = NULL;
    long n = 0;
    jint r = 5002;
    if (strncmp(path, "file://", 7) == 0) path += 7;
    else if (strncmp(path, "file:", 5) == 0) path += 5;
    if ((f = fopen(path, "rb"))) {
        fseek(f, 0, SEEK_END);
        n = ftell(f);
        rewind(f);
        if (n >= 0 && (b = malloc(n + 1)) && fread(b, 1, n, f) == (size_t)n) r = add_schema(b, (int)n, u);
        free(b);
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, url, u);
    return r;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_schema_SchemaLoader_jLoadSchema___3BILjava_lang_String_2(JNIEnv *env, jclass c,
    jbyteArray bytes, jint len, jstring id)
{
    jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
    jint r = add_schema_j(env, (unsigned char *)b, len, id);
    (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    return r;
}

/* Chunks 0..lastIndex of equal size, the last holding last bytes (0: it is full too). */
JNIEXPORT jint JNICALL Java_com_allezo_xml_schema_SchemaLoader_jLoadSchema___3Ljava_lang_Object_2IILjava_lang_String_2(JNIEnv *env, jclass c,
    jobjectArray chunks, jint lastIndex, jint last, jstring id)
{
    int i, n = lastIndex + 1,
        chunk = n ? (*env)->GetArrayLength(env, (*env)->GetObjectArrayElement(env, chunks, 0)) : 0,
        total = n * chunk - (n && last ? chunk - last : 0);
    unsigned char *b = malloc(total + 1);
    jint r;
    if (!b) return 7;
    for (i = 0; i < n; i++)
        (*env)->GetByteArrayRegion(env, (*env)->GetObjectArrayElement(env, chunks, i), 0,
                                   i == n - 1 && last ? last : chunk, (jbyte *)b + i * chunk);
    r = add_schema_j(env, b, total, id);
    free(b);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_com_allezo_xml_schema_SchemaLoader_jListSchemas(JNIEnv *env, jclass c)
{
    int i, n = 0;
    jobjectArray a;
    for (i = 0; i < MAXS; i++) n += schemas[i] != NULL;
    a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0, n = 0; i < MAXS; i++)
        if (schemas[i]) (*env)->SetObjectArrayElement(env, a, n++, (*env)->NewStringUTF(env, schemas[i]));
    return a;
}

JNIEXPORT void JNICALL Java_com_allezo_xml_schema_SchemaLoader_jUnloadSchema(JNIEnv *env, jclass c, jstring id)
{
    const char *s = (*env)->GetStringUTFChars(env, id, NULL);
    unload_schema(s);
    (*env)->ReleaseStringUTFChars(env, id, s);
}

JNIEXPORT void JNICALL Java_com_allezo_xml_schema_SchemaLoader_jUnloadAllSchemas(JNIEnv *env, jclass c)
{
    int i;
    for (i = 0; i < MAXS; i++) { free(schemas[i]); schemas[i] = NULL; }
}

JNIEXPORT void JNICALL Java_com_allezo_xml_schema_SchemaLoader_jSetSchemaResolver(JNIEnv *env, jclass c)
{
}

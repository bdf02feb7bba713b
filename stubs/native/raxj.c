/*
 * Plain stand-in for the XML accelerator device's JNI library libtarariraxj.so (see README):
 * buffer pool, documents, tokenizing (by tokenizer.c, in software), token lists, substrings and
 * error messages for com.allezo.xml.rax. Handles are table indexes. Not the device.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include "raxj.h"

/* ---------- handle tables: index + 1 is the handle, 0 is none ---------- */

typedef struct {
    void **slot;
    int size;
} table;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static table buffers, docs;

static jlong table_add(table *t, void *p)
{
    int i;
    pthread_mutex_lock(&lock);
    for (i = 0; i < t->size && t->slot[i]; i++);
    if (i == t->size) {
        void **s = realloc(t->slot, sizeof(void *) * (t->size * 2 + 16));
        if (!s) { pthread_mutex_unlock(&lock); return 0; }
        memset(s + t->size, 0, sizeof(void *) * (t->size + 16));
        t->slot = s;
        t->size = t->size * 2 + 16;
    }
    t->slot[i] = p;
    pthread_mutex_unlock(&lock);
    return i + 1;
}

static void *table_get(table *t, jlong h, int remove)
{
    void *p = NULL;
    pthread_mutex_lock(&lock);
    if (h > 0 && h <= t->size) {
        p = t->slot[h - 1];
        if (remove) t->slot[h - 1] = NULL;
    }
    pthread_mutex_unlock(&lock);
    return p;
}

raxj_doc *raxj_doc_get(jlong handle)
{
    return table_get(&docs, handle, 0);
}

/* ---------- error messages ---------- */

static const struct { int code; const char *text; } messages[] = {
    { 0, "Action successful" },
    { 1, "An agent is not available" },
    { 2, "The agent is not available to the requestor. Agents may be dedicated to a certain requestor" },
    { 3, "The requested job is not found in the current session" },
    { 4, "An invalid or inactive Agent Handle was passed" },
    { 5, "Unsupported encoding" },
    { 6, "Invalid parameter" },
    { 7, "Internal error. Try Again. If problem persists, an internal error may have occurred" },
    { 8, "Internal agent error" },
    { 9, "Invalid char" },
    { 10, "Internal software error" },
    { 11, "The server resources (attached, unused) is insufficient for the requested action" },
    { 12, "Internal driver error" },
    { 13, "Attempt to load unchecked buffer" },
    { 14, "Buffer pool uninitialized" },
    { 15, "I/O error" },
    { 16, "Decoder failure" },
    { 17, "Unmappable char" },
    { 18, "Unknown encoding" },
    { 19, "File too small" },
    { 20, "Out of agent memory" },
    { 21, "Check sum error" },
    { 30, "Initialize error" },
    { 40, "Map buffer error" },
    { 41, "Unmap buffer error" },
    { 50, "Job queue create error" },
    { 51, "Unable to create CPP conn" },
    { 52, "Submit job failure" },
    { 53, "Read job failure" },
    { 54, "Bad job status" },
    { 55, "Retrieve job failure" },
    { 56, "Agent error bit set" },
    { 57, "Create chain link error" },
    { 58, "Build chain link error" },
    { 59, "Job id mismatch" },
    { 60, "Unexpected token overflow" },
    { 61, "Input lost token overflow" },
    { 62, "Token buffer overflow" },
    { 63, "Get mapped buffer failed" },
    { 64, "Free buffer error" },
    { 65, "Invalid buffer" },
    { 70, "System stats unavailable" },
    { 100, "Max threads reached" },
    { 101, "Max thread concurrent job" },
    { 1001, "Cannot process file attempting to tokenize non-well formed XML document" },
    { 1002, "Results of the prior Tokenize Job has not been Read" },
    { 1003, "Fragment order should increase otherwise, these token offset values may be incorrect" },
    { 1004, "Multiple requests issued for the same dataset (X). Only single type of output is permitted" },
    { 1005, "Out of system resources. Try again" },
    { 1006, "Internal tokenizer error" },
    { 1007, "Exceeding Maximum Resource Limit" },
    { 1008, "Invalid xml document" },
    { 1009, "Unsupported feature" },
    { 1010, "Validation not enabled" },
    { 2001, "Out of system resources. Try again" },
    { 2002, "XPath get doc stats failed" },
    { 2003, "XML exceeds the maximum depth level supported by Agent in XPath computation" },
    { 2031, "XPath undeclared prefix" },
    { 2032, "Prefix not found" },
    { 2033, "Namespace not found" },
    { 2034, "Transform already initialized" },
    { 2035, "Transform uninitialized" },
    { 2036, "Max transform exceeded" },
    { 2037, "Element already modified" },
    { 2038, "Node not element" },
    { 2040, "Cant print modified element" },
    { 2050, "XPaths empty result set" },
    { 2990, "XPaths not initialized" },
    { 2991, "Group info uninitialized" },
    { 2992, "Mixed mode XPath load" },
    { 2998, "Invalid expression identifier" },
    { 2999, "XPaths have not been loaded (processed) since last XPathClear()" },
    { 3001, "Compile error" },
    { 3010, "Invalid number of expression to group together" },
    { 3011, "Compile bad num expressions" },
    { 3012, "Compile null input buffer" },
    { 3013, "Compile invalid buffer size" },
    { 3020, "Compile bad parse" },
    { 3030, "Compile mem alloc error" },
    { 3040, "Compile not absolute path" },
    { 3041, "Compile too many steps" },
    { 3042, "Compile bad node index" },
    { 3050, "Compile colon missing" },
    { 3051, "Compile bad table type" },
    { 3052, "Compile unmatched char" },
    { 3990, "Mixed mode XPath compile" },
    { 4000, "Compile reserved" },
    { 4001, "Cannot open file" },
    { 4002, "No data" },
    { 4003, "File write error" },
    { 4004, "File read error" },
    { 4005, "Incompatible data format" },
    { 5001, "Schema loading error" },
    { 5002, "Schema source open failed" },
    { 5003, "Schema syntax error" },
    { 5004, "Invalid schema" },
    { 5005, "Schema not loaded" },
    { 5006, "Validation processing error" },
    { 5007, "Validator uninitialized" },
    { 5008, "Schema already loaded" },
};

static __thread int detail_code = -1;
static __thread char detail[400];

void raxj_set_error_detail(int code, const char *text)
{
    detail_code = code;
    snprintf(detail, sizeof detail, "%s", text);
}

JNIEXPORT jstring JNICALL Java_com_allezo_xml_rax_RaxErrorCode_getMessage(JNIEnv *env, jclass cls, jint code)
{
    char msg[600];
    const char *text = "Unknown error";
    size_t i;
    (void)cls;
    for (i = 0; i < sizeof messages / sizeof messages[0]; i++)
        if (messages[i].code == code) text = messages[i].text;
    if (code == detail_code) {
        snprintf(msg, sizeof msg, "%s (error %d): %s", text, (int)code, detail);
        detail_code = -1;
    } else {
        snprintf(msg, sizeof msg, "%s (error %d)", text, (int)code);
    }
    return (*env)->NewStringUTF(env, msg);
}

/* ---------- buffer pool ---------- */

typedef struct { void *data; jlong capacity; } buffer;

JNIEXPORT jobject JNICALL Java_com_allezo_xml_rax_RaxBufferPool_jGetBuffer(JNIEnv *env, jclass cls, jint capacity, jlongArray result)
{
    buffer *b = malloc(sizeof *b);
    jlong r[2] = { 0, 7 };   /* OUT_OF_MEMORY */
    jobject bb = NULL;
    (void)cls;
    if (b && capacity >= 0 && (b->data = malloc(capacity > 0 ? capacity : 1))) {
        b->capacity = capacity;
        r[0] = table_add(&buffers, b);
        bb = r[0] ? (*env)->NewDirectByteBuffer(env, b->data, capacity) : NULL;
        if (bb) r[1] = 0;
        else { table_get(&buffers, r[0], 1); free(b->data); free(b); }
    } else {
        if (capacity < 0) r[1] = 6;   /* INVALID_PARAMETER */
        free(b);
    }
    (*env)->SetLongArrayRegion(env, result, 0, 2, r);
    return bb;
}

JNIEXPORT jobject JNICALL Java_com_allezo_xml_rax_RaxBufferPool_jGetBufferForHandle(JNIEnv *env, jclass cls, jlong handle)
{
    buffer *b = table_get(&buffers, handle, 0);
    (void)cls;
    return b ? (*env)->NewDirectByteBuffer(env, b->data, b->capacity) : NULL;
}

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_RaxBufferPool_jReleaseBuffer(JNIEnv *env, jclass cls, jlong handle)
{
    buffer *b = table_get(&buffers, handle, 1);
    (void)env; (void)cls;
    if (b) { free(b->data); free(b); }
}

/* ---------- documents ---------- */

JNIEXPORT jlong JNICALL Java_com_allezo_xml_rax_RaxDocument_jCreateDocumentHandle(JNIEnv *env, jobject obj, jobject bb, jlong bufferHandle, jint offset, jint length)
{
    unsigned char *data = (*env)->GetDirectBufferAddress(env, bb);
    raxj_doc *d;
    jlong h;
    (void)obj; (void)bufferHandle;
    if (!data || offset < 0 || length < 0 || offset + length > (*env)->GetDirectBufferCapacity(env, bb)) return 0;
    d = calloc(1, sizeof *d);
    if (!d || !(d->in = malloc(length > 0 ? length : 1))) { free(d); return 0; }
    memcpy(d->in, data + offset, length);
    d->len = length;
    h = table_add(&docs, d);
    if (!h) { free(d->in); free(d); }
    return h;
}

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_RaxDocument_jDestroyDocumentHandle(JNIEnv *env, jobject obj, jlong handle)
{
    raxj_doc *d = table_get(&docs, handle, 1);
    (void)env; (void)obj;
    if (!d) return;
    if (d->ext_free) d->ext_free(d->ext);
    tk_free(&d->tk);
    free(d->in);
    free(d);
}

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_RaxDocument_jMergeInputBuffers(JNIEnv *env, jclass cls, jobjectArray buffers_, jintArray offsets, jintArray lengths, jint count, jobject target)
{
    unsigned char *to = (*env)->GetDirectBufferAddress(env, target);
    jlong room = (*env)->GetDirectBufferCapacity(env, target);
    int i;
    (void)cls;
    for (i = 0; i < count && to; i++) {
        jobject bb = (*env)->GetObjectArrayElement(env, buffers_, i);
        unsigned char *from = (*env)->GetDirectBufferAddress(env, bb);
        jint off, len;
        (*env)->GetIntArrayRegion(env, offsets, i, 1, &off);
        (*env)->GetIntArrayRegion(env, lengths, i, 1, &len);
        if (from && len <= room) {
            memcpy(to, from + off, len);
            to += len;
            room -= len;
        }
        (*env)->DeleteLocalRef(env, bb);
    }
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_RaxDocument_jTokenize(JNIEnv *env, jclass cls, jlong handle, jboolean hasCrLf, jboolean hasStatistics, jintArray statistics, jbyteArray hash)
{
    raxj_doc *d = raxj_doc_get(handle);
    (void)cls; (void)hasCrLf;
    if (!d) return 6;   /* INVALID_PARAMETER */
    if (!d->tokenized) {
        int r = tk_tokenize(d->in, d->len, TK_ENC_UNKNOWN, &d->tk);
        if (r) {
            raxj_set_error_detail(r, d->tk.err_msg);
            tk_free(&d->tk);
            return r;
        }
        d->tokenized = 1;
    }
    if (hasStatistics && statistics) (*env)->SetIntArrayRegion(env, statistics, 0, TK_STAT_SIZE, d->tk.stats);
    if (hash) (*env)->SetByteArrayRegion(env, hash, 0, TK_HASH_SIZE, (const jbyte *)d->tk.hash);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_RaxDocument_jValidateDocument(JNIEnv *env, jclass cls, jlong handle)
{
    raxj_doc *d = raxj_doc_get(handle);
    (void)env; (void)cls;
    return d && d->tokenized ? 0 : 13;   /* DOCUMENT_NOT_TOKENIZED */
}

static jintArray int_array(JNIEnv *env, const int *v, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    if (a) (*env)->SetIntArrayRegion(env, a, 0, n, (const jint *)v);
    return a;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_RaxDocument_jGetCharBuffers(JNIEnv *env, jclass cls, jlong handle, jboolean isAsciiData, jobjectArray charBuffer, jobjectArray charTokens, jbooleanArray isAllAscii)
{
    raxj_doc *d = raxj_doc_get(handle);
    jcharArray chars;
    jboolean ascii;
    (void)cls; (void)isAsciiData;
    if (!d || !d->tokenized) return -1;
    chars = (*env)->NewCharArray(env, d->tk.nchars);
    if (!chars) return -1;
    (*env)->SetCharArrayRegion(env, chars, 0, d->tk.nchars, d->tk.chars);
    (*env)->SetObjectArrayElement(env, charBuffer, 0, chars);
    (*env)->SetObjectArrayElement(env, charTokens, 0, int_array(env, d->tk.char_tokens, d->tk.ntokens * 2));
    ascii = d->tk.all_ascii ? JNI_TRUE : JNI_FALSE;
    (*env)->SetBooleanArrayRegion(env, isAllAscii, 0, 1, &ascii);
    return d->tk.nchars;
}

JNIEXPORT jintArray JNICALL Java_com_allezo_xml_rax_RaxDocument_jGetByteTokenBuffer(JNIEnv *env, jobject obj, jlong handle)
{
    raxj_doc *d = raxj_doc_get(handle);
    (void)obj;
    return d && d->tokenized ? int_array(env, d->tk.utf8_tokens, d->tk.ntokens * 2) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_allezo_xml_rax_RaxDocument_jGetByteDocumentBuffer(JNIEnv *env, jobject obj, jlong handle)
{
    raxj_doc *d = raxj_doc_get(handle);
    jbyteArray a;
    (void)obj;
    if (!d || !d->tokenized || !(a = (*env)->NewByteArray(env, d->tk.nutf8))) return NULL;
    (*env)->SetByteArrayRegion(env, a, 0, d->tk.nutf8, (const jbyte *)d->tk.utf8);
    return a;
}

/* the last char whose UTF-8 offset is at most off */
static int char_at_utf8(const tk_doc *t, int off)
{
    int lo = 0, hi = t->nchars;
    while (lo < hi) {
        int mid = (lo + hi + 1) / 2;
        if (t->char_to_utf8[mid] <= off) lo = mid; else hi = mid - 1;
    }
    return lo;
}

JNIEXPORT jstring JNICALL Java_com_allezo_xml_rax_token_ByteTokenList_jGetDocumentSubstring(JNIEnv *env, jobject obj, jlong handle, jint offset, jint length, jboolean normalize)
{
    raxj_doc *d = raxj_doc_get(handle);
    int b, e, n;
    jstring s;
    unsigned short *copy;
    (void)obj;
    if (!d || !d->tokenized || length < 0 || offset + length > d->tk.nutf8) return NULL;
    b = char_at_utf8(&d->tk, offset);
    e = char_at_utf8(&d->tk, offset + length);
    n = e - b;
    if (!normalize) return (*env)->NewString(env, d->tk.chars + b, n);
    copy = malloc(sizeof(unsigned short) * (n + 1));
    if (!copy) return NULL;
    memcpy(copy, d->tk.chars + b, sizeof(unsigned short) * n);
    s = (*env)->NewString(env, copy, tk_normalize_line_breaks(copy, n));
    free(copy);
    return s;
}

/*
 * Plain stand-in of the XML accelerator's fast XPath and XmlUpdate, part of the stand-in
 * libtarariraxj.so (see README). It is not an XPath engine: it compiles the absolute child paths
 * the project's callers use (/a/p:b, a star, [local-name()='x'], names compared by prefix as written)
 * into tables by group, keeps what XPathLoader loads, and evaluates them over a document's tokens.
 * XmlUpdate edits are kept per document and applied when the document bytes are asked for. The
 * parsing, the evaluation and the writing of the edits are paths.c's, shared with libtararixpath.so.
 * Expression indexes are 1-based; node sets hold buffer indexes (2 ints a token).
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "raxj.h"
#include "paths.h"

/* RaxErrorCode values */
#define INVALID_PARAMETER 6
#define NO_SYSTEM_RESOURCE 11
#define TRANSFORM_ALREADY_INITIALIZED 2034
#define TRANSFORM_UNINITIALIZED 2035
#define MAX_TRANSFORM_EXCEEDED 2036
#define ELEMENT_ALREADY_MODIFIED 2037
#define NODE_NOT_ELEMENT 2038
#define CANT_PRINT_MODIFIED_ELEMENT 2040
#define XPATHS_NOT_INITIALIZED 2990
#define GROUP_INFO_UNINITIALIZED 2991
#define XPATH_INVALID_EXPR_ID 2998
#define XPATHS_NOT_PROCESSED 2999
#define COMPILE_BAD_PARSE 3020
#define COMPILE_NOT_ABSOLUTE_PATH 3040
#define COMPILE_TOO_MANY_STEPS 3041
#define CANNOT_OPEN_FILE 4001
#define NO_DATA 4002
#define FILE_WRITE_ERROR 4003
#define INCOMPATIBLE_DATA_FORMAT 4005

#define FX_GROUPS 32
#define NO_GROUP -1
#define FILE_MAGIC "RAXXPATH 1"

/* the tokens of the document behind a handle, from the handle table of raxj.c */
static tk_doc *rax_tk_doc(jlong handle)
{
    raxj_doc *d = raxj_doc_get(handle);
    return d && d->tokenized ? &d->tk : NULL;
}

/* its tokens over its UTF-8 bytes, for paths.c */
static paths_doc view(tk_doc *d)
{
    paths_doc v = { d->utf8_tokens, d->ntokens, d->utf8, d->nutf8 };
    return v;
}

/* ------------------------------------------------------------------ tokens */

#define TID(d, i) TK_ID((d)->utf8_tokens[2 * (i)])
#define TLEN(d, i) TK_LEN((d)->utf8_tokens[2 * (i)])
#define TOFF(d, i) ((d)->utf8_tokens[2 * (i) + 1])

static int tok_is(tk_doc *d, int i, const char *s)
{
    size_t n = s ? strlen(s) : 0;
    return (size_t)TLEN(d, i) == n && !memcmp(d->utf8 + TOFF(d, i), s, n);
}

static int is_start(tk_doc *d, int i)
{
    return TID(d, i) == 1 || (TID(d, i) == 2 && (i == 0 || TID(d, i - 1) != 1));
}

static int is_text(int id)
{
    return id == 15 || id == 17 || id == 79 || id == 80 || id == 81;
}

/* the prefix token of an element or attribute start, or -1; its local-name token */
static int prefix_tok(tk_doc *d, int i) { return TID(d, i) == 1 || TID(d, i) == 4 ? i : -1; }
static int local_tok(tk_doc *d, int i) { return TID(d, i) == 1 || TID(d, i) == 4 ? i + 1 : i; }

/* Fills stack with the start tokens of the elements open at token t (t's own element included
 * when t is an element start or inside its start tag); returns their number. */
static int open_elements(tk_doc *d, int t, int *stack, int max)
{
    int i, n = 0;
    for (i = 0; i <= t && i < d->ntokens; i++) {
        int id = TID(d, i);
        if (is_start(d, i) && n < max)
            stack[n++] = i;
        else if ((id == 13 || id == 14) && i < t && n > 0)
            n--;
    }
    return n;
}

static jstring tok_string(JNIEnv *env, tk_doc *d, int i)
{
    return (*env)->NewString(env, d->chars + d->char_tokens[2 * i + 1], TK_LEN(d->char_tokens[2 * i]));
}

/* The URI bound to prefix ("" or NULL for the default namespace) in scope at token t, or NULL.
 * With uri given, finds the prefix bound to it instead. */
static jstring ns_lookup(JNIEnv *env, tk_doc *d, int t, const char *prefix, const char *uri)
{
    int stack[256], n = open_elements(d, t, stack, 256);
    if (prefix && !strcmp(prefix, "xml"))
        return (*env)->NewStringUTF(env, "http://www.w3.org/XML/1998/namespace");
    while (n-- > 0) {
        int i;
        for (i = stack[n]; i < d->ntokens && TID(d, i) != 3 && TID(d, i) != 13; i++) {
            int id = TID(d, i), match;
            if (id != 9 && id != 10)
                continue;
            if (uri)
                match = tok_is(d, i + 1, uri);
            else
                match = id == 9 ? prefix && tok_is(d, i, prefix) : !prefix || !*prefix;
            if (match)
                return uri ? (id == 9 ? tok_string(env, d, i) : (*env)->NewStringUTF(env, ""))
                           : tok_string(env, d, i + 1);
        }
    }
    return NULL;
}

/* ------------------------------------------------------------- compiling */

typedef struct { int gid, n; paths_expr *exprs; } fx_group;
typedef struct { int n; fx_group g[FX_GROUPS]; } fx_set;

static fx_set compiled, loaded;

static void free_group(fx_group *g)
{
    int i;
    for (i = 0; i < g->n; i++)
        paths_free(&g->exprs[i]);
    free(g->exprs);
    g->exprs = NULL;
    g->n = 0;
}

static fx_group *find_group(fx_set *set, int gid)
{
    int i;
    for (i = 0; i < set->n; i++)
        if (set->g[i].gid == gid)
            return &set->g[i];
    return NULL;
}

static void remove_group(fx_set *set, fx_group *g)
{
    free_group(g);
    *g = set->g[--set->n];
}

static void clear_set(fx_set *set)
{
    while (set->n > 0)
        remove_group(set, &set->g[0]);
}

/* Compiles n expressions into the group gid of set; on a failure fills the status and the
 * 1-based line and leaves the set as it was. */
static void compile_group(JNIEnv *env, fx_set *set, int gid, char **texts, int *lines, int n, jintArray info)
{
    static const int status[] = { 0, COMPILE_NOT_ABSOLUTE_PATH, COMPILE_TOO_MANY_STEPS, COMPILE_BAD_PARSE, COMPILE_BAD_PARSE };
    fx_group g = { gid, 0, calloc(n ? n : 1, sizeof(paths_expr)) };
    jint err[2] = { 0, 0 };
    fx_group *old;
    for (g.n = 0; g.n < n; g.n++) {
        if ((err[0] = status[paths_parse(texts[g.n], &g.exprs[g.n], 0)])) {
            err[1] = lines[g.n];
            raxj_set_error_detail(err[0], texts[g.n]);
            break;
        }
    }
    if (!err[0] && !(old = find_group(set, gid)) && set->n == FX_GROUPS)
        err[0] = NO_SYSTEM_RESOURCE;
    if (err[0]) {
        free_group(&g);
    } else if ((old = find_group(set, gid))) {
        free_group(old);
        *old = g;
    } else {
        set->g[set->n++] = g;
    }
    if (info)
        (*env)->SetIntArrayRegion(env, info, 0, 2, err);
}

static void free_texts(char **texts, int *lines, int n)
{
    while (n-- > 0)
        free(texts[n]);
    free(texts);
    free(lines);
}

static void compile_strings(JNIEnv *env, fx_set *set, int gid, jobjectArray exprs, jintArray info)
{
    int i, n = exprs ? (*env)->GetArrayLength(env, exprs) : 0;
    char **texts = calloc(n + 1, sizeof(char *));
    int *lines = calloc(n + 1, sizeof(int));
    for (i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, exprs, i);
        const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
        texts[i] = strdup(c);
        lines[i] = i + 1;
        if (s)
            (*env)->ReleaseStringUTFChars(env, s, c);
    }
    compile_group(env, set, gid, texts, lines, n, info);
    free_texts(texts, lines, n);
}

/* One expression a line; blank lines are skipped but counted. */
static void compile_bytes(JNIEnv *env, fx_set *set, int gid, jbyteArray bytes, jintArray info)
{
    int len = bytes ? (*env)->GetArrayLength(env, bytes) : 0, n = 0, line = 0;
    char *buf = malloc(len + 1), *p, *nl;
    char **texts = calloc(len / 2 + 2, sizeof(char *));
    int *lines = calloc(len / 2 + 2, sizeof(int));
    if (len)
        (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)buf);
    buf[len] = 0;
    for (p = buf; p && *p; p = nl) {
        char *e;
        nl = strchr(p, '\n');
        if (nl)
            *nl++ = 0;
        line++;
        for (e = p + strlen(p); e > p && strchr(" \t\r", e[-1]); )
            *--e = 0;
        if (*p) {
            texts[n] = strdup(p);
            lines[n++] = line;
        }
    }
    compile_group(env, set, gid, texts, lines, n, info);
    free_texts(texts, lines, n);
    free(buf);
}

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_fastxpath_XPathCompiler_jCompile___3Ljava_lang_String_2_3I(
        JNIEnv *env, jclass c, jobjectArray exprs, jintArray info)
{
    compile_strings(env, &compiled, NO_GROUP, exprs, info);
}

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_fastxpath_XPathCompiler_jCompile___3B_3I(
        JNIEnv *env, jclass c, jbyteArray exprs, jintArray info)
{
    compile_bytes(env, &compiled, NO_GROUP, exprs, info);
}

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_fastxpath_XPathCompiler_jGroupCompile___3Ljava_lang_String_2I_3I(
        JNIEnv *env, jclass c, jobjectArray exprs, jint gid, jintArray info)
{
    compile_strings(env, &compiled, gid, exprs, info);
}

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_fastxpath_XPathCompiler_jGroupCompile___3BI_3I(
        JNIEnv *env, jclass c, jbyteArray exprs, jint gid, jintArray info)
{
    compile_bytes(env, &compiled, gid, exprs, info);
}

/* The precompiled stream: a magic line, then per group "group <gid> <count>" and its expressions. */
JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XPathCompiler_jWrite(JNIEnv *env, jclass c, jstring jname)
{
    const char *name;
    FILE *f;
    int i, j, status = 0;
    if (compiled.n == 0)
        return NO_DATA;
    if (!jname)
        return CANNOT_OPEN_FILE;
    name = (*env)->GetStringUTFChars(env, jname, NULL);
    f = fopen(name, "w");
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (!f)
        return CANNOT_OPEN_FILE;
    fprintf(f, "%s\n", FILE_MAGIC);
    for (i = 0; i < compiled.n; i++) {
        fprintf(f, "group %d %d\n", compiled.g[i].gid, compiled.g[i].n);
        for (j = 0; j < compiled.g[i].n; j++)
            fprintf(f, "%s\n", compiled.g[i].exprs[j].text);
    }
    if (ferror(f))
        status = FILE_WRITE_ERROR;
    if (fclose(f))
        status = FILE_WRITE_ERROR;
    return status;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XPathCompiler_jReset(JNIEnv *env, jclass c)
{
    clear_set(&compiled);
    return 0;
}

/* --------------------------------------------------------------- loading */

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_fastxpath_XPathLoader_jLoad___3Ljava_lang_String_2_3I(
        JNIEnv *env, jclass c, jobjectArray exprs, jintArray info)
{
    compile_strings(env, &loaded, NO_GROUP, exprs, info);
}

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_fastxpath_XPathLoader_jLoad___3B_3I(
        JNIEnv *env, jclass c, jbyteArray exprs, jintArray info)
{
    compile_bytes(env, &loaded, NO_GROUP, exprs, info);
}

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_fastxpath_XPathLoader_jGroupLoad___3Ljava_lang_String_2I_3I(
        JNIEnv *env, jclass c, jobjectArray exprs, jint gid, jintArray info)
{
    compile_strings(env, &loaded, gid, exprs, info);
}

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_fastxpath_XPathLoader_jGroupLoad___3BI_3I(
        JNIEnv *env, jclass c, jbyteArray exprs, jint gid, jintArray info)
{
    compile_bytes(env, &loaded, gid, exprs, info);
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XPathLoader_jPreCompiledLoad(JNIEnv *env, jclass c, jstring jname)
{
    const char *name;
    FILE *f;
    char line[4096];
    int gid, n, i, status = 0;
    if (!jname)
        return CANNOT_OPEN_FILE;
    name = (*env)->GetStringUTFChars(env, jname, NULL);
    f = fopen(name, "r");
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (!f)
        return CANNOT_OPEN_FILE;
    if (!fgets(line, sizeof line, f) || strncmp(line, FILE_MAGIC "\n", sizeof FILE_MAGIC))
        status = INCOMPATIBLE_DATA_FORMAT;
    while (!status && fgets(line, sizeof line, f)) {
        char **texts;
        int *lines;
        jint err[2] = { 0, 0 };
        jintArray info;
        if (sscanf(line, "group %d %d", &gid, &n) != 2 || n < 0) {
            status = INCOMPATIBLE_DATA_FORMAT;
            break;
        }
        texts = calloc(n + 1, sizeof(char *));
        lines = calloc(n + 1, sizeof(int));
        for (i = 0; i < n && fgets(line, sizeof line, f); i++) {
            line[strcspn(line, "\n")] = 0;
            texts[i] = strdup(line);
            lines[i] = i + 1;
        }
        info = (*env)->NewIntArray(env, 2);
        if (i == n)
            compile_group(env, &loaded, gid, texts, lines, n, info);
        (*env)->GetIntArrayRegion(env, info, 0, 2, err);
        if (i != n || err[0])
            status = INCOMPATIBLE_DATA_FORMAT;
        free_texts(texts, lines, i);
    }
    fclose(f);
    return status;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XPathLoader_jUnload(JNIEnv *env, jclass c)
{
    clear_set(&loaded);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XPathLoader_jUnloadGroup(JNIEnv *env, jclass c, jint gid)
{
    fx_group *g = find_group(&loaded, gid);
    if (!g)
        return GROUP_INFO_UNINITIALIZED;
    remove_group(&loaded, g);
    return 0;
}

/* ------------------------------------------------------------ processing */

/* Results of the last processXPaths of a document: per loaded group, per expression, the buffer
 * indexes of the matched elements. */
typedef struct { int gid, n; int *count; int **idx; } fx_gres;
typedef struct { int n; fx_gres g[FX_GROUPS]; } fx_result;

/* the edits of XmlUpdate (paths.h: inserts at a point, deletes and replacements of a range) */
typedef struct { int init, max, n, seq, globals; paths_edit *edits; } fx_update;

/* what this file keeps with a document (raxj_doc.ext), freed with the document */
typedef struct { fx_result res; fx_update upd; } fx_state;

static void free_result(fx_result *r)
{
    int i, j;
    for (i = 0; i < r->n; i++) {
        for (j = 0; j < r->g[i].n; j++)
            free(r->g[i].idx[j]);
        free(r->g[i].idx);
        free(r->g[i].count);
    }
    memset(r, 0, sizeof *r);
}

static void free_state(void *p)
{
    fx_state *st = p;
    int i;
    free_result(&st->res);
    for (i = 0; i < st->upd.n; i++)
        free(st->upd.edits[i].text);
    free(st->upd.edits);
    free(st);
}

static fx_state *doc_state(jlong h, int create)
{
    raxj_doc *d = raxj_doc_get(h);
    if (!d || !d->tokenized || (d->ext && d->ext_free != free_state))
        return NULL;
    if (!d->ext && create && (d->ext = calloc(1, sizeof(fx_state))))
        d->ext_free = free_state;
    return d->ext;
}

static fx_result *find_result(jlong h)
{
    fx_state *st = doc_state(h, 0);
    return st && st->res.n ? &st->res : NULL;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XPathProcessor_jProcessXPaths(JNIEnv *env, jobject o, jlong h)
{
    tk_doc *d = rax_tk_doc(h);
    fx_state *st = doc_state(h, 1);
    fx_result *r;
    int i, j;
    if (!d || !st)
        return INVALID_PARAMETER;
    if (loaded.n == 0)
        return XPATHS_NOT_INITIALIZED;
    r = &st->res;
    free_result(r);
    r->n = loaded.n;
    for (i = 0; i < loaded.n; i++) {
        fx_gres *g = &r->g[i];
        g->gid = loaded.g[i].gid;
        g->n = loaded.g[i].n;
        g->count = calloc(g->n + 1, sizeof(int));
        g->idx = calloc(g->n + 1, sizeof(int *));
        for (j = 0; j < g->n; j++) {
            g->count[j] = paths_eval(view(d), &loaded.g[i].exprs[j], NULL);
            g->idx[j] = malloc((g->count[j] + 1) * sizeof(int));
            paths_eval(view(d), &loaded.g[i].exprs[j], g->idx[j]);
        }
    }
    return 0;
}

static fx_gres *result_group(jlong h, int gid)
{
    fx_result *r = find_result(h);
    int i;
    for (i = 0; r && i < r->n; i++)
        if (r->g[i].gid == gid)
            return &r->g[i];
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XPathResult_jGetCount(JNIEnv *env, jclass c,
        jlong h, jint gid, jint sid)
{
    fx_gres *g = result_group(h, gid);
    return g && sid >= 1 && sid <= g->n ? g->count[sid - 1] : 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XPathResult_jGetNodeSet(JNIEnv *env, jclass c,
        jlong h, jint gid, jint sid, jintArray out, jint count)
{
    fx_gres *g = result_group(h, gid);
    int n;
    if (!find_result(h))
        return XPATHS_NOT_PROCESSED;
    if (!g || sid < 1 || sid > g->n)
        return XPATH_INVALID_EXPR_ID;
    n = g->count[sid - 1] < count ? g->count[sid - 1] : count;
    if (n > (*env)->GetArrayLength(env, out))
        return INVALID_PARAMETER;
    (*env)->SetIntArrayRegion(env, out, 0, n, g->idx[sid - 1]);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XPathResult_jGetMatchedXPathCount(JNIEnv *env, jclass c,
        jlong h, jint gid)
{
    fx_gres *g = result_group(h, gid);
    int i, n = 0;
    for (i = 0; g && i < g->n; i++)
        n += g->count[i] > 0;
    return n;
}

/* A SOAP envelope: the root element Envelope in the SOAP 1.1 (nsID 1) or 1.2 (nsID 2) namespace. */
JNIEXPORT jboolean JNICALL Java_com_allezo_xml_rax_fastxpath_XPathResult_jIsSoap(JNIEnv *env, jclass c,
        jlong h, jintArray nsID)
{
    static const char *ns[] = { "http://schemas.xmlsoap.org/soap/envelope/", "http://www.w3.org/2003/05/soap-envelope" };
    tk_doc *d = rax_tk_doc(h);
    int i;
    jint k;
    for (i = 0; d && i < d->ntokens && !is_start(d, i); i++)
        ;
    if (!d || i == d->ntokens || !tok_is(d, local_tok(d, i), "Envelope"))
        return JNI_FALSE;
    for (k = 0; k < 2; k++) {
        int p = prefix_tok(d, i), j;
        for (j = i; j < d->ntokens && TID(d, j) != 3 && TID(d, j) != 13; j++) {
            int id = TID(d, j);
            if (((id == 9 && p >= 0 && TLEN(d, j) == TLEN(d, p) && !memcmp(d->utf8 + TOFF(d, j), d->utf8 + TOFF(d, p), TLEN(d, p)))
                 || (id == 10 && p < 0)) && tok_is(d, j + 1, ns[k])) {
                if (nsID && (*env)->GetArrayLength(env, nsID) > 0) {
                    jint v = k + 1;
                    (*env)->SetIntArrayRegion(env, nsID, 0, 1, &v);
                }
                return JNI_TRUE;
            }
        }
    }
    return JNI_FALSE;
}

/* The value from token i on, its pieces joined and references resolved (an entity outside the
 * five built-in ones stays "&name;"): a text node's text, CDATA and reference tokens, or (attr)
 * an attribute value's tokens up to its end token 7, with tab, CR and LF each a space (a CR LF pair
 * one). Returns the length of *out (UTF-16), which the caller frees. */
static int value_chars(tk_doc *d, int i, int attr, unsigned short **out)
{
    static const char *names[] = { "amp", "lt", "gt", "quot", "apos" };
    static const char chars[] = "&<>\"'";
    int n = 0, k;
    unsigned short *b = NULL;
    for (; i < d->ntokens; i++) {
        int id = TID(d, i), len = TK_LEN(d->char_tokens[2 * i]);
        const unsigned short *c = d->chars + d->char_tokens[2 * i + 1];
        if (attr ? id == 7 : !is_text(id) && id != 59 && id != 75)
            break;
        b = realloc(b, sizeof *b * (n + len + 2));
        if (id == 75) {
            unsigned long v = 0;
            for (k = c[0] == 'x'; k < len; k++)
                v = v * (c[0] == 'x' ? 16 : 10) + (c[k] <= '9' ? c[k] - '0' : (c[k] | 32) - 'a' + 10);
            if (v >= 0x10000) {
                b[n++] = (unsigned short)(0xD800 | (v - 0x10000) >> 10);
                v = 0xDC00 | (v & 0x3FF);
            }
            b[n++] = (unsigned short)v;
        } else if (id == 59) {
            for (k = 0; k < 5 && !(tok_is(d, i, names[k])); k++)
                ;
            if (k < 5) {
                b[n++] = chars[k];
                continue;
            }
            b[n++] = '&';
            memcpy(b + n, c, sizeof *b * len);
            n += len;
            b[n++] = ';';
        } else {
            for (k = 0; k < len; k++)
                if (!attr || (c[k] != '\t' && c[k] != '\r' && c[k] != '\n'))
                    b[n++] = c[k];
                else if (c[k] != '\n' || k == 0 || c[k - 1] != '\r')
                    b[n++] = ' ';
        }
    }
    *out = b;
    return n;
}

/* The first text node among the children of the first matched element, its pieces joined. */
JNIEXPORT jstring JNICALL Java_com_allezo_xml_rax_fastxpath_XPathResult_jGetFirstTextNodeString(JNIEnv *env, jclass c,
        jlong h, jint gid, jint sid)
{
    fx_gres *g = result_group(h, gid);
    tk_doc *d = rax_tk_doc(h);
    int i, depth = 0;
    if (!g || sid < 1 || sid > g->n || g->count[sid - 1] == 0)
        return NULL;
    for (i = g->idx[sid - 1][0] / 2; i < d->ntokens; i++) {
        int id = TID(d, i);
        if (is_start(d, i))
            depth++;
        else if ((id == 13 || id == 14) && --depth == 0)
            break;
        else if (depth == 1 && (is_text(id) || id == 59 || id == 75)) {
            unsigned short *v;
            int n = value_chars(d, i, 0, &v);
            jstring r = (*env)->NewString(env, v, n);
            free(v);
            return r;
        }
    }
    return NULL;
}

/* ----------------------------------------------------------------- nodes */

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_FNode_jGetEnclosingElement(JNIEnv *env, jclass c,
        jlong h, jint bufferIndex)
{
    tk_doc *d = rax_tk_doc(h);
    int stack[256], t = bufferIndex / 2, n;
    if (!d || t < 0 || t >= d->ntokens)
        return -1;
    n = open_elements(d, t, stack, 256);
    if (n > 0 && stack[n - 1] == t - (TID(d, t) == 2 && t > 0 && TID(d, t - 1) == 1))
        n--;                                        /* an element is enclosed by its parent */
    return n > 0 ? 2 * stack[n - 1] : -1;
}

JNIEXPORT jstring JNICALL Java_com_allezo_xml_rax_fastxpath_FNode_jGetPrefixByNamespace(JNIEnv *env, jclass c,
        jlong h, jint bufferIndex, jstring jns)
{
    tk_doc *d = rax_tk_doc(h);
    const char *ns;
    jstring r;
    if (!d || !jns || bufferIndex < 0 || bufferIndex / 2 >= d->ntokens)
        return NULL;
    ns = (*env)->GetStringUTFChars(env, jns, NULL);
    r = ns_lookup(env, d, bufferIndex / 2, NULL, ns);
    (*env)->ReleaseStringUTFChars(env, jns, ns);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_allezo_xml_rax_fastxpath_FNode_jGetNamespaceByPrefix(JNIEnv *env, jclass c,
        jlong h, jint bufferIndex, jstring jprefix)
{
    tk_doc *d = rax_tk_doc(h);
    const char *prefix;
    jstring r;
    if (!d || bufferIndex < 0 || bufferIndex / 2 >= d->ntokens)
        return NULL;
    prefix = jprefix ? (*env)->GetStringUTFChars(env, jprefix, NULL) : NULL;
    r = ns_lookup(env, d, bufferIndex / 2, prefix, NULL);
    if (prefix)
        (*env)->ReleaseStringUTFChars(env, jprefix, prefix);
    return r;
}

/* The attribute value starting at token tok is s (any value when s is NULL). */
static int jstr_eq(JNIEnv *env, tk_doc *d, int tok, jstring s)
{
    const jchar *c;
    unsigned short *v;
    int n, r;
    if (!s)
        return 1;
    n = value_chars(d, tok, 1, &v);
    c = (*env)->GetStringChars(env, s, NULL);
    r = n == (*env)->GetStringLength(env, s) && (n == 0 || !memcmp(c, v, sizeof *v * n));
    (*env)->ReleaseStringChars(env, s, c);
    free(v);
    return r;
}

static int name_eq(JNIEnv *env, tk_doc *d, int start, jstring name)
{
    int p = prefix_tok(d, start), l = local_tok(d, start);
    const char *c;
    int r;
    if (!name)
        return 1;
    c = (*env)->GetStringUTFChars(env, name, NULL);
    r = tok_is(d, l, c);
    if (!r && p >= 0 && strchr(c, ':')) {
        size_t pl = strchr(c, ':') - c;
        r = (size_t)TLEN(d, p) == pl && !memcmp(d->utf8 + TOFF(d, p), c, pl) && tok_is(d, l, c + pl + 1);
    }
    (*env)->ReleaseStringUTFChars(env, name, c);
    return r;
}

static int ns_eq(JNIEnv *env, tk_doc *d, int start, jstring ns)
{
    int p = prefix_tok(d, start), r = 1;
    if (ns) {
        jstring pre = p >= 0 ? tok_string(env, d, p) : NULL;
        const char *c = pre ? (*env)->GetStringUTFChars(env, pre, NULL) : NULL;
        jstring uri = ns_lookup(env, d, start, c ? c : (TID(d, start) == 2 ? "" : NULL), NULL);
        const char *u, *want;
        if (c)
            (*env)->ReleaseStringUTFChars(env, pre, c);
        if (!uri)
            return 0;
        u = (*env)->GetStringUTFChars(env, uri, NULL);
        want = (*env)->GetStringUTFChars(env, ns, NULL);
        r = !strcmp(u, want);
        (*env)->ReleaseStringUTFChars(env, ns, want);
        (*env)->ReleaseStringUTFChars(env, uri, u);
    }
    return r;
}

/* Finds the first element with an attribute of the given name (and value, namespaces and
 * element name where given). tokenInfo[0] is 1 on a match, -1 on none; [1] the buffer index. */
JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XPathProcessor_jGetElementByAttribute(JNIEnv *env, jclass c,
        jlong h, jlongArray tokenInfo, jstring attName, jstring attVal, jstring attNs, jstring eleName, jstring eleNs)
{
    tk_doc *d = rax_tk_doc(h);
    jlong info[2] = { -1, 0 };
    int e, a;
    if (!d)
        return INVALID_PARAMETER;
    for (e = 0; e < d->ntokens && info[0] == -1; e++) {
        if (!is_start(d, e) || !name_eq(env, d, e, eleName) || !ns_eq(env, d, e, eleNs))
            continue;
        for (a = e + 1; a < d->ntokens && TID(d, a) != 3 && TID(d, a) != 13; a++) {
            int id = TID(d, a);
            if ((id == 4 || (id == 5 && TID(d, a - 1) != 4)) && name_eq(env, d, a, attName)
                && (!attNs || (prefix_tok(d, a) >= 0 && ns_eq(env, d, a, attNs)))
                && jstr_eq(env, d, local_tok(d, a) + 1, attVal)) {
                info[0] = 1;
                info[1] = 2 * e;
                break;
            }
        }
    }
    (*env)->SetLongArrayRegion(env, tokenInfo, 0, 2, info);
    return 0;
}

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_fastxpath_SimpleXPath_jFree(JNIEnv *env, jclass c, jlongArray tokenInfo)
{
    jlong zero = 0;
    (*env)->SetLongArrayRegion(env, tokenInfo, 0, 1, &zero);
}

/* ---------------------------------------------------------------- update */

enum { INS_AFTER, INS_BEFORE, DELETE, REPLACE };

static fx_update *find_update(jlong h)
{
    fx_state *st = doc_state(h, 0);
    return st && st->upd.init ? &st->upd : NULL;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XmlUpdate_jInitTransform(JNIEnv *env, jclass c, jlong h, jint max)
{
    fx_state *st = doc_state(h, 1);
    if (!st || max < 0)
        return INVALID_PARAMETER;
    if (st->upd.init)
        return TRANSFORM_ALREADY_INITIALIZED;
    st->upd.init = 1;
    st->upd.max = max;
    st->upd.edits = calloc(max + 1, sizeof(paths_edit));
    return 0;
}

static int point_in(int p, paths_edit *x) { return x->kind >= DELETE && x->s < p && p < x->e; }

/* Adds an edit of the element at token t; range edits may not overlap other ranges or hold
 * inserts, inserts may not fall inside a deleted or replaced range. */
static int add_edit(JNIEnv *env, jlong h, int t, int kind, jstring text, int off, int len, jlongArray save)
{
    fx_update *u = find_update(h);
    tk_doc *d = rax_tk_doc(h);
    paths_edit x = { 0, 0, kind, 0, NULL, 0 };
    int i, s, e;
    if (!d)
        return INVALID_PARAMETER;
    if (!u)
        return TRANSFORM_UNINITIALIZED;
    if (t < 0 || t >= d->ntokens || !is_start(d, t))
        return NODE_NOT_ELEMENT;
    if (u->n >= u->max)
        return MAX_TRANSFORM_EXCEEDED;
    paths_range(view(d), t, &s, &e);
    x.s = kind == INS_AFTER ? e : s;
    x.e = kind == INS_BEFORE ? s : e;
    for (i = 0; i < u->n; i++) {
        paths_edit *o = &u->edits[i];
        if (kind >= DELETE ? (o->kind >= DELETE ? o->s < x.e && x.s < o->e : point_in(o->s, &x))
                           : point_in(x.s, o))
            return ELEMENT_ALREADY_MODIFIED;
    }
    if (text) {
        jsize n = (*env)->GetStringLength(env, text);
        jlong p;
        if (off < 0 || len < 0 || off + len > n)
            return INVALID_PARAMETER;
        x.text = malloc(3 * len + 1);
        {
            const jchar *cs = (*env)->GetStringCritical(env, text, NULL);
            x.len = tk_utf16_to_utf8((const unsigned short *)cs + off, len, (unsigned char *)x.text);
            (*env)->ReleaseStringCritical(env, text, cs);
        }
        p = u->seq + 1;
        if (save)
            (*env)->SetLongArrayRegion(env, save, 0, 1, &p);
    }
    x.seq = u->seq++;
    u->edits[u->n++] = x;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XmlUpdate_jDeleteElement(JNIEnv *env, jclass c, jlong h, jint t)
{
    return add_edit(env, h, t, DELETE, NULL, 0, 0, NULL);
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XmlUpdate_jInsertTextAfterElement(JNIEnv *env, jclass c,
        jlong h, jint t, jstring text, jint off, jint len, jlongArray save)
{
    return add_edit(env, h, t, INS_AFTER, text, off, len, save);
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XmlUpdate_jInsertTextBeforeElement(JNIEnv *env, jclass c,
        jlong h, jint t, jstring text, jint off, jint len, jlongArray save)
{
    return add_edit(env, h, t, INS_BEFORE, text, off, len, save);
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XmlUpdate_jReplaceElementWithXMLText(JNIEnv *env, jclass c,
        jlong h, jint t, jstring text, jint off, jint len, jlongArray save)
{
    return add_edit(env, h, t, REPLACE, text, off, len, save);
}

/* The texts are kept with the document's edits and freed with the document; the values saved
 * by XmlUpdate only number them. */
JNIEXPORT void JNICALL Java_com_allezo_xml_rax_fastxpath_XmlUpdate_jFreeSavedText(JNIEnv *env, jclass c,
        jlongArray saved, jint count)
{
}

/* Flags of XmlUpdate: 1 the XML declaration, 2 the document type declaration, 4 PIs, 8 comments,
 * each outside the root element, left out of the document bytes. */
JNIEXPORT void JNICALL Java_com_allezo_xml_rax_fastxpath_XmlUpdate_jDeleteGlobal(JNIEnv *env, jclass c, jlong h, jint flags)
{
    fx_update *u = find_update(h);
    if (u)
        u->globals |= flags;
}

JNIEXPORT jboolean JNICALL Java_com_allezo_xml_rax_fastxpath_XmlUpdate_jIsDocumentModified(JNIEnv *env, jclass c, jlong h)
{
    fx_update *u = find_update(h);
    return u && (u->n > 0 || u->globals);
}

JNIEXPORT jboolean JNICALL Java_com_allezo_xml_rax_fastxpath_XmlUpdate_jIsElementModified(JNIEnv *env, jclass c, jlong h, jint t)
{
    fx_update *u = find_update(h);
    tk_doc *d = rax_tk_doc(h);
    int i, s, e;
    if (!u || t < 0 || t >= d->ntokens || !is_start(d, t))
        return JNI_FALSE;
    paths_range(view(d), t, &s, &e);
    for (i = 0; i < u->n; i++) {
        paths_edit *x = &u->edits[i];
        if ((x->kind >= DELETE && x->s < e && s < x->e) || (x->kind < DELETE && s < x->s && x->s < e))
            return JNI_TRUE;
    }
    return JNI_FALSE;
}

/* the byte ranges of the document-level items that flags leave out, appended to out */
static int global_ranges(tk_doc *d, int flags, paths_edit *out)
{
    int i, n = 0, depth = 0;
    for (i = 0; i < d->ntokens; i++) {
        int id = TID(d, i), kind = 0, p;
        if (is_start(d, i)) {
            depth++;
        } else if (id == 13 || id == 14) {
            depth--;
        } else if (depth == 0) {
            if (id == 20 && (flags & 1))
                kind = 1;
            else if (id == 23 && (flags & 2))
                kind = 2;
            else if (id == 18 && (flags & 4))
                kind = 4;
            else if (id == 16 && (flags & 8))
                kind = 8;
        }
        if (!kind)
            continue;
        for (p = TOFF(d, i); p > 0 && d->utf8[p] != '<'; p--)
            ;
        memset(&out[n], 0, sizeof out[n]);
        out[n].kind = DELETE;
        out[n].s = p;
        if (kind == 2) {                               /* up to the end of the declaration */
            while (i + 1 < d->ntokens && TID(d, i) != 27)
                i++;
        }
        p = TOFF(d, i);
        while (p < d->nutf8 && (d->utf8[p] != '>' || (kind == 8 && (p < 2 || memcmp(d->utf8 + p - 2, "--", 2)))
                                || (kind != 2 && kind != 8 && d->utf8[p - 1] != '?')))
            p++;
        out[n].e = p + 1;
        /* the line break after a left out item goes with it */
        while (out[n].e < d->nutf8 && (d->utf8[out[n].e] == '\n' || d->utf8[out[n].e] == '\r'))
            out[n].e++;
        out[n].seq = -1;
        n++;
    }
    return n;
}

/* Writes [s, e) of the document with the edits in it applied to a new byte array. */
static jint write_range(JNIEnv *env, fx_update *u, tk_doc *d, int s, int e, int whole, jobjectArray out, jintArray length)
{
    int n = u ? u->n : 0;
    paths_edit *edits = malloc((n + d->ntokens + 1) * sizeof(paths_edit));
    if (n)
        memcpy(edits, u->edits, n * sizeof(paths_edit));
    if (u && u->globals && whole)
        n += global_ranges(d, u->globals, edits + n);
    paths_write(env, view(d), s, e, whole, edits, n, out, length);
    free(edits);
    return 0;
}

/* The document in UTF-8 with the edits applied. */
JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XmlUpdate_jGetDocumentByteArray(JNIEnv *env, jclass c,
        jlong h, jobjectArray out, jintArray length)
{
    tk_doc *d = rax_tk_doc(h);
    if (!d)
        return INVALID_PARAMETER;
    return write_range(env, find_update(h), d, 0, d->nutf8, 1, out, length);
}

/* An element with the edits inside it applied; one deleted or replaced itself can't be written. */
JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_fastxpath_XmlUpdate_jGetElementByteArray(JNIEnv *env, jclass c,
        jlong h, jint t, jobjectArray out, jintArray length)
{
    tk_doc *d = rax_tk_doc(h);
    fx_update *u = find_update(h);
    int i, s, e;
    if (!d)
        return INVALID_PARAMETER;
    if (t < 0 || t >= d->ntokens || !is_start(d, t))
        return NODE_NOT_ELEMENT;
    paths_range(view(d), t, &s, &e);
    for (i = 0; u && i < u->n; i++)
        if (u->edits[i].kind >= DELETE && u->edits[i].s <= s && e <= u->edits[i].e)
            return CANT_PRINT_MODIFIED_ELEMENT;
    return write_range(env, u, d, s, e, 0, out, length);
}

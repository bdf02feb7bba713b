/*
 * Plain stand-in for libtararixpath.so, the JNI library of the XML accelerator device behind the
 * 003 API (see README). Not the device: it works on the documents of libtararixcx.so (one shared
 * handle table, xcx.h) and their tokens from the shared tokenizer, evaluates absolute child paths
 * (names, prefix:name, '*', *[local-name()='x']) over the tokens, and applies deletes and inserts
 * when the document bytes are asked for; the paths and the edits through paths.c, which
 * libtarariraxj.so shares.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "xcx.h"
#include "paths.h"

/* ---------- expressions ---------- */

typedef struct { int group; int n; paths_expr *x; } xset;              /* group -1: ungrouped */

#define MAXSETS 64
static xset sets[MAXSETS], compiled;
static int nsets;

static const char *ws(const char *p) { while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') p++; return p; }

static void clear_set(xset *s)
{
    int i;
    for (i = 0; i < s->n; i++) paths_free(&s->x[i]);
    free(s->x);
    memset(s, 0, sizeof *s);
}

/* Compiles n expressions into *out; data gets the status and the line (1-based) of a failure. */
static void compile(char **e, int n, int group, xset *out, jint *data)
{
    static const int status[] = { 0, 3040, 3041, 3020, 3052 };
    int i;
    clear_set(out);
    out->group = group;
    out->x = calloc(n + 1, sizeof(paths_expr));
    data[0] = data[1] = 0;
    for (i = 0; i < n; i++, out->n++)
        if ((data[0] = status[paths_parse(e[i], &out->x[i], 1)])) { data[1] = i + 1; clear_set(out); return; }
}

/* The expressions of a String[] or of a byte[] (one a line) as UTF-8 strings. */
static char **strings(JNIEnv *env, jobject a, int bytes, int *n)
{
    char **r, *b, *p;
    int i, len;
    if (!bytes) {
        *n = (*env)->GetArrayLength(env, a);
        r = calloc(*n + 1, sizeof(char *));
        for (i = 0; i < *n; i++) {
            jstring s = (*env)->GetObjectArrayElement(env, a, i);
            const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
            r[i] = strdup(c ? c : "");
            if (c) (*env)->ReleaseStringUTFChars(env, s, c);
        }
        return r;
    }
    len = (*env)->GetArrayLength(env, a);
    b = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)b);
    b[len] = 0;
    for (i = 0; i < len; i++) if (b[i] == '\r') b[i] = '\n';
    r = calloc(len + 2, sizeof(char *));
    for (*n = 0, p = strtok(b, "\n"); p; p = strtok(NULL, "\n"))
        if (*ws(p)) r[(*n)++] = strdup(p);
    free(b);
    return r;
}

static void free_strings(char **s, int n)
{
    while (n > 0) free(s[--n]);
    free(s);
}

static void compile_j(JNIEnv *env, jobject a, int bytes, int group, xset *out, jintArray data)
{
    int n;
    jint d[2];
    char **e = strings(env, a, bytes, &n);
    compile(e, n, group, out, d);
    free_strings(e, n);
    (*env)->SetIntArrayRegion(env, data, 0, 2, d);
}

static void load_j(JNIEnv *env, jobject a, int bytes, int group, jintArray data)
{
    int i;
    for (i = 0; i < nsets && sets[i].group != group; i++);
    if (i == MAXSETS) { jint d[2] = { 2001, 0 }; (*env)->SetIntArrayRegion(env, data, 0, 2, d); return; }
    compile_j(env, a, bytes, group, &sets[i], data);
    if (sets[i].x) { if (i == nsets) nsets++; }
    else if (i < nsets) { sets[i] = sets[--nsets]; memset(&sets[nsets], 0, sizeof(xset)); }
}

JNIEXPORT void JNICALL Java_com_allezo_xml_xpath_XPathCompiler_jCompile___3Ljava_lang_String_2_3I(JNIEnv *env, jclass c, jobjectArray e, jintArray data)
{ compile_j(env, e, 0, -1, &compiled, data); }

JNIEXPORT void JNICALL Java_com_allezo_xml_xpath_XPathCompiler_jCompile___3B_3I(JNIEnv *env, jclass c, jbyteArray e, jintArray data)
{ compile_j(env, e, 1, -1, &compiled, data); }

JNIEXPORT void JNICALL Java_com_allezo_xml_xpath_XPathCompiler_jGroupCompile___3Ljava_lang_String_2I_3I(JNIEnv *env, jclass c, jobjectArray e, jint g, jintArray data)
{ compile_j(env, e, 0, g, &compiled, data); }

JNIEXPORT void JNICALL Java_com_allezo_xml_xpath_XPathCompiler_jGroupCompile___3BI_3I(JNIEnv *env, jclass c, jbyteArray e, jint g, jintArray data)
{ compile_j(env, e, 1, g, &compiled, data); }

/* Writes the compiled expressions, one a line (the form preCompiledLoad reads). */
JNIEXPORT jint JNICALL Java_com_allezo_xml_xpath_XPathCompiler_jWrite(JNIEnv *env, jclass c, jstring file)
{
    const char *fn = (*env)->GetStringUTFChars(env, file, NULL);
    FILE *f = fopen(fn, "w");
    int i, r = 0;
    (*env)->ReleaseStringUTFChars(env, file, fn);
    if (!f) return 4001;
    for (i = 0; i < compiled.n; i++) if (fprintf(f, "%s\n", compiled.x[i].text) < 0) r = 4003;
    return fclose(f) ? 4003 : r;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_xpath_XPathCompiler_jReset(JNIEnv *env, jclass c)
{ clear_set(&compiled); return 0; }

JNIEXPORT void JNICALL Java_com_allezo_xml_xpath_XPathLoader_jLoad___3Ljava_lang_String_2_3I(JNIEnv *env, jclass c, jobjectArray e, jintArray data)
{ load_j(env, e, 0, -1, data); }

JNIEXPORT void JNICALL Java_com_allezo_xml_xpath_XPathLoader_jLoad___3B_3I(JNIEnv *env, jclass c, jbyteArray e, jintArray data)
{ load_j(env, e, 1, -1, data); }

JNIEXPORT void JNICALL Java_com_allezo_xml_xpath_XPathLoader_jGroupLoad___3Ljava_lang_String_2I_3I(JNIEnv *env, jclass c, jobjectArray e, jint g, jintArray data)
{ load_j(env, e, 0, g, data); }

JNIEXPORT void JNICALL Java_com_allezo_xml_xpath_XPathLoader_jGroupLoad___3BI_3I(JNIEnv *env, jclass c, jbyteArray e, jint g, jintArray data)
{ load_j(env, e, 1, g, data); }

JNIEXPORT jint JNICALL Java_com_allezo_xml_xpath_XPathLoader_jPreCompiledLoad(JNIEnv *env, jclass c, jstring buffer)
{
    const char *s = (*env)->GetStringUTFChars(env, buffer, NULL);
    jbyteArray b = (*env)->NewByteArray(env, (jsize)strlen(s));
    jintArray data = (*env)->NewIntArray(env, 2);
    jint d[2];
    (*env)->SetByteArrayRegion(env, b, 0, (jsize)strlen(s), (const jbyte *)s);
    (*env)->ReleaseStringUTFChars(env, buffer, s);
    load_j(env, b, 1, -1, data);
    (*env)->GetIntArrayRegion(env, data, 0, 2, d);
    return d[0];
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_xpath_XPathLoader_jUnload(JNIEnv *env, jclass c)
{
    while (nsets > 0) clear_set(&sets[--nsets]);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_xpath_XPathLoader_jUnloadGroup(JNIEnv *env, jclass c, jint g)
{
    int i;
    for (i = 0; i < nsets && sets[i].group != g; i++);
    if (i == nsets) return 2991;
    clear_set(&sets[i]);
    sets[i] = sets[--nsets];
    memset(&sets[nsets], 0, sizeof(xset));
    return 0;
}

/* ---------- tokens of a document (k counts tokens; Java's token index is 2k) ---------- */

#define ID(d, k) TK_ID((d)->tk.byte_tokens[2 * (k)])
#define IS_TEXT(i) ((i) == 79 || (i) == 80 || (i) == 81 || (i) == 15 || (i) == 17)

/* its tokens over its UTF-8 (names) or over its bytes as given (edits), for paths.c */
static paths_doc view(xcx_doc *d, int given)
{
    paths_doc v = { given ? d->tk.byte_tokens : d->tk.utf8_tokens, d->tk.ntokens, given ? d->bytes : d->tk.utf8,
                    given ? d->len : d->tk.nutf8 };
    return v;
}

static int is_start(xcx_doc *d, int k) { return ID(d, k) == 1 || (ID(d, k) == 2 && (k == 0 || ID(d, k - 1) != 1)); }
static int is_attr(xcx_doc *d, int k) { return ID(d, k) == 4 || (ID(d, k) == 5 && ID(d, k - 1) != 4); }

/* the chars of token k */
static const unsigned short *chars(xcx_doc *d, int k, int *n)
{
    *n = TK_LEN(d->tk.char_tokens[2 * k]);
    return d->tk.chars + d->tk.char_tokens[2 * k + 1];
}

static jstring str(JNIEnv *env, xcx_doc *d, int k)
{
    int n;
    const unsigned short *c = chars(d, k, &n);
    return (*env)->NewString(env, c, n);
}

/* token k's text is the UTF-8 string s */
static int eq(xcx_doc *d, int k, const char *s)
{
    int n, r;
    const unsigned short *c = chars(d, k, &n);
    unsigned char *u = malloc(n * 3 + 1);
    u[tk_utf16_to_utf8(c, n, u)] = 0;
    r = strcmp((char *)u, s) == 0;
    free(u);
    return r;
}

/* the local name token of an element or attribute starting at k */
static int local(xcx_doc *d, int k) { return ID(d, k) == 1 || ID(d, k) == 4 ? k + 1 : k; }
static int prefix(xcx_doc *d, int k) { return ID(d, k) == 1 || ID(d, k) == 4 ? k : -1; }

/* the innermost element open at token k (not k itself), or -1 */
static int parent(xcx_doc *d, int k)
{
    int *stack = malloc(sizeof(int) * (d->tk.ntokens + 1)), n = 0, j, r;
    for (j = 0; j < k && j < d->tk.ntokens; j++) {
        if (is_start(d, j)) stack[n++] = j;
        else if ((ID(d, j) == 13 || ID(d, j) == 14) && n > 0) n--;
    }
    r = n > 0 ? stack[n - 1] : -1;
    free(stack);
    return r;
}

/* Appends the text of token k: text as it is, references decoded. */
static int text1(xcx_doc *d, int k, unsigned short *out, int n)
{
    static const char *ent[] = { "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'" };
    int len, i, id = ID(d, k);
    const unsigned short *c = chars(d, k, &len);
    if (id == 59) {
        for (i = 0; i < 10 && !eq(d, k, ent[i]); i += 2);
        if (i < 10) out[n++] = ent[i + 1][0];
        else { out[n++] = '&'; memcpy(out + n, c, len * 2); n += len; out[n++] = ';'; }
    } else if (id == 75) {
        unsigned long v = 0;
        int hex = len > 0 && c[0] == 'x';
        for (i = hex; i < len; i++) v = v * (hex ? 16 : 10) + (c[i] <= '9' ? c[i] - '0' : (c[i] | 32) - 'a' + 10);
        if (v >= 0x10000) { v -= 0x10000; out[n++] = 0xD800 | v >> 10; v = 0xDC00 | (v & 0x3FF); }
        out[n++] = (unsigned short)v;
    } else {
        memcpy(out + n, c, len * 2);
        n += len;
    }
    return n;
}

/* An attribute's value, a text token's text, or (with all) an element's text, descendants too. */
static jstring node_string(JNIEnv *env, xcx_doc *d, int k, int all)
{
    unsigned short *buf = malloc(sizeof(unsigned short) * (d->tk.nchars + 1));
    int n = 0, j, end, intag = 0;
    jstring r = NULL;
    if (is_attr(d, k)) {
        for (j = local(d, k) + 1; j < d->tk.ntokens && ID(d, j) != 7; j++) n = text1(d, j, buf, n);
        r = (*env)->NewString(env, buf, n);
    } else if (IS_TEXT(ID(d, k))) {
        r = str(env, d, k);
    } else if (is_start(d, k) && all) {
        for (j = k, end = paths_end(view(d, 0), k); j < end; j++) {
            int id = ID(d, j);
            if (is_start(d, j)) intag = 1;
            else if (id == 3 || id == 13) intag = 0;
            else if (!intag && (IS_TEXT(id) || id == 59 || id == 75)) n = text1(d, j, buf, n);
        }
        r = (*env)->NewString(env, buf, n);
    }
    free(buf);
    return r;
}

/* What this library keeps of a document: results of the last processXPaths, edits, options. */
typedef struct { int group, n, *count, **nodes; } xres;
typedef struct { char op; int k; char *text; int len; } edit;   /* op: 'd' 'r' 'b' 'a' */
typedef struct { xres res[MAXSETS]; int nres; edit *edits; int nedits; int options; } xext;

static void free_results(xext *e)
{
    int i, j;
    for (i = 0; i < e->nres; i++) {
        for (j = 0; j < e->res[i].n; j++) free(e->res[i].nodes[j]);
        free(e->res[i].nodes);
        free(e->res[i].count);
    }
    e->nres = 0;
}

static void free_ext(void *p)
{
    xext *e = p;
    int i;
    free_results(e);
    for (i = 0; i < e->nedits; i++) free(e->edits[i].text);
    free(e->edits);
    free(e);
}

static xext *ext(xcx_doc *d)
{
    if (!d->ext) { d->ext = calloc(1, sizeof(xext)); d->ext_free = free_ext; }
    return d->ext;
}

static xcx_doc *doc(jint h)
{
    int err;
    return xcx_tokenized(h, &err);
}

static jint process(jint h)
{
    int err, i, j;
    xcx_doc *d = xcx_tokenized(h, &err);
    xext *e;
    if (!d) return err;
    if (nsets == 0) return 2990;
    e = ext(d);
    free_results(e);
    for (i = 0; i < nsets; i++, e->nres++) {
        xres *r = &e->res[i];
        r->group = sets[i].group;
        r->n = sets[i].n;
        r->count = calloc(r->n + 1, sizeof(int));
        r->nodes = calloc(r->n + 1, sizeof(int *));
        for (j = 0; j < r->n; j++) {
            r->count[j] = paths_eval(view(d, 0), &sets[i].x[j], NULL);
            r->nodes[j] = malloc(sizeof(int) * (r->count[j] + 1));
            paths_eval(view(d, 0), &sets[i].x[j], r->nodes[j]);
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_xpath_XPathProcessor_jProcessXPaths__I(JNIEnv *env, jobject self, jint h)
{ return process(h); }

JNIEXPORT jint JNICALL Java_com_allezo_xml_xpath_XPathProcessor_jProcessXPaths__IZ(JNIEnv *env, jobject self, jint h, jboolean overflow)
{ return process(h); }

JNIEXPORT jint JNICALL Java_com_allezo_xml_XMLStreamProcessor_jTokenize(JNIEnv *env, jclass c, jint h, jboolean reserved)
{
    int err = 0;
    xcx_tokenized(h, &err);
    return err;
}

/* the result of expression i of a group, or NULL */
static xres *result(jint h, int group, int i)
{
    xcx_doc *d = xcx_get(XCX_DOC, h);
    xext *e = d ? d->ext : NULL;
    int j;
    for (j = 0; e && j < e->nres; j++)
        if (e->res[j].group == group) return i >= 0 && i < e->res[j].n ? &e->res[j] : NULL;
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_xpath_XcxRAXContext_jGetCount(JNIEnv *env, jclass c, jint h, jint g, jint i)
{
    xres *r = result(h, g, i);
    return r ? r->count[i] : 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_xpath_XcxRAXContext_jGetNodeSet(JNIEnv *env, jclass c, jint h, jint g, jint i, jintArray set, jint len)
{
    xres *r = result(h, g, i);
    if (!r) return 2998;
    (*env)->SetIntArrayRegion(env, set, 0, len < r->count[i] ? len : r->count[i], r->nodes[i]);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_xpath_XcxRAXContext_jGetMatchedXPathCount(JNIEnv *env, jclass c, jint h, jint g)
{
    xres *r = result(h, g, 0);
    int i, n = 0;
    for (i = 0; r && i < r->n; i++) n += r->count[i] > 0;
    return n;
}

JNIEXPORT jboolean JNICALL Java_com_allezo_xml_xpath_XcxRAXContext_jIsSoap(JNIEnv *env, jclass c, jint h, jintArray map)
{ return JNI_FALSE; }

/* the first text child of the first element selected */
JNIEXPORT jstring JNICALL Java_com_allezo_xml_xpath_XcxRAXContext_jGetFirstTextNodeString(JNIEnv *env, jclass c, jint h, jint g, jint i)
{
    xres *r = result(h, g, i);
    xcx_doc *d = xcx_get(XCX_DOC, h);
    int k, end, depth = 0;
    if (!r || r->count[i] == 0) return NULL;
    for (k = r->nodes[i][0] / 2, end = paths_end(view(d, 0), k); k < end; k++) {
        if (is_start(d, k)) depth++;
        else if (ID(d, k) == 14) depth--;
        else if (ID(d, k) == 13) depth--;
        else if (depth == 1 && IS_TEXT(ID(d, k))) return str(env, d, k);
    }
    return NULL;
}

/* ---------- the software path: SwRAXContext, SwNodeSet, SwNode ---------- */

/* ungrouped loaded expression i, or NULL */
static paths_expr *loaded(int i)
{
    int j;
    for (j = 0; j < nsets; j++)
        if (sets[j].group == -1) return i >= 0 && i < sets[j].n ? &sets[j].x[i] : NULL;
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_xpath_SwRAXContext_jSwGetCount(JNIEnv *env, jobject self, jint h, jint i)
{
    xcx_doc *d = doc(h);
    return d && loaded(i) ? paths_eval(view(d, 0), loaded(i), NULL) : 0;
}

/* Sw node sets and nodes are packed into ints: the document handle above 20 bits, below them
 * the expression index + 1 (a set) or the token number + 1 (a node). */
#define PACK(h, v) ((h) << 20 | ((v) + 1))
#define LOW(v) (((v) & 0xFFFFF) - 1)

static xcx_doc *node(jint v, int *k)
{
    xcx_doc *d = v > 0 ? doc(v >> 20) : NULL;
    *k = LOW(v);
    return d && *k >= 0 && *k < d->tk.ntokens ? d : NULL;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_SwNodeSet_jSwGetNodeSet(JNIEnv *env, jobject self, jint h, jint i)
{ return doc(h) && loaded(i) && h < 2048 ? PACK(h, i) : 0; }

JNIEXPORT jint JNICALL Java_com_allezo_xml_SwNodeSet_jSwGetCount(JNIEnv *env, jobject self, jint set)
{
    xcx_doc *d = set > 0 ? doc(set >> 20) : NULL;
    return d && loaded(LOW(set)) ? paths_eval(view(d, 0), loaded(LOW(set)), NULL) : 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_SwNodeSet_jSwGetNode(JNIEnv *env, jobject self, jint set, jint i)
{
    xcx_doc *d = set > 0 ? doc(set >> 20) : NULL;
    paths_expr *x = loaded(LOW(set));
    int n, *nodes, r = 0;
    if (!d || !x) return 0;
    nodes = malloc(sizeof(int) * (d->tk.ntokens + 1));
    n = paths_eval(view(d, 0), x, nodes);
    if (i >= 0 && i < n) r = PACK(set >> 20, nodes[i] / 2);
    free(nodes);
    return r;
}

/* the attribute after attribute token k in the same start tag, or -1 */
static int next_attr(xcx_doc *d, int k)
{
    for (k++; k < d->tk.ntokens && ID(d, k) != 3 && ID(d, k) != 13; k++)
        if (is_attr(d, k)) return k;
    return -1;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_SwNodeSet_jSwGetAttributeNodeCount(JNIEnv *env, jobject self, jint v)
{
    int k, n = 0;
    xcx_doc *d = node(v, &k);
    for (; d && k >= 0; k = next_attr(d, k)) n++;
    return n;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_SwNodeSet_jSwGetNextAttributeNode(JNIEnv *env, jobject self, jint v)
{
    int k;
    xcx_doc *d = node(v, &k);
    return d && (k = next_attr(d, k)) >= 0 ? PACK(v >> 20, k) : 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_SwNode_jSwGetNodeType(JNIEnv *env, jobject self, jint v)
{
    int k;
    xcx_doc *d = node(v, &k);
    return !d ? 0 : is_start(d, k) ? 1 : is_attr(d, k) ? 2 : IS_TEXT(ID(d, k)) ? 3 : 0;
}

JNIEXPORT jstring JNICALL Java_com_allezo_xml_SwNode_jSwGetStringValue(JNIEnv *env, jobject self, jint v)
{
    int k;
    xcx_doc *d = node(v, &k);
    return d ? node_string(env, d, k, 1) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_allezo_xml_SwNode_jSwGetNodeValue(JNIEnv *env, jobject self, jint v)
{
    int k;
    xcx_doc *d = node(v, &k);
    return d ? node_string(env, d, k, 0) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_allezo_xml_SwNode_jSwGetPrefix(JNIEnv *env, jobject self, jint v)
{
    int k;
    xcx_doc *d = node(v, &k);
    return d && prefix(d, k) >= 0 ? str(env, d, k) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_allezo_xml_SwNode_jSwGetLocalName(JNIEnv *env, jobject self, jint v)
{
    int k;
    xcx_doc *d = node(v, &k);
    return d && (is_start(d, k) || is_attr(d, k)) ? str(env, d, local(d, k)) : NULL;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_SwNode_jSwGetAttributeNodeSet(JNIEnv *env, jobject self, jint v)
{
    int k;
    xcx_doc *d = node(v, &k);
    return d && is_start(d, k) && (k = next_attr(d, local(d, k))) >= 0 ? PACK(v >> 20, k) : 0;
}

/* The name of the element or attribute at k is s: with a colon, prefix and local name; without,
 * the local name (and no prefix when strict). */
static int name_is(xcx_doc *d, int k, const char *s, int strict)
{
    const char *colon = strchr(s, ':');
    int p = prefix(d, k), r;
    char *pre;
    if (!colon) return (!strict || p < 0) && eq(d, local(d, k), s);
    pre = strndup(s, colon - s);
    r = p >= 0 && eq(d, p, pre) && eq(d, local(d, k), colon + 1);
    free(pre);
    return r;
}

static char *utf(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;
    if (!s) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_allezo_xml_SwNode_jSwGetAttribute(JNIEnv *env, jobject self, jint v, jstring name)
{
    int k;
    xcx_doc *d = node(v, &k);
    char *s = utf(env, name);
    jstring r = NULL;
    if (d && s && is_start(d, k))
        for (k = next_attr(d, local(d, k)); k >= 0 && !r; k = next_attr(d, k))
            if (name_is(d, k, s, 1)) r = node_string(env, d, k, 0);
    free(s);
    return r;
}

/* ---------- XcxXMLStreamContext: lookups ---------- */

/* The namespace declaration (token 9 or 10) in scope at token k for prefix pre ("" the default),
 * or, with pre NULL, the one whose value is uri; -1 when there is none. */
static int find_decl(xcx_doc *d, int k, const char *pre, const char *uri)
{
    int e, j;
    for (e = is_start(d, k) ? k : parent(d, k); e >= 0; e = parent(d, e))
        for (j = local(d, e) + 1; j < d->tk.ntokens && ID(d, j) != 3 && ID(d, j) != 13; j++) {
            int vt = ID(d, j + 1) == 77 || ID(d, j + 1) == 11 ? j + 1 : -1;
            if (ID(d, j) != 9 && ID(d, j) != 10) continue;
            if (pre ? (ID(d, j) == 10 ? !*pre : eq(d, j, pre)) : (vt >= 0 ? eq(d, vt, uri) : !*uri)) return j;
        }
    return -1;
}

/* the namespace of the element or attribute at k (in the scope of element e) is uri */
static int ns_is(xcx_doc *d, int e, int k, const char *uri)
{
    int p = prefix(d, k), j, n, r;
    char *pre;
    const unsigned short *c;
    if (p < 0 && is_attr(d, k)) return !*uri;
    c = p >= 0 ? chars(d, p, &n) : NULL;
    pre = malloc(p >= 0 ? n * 3 + 1 : 1);
    pre[p >= 0 ? tk_utf16_to_utf8(c, n, (unsigned char *)pre) : 0] = 0;
    j = find_decl(d, e, pre, NULL);
    r = j >= 0 && (ID(d, j + 1) == 77 || ID(d, j + 1) == 11) ? eq(d, j + 1, uri) : !*uri;
    free(pre);
    return r;
}

/* the UTF-16 value of attribute a is v (n chars) */
static int value_is(xcx_doc *d, int a, const jchar *v, int n)
{
    unsigned short *buf = malloc(sizeof(unsigned short) * (d->tk.nchars + 1));
    int j, m = 0, r;
    for (j = local(d, a) + 1; j < d->tk.ntokens && ID(d, j) != 7; j++) m = text1(d, j, buf, m);
    r = m == n && memcmp(buf, v, n * 2) == 0;
    free(buf);
    return r;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jGetElementByAttribute(JNIEnv *env, jclass c, jint h,
    jintArray info, jstring attrName, jstring attrValue, jstring attrNs, jstring elemName, jstring elemNs)
{
    int err, k, a;
    xcx_doc *d = xcx_tokenized(h, &err);
    char *an = utf(env, attrName), *ans = utf(env, attrNs), *en = utf(env, elemName), *ens = utf(env, elemNs);
    const jchar *v = attrValue ? (*env)->GetStringChars(env, attrValue, NULL) : NULL;
    int vn = attrValue ? (*env)->GetStringLength(env, attrValue) : 0;
    jint r[2] = { -1, -1 };
    for (k = 0; d && an && k < d->tk.ntokens && r[0] < 0; k++) {
        if (!is_start(d, k) || (en && !name_is(d, k, en, 0)) || (ens && !ns_is(d, k, k, ens))) continue;
        for (a = next_attr(d, local(d, k)); a >= 0 && r[0] < 0; a = next_attr(d, a))
            if (name_is(d, a, an, 0) && (!ans || ns_is(d, k, a, ans)) && (!v || value_is(d, a, v, vn))) {
                r[0] = 1;
                r[1] = 2 * k;
            }
    }
    if (v) (*env)->ReleaseStringChars(env, attrValue, v);
    free(an); free(ans); free(en); free(ens);
    if (!d) return err;
    (*env)->SetIntArrayRegion(env, info, 0, 2, r);
    return 0;
}

JNIEXPORT void JNICALL Java_com_allezo_xml_xpath_XPathContext_jFree(JNIEnv *env, jclass c, jintArray info)
{
    jint z = 0;
    (*env)->SetIntArrayRegion(env, info, 0, 1, &z);
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jGetEnclosingElement(JNIEnv *env, jclass c, jint h, jint tt)
{
    xcx_doc *d = doc(h);
    int p = d && tt >= 0 && tt / 2 < d->tk.ntokens ? parent(d, tt / 2) : -1;
    return p >= 0 ? 2 * p : -1;
}

JNIEXPORT jstring JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jGetNamespaceByPrefix(JNIEnv *env, jclass c, jint h, jint tt, jstring prefix)
{
    xcx_doc *d = doc(h);
    char *pre = prefix ? utf(env, prefix) : strdup("");
    int j = d && tt >= 0 && tt / 2 < d->tk.ntokens ? find_decl(d, tt / 2, pre, NULL) : -1;
    jstring r = strcmp(pre, "xml") == 0 ? (*env)->NewStringUTF(env, "http://www.w3.org/XML/1998/namespace")
        : j < 0 ? NULL : ID(d, j + 1) == 77 || ID(d, j + 1) == 11 ? str(env, d, j + 1) : (*env)->NewStringUTF(env, "");
    free(pre);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jGetPrefixByNamespace(JNIEnv *env, jclass c, jint h, jint tt, jstring ns)
{
    xcx_doc *d = doc(h);
    char *uri = utf(env, ns);
    int j = d && uri && tt >= 0 && tt / 2 < d->tk.ntokens ? find_decl(d, tt / 2, NULL, uri) : -1;
    free(uri);
    return j < 0 ? NULL : ID(d, j) == 10 ? (*env)->NewStringUTF(env, "") : str(env, d, j);
}

/* ---------- XcxXMLStreamContext: updates, applied when the bytes are asked for ---------- */

static jint add_edit(JNIEnv *env, jint h, jint tt, char op, jstring text, jint off, jint len, jintArray ret)
{
    int err, k = tt / 2, i;
    xcx_doc *d = xcx_tokenized(h, &err);
    xext *e;
    edit *x;
    if (!d) return err;
    if (tt < 0 || k >= d->tk.ntokens || !is_start(d, k)) return 2038;
    e = ext(d);
    for (i = 0; i < e->nedits; i++)
        if (e->edits[i].k == k && (op == 'd' || op == 'r') && (e->edits[i].op == 'd' || e->edits[i].op == 'r')) return 2037;
    e->edits = realloc(e->edits, sizeof(edit) * (e->nedits + 1));
    x = &e->edits[e->nedits++];
    memset(x, 0, sizeof *x);
    x->op = op;
    x->k = k;
    if (text) {
        jchar *u = malloc(sizeof(jchar) * (len + 1));
        (*env)->GetStringRegion(env, text, off, len, u);
        x->text = malloc(len * 3 + 1);
        x->len = tk_utf16_to_utf8(u, len, (unsigned char *)x->text);
        free(u);
    }
    if (ret) (*env)->SetIntArrayRegion(env, ret, 0, 1, &e->nedits);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jDeleteElement(JNIEnv *env, jclass c, jint h, jint tt)
{ return add_edit(env, h, tt, 'd', NULL, 0, 0, NULL); }

JNIEXPORT jint JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jReplaceElementWithXMLText(JNIEnv *env, jclass c, jint h, jint tt, jstring t, jint off, jint len, jintArray ret)
{ return add_edit(env, h, tt, 'r', t, off, len, ret); }

JNIEXPORT jint JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jInsertTextAfterElement(JNIEnv *env, jclass c, jint h, jint tt, jstring t, jint off, jint len, jintArray ret)
{ return add_edit(env, h, tt, 'a', t, off, len, ret); }

JNIEXPORT jint JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jInsertTextBeforeElement(JNIEnv *env, jclass c, jint h, jint tt, jstring t, jint off, jint len, jintArray ret)
{ return add_edit(env, h, tt, 'b', t, off, len, ret); }

/* the texts stay with the document until it is destroyed */
JNIEXPORT void JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jFreeSavedText(JNIEnv *env, jclass c, jintArray texts, jint n)
{
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jInitTransform(JNIEnv *env, jclass c, jint h, jint options)
{
    int err;
    xcx_doc *d = xcx_tokenized(h, &err);
    if (!d) return err;
    ext(d)->options = options;
    return 0;
}

JNIEXPORT void JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jDeleteGlobal(JNIEnv *env, jclass c, jint h, jint option)
{
    xcx_doc *d = doc(h);
    if (d) ext(d)->options |= option;
}

JNIEXPORT jboolean JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jIsDocumentModified(JNIEnv *env, jclass c, jint h)
{
    xcx_doc *d = xcx_get(XCX_DOC, h);
    xext *e = d ? d->ext : NULL;
    return e && (e->nedits > 0 || e->options) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jIsElementModified(JNIEnv *env, jclass c, jint h, jint tt)
{
    xcx_doc *d = xcx_get(XCX_DOC, h);
    xext *e = d ? d->ext : NULL;
    int i;
    for (i = 0; e && i < e->nedits; i++)
        if (e->edits[i].k == tt / 2 && (e->edits[i].op == 'd' || e->edits[i].op == 'r')) return JNI_TRUE;
    return JNI_FALSE;
}

#define OFF(d, k) ((d)->tk.byte_tokens[2 * (k) + 1])
#define BLEN(d, k) TK_LEN((d)->tk.byte_tokens[2 * (k)])

static int back_to_lt(xcx_doc *d, int b) { while (b > 0 && d->bytes[b] != '<') b--; return b; }

/* The bytes from..to with the edits and global deletes applied, into ret[0] and count[0]. */
static jint output(JNIEnv *env, xcx_doc *d, int from, int to, jobjectArray ret, jintArray count)
{
    xext *e = ext(d);
    paths_edit *sp = calloc(e->nedits + d->tk.ntokens + 1, sizeof(paths_edit));
    int ns = 0, i, k;
    for (i = 0; i < e->nedits; i++) {
        edit *x = &e->edits[i];
        paths_edit *p = &sp[ns++];
        paths_range(view(d, 1), x->k, &p->s, &p->e);
        if (x->op == 'b') p->e = p->s;
        if (x->op == 'a') p->s = p->e;
        p->text = x->text;
        p->len = x->len;
        p->seq = i;
    }
    for (k = 0; k < d->tk.ntokens; k++) {
        int id = ID(d, k), s = -1, en = 0, j;
        if ((e->options & 1) && (id == 20 || id == 82)) {
            for (s = back_to_lt(d, OFF(d, k)), en = OFF(d, k); en + 1 < d->len && !(d->bytes[en] == '?' && d->bytes[en + 1] == '>'); en++);
            en += 2;
        } else if ((e->options & 2) && id == 23) {
            for (j = k; j < d->tk.ntokens && ID(d, j) != 27; j++);
            s = back_to_lt(d, OFF(d, k));
            en = OFF(d, j) + 1;
        } else if ((e->options & 4) && id == 18) {
            s = back_to_lt(d, OFF(d, k));
            en = OFF(d, k + 1) + BLEN(d, k + 1) + 2;
        } else if ((e->options & 8) && id == 16) {
            s = OFF(d, k) - 4;
            en = OFF(d, k) + BLEN(d, k) + 3;
        }
        if (s >= 0) { sp[ns].s = s; sp[ns].e = en; sp[ns].seq = -1; ns++; }
    }
    paths_write(env, view(d, 1), from, to, from == 0 && to == d->len, sp, ns, ret, count);
    free(sp);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jGetDocumentByteArray(JNIEnv *env, jclass c, jint h, jobjectArray ret, jintArray count)
{
    int err;
    xcx_doc *d = xcx_tokenized(h, &err);
    return d ? output(env, d, 0, d->len, ret, count) : err;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_XcxXMLStreamContext_jGetElementByteArray(JNIEnv *env, jclass c, jint h, jint tt, jobjectArray ret, jintArray count)
{
    int err, s, e;
    xcx_doc *d = xcx_tokenized(h, &err);
    if (!d) return err;
    if (tt < 0 || tt / 2 >= d->tk.ntokens || !is_start(d, tt / 2)) return 2038;
    paths_range(view(d, 1), tt / 2, &s, &e);
    return output(env, d, s, e, ret, count);
}

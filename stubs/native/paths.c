/*
 * Plain stand-in of the XML accelerator device, part of the stand-ins of its JNI libraries
 * libtarariraxj.so and libtararixpath.so (see README). It is not an XPath engine: it parses the
 * absolute child paths both libraries take into steps, finds the elements they select in a
 * document's tokens, and writes the document's bytes with deletes, inserts and replacements.
 */
#include <stdlib.h>
#include <string.h>
#include "paths.h"

#define ID(d, k) TK_ID((d).tok[2 * (k)])
#define LEN(d, k) TK_LEN((d).tok[2 * (k)])
#define OFF(d, k) ((d).tok[2 * (k) + 1])

/* ------------------------------------------------------------- parsing */

static int name_char(char c) { return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                                      || c == '_' || c == '-' || c == '.' || (c & 0x80); }

static const char *skip(const char *p, const char *set)
{
    while (*p && strchr(set, *p))
        p++;
    return p;
}

/* a name (an NCName unless loose) at *p, or NULL */
static char *name(const char **p, int loose)
{
    const char *s = *p;
    while (name_char(**p))
        (*p)++;
    if (*p == s || (!loose && ((*s >= '0' && *s <= '9') || *s == '-' || *s == '.')))
        return NULL;
    return strndup(s, *p - s);
}

/* [local-name()='x'] at the '[' */
static int predicate(const char **p, paths_step *st, const char *blank, int loose)
{
    const char *q;
    *p = skip(*p + 1, blank);
    if (strncmp(*p, "local-name()", 12) || st->lname)
        return PATHS_BAD_STEP;
    *p = skip(*p + 12, blank);
    if (**p == '=')
        *p = skip(*p + 1, blank);
    else if (!loose)
        return PATHS_BAD_STEP;
    if ((**p != '\'' && **p != '"') || !(q = strchr(*p + 1, **p)) || (loose && q - *p > 128))
        return PATHS_BAD_STEP;
    st->lname = strndup(*p + 1, q - *p - 1);
    *p = skip(q + 1, blank);
    if (**p != ']')
        return PATHS_BAD_STEP;
    (*p)++;
    return PATHS_OK;
}

static int parse(const char *text, paths_expr *x, int loose)
{
    const char *blank = loose ? " \t\r\n" : " \t", *gap = loose ? blank : "", *p = skip(text, blank);
    int r;
    x->text = strdup(text);
    if (*p != '/')
        return PATHS_NOT_ABSOLUTE;
    while (*p == '/') {
        paths_step *st = &x->steps[x->nsteps];
        if (x->nsteps == PATHS_STEPS)
            return PATHS_TOO_MANY_STEPS;
        x->nsteps++;
        p = skip(p + 1, gap);
        if (*p == '*') {
            st->local = strdup("*");
            p++;
        } else if (!(st->local = name(&p, loose))) {
            return PATHS_BAD_STEP;
        } else if (loose && *p == ':' && strlen(st->local) > 63) {
            return PATHS_TRAILING;                      /* libtararixpath's longest prefix */
        } else if (*p == ':') {
            st->prefix = st->local;
            p++;
            if (*p == '*' && !loose) {
                st->local = strdup("*");
                p++;
            } else if (!(st->local = name(&p, loose)))
                return PATHS_BAD_STEP;
        }
        if (loose && strlen(st->local) > 127)
            return PATHS_TRAILING;                      /* and longest name */
        for (p = skip(p, gap); *p == '[' && (!loose || (!strcmp(st->local, "*") && !st->lname)); p = skip(p, gap))
            if ((r = predicate(&p, st, blank, loose)))
                return r;
    }
    return *skip(p, blank) ? PATHS_TRAILING : PATHS_OK;
}

int paths_parse(const char *text, paths_expr *x, int loose)
{
    int r;
    memset(x, 0, sizeof *x);
    if ((r = parse(text, x, loose)))
        paths_free(x);
    return r;
}

void paths_free(paths_expr *x)
{
    int i;
    for (i = 0; i < x->nsteps; i++) {
        free(x->steps[i].prefix);
        free(x->steps[i].local);
        free(x->steps[i].lname);
    }
    free(x->text);
    memset(x, 0, sizeof *x);
}

/* ---------------------------------------------------------- evaluation */

static int is_start(paths_doc d, int k)
{
    return ID(d, k) == 1 || (ID(d, k) == 2 && (k == 0 || ID(d, k - 1) != 1));
}

static int tok_is(paths_doc d, int k, const char *s)
{
    size_t n = strlen(s);
    return (size_t)LEN(d, k) == n && !memcmp(d.bytes + OFF(d, k), s, n);
}

static int step_matches(paths_doc d, const paths_step *st, int k)
{
    int p = ID(d, k) == 1 ? k : -1, l = p >= 0 ? k + 1 : k;
    if (st->lname && !tok_is(d, l, st->lname))
        return 0;
    if (st->prefix ? p < 0 || !tok_is(d, p, st->prefix) : p >= 0 && strcmp(st->local, "*"))
        return 0;
    return !strcmp(st->local, "*") || tok_is(d, l, st->local);
}

int paths_eval(paths_doc d, const paths_expr *x, int *out)
{
    char ok[PATHS_STEPS + 1];                           /* the elements open at each depth matched */
    int depth = 0, k, n = 0;
    ok[0] = 1;
    for (k = 0; k < d.n; k++) {
        if (is_start(d, k)) {
            int m = depth < x->nsteps && ok[depth] && step_matches(d, &x->steps[depth], k);
            if (m && depth == x->nsteps - 1) {
                if (out)
                    out[n] = 2 * k;
                n++;
            }
            if (++depth <= PATHS_STEPS)
                ok[depth] = (char)m;
        } else if (ID(d, k) == 13 || ID(d, k) == 14) {
            depth--;
        }
    }
    return n;
}

/* --------------------------------------------------------------- edits */

int paths_end(paths_doc d, int k)
{
    int depth = 0;
    for (; k < d.n; k++) {
        if (is_start(d, k))
            depth++;
        else if ((ID(d, k) == 13 || ID(d, k) == 14) && --depth == 0)
            return k;
    }
    return d.n - 1;
}

void paths_range(paths_doc d, int k, int *s, int *e)
{
    int a = OFF(d, k), b = OFF(d, paths_end(d, k));
    while (a > 0 && d.bytes[a] != '<')
        a--;
    while (b < d.len && d.bytes[b] != '>')
        b++;
    *s = a;
    *e = b < d.len ? b + 1 : b;
}

static int by_place(const void *a, const void *b)
{
    const paths_edit *x = a, *y = b;
    return x->s != y->s ? x->s - y->s : x->e != y->e ? x->e - y->e : x->kind != y->kind ? x->kind - y->kind : x->seq - y->seq;
}

jint paths_write(JNIEnv *env, paths_doc d, int from, int to, int whole, paths_edit *edits, int n,
                 jobjectArray out, jintArray length)
{
    int i, pos = from, cap = to - from + 1;
    jint size = 0;
    char *buf;
    jbyteArray bytes;
    qsort(edits, n, sizeof *edits, by_place);
    for (i = 0; i < n; i++)
        cap += edits[i].len;
    buf = malloc(cap);
    for (i = 0; i < n; i++) {
        paths_edit *x = &edits[i];
        if (x->s < pos || x->e > to || (!whole && (x->s == from || x->e == to)))
            continue;
        memcpy(buf + size, d.bytes + pos, x->s - pos);
        size += x->s - pos;
        if (x->text) {
            memcpy(buf + size, x->text, x->len);
            size += x->len;
        }
        pos = x->e;
    }
    memcpy(buf + size, d.bytes + pos, to - pos);
    size += to - pos;
    bytes = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, bytes, 0, size, (jbyte *)buf);
    (*env)->SetObjectArrayElement(env, out, 0, bytes);
    (*env)->SetIntArrayRegion(env, length, 0, 1, &size);
    free(buf);
    return 0;
}

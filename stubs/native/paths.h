/*
 * Plain stand-in of the XML accelerator device, part of the stand-ins of its JNI libraries
 * libtarariraxj.so (rax_fastxpath.c) and libtararixpath.so (xpath.c), see README: the absolute
 * child paths both evaluate over a document's tokens and the edits both apply to its bytes.
 */
#ifndef PATHS_H
#define PATHS_H

#include <jni.h>
#include "tokenizer.h"

#define PATHS_STEPS 32

/* what paths_parse found; each library gives them its own status */
enum { PATHS_OK, PATHS_NOT_ABSOLUTE, PATHS_TOO_MANY_STEPS, PATHS_BAD_STEP, PATHS_TRAILING };

typedef struct { char *prefix, *local, *lname; } paths_step;   /* local "*" is any; lname a local-name() test */
typedef struct { int nsteps; paths_step steps[PATHS_STEPS]; char *text; } paths_expr;

/* A document's token list (tokenizer.h: two ints a token) and the bytes its offsets count. */
typedef struct { const int *tok; int n; const unsigned char *bytes; int len; } paths_doc;

/* An edit: bytes [s, e) replaced by text (len bytes, none when NULL); s == e inserts there.
 * Edits at one place apply inserts first, then by kind, then by seq. */
typedef struct { int s, e, kind, seq; char *text; int len; } paths_edit;

/* Parses an absolute child path: /a/p:b, '*', [local-name()='x'], names compared as written.
 * Strict (libtarariraxj): blanks only around the path, NCNames, p:* and a predicate on any step.
 * Loose (libtararixpath): blanks anywhere, any name characters, the predicate only on '*', its
 * '=' optional. Returns PATHS_*; on a failure *x holds nothing. */
int paths_parse(const char *text, paths_expr *x, int loose);
void paths_free(paths_expr *x);

/* The elements x selects, as token list indexes (2 ints a token) into out when given; returns
 * their count. Names are compared with the bytes of d. */
int paths_eval(paths_doc d, const paths_expr *x, int *out);

/* the token closing the element started at token k (13 or 14) */
int paths_end(paths_doc d, int k);
/* the byte range [*s, *e) of the element started at token k */
void paths_range(paths_doc d, int k, int *s, int *e);

/* Writes bytes [from, to) of d with the n edits applied (sorted in place) into out[0], a new
 * byte array, and its size into length[0]. Edits reaching outside, or into an edit before them,
 * are passed over; unless whole, so are those at the edges. */
jint paths_write(JNIEnv *env, paths_doc d, int from, int to, int whole, paths_edit *edits, int n,
                 jobjectArray out, jintArray length);

#endif

/*
 * Plain stand-in for the XML accelerator device (see README): the handle table that
 * libtararixcx.so keeps and libtararixpath.so shares. A handle is an index into this one table;
 * 003's natives take document handles as int, so they stay small.
 */
#ifndef XCX_H
#define XCX_H

#include <jni.h>
#include "tokenizer.h"

#define XCX_BUFFER 1   /* a pool buffer: XMLBufferPool, BufferPool, MappedBuffer */
#define XCX_JOB 2      /* token bytes of a Tokenizer job not yet read */
#define XCX_DOC 3      /* an XMLDocument */

typedef struct xcx_doc {
    unsigned char *bytes;       /* a copy of the document bytes */
    int len;
    int tokenized;              /* tk holds the tokens (byte_tokens index bytes[]) */
    tk_doc tk;
    void *ext;                  /* libtararixpath's state of this document */
    void (*ext_free)(void *);
} xcx_doc;

/* Stores p under a new handle (1, 2, ...); -1 when the table is full. */
int xcx_put(int kind, void *p);
/* The object of a handle of that kind, or NULL. */
void *xcx_get(int kind, jlong handle);
/* The document of a handle, tokenized; NULL (and *err set) when it is missing or malformed. */
xcx_doc *xcx_tokenized(jlong handle, int *err);

#endif

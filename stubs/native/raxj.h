/*
 * Plain stand-in for the XML accelerator device's JNI library libtarariraxj.so (see README): the
 * document table that the library's C files share. Not the device.
 */
#ifndef RAXJ_H
#define RAXJ_H

#include <jni.h>
#include "tokenizer.h"

typedef struct raxj_doc {
    unsigned char *in;          /* a copy of the document bytes as given */
    int len;
    int tokenized;              /* tk holds the tokens of a well-formed document */
    tk_doc tk;                  /* byte token lists count bytes of tk.utf8 */
    void *ext;                  /* for other C files of the library; freed by ext_free */
    void (*ext_free)(void *);
} raxj_doc;

/* The document of a handle from RaxDocument.jCreateDocumentHandle, or NULL. */
raxj_doc *raxj_doc_get(jlong handle);

/* Detail for the message of the next RaxErrorCode.getMessage(code) on this thread. */
void raxj_set_error_detail(int code, const char *detail);

#endif

/*
 * Plain stand-in for the XML accelerator device: the tokenizer shared by the stand-in JNI
 * libraries libtarariraxj.so, libtararixcx.so and libtararixpath.so (see README). It is not the
 * device; it tokenizes in software, in plain C without JNI.
 *
 * The token layout is the one com/allezo/xml/rax/token/XmlToken.java describes: two ints a token,
 * the first is id | length << 8, the second the offset. Token 0 has id 0; the last token is
 * SIZE_TOKEN (76) with length 0 and the offset of the document end. The three token arrays hold
 * the same token sequence: char_tokens count UTF-16 units of chars[], byte_tokens count bytes of
 * the input as given (a BOM included), utf8_tokens count bytes of utf8[] (the document in UTF-8,
 * without a BOM; for UTF-8 input without a BOM it equals the input).
 */
#ifndef TK_TOKENIZER_H
#define TK_TOKENIZER_H

/* encodings: the values of com.allezo.tokenizer.CharacterEncoding */
#define TK_ENC_UNKNOWN 0
#define TK_ENC_ASCII 1
#define TK_ENC_UTF8 2
#define TK_ENC_UTF16LE 3
#define TK_ENC_UTF16BE 4
#define TK_ENC_LATIN1 5

/* error codes: the values of com.allezo.xml.rax.RaxErrorCode */
#define TK_OK 0
#define TK_UNSUPPORTED_ENCODING 5
#define TK_OUT_OF_MEMORY 7
#define TK_INVALID_CHAR 9
#define TK_DECODER_FAILURE 16
#define TK_UNMAPPABLE_CHAR 17
#define TK_FILE_TOO_SMALL 19
#define TK_CANNOT_TOKENIZE 1001
#define TK_INVALID_XML_DOCUMENT 1008

/* statistics slots, the order RaxDocument reads them in */
#define TK_STAT_ELEMENT_COUNT 0
#define TK_STAT_ATTRIBUTE_COUNT 1
#define TK_STAT_NAMESPACEDECL_COUNT 2
#define TK_STAT_DEFAULTNAMESPACE_DECL_COUNT 3
#define TK_STAT_MAX_ELEMENT_DEPTH 4
#define TK_STAT_MAX_ATTR_PER_ELEMENT 5
#define TK_STAT_MAX_NSDECL_PER_ELEMENT 6
#define TK_STAT_ELEMENT_WITH_ATTR_COUNT 7
#define TK_STAT_ELEMENTS_WITH_NSDECL_COUNT 8
#define TK_STAT_ENTITYREF_COUNT 9
#define TK_STAT_TEXTNODE_COUNT 10
#define TK_STAT_CHARREF_COUNT 11
#define TK_STAT_HAS_CARRIAGERETURNS 12
#define TK_STAT_HAS_ENTITY_DECLS 13
#define TK_STAT_HAS_COMMENTS 14
#define TK_STAT_HAS_PI 15
#define TK_STAT_SIZE 16

/* the markup-only hash: three 8-byte values over ids, names, namespace URIs and the places of text
 * nodes, their text and attribute values left out */
#define TK_HASH_SIZE 24

#define TK_ID(t) ((t) & 0xff)
#define TK_LEN(t) ((int)((unsigned)(t) >> 8))

typedef struct tk_doc {
    int ntokens;               /* tokens in each array; the arrays hold 2 * ntokens ints */
    int *char_tokens;
    int *byte_tokens;
    int *utf8_tokens;
    unsigned short *chars;     /* the document decoded to UTF-16, without a BOM */
    int nchars;
    int *char_to_byte;         /* nchars + 1 entries: input byte offset of each char */
    unsigned char *utf8;       /* the document in UTF-8, without a BOM */
    int nutf8;
    int *char_to_utf8;         /* nchars + 1 entries: utf8[] offset of each char */
    int encoding;              /* TK_ENC_* in use */
    int bom;                   /* bytes of byte order mark skipped */
    int all_ascii;             /* no BOM, a single-byte encoding and every byte below 0x80 */
    int stats[TK_STAT_SIZE];
    unsigned char hash[TK_HASH_SIZE];
    int error;                 /* TK_OK or an error code */
    int err_offset;            /* input byte offset of the error */
    int err_line, err_column;  /* 1-based */
    char err_msg[300];         /* what was found, and where */
} tk_doc;

/*
 * Decodes and tokenizes len bytes. encoding is TK_ENC_UNKNOWN to detect it (BOM, first bytes,
 * then the XML declaration), else the encoding to use. Fills *d (free it with tk_free, also after
 * an error) and returns d->error.
 */
int tk_tokenize(const unsigned char *in, int len, int encoding, tk_doc *d);

void tk_free(tk_doc *d);

/* The plain message of an error code (never NULL). */
const char *tk_message(int code);

/* The encoding of a document: TK_ENC_*, or TK_ENC_UNKNOWN for an unsupported declaration;
 * *bom receives the byte order mark length. */
int tk_detect_encoding(const unsigned char *in, int len, int *bom);

/* Replaces CR LF and lone CR by LF in place; returns the new length. */
int tk_normalize_line_breaks(unsigned short *s, int n);

/* Encodes n UTF-16 units as UTF-8 into out (room for 3 * n bytes); returns the byte count. */
int tk_utf16_to_utf8(const unsigned short *s, int n, unsigned char *out);

#endif

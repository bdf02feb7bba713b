/*
 * Plain stand-in for the XML accelerator device: the software tokenizer shared by the stand-in
 * JNI libraries (see tokenizer.h and README). Not the device.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "tokenizer.h"

typedef unsigned short uc;

typedef struct {
    tk_doc *d;
    const uc *c;
    int n, p;
    int cap;
    int *tok;
    int has_doctype;
    int text_open;                   /* the last token was text (for the text node count) */
    unsigned long long h[3];
} st;

/* ---------- messages ---------- */

const char *tk_message(int code)
{
    switch (code) {
    case 0: return "Action successful";
    case 5: return "Unsupported encoding";
    case 6: return "Invalid parameter";
    case 7: return "Out of memory";
    case 9: return "Invalid character";
    case 13: return "Document not tokenized";
    case 16: return "Decoder failure: the bytes do not match the document encoding";
    case 17: return "Unmappable character";
    case 18: return "Unknown encoding";
    case 19: return "File too small: the document is empty";
    case 1001: return "Cannot tokenize: the XML document is not well-formed";
    case 1008: return "Invalid XML document";
    case 1010: return "Validation not enabled";
    }
    return "Error";
}

/* ---------- encodings ---------- */

static int ieq(const char *a, const char *b)
{
    for (; *a && *b; a++, b++) {
        char x = *a, y = *b;
        if (x >= 'a' && x <= 'z') x -= 32;
        if (y >= 'a' && y <= 'z') y -= 32;
        if (x != y) return 0;
    }
    return *a == *b;
}

static int encoding_of_name(const char *name)
{
    if (ieq(name, "UTF-8") || ieq(name, "UTF8")) return TK_ENC_UTF8;
    if (ieq(name, "UTF-16") || ieq(name, "UTF-16LE") || ieq(name, "UTF-16BE")) return -1;
    if (ieq(name, "ISO-8859-1") || ieq(name, "ISO8859-1") || ieq(name, "ISO_8859-1")
        || ieq(name, "LATIN1") || ieq(name, "L1")) return TK_ENC_LATIN1;
    if (ieq(name, "US-ASCII") || ieq(name, "ASCII")) return TK_ENC_ASCII;
    return TK_ENC_UNKNOWN;
}

/* The encoding pseudo-attribute of an XML declaration in an ASCII-based encoding, or "". */
static void declared_encoding(const unsigned char *in, int len, char *out, int size)
{
    int i, end;
    out[0] = 0;
    if (len < 6 || memcmp(in, "<?xml", 5) != 0) return;
    for (end = 5; end + 1 < len && !(in[end] == '?' && in[end + 1] == '>'); end++);
    for (i = 5; i + 8 < end; i++) {
        if (memcmp(in + i, "encoding", 8) == 0) {
            int j = i + 8, k = 0;
            unsigned char q;
            while (j < end && (in[j] == ' ' || in[j] == '\t' || in[j] == '\r' || in[j] == '\n' || in[j] == '=')) j++;
            if (j >= end || (in[j] != '"' && in[j] != '\'')) return;
            q = in[j++];
            while (j < end && in[j] != q && k < size - 1) out[k++] = (char)in[j++];
            out[k] = 0;
            return;
        }
    }
}

int tk_detect_encoding(const unsigned char *in, int len, int *bom)
{
    char name[64];
    int e;
    *bom = 0;
    if (len >= 3 && in[0] == 0xEF && in[1] == 0xBB && in[2] == 0xBF) { *bom = 3; return TK_ENC_UTF8; }
    if (len >= 2 && in[0] == 0xFE && in[1] == 0xFF) { *bom = 2; return TK_ENC_UTF16BE; }
    if (len >= 2 && in[0] == 0xFF && in[1] == 0xFE) { *bom = 2; return TK_ENC_UTF16LE; }
    if (len >= 4 && in[0] == 0 && in[1] == '<' && in[2] == 0 && in[3] == '?') return TK_ENC_UTF16BE;
    if (len >= 4 && in[0] == '<' && in[1] == 0 && in[2] == '?' && in[3] == 0) return TK_ENC_UTF16LE;
    declared_encoding(in, len, name, sizeof name);
    if (!name[0]) return TK_ENC_UTF8;
    e = encoding_of_name(name);
    return e < 0 ? TK_ENC_UNKNOWN : e;   /* UTF-16 declared but the bytes are 8-bit */
}

static int fail_at_byte(tk_doc *d, int code, int off, const char *what)
{
    d->error = code;
    d->err_offset = off;
    snprintf(d->err_msg, sizeof d->err_msg, "%s at byte %d", what, off);
    return code;
}

/* Decodes in[bom..len) into d->chars and d->char_to_byte. */
static int decode(tk_doc *d, const unsigned char *in, int len)
{
    int i = d->bom, n = 0, enc = d->encoding;
    uc *c = malloc(sizeof(uc) * (len + 1));
    int *m = malloc(sizeof(int) * (len + 2));
    d->chars = c;
    d->char_to_byte = m;
    if (!c || !m) return fail_at_byte(d, TK_OUT_OF_MEMORY, 0, "out of memory");
    d->all_ascii = (d->bom == 0 && enc != TK_ENC_UTF16LE && enc != TK_ENC_UTF16BE);
    while (i < len) {
        unsigned b = in[i];
        if (enc == TK_ENC_UTF16LE || enc == TK_ENC_UTF16BE) {
            unsigned u;
            if (i + 1 >= len) return fail_at_byte(d, TK_DECODER_FAILURE, i, "odd byte count in UTF-16 data");
            u = enc == TK_ENC_UTF16LE ? (in[i] | in[i + 1] << 8) : (in[i] << 8 | in[i + 1]);
            m[n] = i;
            c[n++] = (uc)u;
            i += 2;
            continue;
        }
        if (b >= 0x80) d->all_ascii = 0;
        if (b < 0x80 || enc == TK_ENC_LATIN1) {
            m[n] = i;
            c[n++] = (uc)b;
            i++;
        } else if (enc == TK_ENC_ASCII) {
            return fail_at_byte(d, TK_UNMAPPABLE_CHAR, i, "byte above 0x7F in US-ASCII data");
        } else {
            int k, need = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : 1;
            unsigned v = b >= 0xF0 ? b & 7 : b >= 0xE0 ? b & 15 : b & 31;
            if (b < 0xC2 || b > 0xF4)
                return fail_at_byte(d, TK_DECODER_FAILURE, i, "invalid UTF-8 byte sequence");
            for (k = 1; k <= need; k++) {
                if (i + k >= len || (in[i + k] & 0xC0) != 0x80)
                    return fail_at_byte(d, TK_DECODER_FAILURE, i, "invalid UTF-8 byte sequence");
                v = v << 6 | (in[i + k] & 0x3F);
            }
            if ((need == 2 && v < 0x800) || (need == 3 && (v < 0x10000 || v > 0x10FFFF))
                || (v >= 0xD800 && v <= 0xDFFF))
                return fail_at_byte(d, TK_DECODER_FAILURE, i, "invalid UTF-8 byte sequence");
            m[n] = i;
            if (v >= 0x10000) {
                v -= 0x10000;
                c[n++] = (uc)(0xD800 | v >> 10);
                m[n] = i + need + 1;   /* the low surrogate spans no bytes of its own */
                c[n++] = (uc)(0xDC00 | (v & 0x3FF));
            } else {
                c[n++] = (uc)v;
            }
            i += need + 1;
        }
    }
    m[n] = len;
    d->nchars = n;
    return 0;
}

int tk_utf16_to_utf8(const unsigned short *s, int n, unsigned char *out)
{
    int i, k = 0;
    for (i = 0; i < n; i++) {
        unsigned v = s[i];
        if (v >= 0xD800 && v < 0xDC00 && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000) {
            v = 0x10000 + ((v - 0xD800) << 10) + (s[++i] - 0xDC00);
            out[k++] = (unsigned char)(0xF0 | v >> 18);
            out[k++] = (unsigned char)(0x80 | (v >> 12 & 0x3F));
            out[k++] = (unsigned char)(0x80 | (v >> 6 & 0x3F));
            out[k++] = (unsigned char)(0x80 | (v & 0x3F));
        } else if (v < 0x80) {
            out[k++] = (unsigned char)v;
        } else if (v < 0x800) {
            out[k++] = (unsigned char)(0xC0 | v >> 6);
            out[k++] = (unsigned char)(0x80 | (v & 0x3F));
        } else {
            out[k++] = (unsigned char)(0xE0 | v >> 12);
            out[k++] = (unsigned char)(0x80 | (v >> 6 & 0x3F));
            out[k++] = (unsigned char)(0x80 | (v & 0x3F));
        }
    }
    return k;
}

int tk_normalize_line_breaks(unsigned short *s, int n)
{
    int i, k = 0;
    for (i = 0; i < n; i++) {
        if (s[i] == '\r') {
            s[k++] = '\n';
            if (i + 1 < n && s[i + 1] == '\n') i++;
        } else {
            s[k++] = s[i];
        }
    }
    return k;
}

/* ---------- tokenizing ---------- */

static int fail(st *s, int at, const char *fmt, const char *arg)
{
    tk_doc *d = s->d;
    char what[200];
    int i, line = 1, col = 1;
    if (d->error) return d->error;
    if (at > s->n) at = s->n;
    for (i = 0; i < at; i++) {
        if (s->c[i] == '\n' || (s->c[i] == '\r' && !(i + 1 < at && s->c[i + 1] == '\n'))) { line++; col = 1; }
        else if (s->c[i] != '\r') col++;
    }
    snprintf(what, sizeof what, fmt, arg ? arg : "");
    d->error = TK_CANNOT_TOKENIZE;
    d->err_offset = d->char_to_byte[at];
    d->err_line = line;
    d->err_column = col;
    snprintf(d->err_msg, sizeof d->err_msg, "%s at line %d, column %d", what, line, col);
    return d->error;
}

static void hash_add(st *s, unsigned v)
{
    /* FNV-1a 64 in three variants */
    s->h[0] = (s->h[0] ^ v) * 1099511628211ULL;
    s->h[1] = (s->h[1] ^ (v * 31 + 7)) * 1099511628211ULL;
    s->h[2] = (s->h[2] ^ v) * 0x100000001b3ULL + 0x9E3779B97F4A7C15ULL;
}

static int emit(st *s, int id, int off, int len)
{
    if (s->d->ntokens * 2 + 2 > s->cap) {
        int *t = realloc(s->tok, sizeof(int) * (s->cap = s->cap * 2 + 64));
        if (!t) { s->d->error = TK_OUT_OF_MEMORY; return -1; }
        s->tok = t;
    }
    s->tok[s->d->ntokens * 2] = id | len << 8;
    s->tok[s->d->ntokens * 2 + 1] = off;
    s->d->ntokens++;
    switch (id) {   /* markup tokens go into the hash (ids above the chars), names and namespace URIs with their chars */
    case 1: case 2: case 4: case 5: case 9: case 11: case 14: case 18: case 23: case 77:
        { int i; hash_add(s, 0x10000 | id); for (i = 0; i < len; i++) hash_add(s, s->c[off + i]); }
        break;
    case 3: case 7: case 10: case 12: case 13: case 16: case 27:
        hash_add(s, 0x10000 | id);
        break;
    }
    return 0;
}

#define AT(i) ((i) < s->n ? s->c[i] : 0)

static int is_ws(unsigned c) { return c == ' ' || c == '\t' || c == '\n' || c == '\r'; }

static int is_name_start(unsigned c)
{
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == ':'
        || (c >= 0xC0 && c != 0xD7 && c != 0xF7 && c < 0xFFFE);
}

static int is_name_char(unsigned c)
{
    return is_name_start(c) || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == 0xB7;
}

static int is_xml_char(unsigned c)
{
    return c >= 0x20 ? c < 0xFFFE : (c == '\t' || c == '\n' || c == '\r');
}

static int starts(st *s, const char *lit)
{
    int i;
    for (i = 0; lit[i]; i++)
        if (AT(s->p + i) != (unsigned char)lit[i]) return 0;
    return 1;
}

static void skip_ws(st *s) { while (s->p < s->n && is_ws(s->c[s->p])) s->p++; }

/* Reads a name at s->p; returns its length (0 if none) and the colon position or -1. */
static int name(st *s, int *colon)
{
    int b = s->p;
    *colon = -1;
    if (!is_name_start(AT(s->p))) return 0;
    while (s->p < s->n && is_name_char(s->c[s->p])) {
        if (s->c[s->p] == ':') {
            if (*colon >= 0 || s->p == b) return 0;
            *colon = s->p;
        }
        s->p++;
    }
    if (*colon == s->p - 1) return 0;
    return s->p - b;
}

static int same(st *s, int a, int b, int len)
{
    return memcmp(s->c + a, s->c + b, sizeof(uc) * len) == 0;
}

/* the chars at off are the ASCII literal lit */
static int is_lit(st *s, int off, const char *lit)
{
    int i;
    for (i = 0; lit[i]; i++)
        if (off + i >= s->n || s->c[off + i] != (unsigned char)lit[i]) return 0;
    return 1;
}

static int check_chars(st *s, int b, int e)
{
    int i;
    for (i = b; i < e; i++) {
        unsigned c = s->c[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < e && s->c[i + 1] >= 0xDC00 && s->c[i + 1] < 0xE000) { i++; continue; }
        if (!is_xml_char(c) || (c >= 0xD800 && c < 0xE000)) return fail(s, i, "invalid XML character", NULL);
    }
    return 0;
}

/* A reference at s->p ('&'); emits 59 or 75. */
static int reference(st *s)
{
    int b = ++s->p, colon;
    if (AT(s->p) == '#') {
        unsigned long v = 0;
        int hex, digits = 0;
        s->p++;
        hex = AT(s->p) == 'x';
        if (hex) s->p++;
        for (; s->p < s->n && s->c[s->p] != ';'; s->p++, digits++) {
            unsigned c = s->c[s->p];
            int x = c >= '0' && c <= '9' ? (int)c - '0'
                : hex && c >= 'a' && c <= 'f' ? (int)c - 'a' + 10
                : hex && c >= 'A' && c <= 'F' ? (int)c - 'A' + 10 : -1;
            if (x < 0) return fail(s, s->p, "invalid character reference", NULL);
            v = v * (hex ? 16 : 10) + x;
            if (v > 0x10FFFF) return fail(s, b - 1, "character reference out of range", NULL);
        }
        if (AT(s->p) != ';' || digits == 0) return fail(s, b - 1, "unterminated character reference", NULL);
        if (v >= 0x10000 ? 0 : (!is_xml_char((unsigned)v) || (v >= 0xD800 && v < 0xE000)))
            return fail(s, b - 1, "character reference to an invalid XML character", NULL);
        s->d->stats[TK_STAT_CHARREF_COUNT]++;
        emit(s, 75, b + 1, s->p - b - 1);
    } else {
        int len = name(s, &colon);
        if (len == 0 || AT(s->p) != ';') return fail(s, b - 1, "invalid entity reference", NULL);
        if (!s->has_doctype) {
            static const char *builtin[] = { "amp", "lt", "gt", "quot", "apos" };
            int i, k, known = 0;
            for (i = 0; i < 5 && !known; i++) {
                for (k = 0; k < len && builtin[i][k] == s->c[b + k]; k++);
                known = k == len && builtin[i][k] == 0;
            }
            if (!known) return fail(s, b - 1, "undeclared entity", NULL);
        }
        s->d->stats[TK_STAT_ENTITYREF_COUNT]++;
        emit(s, 59, b, len);
    }
    s->p++;
    return s->d->error;
}

/* Character data up to '<' or end: chunks split by references. */
static int text(st *s)
{
    while (s->p < s->n && s->c[s->p] != '<') {
        if (!s->text_open) { s->d->stats[TK_STAT_TEXTNODE_COUNT]++; hash_add(s, 0x10000 | 79); }   /* a text node's place */
        s->text_open = 1;
        if (s->c[s->p] == '&') {
            if (reference(s)) return s->d->error;
        } else {
            int b = s->p, ws = 1, cr = 0;
            for (; s->p < s->n && s->c[s->p] != '<' && s->c[s->p] != '&'; s->p++) {
                unsigned c = s->c[s->p];
                if (c == '\r') cr = 1;
                else if (!is_ws(c)) ws = 0;
                if (c == '>' && s->p >= b + 2 && s->c[s->p - 1] == ']' && s->c[s->p - 2] == ']')
                    return fail(s, s->p - 2, "']]>' in character data", NULL);
            }
            if (check_chars(s, b, s->p)) return s->d->error;
            if (cr) s->d->stats[TK_STAT_HAS_CARRIAGERETURNS] = 1;
            emit(s, ws ? (cr ? 81 : 80) : (cr ? 15 : 79), b, s->p - b);
        }
    }
    return 0;
}

/* "<!--" at s->p */
static int comment(st *s)
{
    int b = s->p + 4;
    for (s->p = b; s->p < s->n; s->p++) {
        if (s->c[s->p] == '-' && AT(s->p + 1) == '-') {
            if (AT(s->p + 2) != '>') return fail(s, s->p, "'--' in a comment", NULL);
            if (check_chars(s, b, s->p)) return s->d->error;
            emit(s, 16, b, s->p - b);
            s->d->stats[TK_STAT_HAS_COMMENTS] = 1;
            s->p += 3;
            return 0;
        }
    }
    return fail(s, b - 4, "unterminated comment", NULL);
}

/* "<?" at s->p */
static int pi(st *s)
{
    int b = s->p + 2, colon, len, db;
    s->p = b;
    len = name(s, &colon);
    if (len == 0) return fail(s, b, "invalid processing instruction target", NULL);
    if (len == 3 && (s->c[b] | 32) == 'x' && (s->c[b + 1] | 32) == 'm' && (s->c[b + 2] | 32) == 'l')
        return fail(s, b - 2, "XML declaration not at the start of the document", NULL);
    emit(s, 18, b, len);
    if (!starts(s, "?>") && !is_ws(AT(s->p))) return fail(s, s->p, "invalid processing instruction", NULL);
    skip_ws(s);
    for (db = s->p; s->p < s->n && !starts(s, "?>"); s->p++);
    if (s->p >= s->n) return fail(s, b - 2, "unterminated processing instruction", NULL);
    if (check_chars(s, db, s->p)) return s->d->error;
    emit(s, 19, db, s->p - db);
    s->d->stats[TK_STAT_HAS_PI] = 1;
    s->p += 2;
    return 0;
}

/* One quoted value at s->p; ns != 0 gives one 77/11 token and 12, else 78/6, refs and 7. */
static int attr_value(st *s, int ns)
{
    unsigned q = AT(s->p);
    int b;
    if (q != '"' && q != '\'') return fail(s, s->p, "attribute value not quoted", NULL);
    b = ++s->p;
    while (s->p < s->n && s->c[s->p] != q) {
        unsigned c = s->c[s->p];
        if (c == '<') return fail(s, s->p, "'<' in an attribute value", NULL);
        if (c == '&' && !ns) {
            if (reference(s)) return s->d->error;
        } else if (ns) {
            if (c == '\r') s->d->stats[TK_STAT_HAS_CARRIAGERETURNS] = 1;
            s->p++;
        } else {
            int cb = s->p, cr = 0;
            for (; s->p < s->n && s->c[s->p] != q && s->c[s->p] != '&' && s->c[s->p] != '<'; s->p++)
                if (s->c[s->p] == '\r') cr = 1;
            if (check_chars(s, cb, s->p)) return s->d->error;
            if (cr) s->d->stats[TK_STAT_HAS_CARRIAGERETURNS] = 1;
            emit(s, cr ? 6 : 78, cb, s->p - cb);
        }
    }
    if (s->p >= s->n) return fail(s, b - 1, "unterminated attribute value", NULL);
    if (ns) {
        int i, cr = 0;
        if (check_chars(s, b, s->p)) return s->d->error;
        for (i = b; i < s->p; i++) if (s->c[i] == '\r') cr = 1;
        emit(s, cr ? 11 : 77, b, s->p - b);
    }
    emit(s, ns ? 12 : 7, s->p, 0);
    s->p++;
    return 0;
}

#define MAX_ATTRS 256

/* "<" and a name start at s->p: the start tag; returns 1 for an empty element, 0, or -1. */
static int start_tag(st *s, int *name_off, int *name_len)
{
    int b = ++s->p, colon, len, nattr = 0, nns = 0, i;
    int aoff[MAX_ATTRS], alen[MAX_ATTRS], na = 0;
    tk_doc *d = s->d;
    len = name(s, &colon);
    if (len == 0) { fail(s, b, "invalid element name", NULL); return -1; }
    if (colon >= 0) { emit(s, 1, b, colon - b); emit(s, 2, colon + 1, b + len - colon - 1); }
    else emit(s, 2, b, len);
    *name_off = b;
    *name_len = len;
    d->stats[TK_STAT_ELEMENT_COUNT]++;
    while (1) {
        int had_ws = is_ws(AT(s->p)), ab;
        skip_ws(s);
        if (AT(s->p) == '>' || starts(s, "/>")) break;
        if (s->p >= s->n) { fail(s, b - 1, "unterminated start tag", NULL); return -1; }
        if (!had_ws) { fail(s, s->p, "whitespace required before an attribute", NULL); return -1; }
        ab = s->p;
        len = name(s, &colon);
        if (len == 0) { fail(s, ab, "invalid attribute name", NULL); return -1; }
        for (i = 0; i < na; i++)
            if (alen[i] == len && same(s, aoff[i], ab, len)) { fail(s, ab, "duplicate attribute", NULL); return -1; }
        if (na < MAX_ATTRS) { aoff[na] = ab; alen[na++] = len; }
        skip_ws(s);
        if (AT(s->p) != '=') { fail(s, s->p, "'=' expected after an attribute name", NULL); return -1; }
        s->p++;
        skip_ws(s);
        if (len == 5 && is_lit(s, ab, "xmlns")) {
            emit(s, 10, ab, 5);
            d->stats[TK_STAT_DEFAULTNAMESPACE_DECL_COUNT]++;
            nns++;
            if (attr_value(s, 1)) return -1;
        } else if (colon == ab + 5 && is_lit(s, ab, "xmlns")) {
            emit(s, 9, colon + 1, ab + len - colon - 1);
            d->stats[TK_STAT_NAMESPACEDECL_COUNT]++;
            nns++;
            if (attr_value(s, 1)) return -1;
        } else {
            if (colon >= 0) { emit(s, 4, ab, colon - ab); emit(s, 5, colon + 1, ab + len - colon - 1); }
            else emit(s, 5, ab, len);
            d->stats[TK_STAT_ATTRIBUTE_COUNT]++;
            nattr++;
            if (attr_value(s, 0)) return -1;
        }
    }
    if (nattr) d->stats[TK_STAT_ELEMENT_WITH_ATTR_COUNT]++;
    if (nns) d->stats[TK_STAT_ELEMENTS_WITH_NSDECL_COUNT]++;
    if (nattr > d->stats[TK_STAT_MAX_ATTR_PER_ELEMENT]) d->stats[TK_STAT_MAX_ATTR_PER_ELEMENT] = nattr;
    if (nns > d->stats[TK_STAT_MAX_NSDECL_PER_ELEMENT]) d->stats[TK_STAT_MAX_NSDECL_PER_ELEMENT] = nns;
    if (AT(s->p) == '>') {
        emit(s, 3, s->p, 0);
        s->p++;
        return 0;
    }
    emit(s, 13, s->p, 0);
    s->p += 2;
    return 1;
}

/* The XML declaration at the start of the document. */
static int xml_decl(st *s)
{
    static const char *names[] = { "version", "encoding", "standalone" };
    int k = 0;
    s->p = 5;
    while (1) {
        int had_ws = is_ws(AT(s->p)), ab, colon, len, vb;
        unsigned q;
        skip_ws(s);
        if (starts(s, "?>")) break;
        if (s->p >= s->n) return fail(s, 0, "unterminated XML declaration", NULL);
        ab = s->p;
        len = name(s, &colon);
        while (k < 3 && !(len == (int)strlen(names[k]) && is_lit(s, ab, names[k])))
            k++;
        if (!had_ws || k == 3 || (k > 0 && s->d->ntokens == 1))
            return fail(s, ab, "invalid XML declaration", NULL);
        skip_ws(s);
        if (AT(s->p) != '=') return fail(s, s->p, "invalid XML declaration", NULL);
        s->p++;
        skip_ws(s);
        q = AT(s->p);
        if (q != '"' && q != '\'') return fail(s, s->p, "invalid XML declaration", NULL);
        for (vb = ++s->p; s->p < s->n && s->c[s->p] != q; s->p++);
        if (s->p >= s->n) return fail(s, vb, "unterminated XML declaration", NULL);
        if (k == 0)
            emit(s, (s->p - vb == 3 && s->c[vb] == '1' && s->c[vb + 1] == '.' && s->c[vb + 2] == '0') ? 20 : 82,
                 vb, s->p - vb);
        else
            emit(s, k == 1 ? 21 : 22, vb, s->p - vb);
        s->p++;
        k++;
    }
    if (s->d->ntokens == 1) return fail(s, 0, "XML declaration without a version", NULL);
    s->p += 2;
    return 0;
}

/* "<!DOCTYPE" at s->p: tokens 23 (the name) and 27 (at its '>'), the internal subset skipped. */
static int doctype(st *s)
{
    int b = s->p, colon, nb, len;
    s->p += 9;
    if (!is_ws(AT(s->p))) return fail(s, s->p, "invalid document type declaration", NULL);
    skip_ws(s);
    nb = s->p;
    len = name(s, &colon);
    if (len == 0) return fail(s, nb, "invalid document type name", NULL);
    emit(s, 23, nb, len);
    while (s->p < s->n && s->c[s->p] != '>') {
        unsigned c = s->c[s->p];
        if (c == '"' || c == '\'') {
            for (s->p++; s->p < s->n && s->c[s->p] != c; s->p++);
        } else if (c == '[') {
            for (s->p++; s->p < s->n && s->c[s->p] != ']'; s->p++) {
                unsigned x = s->c[s->p];
                if (starts(s, "<!--")) {
                    for (s->p += 4; s->p < s->n && !starts(s, "-->"); s->p++);
                    s->p += 2;
                } else if (x == '"' || x == '\'') {
                    for (s->p++; s->p < s->n && s->c[s->p] != x; s->p++);
                } else if (starts(s, "<!ENTITY")) {
                    s->d->stats[TK_STAT_HAS_ENTITY_DECLS] = 1;
                }
            }
        }
        s->p++;
    }
    if (s->p >= s->n) return fail(s, b, "unterminated document type declaration", NULL);
    emit(s, 27, s->p, 0);
    s->p++;
    s->has_doctype = 1;
    return 0;
}

/* Comments, PIs and whitespace outside the document element; doctype allowed before it. */
static int misc(st *s, int prolog)
{
    while (s->p < s->n) {
        if (is_ws(s->c[s->p])) { s->p++; continue; }
        if (starts(s, "<!--")) { if (comment(s)) return s->d->error; continue; }
        if (starts(s, "<?")) { if (pi(s)) return s->d->error; continue; }
        if (prolog && starts(s, "<!DOCTYPE")) {
            if (s->has_doctype) return fail(s, s->p, "second document type declaration", NULL);
            if (doctype(s)) return s->d->error;
            continue;
        }
        if (prolog && s->c[s->p] == '<') return 0;
        return fail(s, s->p, prolog ? "content before the document element" : "content after the document element", NULL);
    }
    return prolog ? fail(s, s->p, "no document element", NULL) : 0;
}

static int content(st *s)
{
    int cap = 64, depth = 0, off, len, r;
    int *stack = malloc(sizeof(int) * cap * 2);
    if (!stack) return s->d->error = TK_OUT_OF_MEMORY;
    do {
        if (AT(s->p) == '<') {
            int was_text = s->text_open;
            s->text_open = 0;
            if (starts(s, "</")) {
                int b = s->p + 2, colon;
                s->p = b;
                len = name(s, &colon);
                if (len == 0 || depth == 0) { r = fail(s, b - 2, "invalid end tag", NULL); break; }
                if (len != stack[depth * 2 - 1] || !same(s, b, stack[depth * 2 - 2], len)) {
                    char nm[100];
                    int i, k = 0, o = stack[depth * 2 - 2];
                    for (i = 0; i < stack[depth * 2 - 1] && k < 90; i++) k += tk_utf16_to_utf8(s->c + o + i, 1, (unsigned char *)nm + k);
                    nm[k] = 0;
                    r = fail(s, b - 2, "end tag does not match the start tag '%s'", nm);
                    break;
                }
                skip_ws(s);
                if (AT(s->p) != '>') { r = fail(s, s->p, "'>' expected in end tag", NULL); break; }
                emit(s, 14, b, len);
                s->p++;
                depth--;
            } else if (starts(s, "<!--")) {
                if ((r = comment(s))) break;
            } else if (starts(s, "<![CDATA[")) {
                int b = s->p + 9;
                for (s->p = b; s->p < s->n && !starts(s, "]]>"); s->p++) if (s->c[s->p] == '\r') s->d->stats[TK_STAT_HAS_CARRIAGERETURNS] = 1;
                if (s->p >= s->n) { r = fail(s, b - 9, "unterminated CDATA section", NULL); break; }
                if ((r = check_chars(s, b, s->p))) break;
                if (!was_text) { s->d->stats[TK_STAT_TEXTNODE_COUNT]++; hash_add(s, 0x10000 | 79); }
                emit(s, 17, b, s->p - b);
                s->p += 3;
                s->text_open = 1;
                continue;
            } else if (starts(s, "<?")) {
                if ((r = pi(s))) break;
            } else {
                int empty = start_tag(s, &off, &len);
                if (empty < 0) { r = s->d->error; break; }
                if (!empty) {
                    if (depth == cap) {
                        int *t = realloc(stack, sizeof(int) * (cap *= 2) * 2);
                        if (!t) { r = s->d->error = TK_OUT_OF_MEMORY; break; }
                        stack = t;
                    }
                    stack[depth * 2] = off;
                    stack[depth * 2 + 1] = len;
                    depth++;
                    if (depth > s->d->stats[TK_STAT_MAX_ELEMENT_DEPTH]) s->d->stats[TK_STAT_MAX_ELEMENT_DEPTH] = depth;
                } else if (depth + 1 > s->d->stats[TK_STAT_MAX_ELEMENT_DEPTH]) {
                    s->d->stats[TK_STAT_MAX_ELEMENT_DEPTH] = depth + 1;
                }
            }
        } else if (s->p >= s->n) {
            r = fail(s, stack[depth * 2 - 2] - 1, "element not closed at the end of the document", NULL);
            break;
        } else {
            if ((r = text(s))) break;
        }
        r = s->d->error;
    } while (depth > 0 && !r);
    free(stack);
    return r;
}

static int tokenize(st *s)
{
    tk_doc *d = s->d;
    emit(s, 0, 0, 0);
    if (s->n >= 6 && starts(s, "<?xml") && is_ws(AT(5))) {
        if (xml_decl(s)) return d->error;
    }
    if (misc(s, 1) || content(s) || misc(s, 0)) return d->error;
    emit(s, 76, s->n, 0);
    return d->error;
}

int tk_tokenize(const unsigned char *in, int len, int encoding, tk_doc *d)
{
    st s;
    int i, k;
    memset(d, 0, sizeof *d);
    if (len <= 0) return fail_at_byte(d, TK_FILE_TOO_SMALL, 0, "empty document");
    d->encoding = encoding ? encoding : tk_detect_encoding(in, len, &d->bom);
    if (encoding == TK_ENC_UTF8 && len >= 3 && in[0] == 0xEF && in[1] == 0xBB && in[2] == 0xBF) d->bom = 3;
    if ((encoding == TK_ENC_UTF16LE || encoding == TK_ENC_UTF16BE) && len >= 2
        && ((in[0] == 0xFF && in[1] == 0xFE) || (in[0] == 0xFE && in[1] == 0xFF))) d->bom = 2;
    if (d->encoding == TK_ENC_UNKNOWN) {
        char name[64];
        declared_encoding(in, len, name, sizeof name);
        fail_at_byte(d, TK_UNSUPPORTED_ENCODING, 0, "unsupported encoding");
        snprintf(d->err_msg, sizeof d->err_msg, "unsupported encoding '%.60s'", name);
        return d->error;
    }
    if (decode(d, in, len)) return d->error;
    memset(&s, 0, sizeof s);
    s.d = d;
    s.c = d->chars;
    s.n = d->nchars;
    s.h[0] = s.h[1] = s.h[2] = 14695981039346656037ULL;
    if (tokenize(&s)) { free(s.tok); return d->error; }
    d->char_tokens = s.tok;
    for (i = 0; i < 3; i++)
        for (k = 0; k < 8; k++) d->hash[i * 8 + k] = (unsigned char)(s.h[i] >> (56 - 8 * k));

    /* the UTF-8 form and the two derived token arrays */
    d->utf8 = malloc(d->nchars * 3 + 1);
    d->char_to_utf8 = malloc(sizeof(int) * (d->nchars + 1));
    d->byte_tokens = malloc(sizeof(int) * d->ntokens * 2);
    d->utf8_tokens = malloc(sizeof(int) * d->ntokens * 2);
    if (!d->utf8 || !d->char_to_utf8 || !d->byte_tokens || !d->utf8_tokens)
        return fail_at_byte(d, TK_OUT_OF_MEMORY, 0, "out of memory");
    for (i = 0, k = 0; i < d->nchars; i++) {
        int pair = d->chars[i] >= 0xD800 && d->chars[i] < 0xDC00 && i + 1 < d->nchars
            && d->chars[i + 1] >= 0xDC00 && d->chars[i + 1] < 0xE000;
        d->char_to_utf8[i] = k;
        k += tk_utf16_to_utf8(d->chars + i, pair ? 2 : 1, d->utf8 + k);
        if (pair) d->char_to_utf8[++i] = k;   /* the low surrogate spans no bytes of its own */
    }
    d->char_to_utf8[d->nchars] = k;
    d->nutf8 = k;
    for (i = 0; i < d->ntokens; i++) {
        int t = d->char_tokens[2 * i], o = d->char_tokens[2 * i + 1], e = o + TK_LEN(t);
        int bo = d->char_to_byte[o], uo = d->char_to_utf8[o];
        d->byte_tokens[2 * i] = TK_ID(t) | (d->char_to_byte[e] - bo) << 8;
        d->byte_tokens[2 * i + 1] = bo;
        d->utf8_tokens[2 * i] = TK_ID(t) | (d->char_to_utf8[e] - uo) << 8;
        d->utf8_tokens[2 * i + 1] = uo;
    }
    return 0;
}

void tk_free(tk_doc *d)
{
    free(d->char_tokens);
    free(d->byte_tokens);
    free(d->utf8_tokens);
    free(d->chars);
    free(d->char_to_byte);
    free(d->utf8);
    free(d->char_to_utf8);
    memset(d, 0, sizeof *d);
}

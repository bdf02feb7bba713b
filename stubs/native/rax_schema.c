/*
 * Plain stand-in of the XML accelerator's schema store, part of the stand-in libtarariraxj.so
 * (see README). It compiles no schema: a loaded schema is kept in a table under the
 * targetNamespace of its schema element until it is unloaded, and listed by it. Once a
 * resolver is set, each xs:import of a namespace not yet loaded is fetched through
 * SchemaLoader.resolveSchema and loaded the same way.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "raxj.h"

#define SCHEMA_MAX 64
#define SCHEMA_LOADING_ERROR 5001
#define SCHEMA_SOURCE_OPEN_FAILED 5002
#define SCHEMA_SYNTAX_ERROR 5003
#define SCHEMA_ALREADY_LOADED 5008

static char *schemas[SCHEMA_MAX];      /* targetNamespaces, NULL for a free slot */
static int use_resolver;

/* Finds the next start tag with the given local name; returns its '<' and sets *len to the tag's length. */
static const char *find_tag(const char *p, const char *end, const char *local, size_t *len)
{
    size_t n = strlen(local);
    for (; p < end; p++) {
        const char *q, *name, *gt;
        if (*p != '<' || p + 1 >= end || p[1] == '/' || p[1] == '?' || p[1] == '!')
            continue;
        for (q = name = p + 1; q < end && !strchr(" \t\r\n/>", *q); q++)
            if (*q == ':')
                name = q + 1;
        gt = memchr(q, '>', end - q);
        if (!gt)
            return NULL;
        if ((size_t)(q - name) == n && !memcmp(name, local, n)) {
            *len = gt + 1 - p;
            return p;
        }
    }
    return NULL;
}

/* Copies the value of attribute name (unprefixed) of the tag into a new string, or NULL. */
static char *tag_attr(const char *tag, size_t len, const char *name)
{
    size_t n = strlen(name);
    const char *p, *end = tag + len;
    for (p = tag; p + n + 2 < end; p++) {
        const char *v, *e;
        if (!strchr(" \t\r\n", *p) || memcmp(p + 1, name, n))
            continue;
        for (v = p + 1 + n; v < end && strchr(" \t\r\n", *v); v++)
            ;
        if (v >= end || *v != '=')
            continue;
        for (v++; v < end && strchr(" \t\r\n", *v); v++)
            ;
        if (v >= end || (*v != '"' && *v != '\''))
            continue;
        e = memchr(v + 1, *v, end - v - 1);
        if (e) {
            char *s = malloc(e - v);
            memcpy(s, v + 1, e - v - 1);
            s[e - v - 1] = 0;
            return s;
        }
    }
    return NULL;
}

static int find_schema(const char *ns)
{
    int i;
    for (i = 0; i < SCHEMA_MAX; i++)
        if (schemas[i] && !strcmp(schemas[i], ns))
            return i;
    return -1;
}

static jstring jstr(JNIEnv *env, const char *s)
{
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static int load(JNIEnv *env, jclass loader, const char *data, size_t size, const char *uri);

/* Fetches an import through SchemaLoader.resolveSchema(namespace, location, base). */
static int resolve_import(JNIEnv *env, jclass loader, const char *ns, const char *loc, const char *base)
{
    jmethodID m = (*env)->GetStaticMethodID(env, loader, "resolveSchema",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)[B");
    jbyteArray bytes;
    int status;
    if (!m)
        return SCHEMA_LOADING_ERROR;
    bytes = (*env)->CallStaticObjectMethod(env, loader, m, jstr(env, ns), jstr(env, loc), jstr(env, base));
    if ((*env)->ExceptionCheck(env) || !bytes)
        return SCHEMA_LOADING_ERROR;
    {
        jsize n = (*env)->GetArrayLength(env, bytes);
        jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
        status = load(env, loader, (const char *)b, n, loc ? loc : "");
        (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    }
    return status;
}

static int load(JNIEnv *env, jclass loader, const char *data, size_t size, const char *uri)
{
    const char *end = data + size, *tag;
    size_t len;
    char *ns;
    int i, status = 0;

    tag = find_tag(data, end, "schema", &len);
    if (!tag)
        return SCHEMA_SYNTAX_ERROR;
    ns = tag_attr(tag, len, "targetNamespace");
    if (!ns)
        ns = strdup("");
    if (find_schema(ns) >= 0) {
        free(ns);
        return SCHEMA_ALREADY_LOADED;
    }
    for (i = 0; i < SCHEMA_MAX && schemas[i]; i++)
        ;
    if (i == SCHEMA_MAX) {
        free(ns);
        return 11;              /* RaxErrorCode.NO_SYSTEM_RESOURCE */
    }
    schemas[i] = ns;

    for (tag += len; use_resolver && (tag = find_tag(tag, end, "import", &len)); tag += len) {
        char *ins = tag_attr(tag, len, "namespace");
        char *loc = tag_attr(tag, len, "schemaLocation");
        if (find_schema(ins ? ins : "") < 0)
            status = resolve_import(env, loader, ins, loc, uri);
        free(ins);
        free(loc);
        if (status)
            break;
    }
    if (status) {
        free(schemas[i]);
        schemas[i] = NULL;
    }
    return status;
}

static int load_jstring_uri(JNIEnv *env, jclass c, const char *data, size_t size, jstring juri)
{
    const char *uri = (*env)->GetStringUTFChars(env, juri, NULL);
    int status = load(env, c, data, size, uri);
    (*env)->ReleaseStringUTFChars(env, juri, uri);
    return status;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_schema_SchemaLoader_jLoadSchema__Ljava_lang_String_2(
        JNIEnv *env, jclass c, jstring jname)
{
    const char *name;
    FILE *f;
    char *data = NULL;
    long size = 0;
    int status = SCHEMA_SOURCE_OPEN_FAILED;
    if (!jname)
        return status;
    name = (*env)->GetStringUTFChars(env, jname, NULL);
    f = fopen(name, "rb");
    if (f && fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 0) {
        rewind(f);
        data = malloc(size + 1);
        if (fread(data, 1, size, f) == (size_t)size)
            status = load(env, c, data, size, name);
    }
    if (f)
        fclose(f);
    else
        raxj_set_error_detail(status, name);
    free(data);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return status;
}

/* Every buffer but the last is full; the last holds numBytes, or is full when numBytes is 0. */
JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_schema_SchemaLoader_jLoadSchema___3Ljava_lang_Object_2IILjava_lang_String_2(
        JNIEnv *env, jclass c, jobjectArray buffers, jint bufSize, jint numBytes, jstring uri)
{
    jsize i, n = (*env)->GetArrayLength(env, buffers);
    size_t size = n == 0 ? 0 : (size_t)(n - 1) * bufSize + (numBytes > 0 ? numBytes : bufSize);
    char *data = malloc(size + 1);
    int status;
    for (i = 0; i < n; i++) {
        jbyteArray b = (*env)->GetObjectArrayElement(env, buffers, i);
        (*env)->GetByteArrayRegion(env, b, 0, i == n - 1 ? (jsize)(size - (size_t)i * bufSize) : bufSize,
                                   (jbyte *)data + (size_t)i * bufSize);
        (*env)->DeleteLocalRef(env, b);
    }
    status = load_jstring_uri(env, c, data, size, uri);
    free(data);
    return status;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_schema_SchemaLoader_jLoadSchema___3BILjava_lang_String_2(
        JNIEnv *env, jclass c, jbyteArray schema, jint length, jstring uri)
{
    jbyte *b = (*env)->GetByteArrayElements(env, schema, NULL);
    int status = load_jstring_uri(env, c, (const char *)b, length, uri);
    (*env)->ReleaseByteArrayElements(env, schema, b, JNI_ABORT);
    return status;
}

JNIEXPORT jobjectArray JNICALL Java_com_allezo_xml_rax_schema_SchemaLoader_jListSchemas(JNIEnv *env, jclass c)
{
    int i, n = 0;
    jobjectArray list;
    for (i = 0; i < SCHEMA_MAX; i++)
        n += schemas[i] != NULL;
    list = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0, n = 0; i < SCHEMA_MAX; i++)
        if (schemas[i])
            (*env)->SetObjectArrayElement(env, list, n++, jstr(env, schemas[i]));
    return list;
}

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_schema_SchemaLoader_jUnloadSchema(JNIEnv *env, jclass c, jstring jns)
{
    const char *ns;
    int i;
    if (!jns)
        return;
    ns = (*env)->GetStringUTFChars(env, jns, NULL);
    i = find_schema(ns);
    if (i >= 0) {
        free(schemas[i]);
        schemas[i] = NULL;
    }
    (*env)->ReleaseStringUTFChars(env, jns, ns);
}

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_schema_SchemaLoader_jUnloadAllSchemas(JNIEnv *env, jclass c)
{
    int i;
    for (i = 0; i < SCHEMA_MAX; i++) {
        free(schemas[i]);
        schemas[i] = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_allezo_xml_rax_schema_SchemaLoader_jSetSchemaResolver(JNIEnv *env, jclass c)
{
    use_resolver = 1;
}

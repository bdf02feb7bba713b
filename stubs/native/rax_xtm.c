/*
 * Plain stand-in of the XML accelerator's threat management (xtm), part of the stand-in
 * libtarariraxj.so (see README). It does not drive a device: policies, templates and streams
 * are kept in tables, their parameters are read back as they were set, a stream check
 * tokenizes the buffer with the stand-in tokenizer and measures the document against the limits
 * of the stream's policy whose counts the tokenizer keeps (elements, element depth, attributes
 * and namespace declarations in all and per element, text nodes, character and entity
 * references, a DTD when the policy allows none), and the statistics count the bytes and blocks
 * that were checked.
 */
#include <stdlib.h>
#include <string.h>
#include "raxj.h"

#define XTM_MAX 64
#define XTM_PARAMS 18          /* Xtm.PARAM_COUNT */
#define XTM_BAD_ID 6           /* RaxErrorCode.INVALID_PARAMETER */

static struct { int used; jint params[XTM_PARAMS]; } policies[XTM_MAX];
static struct { int used, enabled, policy; jlong doc; } templates[XTM_MAX];
static struct { int used, policy; } streams[XTM_MAX];
static int default_policy;
static jlong stats[3];          /* total bytes, total blocks, last block size */

/* Policy 0 is the default policy: no aggregation, no DTDs, every limit unlimited (-1). */
static void xtm_reset(void)
{
    int i;
    memset(policies, 0, sizeof policies);
    memset(templates, 0, sizeof templates);
    memset(streams, 0, sizeof streams);
    memset(stats, 0, sizeof stats);
    policies[0].used = 1;
    for (i = 2; i < XTM_PARAMS; i++)
        policies[0].params[i] = -1;
    default_policy = 0;
}

#define POLICY_OK(id) ((id) >= 0 && (id) < XTM_MAX && policies[id].used)
#define TEMPLATE_OK(id) ((id) > 0 && (id) < XTM_MAX && templates[id].used)
#define STREAM_OK(id) ((id) > 0 && (id) < XTM_MAX && streams[id].used)

/* Ids start at 1, since 0 is the default policy and XtmConstants.INVALID_ID. */
static int new_id(int *used, size_t stride)
{
    int i;
    for (i = 1; i < XTM_MAX; i++)
        if (!*(int *)((char *)used + i * stride))
            return i;
    return 0;
}

static int put_id(JNIEnv *env, jintArray out, int id)
{
    jint v = id;
    if (id == 0)
        return 11;              /* RaxErrorCode.NO_SYSTEM_RESOURCE */
    (*env)->SetIntArrayRegion(env, out, 0, 1, &v);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniInit(JNIEnv *env, jclass c)
{
    xtm_reset();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniClose(JNIEnv *env, jclass c)
{
    xtm_reset();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniCreatePolicy(JNIEnv *env, jclass c,
        jintArray params, jintArray id)
{
    int i;
    if (!policies[0].used)
        xtm_reset();
    i = new_id(&policies[0].used, sizeof policies[0]);
    if (i && (*env)->GetArrayLength(env, params) >= XTM_PARAMS) {
        (*env)->GetIntArrayRegion(env, params, 0, XTM_PARAMS, policies[i].params);
        policies[i].used = 1;
    }
    return put_id(env, id, i);
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniDeletePolicy(JNIEnv *env, jclass c, jint id)
{
    if (id == 0 || !POLICY_OK(id))
        return XTM_BAD_ID;
    policies[id].used = 0;
    if (default_policy == id)
        default_policy = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniGetPolicyParams(JNIEnv *env, jclass c,
        jint id, jintArray params)
{
    if (!policies[0].used)
        xtm_reset();
    if (id == 0)
        id = default_policy;
    if (!POLICY_OK(id))
        return XTM_BAD_ID;
    (*env)->SetIntArrayRegion(env, params, 0, XTM_PARAMS, policies[id].params);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniSetDefaultPolicy(JNIEnv *env, jclass c, jint id)
{
    if (!POLICY_OK(id))
        return XTM_BAD_ID;
    default_policy = id;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniCreateTemplate(JNIEnv *env, jclass c,
        jlong doc, jintArray id)
{
    int i = new_id(&templates[0].used, sizeof templates[0]);
    if (!raxj_doc_get(doc))
        return XTM_BAD_ID;
    if (i) {
        templates[i].used = 1;
        templates[i].enabled = 0;
        templates[i].policy = default_policy;
        templates[i].doc = doc;
    }
    return put_id(env, id, i);
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniDeleteTemplate(JNIEnv *env, jclass c, jint id)
{
    if (!TEMPLATE_OK(id))
        return XTM_BAD_ID;
    templates[id].used = 0;
    return 0;
}

static jint enable(jint id, int on)
{
    if (!TEMPLATE_OK(id))
        return XTM_BAD_ID;
    templates[id].enabled = on;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniEnableTemplate(JNIEnv *env, jclass c, jint id)
{
    return enable(id, 1);
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniDisableTemplate(JNIEnv *env, jclass c, jint id)
{
    return enable(id, 0);
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniSetTemplatePolicy(JNIEnv *env, jclass c,
        jint id, jint policy)
{
    if (!TEMPLATE_OK(id) || !POLICY_OK(policy))
        return XTM_BAD_ID;
    templates[id].policy = policy;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniCreateStream(JNIEnv *env, jclass c,
        jint policy, jintArray id)
{
    int i;
    if (!POLICY_OK(policy))
        return XTM_BAD_ID;
    i = new_id(&streams[0].used, sizeof streams[0]);
    if (i) {
        streams[i].used = 1;
        streams[i].policy = policy;
    }
    return put_id(env, id, i);
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniDeleteStream(JNIEnv *env, jclass c, jint id)
{
    if (!STREAM_OK(id))
        return XTM_BAD_ID;
    streams[id].used = 0;
    return 0;
}

/*
 * Counts the block, then tokenizes its length bytes (a direct buffer, or a heap buffer's array)
 * and answers the XtmConstants.PV_* type of the first limit of the stream's policy, in PV_* order,
 * that the document exceeds, 0 when it exceeds none, or the tokenizer's error status.
 */
JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniCheckStream(JNIEnv *env, jclass c,
        jint id, jobject buffer, jint length)
{
    static const int limits[][2] = {    /* PV_* type, Xtm.PARAM_* index of its limit */
        { 1, 9 }, { 2, 8 }, { 4, 2 }, { 5, 3 }, { 7, 12 }, { 8, 13 }, { 9, 17 }, { 14, 7 }, { 15, 10 }
    };
    unsigned char *in = (*env)->GetDirectBufferAddress(env, buffer), *copy = NULL;
    const jint *params;
    int counts[9], i, n = 0, per_elem = 0, dtd = 0, r;
    tk_doc d;
    if (!STREAM_OK(id) || length < 0)
        return XTM_BAD_ID;
    stats[0] += length;
    stats[1]++;
    stats[2] = length;
    if (!in) {
        jclass bc = (*env)->GetObjectClass(env, buffer);
        jbyteArray array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, bc, "array", "()[B"));
        if ((*env)->ExceptionCheck(env))
            return XTM_BAD_ID;          /* no array (read-only): the exception reaches the caller */
        if (!(in = copy = malloc(length ? length : 1)))
            return TK_OUT_OF_MEMORY;
        (*env)->GetByteArrayRegion(env, array, (*env)->CallIntMethod(env, buffer,
            (*env)->GetMethodID(env, bc, "arrayOffset", "()I")), length, (jbyte *)copy);
    }
    r = tk_tokenize(in, length, TK_ENC_UNKNOWN, &d);
    free(copy);
    if (r) {
        tk_free(&d);
        return r;
    }
    for (i = 0; i < d.ntokens; i++) {
        int t = TK_ID(d.char_tokens[2 * i]);
        if (t == 2)
            n = 0;
        else if ((t == 5 || t == 9 || t == 10) && ++n > per_elem)
            per_elem = n;
        dtd |= t == 23;
    }
    counts[0] = d.stats[TK_STAT_ELEMENT_COUNT];
    counts[1] = d.stats[TK_STAT_MAX_ELEMENT_DEPTH];
    counts[4] = d.stats[TK_STAT_NAMESPACEDECL_COUNT] + d.stats[TK_STAT_DEFAULTNAMESPACE_DECL_COUNT];
    counts[2] = d.stats[TK_STAT_ATTRIBUTE_COUNT] + counts[4];   /* namespace declarations included */
    counts[3] = per_elem;
    counts[5] = d.stats[TK_STAT_MAX_NSDECL_PER_ELEMENT];
    counts[6] = d.stats[TK_STAT_TEXTNODE_COUNT];
    counts[7] = d.stats[TK_STAT_CHARREF_COUNT];
    counts[8] = d.stats[TK_STAT_ENTITYREF_COUNT];
    tk_free(&d);
    params = policies[streams[id].policy].params;
    for (i = 0; i < 9; i++)
        if (params[limits[i][1]] >= 0 && counts[i] > params[limits[i][1]])
            return limits[i][0];
    return dtd && !params[1] ? 17 : 0;     /* PV_DTD_PRESENT unless Xtm.PARAM_ALLOW_DTDS */
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniSetStreamPolicy(JNIEnv *env, jclass c,
        jint id, jint policy)
{
    if (!STREAM_OK(id) || !POLICY_OK(policy))
        return XTM_BAD_ID;
    streams[id].policy = policy;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniGetStatistics(JNIEnv *env, jclass c,
        jlongArray params)
{
    (*env)->SetLongArrayRegion(env, params, 0, 3, stats);
    return 0;
}

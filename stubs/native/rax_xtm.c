/*
 * Plain stand-in of the XML accelerator's threat management (xtm), part of the stand-in
 * libtarariraxj.so (see README). It does not drive a device: policies, templates and streams
 * are kept in tables, their parameters are read back as they were set, every stream check
 * passes, and the statistics count the bytes and blocks that were checked.
 */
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

/* Every check passes; the block is only counted. */
JNIEXPORT jint JNICALL Java_com_allezo_xml_rax_xtm_Xtm_jniCheckStream(JNIEnv *env, jclass c,
        jint id, jobject buffer, jint length)
{
    if (!STREAM_OK(id) || length < 0)
        return XTM_BAD_ID;
    stats[0] += length;
    stats[1]++;
    stats[2] = length;
    return 0;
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

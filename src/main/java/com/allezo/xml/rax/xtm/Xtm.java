/*
 * Wraps the native threat-management library behind static, package-level methods that Policy,
 * Stream and Template call with their integer ids. Each native call returns an int status, and
 * checkStatus turns any nonzero status into an XmlConfigException built by RaxErrorCode, so a
 * failed call never reaches the lines after it. Calls that produce an id or a set of values pass a
 * Java array that the native side fills, and the array is read only after the status has been
 * checked. init must run before the other calls, and close ends native use and empties the
 * Java-side registries.
 */
package com.allezo.xml.rax.xtm;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.RaxErrorCode;
import com.allezo.xml.rax.RaxLibLoader;

import java.nio.ByteBuffer;

/**
 * Provides an interface to Xml Threat Management.
 *
 */
public abstract class Xtm {
    
    /**
     * Initializes the XTM component.
     * @throws XmlConfigException If there is an error initilizing the XTM.
     */
    public static void init() throws XmlConfigException {
        // A nonzero status from jniInit throws, so a failed init is never silently ignored.
        checkStatus(jniInit());
    }
    private native static int jniInit();
    
    /**
     * Closes the Xtm component. After calling this method no XTM 
     * functions should be used without calling {@link #init()} first.
     * @throws XmlConfigException If there is an error closing the XTM.
     */
    public static void close() throws XmlConfigException {
        checkStatus(jniClose());
        // These clears run only after jniClose succeeds; if it fails, the exception skips them and
        // the Policy, Stream and Template objects stay registered. Policy.clear also drops the
        // cached default policy, so the next getDefaultPolicy reloads it.
        Policy.clear();
        Stream.clear();
        Template.clear();
    }
    private native static int jniClose();
    
    //--------------------------------------------------
    // Policy
    //--------------------------------------------------
    
    static int createPolicy(int[] params) throws XmlConfigException {
        // The one-element array is an out parameter for the new native id; id[0] is read only when
        // the status is zero, since otherwise checkStatus throws first.
        int[] id = new int[1];        
        checkStatus(jniCreatePolicy(params, id));
        return id[0];
    }
    private native static int jniCreatePolicy(int[] params, int[] id);
   
    static void deletePolicy(int policyId) throws XmlConfigException {
        checkStatus(jniDeletePolicy(policyId));
    }
    private native static int jniDeletePolicy(int i);

    static PolicyParams getPolicyParams(int id) throws XmlConfigException {
        // The array is sized PARAM_COUNT so the native side fills slots that match the PARAM_
        // indexes. PolicyParams keeps this array itself rather than a copy.
        int[] params = new int[PARAM_COUNT];
        checkStatus(jniGetPolicyParams(id, params));
        return new PolicyParams(params);
    }
    private native static int jniGetPolicyParams(int policyId, int[] params);
    
    static void setDefaultPolicy(int policyId) throws XmlConfigException {
        checkStatus(jniSetDefaultPolicy(policyId));
    }
    private native static int jniSetDefaultPolicy(int policyId);
    
    //--------------------------------------------------
    // Template
    //--------------------------------------------------
    
    static int createTemplate(RaxDocument doc) throws XmlConfigException {
        // The document is checked before its handle is passed to native code, and a released
        // document is rejected.
        if (doc == null) {
            throw new XmlConfigException("document is null");
        }
        if (doc.isReleased()) {
            throw new XmlConfigException("document already released");
        }
        int[] id = new int[1];
        checkStatus(jniCreateTemplate(doc.getHandle(), id));
        return id[0];
    }

    private native static int jniCreateTemplate(long docHandle,int[] id);
    
    static void deleteTemplate(int id) throws XmlConfigException {
        checkStatus(jniDeleteTemplate(id));
    }
       
    private native static int jniDeleteTemplate(int id);
    
    static void enableTemplate(int id) throws XmlConfigException {
        checkStatus(jniEnableTemplate(id));
    }
    private native static int jniEnableTemplate(int id);
    
    static void disableTemplate(int id) throws XmlConfigException {
        checkStatus(jniDisableTemplate(id));
    }
    private native static int jniDisableTemplate(int id);
    
    static void setTemplatePolicy(int id, int policyId) throws XmlConfigException {
        checkStatus(jniSetTemplatePolicy(id, policyId));
    }
    private native static int jniSetTemplatePolicy(int id, int policyId);
    
    //--------------------------------------------------
    // stream
    //--------------------------------------------------
    
    static int createStream(int policyId) throws XmlConfigException {
        int[] id = new int[1];
        checkStatus(jniCreateStream(policyId, id));
        return id[0];
    }
    private native static int jniCreateStream(int policyId, int[] id);
    
    static void deleteStream(int id) throws XmlConfigException {
        checkStatus(jniDeleteStream(id));
    }
    private native static int jniDeleteStream(int id);
    
    static int checkStream(int id, ByteBuffer buffer) {
        // Unlike the other wrappers, the status is returned unchecked, so Stream.check hands it to
        // its caller. The length passed is buffer.limit(). A null buffer would fail here, which is
        // why Stream.check rejects null first.
        return jniCheckStream(id, buffer, buffer.limit());
    }
    private native static int jniCheckStream(int id, ByteBuffer buffer, int length);
    
    static void setStreamPolicy(int id, int policyId) throws XmlConfigException {
        checkStatus(jniSetStreamPolicy(id, policyId));
    }
    private native static int jniSetStreamPolicy(int id, int policyId);
    
    //--------------------------------------------------
    // statistics
    //--------------------------------------------------

    public static Statistics getStatistics() throws XmlConfigException {
        // The STATS_ constants pick the slots, so params[0] becomes totalBytesChecked, params[1]
        // totalBlocksChecked and params[2] lastBlockSize.
        long[] params = new long[STATS_COUNT];
        checkStatus(jniGetStatistics(params));
        Statistics statistics = new Statistics();
        statistics.lastBlockSize = params[STATS_LAST_BLOCK_SIZE];
        statistics.totalBytesChecked = params[STATS_TOTAL_BYTES];
        statistics.totalBlocksChecked = params[STATS_TOTAL_BLOCKS];
        return statistics;
    }
    private native static int jniGetStatistics(long[] params);
    
    private static void checkStatus(int status) throws XmlConfigException {
        if (status != 0) {
            throw RaxErrorCode.createXmlConfigException(status);
        }
    }
    
    /**
     * These index the PolicyParams value array. The default PolicyParams constructor sets every
     * slot from PARAM_MAX_ATTRIBUTES (2) to the end to UNLIMITED and leaves slots 0 and 1 at 0
     * (false), so boolean parameters must stay below index 2.
     */
    static final int PARAM_AGGREGATE = 0;
    static final int PARAM_ALLOW_DTDS = 1;
    static final int PARAM_MAX_ATTRIBUTES = 2;
    static final int PARAM_MAX_ATTS_PER_ELEM = 3;
    static final int PARAM_MAX_ATTR_VALUE_LEN = 4;
    static final int PARAM_CDATA_LEN = 5;
    static final int PARAM_MAX_CDATA = 6;
    static final int PARAM_MAX_CHARREFS = 7;
    static final int PARAM_MAX_ELEM_DEPTH = 8;
    static final int PARAM_MAX_ELEMS = 9;
    static final int PARAM_MAX_GEN_ENTITY_REFS = 10;
    static final int PARAM_MAX_NAME_LENGTH = 11;
    static final int PARAM_MAX_NAMESPACE_DECLS = 12;
    static final int PARAM_MAX_NSDECL_PER_ELEM = 13;
    static final int PARAM_MAX_PI = 14;
    static final int PARAM_MAX_TEXT_NODE_LENGTH = 15;
    static final int PARAM_MAX_TEXT_NODE_RATIO = 16;
    static final int PARAM_MAX_TEXT_NODES = 17;
    /**
     * The length of the parameter array, one more than the last index (17).
     */
    static final int PARAM_COUNT = 18;
    static final int STATS_TOTAL_BYTES = 0;
    static final int STATS_TOTAL_BLOCKS = 1;
    static final int STATS_LAST_BLOCK_SIZE = 2;
    static final int STATS_COUNT = 3;
    
    static {
        // Runs RaxLibLoader.load() when the class is first initialized, before any native method
        // here can be called.
        RaxLibLoader.load();
    }
}

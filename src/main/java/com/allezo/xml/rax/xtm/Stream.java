package com.allezo.xml.rax.xtm;

import com.allezo.xml.XmlConfigException;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 
 * Represents resources used to process buffers of XML data. 
 * Although each stream can process only one buffer at a time,
 * you should have multiple streams at your disposal in order to
 * perform multiple threat-checking operations concurrently. 
 * See {@link #check(ByteBuffer)}. Each stream is associated 
 * with a {@link Policy} that specifies the parameters that determine 
 * what is acceptable for the stream.
 */
public class Stream {    
    /**
     * Deletes all streams. 
     */
    static void clear() {
        // Only the registry is emptied. Stream objects still held elsewhere keep their ids and do
        // not report themselves as deleted.
        synchronized (streams_) {
            streams_.clear();
        }
    }
    
    //--------------------------------------------------
    // Static methods
    //--------------------------------------------------
    
    /**
     * Returns a collection of streams.
     * @return A collection of all streams. The iterator
     *      does not support remove and an 
     *      UnsupportedOperationException will be thrown
     *      if <code>remove()</code> is called.
     */
    public static Iterator getStreams() {
        synchronized (streams_) {
            return new ReadOnlyIterator(new HashMap(streams_));
        }
    }
    
    /**
     * Gets the Stream based on the stream id 
     * provided. If the id is invalid or 
     * {@link XtmConstants#INVALID_ID}, null is returned.
     */
    static Stream getStream(int id) {
        // INVALID_ID (0) maps to null without a lookup. Ids with no registry entry also yield
        // null.
        synchronized (streams_) {
            return (id == XtmConstants.INVALID_ID) ? null : (Stream)streams_.get(new Integer(id));
        }
    }
    
    /**
     * Creates a Stream that has the provided Policy.
     * @param policy the Policy that the stream will be associated with.
     * @throws XmlConfigException If the policy is null or there is an error
     *      creating the stream, perhaps the Policy is in the deleted state.
     */
    public Stream(Policy policy) throws XmlConfigException {
        // Policy.getId throws on a null or deleted policy before the native call. The stream is
        // registered only after the native create succeeds.
        id_ = new Integer(Xtm.createStream(Policy.getId(policy)));
        policy_ = policy;
        synchronized (streams_) {
            streams_.put(id_, this);
        }
    }
    
    /**
     * Gets the Policy being used by this Stream.
     * @return The Policy being used by this Stream.
     */
    public Policy getPolicy() {
        return policy_;
    }
    
    /**
     * Sets the Policy that this Stream should be associated with.
     * @param policy The Policy this Stream should be associated with.
     * @throws XmlConfigException If there is an error associating this
     *      Stream with the provided Policy, the Stream itself may be
     *      in the deleted state.
     */
    public void setPolicy(Policy policy) throws XmlConfigException {
        // The native update runs first. If it fails, or this stream is deleted, policy_ keeps the
        // old policy.
        Xtm.setStreamPolicy(getId(), Policy.getId(policy));
        policy_ = policy;
    }
    
    /**
     * Gets the id of this Stream.
     * @throws XmlConfigException If this Stream is deleted.
     */
    int getId() throws XmlConfigException {
        if (id_ == null) {
            throw new XmlConfigException("stream is deleted");
        }
        return id_.intValue();
    }
    
    /**
     * Checks to see if this stream has been deleted.
     * @return true if deleted or false otherwise.
     */
    public boolean isDeleted() {
        return id_ == null;
    }
    
    /**
     * Deletes the Stream.
     * @throws XmlConfigException If there is an error deleting this stream.
     */
    public void delete() throws XmlConfigException {
        if (!isDeleted()) {
            // If the native delete throws, the stream stays registered and usable.
            Xtm.deleteStream(getId());
            synchronized (streams_) {
                streams_.remove(id_);
            }
            id_ = null;
        }
    }
    
    //--------------------------------------------------
    // Checking Streams
    //--------------------------------------------------
    
    /**
     * Initiates threat checking on the provided buffer. The buffer must not be changed 
     * by the caller until this method returns.
     *     
     * <p> What happens when a violation occurs is determined by the
     * Policy associated with this stream see {@link #getPolicy()}.
     * 
     * @param buffer A ByteBuffer to check, up to its limit.
     * @return The status returned by the threat check.
     * @throws XmlConfigException If the buffer is null or this stream is deleted.
     */    
    public int check(ByteBuffer buffer) throws XmlConfigException {
        if (buffer == null) {
            throw new XmlConfigException("the buffer is null");
        }
        // The length sent is buffer.limit(), not remaining(). With position 10 and limit 100, the
        // length is 100. A nonzero native status is returned here rather than thrown.
        return Xtm.checkStream(getId(), buffer);
    }    
    
    private Integer id_;
    private Policy policy_;
    private static HashMap streams_ = new HashMap();
}

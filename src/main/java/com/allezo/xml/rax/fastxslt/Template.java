/*
 * Turns output produced from a sample document into a reusable template. The output bytes are
 * split into literal parts and value parts at markers made of START_TOKENREF, a buffer index and
 * END_TOKENREF. The constructor first maps each referenced buffer index to a node index of the
 * sample document, filling nodeIndexes_ and a buffer-index-to-Part map, and createParts then
 * consumes the output using that map. transform walks another document with the same markup, maps
 * the stored node indexes to that document's token indexes, and writes literal bytes interleaved
 * with the new node values. Both mappers walk nodes in order and require ascending requested
 * indexes.
 */
package com.allezo.xml.rax.fastxslt;

import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.token.XmlTokenList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A Template is used to format a document with the same
 * structure and markup <b>as the template</b>. The document
 * does not need to have the same text values.
 * <p>If you use a Template for a document that has very
 * different markup, you may experience unexpected results!
 * (In best case exceptions will be thrown...)
 */
class Template {

    public Template(RaxDocument document, byte[] output, 
    				int valueRequestCount, Integer[] valueBufferIndexes) {

		// Filled by Buffer2NodeMapper at the same positions as the sorted buffer indexes, then
		// reused by every transform call.
		nodeIndexes_ = new Integer[valueBufferIndexes.length];
		
    	//	create HashMap with token -> part relations
	    HashMap map = createNodeMap(document, valueBufferIndexes);

		//	create parts based on mapping
    	createParts(output, valueRequestCount, map);
    }


	private HashMap createNodeMap(
			RaxDocument document, 
			Integer[] valueBufferIndexes) {
				
		HashMap map = new HashMap();
		// With no value markers the map stays empty and the mappers are skipped, since their
		// constructors throw on an empty index array.
		if (valueBufferIndexes.length > 0) {
	
			// ensure ascending numbers
	    	Arrays.sort(valueBufferIndexes);
	
			//	tweak XmlTokenIndexes to XmlNodeIndexes
	    	NodeIterator iter;
	    	Buffer2NodeMapper listener = new Buffer2NodeMapper(
	    		document, valueBufferIndexes, nodeIndexes_, map);
	    		
	    	iter = new NodeIterator();
	    	iter.run(document, listener);
		}
	    return map;
    }
    
    
    private void createParts(
    		byte[] output, 
    		int valueRequestCount,
    		HashMap map) {

        int index, prevIndex;
        int valueParts;
        
        valueParts = 0;
        // Each pass emits the literal bytes before a marker and then one value part, and prevIndex
        // moves past the marker's end byte. Example: "ab=#$[7]c" gives literal "ab", the value
        // part for buffer 7 (next offset 8), then the trailing literal "c".
        for (prevIndex = 0; 
             (index = findNextValue(output, prevIndex)) != -1;
             prevIndex = index) {
        
        	addLiteralPart(output, prevIndex, index);
            index = addValuePart(output, index, map);
            valueParts++;
        }
        addLiteralPart(output, prevIndex, output.length);
        
		// Every marker occurrence is counted here, including repeats of one buffer index, just as
		// the cursor counts every value request; any difference throws.
		if (valueParts != valueRequestCount) {
			throw new IllegalStateException(
				"valueRequestCount (" + valueRequestCount
				+ ") does not match valueParts (" + valueParts + ")");
		}
    }
    
    
    private int findNextValue(byte[] output, int offset) {
        // On a partial match the labeled continue resumes at the next start byte. For example
        // "=#$x=#$[1]" first fails at 'x' and then matches at offset 4.
        vstart: for (int i = offset; i < output.length; i++) {
            if (output[i] == START_TOKENREF_FIRST) {
            
                // try to match START_TOKENREF_BYTES
                for (int j = 1; j < START_TOKENREF_BYTES.length; j++) {
                
                    // mismatch or end of output
                    if (i + j >= output.length
                        || output[i + j] != START_TOKENREF_BYTES[j]) {
                        // A marker cut off by the end of the output counts as a mismatch.
                        continue vstart;
                    }
                }

                // start_tokenref matched bytes
                return i;
            }
        }
        
        // start_tokenref not found
        return -1;
    }
    
    
    private int addValuePart(byte[] output, int offset, HashMap map) {

        // The digits start right after the marker; the scan stops at the end byte or at the end of
        // the output.
        int from = offset + START_TOKENREF_BYTES.length;
        int to;
        
        // find end marker
        for (to = from; 
             to < output.length && output[to] != END_TOKENREF_BYTE; 
             to++) {
        }
        
        int len = to - from;
        // An empty index such as "=#$[]" adds no part but is still consumed and counted as a value
        // part.
        if (len > 0) {
        
            // get data buffer index
            int bufferIndex = Integer.parseInt(new String(output, from, len));
            Part part = (Part) map.get(new Integer(bufferIndex));
            if (part == null) {
                throw new IllegalArgumentException(
                	"cannot find part for bufferTokenIndex " + bufferIndex);
            }
            addPart(part);
        }
        
        // next
        return to + 1;
    }
    
    
    private void addLiteralPart(byte[] output, int from, int to) {
        // Empty ranges, such as two adjacent markers, produce no part.
        if (from < to) {
        
            // create literal Part from bytes
            byte[] bytes = new byte[to - from];
            System.arraycopy(output, from, bytes, 0, bytes.length);
            addPart(new Part(bytes));
        }
    }
    
    
    private void addPart(Part part) {
        partList_.add(part);
        // Clears the cached array so getParts rebuilds it with the new part.
        parts_ = null; // invalidate
    }
    

    /**
     * Builds the array once and reuses it for every later transform.
     */
    private Part[] getParts() {
        if (parts_ == null) {
            parts_ = new Part[partList_.size()];
            partList_.toArray(parts_);
        }
        return parts_;
    }
        

    /**
     * Transform source document by writing it in the shape
     * and form as specified by this template.
     */
    public void transform(RaxDocument document, OutputStream out)
        throws IOException {

        // Maps the stored sample node indexes to this document's token indexes; this only works if
        // the markup matches the sample.
        HashMap map = createTokenMap(document);
        Part[] parts = getParts();

        NodeWriter writer = new NodeWriter(document, out);
        
        for (int i = 0; i < parts.length; i++) {
            Part part = parts[i];
            // A non-null byte array marks a literal part; otherwise the part names a node whose
            // current value is written.
            if (part.bytes_ != null) {
                
                // write literal data
                out.write(part.bytes_);
            }
            else {
            
                // get node token index
                Integer tokenIndex = (Integer) map.get(part.nodeIndex_);
                // A node index missing from the map means the walk never reached that node in this
                // document.
                if (tokenIndex == null) {
                    throw new IllegalStateException(
                    	"node " + part.nodeIndex_ + " is not mapped");
                }
                
                // write node
                writer.writeNodeValue(part.nodeType_, tokenIndex);
            }
        }
    }
    
    
    private HashMap createTokenMap(RaxDocument document) {
        HashMap map = new HashMap();
        // Skips the mapper when there are no value parts, because its constructor throws on an
        // empty array.
        if (nodeIndexes_.length > 0) {
        	Node2TokenMapper listener = new Node2TokenMapper(nodeIndexes_, map);        
       		NodeIterator iter = new NodeIterator();
        	iter.run(document, listener);
       	}
        return map;
    }


    public static final String START_TOKENREF = "=#$[";
    public static final String END_TOKENREF = "]";
    
    /**
     * getBytes uses the platform default charset, and findNextValue compares these bytes directly
     * with the output.
     */
    private static final byte[] START_TOKENREF_BYTES = START_TOKENREF.getBytes();    
    private static final byte START_TOKENREF_FIRST = START_TOKENREF_BYTES[0];
    private static final byte END_TOKENREF_BYTE = END_TOKENREF.getBytes()[0];
    

    /**
     * Template Part.
     * If bytes is not <code>null</code> it literal document data.
     * Otherwise, part refers to a document node.
     */
    private static class Part {
        byte[] bytes_; // literal data
        Integer nodeIndex_;
        int nodeType_;
        
        public Part(Integer nodeIndex, int nodeType) {
            nodeIndex_ = nodeIndex;
            nodeType_ = nodeType;
        }
        
        
        public Part(byte[] bytes) {
            bytes_ = bytes;
        }
    }
    
    
    /**
     * Expects nodeIndexes_ in ascending order and pairs each one, in turn, with the token index
     * seen when the walk reaches that node.
     */
    private static class Node2TokenMapper extends NodeIterator.Listener {
        public Node2TokenMapper(Integer[] nodeIndexes, HashMap node2TokenMap) {
            nodeIndexes_ = nodeIndexes;
            node2TokenMap_ = node2TokenMap;
            next_ = -1;
            
            // set up for first
            if (!next()) {
                throw new IllegalStateException();
            }
        }
    
        
        private boolean next() {
            if (++next_ < nodeIndexes_.length) {
                nextNodeIndex_ = nodeIndexes_[next_];
                return true;
            }
            else {
                return false;
            }
        }


        /**
         * Earlier nodes are passed over and a match advances to the next expected index. Returns
         * false once all are matched, and throws if the walk goes beyond an expected index without
         * seeing it.
         */
        public boolean map(int nodeIndex, int nodeType, int tokenIndex) {
            if (nodeIndex == nextNodeIndex_) {
                node2TokenMap_.put(
                	nodeIndexes_[next_], new Integer(tokenIndex));
                return next();
            }
            else if (nodeIndex < nextNodeIndex_) {
                return true;
            }
            else {
                throw new IllegalStateException(
                    "skipped expected nodeIndex " 
                    + nextNodeIndex_);
            }
        } 
        
        private int next_ = -1;
        private int nextNodeIndex_;
        private Integer[] nodeIndexes_;
        private HashMap node2TokenMap_;
    }   


    private static class Buffer2NodeMapper extends NodeIterator.Listener {
        public Buffer2NodeMapper(RaxDocument document, Integer[] bufferIndexes,
        						Integer[] nodeIndexes, HashMap map) {
                    
            tokenList_ = document.getTokenList();                        
            bufferIndexes_ = bufferIndexes;
            nodeIndexes_ = nodeIndexes;
            map_ = map;
            next_ = -1;
            
            // set up for first
            if (!next()) {
                throw new IllegalStateException();
            }
        }
    
        
        private boolean next() {
            if (++next_ < bufferIndexes_.length) {
                int nextBufferIndex = bufferIndexes_[next_];
                // Converts the buffer index recorded by the cursor into the token index that the
                // walk reports.
                nextTokenIndex_ = tokenList_.toTokenIndex(nextBufferIndex);
                return true;
            }
            else {
                return false;
            }
        }


        /**
         * Records the node index and a node Part for the current buffer index when its token is
         * reached; earlier tokens are passed over and overshooting throws.
         */
        public boolean map(int nodeIndex, int nodeType, int tokenIndex) {
            if (tokenIndex == nextTokenIndex_) {
            	
            	// map node index from token index
            	nodeIndexes_[next_] = new Integer(nodeIndex);
                		    
                // map part from buffer index
                map_.put(bufferIndexes_[next_], 
                	new Part(nodeIndexes_[next_], nodeType));
                	
                return next();
            }
            else if (tokenIndex < nextTokenIndex_) {
                return true;
            }
            else {
                throw new IllegalStateException(
                    "skipped expected tokenIndex " 
                    + nextTokenIndex_);
            }
        } 
        
        private int next_ = -1;
        private HashMap map_;
        private Integer[] bufferIndexes_;
        private Integer[] nodeIndexes_;
        private int nextTokenIndex_;
        private XmlTokenList tokenList_;
    }   

    	    
    
    private ArrayList partList_ = new ArrayList();
    private Part[] parts_;
    private Integer[] nodeIndexes_;   
}

package com.allezo.xml;

/**
 * Defines node type constants. All XML node types are supported by type values specified here.
 * <p>The undefined node type value is used to specify that the cursor node is
 * currently unknown.</p>
 */
public interface NodeType {
	/** element node type */
	public final static int ELEMENT=0;
	
	/** text node type */
	public final static int TEXT=1;
	
	/** attribute node type */
	public final static int ATTRIBUTE=2;
	
	/** document (root) node type */
	public final static int ROOT=3;
	
	/** comment node type **/
	public final static int COMMENT=4;
	
	/** processing instruction node type */
	public final static int PROCESSING_INSTRUCTION=5;
	
	/** namespace node type */
	public final static int NAMESPACE=6;
	
	/** node type returned for element close tags */
	public final static int ELEMENT_END=7;
	
	/** undefined node type */
	public final static int UNDEFINED=8;
	
	/** Number of node types. */
	public final static int NUMBER_OF_TYPES=8;
}

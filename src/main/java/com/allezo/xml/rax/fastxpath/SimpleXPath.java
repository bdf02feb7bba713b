/*
 * Holds element-by-attribute search criteria and the native search state; release hands that state
 * back to native code, and finalize calls it.
 */
package com.allezo.xml.rax.fastxpath;

public class SimpleXPath
{
    public String attrName;
    public String attrNamespace;
    public String attrValue;
    public String elementName;
    public String elementNamespace;
    
    String expression;
    /*
     * native search state; [0] is -1 when nothing matched,
     * [1] holds the buffer index of the matched element
     */
    long[] tokenInfo_ = new long[7];
    
    /**
     * Parameter order (attribute name, value, namespace) differs from field order.
     */
    public SimpleXPath(
        String attrName,
        String attrValue,
        String attrNamespace,
        String elementName,
        String elementNamespace)
    {
        this.attrName = attrName;
        this.attrNamespace = attrNamespace;
        this.attrValue = attrValue;
        this.elementName = elementName;
        this.elementNamespace = elementNamespace;
        tokenInfo_[0] = 0;
    }
    
    @Override
    public void finalize() {
        release();
    }

    public void release() {
        // Zero means nothing to free; -1, a search that matched nothing, is only reset to zero;
        // any other value goes to jFree.
        if (tokenInfo_[0] != 0) {
            if (tokenInfo_[0] != -1) {
                jFree(tokenInfo_);
            }
            else {
                tokenInfo_[0] = 0;
            }
        }
    }
    
    private native static void jFree(long[] tokenInfo);

}

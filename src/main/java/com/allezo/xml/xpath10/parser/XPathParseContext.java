package com.allezo.xml.xpath10.parser;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.xpath10.VariableName;
import com.allezo.xml.xpath10.expr.function.FunctionLibrary;
import com.allezo.xml.xpath10.expr.function.XPathFunctionLibrary;

/**
 * The context in which an Xpath expression is to be parsed. Thus, the parser must
 * be capable to correctly and efficiently resolve QNames and to provide access to the
 * XPath function library for function call lookups.
 * The default implementation provides no node name pool and wraps all variable names into
 * no-matter-what URI VariableName objects.
 */
public class XPathParseContext { 

  public XPathParseContext() {
    this(XPathFunctionLibrary.INSTANCE);
  }
  
  public XPathParseContext(FunctionLibrary functionLibrary) {
    if (functionLibrary == null) {
      throw new IllegalArgumentException("function library is null");
    }
    functionLibrary_ = functionLibrary;
  }
  
  public String getNamespaceUri(String prefix) {  
    return decl_.getNamespaceUri(prefix);
  }
    
  public void declareNamespace(String prefix, String namespaceUri) {
    if (prefix == null) {
      throw new IllegalArgumentException("prefix is null");
    }
    if (namespaceUri == null) {
      throw new IllegalArgumentException("namespaceUri is null");
    }
    // decl_ is replaced by the result of add, so later getNamespaceUri calls see the new mapping.
    decl_ = decl_.add(prefix, namespaceUri);
  }
  
  public final FunctionLibrary getFunctionLibrary() {
    return functionLibrary_;
  }  

  /**
   * Always null here; callers must cope with there being no name pool.
   */
  public QNamePool getNodeNamePool() {
    return null;
  }  
  
  /**
   * The qname is passed on unchanged; its prefix is not resolved against declared namespaces.
   */
  public VariableName getVariableName(String qname) throws Exception {
    return new VariableName(qname, 0, false);
  }
  
  /**
   * Starts from the xml namespace declaration, before any declareNamespace call.
   */
  private NamespaceDecl decl_ = NamespaceDecl.XML_NAMESPACE_DECL;

  private FunctionLibrary functionLibrary_;
}

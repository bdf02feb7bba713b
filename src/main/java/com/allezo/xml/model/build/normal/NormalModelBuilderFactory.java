/*
 * Factory for the normal model: it creates builders, reuses a builder passed in when it already is
 * a NormalModelBuilder, accepts any XML source and rejects every property name.
 * createTextNodeFragment wraps a string as the only child of a new root with an empty base URI.
 */
package com.allezo.xml.model.build.normal;

import com.allezo.xml.XmlSource;
import com.allezo.xml.model.RootNode;
import com.allezo.xml.model.build.ModelBuilder;
import com.allezo.xml.model.build.ModelBuilderFactory;
import com.allezo.xml.name.QNamePool;

public class NormalModelBuilderFactory extends ModelBuilderFactory {
  public NormalModelBuilderFactory() {
  }

  public ModelBuilder createModelBuilder() {
    return new NormalModelBuilder();
  }

  public RootNode createTextNodeFragment(final String s,
                                         final QNamePool pool,
                                         final int documentId)
  {
    final NormalRootNode root = new NormalRootNode("", pool, documentId);
    root.setFirstChild(new TextNode(s));
    return root;
  }

  /**
   * Any other builder, including null, is replaced by a fresh one.
   */
  public ModelBuilder getModelBuilder(final ModelBuilder builder) {
    return (builder instanceof NormalModelBuilder)
          ? builder
          : createModelBuilder();
  }

  public boolean canBeUsedFor(final XmlSource source) {
    return true;
  }

  public void setProperty(final String name, final String value) {
    throw new IllegalArgumentException("NormalModelBuilderFactory does not support property '"+name+"'");
  }
}

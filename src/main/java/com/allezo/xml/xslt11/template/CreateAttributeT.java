/*
 * Adds one attribute to the current output element. The attribute's value comes from instantiating
 * the content template chain into a string, and the stored name, prefix and namespace URI go to
 * the output unchanged.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class CreateAttributeT extends ContentTemplate
{
   private String uri_;
   private String name_;
   private String prefix_;
 
   public CreateAttributeT(String name, String uri, 
                           String prefix, Template content)
   {
      super(content);
      name_=name;
      prefix_=prefix;
      uri_=uri;
   }

   public void accept(TemplateVisitor visitor)
   {
      visitor.attribute(this,name_,prefix_,uri_,null,template_);
   }
   
   public void instantiate(XsltContext context) throws IOException
   {
      String value = instantiateString(context,template_);
      context.output.addAttribute(name_,prefix_,uri_,value);
   }
}

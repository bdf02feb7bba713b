/*
 * Holds the serialization options for one output as an array of values, indexed by a fixed
 * registry of Option descriptors. Each descriptor is paired with a Type that validates, parses,
 * formats and copies its values. The Option constants register themselves into a static array as
 * the class initializes, so getOption can map a name such as "indent" back to its descriptor and
 * parseValue can turn that option's text into a typed value. The typed getters fall back to a
 * caller-supplied default when an option is unset, since null always means unset, and copyFrom
 * layers one format's set values over another's.
 */
package com.allezo.xml.output;

import com.allezo.io.Encoding;
import com.allezo.xml.name.QName;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class OutputFormat
{
    // Types

    private static abstract class Type
    {
        public abstract boolean accept (Object value);
        public abstract Object parse (Option opt, String s);
        public abstract String format (Object value);
        public Object copy (Object val) { return val; }
    }

    private static class BooleanType extends Type
    {
        public boolean accept (Object val) { return val instanceof Boolean; }
        /**
         * Only the exact lowercase strings "yes" and "no" are accepted; "true", "Yes" or an empty
         * string throw, with the option named in the message.
         */
        public Object parse (Option opt, String s)
        {
            if ("yes".equals (s)) return Boolean.TRUE;
            if ("no".equals (s)) return Boolean.FALSE;
            throw new IllegalArgumentException ("value for output option '" +
                                                opt.getName () + "' must be 'yes' or 'no', but is '" +
                                                s + "'");
        }
        public String format (Object val)
        {
            return ((Boolean)val).booleanValue () ? "yes" : "no";
        }
    }

    private static class StringType extends Type
    {
        public boolean accept (Object val) { return val instanceof String; }
        public Object parse (Option opt, String s) { return s; }
        public String format (Object val) { return (String)val; }
    }

    private static class EncodingType extends Type
    {
        public boolean accept (Object val) { return val instanceof Encoding; }
        public Object parse (Option opt, String s) { return Encoding.forName (s); }
        public String format (Object val) { return ((Encoding)val).getName (); }
    }

    /**
     * Used for structured values that have no text form: any value is accepted, parsing always
     * throws and formatting yields null.
     */
    private static class ObjectType extends Type
    {
        public boolean accept (Object val) { return true; }
        public Object parse (Option opt, String s)
        {
            throw new IllegalArgumentException ("cannot parse value '" + s + "' for option '" +
                                                opt.getName () + "'");
        }
        public String format (Object val) { return null; }
        /**
         * ArrayList and Hashtable values are cloned so that the copy can be changed without
         * touching the source format. The clones are shallow, so elements and table values, such
         * as the per-name Vectors, stay shared.
         */
        public Object copy (Object val)
        {
            if (val instanceof ArrayList) return ((ArrayList)val).clone ();
            if (val instanceof Hashtable) return ((Hashtable)val).clone ();
            return val;
        }
    }

    /**
     * These must stay declared above the Option constants, because static fields initialize in
     * textual order and an Option built earlier would capture a null type.
     */
    private static final Type TYPE_BOOLEAN = new BooleanType ();
    private static final Type TYPE_STRING = new StringType ();
    private static final Type TYPE_ENCODING = new EncodingType ();
    private static final Type TYPE_OBJECT = new ObjectType ();

    // Options

    public static class Option
    {
        /**
         * Registers the option at the next free slot of OPTIONS. Each option's index is therefore
         * its declaration position, from 0 for METHOD to 12 for the last, and it also serves as
         * the option's slot in every instance's values_ array.
         */
        private Option (String name, Type type)
        { name_ = name; type_ = type; index_ = nextOptionIndex_++; OPTIONS[index_] = this; }

        public String getName () { return name_; }
        public int getIndex () { return index_; }
        public Object parse (String s) { return type_.parse (this, s); }

        private String name_;
        private Type type_;
        private int index_;
    }

    /**
     * Starts at zero and is bumped by each Option constructor; like OPTIONS, it is declared before
     * the constants so that it exists when they run.
     */
    private static int nextOptionIndex_;
    /**
     * Must equal the number of Option constants: a fourteenth constant would overflow OPTIONS
     * during class initialization, and a higher count would leave null slots that make
     * getOption(String) throw on a name it does not find.
     */
    public static final int OPTION_COUNT = 13;
    private static final Option[] OPTIONS = new Option[OPTION_COUNT];

    public static final Option METHOD = new Option ("method", TYPE_STRING);
    public static final Option INDENT = new Option ("indent", TYPE_BOOLEAN);
    public static final Option ENCODING = new Option ("encoding", TYPE_ENCODING);
    public static final Option OMIT_XML_DECLARATION = new Option ("omit-xml-declaration", TYPE_BOOLEAN);
    public static final Option STANDALONE = new Option ("standalone", TYPE_BOOLEAN);
    public static final Option DOCTYPE_PUBLIC = new Option ("doctype-public", TYPE_STRING);
    public static final Option DOCTYPE_SYSTEM = new Option ("doctype-system", TYPE_STRING);
    public static final Option MEDIA_TYPE = new Option ("media-type", TYPE_STRING);
    public static final Option VERSION = new Option ("version", TYPE_STRING);
    public static final Option CDATA_SECTION_ELEMENTS = new Option ("cdata-section-elements", TYPE_OBJECT);
    public static final Option C14N_WITH_COMMENTS = new Option ("c14n-with-comments", TYPE_BOOLEAN);
    public static final Option C14N_EXCLUSIVE_ELEMENT_NAME = new Option ("c14n-exclusive-element-name", TYPE_OBJECT);
    public static final Option C14N_INCLUSIVE_PREFIXES = new Option ("c14n-inclusive-prefixes", TYPE_OBJECT);

    /**
     * Linear, case-sensitive search by name; an unknown name yields null rather than an exception.
     */
    public static Option getOption (String name)
    {
        for (int i = 0; i < OPTION_COUNT; i++)
            if (OPTIONS[i].getName ().equals (name))
                return OPTIONS[i];
        return null;
    }

    public static Option getValidOption (String name) throws IllegalArgumentException
    {
        Option opt = getOption (name);
        if (opt == null)
            throw new IllegalArgumentException ("invalid output option '" + name + "'");
        return opt;
    }

    /**
     * Direct slot lookup; an index outside 0 to OPTION_COUNT-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Option getOption (int index) { return OPTIONS[index]; }

    // Methods

    public static final String METHOD_XML = "xml";
    public static final String METHOD_HTML = "html";
    public static final String METHOD_TEXT = "text";
    public static final String METHOD_C14N = "c14n";
    public static final String METHOD_C14N_EXCLUSIVE = "c14n-exclusive";
    public static final String METHOD_EMPTY = "empty";
    public static final String METHOD_DEFAULT = null;

    /**
     * normMethodValue matches only against this list, so a new method constant must also be added
     * here.
     */
    private static final String[] METHOD_NAMES =
        { METHOD_XML, METHOD_HTML, METHOD_TEXT, METHOD_C14N, METHOD_C14N_EXCLUSIVE,
          METHOD_EMPTY };

    // Instance

    public OutputFormat () {}

    public OutputFormat (String method) { setMethod (method); }

    /**
     * Null is always allowed and clears the option. Any other value must pass the option type's
     * accept check, so a String given for INDENT throws, for example. Method names are normalized
     * before they are stored, and a rejected value leaves the earlier value in place.
     */
    public void setValue (Option option, Object value)
    {
        if (value != null && !option.type_.accept (value))
            throw new IllegalArgumentException ("value for option '" +
                                                option.getName () + "' is invalid: " + value);

        if (option == METHOD)
            value = (value != null) ? normMethodValue ((String)value) : null;

        values_[option.index_] = value;
    }

    private void setBooleanValue (Option option, boolean value)
    {
        setValue (option, value ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Null text clears the option; otherwise the type parses it. For example, parseValue(INDENT,
     * "yes") stores Boolean.TRUE, while options with object values always throw here.
     */
    public void parseValue (Option option, String s)
    {
        Object value;
        if (s == null)
            value = null;
        else
            value = option.type_.parse (option, s);
        setValue (option, value);
    }

    public Object getValue (Option option)
    { return values_[option.index_]; }

    /**
     * Options with object values give null here even when set, because their type formats to null.
     */
    public String formatValue (Option option)
    {
        Object v = getValue (option);
        return (v == null) ? null : option.type_.format (v);
    }

    private boolean getBooleanValue (Option option, boolean defaultValue)
    {
        Boolean b = ((Boolean)getValue (option));
        return b != null ? b.booleanValue () : defaultValue;
    }

    private String getStringValue (Option option, String defaultValue)
    {
        String s = (String)getValue (option);
        return (s != null) ? s : defaultValue;
    }

    public String getMethod () { return (String)getValue (METHOD); }
    public void setMethod (String method) { setValue (METHOD, method); }

    public String getVersion (String defaultVersion)
    {
        return getStringValue (VERSION, defaultVersion);
    }
    public void setVersion (String version) { setValue (VERSION, version); }

    public boolean getIndent (boolean defaultIndent)
    { return getBooleanValue (INDENT, defaultIndent); }
    public void setIndent (boolean indent)
    { setBooleanValue (INDENT, indent); }

    /**
     * An unset encoding falls back to UTF-8, which is resolved again on each call.
     */
    public Encoding getEncoding ()
    {
        Encoding encoding = getEncoding (null);
        return (encoding != null) ? encoding : Encoding.forName ("UTF-8");
    }

    public Encoding getEncoding (Encoding defaultEncoding)
    {
        Encoding encoding = (Encoding)getValue (ENCODING);
        return (encoding != null) ? encoding : defaultEncoding;
    }
    public void setEncoding (String encodingName)
    { setEncoding (Encoding.forName (encodingName)); }
    public void setEncoding (Encoding encoding)
    { setValue (ENCODING, encoding); }

    public String getMediaType (String defaultMediaType)
    { return getStringValue (MEDIA_TYPE, defaultMediaType); }
    public void setMediaType (String mediaType)
    { setValue (MEDIA_TYPE, mediaType); }

    public String getDocTypeSystem ()
    { return (String)getValue (DOCTYPE_SYSTEM); }
    public void setDocTypeSystem (String docTypeSystem)
    { setValue (DOCTYPE_SYSTEM, docTypeSystem); }

    public String getDocTypePublic ()
    { return (String)getValue (DOCTYPE_PUBLIC); }
    public void setDocTypePublic (String docTypePublic)
    { setValue (DOCTYPE_PUBLIC, docTypePublic); }

    public boolean getOmitXmlDeclaration (boolean defaultOmit)
    { return getBooleanValue (OMIT_XML_DECLARATION, defaultOmit); }
    public void setOmitXmlDeclaration (boolean omit)
    { setBooleanValue (OMIT_XML_DECLARATION, omit); }

    /**
     * Returns the Boolean itself, so callers can tell unset (null) apart from an explicit no.
     */
    public Boolean getStandalone ()
    { return (Boolean)getValue (STANDALONE); }
    public void setStandalone (boolean standalone)
    { setBooleanValue (STANDALONE, standalone); }

    /**
     * The table maps a local name to a Vector of namespace URIs. An element matches only when its
     * local name is a key and its URI is in that key's Vector, compared with equals. Without a
     * table, no element gets CDATA sections.
     */
    public boolean isCDataSectionElement (String namespaceUri, String localName)
    {
        Hashtable cdataSectionElements = (Hashtable)getValue (CDATA_SECTION_ELEMENTS);
        if (cdataSectionElements == null)
            return false;
                
        Vector uris = (Vector)cdataSectionElements.get (localName);
        return (uris != null && uris.contains (namespaceUri));
    }

    public void setCDataSectionElements (Hashtable cdataSectionElements)
    { setValue (CDATA_SECTION_ELEMENTS, cdataSectionElements); }

    public boolean getC14nWithComments (boolean defaultWithComments)
    { return getBooleanValue (C14N_WITH_COMMENTS, defaultWithComments); }
    public void setC14nWithComments (boolean withComments)
    { setBooleanValue (C14N_WITH_COMMENTS, withComments); }

    public QName getC14nExclusiveElementQName ()
    { return (QName)getValue (C14N_EXCLUSIVE_ELEMENT_NAME); }
    public void setC14nExclusiveElementQName (QName qname)
    { setValue (C14N_EXCLUSIVE_ELEMENT_NAME, qname); }

    public ArrayList getC14nInclusivePrefixList ()
    { return (ArrayList)getValue (C14N_INCLUSIVE_PREFIXES); }
    public void setC14nInclusivePrefixList (ArrayList prefixList)
    { setValue (C14N_INCLUSIVE_PREFIXES, prefixList); }

    /**
     * Only options set in the source are copied, so options set here but unset there keep their
     * current values. Each value goes through its type's copy, which clones list and table values.
     */
    public void copyFrom (OutputFormat format)
    {
        for (int i = 0; i < OPTION_COUNT; i++)
        {
            Object v = format.values_[i];
            if (v != null)
            {
                values_[i] = OPTIONS[i].type_.copy (v);
            }
        }
    }

    /**
     * Returns the shared constant from METHOD_NAMES rather than the argument, so a freshly built
     * "html" string is stored as METHOD_HTML. A name not in the list, such as "xhtml", throws.
     */
    private String normMethodValue (String methodName)
    {
        if (methodName == null)
            return METHOD_DEFAULT;
        for (int i = 0; i < METHOD_NAMES.length; i++)
            if (METHOD_NAMES[i].equals (methodName))
                return METHOD_NAMES[i];
        throw new IllegalArgumentException ("unsupported output method '" +
                                            methodName + "'");
    }

    /**
     * One slot per option, indexed by Option.getIndex; null means unset.
     */
    private Object[] values_ = new Object[OPTION_COUNT];

}

package com.allezo.xml.xslt11.template;

import com.allezo.xml.NodeType;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.ResultTreeRecorder;
import com.allezo.xml.xpath10.Variable;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionHolder;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.function.ToBoolean;
import com.allezo.xml.xpath10.expr.function.ToNumber;
import com.allezo.xml.xpath10.expr.function.ToString;
import com.allezo.xml.xpath10.expr.misc.Constant;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.XsltException;
import com.allezo.xml.xslt11.expr.XResultTreeFragment;
import com.allezo.xml.xslt11.expr.XTextContentFragment;

import java.io.IOException;
import java.util.List;

/**
 * Represents an XSLT variable, which may be a local or global variable,
 * a parameter, or with-param expression.  
 */
public class XsltVariable 
  extends Variable
  implements ExpressionHolder {

    // variable types
    public static final int VARIABLE = 0;
    public static final int PARAMETER = 1;
    public static final int WITHPARAM = 2;

    /**
     * Shared zero-length array, usable wherever a list of variables is empty.
     */
    public static final XsltVariable[] EMPTY_LIST = new XsltVariable[0];
    
    private static final XString EMPTY_STRING = new XString("");
    
    // one usage bit per result type
    private static final byte[] USAGE_BITS = new byte[XObject.TYPES];
    static {
        // Indexed by result type, so only types 0 to 4 are allowed. Any other type throws
        // ArrayIndexOutOfBoundsException in trackUsage, optimize and isResultTypeUsed.
        USAGE_BITS[XObject.TYPE_BOOLEAN] = 0x01;
        USAGE_BITS[XObject.TYPE_NUMBER] = 0x02;
        USAGE_BITS[XObject.TYPE_STRING] = 0x04;
        USAGE_BITS[XObject.TYPE_NODESET] = 0x08;
        USAGE_BITS[XObject.TYPE_VARIABLE] = 0x10;
    }

    public static XObject[] getValues(XsltContext context, XsltVariable[] variables) {
        // A null array gives null, while an empty array gives an empty array, so callers must
        // handle both.
        XObject[] values = null;
        if (variables != null) {
            int count = variables.length;
            values = new XObject[count];
            for (int i=0; i < count; i++) {
                values[i] = variables[i].getValue(context);
            }
        }
        return values;
    }

    /**
     * Writes the value of each of the specified parameters into the
     * specified array, at the index of the parameter.
     */
    public static void getParamValues(XsltContext context, XsltVariable[] params, XObject[] values) {
        // params must not be null. values must be long enough for every parameter index, not just
        // params.length.
        int n = params.length;
        for (int i=0; i < n; i++) {
            XsltVariable p = params[i];
            values[p.getIndex()] = p.getValue(context);
        }
    }


    public static XsltVariable[] toArray(List list) {
        // Every list element must be an XsltVariable, or toArray throws ArrayStoreException.
        XsltVariable[] v = new XsltVariable[list.size()];
        list.toArray(v);
        return v;
    }

    private Expression select_;
    private Template template_;
    private boolean isTextTemplate_;
    private XObject value_;
    private int type_;
    private byte usage_;

	public XsltVariable(String name, int index, boolean isGlobal, int type) {
        super(name, index, isGlobal);
        setType(type);
	}

    public void define(Expression select, Template template, boolean isTextTemplate) {
        // All state is cleared first, so define can be called again. optimizeUsage does this to
        // reset an unused variable. A select takes priority over a template. With neither, the
        // value is the empty string.
        value_ = null;
        select_ = null;
        template_ = null;
        isTextTemplate_ = false;
        
        if (select != null) {
            select_ = select;
            if (select.isConstant()) {
                value_ = select.toXObject(null);
            }
        }
        else if (template != null) {
            template_ = template;
            isTextTemplate_ = isTextTemplate;
        }
        else {
            value_ = EMPTY_STRING;
        }
        
        // a constant value replaces the original expression
        if (value_ != null) {
            // After this, getExpression and optimize hand out the Constant instead of the original
            // expression.
            select_ = new Constant(value_);
        }
    }

    public void setType(int type) {
        type_ = type;
    }

    public int getType() {
        return type_;
    }

    public boolean isParameter() {
        return (type_ == PARAMETER);
    }

    // takes the index of the matching parameter in the callee
    public void setIndex(XsltVariable variable) {
        // Only a with-param takes its index from the callee's parameter.
        if (type_ != WITHPARAM) {
            throw new IllegalStateException("not a with-param variable");
        }
        setIndex(variable.getIndex());
    }

    public Template getTemplate() {
        return template_;
    }

    public int getMinResultSize() {
        return getMinMaxResultSize(true);
    }

    public int getMaxResultSize() {
        return getMinMaxResultSize(false);
    }

    private int getMinMaxResultSize(boolean min) {
        // Anything but a plain VARIABLE reports 0. A constant has a size only if it is a node set.
        // A template always counts as 1.
        if (type_ != VARIABLE) {
            return 0;
        }

        if (value_ != null) {
            return (value_.getType() == XObject.TYPE_NODESET ?
                    value_.toNodeSet().size() :
                    0);
        }
        else if (select_ != null) {
            return (min ? select_.getMinResultSize() : select_.getMaxResultSize());
        }
        else {
            return 1;
        }
    }

    public int getResultType() {
        // Parameters and with-params report TYPE_VARIABLE whatever they are defined as.
        if (type_ != VARIABLE) {
            return XObject.TYPE_VARIABLE;
        }
        if (value_ != null) {
            return value_.getType();
        }
        else if (select_ != null) {
            return select_.getResultType();
        }
        else {
            // a template yields a result tree fragment, reported as a node set
            return XObject.TYPE_NODESET;
        }
    }

    public int getResultNodeType() {
        if (type_ == VARIABLE) {
            if (select_ != null) {
                return select_.getResultNodeType();
            }
            // Only a text-only template reports TEXT. Every other case falls through to UNDEFINED.
            if (template_ != null && isTextTemplate_) {
                return NodeType.TEXT;
            }
        }
        return NodeType.UNDEFINED;
    }

    public Object optimize(int resultType) {
        // Records the use. For a constant VARIABLE it returns the Constant so the caller can
        // inline it. Otherwise it returns null.
        usage_ |= USAGE_BITS[resultType];
        return (type_ == VARIABLE && value_ != null ? select_ : null);
    }
    
    /**
     * Adapts the value of this variable to the result types it has been
     * used as.
     */
    public void optimizeUsage() {
        // Only VARIABLE and PARAMETER are adapted. A with-param is left as defined.
        if (type_ != VARIABLE && type_ != PARAMETER) {
            return;
        }

        // A variable that was never used is reset to the empty string, and its expression or
        // template is dropped.
        if (usage_ == 0) {
            define(null, null, false);
        }
        else if (isResultTypeUsed(XObject.TYPE_NODESET) ||
                 isResultTypeUsed(XObject.TYPE_VARIABLE) ||
                 (isResultTypeUsed(XObject.TYPE_NUMBER) && isResultTypeUsed(XObject.TYPE_STRING))
                ) {
            // nothing we can do
        }
        else if (select_ != null || value_ != null) {
            // select_ should not be null, but just be careful
            int resultType = select_.getResultType();
            // When the value is set, define has always made select_ a Constant, so select_ is
            // non-null here. Number wins over string. If neither was used, usedType stays boolean.
            int usedType = XObject.TYPE_BOOLEAN;
            if (isResultTypeUsed(XObject.TYPE_NUMBER)) {
                usedType = XObject.TYPE_NUMBER;
            }
            else if (isResultTypeUsed(XObject.TYPE_STRING)) {
                usedType = XObject.TYPE_STRING;
            }

            // Nothing changes when the expression already yields the used type.
            if (resultType != usedType) {
                if (value_ != null) {
                    // pre-convert constant to optimal type
                    value_ = value_.toXObject(usedType);
                    select_ = new Constant(value_);
                }
                else {
                    // use a dynamic coercion function
                    Function wrapper;
                    // Mapping: TYPE_BOOLEAN uses ToBoolean, TYPE_NUMBER uses ToNumber, and any other
                    // type uses ToString.
                    switch (usedType) {
                        case XObject.TYPE_BOOLEAN: wrapper = new ToBoolean(); break;
                        case XObject.TYPE_NUMBER: wrapper = new ToNumber(); break;
                        default:  wrapper = new ToString(); break;
                    }
                    // The inner expression is optimized for the target type before it is wrapped.
                    select_ = select_.optimize(usedType);
                    wrapper.setArguments(new Expression[] {select_});
                    select_ = wrapper;
                }
            }
        }
    }

    public void trackUsage(int resultType) {
        usage_ |= USAGE_BITS[resultType];
    }

    public boolean isResultTypeUsed(int type) {
        return ((usage_ & USAGE_BITS[type]) > 0);
    }

    public Expression getExpression() {
        return select_;
    }
    
    public XObject getConstantValue() {
        return value_;
    }

    public XObject getValue(XsltContext context) {
        // Checked in order: constant value, then expression, then template. The template is
        // instantiated again on every call.
        if (value_ != null) {
            return value_;
        }
        else if (select_ != null) {
            return select_.toXObject(context);
        }
        else {
            return getTemplateValue(context);
        }
    }

    private XObject getTemplateValue(XsltContext context) {
        try {
            if (isTextTemplate_) {
                String text = Template.instantiateString(context, template_);
                return new XTextContentFragment(context, text);
            }
            else {
                // Output is swapped for a recorder while the template runs. This captures the
                // result as a fragment instead of writing it out. The old output is put back
                // afterwards.
                Output oldOutput = context.output;
                ResultTreeRecorder recorder = new ResultTreeRecorder();
                context.output = recorder;
                Template.instantiate(context, template_);
                context.output = oldOutput;
                // the fragment uses the model name pool of the cursor cache
                QNamePool pool = context.getCursorCache().getQNamePool();
                return new XResultTreeFragment(pool, recorder);
            }
        }
        catch (IOException e) {
            // Wrapped in an unchecked exception so getValue needs no throws clause.
            throw new XsltException("unexpected", e);
        }
    }

    public void replaceExpression(Expression oldExpr, Expression newExpr) {
        // Only the identical expression object is replaced.
        if (select_ == oldExpr) {
            select_ = newExpr;
        }
    }

}

/*
 * Base for number output: getText takes the number list from a subclass's getNumbers and renders
 * it with a NumberingFormat built from the format, grouping-separator and grouping-size attribute
 * values.
 */
package com.allezo.xml.xslt11.format;

import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.XsltContext;

public abstract class Numbering {
    protected static final int[] EMPTY_LIST = new int[0];

    private NumberingFormat numberingFormat_;
    
    private AttributeValue format_;

    private AttributeValue groupingSize_;

    private AttributeValue groupingSeparator_;

    public void setFormat(AttributeValue format, AttributeValue groupingSeparator, AttributeValue groupingSize) {
        format_ = format;
        groupingSeparator_ = groupingSeparator;
        groupingSize_ = groupingSize;
        // When none of the three values depends on the context, the format is built once here with
        // a null context and reused; otherwise getText builds one per call.
        if (AttributeValue.getDependencies(format_) == 0 &&
            AttributeValue.getDependencies(groupingSize_) == 0 &&
            AttributeValue.getDependencies(groupingSeparator) == 0) {
            numberingFormat_ = getNumberingFormat(null);
        }
    }

    public AttributeValue getFormat() {
        return format_;
    }

    public AttributeValue getGroupingSize() {
        return groupingSize_;
    }

    public AttributeValue getGroupingSeparator() {
        return groupingSeparator_;
    }

    public String getText(XsltContext context) {
        int[] numberList = getNumbers(context);
        NumberingFormat nf = numberingFormat_ != null ? numberingFormat_ : getNumberingFormat(context);
        return nf.format(numberList);
    }

    protected abstract int[] getNumbers(XsltContext context);

    private NumberingFormat getNumberingFormat(XsltContext context) {
        String format = AttributeValue.evaluate(context, format_, "");
        int groupingSize = -1;
        char groupingSeparator = '?';
        // Grouping applies only when both grouping attributes are given; otherwise size -1 leaves
        // DigitItem ungrouped.
        if (groupingSize_ != null && groupingSeparator_ != null) {
            groupingSize = AttributeValue.evaluate(context, groupingSize_, -1);
            groupingSeparator = AttributeValue.evaluate(context,
                    groupingSeparator_, '?');
        }
        // A null context means the precomputed path, so the format is constructed directly instead
        // of coming from context.getNumberingFormat.
        if (context == null) {
            return new NumberingFormat(format, groupingSize, groupingSeparator);
        } else {
            return context.getNumberingFormat(format, groupingSize,
                    groupingSeparator);
        }
    }
}

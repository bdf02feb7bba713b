/*
 * Computes multiple-level numbering by climbing from the current node through its ancestors and
 * recording, for each node matching the count pattern, its 1-based position among matching
 * siblings.
 */
package com.allezo.xml.xslt11.format;

import com.allezo.util.IntVector;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.pattern.Pattern;

public class MultiLevelNumbering extends LevelNumbering {

    public MultiLevelNumbering(Pattern count, Pattern from) {
        super(count, from);
    }

    protected int[] getNumbers(XsltContext context, Pattern countPattern, Pattern fromPattern) {
        IntVector nums = new IntVector();
        XmlCursor node = context.getNode();
        node.pushPosition();
        // Stops at a from-pattern match, which is not counted, or at the root.
        while (!(fromPattern != null && fromPattern.match(context))) {
            if (countPattern.match(context)) {
                //Count the matching preceding siblings and the node itself
                int count = getMatchingSiblings(context, node, countPattern);
                nums.addElement(count);
            }
            if (!node.toParent()) {
                break;
            }
        }
        node.popPosition();
        int count = nums.size();
        // Levels were gathered innermost first, so they are reversed; e.g. an item 2nd in the 3rd
        // section gives nums [2,3] and values [3,2].
        if (count > 0) {
            int[] values = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = nums.elementAt(count - i - 1);
            }
            return values;
        } else {
            return EMPTY_LIST;
        }
    }

}

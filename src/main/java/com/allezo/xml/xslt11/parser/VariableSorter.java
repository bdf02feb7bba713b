/*
 * Orders a set of variables so that each one comes after the variables in the same set that its
 * expressions reference. init indexes the entries by name. screen then visits each variable while
 * screenedEntry_ points at its entry, recording references and flagging template calls as unknown
 * dependencies. sort repeatedly emits entries whose dependencies are all satisfied, falls back to
 * the unknown ones, and throws when neither remains. All working state lives in instance fields,
 * so the public sort is synchronized and its result is read afterwards through the getters.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.xpath10.VariableName;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.visitor.ExprScreener;
import com.allezo.xml.xslt11.format.Sort;
import com.allezo.xml.xslt11.template.TemplateRule;
import com.allezo.xml.xslt11.template.TemplateRuleList;
import com.allezo.xml.xslt11.template.TemplateScreener;
import com.allezo.xml.xslt11.template.Variable;

import java.util.Hashtable;
import java.util.Vector;

class VariableSorter
{
    /**
     * With fewer than two variables there is nothing to order: the input array is returned as is,
     * and no screening is done, so firstUnClassified_ stays at the length.
     */
    public synchronized void sort (
        XsltParseContext context, Variable[] variables)
    throws XsltParseException
    {
        // The length is the "none unclassified" value that the Math.min in sort() can only lower.
        firstUnClassified_ = variables.length;
        if (firstUnClassified_ < 2)
        {
            result_ = variables;
        }
        else
        {
            context_ = context;
            variables_ = variables;
            init();
            screen();
            sort();
        }
    }

    public Variable[] getSortedVariables()
    {
        return result_;
    }

    /**
     * Index in the sorted array of the first variable whose dependencies could not be determined,
     * or the array length if there is none.
     */
    public int firstUnClassifiedGlobalVar()
    {
        return firstUnClassified_;
    }

    private XsltParseContext context_;
    private Variable[] variables_;
    private Variable[] result_;
    /**
     * Entry of the variable currently being visited in screen(); both screeners write into it.
     */
    private Entry screenedEntry_;
    private Entry[] entries_;
    private Hashtable nameMap_;
    private int firstUnClassified_;

    private static class Entry
    {
        Variable variable;
        Vector dependsOn;
        /**
         * Starts true; set to false when the variable's content applies imports, applies templates
         * or calls a template, since references made through those are not traced.
         */
        boolean dependeciesKnown;

        Entry ()
        {
            dependeciesKnown = true;
        }
    }

    /**
     * If two variables share a name, the later entry replaces the earlier one in nameMap_, so
     * references resolve to the later one.
     */
    private void init ()
    {
        int count = variables_.length;
        entries_ = new Entry[count];
        nameMap_ = new Hashtable(count);
        for (int i = 0; i < count; i++)
        {
            Entry entry = entries_[i] = new Entry();
            entry.variable = variables_[i];
            nameMap_.put(variables_[i].getVariableName(), entry);
        }
    }

    private void screen()
    {
        VarTemplateScreener screener = new VarTemplateScreener();
        for (int i = 0; i < variables_.length; i++)
        {
            screenedEntry_ = entries_[i];
            screener.visit(variables_[i]);
        }
    }

    /**
     * Each outer pass emits every ready entry it meets. For example, with a (refers to b), b (no
     * references) and c (calls a template): pass 1 skips a, emits b at 0 and clears a's list; pass
     * 2 emits a at 1; pass 3 finds nothing known, emits c at 2 and sets firstUnClassified_ to 2.
     */
    private void sort() throws XsltParseException
    {
        int count = variables_.length;
        result_ = new Variable[count];
        for (int done = 0; done < count; )
        {
            int oldDone = done;

            // remove all 'known' variables with
            // no dependencies.

            for (int i = 0; i < count; i++)
            {
                Entry entry = entries_[i];
                if (entry.variable != null &&
                    entry.dependsOn == null && entry.dependeciesKnown)
                {
                    result_[done++] = removeDependency(entry);
                }
            }

            // if no variables with no dependencies ...

            if (done == oldDone)
            {
                // take all remaining 'unknown' variables and
                // remember where the first of them was placed.

                for (int i = 0; i < count; i++)
                {
                    Entry entry = entries_[i];
                    // Unknown entries are emitted whatever their remaining dependsOn holds.
                    if (entry.variable != null && !entry.dependeciesKnown)
                    {
                        firstUnClassified_ =
                            Math.min(done, firstUnClassified_);
                        result_[done++] = removeDependency(entry);
                    }
                }

                // if nope, then circular reference error.

                if (done == oldDone)
                {
                    reportCircularDependency();
                }
            }
        }
    }

    /**
     * Removes the finished entry from every dependency list, turning emptied lists into null so
     * that sort() sees them as ready. It nulls the entry's variable to mark it as placed.
     */
    private Variable removeDependency (Entry done)
    {
        for (int i = 0; i < entries_.length; i++)
        {
            Entry entry = entries_[i];
            if (entry.dependsOn != null)
            {
                // A variable referenced several times appears once per reference, so every copy
                // must go.
                while (entry.dependsOn.removeElement(done))
                {
                }
                if (entry.dependsOn.size() == 0)
                {
                    entry.dependsOn = null;
                }
            }
        }

        Variable v = done.variable;
        done.variable = null;
        return v;
    }

    /**
     * Called only when entries remain but none is ready, so it throws for the first entry still
     * holding a variable.
     */
    private void reportCircularDependency()
    throws XsltParseException
    {
        for (int i = 0; i < entries_.length; i++)
        {
            Entry entry = entries_[i];
            if (entry.variable != null)
            {
                String name = entry.variable.getVariableName().getName();
                String type = entry.variable.isParameter() ?
                    "parameter" : "variable";
                String text =
                    type + " '" + name + "' has a circular dependency on " +
                    "other variables";
                throw new XsltParseException(
                    text, context_.getDocumentBaseUri(), null);
            }
        }
    }

    private class VarTemplateScreener extends TemplateScreener
    {
        public VarTemplateScreener()
        {
            setExpressionVisitor(new VarExprScreener());
        }

        /**
         * Each of these overrides only marks the screened variable as having unknown dependencies.
         */
        public void applyImports (
            TemplateRuleList rules, Variable[] params, int maxImportPrecedence)
        {
            screenedEntry_.dependeciesKnown = false;
        }

        public void applyTemplates (
            TemplateRuleList rules, Expression select, Sort sort,
            Variable[] params)
        {
            screenedEntry_.dependeciesKnown = false;
        }

        public void callTemplate (
            TemplateRule templateRule, Variable[] params,
            int suppliedParamCount, boolean isTailRecursive)
        {
            screenedEntry_.dependeciesKnown = false;
        }
    }

    private class VarExprScreener extends ExprScreener
    {
        public void variableReference (
            Expression expr, VariableName variableName)
        {
            // References to names outside this set are ignored. A variable that refers to itself
            // lists its own entry, which never clears.
            Entry entry = (Entry) nameMap_.get(variableName);
            if (entry != null)
            {
                if (screenedEntry_.dependsOn == null)
                {
                    screenedEntry_.dependsOn = new Vector();
                }
                screenedEntry_.dependsOn.addElement(entry);
            }
        }
    }
}

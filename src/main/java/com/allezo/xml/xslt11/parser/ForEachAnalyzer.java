/*
 * Decides whether a for-each can be rewritten by checking its select expression and screening its
 * content. convertToIf accepts only selects whose maximum result size is 1. It then visits the
 * content with an inner TemplateScreener, which clears the shared canConvert_ flag on the first
 * construct it rejects.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.path.AbbreviatedPaths;
import com.allezo.xml.xslt11.format.Sort;
import com.allezo.xml.xslt11.template.AttributeSet;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateRule;
import com.allezo.xml.xslt11.template.TemplateRuleList;
import com.allezo.xml.xslt11.template.TemplateScreener;
import com.allezo.xml.xslt11.template.Variable;

/**
 * quickly converts &lt;xsl:for-each select=expr&gt;&lt;s&gt;/&lt;/xsl:for-each&gt;
 * to &lt;xsl:if test=count(expr)=1&gt;&lt;s&gt;/&lt;/xsl:if&gt;
 */

public class ForEachAnalyzer
{
	private Screener screener_ = new Screener();
	private boolean canConvert_;

	
	
	public boolean convertToIf(Expression select, Template forEachContent)
	{
		if (select.getMaxResultSize() == 1)
		{
			// Reset before each visit, because the screener only ever clears this flag.
			canConvert_ = true;
			screener_.stop(false);
			screener_.visit(forEachContent);
			return canConvert_;
		}
		else
			return false;
	}
	

	private class Screener extends TemplateScreener
	{
		private void cancel()
		{
			stop(false);
			canConvert_ = false;
		}


		/**
		 * The only expression the content may hold is the abbreviated self node; any other
		 * expression, and every apply-imports, apply-templates, call-template, copy, copy-of or
		 * nested for-each, rejects the rewrite.
		 */
		public void visit(Expression expr)
		{
			if (expr != null && expr != AbbreviatedPaths.SELF_NODE)
				cancel();
		}


		public void applyImports(TemplateRuleList rules, Variable[] params, int maxImportPrecedence)
		{
			cancel();
		}

		public void applyTemplates(TemplateRuleList rules, Expression select, Sort sort, Variable[] params)
		{
			cancel();
		}

		public void callTemplate(TemplateRule rule, Variable[] params, int suppliedParamCount, boolean isTailRecursive)
		{
			cancel();
		}

		public void copy(AttributeSet[] attributeSets, Template content)
		{
			cancel();
		}

		public void copyOf(Expression select)
		{
			cancel();
		}

		public void forEach(Expression select, Sort sort, Template content)
		{
			cancel();
		}
	}
}

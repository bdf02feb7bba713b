/*
 * Runs after the whole stylesheet is parsed and rewrites it in three passes. The first pass walks
 * every expression and pattern predicate and records, on each XSLT variable, the result type it is
 * referenced with. Each variable then acts on its gathered usage. The second pass replaces
 * optimized expressions and templates in place and retargets template rules to replaced templates.
 * Grouping optimization runs last.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.xpath10.Variable;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionHolder;
import com.allezo.xml.xpath10.expr.visitor.ExprVisitorImpl;
import com.allezo.xml.xslt11.Stylesheet;
import com.allezo.xml.xslt11.parser.group.GroupOptimizer;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.pattern.PatternScreener;
import com.allezo.xml.xslt11.template.StylesheetScreener;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.XsltVariable;

import java.util.ArrayList;

/** Performs optimizations on stylesheet expressions after the entire
 * stylesheet has been parsed.
 */
class StylesheetOptimizer
{
	public static void run(Stylesheet stylesheet, XsltParseContext context)
	{
		stylesheet.accept(new VarUseScreener());
		ArrayList allVariables = context.getAllVariables();
		int size = allVariables.size();
		// This loop runs only after the whole stylesheet has been screened, so each variable sees
		// every reference before optimizeUsage acts on it.
		for (int i = 0; i < size; i++)
		{
			((XsltVariable)allVariables.get(i)).optimizeUsage();
		}

		new OptScreener().run(stylesheet);
		GroupOptimizer.run(stylesheet, context.debugGroup);
	}
	
	private static class VarUseExprScreener extends ExprVisitorImpl
	{
		/**
		 * Sets the expected type before visiting, so variableReference records the type required
		 * at this position; each argument is then screened with the type that the parent derives
		 * from its own result type.
		 */
		protected void screen(Expression expr, int resultType)
		{
			resultType_ = resultType;
			
			expr.accept(this);
			int n = expr.getArgumentCount();
			for (int i = 0; i < n; i++)
			{
				screen(expr.getArgument(i),
					expr.getArgumentType(i, resultType));
			}
		}
		
		@Override
		public void variableReference(Expression expr, Variable var)
		{
			((XsltVariable)var).trackUsage(resultType_);
		}
		
		private int resultType_;
	}
	
	private static class VarUsePatternScreener extends PatternScreener
	{
		public VarUsePatternScreener(VarUseExprScreener exprScreener)
		{
			exprScreener_ = exprScreener;
		}
		
		@Override
		public void filterPattern(Pattern pattern, Pattern stepPattern,
			Expression[] predicates, int lastSizePredicate, int lastNumericPredicate)
		{
			if (predicates != null)
			{
				for (int i = 0; i < predicates.length; i++)
				{
					// Predicates have no result type from an enclosing holder, so 0 is passed.
					exprScreener_.screen(predicates[i], 0);
				}
			}
		}
		
		private VarUseExprScreener exprScreener_;
	}
	
	private static class VarUseScreener extends StylesheetScreener
	{
		@Override
		public void visit(ExpressionHolder holder, Expression expr, int resultType)
		{
			if (expr != null)
			{
				exprScreener_.screen(expr, resultType);
			}
		}
		
		@Override
		public void visit(Pattern pattern)
		{
			if (pattern != null)
			{
				pattern.accept(patternScreener_);
			}
		}
		
		private VarUseExprScreener exprScreener_ = new VarUseExprScreener();
		/**
		 * Shares the expression screener, so pattern predicates are tracked the same way as other
		 * expressions.
		 */
		private VarUsePatternScreener patternScreener_ =new VarUsePatternScreener(exprScreener_);
	}

	private static class OptScreener extends StylesheetScreener
	{
		public void run(Stylesheet stylesheet)
		{
			stylesheet.accept(this);
			// Rules are retargeted only after the full walk, once every template replacement is
			// known.
			ruleChange_.applyChanges(templateRulesKnown_);
		}
		
		@Override
		public void visit(Template template)
		{
			if (template != null)
			{
				Template newTemplate = template.optimize(this);
				// Only templates without a parent are recorded, because rules point only at
				// top-level templates.
				if (newTemplate != template && template.getParent() == null)
				{
					ruleChange_.templatesChanged(template, newTemplate);
				}
			}
		}

		@Override
		public void visit(ExpressionHolder holder, Expression expr, int resultType)
		{
			if (expr != null)
			{
				Expression newExpr = expr.optimize(resultType);
				// The expression is swapped in its holder only when optimize returns a different
				// object.
				if (newExpr != expr)
				{
					holder.replaceExpression(expr, newExpr);
				}
			}
		}

		private TemplateRuleChange ruleChange_ = new TemplateRuleChange();
	}
}

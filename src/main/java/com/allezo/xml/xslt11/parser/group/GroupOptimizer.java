/*
 * Rewrites a stylesheet's templates for grouping. run walks the whole stylesheet with a Screener,
 * which analyzes expressions with a PathAnalyzer against a stack of NodeContext objects, one for
 * each template body that gets its own context. When a context closes, addGroupTemplates may
 * return a replacement template. Replacements of top-level rule templates are recorded in a
 * TemplateRuleChange and applied only once the walk has finished.
 */
package com.allezo.xml.xslt11.parser.group;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionHolder;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.Stylesheet;
import com.allezo.xml.xslt11.format.Sort;
import com.allezo.xml.xslt11.parser.TemplateRuleChange;
import com.allezo.xml.xslt11.template.Condition;
import com.allezo.xml.xslt11.template.StylesheetScreener;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateRule;

public class GroupOptimizer {

   public GroupOptimizer() {
   }

   /**
    * accept must run first, since updateTopLevelTemplates applies only the changes gathered during
    * the walk.
    */
   public static void run(Stylesheet root, boolean debug) {
      Screener screener = new Screener(debug);
      root.accept(screener);
      screener.updateTopLevelTemplates();
   }
   
   private static class Screener extends StylesheetScreener {
   
      public Screener(boolean debug) {
         debug_ = debug;
      }
      
      private boolean debug_;
      private PathAnalyzer pathAnalyzer_ = new PathAnalyzer();
      /**
       * The innermost open context, or null outside any context, in which case expression analysis
       * is turned off; each context links to the one before it through parent.
       */
      private NodeContext nodeContext_;
      private TemplateRuleChange ruleChange_ = new TemplateRuleChange();
      
      private void updateTopLevelTemplates() {
         ruleChange_.applyChanges(templateRulesKnown_);
      }

      /**
       * Visit the template of a new top-level template rule.
       * Optimized templates are substituted for the original ones. 
       */
      protected void visit(TemplateRule tr) {
         visit(tr.getPattern());
         // The pattern is always visited, but parameters and body only for rules that
         // isNewTopLevelTemplate accepts; parameters are visited before the new context is pushed.
         if (isNewTopLevelTemplate(tr)) {
            visit(tr.getParameters());

            Template oldTemplate = tr.getTemplate();
            final Template newTemplate = visitNodeContextTemplate(oldTemplate);
            // A change is recorded only when a different template object came back.
            if (oldTemplate != newTemplate) {
               ruleChange_.templatesChanged(oldTemplate, newTemplate);
            }
         }
      }
      
      private Template visitNodeContextTemplate(Template nodeContextTemplate) {
         
         // Push: the new context keeps the current one as parent and the pop below restores it, so
         // a nested for-each or loop body gets its own context and the outer one resumes
         // afterwards.
         nodeContext_ = new NodeContext(nodeContext_);
         visit(nodeContextTemplate);
         
         Template newTemplate = nodeContext_.addGroupTemplates(nodeContextTemplate, debug_);
         nodeContext_ = nodeContext_.parent;
         return newTemplate;
      }
      
      public void visit(ExpressionHolder holder, Expression expr, int resultType) {
         // Absent expressions, and any found while no context is open, are skipped.
         if (nodeContext_ != null && expr != null) {
            pathAnalyzer_.analyze(expr, holder, resultType, nodeContext_);
         }
      }

      protected void visitSortExpr(Sort sort) {
         // Each sort attribute is analyzed with the Sort as its holder and result type 2.
         visit(sort, sort.getCaseOrder(), 2);
         visit(sort, sort.getDataType(), 2);
         visit(sort, sort.getLang(), 2);
         visit(sort, sort.getOrder(), 2);
      }
      
      public void choose(Template choose, Condition[] whenList, Template otherwise) {
         for (int i=0; i<whenList.length; i++) {
            Condition when = whenList[i];
            // Only the first when is passed first=true.
            condition(when, when.getExpression(), when.getTemplate(), i==0);
         }
         if (otherwise != null) {
            if (nodeContext_ != null) {
               nodeContext_.startSubBlock();
            }
            visit(otherwise);
            if (nodeContext_ != null) {
               nodeContext_.endSubBlock(otherwise);
            }
         }
      }      
      
      public void condition(Template condition, Expression test, Template content) {
         condition(condition, test, content, true);
      }
      
      /**
       * The content is visited as a sub-block of the current context before its test is analyzed.
       */
      private void condition(Template condition, Expression test, Template content, boolean first) {
         if (content != null) {
            if (nodeContext_ != null) {
               nodeContext_.startSubBlock();
            }
            visit(content);
            if (nodeContext_ != null) {
               nodeContext_.endSubBlock(content);
            }
         }
         
         // A later when test is evaluated only if every earlier test was false, so it is analyzed
         // in conditional mode, which is switched off again right after.
         if (!first && nodeContext_ != null) {
            nodeContext_.setConditionalMode(true);
         }
         visit(condition, test, XObject.TYPE_BOOLEAN);
         if (!first && nodeContext_ != null) {
            nodeContext_.setConditionalMode(false);
         }
      }
      
      public void forEach(Template forEach, Expression select, Sort sort, Template content) {
         // select and sort are analyzed in the enclosing context; only the body gets a new
         // NodeContext.
         visit(forEach, select, XObject.TYPE_NODESET);
         visit(sort);
         visitNodeContextTemplate(content);
      }
      
      public void loop(Template loop, Template content) {
         // Only the body is visited, inside a fresh NodeContext.
         visitNodeContextTemplate(content);
      }
   }
}

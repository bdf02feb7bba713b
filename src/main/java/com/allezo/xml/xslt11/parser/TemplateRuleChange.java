package com.allezo.xml.xslt11.parser;

import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateRule;

import java.util.ArrayList;

/** Storing and application of template rule changes.
 * <p>
 * Only required when optimizing the stylesheet tree.
 */
public class TemplateRuleChange
{
	/** Records that rules using the old template must be switched to the
	 * new template.
	 */
	public void templatesChanged(Template oldTemplate, Template newTemplate)
	{
		// Old and new templates are stored as a pair, so the list length is always even.
		templateChanges_.add(oldTemplate);
		templateChanges_.add(newTemplate);
	}
	
	/** Applies the prior templatesChanged() calls to the given template rules.
	 */
	public void applyChanges(ArrayList templateRules)
	{
		int ruleCount = templateRules.size();
		int changeCount = templateChanges_.size();
		int i = 0;
		// Pairs are applied in the order they were recorded. If A→B and then B→C are recorded,
		// rules using A end on C.
		while (i < changeCount)
		{
			Template oldTemplate = (Template)templateChanges_.get(i++);
			Template newTemplate = (Template)templateChanges_.get(i++);

			for (int r = 0; r < ruleCount; r++)
			{
				TemplateRule rule = (TemplateRule)templateRules.get(r);
				// Templates are matched by identity, not equals.
				if (rule.getTemplate() == oldTemplate)
				{
					rule.setTemplate(newTemplate);
				}
			}
		}
	}
	
	/** Pairs of old and replacement templates, stored one after the other.
	 */
	private ArrayList templateChanges_ = new ArrayList();

}

package com.allezo.xml.xslt11.profiler;

import com.allezo.xml.xslt11.template.CallTemplate;

/**
 * Profiler item for a call-template.
 * This is basically a TemplateItem with an outgoing link to the template-rule.
 */
class CallTemplateItem extends TemplateItem {
	public CallTemplateItem(CallTemplate template, ProfilerEntry entry) {
		super(template, "name=\"" + template.getTemplateName() + '"', entry);
	}
	
	// add link from the callTemplate to the template
	public void finishSetup() {
		super.finishSetup();
		CallTemplate template = (CallTemplate)template_;
		TemplateRuleItem templateRule = (TemplateRuleItem)template.getTemplateRule();
		// The link goes from the call site's start row to the called rule's location.
		entry_.getLocation().addLink(templateRule.getEntry().getLocation());
	}
}

/*
 * Decides how closely an XSLT pattern agrees with an XPath expression, giving a mode of always,
 * sometimes or never. setExpression must run first: it visits the expression as an ExprVisitor and
 * flattens it into a list of steps, each an axis and node test plus any pending filters.
 * getMatchMode then visits the pattern as a PatternVisitor from its rightmost step backwards. Each
 * pattern step consumes one expression step and compares the two node tests. Shared cursor fields
 * carry the result between visits: the next step index, the current mode, the previous axis and a
 * continue flag.
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.QName;
import com.allezo.xml.xpath10.axis.AttributeAxis;
import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.ChildAxis;
import com.allezo.xml.xpath10.axis.DescendantAxis;
import com.allezo.xml.xpath10.axis.DescendantOrSelfAxis;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.axis.NodeTypeTest;
import com.allezo.xml.xpath10.axis.RootAxis;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.visitor.ExprVisitorImpl;

import java.util.ArrayList;

public class PatternExprClassifier extends ExprVisitorImpl
	implements PatternVisitor {
	
	/**
	 * Modes are ordered so that a larger value is a weaker match; setMatchMode and the best-state
	 * choice in composedPattern rely on this order.
	 */
	public static final int MATCH_ALWAYS = 0;
	public static final int MATCH_SOMETIMES = 1;
	public static final int MATCH_NEVER = 2;

	private static class Step {
		public Axis axis;
		public NodeTest nodeTest;
		public Expression[] filters;
	}

	public static String getMatchName(int matchMode) {
		switch (matchMode) {
		case MATCH_ALWAYS:		return "always";
		case MATCH_SOMETIMES:	return "sometimes";
		case MATCH_NEVER:		return "never";
		default:
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Steps and pending filters are reset so each call describes only this expression; a null
	 * expression returns false and keeps the earlier result node type.
	 */
	public boolean setExpression(Expression expr) {
		steps_.clear();
		filters_.clear();
		exprMatchable_ = false;

		if (expr != null) {
			expr.accept(this);
			if (exprMatchable_) {
				resultNodeType_ = expr.getResultNodeType();
			}
		}
		return exprMatchable_;
	}
	
	public QName getLastStepQName() {
		return qname_;
	}
	
	public int getResultNodeType() {
		return resultNodeType_;
	}

	/**
	 * The cursor starts past the last step, so matchStep reads the expression from its end while
	 * the pattern is visited from its rightmost step.
	 */
	public int getMatchMode(Pattern pattern) {
		if (!exprMatchable_) {
			matchMode_ = MATCH_NEVER;
		} else {
			matchMode_ = MATCH_ALWAYS;
			nextStep_ = steps_.size();
			lastExprAxis_ = null;
			continueClassify_ = true;
			pattern.accept(this);
		}
		return matchMode_;
	}

	//Methods from ExprVisitor
	public void docElement(Expression expr, NodeNameTest nameTest) {
		//add steps: root, child::nameTest
		addStep(RootAxis.INSTANCE, NodeTypeTest.ALL, true);
		// The root step ignores filters, so any pending predicates go to the named child step.
		addStep(ChildAxis.INSTANCE, nameTest, false);
		exprMatchable_ = true;
	}

	public void locationStep(Expression expr, Axis axis, NodeTest nodeTest,
			Expression filter, boolean useForwardProximity, int maxResultSize) {
		//TBD: support maxResultSize (from where?)
		if (filter != null) {
			filters_.add(filter);
		}
		addStep(axis, nodeTest, false);
		exprMatchable_ = true;
	}

	public void parenthesis(Expression expr, Expression innerExpr) {
		//TBD: is this ever called?
		innerExpr.accept(this);
	}

	public void path(Expression expr, Expression lhs, Expression rhs) {
		lhs.accept(this);
		rhs.accept(this);
		exprMatchable_ = true;
	}

	public void path(Expression expr, Expression[] steps) {
		for (int i = 0; i < steps.length; i++) {
			steps[i].accept(this);
		}
		exprMatchable_ = true;
	}

	public void predicate(Expression expr, Expression nodeSetExpr,
			Expression predicate, boolean useForwardProximity) {
		// The predicate is queued before the node-set expression is visited, so addStep attaches
		// it to the next step that expression adds.
		filters_.add(predicate);
		nodeSetExpr.accept(this);
		exprMatchable_ = true;
	}

	//Methods from PatternVisitor
	public void composedPattern(Pattern pattern, Pattern lhs, Pattern rhs,
			boolean composeDirect) {
		// Steps are matched right to left, so the right side consumes expression steps first.
		rhs.accept(this);
		if (!continueClassify_) {
			return;
		}
		// A direct parent step after a descendant-or-self::node() expression step cannot be
		// decided.
		if (consumeDescendantStep() && composeDirect) {
			//e.g., descendant-or-self::node()/./foo
			setMatchMode(MATCH_SOMETIMES);
			continueClassify_ = false;
			return;
		}
		if (composeDirect) {
			lhs.accept(this);
		} else {
			// For an ancestor composition, the left side may start at any earlier step. With 3
			// steps left, starts 3, 2, 1 and 0 are each tried from the same saved state. The
			// lowest mode wins, and ties keep the earliest try.
			State currentState = new State();
			currentState.backup(this);
			State bestState = new State();
			bestState.matchMode = MATCH_NEVER; //for empty case
			for (int step = currentState.nextStep; step >= 0; step--) {
				currentState.restore(this);
				nextStep_ = step;
				lhs.accept(this);
				if (step == currentState.nextStep ||
					matchMode_ < bestState.matchMode) {
					bestState.backup(this);
				}
			}
			bestState.restore(this);
		}
	}

	public void idPattern(Pattern pattern, String id) {
		// An id() pattern matches a child element with any name, but the id can reject it, so the
		// best result is sometimes.
		matchStep(ChildAxis.INSTANCE, NodeNameTest.ALL, MATCH_SOMETIMES);
	}

	public void keyPattern(Pattern pattern, String keyName, String keyValue) {
		// Key, or and number patterns consume no expression steps and yield sometimes.
		setMatchMode(MATCH_SOMETIMES);
	}

	public void numberCountPattern(Pattern pattern, XmlCursor node,
			NodeNameTest nodeNameTest) {
		//TBD: is this used?
		setMatchMode(MATCH_SOMETIMES);
	}

	public void orPattern(Pattern pattern, Pattern[] patterns) {
		setMatchMode(MATCH_SOMETIMES);
	}

	public void rootPattern(Pattern pattern) {
		matchStep(RootAxis.INSTANCE, NodeTypeTest.ALL, MATCH_ALWAYS);
	}

	public void stepPattern(Pattern pattern, int axisMatchType, NodeTest nodeTest) {
		// Element patterns compare against the child axis; any other node type compares against
		// the attribute axis.
		matchStep(axisMatchType == NodeType.ELEMENT ?
				ChildAxis.INSTANCE : AttributeAxis.INSTANCE,
				nodeTest, MATCH_ALWAYS);
	}

	public void filterPattern(Pattern pattern, Pattern stepPattern,
			Expression[] predicates, int lastSizePredicate, int lastNumericPredicate) {
		stepPattern.accept(this);
		// Predicates can reject nodes, so always drops to sometimes, while never stays never.
		if (matchMode_ == MATCH_ALWAYS) {
			matchMode_ = MATCH_SOMETIMES;
		}
	}

	private void addStep(Axis axis, NodeTest nodeTest, boolean ignoreFilters) {
		// Descendant is split into descendant-or-self::node() plus child so isDesendantStep can
		// recognise it. Ignoring filters keeps predicates for the child step.
		if (axis == DescendantAxis.INSTANCE) {
			addStep(DescendantOrSelfAxis.INSTANCE, NodeTypeTest.ALL, true);
			axis = ChildAxis.INSTANCE;
		}

		Step step = new Step();
		step.axis = axis;
		step.nodeTest = nodeTest;
		steps_.add(step);
		if (!ignoreFilters && !filters_.isEmpty()) {
			step.filters = new Expression[filters_.size()];
			filters_.toArray(step.filters);
			filters_.clear();
		}

		// Cleared for every added step, so it reflects only the last step, and only when its name
		// has an id other than -1.
		qname_ = null; //clear
		if (nodeTest instanceof NodeNameTest) {
			QName qname = ((NodeNameTest)nodeTest).getQName();
			if (qname != null && qname.getNameId() != -1) {
				qname_ = qname;
			}
		}
	}

	/**
	 * The mode only rises; reaching never also stops further classification.
	 */
	private void setMatchMode(int matchMode) {
		if (matchMode > matchMode_) {
			matchMode_ = matchMode;
			if (matchMode == MATCH_NEVER) {
				continueClassify_ = false;
			}
		}
	}

	private void matchStep(Axis axis, NodeTest nodeTest, int maxMatch) {
		// No expression steps are left, so the pattern has more steps than the expression.
		if (nextStep_ == 0) {
			// XSLT pattern contains more steps than the XPath expression.
			//TBD: is this an error (or not go into this method)?
			setMatchMode(MATCH_SOMETIMES);
			return;
		}
		
		//Do not match 'para' with /doc//para, even though intuitively
		//it should match (per tricky rules).  The XPath expression will
		//match <doc><invalid><para/></invalid></doc>, and the pattern
		//matches the corresponding in-scope document or invalid doc.
		if (lastExprAxis_ != null &&
			lastExprAxis_ != ChildAxis.INSTANCE &&
			lastExprAxis_ != AttributeAxis.INSTANCE) {
			setMatchMode(MATCH_SOMETIMES);
			continueClassify_ = false;
			return;
		}

		// From covers, 0 means always and 1 means sometimes; any other value is no match.
		Step step = (Step)steps_.get(--nextStep_);
		int cover = nodeTest.covers(axis, step.axis, step.nodeTest);
		int matchMode;
		switch (cover) {
		case 0:  matchMode = MATCH_ALWAYS;     break;
		case 1:  matchMode = MATCH_SOMETIMES;  break;
		default:  
			// The step at nextStep_ + 1 is the one matched just before. If it is
			// descendant-or-self::node(), the node may lie further up, so the result is sometimes
			// rather than never.
			if (nextStep_ + 1 < steps_.size() && isDesendantStep(nextStep_ + 1)) {
				matchMode = MATCH_SOMETIMES;
				continueClassify_ = false;
			} else {
				matchMode = MATCH_NEVER; break;
			}
		}
		// maxMatch acts as a floor: for example, cover 0 with maxMatch sometimes gives max(0, 1) =
		// 1.
		setMatchMode(Math.max(matchMode, maxMatch));
		// Child-like axes are normalised to ChildAxis so the identity check above accepts them.
		lastExprAxis_ = step.axis.isChildAxis() ? ChildAxis.INSTANCE : step.axis;
	}

	//Consume a previous descendant-or-self::node() step
	private boolean consumeDescendantStep() {
		// Skips the descendant-or-self step and treats the link as a child step, so the next
		// pattern step is compared normally.
		if (nextStep_ != 0 && isDesendantStep(nextStep_ - 1)) {
			lastExprAxis_ = ChildAxis.INSTANCE;
			nextStep_--;
			return true;
		}
		return false;
	}

	private boolean isDesendantStep(int stepIndex) {
		Step step = (Step)steps_.get(stepIndex);
		return (step.axis == DescendantOrSelfAxis.INSTANCE &&
			    step.nodeTest == NodeTypeTest.ALL);
	}

	/**
	 * Snapshot of the cursor fields only; steps_ is only read during classification, so it is not
	 * saved.
	 */
	private static class State {
		public int nextStep;
		public int matchMode;
		public Axis lastExprAxis;
		public boolean continueClassify;

		public void backup(PatternExprClassifier classifier) {
			nextStep = classifier.nextStep_;
			matchMode = classifier.matchMode_;
			lastExprAxis = classifier.lastExprAxis_;
			continueClassify = classifier.continueClassify_;
		}

		public void restore(PatternExprClassifier classifier) {
			classifier.nextStep_ = nextStep;
			classifier.matchMode_ = matchMode;
			classifier.lastExprAxis_ = lastExprAxis;
			classifier.continueClassify_ = continueClassify;
		}
	}

	private int resultNodeType_ = NodeType.UNDEFINED;
	/**
	 * Count of expression steps not yet matched; matchStep reads steps_ at the index just below
	 * it.
	 */
	private int nextStep_;
	private ArrayList steps_ = new ArrayList();
	private ArrayList filters_ = new ArrayList();
	private int matchMode_;
	private Axis lastExprAxis_;
	private QName qname_; //Qualified name of last step
	private boolean continueClassify_;
	private boolean exprMatchable_;
}

/*
 * Collects the path expressions used in one node context, tagged with the current block and
 * conditional mode, into a root NodeTrack. startSubBlock and endSubBlock track block nesting. end
 * creates the SlotFactory, after which mutating calls throw and createEvaluation becomes allowed.
 * addGroupTemplates ends the context, puts a group-eval template in front of each block's
 * template, creates expressions, and wraps the result in a value frame when slots are needed.
 */
package com.allezo.xml.xslt11.parser.group;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionHolder;
import com.allezo.xml.xslt11.expr.group.GroupEvaluation;
import com.allezo.xml.xslt11.parser.ParseListener;
import com.allezo.xml.xslt11.template.GroupEvalTemplate;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateHolder;
import com.allezo.xml.xslt11.template.ValueFrameEnd;
import com.allezo.xml.xslt11.template.ValueFrameStart;

import java.util.ArrayList;

/**
 * Among other things, this class is used to create group-eval templates
 * for the blocks of a node context.
 */
public class NodeContext {
  public NodeContext(NodeContext parent) {
    this.parent = parent;
    contextNodeTrack_ = new NodeTrack();
    block_ = new Block(null);
  }

  public void addPathExpr(Expression topExpr, Expression pathExpr, ExpressionHolder pathExprHolder,
      int framePointer, LocationStepInfo[] stepInfos) {
    // Empty step arrays are rejected because the NodeTrack starts reading stepInfos at index 0.
    if (stepInfos.length == 0) throw new IllegalArgumentException();

    contextNodeTrack_.add(block_, topExpr, pathExpr, pathExprHolder, stepInfos, framePointer, 0,
        conditionalMode_);
  }

  public Block getCurrentBlock() {
    return block_;
  }

  public void startSubBlock() {
    checkNotEnded();
    // The list is created on first use with the root block first, so getBlocks puts the root at
    // index 0 in both cases; sub-blocks follow in the order they were started.
    if (blockList_ == null) {
      blockList_ = new ArrayList();
      blockList_.add(block_);
    }
    block_ = new Block(block_);
    blockList_.add(block_);
  }

  public void endSubBlock(Template subTemplate, TemplateHolder subBlockHolder) {
    checkNotEnded();
    // The root block has no parent, so an endSubBlock without a matching startSubBlock throws
    // here.
    if (block_.getParent() == null) throw new IllegalStateException("condition block mismatch");
    block_.setTemplate(subTemplate, subBlockHolder);
    block_ = block_.getParent();
  }

  private Block[] getBlocks() {
    if (blockList_ == null) {
      return new Block[] {block_};
    } else {
      Block[] result = new Block[blockList_.size()];
      blockList_.toArray(result);
      return result;
    }
  }
   
  public void setConditionalMode(boolean value) {
    checkNotEnded();
    this.conditionalMode_ = value;
  }
  
  public boolean getConditionalMode() {
    return conditionalMode_;
  }

  public Template addGroupTemplates(Template rootTemplate, XmlCursor xslNode,
      ParseListener parseListener, boolean debug) {

    // end comes first because it creates the SlotFactory that evaluations and expressions need; a
    // second call to addGroupTemplates throws because the context has already ended.
    end(debug);
    
    Block[] blocks = getBlocks();
    Block rootBlock = blocks[0];
    rootBlock.setTemplate(rootTemplate, null);
    
    // Each block may get a new leading template, so the root template is read back from the root
    // block afterwards.
    for (int i = 0; i < blocks.length; i++) addGroupEvalTemplate(blocks[i], debug);

    rootTemplate = rootBlock.getTemplate();

    contextNodeTrack_.createExpressions(slotFactory_);

    // any slots needed?
    if (slotFactory_.hasValueSlots()) {
      // create ValueFrameStart and ValueFrameEnd templates
      ValueFrameStart start = slotFactory_.createValueFrameStart();
      Template end = new ValueFrameEnd();
      // The chain becomes ValueFrameStart, then the root template, then ValueFrameEnd, and the
      // listener is told only when this wrapping happens.
      rootTemplate.addNext(end);
      start.addNext(rootTemplate);
      rootTemplate = start;

      if (parseListener != null) {
        rootTemplate = parseListener.templateParsed(rootTemplate, xslNode);
      }
    }
    return rootTemplate;
  }

  /**
   * The group-eval template is placed before the block's template and, when the block has a
   * holder, is swapped in where the old template was held. The root block has no holder, so its
   * new template reaches the caller only through getTemplate.
   */
  private void addGroupEvalTemplate(Block block, boolean debug) {
    GroupEvaluation eval = createEvaluation(block);
    if (eval != null) {
      Template template = block.getTemplate();
      Template groupEvalTemplate = new GroupEvalTemplate(eval);
      groupEvalTemplate.addNext(template);
      if (block.getTemplateHolder() != null)
        block.getTemplateHolder().replaceTemplate(template, groupEvalTemplate);
      block.setTemplate(groupEvalTemplate, block.getTemplateHolder());
    }
  }

  public void end(boolean debug) {
    checkNotEnded();
    slotFactory_ = new SlotFactory();
    slotFactory_.debug = debug;
  }
  
  public GroupEvaluation createEvaluation(Block block) {
    checkEnded();
    GroupEvaluation result = null;
    int blockCount = contextNodeTrack_.countGroupEvalCandidates(block, 0);
    // A zero count skips evaluation entirely, so blocks without candidates produce no debug output
    // and no evaluation.
    if (blockCount != 0) {
      if (slotFactory_.debug) System.out.print("- group evaluation : ");
      result = contextNodeTrack_.createEvaluation(block, slotFactory_);
      if (slotFactory_.debug) System.out.println();
    }
    return result;
  }

  public void createExpressions() {
    contextNodeTrack_.createExpressions(slotFactory_);
  }

  private void checkNotEnded() {
    if (slotFactory_ != null) throw new IllegalStateException("node context already ended");
  }

  private void checkEnded() {
    if (slotFactory_ == null) throw new IllegalStateException("node context not yet ended");
  }

  private NodeTrack contextNodeTrack_;
  private Block block_;
  private ArrayList blockList_; // ArrayList<Block>, root block followed by its sub-blocks
  private boolean conditionalMode_;
  
  /**
   * A null value means the context has not ended; a non-null value means end has run. The two
   * check methods rely on this.
   */
  private SlotFactory slotFactory_;
  
  public final NodeContext parent;
}

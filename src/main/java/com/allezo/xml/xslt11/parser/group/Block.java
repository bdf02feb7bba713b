/*
 * Models nested template blocks as a tree linked through parents, with a depth level, and each
 * block can carry a template and the holder that contains it. The static helpers merge block
 * lists: addDistinct copies while skipping duplicates, and addReduce keeps outer blocks in place
 * of the blocks they contain, using contains to test ancestry.
 */
package com.allezo.xml.xslt11.parser.group;

import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateHolder;

import java.util.ArrayList;

public class Block implements Comparable {
  /**
   * dest is created only when src is non-null; with a null src, dest is returned as given,
   * possibly null.
   */
  public static ArrayList addDistinct(ArrayList src, ArrayList dest) {
    if (src != null) {
      if (dest == null) dest = new ArrayList();
      int count = src.size();
      for (int i = 0; i < count; i++) {
        Object obj = src.get(i);
        if (!dest.contains(obj)) dest.add(obj);
      }
    }
    return dest;
  }

  /**
   * If a member already contains the block, nothing is added; if the block contains members, the
   * first one is replaced by the block and later ones are removed. Example: for [B, C] where A is
   * the parent of both, B becomes A, giving [A, C], then C is removed, giving [A].
   */
  public static ArrayList addReduce(ArrayList blockList, Block block) {
    if (blockList != null) {
      boolean add = true;
      int i = 0;
      while (i < blockList.size()) {
        Block memberBlock = (Block) blockList.get(i);
        if (memberBlock.contains(block)) {
          // skip adding the block
          add = false;
          break;
        } else if (block.contains(memberBlock)) {
          // replace instance of contained block by containing block
          add = false;
          if (!blockList.contains(block)) {
            blockList.set(i, block);
            i++;
          } else {
            // block already in list, simply remove the now redundant member block
            blockList.remove(i);
          }
          continue;
        }
        i++;
      }
      if (add) blockList.add(block);
    } else {
      // create list with single member
      blockList = new ArrayList();
      blockList.add(block);
    }
    return blockList;
  }

  public Block(Block parent) {
    parent_ = parent;
    // The root is level 0 and each child is one level deeper than its parent; compareTo relies on
    // this.
    level_ = (parent == null) ? 0 : parent_.level_ + 1;
  }
  
  /**
   * Walks upward from the argument, so a block contains itself and all its descendants; a null
   * argument gives false.
   */
  public boolean contains(Block block) {
    while (block != null) {
      if (block == this) return true;
      block = block.parent_;
    }
    return false;
  }

  public void setTemplate(Template template, TemplateHolder templateHolder) {
    this.template_ = template;
    this.holder_ = templateHolder;
  }
  
  public Template getTemplate() {
    return template_;
  }

  public TemplateHolder getTemplateHolder() {
    return holder_;
  }

  public Block getParent() {
    return parent_;
  }

  public Block getRoot() {
    return (parent_ == null) ? this : parent_.getRoot();
  }

  public int compareTo(Object o) {
    Block other = (Block) o;
    // Only depth is compared, so shallower blocks sort first and distinct blocks at the same level
    // compare equal.
    return level_ - other.level_;
  }

  private Block parent_;
  private Template template_;
  private TemplateHolder holder_;
  private final int level_;
}

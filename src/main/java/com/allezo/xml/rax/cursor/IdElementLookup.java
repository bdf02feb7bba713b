/*
 * Scans the flat token array of a RaxCursor from the document element onward for attributes whose
 * local name and namespace match the configured ones, and moves cursors onto the elements that
 * carry wanted values. init() must run before any scan: it builds one ParentInfo slot per element
 * depth and sets the start index. nextId() then walks tokens, two ints apart, recording each start
 * tag in the slot for the current depth and tracking depth through tag ends. It returns the next
 * matching attribute value and saves where to resume. Namespace declarations are resolved only
 * when a prefixed attribute needs them, and are cached per depth.
 */
package com.allezo.xml.rax.cursor;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.rax.token.XmlToken;

import java.util.List;
import java.util.Map;

class IdElementLookup {
  private RaxCursor cursor_;
  private int level_;
  private String localName_;
  private String namespaceUri_;
  private RaxCursor.ParentInfo[] parentInfos_;
  private int tokenIndex_;

  public IdElementLookup(RaxCursor cursor, String namespaceUri, String localName) {
    cursor_ = cursor;
    namespaceUri_ = namespaceUri;
    localName_ = localName;
  }

  /** returns true when an element with the given id value was found */
  public boolean toElementById(String idValue) {
    if (init()) {
      String foundIdValue;
      while ((foundIdValue = nextId()) != null) {
        if (foundIdValue.equals(idValue)) {
          // The ParentInfo slots up to level_ describe the matched element's ancestry, which the
          // cursor uses to position itself.
          cursor_.toElement(parentInfos_, level_);

          return true;
        }
      }
    }

    return false;
  }

  public void toElementById(List idValues, XmlCursor[] result) {
    if (init()) {
      int found = 0;

      String nextIdValue;
      // Stops once every slot is filled. A value fills the first still-empty slot with an equal
      // id, so an id requested twice is satisfied by two successive occurrences.
      while (found != result.length && (nextIdValue = nextId()) != null) {
        for (int i = 0; i < result.length; i++) {
          if (result[i] == null && nextIdValue.equals(idValues.get(i))) {
            ++found;
            result[i] = cursor_.duplicate();
            ((RaxCursor) result[i]).toElement(parentInfos_, level_);

            break;
          }
        }
      }
    }
  }

  protected void toElementById(Map map) {
    if (init()) {
      String nextIdValue;

      while ((nextIdValue = nextId()) != null) {
        // The first element with a given id wins; later duplicates are ignored.
        if (!map.containsKey(nextIdValue)) {
          RaxCursor cursor = (RaxCursor) cursor_.duplicate();
          cursor.toElement(parentInfos_, level_);

          map.put(nextIdValue, cursor);
        }
      }
    }
  }

  private boolean init() {
    if (cursor_.toDocumentElement()) {
      // create and fill level structure
      int maxDepth = cursor_.getStatistics().getMaxElementDepth();
      // level_ indexes this array, so document depth bounds it.
      parentInfos_ = new RaxCursor.ParentInfo[maxDepth];
      for (int i = 0; i < maxDepth; i++) {
        parentInfos_[i] = new RaxCursor.ParentInfo();
      }

      level_ = 0;
      RaxCursor.Parent parent = parentInfos_[level_].parent = cursor_.getCurrentParent();
      // Each token takes two ints. For example, a root start tag at index 10 starts the scan at
      // 12, or at 14 when the name is prefixed.
      tokenIndex_ = parent.tokenIndex_ + 2; // skip root node token
      // a prefixed name occupies one more token
      if (parent.tokenType_ == XmlToken.START_TAG_ELEMENT_PREFIX) tokenIndex_ += 2;
      return true;
    }

    return false;
  }

  private String nextId() {
    int[] tokens = cursor_.getTokens();

    int i = tokenIndex_;
    int tokenType;
    while (true) {
      // Only the low seven bits carry the token type.
      switch (tokenType = tokens[i] & 0x7f) {
        case XmlToken.SIZE_TOKEN:
          return null;

        case XmlToken.START_TAG_ELEMENT_PREFIX:
        case XmlToken.START_TAG_ELEMENT_LOCAL_PART:
        case 8:
          RaxCursor.ParentInfo info = parentInfos_[level_];
          info.tokenIndex = i;
          info.tokenType = tokenType;
          info.namespaceDecl = null;
          info.parent = null;

          // skip a directly following token of the same kind
          if ((tokens[i + 2] & 0x7f) == XmlToken.START_TAG_ELEMENT_LOCAL_PART) i += 2;
          break;

        case XmlToken.START_TAG_END:
          level_++;
          break;

        case XmlToken.START_TAG_ATTR_LOCAL_PART:
          if (cursor_.matchesTokenString(i, localName_)
              && matchesAttributeUri(tokens, i)) {
            // Resumes on this start tag's closing token, so the next call still sees START_TAG_END
            // and raises level_, and the element's remaining attributes are not tested again.
            tokenIndex_ = skipStartTagTokens(tokens, i);

            return cursor_.getNodeValueAttr(i);
          }
          break;

        case XmlToken.END_TAG:
          level_--;
          break;
      }
      i += 2;
    }
  }

  private int skipStartTagTokens(int[] tokens, int i) {
    int tokenType;
    do {
      i += 2;
    } while ((tokenType = tokens[i] & 0x7f) != XmlToken.START_TAG_END
        && tokenType != XmlToken.EMPTY_ELEMENT_TAG_END && tokenType != XmlToken.SIZE_TOKEN);

    return i;
  }

  private boolean matchesAttributeUri(int[] tokens, int i) {
    // The token before an attribute's local part is its prefix when it has one. An unprefixed
    // attribute matches only when no namespace is configured.
    i -= 2;
    if ((tokens[i] & 0x7f) != XmlToken.START_TAG_ATTR_PREFIX)
      return namespaceUri_ == null;

    if (namespaceUri_ == null) return false;

    String prefix = cursor_.getTokenString(i);

    return namespaceUri_.equals(getParentNamespaceDecl(level_).getNamespaceUri(prefix));
  }

  private NamespaceDecl getParentNamespaceDecl(int level) {
    RaxCursor.ParentInfo parentInfo = parentInfos_[level];
    // A slot with a live parent reuses that parent's declarations. Otherwise the declarations are
    // built from the level above and cached in the slot.
    if (parentInfo.parent != null) return parentInfo.parent.namespaceDecl_;

    if (parentInfo.namespaceDecl == null)
      parentInfo.namespaceDecl = parseNamespaceDecl(
          getParentNamespaceDecl(level - 1), parentInfo);

    return parentInfo.namespaceDecl;
  }

  private NamespaceDecl parseNamespaceDecl(NamespaceDecl decl,
      RaxCursor.ParentInfo parentInfo) {
    int tokenIndex = parentInfo.tokenIndex;
    int tokenType = parentInfo.tokenType;
    int[] tokens = cursor_.getTokens();

    String prefix = "";
    boolean parse = true;
    while (parse) {
      switch (tokenType) {
        case XmlToken.START_TAG_NS_DECL_LOCAL_PART:
          // Falls through, so a prefixed declaration reads its URI the same way a default one
          // does. The default one keeps the empty prefix, and the prefix is reset after each add.
          prefix = cursor_.getTokenString(tokenIndex);

        case XmlToken.START_TAG_DEFAULT_NS_DECL:
          String uri = cursor_.getNodeValueNs(tokenIndex + 2);
          decl = decl.add(prefix, uri, parentInfo.tokenIndex);
          prefix = "";
          break;

        case XmlToken.START_TAG_END:
        case XmlToken.EMPTY_ELEMENT_TAG_END:
          parse = false;
      }
      // Parsing ends at the close of the start tag, so only this element's own declarations are
      // added.
      if (parse) {
        tokenIndex += 2;
        tokenType = tokens[tokenIndex] & 0x7f;
      }
    }

    return decl;
  }
}

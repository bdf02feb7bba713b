/*
 * Exposes a RaxDocument's tokens through the XmlTokenList interface while holding only one
 * fragment's token buffer at a time. Each accessor turns a global token index into a position
 * inside the current buffer, and when the index falls outside it, native code is asked for the
 * fragment that holds the token. Each token is packed as two ints: the first carries an 8-bit id
 * in its low byte and the length above it, and the second carries the document offset. The cached
 * size and buffer are dropped whenever the document's fragment count changes, so fragments added
 * later become visible.
 */
package com.allezo.xml.rax.token;

import com.allezo.xml.rax.RaxDocument;

import java.util.NoSuchElementException;

/**
 * A fragmented token list maintains a RaxDocument
 * reference and fetches tokens from subsets (i.e. fragments)
 * of that document.
 */

public class FragmentedTokenList extends XmlTokenList {

  public FragmentedTokenList(RaxDocument document) {
    document_ = document;
  }

  public boolean isCharTokenList() {
    return false;
  }

  public int size() {
    return fragmentBuffer_.getTotalSize();
  }

  /**
   * Tokens are spread over separately loaded fragment buffers, so no single flat array is
   * available to return.
   */
  public int[] getTokenBuffer() {
    throw new UnsupportedOperationException();
  }

  public void getToken(int tokenIndex, XmlToken token) {
    fragmentBuffer_.getToken(tokenIndex, token);
  }

  public short getTokenId(int tokenIndex) throws IllegalArgumentException {
    return fragmentBuffer_.getTokenId(tokenIndex);
  }

  public int getTokenLength(int tokenIndex) throws IllegalArgumentException {
    return fragmentBuffer_.getTokenLength(tokenIndex);
  }

  public int getTokenOffset(int tokenIndex) throws IllegalArgumentException {
    return fragmentBuffer_.getTokenOffset(tokenIndex);
  }

  public String getTokenValue(int tokenIndex) {
    return fragmentBuffer_.getTokenValue(tokenIndex);
  }

  protected int getTokenBufferSize() {
    // Each token takes two ints, so for example 10 tokens give a buffer size of 20.
    return size() * 2;
  }

  public Iterator getIterator(int tokenIndex) {
    return new FragmentIterator(tokenIndex, fragmentBuffer_);
  }


  /**
   * Pages fragment buffers in from native code on demand; tokens[0..] covers global token indexes
   * start (inclusive) to end (exclusive).
   */
  private class FragmentBuffer {

    public FragmentBuffer() {
      totalSize_ = 0;
    }

    public FragmentBuffer(FragmentBuffer b2) {
      tokens = b2.tokens;
      index = b2.index;
      start = b2.start;
      end = b2.end;
      addedFragments_ = b2.addedFragments_;
      totalSize_ = b2.totalSize_;
    }

    /**
     * A different fragment count means the document grew, so index is reset to -1 to force a
     * reload on the next access and the total size is fetched again.
     */
    private void syncFragmentCount() {
      if (addedFragments_ != document_.getFragmentCount()) {
        index = -1;
        tokens = null;
        totalSize_ = jTotalTokenBufferSize(document_.getHandle());
        addedFragments_ = document_.getFragmentCount();
      }
    }

    private void syncBuffer(int tokenIndex) {
      // The count check must come first, because it may invalidate the buffer that containsToken
      // would otherwise accept.
      syncFragmentCount();
      if (!containsToken(tokenIndex)) {
        load(tokenIndex);
      }
    }

    public int getTotalSize() {
      syncFragmentCount();
      return totalSize_;
    }

    /**
     * Returns the last known size without consulting the document, so it can lag behind newly
     * added fragments.
     */
    public int getCachedTotalSize() {
      return totalSize_;
    }

    public boolean containsToken(int tokenIndex) {
      // A negative index marks that no buffer is loaded, regardless of start and end.
      return index >= 0 && tokenIndex >= start && tokenIndex < end;
    }

    private void load(int tokenIndex) {
      int[] fragmentInfo = new int[2];
      // Native code fills fragmentInfo[0] with the fragment's first global token index and
      // fragmentInfo[1] with the value kept in index.
      int[] newBuffer = jGetFragmentTokenBuffer(document_.getHandle(), tokenIndex, fragmentInfo);
      if (newBuffer == null) {
        throw new IllegalArgumentException("invalid token index: " + tokenIndex);
      }

      tokens = newBuffer;
      start = fragmentInfo[0];
      index = fragmentInfo[1];
      // Two ints per token, so a 40-int buffer starting at token 100 gives end 120.
      end = start + tokens.length/2;
    }

    public void getToken(int tokenIndex, XmlToken token) {
      int bufferIndex = toBufferIndex(tokenIndex);
      extractToken(bufferIndex, token);
    }

    public short getTokenId(int tokenIndex) {
      int bufferIndex = toBufferIndex(tokenIndex);
      return extractTokenId(bufferIndex);
    }

    public int getTokenLength(int tokenIndex) {
      int bufferIndex = toBufferIndex(tokenIndex);
      return extractTokenLength(bufferIndex);
    }

    public int getTokenOffset(int tokenIndex) {
      int bufferIndex = toBufferIndex(tokenIndex);
      return extractTokenOffset(bufferIndex);
    }

    public String getTokenValue(int tokenIndex) {
      int bufferIndex = toBufferIndex(tokenIndex);
      return extractTokenValue(bufferIndex);
    }

    private void extractToken(int bufferIndex, XmlToken token) {
      token.setValues(extractTokenId(bufferIndex),
                      extractTokenOffset(bufferIndex),
                      extractTokenLength(bufferIndex));
    }

    private short extractTokenId(int bufferIndex) {
      // Only the low byte holds the id, giving the range 0 to 255.
      return (short)(tokens[bufferIndex] & 0x000000FF);
    }

    private int extractTokenOffset(int bufferIndex) {
      return tokens[bufferIndex + 1];
    }

    private int extractTokenLength(int bufferIndex) {
      // The unsigned shift keeps the 24-bit length non-negative even when the top bit is set.
      return (tokens[bufferIndex] >>> 8);
    }

    private String extractTokenValue(int bufferIndex) {
      int len = extractTokenLength(bufferIndex);
      // A zero length yields null without calling into the document.
      if (len <= 0) return null;

      int offset = extractTokenOffset(bufferIndex);
      short tokenId = extractTokenId(bufferIndex);
      String value = ByteTokenList.jGetDocumentSubstring(document_.getHandle(), offset, len);
      // The raw substring is post-processed according to the token id before it is returned.
      return XmlTokenList.extractTokenValue(value, tokenId);
    }

    private int toBufferIndex(int tokenIndex) {
      syncBuffer(tokenIndex);
      // For example, with start 100, token 103 maps to 6, so its ints are tokens[6] and tokens[7].
      return (tokenIndex - start) * 2;
    }


    private int[] tokens;
    private int index = -1;
    private int start;
    private int end;
    private int addedFragments_ = 0;
    private int totalSize_ = -1;
  }

  private class FragmentIterator extends XmlTokenList.Iterator {
    private FragmentIterator(int tokenIndex, FragmentBuffer buffer) {
      // The iterator works on its own buffer copy, so loads it triggers don't move the list's
      // current fragment.
      buffer_ = new FragmentBuffer(buffer);
      beforeTokenIndex(tokenIndex);
    }

    public boolean next() {
      tokenIndex_++;
      updateValid();
      return valid_;
    }

    public boolean valid() {
      return valid_;
    }

    /**
     * Validity is re-evaluated before throwing, so an iterator that ran past the end can become
     * usable again once more fragments are added.
     */
    private void checkValid() {
      if (!valid_) {
        updateValid();
        if (! valid_) throw new NoSuchElementException();
      }
    }

    /**
     * The cached size is tried first to avoid the fragment-count sync; only indexes beyond it fall
     * through to getTotalSize, which picks up new fragments.
     */
    private void updateValid() {
      if (tokenIndex_ < 0) {
        valid_ = false;

      } else if (tokenIndex_ < buffer_.getCachedTotalSize()) {
        valid_ = true;

      } else if (tokenIndex_ < buffer_.getTotalSize()) {
        valid_ = true;

      } else {
        valid_ = false;
      }
    }

    public void beforeTokenIndex(int tokenIndex) {
      if (tokenIndex < 0) {
        throw new IllegalArgumentException("invalid tokenIndex " + tokenIndex);
      }
      // The iterator is positioned one before the target, so the first next() lands on tokenIndex.
      tokenIndex_ = tokenIndex-1;
      updateValid();
    }

    public void beforeBufferIndex(int bufferIndex) {
      beforeTokenIndex(FragmentedTokenList.this.toTokenIndex(bufferIndex));
    }

    public void getToken(XmlToken token) throws NoSuchElementException {
      checkValid();
      buffer_.getToken(tokenIndex_, token);
    }

    public short getTokenId() throws NoSuchElementException {
      checkValid();
      return buffer_.getTokenId(tokenIndex_);
    }

    public boolean isTokenBoundary() throws NoSuchElementException {
      checkValid();
      return false;
    }

    public int getTokenIndex() {
      return tokenIndex_;
    }

    public int getTokenOffset() throws NoSuchElementException {
      checkValid();
      return buffer_.getTokenOffset(tokenIndex_);
    }

    public int getTokenLength() throws NoSuchElementException {
      checkValid();
      return buffer_.getTokenLength(tokenIndex_);
    }

    public String getTokenValue() throws NoSuchElementException {
      checkValid();
      return buffer_.getTokenValue(tokenIndex_);
    }

    public int getBufferIndex() throws NoSuchElementException {
      return FragmentedTokenList.this.toBufferIndex(tokenIndex_);
    }

    private int tokenIndex_;
    private boolean valid_;
    private FragmentBuffer buffer_;
  }


  private native int jTotalTokenBufferSize(long docHandle);

  private native int[] jGetFragmentTokenBuffer(long docHandle,
                                               int tokenIndex,
                                               int[] fragmentInfo);

  /**
   * Starts with a total size of 0 and a fragment count of 0, so the first size query syncs with
   * the document.
   */
  private FragmentBuffer fragmentBuffer_ = new FragmentBuffer();
  private RaxDocument document_;
}

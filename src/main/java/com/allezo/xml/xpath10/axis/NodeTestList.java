/*
 * Collects node tests while dropping any test that another test covers completely, then turns the
 * remaining tests into a single test, which is a union when more than one remains.
 */
package com.allezo.xml.xpath10.axis;

import java.util.ArrayList;

public class NodeTestList {
	
	public int size() {
		return tests_.size();
	}
	
	public NodeTest get(int i) {
		return (NodeTest) tests_.get(i);
	}

	public void add(NodeTest newTest) {
		int i=0;
		while (i < tests_.size()) {
			NodeTest test = get(i);
			// After a removal, i stays the same, because the next test shifts down into slot i.
			if (test.covers(newTest) == NodeTest.COVERS_ALL) {
				// new test is completely covered
				return;
			} else if (newTest.covers(test) == NodeTest.COVERS_ALL) {
				// current test is completely covered
				tests_.remove(i);
			} else {
				// no complete coverage
				i++;
			}
		}
		tests_.add(newTest);
	}
	
	public void clear() {
		tests_.clear();
	}
	
	/**
	 * An empty list throws, and a single test is returned as it is.
	 */
	public NodeTest toNodeTest() {
		int size = size();
		if (size == 0) {
			throw new IllegalStateException("list is empty");			
		} else if (size == 1) {
			return get(0);
		} else {
			NodeTest[] tests = new NodeTest[size];
			tests_.toArray(tests);
			return new NodeTestUnion(tests);
		}
	}
	
	private ArrayList tests_ = new ArrayList(3);
	
}

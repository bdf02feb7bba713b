/*
 * Keeps only a running numeric sum and a count of added nodes, not the nodes themselves, so every
 * method that needs individual nodes throws XPathException.
 */
package com.allezo.xml.xpath10.object;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathException;

class XSumNodeSet extends XMutableNodeSet {
    private double sum_;
    private int size_;

    public int getOrdering() {
        return 3;
    }

    public int size() {
        return size_;
    }

    public boolean isEmpty() {
        return size_ == 0;
    }

    public XmlCursor getNode(int index) {
        throw invalidCallException();
    }

    public double getNodeSum() {
        return sum_;
    }

    public void addNode(XmlCursor node) {
        // Each node's string value is parsed with XString.toNumberValue; one non-numeric value
        // makes the sum NaN from then on, because NaN plus anything is NaN.
        sum_ += XString.toNumberValue(node.getNodeValue());
        size_++;
    }

    public void addNodes(XNodeSet nodeSet) {
        // Merges another set through its own getNodeSum and size, without visiting its nodes.
        sum_ += nodeSet.getNodeSum();
        size_ += nodeSet.size();
    }

    public boolean contains(XmlCursor cursor) {
        throw invalidCallException();
    }

    public boolean contains(String stringValue) {
        throw invalidCallException();
    }

    private XPathException invalidCallException() {
        return new XPathException("cannot evaluate this method");
    }

    public String toString() {
        return "{sum="+sum_+"}";
    }
}

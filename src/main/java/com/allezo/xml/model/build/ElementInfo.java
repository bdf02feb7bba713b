/*
 * Reusable holder for an element's pending name and attributes: setName starts a new element, and
 * addAttribute appends to parallel arrays of 16 initial slots.
 */
package com.allezo.xml.model.build;

import com.allezo.xml.name.QName;

/**
 * The class <code>ElementInfo</code> holds the name and attributes
 * of an element being built
 */
public class ElementInfo {
    public QName name;

    public int attrCount;
    public QName[] attrNames = new QName[16];
    public String[] attrValues = new String[16];

    public String idValue;
    public boolean stripSpace;

    /**
     * Grows both arrays to exactly capa, keeping entries; addAttribute has no bounds check, so
     * callers call this first.
     */
    public void ensureAttrCapacity(int capa) {
        if (attrNames.length < capa) {
            QName[] names = attrNames;
            String[] values = attrValues;
            attrNames = new QName[capa];
            attrValues = new String[capa];
            System.arraycopy(names, 0, attrNames, 0, names.length);
            System.arraycopy(values, 0, attrValues, 0, values.length);
        }
    }

    public void setName(QName name) {
        this.name = name;
        this.idValue = null;
        this.attrCount = 0;
        this.stripSpace = name.stripSpace();
    }

    /**
     * An ID-typed value sets idValue; an xml:space name with "preserve" or "default" overrides the
     * element's stripSpace, other values leave it.
     */
    public void addAttribute(QName attrName, String attrValue, String attrType) {
        attrNames[attrCount] = attrName;
        attrValues[attrCount++] = attrValue;
        if ("ID".equals(attrType))
            idValue = attrValue;
        if (attrName.isXmlSpaceName()) {
            if (attrValue.equals("preserve")) {
                stripSpace = false;
            } else if (attrValue.equals("default")) {
                stripSpace = true;
            }
        }
    }
}

/*
 * Assigns indexes to global variable names and allows a name to be referenced before its
 * definition is parsed. getName handles references and creates a preliminary entry that remembers
 * the referring element. addName handles definitions, confirming a preliminary entry or settling
 * competing definitions by import precedence. checkPreliminariesResolved, called once parsing is
 * done, fails for any name referenced but never defined.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.VariableName;

class GlobalVariableNames {
    private GlobalVariableNames.Entry entry_;
    private int size_;

    public GlobalVariableNames() {
    }

    /**
     * Returns null when the name already has a definition of equal or higher precedence. Example:
     * a reference to x creates index 0. addName("x", 2) then confirms it and returns index 0, a
     * later addName("x", 1) returns null, and addName("x", 3) returns index 0 again with
     * precedence 3.
     */
    public VariableName addName(String name, int importPrecedence) {
        GlobalVariableNames.Entry entry = this.getEntry(name);
        if (entry != null) {
            if (entry.isPreliminary) {
                entry.isPreliminary = false;
            } else if (entry.importPrecedence >= importPrecedence) {
                return null;
            }
        } else {
            entry = this.addEntry(name);
        }

        entry.importPrecedence = importPrecedence;
        return entry.variableName;
    }

    public VariableName getName(String name, XmlCursor element) {
        GlobalVariableNames.Entry entry = this.getEntry(name);
        if (entry == null) {
            entry = this.addEntry(name);
            entry.isPreliminary = true;
            entry.element = element;
        }

        return entry.variableName;
    }

    public void checkPreliminariesResolved() throws XsltParseException {
        for(GlobalVariableNames.Entry entry = this.entry_; entry != null; entry = entry.next) {
            if (entry.isPreliminary) {
                throw new XsltParseException("variable '" + entry.name + "' is not defined", entry.element, null);
            }
        }

    }

    private GlobalVariableNames.Entry getEntry(String name) {
        for(GlobalVariableNames.Entry entry = this.entry_; entry != null; entry = entry.next) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * New entries go in front, and indexes count up from 0 in the order names are first seen,
     * whether by reference or by definition.
     */
    private GlobalVariableNames.Entry addEntry(String name) {
        this.entry_ = new GlobalVariableNames.Entry(this.entry_);
        this.entry_.name = name;
        this.entry_.variableName = new VariableName(name, this.size_++, true);
        return this.entry_;
    }

    private static class Entry {
        public VariableName variableName;
        public String name;
        public int importPrecedence;
        public boolean isPreliminary;
        public XmlCursor element;
        public GlobalVariableNames.Entry next;

        public Entry(GlobalVariableNames.Entry next) {
            this.next = next;
        }
    }
}

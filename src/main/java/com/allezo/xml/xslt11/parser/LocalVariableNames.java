/*
 * Tracks the variable and parameter names visible inside one template, with nested scopes. begin
 * starts a template, and beginLevel and endLevel bracket nested scopes. Parameters are numbered
 * from 0, and locals are numbered after the parameters.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.xpath10.VariableName;

class LocalVariableNames {
    private LocalVariableNames.Entry entry_;
    private int size_;
    private int level_;
    private int nextParam_;
    private int nextLocal_;

    public LocalVariableNames() {
    }

    public VariableName getName(String name) {
        LocalVariableNames.Entry entry = this.getEntry(name);
        return entry == null ? null : entry.variableName;
    }

    /**
     * Returns null when the name is already visible at any level. After begin(2), addName("p",
     * true) gives 0 and addName("v", false) gives 2.
     */
    public VariableName addName(String name, boolean isParameter) {
        VariableName variableName = null;
        if (this.getEntry(name) == null) {
            variableName = new VariableName(name, isParameter ? this.nextParam_++ : this.nextLocal_++, false);
            this.entry_ = new LocalVariableNames.Entry(this.entry_, name);
            this.entry_.variableName = variableName;
            this.entry_.level = this.level_;
        }

        return variableName;
    }

    /**
     * nextLocal_ is never decremented, so this counts every parameter and local slot handed out
     * since begin, including those in closed scopes.
     */
    public int size() {
        return this.nextLocal_;
    }

    public int level() {
        return this.level_;
    }

    public void begin(int paramCount) {
        this.nextParam_ = 0;
        this.nextLocal_ = paramCount;
        this.level_ = 1;
        this.entry_ = null;
    }

    public void beginLevel() {
        ++this.level_;
    }

    public void endLevel() {
        --this.level_;

        // Drops the entries of the closed scope so their names can be declared again.
        while(this.entry_ != null && this.entry_.level > this.level_) {
            this.entry_ = this.entry_.next;
        }

    }

    public void end() {
        this.level_ = 0;
        this.entry_ = null;
    }

    private LocalVariableNames.Entry getEntry(String name) {
        for(LocalVariableNames.Entry entry = this.entry_; entry != null; entry = entry.next) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }

        return null;
    }

    private static class Entry {
        public VariableName variableName;
        public String name;
        public int level;
        public LocalVariableNames.Entry next;

        public Entry(LocalVariableNames.Entry next, String name) {
            this.next = next;
            this.name = name;
        }
    }
}

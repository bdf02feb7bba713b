package com.allezo.xml.xslt11.util;

import java.util.Arrays;

/**
 * Make an object sortable according to import precedence and
 * priority and stylesheet appearance
 */
public class XsltSortable
{
    private int importPrecedence_;
    private double priority_;
    private int serial_;

    public static void sort(XsltSortable[] arr, int l)
    {
        // Only the first l elements are sorted. Arrays.sort on objects is stable, so entries that
        // compare equal keep their array order.
        Arrays.sort( arr, 0, l, new Comparator() );
    }

    public XsltSortable(int importPrecedence)
    {
        // Defaults to priority 0.0 and serial 0. Entries with serial 0 tie on the last key, so
        // stability decides their order.
        this(importPrecedence, 0.0, 0);
    }

    public XsltSortable(int importPrecedence, double priority)
    {
        this(importPrecedence, priority, 0);
    }

    public XsltSortable(int importPrecedence, double priority, int serial)
    {
        priority_ = priority;
        importPrecedence_ = importPrecedence;
        serial_ = serial;
    }

    public XsltSortable(XsltSortable sortable)
    {
        this.priority_ = sortable.priority_;
        this.importPrecedence_ = sortable.importPrecedence_;
        this.serial_ = sortable.serial_;
    }

    public int getImportPrecedence()
    {
        return importPrecedence_;
    }

    /**
     * Compare XsltSortables by (1) import precedence, (2) priority,
     * (3) serial.
     */
    public int compareTo(XsltSortable sortable)
    {
        // sort by highest import precedence
        final int importDiff = sortable.importPrecedence_ -
            this.importPrecedence_;
        if (importDiff != 0) {
            return importDiff;
        }

        // sort by highest priority
        final double priorityDiff = sortable.priority_ - this.priority_;
        // Descending order: a higher priority in this object gives -1, so it sorts first. For
        // example, this 0.5 against -0.5 gives a difference of -1.0 and returns -1.
        if (priorityDiff < 0) {
            return -1;
        }
        else if (priorityDiff > 0) {
            return 1;
        }
        // else sort by highest serial (later stylesheet appearance first)
        return (sortable.serial_ - this.serial_);
    }

    /**
     * Private comparator for sorting
     */
    private static class Comparator implements java.util.Comparator
    {
        public int compare(Object obj1, Object obj2)
        {
            return ((XsltSortable)obj1).compareTo((XsltSortable)obj2);
        }
    }
}

/*
 * Collects, for one source file, the row numbers that are referenced and links from rows to
 * Locations, then writes the file's report line by line. addRowRef and addLink may be called in
 * any order and any number of times. addLink also marks the target Location's StylesheetFile as
 * linked, so print() selects that file even if it has no row references of its own.
 * printReportFile hands both lists to Refs, which sorts them and is then queried once per source
 * row in ascending order to decide whether the row is marked and which link location it gets.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.io.FileUtil;
import com.allezo.io.TabWriter;
import com.allezo.util.IntVector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A StylesheetFile represents a source file for which an HTML report
 * file with row references and links is printed.
 */
class StylesheetFile {

    public StylesheetFile(File file) {
        file_ = file;
        // For example, "main.xsl" gives the report name "main.xsl.html".
        reportFileName_ = file.getName() + ".html";
    }

    public File getFile() {
        return file_;
    }

    public String getName() {
        return file_.getName();
    }

    public String getReportFileName() {
        return reportFileName_;
    }

    /**
     * Rows need not arrive sorted or distinct; Refs sorts them and collapses duplicates.
     */
    public void addRowRef(int row) {
        rowRefs_.addElement(row);
    }

    public void addLink(int row, Location location) {
        // The flag is set on the file the link points to, not on this file.
        location.getStylesheetFile().isLinked_ = true;
        Link link = new Link();
        link.row = row;
        link.location = location;
        links_.add(link);
    }

    /**
     * True if this file has any row reference or is the target of some link.
     */
    public boolean print() {
        return rowRefs_.size() > 0 || isLinked_;
    }

    public void printReportFile(OutputStream outStream) throws IOException {
        BufferedReader in = null;
        TabWriter out = null;
        try {
            in = new BufferedReader(new FileReader(file_));
            out = new TabWriter(new BufferedWriter(new OutputStreamWriter(outStream)));
            ReportTemplate.printStylesheetStart(out,file_.getAbsolutePath());
            Refs refs = new Refs(rowRefs_, links_);
            String line;
            // Rows are counted from 1 and advance by one per line read.
            int row = 1;
            boolean printRef = false;
            while ((line = in.readLine()) != null) {
                // Refs keeps forward-only cursors, so it must be asked about rows in ascending
                // order, as this loop does.
                printRef = refs.printRefRow(row);
                Location linkLocation = refs.getLinkLocation(row);
                ReportTemplate.printStylesheetLine(out, line, row++, printRef, linkLocation);
            }
            ReportTemplate.printStylesheetEnd(out);
        }
        finally {
            FileUtil.close(in);
            FileUtil.close(out);
        }
    }

    private File file_;
    private String reportFileName_;

    private IntVector rowRefs_ = new IntVector();

    private ArrayList links_ = new ArrayList();
    private boolean isLinked_;

    /**
     * Natural order is ascending row; Arrays.sort on objects is stable, so links on the same row
     * keep the order in which they were added.
     */
    private static class Link implements Comparable {
        int row;
        Location location;
        public int compareTo(Object o) {
            return row - ((Link)o).row;
        }
    }

    /**
     * Forward-only cursor over the sorted references and links of one report run.
     */
    private static class Refs {
        public Refs(IntVector rowRefs, ArrayList links) {
            rowRefs_ = rowRefs.toArray();
            // Sorting lets initNextRefRow skip duplicates by comparing against the previous value
            // only.
            Arrays.sort(rowRefs_);
            links_ = (Link[])links.toArray(new Link[links.size()]);
            Arrays.sort(links_);
            initNextRefRow();
        }

        /* advances to the next distinct referenced row, or -1 if none is left */
        private void initNextRefRow() {
            // Example with refs {3, 3, 7}: the first call sets 3. Once row 3 is matched, the next
            // call reads the second 3, which is equal and skipped, and then sets 7.
            while (nextRefRowIndex_ < rowRefs_.length) {
                int row = rowRefs_[nextRefRowIndex_++];
                if (row != nextRefRow_) {
                    nextRefRow_ = row;
                    return;
                }
            }
            nextRefRow_ = -1;
        }

        /**
         * Returns true once per distinct referenced row. If the pending reference is already
         * behind the current row, the cursor moves on by one distinct row and false is returned.
         */
        public boolean printRefRow(int row) {
            if (row == nextRefRow_) {
                initNextRefRow();
                return true;
            }

            if (row > nextRefRow_) {
                initNextRefRow();
            }
            return false;
        }

        /**
         * Example with links on rows {2, 2, 5}: row 2 returns the first link, row 3 skips the
         * second link on row 2, and row 5 returns its link.
         */
        private Location getLinkLocation(int row) {
            Location location = null;
            // At most one link is returned per row, taken from the sorted array in order. Further
            // links on an earlier row are skipped.
            while (nextLinkIndex_ < links_.length && links_[nextLinkIndex_].row < row) {
                nextLinkIndex_++;
            }
            if (nextLinkIndex_ < links_.length && links_[nextLinkIndex_].row == row) {
                location = links_[nextLinkIndex_++].location;
            }
            return location;
        }

        private int[] rowRefs_;
        private Link[] links_;

        /**
         * Index of the next link not yet returned or skipped.
         */
        private int nextLinkIndex_;
        /**
         * Index into rowRefs_ of the next value to read.
         */
        private int nextRefRowIndex_;
        /**
         * -1 means no referenced row is pending, either before initialisation or after all
         * references are used.
         */
        private int nextRefRow_ = -1;
    }
}

// end of StylesheetFile.java

/*
 * A PrintWriter that writes aligned "name = value" lines, to System.err by default, and reports
 * time gathered in three public Timing accumulators. Callers bracket each phase with startTimer
 * and stopTimer on the matching Timing, then printTiming reports all three; setCursorName labels
 * the input-reading line.
 */
package com.allezo.xml.xslt11.util;

import com.allezo.util.StringUtil;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Output log for xslt transform
 */
public class VerboseLog extends PrintWriter
{
    private long startTime_;

    public VerboseLog() {
        this(System.err);
    }

    public VerboseLog(OutputStream stream) {
        // The true argument turns on autoflush, so each println reaches the stream at once.
        super(stream, true);
    }

    /**
     * Name of the cursor implementation shown in printTiming()
     */
    public void setCursorName(String cursorName) {
        cursorName_ = cursorName;
    }
    
    public void printMessage(String param, String value) {
        // Padding the name to 20 characters lines up the "=" signs of all messages.
        this.print(StringUtil.fillupRight(param, 20));
        this.print("= ");
        this.println(value);
    }

    public void printObject(String param, Object value) {
        // Logs the value's class name, not its content.
        final String valStr = (value == null) ? "[null]" : value.getClass().getName();
        printMessage(param, valStr);
    }

    public void startTimer()
    {
        startTime_ = System.currentTimeMillis();
    }

    public void printTiming()
    {
        printTiming(prepareTiming, "prepare stylesheet", null);
        printTiming(modelTiming, "read xml input", "using "+cursorName_);
        printTiming(transformTiming, "transform input", null);
    }

    private void printTiming(Timing timing, String param, String extra)
    {
        // With a total of 120 ms, a count of 3 and extra "using dom" this yields "120 ms (3 times,
        // using dom)"; with a count of 1 and no extra just "120 ms".
        String value = timing.totalTime_+" ms";
        String ntimes = null;
        if (timing.count_ > 1) {
            ntimes = timing.count_+" times";
        }
        if (extra != null) {
            ntimes = (ntimes != null) ? ntimes+", "+extra : extra;
        }
        if (ntimes != null) {
            value += " ("+ntimes+')';
        }
        printMessage(param, value);
    }

    public void printMemory(long mem)
    {
        // Integer division to kilobytes comes first, then floating division to megabytes, cut to
        // three decimals: 3500000 bytes gives 3417, then 3.3369140625, shown as "3.336".
        final String str = String.valueOf(mem/1024/1024.0);
        final int idx = str.indexOf('.');
        final String value = (str.length() > idx+4) ?
            str.substring(0, idx+4) : str;

        printMessage("max memory usage", value+" MB");
    }

    public static class Timing
    {
        public void startTimer() {
            startTime_ = System.currentTimeMillis();
        }

        public void stopTimer() {
            // Adds each start-stop interval to the total and counts the stops, so repeated phases
            // accumulate.
            totalTime_ += (System.currentTimeMillis() - startTime_);
            ++count_;
        }

        private int count_;
        private long startTime_;
        private long totalTime_;
    }

    /**
     * Shown in the read-input timing line when setCursorName was never called.
     */
    private String cursorName_ = "???";
    public final Timing modelTiming   = new Timing();
    public final Timing transformTiming = new Timing();
    public final Timing prepareTiming = new Timing();
}

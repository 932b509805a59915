/*
 * Base class for command-line modes that holds the shared JCommander options: license file, log
 * file, silent, debug, echo and help. After parsing, configure copies the license and debug
 * settings into static fields of b. The static helpers build usage text: buildUsageText puts a
 * centered title, a SYNOPSIS section, a DESCRIPTION section wrapped by breakRows, and an OPTIONS
 * header in that order. getOptionsText renders the JCommander option rows that follow that header.
 * The separator rows and the wrap width both come from NUM_CHARS_PER_ROW_USAGE.
 */
package com.rennevik.modeling.app.cli;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.a.b;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ICPSignMode {


    // width of section separator line in usage text
    private static final int NUM_CHARS_PER_ROW_USAGE=100;
    // logging object
    protected static Logger logger = LoggerFactory.getLogger(ICPSignMode.class);

    // CL parameters
    @Parameter(names = {"-license"}, description = "Path to license file", required=true)
    public File licenseFile;
    @Parameter(names = {"-logfile"}, description = "Creates a separate logfile for the specific run")
    public File logfile;
    @Parameter(names = {"-silent"}, description = "Silent mode (only print output to logfile)")
    public boolean silent=false;
    @Parameter(names = {"-debug"}, description = "Set logging mode to DEBUG, get verbose output", hidden=true)
    public boolean debug=false;
    @Parameter(names = {"-echo"}, description = "Echo the input arguments given to CPSign")
    public boolean echo=false;
    // display usage options
    @Parameter(names = { "-h", "--help" }, description = "Get help for this command", help=true)
    public boolean usage;


    /**
     * The constructor is protected, so instances come from subclasses or from this package.
     */
    protected ICPSignMode() { }

    /**
     * Configure b with main parameters
     */
    public void configure() {
        // Call this only after JCommander has filled the fields, because it copies whatever values
        // they hold at that moment.
        b.C = licenseFile;
        b.n = debug;
    }

    protected static String getOptionsText(Object mode, String programName) {
        JCommander jc = new JCommander(mode);
        return getOptionsTextJC(jc, programName);
    }

    protected static String getOptionsTextJC(JCommander jc, String programName) {
        StringBuilder res = new StringBuilder();
        // The column width is 99, one less than the 100-character separator rows.
        jc.setColumnSize((NUM_CHARS_PER_ROW_USAGE-1));
        jc.usage(res);

        String tmp = res.toString();
        // Keeps only the text after "Options:" and one more character. If "Options:" is absent,
        // indexOf returns -1, so the substring starts at index 8.
        String options=tmp.substring((tmp.indexOf("Options:")+8+1));


        return "  "+programName+" options:\n" + options;
    }

    protected static void addHeaderToUsage(StringBuilder result, String programName) {
        result.append('\n');
        result.append(center(programName, NUM_CHARS_PER_ROW_USAGE));
        result.append('\n');
    }

    protected static void addSynopsis(StringBuilder result, String programName) {
        result.append("SYNOPSIS");
        result.append('\n');
        result.append(replicate('-', NUM_CHARS_PER_ROW_USAGE));
        result.append("\n  ");
        result.append(programName);
        result.append("\n\n\n");
    }

    protected static void addDescriptionHeaderToUsage(StringBuilder result) {

        result.append("DESCRIPTION");
        result.append('\n');
        result.append(replicate('-', NUM_CHARS_PER_ROW_USAGE));
        result.append('\n');
    }

    /**
     * Adds padding on the left only. For 10 characters and len 100, spaces is 90 and s1 is 45, so
     * 45 spaces come before the text and none after. Text longer than len makes spaces negative,
     * so no padding is added.
     */
    private static String center(String text, int len) {
        StringBuilder sb = new StringBuilder(text.length()+len/2);

        int spaces = (len - text.length());
        int s1 = spaces/2;
        for(int i=0;i<s1;i++) {
            sb.append(' ');
        }
        sb.append(text);
        return sb.toString();
    }

    protected static void addOptionsHeader(StringBuilder result) {
        result.append("OPTIONS\n");
        result.append(replicate('-', NUM_CHARS_PER_ROW_USAGE));
        result.append('\n');
    }

    private static String replicate(char c, int len) {
        StringBuilder sb = new StringBuilder(len);
        for(int i=0;i<len;i++) {
            sb.append(c);
        }
        return sb.toString();
    }


    /**
     * Wraps rows to 99 characters, matching the column width used for the options list.
     */
    protected static void breakRows(StringBuilder sb, int startCharPosition) {
        breakRows(sb, NUM_CHARS_PER_ROW_USAGE-1 ,startCharPosition);
    }

    /**
     * Wraps the text from startCharPosition to the end, in place, with a two-space indent on every
     * row. Each cut point is maxLen+2 characters past the previous row start. The characters just
     * before the cut are searched for the nearest space, which becomes a newline followed by a
     * two-space indent. If the window holds no space, a hyphen and a line break are inserted two
     * characters before the cut. The loop stops once a cut point passes the end of the builder, so
     * a short last row is left as it is.
     */
    private static void breakRows(StringBuilder sb, int maxLen, int startCharPosition) {
        // Insert the indentation
        sb.insert(startCharPosition, "  ");

        startCharPosition = (startCharPosition + maxLen + 2);
        // Create char search buffer
        int initialJump = 15;
        // The search window is 15 characters. When maxLen is 15 or less it is maxLen-1, so the
        // window stays within one row.
        int fromIndex = maxLen > initialJump ? initialJump : maxLen-1;

        char[] buffer = new char[fromIndex];


        while(startCharPosition < sb.length()) {
            // Copies the fromIndex characters just before the cut point. buffer[fromIndex-j] is
            // the character j places before the cut, so the scan moves backwards from the cut.
            sb.getChars(startCharPosition  - fromIndex, startCharPosition , buffer, 0);

            boolean didWrap =false;
            for(int j=1;j<fromIndex;j++) {
                if(buffer[fromIndex-j] == ' ') {
                    startCharPosition = (startCharPosition -j);
                    didWrap =true;
                    break;
                }
            }
            if(didWrap) {
                sb.setCharAt((startCharPosition),'\n');
                sb.insert(startCharPosition +1,"  ");
                startCharPosition = (startCharPosition +maxLen+2);
            }else {
                // We had a long word we need to wrap, no choice but to break the long word
                sb.insert((startCharPosition -2),"-\n  ");
                startCharPosition = (startCharPosition +maxLen+2);
            }
        }
    }

    /**
     * Returns the builder ending at the OPTIONS header, so the caller appends the option rows, for
     * example the text from getOptionsText.
     */
    protected StringBuilder buildUsageText(String mainName, String descrText) {

        StringBuilder result = new StringBuilder(3000);
        addHeaderToUsage(result, mainName);
        addSynopsis(result, mainName+" [options]");
        addDescriptionHeaderToUsage(result);
        int descrRowStart = result.length();
        result.append(descrText);
        // Wrapping starts at descrRowStart, so only the description is reflowed and the headers
        // above it stay as they are.
        breakRows(result, descrRowStart);
        result.append("\n\n\n");
        addOptionsHeader(result);
        return result;
    }


}

/*
 * Saves a nonconformity measure as a short text description and rebuilds a classification or
 * regression measure from that text. The saved text is the measure's getInfo string, and a measure
 * that is not one of the five built-in classes gets a leading CUSTOM line. The loaders match the
 * first line against built-in class names and read a second beta line for the log-normalized
 * regression measure. For CUSTOM they log the name and return null. Both sides use the platform
 * default charset, so reading and writing must run with the same one.
 */
package com.rennevik.modeling.ml.cp.nonconf;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NonConformityUtils {


    private static final Logger log = LoggerFactory.getLogger(NonConformityUtils.class);


    /**
     * The stream is closed when the method returns, because closing the writer closes the stream
     * it wraps.
     */
    public static void saveNonconfMeasureToStream(OutputStream outStream, NonconfMeasure nonconfMeasure) throws IOException {
        if (nonconfMeasure == null)
            throw new IOException("Could not write nonconf to stream (it was null)");
        try (Writer wr = new BufferedWriter(new OutputStreamWriter(outStream))) {

            // The regression and classification branches write the same text and differ only in
            // their log messages. The loaders match on this text, so changing a getInfo string
            // breaks the loading of files saved earlier.
            if (nonconfMeasure instanceof NonconfMeasureFactory.LogNormalizedNonconfMeasureRegression ||
                    nonconfMeasure instanceof NonconfMeasureFactory.NormalizedNonconfMeasureRegression ||
                    nonconfMeasure instanceof NonconfMeasureFactory.AbsDiffNonconfMeasureRegression) {

                log.debug("Saving a regression " + nonconfMeasure.getInfo() + " nonconformity score");

                wr.write(nonconfMeasure.getInfo() + "\n");
                wr.flush();

            } else if (nonconfMeasure instanceof NonconfMeasureFactory.CurrentNonconfMeasureClassification ||
                    nonconfMeasure instanceof NonconfMeasureFactory.NonconfPerClassMeasureClassification) {
                log.debug("Saving a classification " + nonconfMeasure.getInfo() + " nonconformity score");

                wr.write(nonconfMeasure.getInfo() + "\n");
                wr.flush();
            } else {
                //If it is not one of the inbuilt classes
                //A text file will just describe,
                log.debug("Saving a CUSTOM nonconformity score");
                // Example: a custom measure whose getInfo is "MyScore" is saved as two lines,
                // CUSTOM and then MyScore, and the loaders log that second line.
                wr.write("CUSTOM\n" + nonconfMeasure.getInfo() + "\n");
                wr.flush();
            }


        }

    }


    /**
     * Returns null when the first line starts with CUSTOM. An empty stream gives a null first
     * line, and the resulting exception is rethrown as IllegalArgumentException, as is any other
     * failure that is not an IOException. IOExceptions pass through unchanged, and the input
     * stream is closed on return.
     */
    public static NonconfMeasureClassification loadNonconfClassificationMeasure(InputStream inStream) throws IOException, IllegalArgumentException {

        try (InputStream strm = new BufferedInputStream(inStream)) {
            try (Reader rr = new InputStreamReader(strm)) {
                try (BufferedReader br = new BufferedReader(rr)) {
                    //First line must mention
                    //NonconfMeasureFactory.CurrentNonconfMeasureClassification
                    //OR
                    //NonconfMeasureFactory.NonconfPerClassMeasureClassification

                    String line = br.readLine();
                    log.trace("Parsed line from nonconf.measure file: " + line);
                    // Matching uses contains, so the version suffix after the class name is
                    // ignored.
                    if (line.contains("CurrentNonconfMeasureClassification")) {
                        return new NonconfMeasureFactory.CurrentNonconfMeasureClassification();
                    } else if (line.contains("NonconfPerClassMeasureClassification")) {
                        return new NonconfMeasureFactory.NonconfPerClassMeasureClassification();
                    } else if (line.startsWith("CUSTOM")) {
                        //This could be any kind of custom non-built in measure
                        log.debug("Loaded a nonconformity measure that was custom, named: " + br.readLine());
                    } else {
                        throw new IOException("Could not parse a valid classification nonconformity measure");
                    }
                }
            }

        } catch (IOException rr) {
            throw rr;
        } catch (Exception ee) {
            throw new IllegalArgumentException("Could not load the nonconformity measure");
        }


        return null;

    }

    public static NonconfMeasureRegression loadNonconfRegressionMeasure(InputStream inStream) throws IOException, IllegalArgumentException {

        try (InputStream strm = new BufferedInputStream(inStream)) {
            try (Reader rr = new InputStreamReader(strm)) {
                try (BufferedReader br = new BufferedReader(rr)) {
                    //First line must mention
                    //NonconfMeasureFactory.LogNormalizedNonconfMeasureRegression
                    //OR
                    //NonconfMeasureFactory.NormalizedNonconfMeasureRegression
                    //OR
                    //NonconfMeasureFactory.AbsDiffNonconfMeasureRegression

                    String line = br.readLine();

                    log.trace("Parsed line from nonconf.measure file: " + line);
                    // This check must come before the NormalizedNonconfMeasureRegression one,
                    // because "LogNormalizedNonconfMeasureRegression" contains that name and would
                    // otherwise be loaded as the plain normalized measure.
                    if (line.contains("LogNormalizedNonconfMeasureRegression")) {

                        //It should then follow up by a beta value line
                        String betaline = br.readLine();
                        if (betaline.contains(NonconfMeasureFactory.LogNormalizedNonconfMeasureRegression.getBetaPrefix())) {
                            // Example: the saved line "beta=0.5" splits into "" and "0.5", giving
                            // beta 0.5. A malformed number or a negative beta throws, and that
                            // exception becomes an IllegalArgumentException in the catch below.
                            String[] parts = betaline.split(NonconfMeasureFactory.LogNormalizedNonconfMeasureRegression.getBetaPrefix());
                            if (parts.length == 2)
                                return NonconfMeasureFactory.getLogNormalizedMeasureRegression(Double.parseDouble(parts[1]));
                        }

                        // Reached when the second line lacks the prefix or does not split into
                        // exactly two parts.
                        throw new IOException("Could not parse LogNormalizedNonconformity measure correctly");
                    } else if (line.contains("NormalizedNonconfMeasureRegression")) {
                        return NonconfMeasureFactory.getNormalizedMeasureRegression();
                    } else if (line.contains("AbsDiffNonconfMeasureRegression")) {
                        return NonconfMeasureFactory.getAbsDiffMeasureRegression();
                    } else if (line.startsWith("CUSTOM")) {
                        //This could be any kind of custom non-built in measure
                        log.debug("Loaded a nonconformity measure that was custom, named: " + br.readLine());
                    } else {
                        throw new IOException("Could not parse a valid regression nonconformity measure");
                    }
                }
            }

        } catch (IOException rr) {
            // Rethrown unchanged, so callers can tell an unreadable or unparsable file from other
            // failures.
            throw rr;
        } catch (Exception ee) {
            throw new IllegalArgumentException("Could not load the nonconformity measure");
        }


        // Reached only through the CUSTOM branch, since every other branch returns or throws.
        return null;

    }


}

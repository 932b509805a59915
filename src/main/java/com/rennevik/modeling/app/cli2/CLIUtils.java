/*
 * Formats help text and parses list-valued arguments for the command line. buildUsageText
 * assembles the centered title, synopsis, wrapped description and option sections. It passes each
 * headline and its option object or array to getUnsortedUsage, which reads JCommander parameter
 * descriptions and ArgumentType annotations and wraps descriptions with wrapSmart.
 * splitArgumentsIntoList and splitArgumentsIntoDoubleList break comma- or space-separated values
 * into pieces cleaned by sanitize, and the nested splitter, converter and validator hand single
 * values to them. getURIIfAny turns a path or URI flag value into a URI and reports failures with
 * the flag name.
 */
package com.rennevik.modeling.app.cli2;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterDescription;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.converters.IParameterSplitter;
import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.commons.FileUtils2;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CLIUtils {
	private static final Logger logger = LoggerFactory.getLogger(CLIUtils.class);

	/**
	 * Initial capacity only; the builder grows if the usage text is longer.
	 */
	public static final int STRING_BUILDER_CAPACITY = 3000;
	/**
	 * Row width of the usage text; section rules are this many dashes, and wrapped text is
	 * narrowed by its indentation.
	 */
	public static final int NUM_CHARS_PER_ROW_CLI = 100;
	private final static String USAGE_HEADER_INDENTATION = "  ";
	private final static String PARAMTER_INDENTATION = "    ";
	private final static String REQUIRED_PARAMETER_INDENTATION = "  * ";
	private final static String DESCRIPTION_INDENTATION = "       ";
	/**
	 * Width a tab counts for when wrapSmart measures a row, and the width subtracted from the row
	 * for option descriptions.
	 */
	private final static int TAB_NR_CHARS_WIDTH = 7;
	/**
	 * wrapSmart breaks at the last whitespace when it lies fewer than this many chars before the
	 * row end.
	 */
	private final static int MAX_NUMBER_CHARS_LOOKBACK = 5;
	/**
	 * wrapSmart also breaks at the last whitespace when the next whitespace lies at most this many
	 * chars past the row end.
	 */
	private final static int MAX_NUMBER_CHARS_FORWARD = 10;

	/**
	 * Returns null for a null argument. A parse failure is reported through ErrorReporter.exitWithError
	 * with the flag name, and toret stays null in that case.
	 */
	public static URI getURIIfAny(String uri, String forArg) throws IllegalArgumentException {
		if (uri == null) {
			return null;
		}

		URI toret = null;
		try {
			toret = FileUtils2.toURI(uri);
		} catch (IOException | IllegalArgumentException e) {
			logger.debug("Could not parse URI/path: " + uri + ", for parameter: " + forArg, e);
			ErrorReporter.exitWithError("Parameter " + forArg + ": " + e.getMessage(), ExitCode.FAULTY_ARGS);
		}
		return toret;
	}

	public static StringBuilder replicate(char c, int times) {
		StringBuilder toret = new StringBuilder(times);
		for (int i = 0; i < times; i++) {
			toret.append(c);
		}
		return toret;
	}

	public static String buildUsageText(String cmdName, String shortDesc,
			List<? extends Pair<String, ?>> commands) {
		StringBuilder builder = new StringBuilder(STRING_BUILDER_CAPACITY);
		String nl = "\n";
		builder.append(nl);

		builder.append(center(cmdName, NUM_CHARS_PER_ROW_CLI));
		builder.append(nl);

		builder.append("SYNOPSIS").append(nl).append(replicate('-', NUM_CHARS_PER_ROW_CLI));
		builder.append(nl).append(USAGE_HEADER_INDENTATION).append(cmdName).append(" [options]");
		builder.append(nl).append(USAGE_HEADER_INDENTATION).append(cmdName)
				.append(" @/tmp/runconfigs/parameters.txt [options]");
		builder.append(nl).append(USAGE_HEADER_INDENTATION).append(cmdName)
				.append(" @C:\\Users\\User\\runconfigs\\parameters.txt [options]");
		builder.append(nl).append(nl).append(nl);
		builder.append("DESCRIPTION").append(nl).append(replicate('-', NUM_CHARS_PER_ROW_CLI))
				.append(nl);

		// Wrapped to 98 chars so that, with the two-space indent added to each line, rows stay
		// within 100.
		String s = wrapSmart(shortDesc, NUM_CHARS_PER_ROW_CLI - USAGE_HEADER_INDENTATION.length());
		builder.append(USAGE_HEADER_INDENTATION).append(s.replace("\n", "\n" + USAGE_HEADER_INDENTATION))
				.append(nl);
		builder.append(nl).append(nl).append("OPTIONS\n").append(replicate('-', NUM_CHARS_PER_ROW_CLI))
				.append(nl);

		for (Pair<String, ?> argObjs : commands) {
			// getValue1 is typed as a wildcard, so the Object overload is chosen at compile time;
			// that overload then sends arrays to the array overload at runtime.
			getUnsortedUsage(argObjs.getValue1(), builder, argObjs.getValue0());
			builder.append(nl);
		}
		return builder.toString();
	}

	public static String center(String line, int length) {
		StringBuilder builder = new StringBuilder(line.length() + length / 2);
		// Pads only on the left; for example, "crossvalidate" (13 chars) at length 100 gets
		// (100-13)/2 = 43 spaces. A line longer than length gives a negative count and no padding.
		int paddingAmount = (length - line.length()) / 2;
		for (int i = 0; i < paddingAmount; i++) {
			builder.append(' ');
		}
		builder.append(line);
		return builder.toString();
	}

	/**
	 * Prints the usage of several argument objects under a single headline
	 */
	public static void getUnsortedUsage(Object[] argumentObjects, StringBuilder out,
			String argHeadline) {
		boolean firstObj = true;
		for (Object argObj : argumentObjects) {
			StringBuilder tmpBuilder = new StringBuilder();
			getUnsortedUsage(argObj, tmpBuilder, argHeadline);
			// Each object's output begins with the headline line. It is stripped from every object
			// after the first, so the group shows one headline.
			if (!firstObj) {
				int index = tmpBuilder.indexOf("\n") + 1;
				// Remove the first line
				tmpBuilder.replace(0, index, "");
			}
			firstObj = false;
			out.append(tmpBuilder);
		}
	}

	/**
	 * Prints the usage of all non-hidden parameters of the argument object, in field order
	 */
	public static void getUnsortedUsage(Object argumentObject, StringBuilder out,
			String argHeadline) {
		if (argumentObject instanceof Object[]) {
			Object[] arr = (Object[]) argumentObject;
			getUnsortedUsage(arr, out, argHeadline);
		} else {
			// A throwaway JCommander built on the object only to obtain its parameter
			// descriptions.
			JCommander tmpComm = new JCommander(argumentObject);
			out.append(USAGE_HEADER_INDENTATION).append(argHeadline).append(" options:\n");
			List<ParameterDescription> pds = tmpComm.getParameters();
			// getFields returns only public fields, so only public option fields are listed, in
			// the order reflection returns them.
			Field[] flds = argumentObject.getClass().getFields();
			for (Field fld : flds) {
				String argIdentifierType = "";
				if (fld.isAnnotationPresent(ArgumentType.class)) {
					ArgumentType annotation = fld.getAnnotation(ArgumentType.class);
					argIdentifierType = annotation.arg();
				}
				for (ParameterDescription pd : pds) {
					// Skips parameters and dynamic parameters marked hidden, such as --debug and
					// --trace.
					if (!(pd.getParameterized().getParameter() != null
									&& pd.getParameterized().getParameter().hidden())
							&& !(pd.isDynamicParameter()
									&& pd.getParameter().getDynamicParameter().hidden())) {
						// Matches a description to the field by looking for " fieldName]" in its
						// string form; the break after printing lists each field at most once.
						if (pd.toString().contains(" " + fld.getName() + "]")) {
							boolean required = false;
							if (pd.getParameterized().getParameter() != null) {
								required = pd.getParameterized().getParameter().required();
							} else if (pd.isDynamicParameter()) {
								required = pd.getParameter().getDynamicParameter().required();
							}

							// Required options get a "  * " marker in place of the plain
							// indentation.
							if (required) {
								out.append(REQUIRED_PARAMETER_INDENTATION)
										.append(pd.getNames() + "  " + argIdentifierType)
										.append('\n');
							} else {
								out.append(PARAMTER_INDENTATION)
										.append(pd.getNames() + "  " + argIdentifierType)
										.append('\n');
							}
							// Wrapped to 93 chars so the seven-space description indent keeps rows
							// within 100.
							String descr = wrapSmart(pd.getDescription(),
									CLIUtils.NUM_CHARS_PER_ROW_CLI - TAB_NR_CHARS_WIDTH);
							descr = DESCRIPTION_INDENTATION + descr;
							descr = descr.replaceAll("\n", "\n" + DESCRIPTION_INDENTATION);
							out.append(descr + "\n");
							if (pd.getDefault() != null) {
								// An empty-string default is printed as "<empty string>" so it is
								// visible; a null default prints no Default line.
								if (pd.getDefault() instanceof String
										&& ((String) pd.getDefault()).isEmpty()) {
									out.append(DESCRIPTION_INDENTATION + "Default: <empty string>\n");
								} else {
									out.append(DESCRIPTION_INDENTATION + "Default: "
											+ pd.getDefault().toString() + "\n");
								}
							}

							break;
						}
					}
				}

			}
		}
	}

	/**
	 * Wraps text into rows of at most nrCharsPerRow columns, with tabs counting as seven. Each
	 * pass scans one row from start and remembers the last space or tab; an embedded newline ends
	 * the row early. A full row followed by whitespace is emitted whole; otherwise the row breaks
	 * at a nearby whitespace, or else is hyphenated. E.g. "hello world again" at 10: the scan ends
	 * at index 10, the last space is 5 and the next is 11, so "hello" is emitted and start becomes
	 * 6; then "world"; then "again" fits.
	 */
	public static String wrapSmart(String desc, int nrCharsPerRow) {
		// Null and empty input are returned unchanged.
		if (desc == null || desc.isEmpty()) {
			return desc;
		}
		StringBuilder b = new StringBuilder((int) (desc.length() * 1.25));
		int start = 0;

		int backspaceChar = -1;
		while (start < desc.length()) {

			// The rest fits in one row, so it is appended as it is and wrapping ends.
			if (start + nrCharsPerRow >= desc.length()) {
				b.append(desc.substring(start));
				break;
			}
			boolean break_outer = false;
			int i;
			int nChars = 0;
			NEW_ROW: {
				for (i = start; i < start + nrCharsPerRow
						&& nChars < nrCharsPerRow; i++) {
					char c = desc.charAt(i);
					// Special case, newline intended
					// +1 to include the newline
					if (c == '\n') {
						// Copies up to and including the newline, then restarts the row count
						// after it.
						b.append(desc.substring(start, i + 1));
						start = i + 1;
						break_outer = true;
						break NEW_ROW;
					}
					if (c == '\t') {
						nChars += TAB_NR_CHARS_WIDTH;
						backspaceChar = i;
					} else {
						nChars += 1;
					}
					if (c == ' ') {
						backspaceChar = i;
					}
				}
			}

			if (break_outer) {
				continue;
			}
			// Row is full, break right away if the next char is a whitespace
			if (desc.length() >= i) {
				char nextChar = desc.charAt(i);
				if (nextChar == ' ') {
					// The whitespace after a full row is dropped by advancing start one past it.
					b.append(desc.substring(start, start + nrCharsPerRow));
					b.append('\n');
					start += nrCharsPerRow + 1;
					continue;
				} else if (nextChar == '\t') {
					b.append(desc.substring(start, start + nrCharsPerRow));
					b.append('\n');
					start += nrCharsPerRow + 1;
					continue;
				}
			}

			int nextBackspaceChar = -1;
			int tmp = desc.indexOf(' ', i);

			if (tmp >= 0) {
				nextBackspaceChar = tmp;
			}
			// Check tab
			tmp = desc.indexOf('\t', i);

			if (tmp >= 0 && (tmp < nextBackspaceChar)) {
				nextBackspaceChar = tmp;
			}

			// Check newline
			tmp = desc.indexOf('\n', i);
			if (tmp >= 0 && (tmp < nextBackspaceChar)) {
				nextBackspaceChar = tmp;
			}

			// With no later whitespace, the last index is used so the forward-distance check still
			// has a position.
			if (nextBackspaceChar < 0) {
				nextBackspaceChar = desc.length() - 1;
			}

			// Break at the last whitespace if it is close to the end of the row, or if the next
			// whitespace is only a few chars ahead - otherwise hyphenate
			boolean hyphenate = true;
			// Only whitespace inside the current row counts; one from an earlier row is ignored.
			if (backspaceChar >= start) {
				if (i - backspaceChar < MAX_NUMBER_CHARS_LOOKBACK
						|| (nextBackspaceChar >= 0
								&& nextBackspaceChar <= i + MAX_NUMBER_CHARS_FORWARD)) {
					hyphenate = false;
				}
			}
			if (hyphenate) {
				// Hyphenate back
				b.append(desc.substring(start, start + nrCharsPerRow - 1));
				b.append('-');
				b.append('\n');
				start = start + nrCharsPerRow - 1;
			} else {
				// Breaks at the whitespace itself, which is dropped because start resumes just
				// after it.
				b.append(desc.substring(start, backspaceChar));
				b.append('\n');
				start = backspaceChar + 1;
			}
		}

		return b.toString();
	}

	public static List<String> splitArgumentsIntoList(List<String> arguments) {
		List<String> toret = new ArrayList<String>();
		for (String s : arguments) {
			// For example, "a, b" splits on each comma or space into "a", "", "b"; blank pieces
			// are dropped, giving [a, b]. A value with neither separator is only sanitized.
			if (s.contains(",") || s.contains(" ")) {
				String[] split = s.split("[, ]");
				for (int i = 0; i < split.length; i++) {
					if (split[i] != null && !split[i].trim().isEmpty()) {
						toret.add(sanitize(split[i]));
					}
				}
			} else {
				toret.add(sanitize(s));
			}
		}
		return toret;
	}

	public static List<Double> splitArgumentsIntoDoubleList(List<String> arguments) {
		List<Double> toret = new ArrayList<>();
		try {
			for (String s : arguments) {
				if (s.contains(",") || s.contains(" ")) {
					String[] split = s.split("[, ]");
					for (int i = 0; i < split.length; i++) {
						// Adjacent separators leave empty pieces, which are skipped before
						// parsing.
						if (split[i].isEmpty()) {
							continue;
						}
						toret.add(Double.parseDouble(sanitize(split[i])));
					}
				} else {
					toret.add(Double.parseDouble(sanitize(s)));
				}
			}
		} catch (NumberFormatException e) {
			// Any unparseable piece fails the whole list; DoubleListValidator turns this into a
			// ParameterException.
			throw new IllegalArgumentException("Could not parse arguments into a list of double");
		}
		// Sorted ascending, so "0.9,0.5" yields [0.5, 0.9].
		Collections.sort(toret);
		return toret;
	}

	/**
	 * Trims, then keeps stripping a leading backslash or a matching pair of enclosing double or
	 * single quotes until none is left; for example, '"0.5"' becomes 0.5.
	 */
	private static String sanitize(String s) {
		String trimmed = s.trim();
		while (true) {
			if (trimmed.startsWith("\\")) {
				trimmed = trimmed.substring(1).trim();
			} else if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
				trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
			} else if (trimmed.startsWith("'") && trimmed.endsWith("'")) {
				trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
			} else {
				break;
			}
		}
		return trimmed;
	}

	/**
	 * Splits a single -l value on commas or spaces, see splitArgumentsIntoList.
	 */
	public static class StringSplitter implements IParameterSplitter {
		public List<String> split(String value) {
			return splitArgumentsIntoList(Collections.singletonList(value));
		}
	}

	/**
	 * Converts one value, such as '0.5,0.7,0.9', into a sorted list of doubles.
	 */
	public static class DoubleListConverter implements IStringConverter<List<Double>> {
		public List<Double> convert(String value) {
			return splitArgumentsIntoDoubleList(Collections.singletonList(value));
		}
	}

	/**
	 * Accepts a value only when every piece of it is a number.
	 */
	public static class DoubleListValidator implements IParameterValidator {
		public void validate(String name, String value) throws ParameterException {
			try {
				// The parsed list is discarded; only whether parsing succeeds matters.
				splitArgumentsIntoDoubleList(Collections.singletonList(value));
			} catch (IllegalArgumentException e) {
				throw new ParameterException("Parameter " + name + ": " + e.getMessage() + ", got: " + value);
			}
		}
	}
}

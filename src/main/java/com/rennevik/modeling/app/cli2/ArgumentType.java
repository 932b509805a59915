/*
 * Runtime-retained field annotation. CLIUtils.getUnsortedUsage reads its arg() text by reflection
 * and shows it beside a flag's names in the usage output. The constants are the placeholder
 * strings used as arg values, such as "[integer]"; TEXT and TEXT_MATCH_ONE_OF print identically.
 */
package com.rennevik.modeling.app.cli2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for describing what type a single commandline argument should be interpreted as.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ArgumentType {
	public static final String INTEGER = "[integer]";
	public static final String NUMBER = "[number]";
	public static final String DECIMAL_NUMBER = "[decimal number]";
	public static final String MULTIPLE_DECIMAL_NUMBERS = "[[decimal number] [decimal number]] or [[decimal number],[decimal number]]";
	public static final String TEXT = "[text]";
	public static final String TEXT_MATCH_ONE_OF = "[text]";
	public static final String URI_OR_PATH = "[URI] or [path]";
	public static final String PATH = "[path]";
	public static final String MULTIPLE_URI_OR_PATH = "[([URI] or [path]) ([URI] or [path])] or [([URI] or [path]),([URI] or [path])]";
	public static final String SMILES = "[SMILES]";
	public static final String LABELS = "[label1 label2] or [label1, label2]";
	public static final String CONFIDENCES = "[confidence1 confidence2 .. ] or [confidence1, confidence2, .. ]";
	public static final String DISTANCES = "[distance1 distance2 .. ] or [distance1, distance2, .. ]";
	public static final String COLORS = "[color name] or [hex color]";
	public static final String START_STEP_END = "[start:step:end]";

	/**
	 * The empty default means a field annotated without arg shows no placeholder, the same as a
	 * field with no annotation.
	 */
	public abstract String arg() default "";
}

package com.rennevik.modeling.ml;

import de.bwaldvogel.liblinear.SolverType;

/**
 * The LibLinear solvers the models use.
 */
public final class LibLinearDefaults {

	public static final SolverType CLASSIFICATION_SOLVER = SolverType.L2R_L2LOSS_SVC;

	/**
	 * This is the same constant, so changing CLASSIFICATION_SOLVER changes the default too.
	 */
	public static final SolverType DEFAULT_CLASSIFICATION_SOLVER = CLASSIFICATION_SOLVER;

	/** An SVR type, since the regression models pass the p (epsilon-insensitive loss) value */
	public static final SolverType REGRESSION_SOLVER = SolverType.L2R_L2LOSS_SVR;

	private LibLinearDefaults() {
	}
}

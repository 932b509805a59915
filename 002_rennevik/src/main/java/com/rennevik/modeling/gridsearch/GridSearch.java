package com.rennevik.modeling.gridsearch;

import ch.qos.logback.classic.Logger;

import com.rennevik.modeling.CVResult;
import com.rennevik.modeling.NumberFormatUtils;
import com.rennevik.modeling.acp.IACPClassification;
import com.rennevik.modeling.acp.IACPRegression;
import com.rennevik.modeling.cheminf.SignaturesACPClassification;
import com.rennevik.modeling.cheminf.SignaturesACPRegression;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.icp.IICPSVMModel;
import com.rennevik.modeling.icp.LibLinearClassificationModel;
import com.rennevik.modeling.icp.LibLinearRegressionModel;
import com.rennevik.modeling.nonconf.NonconfMeasureFactory;
import com.rennevik.modeling.sparsepredictor.BaseSparsePredictor;
import com.rennevik.modeling.sparsepredictor.api.ISparsePredictorACPClassification;
import com.rennevik.modeling.sparsepredictor.api.ISparsePredictorACPRegression;
import com.rennevik.modeling.sparsepredictor.api.ISparsePredictorCCPClassification;
import com.rennevik.modeling.sparsepredictor.api.ISparsePredictorCCPRegression;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * 
 * Grid search over the SVM parameters (C, gamma and, for log-normalized
 * nonconformity measures, beta) using cross validation.
 * 
 *
 */
public class GridSearch {

	private final static Logger logger = (Logger) LoggerFactory.getLogger(GridSearch.class);

	private int C_START = -5;
	private int C_END = 15;
	private int C_STEP = 2;
	private int GAMMA_START = -5;
	private int GAMMA_END = 3;
	private int GAMMA_STEP = 2;
	private List<Double> BETA_VALUES;

	private int folds;
	private int models;
	private double calibrationPart;
	private double confidence;
	private double tolerance;

	private Writer writer;

	public static enum OptimizationType {
		OPTIMIZE_RMSE, OPTIMIZE_EFFICIENCY
	};

	public GridSearch() {
		this.folds = 10;
		this.models = 5;
		this.calibrationPart = 0.2;
		this.confidence = 0.8;
		this.tolerance = 0.01;
		this.BETA_VALUES = Arrays.asList(0.0);
	}

	/**
	 * Tuning the Model parameters can be done by GridSearch construction.
	 * 
	 * @param folds
	 *            Number of fold which will be used in cross validation.
	 * @param models
	 *            Number of models generated for every IProblem. (It must be at
	 *            least 2 for CCP).
	 * @param calibrationPart
	 *            Which part of the provided IProblem's examples will be used
	 *            for calibration. Must be between 0 and 1.
	 * @param confidence
	 *            The parameter of the confidence.
	 */
	public GridSearch(int folds, int models, double calibrationPart, double confidence) throws IllegalArgumentException {
		// Defaults are set first, so this constructor leaves tolerance at 0.01 and beta at {0.0}.
		this();

		if (folds < 2) {
			throw new IllegalArgumentException("cross validation folds must be at least 2");
		}

		// Only values below 1 are rejected here. The CCP minimum of 2 is not checked.
		if (models <= 0) {
			throw new IllegalArgumentException("number of models must be at least 1 for ACP and 2 for CCP");
		}

		// Both ends are excluded: 0 and 1 themselves are rejected, despite the bracket notation in
		// the message.
		if (calibrationPart >= 1 || calibrationPart <= 0) {
			throw new IllegalArgumentException("Calibration part must be within the range [0,1]");
		}

		if (confidence >= 1 || confidence <= 0) {
			throw new IllegalArgumentException("Confidence must be within the range [0,1]");
		}

		this.folds = folds;
		this.models = models;
		this.calibrationPart = calibrationPart;
		this.confidence = confidence;
	}

	public GridSearch(int folds, int models, double calibrationPart, double confidence, double tolerance)
			throws IllegalArgumentException {
		this(folds, models, calibrationPart, confidence);

		// Checked only after the other arguments have been validated and stored.
		if (tolerance < 0 || tolerance > 0.5) {
			throw new IllegalArgumentException("Parameter tolerance must be in range [0,0.5]");
		}

		this.tolerance = tolerance;
	}

	/**
	 * @return the GridSearch tolerance parameter
	 */
	public double getTolerance() {
		return tolerance;
	}

	/**
	 * Sets the tolerance parameter
	 * @param tolerance
	 *            The tolerance parameter must be in range [0,0.5]
	 */
	public void setTolerance(double tolerance) throws IllegalArgumentException {
		if (tolerance < 0 || tolerance > 0.5) {
			throw new IllegalArgumentException("Parameter tolerance must be in range [0,0.5]");
		}

		this.tolerance = tolerance;
	}

	/**
	 * @return the C_START GridSearch parameter. (C = 2^C_START)
	 */
	public int getC_START() {
		return C_START;
	}

	/**
	 * Sets the C_START GridSearch parameter. (C = 2^C_START)
	 */
	public void setC_START(int c_START) {
		// Not validated here. An inverted range is only rejected when a search starts.
		C_START = c_START;
	}

	/**
	 * @return the C_END GridSearch parameters. (C = 2^C_END)
	 */
	public int getC_END() {
		return C_END;
	}

	/**
	 * Sets the C_END GridSearch parameters. (C = 2^C_END)
	 */
	public void setC_END(int c_END) {
		C_END = c_END;
	}

	/**
	 * @return the C_STEP GridSearch parameter (step of the exponent of C)
	 */
	public int getC_STEP() {
		return C_STEP;
	}

	/**
	 * Sets the C_STEP GridSearch parameter (step of the exponent of C). Values below 1 are ignored.
	 */
	public void setC_STEP(int c_STEP) {
		// Zero and negative steps are silently ignored, and the previous step is kept.
		if (c_STEP > 0)
			C_STEP = c_STEP;
	}

	/**
	 * @return the GAMMA_START GridSearch parameters. (GAMMA = 2^GAMMA_START)
	 */
	public int getGamma_START() {
		return GAMMA_START;
	}

	/**
	 * Sets the GAMMA_START GridSearch parameters. (GAMMA = 2^GAMMA_START)
	 */
	public void setGamma_START(int gamma_START) {
		GAMMA_START = gamma_START;
	}

	/**
	 * @return the GAMMA_END GridSearch parameter. (GAMMA = 2^GAMMA_END)
	 */
	public int getGamma_END() {
		return GAMMA_END;
	}

	/**
	 * Sets the GAMMA_END GridSearch parameter. (GAMMA = 2^GAMMA_END)
	 */
	public void setGamma_END(int gamma_END) {
		GAMMA_END = gamma_END;
	}

	/**
	 * @return the GAMMA_STEP GridSearch parameter (step of the exponent of GAMMA)
	 */
	public int getGamma_STEP() {
		return GAMMA_STEP;
	}

	/**
	 * Sets the GAMMA_STEP GridSearch parameter (step of the exponent of GAMMA). Values below 1 are ignored.
	 */
	public void setGamma_STEP(int gamma_STEP) {
		if (gamma_STEP > 0)
			GAMMA_STEP = gamma_STEP;
	}

	/**
	 * @return GridSearch beta values for nonconformity heuristic
	 */
	public List<Double> getBetaValues() {
		// Returns the internal list itself, so modifying it changes the beta values searched.
		return BETA_VALUES;
	}

	/**
	 * Sets BETA values for heuristic nonconformity measure
	 * 
	 * @param values
	 *            The beta values to try, null resets to a single value of 0.0
	 */
	public void setBetaValues(List<Double> values) {
		if (values != null) {
			// The list is copied, so later changes to the argument do not affect the search.
			BETA_VALUES = new ArrayList<Double>(values);
		} else {
			// Arrays.asList gives a fixed-size list, so calling add on the list returned by
			// getBetaValues throws UnsupportedOperationException.
			BETA_VALUES = Arrays.asList(0.0);
		}
	}

	/**
	 * Sets a writer to write the output of the GridSearch
	 * 
	 * @param writer
	 *            A Writer to log the output of the Grid Seach to
	 */
	public void setWriter(Writer writer) {
		this.writer = writer;
	}

	private List<Double> buildCostValues() throws IllegalArgumentException {
		if (C_END < C_START) {
			throw new IllegalArgumentException("The C_START value cannot be greater than the C_END value!");
		}
		if (C_STEP <= 0) {
			throw new IllegalArgumentException("The C_STEP value must be greater than 0");
		}
		List<Double> nums = new ArrayList<Double>();
		// Exponents run from C_START in steps of C_STEP while below C_END, and C_END itself is
		// always appended. With the defaults -5..15 step 2 this gives 2^-5, 2^-3, ..., 2^13, 2^15,
		// which is 11 values. If the step overshoots the end, for example 0..5 step 2, the last
		// gap is shorter: 2^0, 2^2, 2^4, 2^5. If START equals END there is a single value.
		for (int i = C_START; i < C_END; i += C_STEP) {
			nums.add(Math.pow(2, i));
		}
		nums.add(Math.pow(2, C_END));
		// The cap counts values after appending C_END. For example, 0..200 step 1 gives 201 values
		// and is rejected.
		if (nums.size() > 100) {
			throw new IllegalArgumentException("The Cost settings creates more than 100 parameter values to try."
					+ " Instead try using larger granularity and once a good region is found, use smaller step size"
					+ " in that region of the parameter space");
		}
		return nums;
	}

	private List<Double> buildGammaValues() throws IllegalArgumentException {
		if (GAMMA_END < GAMMA_START) {
			throw new IllegalArgumentException("The GAMMA_START value cannot be greater than the GAMMA_END value!");
		}
		if (GAMMA_STEP <= 0) {
			throw new IllegalArgumentException("The GAMMA_STEP value must be greater than 0");
		}
		List<Double> nums = new ArrayList<Double>();
		// Same scheme as the cost values. The defaults -5..3 step 2 give 2^-5, 2^-3, 2^-1, 2^1,
		// 2^3, which is 5 values. Each grid point costs a full cross validation, so the default
		// regression grid runs 11 x 5 x 1 = 55 of them.
		for (int i = GAMMA_START; i < GAMMA_END; i += GAMMA_STEP) {
			nums.add(Math.pow(2, i));
		}
		nums.add(Math.pow(2, GAMMA_END));
		if (nums.size() > 100) {
			throw new IllegalArgumentException("The Gamma settings creates more than 100 parameter values to try."
					+ " Instead try using larger granularity and once a good region is found, use smaller step size"
					+ " in that region of the parameter space");
		}
		return nums;
	}

	/**
	 * Use the parameters from the GridSearch or the default values in order to find the best parameters <br />
	 * (RMSE or Efficiency for regression).
	 * 
	 * @param sacp
	 *            The regression ACP which is going to be used for the tuning.
	 * @param flag
	 *            The GridSearch target.
	 * @return A GridSearchResult which can be used with the model.
	 * @throws IllegalArgumentException
	 */
	public GridSearchResult gridsearchRegression(SignaturesACPRegression sacp, OptimizationType flag)
			throws IllegalArgumentException, IllegalAccessException, IOException, GridSearchException {
		return searchRegression(sacp.getProblem(), (IACPRegression) sacp.getModelImpl(), flag);
	}

	/**
	 * Use the parameters from the GridSearch or the default values in order to find the best parameters <br />
	 * (RMSE or Efficiency for regression).
	 * 
	 * @param sacp
	 *            The regression ACP which is going to be used for the tuning.
	 * @param flag
	 *            The GridSearch target.
	 * @return A GridSearchResult which can be used with the model.
	 * @throws IllegalArgumentException
	 */
	public GridSearchResult gridsearchRegression(ISparsePredictorACPRegression sacp, OptimizationType flag)
			throws IllegalArgumentException, IllegalAccessException, IOException, GridSearchException {
		// The cast throws ClassCastException for implementations that are not a
		// BaseSparsePredictor. The same applies to the other sparse-predictor overloads.
		return searchRegression(sacp.getProblem(), ((BaseSparsePredictor) sacp).getACPRegressionImpl(), flag);
	}

	/**
	 * Use the parameters from the GridSearch or the default values in order to find the best parameters <br />
	 * (RMSE or Efficiency for regression).
	 * 
	 * @param sacp
	 *            The regression CCP which is going to be used for the tuning.
	 * @param flag
	 *            The GridSearch target.
	 * @return A GridSearchResult which can be used with the model.
	 * @throws IllegalArgumentException
	 */
	public GridSearchResult gridsearchRegression(ISparsePredictorCCPRegression sacp, OptimizationType flag)
			throws IllegalArgumentException, IllegalAccessException, IOException, GridSearchException {
		// The CCP model is tuned through its ACP regression implementation.
		return searchRegression(sacp.getProblem(), ((BaseSparsePredictor) sacp).getACPRegressionImpl(), flag);
	}

	private GridSearchResult searchRegression(Problem problem, IACPRegression acp, OptimizationType flag)
			throws IllegalArgumentException, IllegalAccessException, IOException, GridSearchException {
		// A null flag also fails this check and is rejected as an IllegalArgumentException.
		if (flag != OptimizationType.OPTIMIZE_EFFICIENCY && flag != OptimizationType.OPTIMIZE_RMSE)
			throw new IllegalArgumentException("Incorrcect optimizationType: " + flag);

		double optimalC = Double.NaN, optimalGamma = Double.NaN, optimalBeta = Double.NaN;
		double cost, gamma, oldCrossValResult, currCrossValResult = Double.MAX_VALUE;
		boolean isModelOk = false;

		List<Double> costValues;
		List<Double> gammaValues;
		costValues = buildCostValues();
		boolean isl = false;
		
		// Linear models have no gamma parameter
		if(acp.getICPImplementation() instanceof LibLinearRegressionModel) {
			// A single NaN entry keeps the nested loop running exactly once per C. setGamma still
			// receives NaN, and gamma is left out of the log line.
			gammaValues = Arrays.asList(Double.NaN);
			isl = true;
		}else {
			gammaValues = buildGammaValues();
		}
		
		boolean logNormalized = false;
		if (acp.getNonconfMeasure() instanceof NonconfMeasureFactory.LogNormalizedNonconfMeasureRegression) {
			logNormalized = true;
		}

		for (double currCost : costValues) {
			cost = currCost;
			for (double currGamma : gammaValues) {
				gamma = currGamma;
				for (double currBeta : BETA_VALUES) {
					// The nonconformity measure is rebuilt for each beta only when it is
					// log-normalized. Otherwise each beta value repeats the same run.
					if (acp.getNonconfMeasure() instanceof NonconfMeasureFactory.LogNormalizedNonconfMeasureRegression) {
						acp.setNonconfMeasure(NonconfMeasureFactory.getLogNormalizedMeasureRegression(currBeta));
					}
					((IICPSVMModel)acp.getICPImplementation()).setC(cost);
					((IICPSVMModel)acp.getICPImplementation()).setGamma(gamma);

					CVResult result = acp.crossValidate(problem, this.folds, this.models, this.calibrationPart,
							this.confidence);
					// A point counts only if the observed validity lies strictly within tolerance
					// of the confidence. With 0.8 and 0.01 that is the open interval (0.79, 0.81).
					// A tolerance of 0 therefore accepts nothing and always ends in
					// GridSearchException.
					boolean valid = (Math.abs(result.getValidity() - this.confidence) < this.tolerance) ? true : false;

					StringBuilder sb = new StringBuilder(100);
					sb.append("C=(" + cost + ")");
					if(isl == false)sb.append(" ; gamma=(" + gamma + ")");
					if (logNormalized == true)
						sb.append(" ; beta=(" + currBeta + ")");
					sb.append(" ; Validity=" + NumberFormatUtils.format(result.getValidity()));
					sb.append(" ; Efficency=" + NumberFormatUtils.format(result.getEfficiency()));
					sb.append(" ; RMSE=" + NumberFormatUtils.format(result.getRmse()) + " ;");
					if (!valid) {
						sb.append(" Not valid - ignored");
					}
					logger.debug(sb.toString());
					if (writer != null) {
						// Flushed per line so progress is visible during long searches. An
						// IOException from the writer aborts the whole search. The writer is never
						// closed here.
						this.writer.write(sb.toString() + "\n");
						this.writer.flush();
					}

					if (valid) {
						isModelOk = true;
						if (flag == OptimizationType.OPTIMIZE_RMSE) {
							oldCrossValResult = result.getRmse();
						} else if (flag == OptimizationType.OPTIMIZE_EFFICIENCY) {
							oldCrossValResult = result.getEfficiency();
						} else {
							throw new RuntimeException("OptimizationType not supported for regression: " + flag);
						}

						// Lower is better for both RMSE and efficiency. The comparison is strict,
						// so on a tie the first point in C, gamma, beta order is kept.
						// currCrossValResult starts at Double.MAX_VALUE, so the first valid point
						// always wins.
						if (oldCrossValResult < currCrossValResult) {
							currCrossValResult = oldCrossValResult;
							optimalC = cost;
							optimalGamma = gamma;
							optimalBeta = currBeta;
						}
					}
				}
			}
		}

		if (this.writer != null)
			this.writer.flush();

		// The beta is reported only for log-normalized measures. Optimal values stay NaN only when
		// no point was valid, and that case throws instead.
		if (isModelOk == true) {
			if (logNormalized == true) {
				return new GridSearchResult(optimalC, optimalGamma, optimalBeta, currCrossValResult, flag);
			} else {
				return new GridSearchResult(optimalC, optimalGamma, currCrossValResult, flag);
			}
		} else {
			logger.debug("Found no valid model in the GridSearch");
			throw new GridSearchException("Found no valid model in the Grid Search");
		}

	}

	/**
	 * Use the parameters from the GridSearch or the default values in order to find the best parameters <br />
	 * (Efficiency for Classifcation).
	 * 
	 * @param sacp
	 *            The classification ACP which is going to be used for the tuning.
	 * @param flag
	 *            The GridSearch target. (Can't be RMSE)
	 * @return A GridSearchResult which can be used with the model.
	 * @throws IllegalArgumentException
	 */
	public GridSearchResult gridsearchClassification(SignaturesACPClassification sacp, OptimizationType flag)
			throws IllegalArgumentException, IllegalAccessException, IOException, GridSearchException {
		return searchClassification(sacp.getProblem(), (IACPClassification) sacp.getModelImpl(), flag);
	}

	/**
	 * Use the parameters from the GridSearch or the default values in order to find the best parameters <br />
	 * (Efficiency for Classifcation).
	 * 
	 * @param sacp
	 *            The classification ACP which is going to be used for the tuning.
	 * @param flag
	 *            The GridSearch target. (Can't be RMSE)
	 * @return A GridSearchResult which can be used with the model.
	 * @throws IllegalArgumentException
	 */
	public GridSearchResult gridsearchClassification(ISparsePredictorACPClassification sacp, OptimizationType flag)
			throws IllegalArgumentException, IllegalAccessException, IOException, GridSearchException {
		return searchClassification(sacp.getProblem(), ((BaseSparsePredictor) sacp).getACPClassificationImpl(), flag);
	}

	/**
	 * Use the parameters from the GridSearch or the default values in order to find the best parameters <br />
	 * (Efficiency for Classifcation).
	 * 
	 * @param sacp
	 *            The classification CCP which is going to be used for the tuning.
	 * @param flag
	 *            The GridSearch target. (Can't be RMSE)
	 * @return A GridSearchResult which can be used with the model.
	 * @throws IllegalArgumentException
	 */
	public GridSearchResult gridsearchClassification(ISparsePredictorCCPClassification sacp, OptimizationType flag)
			throws IllegalArgumentException, IllegalAccessException, IOException, GridSearchException {
		return searchClassification(sacp.getProblem(), ((BaseSparsePredictor) sacp).getACPClassificationImpl(), flag);
	}

	private GridSearchResult searchClassification(Problem problem, IACPClassification acp, OptimizationType flag)
			throws IllegalArgumentException, IllegalAccessException, IOException, GridSearchException {
		// Only OPTIMIZE_EFFICIENCY gets past this, and a null flag is rejected here as well.
		if (flag == OptimizationType.OPTIMIZE_RMSE) {
			throw new IllegalArgumentException("Classification problems cannot be optimized with regards to RMSE");
		} else if (flag != OptimizationType.OPTIMIZE_EFFICIENCY) {
			throw new IllegalArgumentException("Incorrcect optimizationType: " + flag);
		}

		double optimalC = Double.NaN, optimalGamma = Double.NaN;
		double cost, gamma, oldCrossValResult, currCrossValResult = Double.MAX_VALUE;
		boolean isModelOk = false;

		List<Double> costValues;
		List<Double> gammaValues;
		costValues = buildCostValues();
		boolean isl = false;
		// Linear models have no gamma parameter
		if(acp.getICPImplementation() instanceof LibLinearClassificationModel) {
			gammaValues = Arrays.asList(Double.NaN);
			isl = true;
		}else {
			gammaValues = buildGammaValues();
		}

		for (double currCost : costValues) {
			cost = currCost;
			boolean breakNow = false;
			for (double currGamma : gammaValues) {
				// For linear models only the first gamma entry is run for each C. breakNow is
				// reset for every C.
				if(breakNow && isl)break;
				breakNow = true;
				gamma = currGamma;
				
				((IICPSVMModel)acp.getICPImplementation()).setC(cost);
				((IICPSVMModel)acp.getICPImplementation()).setGamma(gamma);

				CVResult result = acp.crossValidate(problem, this.folds, this.models, this.calibrationPart,
						this.confidence);
				boolean valid = (Math.abs(result.getValidity() - this.confidence) < this.tolerance) ? true : false;

				StringBuilder sb = new StringBuilder(100);
				sb.append("C=(" + cost + ")");
				if(isl == false)sb.append(" ; gamma=(" + gamma + ")");
				sb.append(" ; Validity=" + NumberFormatUtils.format(result.getValidity()));
				sb.append(" ; Efficency=" + NumberFormatUtils.format(result.getEfficiency()) + " ;");
				if (!valid) {
					sb.append(" Not valid - ignored");
				}
				logger.debug(sb.toString());
				if (writer != null) {
					this.writer.write(sb.toString() + "\n");
					this.writer.flush();
				}

				if (valid) {
					isModelOk = true;
					oldCrossValResult = result.getEfficiency();

					if (oldCrossValResult < currCrossValResult) {
						currCrossValResult = oldCrossValResult;
						optimalC = cost;
						optimalGamma = gamma;
					}
				}
			}

		}

		if (this.writer != null)
			this.writer.flush();

		if (isModelOk == true) {
			return new GridSearchResult(optimalC, optimalGamma, currCrossValResult, flag);
		} else {
			logger.debug("Found no valid model in the GridSearch");
			throw new GridSearchException("Found no valid model in the Grid Search");
		}

	}

}

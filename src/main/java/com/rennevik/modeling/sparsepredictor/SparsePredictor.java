package com.rennevik.modeling.sparsepredictor;

/**
 * A predictor working on sparse feature vectors; names the kinds of conformal
 * models a sparse predictor can wrap.
 */
public interface SparsePredictor {

	/**
	 * The kind of conformal model a sparse predictor wraps.
	 */
	enum PredictorType {
		/**
		 * Reordering these constants changes their ordinal() values and their compareTo order.
		 */
		ACP_CLASSIFICATION, CCP_CLASSIFICATION, ACP_REGRESSION, CCP_REGRESSION, TCP_CLASSIFICATION
	}
}

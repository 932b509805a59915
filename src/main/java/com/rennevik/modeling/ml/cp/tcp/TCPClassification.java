package com.rennevik.modeling.ml.cp.tcp;

import com.rennevik.modeling.ml.cp.CPClassificationModel;

/**
 * Base for TCP classifiers; stratified sampling is fixed off here, so subclasses only supply the
 * class count and the LibLinear or SVM details.
 */
public abstract class TCPClassification extends TCPSVMModel implements CPClassificationModel{
	@Override
	public abstract int getNumClasses();

	/**
	 * Stratified sampling is not used by TCP.
	 *
	 * @return always false
	 */
	@Override
	public boolean getUseStratifiedSampling() {
		return false;
	}

	/**
	 * Stratified sampling is not used by TCP, so the setting is ignored.
	 *
	 * @param useSS Whether to use stratified sampling
	 */
	@Override
	public void setUseStratifiedSampling(boolean useSS) {
		// Do nothing
	}
}

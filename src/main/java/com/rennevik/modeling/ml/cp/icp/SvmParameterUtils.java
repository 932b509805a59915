package com.rennevik.modeling.ml.cp.icp;

import libsvm.svm;
import libsvm.svm_print_interface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SvmParameterUtils {

	static {
		svm.svm_set_print_string_function(new svm_print_interface() {
			public final void print(final String s) {
			} // Disables svm output
		});
	}

	public static Logger logger = LoggerFactory.getLogger(SvmParameterUtils.class);

	/**
	 * Help method to verify whether the used parameters are the same as those expected
	 * @param model The model to verify
	 * @param previousModel The previous model whose parameters the new model must have.
	 * @return true if the new model has the same parameters as the previous model (with a small epsilon bias), false otherwise
	 */
	public static boolean sameParameters(ICPSVMModel model, ICPSVMModel previousModel) {
		// C, epsilon and p must each match within 1e-5; gamma and kernel settings are not
		// compared.
		if(Math.abs(model.svmC - previousModel.svmC) > 1e-5)
			return false;
		if(Math.abs(model.epsilon - previousModel.epsilon) > 1e-5)
			return false;
		if(Math.abs(model.svmP - previousModel.svmP) > 1e-5)
			return false;
		return true;
	}
}

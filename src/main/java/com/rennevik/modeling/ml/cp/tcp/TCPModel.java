package com.rennevik.modeling.ml.cp.tcp;

import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.ml.GradientResult;
import com.rennevik.modeling.ml.cp.ConformalModel;

import java.util.List;

/**
 * Transductive Conformal Prediction model.
 * */

public interface TCPModel extends ConformalModel {

    /**
     * Calculates a gradient for all of the specified features. The gradient is found by numeric differentiation.
     * <p/>
     * A {@link GradientResult} is returned. The result contains a List of SparseFeature.
     * Each SparseFeature has an index and value. They correspond to features in the model.
     * <p/>
     * The {@link GradientResult} also contains a double array of pValues.
     *
     * @param features - a list of SparseFeature. These features represent examples in the model.
     * @return - {@link GradientResult}
     * @throws IllegalAccessException   if the model is not trained
     */
    @Override
    public GradientResult calculateGradient(List<SparseFeature> features) throws IllegalAccessException;


    /**
     * Calculates a gradient for all of the specified features. The gradient is found by numeric differentiation.
     * <p/>
     * A {@link GradientResult} is returned. The result contains a List of SparseFeature.
     * Each SparseFeature has an index and value. They correspond to features in the model.
     * <p/>
     * The {@link GradientResult} also contains a double array of pValues.
     *
     * @param features - a list of SparseFeature. These features represent examples in the model.
     * @param step - the step size used for the numeric differentiation.
     * @return - {@link GradientResult}
     * @throws IllegalAccessException   if the model is not trained
     */
    public GradientResult calculateGradient(List<SparseFeature> features, double step) throws IllegalAccessException;


    /**
     * Returns an independent model built from the same hyper-parameters, for use where a separate
     * instance is needed.
     */
    public TCPModel copy();


    /**
     * Short human-readable name of the implementation, used to describe the model rather than to
     * identify it.
     */
    public String getTCPInfo();
}

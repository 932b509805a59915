/*
 * Combines only the classification and general pieces, so this type has no training,
 * cross-validation or model-file methods. Callers load records and call predictMondrianTwoClasses.
 */
package com.rennevik.modeling.sparsepredictor.api;

import com.rennevik.modeling.ISparseFeature;
import com.rennevik.modeling.sparsepredictor.api.javadoc.ISparsePredictorMethods;

import java.io.IOException;
import java.io.InputStream;

public interface ISparsePredictorTCPClassification extends ISparsePredictorMethods.IClassification_methods,
        ISparsePredictorMethods.IGeneral_methods {

    @Override
    public double[] predictMondrianTwoClasses(ISparseFeature[] unknowns)
            throws IllegalAccessException;

    @Override
    public void loadSparseRecords(InputStream in) throws IOException, IllegalAccessException;

}

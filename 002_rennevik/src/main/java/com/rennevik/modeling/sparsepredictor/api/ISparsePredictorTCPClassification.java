/*
 * Gives the narrowest API, two-class prediction and record loading only, with no training, saving
 * or model adding; LicensedSparsePredictor gates both on isValid.
 */
package com.rennevik.modeling.sparsepredictor.api;

import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.sparsepredictor.api.javadoc.ISparsePredictorMethods;

import java.io.IOException;
import java.io.InputStream;

public interface ISparsePredictorTCPClassification extends ISparsePredictorMethods.IClassification_methods, ISparsePredictorMethods.IGeneral_methods {
    @Override
    double[] predictMondrianTwoClasses(ISparseFeature[] sparseRecord) throws IllegalAccessException;

    @Override
    void loadSparseRecords(InputStream inputStream) throws IOException, IllegalAccessException;
}

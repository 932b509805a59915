/*
 * Lets an aggregated conformal regression model predict molecules directly by pairing it with a
 * signature-descriptor problem. Each prediction method turns an atom container into sparse
 * features through the parent class and passes them to modelimpl, cast to IACPRegression. The
 * constructors run the access check before storing the implementation and signature heights.
 * Joining first merges problem data through the parent. It then copies the other model's trained
 * predictors, concatenates both sets, or only fills in missing metadata, depending on which side
 * is trained.
 */
package com.rennevik.modeling.cheminf;

import com.rennevik.modeling.ChemRegressionModel;
import com.rennevik.modeling.ISaveableModel;
import com.rennevik.modeling.acp.ACPRegressionImpl;
import com.rennevik.modeling.acp.ACPRegressionResult;
import com.rennevik.modeling.acp.IACPModel;
import com.rennevik.modeling.acp.IACPRegression;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.icp.AbstractIcpRegressor;
import com.rennevik.modeling.io.bndTools.PrecomputedClassificationModel;
import com.rennevik.modeling.io.bndTools.PrecomputedModel;
import com.rennevik.modeling.support.access.AccessGuard;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignaturesACPRegression extends SignaturesACP implements ChemRegressionModel {
   private static final Logger logger = LoggerFactory.getLogger(SignaturesACPRegression.class);

   public SignaturesACPRegression(IACPRegression modelimpl, int signatureMinHeight, int signatureMaxHeight) throws IllegalAccessException {
      super();
      // The check comes before modelimpl or the problem is assigned, so a refused caller gets
      // IllegalAccessException and no configured model.
      AccessGuard.checkAccess();
      this.modelimpl = modelimpl;
      this.setProblem(new SignaturesProblem(signatureMinHeight, signatureMaxHeight));
   }

   public SignaturesACPRegression(IACPRegression modelimpl) throws IllegalAccessException {
      super();
      AccessGuard.checkAccess();
      this.modelimpl = modelimpl;
      // The default signature heights run from 1 to 3.
      this.setProblem(new SignaturesProblem(1, 3));
   }

   @Override
   public final void fromChemFile(URI datalink, String inMemoryRef, List<String> activeClass) throws IllegalArgumentException, IllegalAccessException, IOException {
      // Regression data has no class labels, so this always throws, whatever the arguments.
      throw new IllegalAccessException("Class labels cannot be sent in a regression problem");
   }

   public final ACPRegressionResult predict(IAtomContainer compound, double confidenceLevel) throws CDKException, IllegalAccessException {
      // The single level is wrapped in a one-element list, and the first and only result of the
      // list overload is returned.
      List<Double> clev = Arrays.asList(Double.valueOf(confidenceLevel));
      return (ACPRegressionResult)this.predict(compound, clev).get(0);
   }

   public final List<ACPRegressionResult> predict(IAtomContainer compound, List<Double> confidenceLevels) throws CDKException, IllegalAccessException {
      // modelimpl must be an IACPRegression; any other implementation makes the cast below throw
      // ClassCastException.
      ISparseFeature[] dataToPredict = super.moleculeToSparseFeatures(compound);
      return ((IACPRegression)this.modelimpl).predict(dataToPredict, confidenceLevels);
   }

   public final ACPRegressionResult predictDistance(IAtomContainer compound, double confidenceLevel) throws IllegalAccessException, CDKException {
      // This follows the same single-level wrapping as predict, but through the distance variant.
      List<Double> cLev = Arrays.asList(Double.valueOf(confidenceLevel));
      return (ACPRegressionResult)this.predictDistances(compound, cLev).get(0);
   }

   public final List<ACPRegressionResult> predictDistances(IAtomContainer compound, List<Double> confidenceLevel) throws CDKException, IllegalAccessException {
      ISparseFeature[] dataToPredict = super.moleculeToSparseFeatures(compound);
      return ((IACPRegression)this.modelimpl).predictDistances(dataToPredict, confidenceLevel);
   }

   @Override
   public final JSONObject getProperties() throws IllegalAccessException {
      JSONObject p = super.getProperties();
      // The parent's properties are extended so that readers can tell this model is a regression
      // model.
      p.put("isClassification", Boolean.valueOf(false));
      return p;
   }

   public final void join(SignaturesACPRegression other) throws IllegalArgumentException, IllegalAccessException {
      logger.debug("Trying to join in another SignaturesACPRegression model");
      // Problem data is merged first in every case, before any trained models are considered.
      super.join(other.getProbInternal());
      List combinedModelInternals;
      List combinedModelInternals1;
      // This branch is taken when this side has no trained models; the other side decides what is
      // copied.
      if (this.modelimpl == null || !this.modelimpl.isTrained()) {
         if (other.modelimpl != null && other.modelimpl.isTrained()) {
            logger.debug("Copied models from the other model");
            // A copy of the other's ICP implementation is built, then its strategy and model list
            // are taken over.
            this.modelimpl = new ACPRegressionImpl(((AbstractIcpRegressor)other.modelimpl.getICPImplementation()).copy());
            this.modelimpl.setStrategy(other.modelimpl.getStrategy());
            ((IACPRegression)this.modelimpl).setModels(((ACPRegressionImpl)other.getModelImpl()).getModels());
         } else {
            // When neither side is trained, only the implementation settings are copied, and only
            // if this side has none and the other has some.
            if (this.modelimpl != null || other.modelimpl == null) {
               logger.debug("No models copied");
            } else {
               logger.debug("Copied ACP implementation details from other model");
               this.modelimpl = new ACPRegressionImpl(((AbstractIcpRegressor)other.modelimpl.getICPImplementation()).copy());
            }

            // ID, name and version are filled only where missing, and only in this untrained
            // branch.
            if (this.modelID == null) {
               this.modelID = other.modelID;
            }

            if (this.modelName == null) {
               this.modelName = other.modelName;
            }

            if (this.modelVersion == null) {
               this.modelVersion = other.modelVersion;
            }
         }
      } else if (other.modelimpl != null && other.modelimpl.isTrained()) {
         // Both sides are trained, so their ICP implementations must be exactly the same class
         // before the model lists can be combined.
         if (this.modelimpl.getICPImplementation().getClass() != other.modelimpl.getICPImplementation().getClass()) {
            throw new IllegalArgumentException("The trained models are of different types, can only join the precomputed data");
         }

         combinedModelInternals = ((IACPRegression)this.modelimpl).getModels();
         combinedModelInternals1 = ((IACPRegression)other.modelimpl).getModels();
         if (combinedModelInternals != null) {
            // The other's models are appended; for example, 3 existing plus 2 incoming give 5, and
            // the strategy becomes plain ACP.
            combinedModelInternals.addAll(combinedModelInternals1);
            ((IACPRegression)this.modelimpl).setModels(combinedModelInternals);
            this.modelimpl.setStrategy(IACPModel.ACP_STRATEGY.ACP);
         } else {
            ((IACPRegression)this.modelimpl).setModels(combinedModelInternals1);
            // When this side had no list, it takes the other's list and strategy unchanged.
            this.modelimpl.setStrategy(other.modelimpl.getStrategy());
         }
      }

      // Percentiles already set on this side are kept; a missing one is filled from the other
      // model.
      if (this.lowPercentile == null && other.lowPercentile != null) {
         this.lowPercentile = new Double(other.lowPercentile.doubleValue());
      }

      if (this.highPercentile == null && other.highPercentile != null) {
         this.highPercentile = new Double(other.highPercentile.doubleValue());
      }

   }

   @Override
   public final void join(ISaveableModel other) throws IllegalArgumentException, IllegalAccessException {
      if(other instanceof SignaturesACPRegression) {
         this.join((SignaturesACPRegression)other);
      } else if(other instanceof PrecomputedClassificationModel) {
    	  super.join(other);
      } else if(other instanceof PrecomputedModel) {
         // Only the signature problem is merged, so trained models stay as they were until
         // retrained, which the log message below warns about.
         super.join(((PrecomputedModel)other).getSignaturesProblem());
         if(this.modelimpl != null && this.modelimpl.isTrained()) {
            logger.info("Note that this predictor already have trained models, for the newly added precomputed data to have effect you will have to re-train");
         }
      } else {
         super.join(other);
      }

   }
}

/*
 * Creates the built-in nonconformity measures for conformal prediction and defines them as nested
 * classes. The classification measures turn a model's per-label scores into a nonconformity value
 * and compute a p-value for it against calibration scores. The regression measures turn the
 * prediction error, optionally scaled by a sigma from an error model, into a nonconformity value,
 * and calculateInterval scales a nonconformity value back to an absolute error for a given sigma.
 * Each factory call returns a new instance. Each getInfo string is the text NonConformityUtils
 * saves and matches when loading, and the log-normalized measure adds a second beta line.
 */
package com.rennevik.modeling.ml.cp.nonconf;

import com.rennevik.util.Statistics;

import java.util.List;

public class NonconfMeasureFactory {


    /**
     * Returns the regression default non-conf measure
     */
    public static NonconfMeasureRegression getDefaultRegression() {
        return getNormalizedMeasureRegression();
    }

    public static NonconfMeasureRegression getAbsDiffMeasureRegression() {
        return new AbsDiffNonconfMeasureRegression();
    }

    public static NonconfMeasureRegression getNormalizedMeasureRegression() {
        return new NormalizedNonconfMeasureRegression();
    }

    public static NonconfMeasureRegression getLogNormalizedMeasureRegression(double beta) {
        return new LogNormalizedNonconfMeasureRegression(beta);
    }

    public static NonconfMeasureClassification getDefaultClassification() {
        return getCurrentNonconfMeasureClassification();
    }

    public static NonconfMeasureClassification getCurrentNonconfMeasureClassification() {
        return new CurrentNonconfMeasureClassification();
    }

    public static NonconfMeasureClassification getPerClassNonconfMeasureClassification() {
        return new NonconfPerClassMeasureClassification();
    }


    public static class NonconfPerClassMeasureClassification implements NonconfMeasureClassification {

        @Override
        public double calculateNonconfValue(int actualLabel, double[] denseScores) {
            // The nonconformity is the score of the true label itself, with no transformation.
            return denseScores[actualLabel];
        }

        /**
         * actualScores must be sorted ascending, and x counts the scores that are less than or
         * equal to val. The result is interpolated between the neighbouring calibration scores.
         * Example: scores [1,2,3] and val 2.5 give x=2, a=2, b=3, interval 0.5, so p=(2+0.5)/4=0.625.
         */
        @Override
        public double calculatePvalue(List<Double> actualScores, int actualLabel, double[] denseScores) {

            double val = denseScores[actualLabel];

            // x counts the scores up to and including val, stopping at the first larger one
            // because the list is sorted.
            int x = 0;

            for (Double nonConfScore : actualScores) {
                if (val < nonConfScore)
                    break;
                x++;

            }

            // Below every calibration score the p-value is 0, and at or above every score it is 1.
            // An empty list returns 0 here, so the interpolation never reads from an empty list.
            if (x == 0)
                return 0;
            if (x == actualScores.size())
                return 1;

            // At this point a <= val < b, so b - a is positive and the interpolation fraction lies
            // in [0, 1).
            double a = actualScores.get(x - 1);
            double b = actualScores.get(x);
            //So our result is bigger or along a <= actual < b

            double interval = (val - a) / (b - a);

            double pValue = (x + interval) / (double) (actualScores.size() + 1);

            return pValue;
        }

        @Override
        public String getInfo() {
            return "NonconfPerClassMeasureClassification v 0.0.1";
        }
    }


    public static class CurrentNonconfMeasureClassification implements NonconfMeasureClassification {


        @Override
        public double calculateNonconfValue(int actualLabel, double[] denseScores) {
            // Only denseScores[0] is read: label 0 keeps its sign and any other label takes the
            // negated score. Example: a score of 0.8 gives 0.8 for label 0 and -0.8 for label 1.
            if (actualLabel == 0)
                return denseScores[0];
            else
                return -1.0 * denseScores[0];
        }

        @Override
        public double calculatePvalue(List<Double> actualScores, int actualLabel, double[] denseScores) {
            double pval;
            if (actualLabel != 0) {
                // Passes the same value that calculateNonconfValue returns for this label, so it
                // is compared on the same scale as the calibration scores.
                pval = Statistics.computePValue(actualScores, -1.0 * denseScores[0]);
            } else {
                pval = Statistics.computePValue(actualScores, denseScores[0]);
            }
            return pval;
        }

        @Override
        public String getInfo() {
            return "CurrentNonconfMeasureClassification v 0.0.1";
        }


    }


    /**
     * Similar to {@link NormalizedNonconfMeasureRegression}
     * with the difference of an extra beta parameter
     * <p>
     * The nonconformity is calculated as:
     * <p>
     * <code>A = |actual-predicted|</code><br>
     * <code>B = exp(abs(sigma)) + beta </code><br>
     * <code>nonconformity=A/B</code><br><br>
     */
    public static class LogNormalizedNonconfMeasureRegression implements NonconfMeasureRegression {

        private double beta;

        /**
         * The nonconformity is calculated as:
         * <p>
         * <code>A = |actual-predicted|</code><br>
         * <code>B = exp(abs(sigma)) + beta </code><br>
         * <code>nonconformity=A/B</code><br><br>
         *
         * @param beta Beta value used
         */
        public LogNormalizedNonconfMeasureRegression(double beta) {
            // Because exp(|sigma|) is at least 1, a non-negative beta keeps the divisor at 1 or
            // more.
            if (beta < 0)
                throw new IllegalArgumentException("Beta value must be equal to or greater than 0");
            this.beta = beta;
        }


        @Override
        public double calculateNonconfValue(double actualTrueValue, double predictedValue, double sigmaValue) {

            // Example: actual 3, predicted 1, sigma 0 and beta 1 give A = 2 and B = exp(0) + 1 =
            // 2, so the nonconformity is 1.
            double A = Math.abs(actualTrueValue - predictedValue);
            double B = Math.exp(Math.abs(sigmaValue)) + beta;

            double nonconformity = A / B;

            return nonconformity;
        }

        @Override
        public double calculateInterval(double nonconfValue, double sigma) {

            // Inverse of calculateNonconfValue for the same sigma: a nonconformity of 1 with sigma
            // 0 and beta 1 maps back to an error of 2.
            double A = Math.exp(Math.abs(sigma)) + beta;

            return nonconfValue * A;
        }

        @Override
        public boolean requiresErrorModel() {
            return true;
        }

        @Override
        public double errorModelResponseValue(double actualTrueValue, double predictedValue) {
            // The error model is trained on the log of the absolute error, which matches the exp
            // applied to sigma in calculateNonconfValue.
            return Math.log(Math.abs(actualTrueValue - predictedValue));
        }

        @Override
        public String getInfo() {
            // Written as two lines; the loader reads the second one and parses the number after
            // the beta prefix.
            return "LogNormalizedNonconfMeasureRegression v 0.0.1\n" + "beta=" + beta;
        }

        protected static String getBetaPrefix() {
            // Must equal the "beta=" text written by getInfo, since the loader splits the saved
            // line on it.
            return "beta=";
        }

    }

    /**
     * This is the default regression nonconformity measure.
     * <p>
     * The nonconformity is calculated as:
     * <p>
     * <code>A = |actual-predicted|</code><br>
     * <code>B = abs(sigma)</code><br>
     * <code>nonconformity=A/B</code><br><br>
     */
    public static class NormalizedNonconfMeasureRegression implements NonconfMeasureRegression {

        @Override
        public double calculateNonconfValue(double actualTrueValue, double predictedValue, double sigmaValue) {
            // Example: actual 5, predicted 3 and sigma -4 give 2 / 4 = 0.5, because the sign of
            // sigma is ignored.
            return Math.abs(actualTrueValue - predictedValue) / Math.abs(sigmaValue);
        }

        @Override
        public double calculateInterval(double nonconfValue, double sigma) {
            // Inverse of calculateNonconfValue: a nonconformity of 0.5 with sigma 4 gives back an
            // error of 2.
            return nonconfValue * Math.abs(sigma);
        }

        @Override
        public boolean requiresErrorModel() {
            return true;
        }

        @Override
        public double errorModelResponseValue(double actualTrueValue, double predictedValue) {
            //The difference is now the target of the error model!
            return Math.abs(actualTrueValue - predictedValue);
        }

        @Override
        public String getInfo() {
            return "NormalizedNonconfMeasureRegression v 0.0.1";
        }


    }


    /**
     * Absolute difference nonconformity measure for regression
     * <p>
     * The nonconformity is calculated as:
     * <p>
     * <code>A = |actual-predicted|</code><br>
     * <code>B = 1 (one)</code><br>
     * <code>nonconformity=A/B</code><br><br>
     */
    public static class AbsDiffNonconfMeasureRegression implements NonconfMeasureRegression {

        @Override
        public double calculateNonconfValue(double actualTrueValue, double predictedValue, double sigmaValue) {
            // Sigma is ignored, so the nonconformity is the raw absolute error.
            return Math.abs(actualTrueValue - predictedValue);
        }

        @Override
        public double calculateInterval(double nonconfValue, double sigma) {
            // With no scaling, the nonconformity is already the error in the response's units.
            return nonconfValue;
        }

        @Override
        public boolean requiresErrorModel() {
            // errorModelResponseValue throws for this measure, so callers may call it only when
            // this method returns true.
            return false;
        }

        @Override
        public double errorModelResponseValue(double actualTrueValue, double predictedValue) {
            throw new RuntimeException("AbsDiffNonconfMeasure does not require an error model to be trained");
        }

        @Override
        public String getInfo() {
            return "AbsDiffNonconfMeasureRegression v 0.0.1";
        }


    }


}

/*
 * Implements a sparse entry on top of a javatuples Pair of index and value. setValue swaps in a
 * new Pair rather than altering the old one, and ordering is by index alone.
 */
package com.rennevik.modeling;

import org.javatuples.Pair;

public class SparseFeature implements ISparseFeature {

    private Pair<Integer,Double> feature;

    public SparseFeature(Pair<Integer, Double> feature) {
        this.feature = feature;
    }

    public SparseFeature(int index, double value) {
        this.feature = new Pair<Integer, Double>(index, value);
    }

    public int getIndex() {
        return feature.getValue0().intValue();
    }

    public double getValue() {
        return feature.getValue1().doubleValue();
    }

    public void setValue(double value) {
        // Pair is immutable and setAt1 returns a new Pair, so a Pair obtained earlier through
        // getFeature keeps the old value.
        feature = feature.setAt1(value);
    }

    public Pair<Integer, Double> getFeature() {
        return feature;
    }

    public void setFeature(Pair<Integer, Double> feature) {
        this.feature = feature;
    }

    public static SparseFeature fromFeature(ISparseFeature feat) {
        // Returns the same object, not a copy, when the argument is already a SparseFeature.
        if (feat instanceof SparseFeature) {
            return (SparseFeature) feat;
        } else {
            return new SparseFeature(feat.getIndex(), feat.getValue());
        }
    }

    @Override
    public String toString() {
        return "[" + feature.getValue0() + "," + feature.getValue1() + "]";
    }

    public int compareTo(ISparseFeature other) {
        // Orders by index only and ignores the value; for indices 3 and 7 the result is -4.
        return (feature.getValue0().intValue() - other.getIndex());
    }

}

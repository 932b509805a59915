package com.rennevik.modeling.data;

import org.javatuples.Pair;

/**
 * Wraps an immutable index/value Pair; changing the value replaces the pair instead of editing it.
 */
public class SparseFeature implements ISparseFeature {
    
    private Pair<Integer, Double> feature;

    public SparseFeature(Pair<Integer, Double> feature){
        this.feature = feature;
    }

    public SparseFeature(int index, double value){
        this.feature = new Pair<>(index,value);
    }

    /**
     * Gets the index of the feature, in terms of the position of the feature in the list of all features in a dataset 
     *
     * @return the index of the feature
     */
    @Override
    public int getIndex() {
        return feature.getValue0();
    }

    /**
     * Gets the value of the feature.
     *
     * @return the value of the feature
     */
    @Override
    public double getValue() {
        return feature.getValue1();
    }

    /**
     * Sets the value of this feature
     *
     * @param value the new value
     */
    @Override
    public void setValue(double value) {
        // Pair is immutable, setAt1 returns a new pair
        feature = feature.setAt1(value);
    }

    
    public Pair<Integer, Double> getFeature() {
        return feature;
    }

    public void setFeature(Pair<Integer, Double> feature) {
        this.feature = feature;
    }

    public static SparseFeature fromFeature(ISparseFeature feature){
        if(feature instanceof SparseFeature){
            // The same instance is returned, not a copy, so changes through the result also change
            // the argument.
            return (SparseFeature) feature;
        } else {
            return new SparseFeature(feature.getIndex(), feature.getValue());
        }
        
    }

    @Override
    public String toString() {
        return "[" + feature.getValue0() + "," + feature.getValue1() + "]";
    }

    /**
     * Compare based on index only
     */
    @Override 
    public int compareTo(ISparseFeature feature){
        // Ordered by index only, so features with the same index compare as 0 whatever their
        // values. Subtraction can overflow for indexes far apart in sign, such as large positive
        // minus large negative.
        return this.feature.getValue0() - feature.getIndex();
    }

    @Override 
    public boolean equals(Object o){
        if (this == o) return true;

        if (!(o instanceof ISparseFeature)) return false;

        // equals uses both index and value while compareTo uses index only, so the two disagree
        // for equal indexes with different values. hashCode is not overridden.
        if (!this.feature.getValue0().equals(((ISparseFeature) o).getIndex())) return false;

        if (!this.feature.getValue1().equals(((ISparseFeature) o).getValue())) return false;

        return true;
    }
}

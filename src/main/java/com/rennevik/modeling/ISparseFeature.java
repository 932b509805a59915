/*
 * Contract for one index and value entry of a sparse vector, comparable with other entries.
 */
package com.rennevik.modeling;

public interface ISparseFeature extends Comparable<ISparseFeature> {
    
    public int getIndex();

    public double getValue();

    public void setValue(double value);
    
    public String toString();


}

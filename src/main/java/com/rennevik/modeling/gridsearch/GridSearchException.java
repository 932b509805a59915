package com.rennevik.modeling.gridsearch;

/**
 * Thrown when a grid search finds no valid parameter combination.
 */
public class GridSearchException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is carried; no cause can be attached through this constructor.
	 */
	public GridSearchException(String message) {
		super(message);
	}
}

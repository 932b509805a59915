/*
 * Gives callers an IICPImpl through a single getter that declares no checked exceptions.
 */
package com.rennevik.modeling.ccp.api;

import com.rennevik.modeling.icp.api.IICPImpl;

public interface ICCPClassificationImpl {

	public abstract IICPImpl getICPImplementation();
}

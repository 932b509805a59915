package com.rennevik.modeling.acp.api;

import com.rennevik.modeling.icp.api.IICPImpl;

/**
 * Gives access to the IICPImpl object behind an ACP regression implementation.
 */
public interface IACPRegressionImpl {
    public IICPImpl getICPImplementation();
}

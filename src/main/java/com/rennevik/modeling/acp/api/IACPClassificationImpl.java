package com.rennevik.modeling.acp.api;

import com.rennevik.modeling.icp.api.IICPImpl;

/**
 * Gives access to the IICPImpl object behind an ACP classification implementation.
 */
public interface IACPClassificationImpl {
    public IICPImpl getICPImplementation();
}

/*
 * Stand-in for Google Tag Manager's ContainerHolder (see TagManager): it holds the default container; with no
 * tag manager service, no newer container ever becomes available.
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class ContainerHolder implements Result {
    private final Container mContainer;
    private final Status mStatus;
    private ContainerAvailableListener mListener;

    ContainerHolder(Container container, Status status) {
        mContainer = container;
        mStatus = status;
    }

    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }

    public Container getContainer() {
        return mContainer;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public void setContainerAvailableListener(ContainerAvailableListener listener) {
        mListener = listener;
    }
}

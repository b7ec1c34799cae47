package com.intel.security.vsm.sdk.internal;

import com.intel.security.vsm.UpdateState;

/**
 * Implementation of UpdateState.
 */
public class UpdateStateImpl implements UpdateState {

    /**
     * Status.
     */
    private int status = 0;

    /**
     * Progress.
     */
    private float progress = 0.0f;

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public float getProgress() {
        return progress;
    }

    /**
     * Sets status.
     *
     * @param status Integer value.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Sets progress.
     *
     * @param progress Float value.
     */
    public void setProgress(float progress) {
        // No range check is made. UpdateTaskImpl stores downloaded divided by total here, so 512
        // of 2048 is stored as 0.25, not as 25.
        this.progress = progress;
    }

}

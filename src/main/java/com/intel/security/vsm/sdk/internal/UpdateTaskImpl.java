/*
 * Runs one update through the shared UpdateManager and mirrors it into an UpdateStateImpl and an
 * optional UpdateObserver. start registers an anonymous UpdateListener and then asks the manager
 * to update, using two values read from the scan's ConfigProperties. The manager drives the
 * listener: it moves the state from connecting through downloading and installing to a final
 * outcome, polls the cancel flag through requestsCancel, and on finish writes the engine version
 * strings back into the scan's properties. Last, the listener unregisters itself.
 */
package com.intel.security.vsm.sdk.internal;

import android.util.Log;

import com.intel.security.vsm.UpdateObserver;
import com.intel.security.vsm.UpdateState;
import com.intel.security.vsm.UpdateTask;
import com.intel.security.vsm.VirusScan;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.UpdateProfile;

/**
 * Implementation of UpdateTask.
 */
public class UpdateTaskImpl implements UpdateTask {

    /**
     * Update state.
     */
    private UpdateStateImpl state = null;

    /**
     * Update observer.
     */
    private UpdateObserver observer = null;

    /**
     * DAT update callback.
     */
    private UpdateManager.UpdateListener callback = null;

    /**
     * Cancel flag.
     */
    private boolean cancelled = false;

    /**
     * May be null. Then start registers the listener but triggers no update, and onUpdateFinished
     * skips the version refresh.
     */
    private VirusScan scan = null;

    /**
     * Constructor.
     *
     * @param scan VirusScan object.
     * @param observer UpdateObserver object.
     */
    public UpdateTaskImpl(VirusScan scan, UpdateObserver observer) {
        // The state exists from construction, so getState never returns null; it starts at status
        // 0 and progress 0.
        state = new UpdateStateImpl();
        this.observer = observer;
        this.scan = scan;
    }

    /**
     * Start to update.
     */
    public void start() {
        // Each start builds a new listener and registers it below. The listener removes itself in
        // onUpdateFinished, so calling start twice leaves two listeners until both complete.
        callback = new UpdateManager.UpdateListener() {
            // Error code for a failure. It is -1 unless a profile reports a failure in the
            // database download, which makes it -2.
            int result = UpdateObserver.RESULT_UPDATE_FAILED_IN_CONNECTED;

            // The observer hears onStarted before the state switches to connecting.
            @Override
            public void onUpdateStarted() {
                if (null != observer) {
                    observer.onStarted();
                }
                state.setStatus(UpdateState.STATUS_CONNECTING);
            }

            @Override
            public void onUpdateProgress(int downloaded, int total, int done) {
                // Every progress event first forces the downloading status. The ratio is stored
                // only for a non-zero total, so 512 of 2048 gives 0.25, while a total of 0 keeps
                // the previous progress.
                state.setStatus(UpdateState.STATUS_DOWNLOADING);
                if (0 != total) {
                    state.setProgress(((float)downloaded) / (float)total);
                }
                // Installing is set only when done is 1 and everything is downloaded. For example,
                // 2048 of 2048 with done 1 qualifies; 2000 of 2048 with done 1 stays downloading.
                if (1 == done && downloaded == total) {
                    state.setStatus(UpdateState.STATUS_INSTALLING);
                    if (Logger2.isLoggable("UpdateTaskImpl", Log.DEBUG)) {
                        Logger2.debug("UpdateTaskImpl",
                                "Set Update state to : " + state.getStatus());
                    }
                }
            }

            @Override
            public boolean requestsCancel() {
                // While the flag is set, every poll rewrites the status to canceling, and the flag
                // is handed back to the manager.
                if (cancelled) {
                    state.setStatus(UpdateState.STATUS_CANCELING);
                }
                return cancelled;
            }

            @Override
            public void onUpdateFinished(boolean succeeded, boolean cancelRequested, boolean engineUpdated) {
                // The versions are refreshed after every outcome, including failure and cancel, so
                // the properties follow whatever engine is now loaded.
                if (scan != null) {
                    scan.getProperties().setString(
                            VirusScanImpl.PROPERTY_KEY_MCS_VERSION,
                            ScanEngine.getInstance().getMcsVersion());
                    scan.getProperties().setString(
                            VirusScanImpl.PROPERTY_KEY_DAT_VERSION,
                            ScanEngine.getInstance().getXlmSdbVersion());
                }

                // The observer gets 1 on cancel, 0 on success or when the engine version changed,
                // and the result on a failure.
                if (null != observer) {
                    if (cancelRequested) {
                        observer.onCompleted(UpdateObserver.RESULT_CANCELED);
                    } else if (succeeded || engineUpdated) {
                        observer.onCompleted(UpdateObserver.RESULT_SUCCEEDED);
                    } else {
                        // On failure the state becomes failed before the observer is called, so an
                        // observer reading getState sees it. On cancel and success the final
                        // status is only set after the callback.
                        state.setStatus(UpdateState.STATUS_FAILED);
                        observer.onCompleted(result);
                    }
                }
                if (cancelRequested) {
                    state.setStatus(UpdateState.STATUS_CANCELED);
                } else if (succeeded || engineUpdated) {
                    state.setStatus(UpdateState.STATUS_SUCCEEDED);
                } else {
                    state.setStatus(UpdateState.STATUS_FAILED);
                }
                // Clearing the flag lets this task be started again without an immediate cancel.
                cancelled = false;
                // this is the anonymous listener, so only the listener this start registered is
                // removed.
                UpdateManager.getInstance().removeListener(this);
            }

            @Override
            public void onProfile(UpdateProfile profile) {
                // A null profile leaves result unchanged.
                if (profile == null) {
                    return;
                }
                // Only an SDB profile that did not complete can change result. A later failing
                // profile overwrites an earlier one, and other failure statuses leave result as it
                // was.
                if (profile.getEntityType() == MCSEngineBase.MCS_UPDATE_ENTITY_SDB
                        && profile.getUpdateStatus() != MCSEngineBase.MCS_UPDATE_COMPLETED) {
                    switch (profile.getUpdateStatus()) {
                        case MCSEngineBase.MCS_UPDATE_FAILED_IN_APPLY:
                        case MCSEngineBase.MCS_UPDATE_FAILED_IN_DATDL:
                            result = UpdateObserver.RESULT_UPDATE_FAILED_IN_DATDL;
                            break;
                        case MCSEngineBase.MCS_UPDATE_FAILED_IN_PARSE:
                        case MCSEngineBase.MCS_UPDATE_FAILED_IN_CATALOGDL:
                            result = UpdateObserver.RESULT_UPDATE_FAILED_IN_CONNECTED;
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // The listener is registered before update is called, so it is in place for the manager's
        // first callback.
        UpdateManager.getInstance().addListener(callback);
        if (scan != null) {
            UpdateManager.getInstance().update(
                    ((ConfigProperties) scan.getProperties()).getPropertyValue(
                            "com.intel.security.vsm.sd.ur"),
                    ((ConfigProperties) scan.getProperties()).getPropertyValue(
                            "com.intel.security.vsm.mc.ur"));
        }
    }

    @Override
    public UpdateState getState() {
        return state;
    }

    @Override
    public void cancel() {
        // Takes effect only at the next requestsCancel poll, not immediately.
        cancelled = true;
    }

}

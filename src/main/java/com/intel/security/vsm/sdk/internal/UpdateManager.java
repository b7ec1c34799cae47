/*
 * Runs engine updates from SDB and MCS URLs on the shared scan engine and relays the engine's
 * callbacks to registered listeners. update fills a config-atom array with the URLs and a profile
 * forwarder, then startUpdate submits a command whose hooks record the prior version, run
 * scanUpdate with the atoms and the engine callback, and report the result. The updating flag is
 * set on submit and cleared in onFinished, so update calls made in between do nothing. A cancel
 * request from any listener is latched in cancelled until the next start.
 */
package com.intel.security.vsm.sdk.internal;

import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.MCSVersion;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.engine.android.MCSEngine;

import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateManager {

    private final ScanEngine engine;
    /**
     * Set by startUpdate and cleared by onFinished; while it is true, update returns without doing
     * anything.
     */
    private final AtomicBoolean updating = new AtomicBoolean(false);
    /**
     * Latched once a listener asks to cancel, so the engine keeps getting -1 without the listeners
     * being polled again; cleared at each new start.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final Registry<UpdateListener> listeners = new SortedList<UpdateListener>();
    /**
     * Built by update and read later by the command's execute and getDescription; it is only
     * replaced while no update is running.
     */
    private ConfigAtom[] configAtoms;
    /**
     * Last sub-task counts reported by the engine; both are reset to zero in onFinished.
     */
    private int progressDone = 0;
    private int progressTotal = 0;
    private static UpdateManager instance = null;

    /**
     * Client defined UpdateListener
     */
    public interface UpdateListener {
        void onUpdateStarted();
        void onUpdateProgress(int done, int total, int flags);
        boolean requestsCancel();
        void onUpdateFinished(boolean success, boolean canceled, boolean engineUpdated);
        void onProfile(UpdateProfile profile);
    }

    /**
     * Forwarder of UpdateProfileCallback
     */
    public class UpdateProfileForwarder implements MCSEngineBase.UpdateProfileCB {

        @Override
        public void reportUpdateProfile(UpdateProfile updateProfile) {
            // Null profiles from the engine are dropped rather than passed to listeners.
            if (updateProfile == null) {
                return;
            }
            for (UpdateListener listener : listeners.getAll()) {
                listener.onProfile(updateProfile);
            }
        }

    }

    /**
     * Forwarder for UpdateCallback
     */
    private final MCSEngineBase.UpdateCB updateCallback = new MCSEngineBase.UpdateCB() {

        @Override
        public int reportCancel() {
            // Returns -1 to stop the engine, or 0 to let it continue.
            return checkCancel();
        }

        @Override
        public int reportStatus(int doneSubTask, int totalSubTask, int currentPercent) {
            onProgress(doneSubTask, totalSubTask, currentPercent);
            // Always answers 0, whatever the listeners do.
            return 0;
        }

    };

    private UpdateManager() {
        this.engine = ScanEngine.getInstance();
    }

    /**
     * update sdb and mcs from specified URLs.
     *
     * @param sdbUrl SDB updating URL
     * @param mcsUrl MCS updating URL
     */
    public synchronized void update(String sdbUrl, String mcsUrl) {
        if (Logger2.isLoggable("McsEngineUpdate", Log.DEBUG)) {
            Logger2.debug("McsEngineUpdate", String.format("updateFromURL sdbUrl %s mcsUrl %s", sdbUrl, mcsUrl));
        }

        if (updating.get()) {
            // already inside of an update
            return;
        }

        // With both URLs the array is [SDB URL, MCS URL, profile callback], and with only sdbUrl
        // it is [SDB URL, profile callback]. The MCS branch runs second and writes slot 1, so the
        // MCS URL replaces the callback there. With only mcsUrl, slot 0 stays null.
        if (null == mcsUrl) {
            configAtoms = new ConfigAtom[2];
        } else {
            configAtoms = new ConfigAtom[3];
        }

        // prepare update: SDB URL, MCS URL, update profile callback
        if (null != sdbUrl) {
            configAtoms[0] = new ConfigAtom(MCSEngineBase.SDBUPDATEURL, sdbUrl);
            configAtoms[1] = new ConfigAtom(MCSEngineBase.UPDATEPROFILECB, new UpdateProfileForwarder());
        }
        if (null != mcsUrl) {
            configAtoms[1] = new ConfigAtom(MCSEngineBase.MCSUPDATEURL, mcsUrl);
            configAtoms[2] = new ConfigAtom(MCSEngineBase.UPDATEPROFILECB, new UpdateProfileForwarder());
        }

        startUpdate();
    }

    /**
     * @return the current version of the engine
     */
    public String getVersion() {
        return engine.getVersionString();
    }

    private void startUpdate() {
        // Set before submitting, so a second update call made before this command finishes is
        // ignored. cancelled is cleared so that an earlier cancel does not stop this run.
        updating.set(true);
        cancelled.set(false);

        final ScanEngine.ScanCommand command = new ScanEngine.ScanCommand() {
            boolean engineUpdated = false;
            String previousVersion = null;

            @Override
            public void prepare() {
                // Captured here to compare with the version read after scanUpdate in execute.
                previousVersion = UpdateManager.this.getVersion();
                notifyStarted();
            }

            // read "mcsver.xlmver.sdbver"
            private String readVersion(MCSEngine engine) {
                // Builds a string such as "3.1.7" from the MCS, XLM and SDB parts; any exception
                // is logged and yields null.
                String verStr = null;
                try {
                    MCSVersion ver = engine.getVersion();
                    verStr = new StringBuilder(ver.getMCSVer()).append(".").append(ver.getXLMVer())
                            .append(".").append(ver.getSDBVer()).toString();
                } catch (Exception e) {
                    Logger2.info("McsEngineUpdate", e.getMessage(), e);
                }
                return verStr;
            }

            @Override
            public void execute(MCSEngine engine) throws EngineException {
                engine.scanUpdate(configAtoms, updateCallback);
                final String version = readVersion(engine);
                // TextUtils.equals treats two nulls as equal, so a failed read counts as an update
                // only when the previous version was non-null.
                if (!TextUtils.equals(previousVersion, version)) {
                    engineUpdated = true;
                }
            }

            @Override
            public void onComplete(boolean succeeded) {
                Logger2.debug("McsEngineUpdate", "onFinished succeeded is " + succeeded);
                UpdateManager.this.onFinished(succeeded, engineUpdated);
            }

            @Override
            public boolean requiresRefresh() {
                Logger2.debug("McsEngineUpdate", "engineUpdated " + engineUpdated);
                return engineUpdated;
            }

            @Override
            public String getDescription() {
                // Slot 0 holds the SDB URL, or null when update got no sdbUrl.
                return "Update from " + (null != configAtoms[0] ? configAtoms[0].getValue() : null);
            }
        };

        engine.submitCommand(command);
        Logger2.warn("McsEngineUpdate", "update request submitted");
    }

    public void addListener(UpdateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UpdateListener listener) {
        listeners.remove(listener);
    }

    private void notifyStarted() {
        for (UpdateListener listener : listeners.getAll()) {
            listener.onUpdateStarted();
        }
    }

    private void onProgress(int doneSubTask, int totalSubTask, int currentPercent) {
        progressDone = doneSubTask;
        progressTotal = totalSubTask;

        for (UpdateListener listener : listeners.getAll()) {
            listener.onUpdateProgress(doneSubTask, totalSubTask, currentPercent);
        }
    }

    private int checkCancel() {
        if (cancelled.get()) {
            return -1;
        }
        // The first listener that asks to cancel wins, and the listeners after it are not polled.
        for (UpdateListener listener : listeners.getAll()) {
            if (listener.requestsCancel()) {
                cancelled.set(true);
                return -1;
            }
        }

        return 0;
    }

    private void onFinished(boolean succeeded, boolean engineUpdated) {
        // Read before updating is cleared, because once it is cleared a new start may reset
        // cancelled before the listeners see this run's state.
        boolean canceled = cancelled.get();
        progressDone = 0;
        progressTotal = 0;
        // Clearing this lets the next update call start a new run.
        updating.set(false);
        for (UpdateListener listener : listeners.getAll()) {
            listener.onUpdateFinished(succeeded, canceled, engineUpdated);
        }
    }

    /**
     * Lazy singleton; the first call also fetches the ScanEngine instance through the constructor.
     */
    public static synchronized UpdateManager getInstance() {
        if (null == instance) {
            instance = new UpdateManager();
        }
        return instance;
    }
}

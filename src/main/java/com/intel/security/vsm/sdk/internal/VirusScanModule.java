/*
 * Wraps the virus scan engine as a Module. The constructor loads the license into a new engine and
 * throws IllegalArgumentException when it is rejected. getChildren hands out the engine plus an
 * optional listener that passes initialization on to the caller's callback.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;

import com.intel.security.SecurityContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Virus Scan Module.
 */
public class VirusScanModule implements Module {

    private VirusScanImpl engine = null;
    private Context context;
    private SecurityContext.InitializationCallback callback;

    /**
     * Create and initialize Virus Scan Module.
     */
    public VirusScanModule(Context context, InputStream is, SecurityContext.InitializationCallback callback) throws IllegalArgumentException {
        this.context = context.getApplicationContext();
        this.callback = callback;

        engine = new VirusScanImpl(this.context);
        if (!LicenseLoader.loadLicense(this.context, engine, is)) {
            engine = null;
            throw new IllegalArgumentException("Illegal license");
        }
        // Runs only after the license properties are in place.
        engine.initProperties();
    }

    @Override
    public Collection<Object> getChildren() {
        Collection<Object> children = new ArrayList<Object>(2);
        // Add VirusScan
        children.add(engine);

        // Create an InitListener to notify caller.
        if (null != callback) {
            children.add(new Framework.InitListener() {
                @Override
                public void onInitialized() {
                    callback.onInitialized();
                    // Clears the engine field after notifying, so a later getChildren call adds
                    // null in its place.
                    engine = null;
                }
            });
        }
        return children;
    }

    /**
     * Resolve alias.
     *
     * @param key alias
     * @return proper definition.
     */
    @Override
    public String resolveAlias(String key) {
        // Ignores the key and always returns the same alias.
        return "vsm.virus.scan";
    }
}

// EOF

/*
 * Forwards attribute lookups to the "isec.attributes" framework service. When no such service is
 * registered, every lookup gets an object that answers each key with the caller's default.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.util.Log;

public final class AttributesManagerDelegate implements ResultLookup {

  private final ResultLookup attributes;

  public AttributesManagerDelegate(Context context) {
    // Resolved once per delegate; a service registered after construction is not picked up.
    attributes = (ResultLookup) Framework.getInstance(context).findService("isec.attributes");
    if (null == attributes) {
      Logger2.info("AttributesManagerDelegate", "Implementation not found.");
    }
  }

  @Override
  public BooleanLookup lookup(String uri) {

    if (null != attributes) {
      return attributes.lookup(uri);
    }

    if (Logger2.isLoggable("AttributesManagerDelegate", Log.WARN)) {
      Logger2.info("AttributesManagerDelegate", "Retuning dummy attributes(" + uri + ")");
    }

    // A fresh dummy is returned on each call, so callers get usable answers even without an
    // implementation.
    return new DummyAttributes();
  }

  static class DummyAttributes implements BooleanLookup {

    private DummyAttributes() {
      super();
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
      // Ignores the key, so getBoolean("x", true) returns true.
      return defaultValue;
    }
  }
}

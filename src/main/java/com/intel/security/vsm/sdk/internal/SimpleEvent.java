/*
 * Immutable event descriptor with convenience calls into Events: record starts an event, and end
 * closes the open event stored under getKey.
 */
package com.intel.security.vsm.sdk.internal;

public class SimpleEvent implements Events.EventDescriptor {
    private final String type;
    private final String component;
    private final String tag;
    private final String key;


    public SimpleEvent(final String type, final String component, final String tag, final String key) {
        this.type = type;
        this.component = component;
        this.tag = tag;
        this.key = key;
    }

    public void record() {
        Events.recordEvent(this);
    }
    
    /**
     * end goes through getKey rather than the field, so a subclass that overrides getKey, as
     * ThreadedEvent does, changes which open event is closed.
     */
    public void end() {
        Events.endEvent(this.getKey());
    }
        
    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getComponent() {
        return component;
    }

    @Override
    public String getTag() {
        return tag;
    }
    
    @Override
    public  String getKey() {
        return key;
    }
}

/*
 * Mutable holder; label and extra start empty, value null, count zero.
 */
package com.intel.security.vsm.sdk.internal;

public
class Descriptor {
    public String label = "";
    public String value;
    public String extra = "";
    public int count = 0;
}

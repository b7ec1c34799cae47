/*
 * Serializable pair of a URL and its integer rating.
 */
package com.intel.security.vsm.sdk.internal;

import java.io.Serializable;

public class RiskyUrl implements Serializable {
    public String url;
    public int rating;
}

package com.intel.security.vsm.content;

/**
 * Represents text messages (SMS) as content type to be passed into {@link VirusScan} instance via
 * {@link VirusScan#scan(ScanSource, ScanObserver)}
 *
 */
public class ScanTextMessages implements ScanMessageBase {

}

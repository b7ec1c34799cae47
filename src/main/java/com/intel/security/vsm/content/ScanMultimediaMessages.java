package com.intel.security.vsm.content;

/**
 * Represents multimedia messages (MMS) as content type to be passed into {@link VirusScan} instance via
 * {@link VirusScan#scan(ScanSource, ScanObserver)}
 *
 */
public class ScanMultimediaMessages implements ScanMessageBase {

}

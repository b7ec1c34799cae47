package com.intel.security.vsm.content;

/**
 * Represents Inbox multimedia messages as content type to be passed into {@link VirusScan} instance via
 * {@link VirusScan#scan(ScanSource, ScanObserver)}
 *
 */
public class ScanInboxMultimediaMessages implements ScanMessageBase
{

}

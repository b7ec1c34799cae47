package com.intel.security.vsm.content;

/**
 * Represents Inbox text messages as content type to be passed into {@link VirusScan} instance via
 * {@link VirusScan#scan(ScanSource, ScanObserver)}
 *
 */
public class ScanInboxTextMessages implements ScanMessageBase
{

}

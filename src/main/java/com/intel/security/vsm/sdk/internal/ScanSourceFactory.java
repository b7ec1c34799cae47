/*
 * Turns a scan object's type string and identifier into the matching ScanSource, and judges from
 * cloud-scanner attributes whether a scan object counts as successful.
 */
package com.intel.security.vsm.sdk.internal;

import com.intel.security.vsm.content.ScanApplication;
import com.intel.security.vsm.content.ScanMultimediaMessage;
import com.intel.security.vsm.content.ScanPath;
import com.intel.security.vsm.content.ScanSource;
import com.intel.security.vsm.content.ScanTextMessage;

public class ScanSourceFactory {
    static ScanSource createScanSource(ScanObject scanObject) {
        return (scanObject == null) ? null :
                createScanSource(scanObject.getScanType(), scanObject.getIdentifier());
    }

    /**
     * Types other than application, file, mms and sms, including data, yield null.
     */
    static ScanSource createScanSource(String sourceType, String value) {
        ScanSource source = null;
        if (SourceType.APP.getValue().equals(sourceType)) {
            source = new ScanApplication(value);
        } else if (SourceType.FILE.getValue().equals(sourceType)) {
            source = new ScanPath(value);
        } else if (SourceType.MMS.getValue().equals(sourceType)) {
            try {
                // The message id is the text before the first colon, so "42:x" gives 42. With no
                // colon, indexOf is -1, substring throws, and the catch leaves source null.
                int length = value.indexOf(":");
                int objectId = Integer.parseInt(value.substring(0, length));
                source = new ScanMultimediaMessage(objectId);
            } catch (StringIndexOutOfBoundsException e) {
            }
        } else if (SourceType.SMS.getValue().equals(sourceType)) {
            try {
                int length = value.indexOf(":");
                int objectId = Integer.parseInt(value.substring(0, length));
                source = new ScanTextMessage(objectId);
            } catch (StringIndexOutOfBoundsException e) {
            }
        }
        return source;
    }

    /**
     * Anything that is not a ScanObject counts as successful. A ScanObject fails only when the
     * unknown flag is true or the error code is non-zero, and missing attributes count as success.
     */
    public static boolean isSuccessful(Object scanObject) {
        if (scanObject instanceof ScanObject) {
            Boolean isUnknown = (Boolean) ((ScanObject) scanObject)
                    .getAttribute("CloudAppScanner.Unknown");
            Integer error = (Integer) ((ScanObject) scanObject)
                    .getAttribute(" CloudAppScanner.Error");
            if (isUnknown != null && isUnknown) {
                return false;
            }
            if (error != null && error.intValue() != 0) {
                return false;
            }
        }
        return true;
    }
}

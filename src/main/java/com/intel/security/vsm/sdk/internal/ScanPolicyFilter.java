/*
 * Decides which scanners run on an object, based on a ScanStrategy, and how two detections for the
 * same item combine. Without a strategy both decisions fall back to the superclass. isExcluded
 * first turns the scan object into a ScanSource so the strategy can pick a technology. evaluate
 * then runs every provider that is not excluded and counts tracked and untracked ones.
 */
package com.intel.security.vsm.sdk.internal;

import android.util.Log;

import com.intel.security.vsm.ScanStrategy;
import com.intel.security.vsm.content.ScanApplication;
import com.intel.security.vsm.content.ScanMultimediaMessage;
import com.intel.security.vsm.content.ScanPath;
import com.intel.security.vsm.content.ScanSource;
import com.intel.security.vsm.content.ScanTextMessage;

import java.util.List;

public class ScanPolicyFilter extends DefaultScanStrategy {
  private ScanStrategy strategy;

  public ScanPolicyFilter(ScanStrategy strategy) {
    this.strategy = strategy;
  }

  @Override
  public ScanPolicy.ScanCounts evaluate(List<Scanner> providers, ScanObject object) {
    if (strategy == null) {
      return super.evaluate(providers, object);
    }

    ScanPolicy.ScanCounts counts = new ScanPolicy.ScanCounts();
    if (null == providers || null == object)
      return counts;

    for (Scanner provider : providers) {
      if (isExcluded(provider, strategy, object)) {
        continue;
      } else {
        if (provider.isTracked()) {
          counts.found++;
        } else {
          counts.skipped++;
        }
        provider.scan(object);
      }
    }

    return counts;
  }
  
  @Override
  public Detection merge(Detection result1, Detection result2) {

    if (result1 != null && result2 == null) {
      if (result1.getCount() >= result1.getItem().getScore()) {
        return result1;
      } else if (ScanSourceFactory.isSuccessful(result1.getItem())) {
        return null;
      } else {
        return result1;
      }
    } else if (result1 == null && result2 != null) {
      if (result2.getCount() >= result2.getItem().getScore()) {
        return result2;
      } else if (ScanSourceFactory.isSuccessful(result2.getItem())) {
        return null;
      } else {
        return result2;
      }
    } else if (result1 == null && result2 == null) {
      return null;
    }

    // Reference comparison: equal but distinct item objects also give null.
    if (result1.getItem() != result2.getItem()) {
      return null;
    }

    if (result2.getCount() > result1.getCount()) {
      return result2;
    }

    return result1;
  }

  static boolean isExcluded(Scanner provider, ScanStrategy strategy,
      ScanObject object) {
    ScanSource source = null;
    boolean excluded = false;

    if (object.getScanType().equals(SourceType.FILE.getValue())) {
      source = new ScanPath(object.getIdentifier());
    } else if (object.getScanType().equals(SourceType.APP.getValue())) {
      if (object instanceof AppUriContent) {
        source = new ScanPath(object.getIdentifier());
      } else {
        source = new ScanApplication(object.getIdentifier());
      }
    } else if (object.getScanType().equals(SourceType.SMS.getValue())) {
      // The cast assumes every SMS-typed object is an SmsMessage; another class with that type
      // would throw ClassCastException.
      source = new ScanTextMessage(((SmsMessage) object).getMessageId());
    } else if (object.getScanType().equals(SourceType.MMS.getValue())) {
      source = new ScanMultimediaMessage(((MmsMessage) object).getMessageId());
    }

    if (strategy == null) {
      excluded = provider == null;
    } else {
      // getTechnology may be called up to four times per decision, so the strategy should return
      // the same value for the same source.
      if (ScanStrategy.TECHNOLOGY_ALL == strategy.getTechnology(source)) {
        if (provider instanceof CloudAppScanner) {
          excluded = !object.getScanType().equals(SourceType.APP.getValue());
        } else {
          excluded = provider == null;
        }
      } else if (ScanStrategy.TECHNOLOGY_NONE == strategy.getTechnology(source)) {
        excluded = true;
      } else if (ScanStrategy.TECHNOLOGY_CLOUD == strategy.getTechnology(source)) {
        excluded = !((provider instanceof CloudAppScanner) && object.getScanType().equals(SourceType.APP.getValue()));
      } else if (ScanStrategy.TECHNOLOGY_SIGNATURES == strategy.getTechnology(source)) {
        excluded = !(provider instanceof McsScanner);
      }
    }

    if (Logger2.isLoggable("IsecScanPolicy", Log.DEBUG)) {
      Logger2.debug("IsecScanPolicy", "Content : " + object.getIdentifier());
      Logger2.debug("IsecScanPolicy", "Apply " + provider + "? " + !excluded);
    }

    return excluded;
  }
}

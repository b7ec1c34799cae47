/*
 * Exposes the live state of one device scan. It listens to a DeviceScanner, and while that scanner
 * is attached, every progress query reads fresh statistics from it. When the scan finishes, the
 * final statistics are kept and the scanner reference is dropped, so later queries read the cached
 * snapshot. Status is held in an atomic integer and moves through scanning to a final succeeded,
 * canceled or failed value.
 */
package com.intel.security.vsm.sdk.internal;

import com.intel.security.vsm.ScanState;
import com.intel.security.vsm.content.ScanApplication;
import com.intel.security.vsm.content.ScanSource;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ScanStateTracker implements ScanState {
	
	private AtomicInteger status = new AtomicInteger(0);
	
	/**
	 * Volatile because listener callbacks clear it while query threads read it.
	 */
	private volatile DeviceScanner source;
	/**
	 * Only set in onFinished; it stays null while the scan runs.
	 */
	private ScanSnapshot cachedState;
	
	ScanStateTracker(DeviceScanner scanner) {
		source = scanner;
		source.addListener(new DeviceScanner.ScanListener() {

			@Override
			public void onStarted() {
				setStatus(STATUS_SCANNING);
			}

			@Override
			public void onFinished(DeviceScanner.ScanOutcome result, List<Detection> items) {
				// Any outcome other than FINISHED or ABORTED maps to failed.
				int value = STATUS_FAILED;
				switch (result) {
				case FINISHED: value = STATUS_SUCCEEDED; break;
				case ABORTED: value = STATUS_CANCELED; break;
				}
				setStatus(value);
        // Caching comes before detach, so a reader that sees the scanner gone finds the final
        // snapshot instead of null.
        cacheState(scanner.getStatistics());
				detach();
			}

			@Override
			public void onThreat(Detection info) {
			  // Per-item callbacks only promote the status out of preparing. A status already set
			  // to canceling or finished is not overwritten.
			  if (status.get() == STATUS_PREPARING) {
			    setStatus(STATUS_SCANNING);
	      }
			}

			@Override
			public void onClean(ScanObject object, int cost) {
        if (status.get() == STATUS_PREPARING) {
          setStatus(STATUS_SCANNING);
        }
			}

      @Override
      public void onScanned(Scanner provider, ScanObject scanned) {
        if (status.get() == STATUS_PREPARING) {
          setStatus(STATUS_SCANNING);
        }
      }
		});
	}
	
	/**
	 * Package-visible so ScanTaskImpl can mark a cancel request before the scanner reports the
	 * abort.
	 */
	void setStatus(int value) {
		status.set(value);
	}
	
	private void detach() {
		source = null;
	}
	
	private void cacheState(ScanSnapshot state) {
		cachedState = state;
	}
	
	private ScanSnapshot currentState() {
		// local copy: the source may be detached concurrently
		DeviceScanner scanner = source;
		if (scanner != null) {
			return scanner.getStatistics();
		} else {
			return cachedState;
		}
	}

	@Override
	public int getStatus() {
		return status.get();
	}
	
	@Override
	public float getProgress() {
	  // NaN reads as 0 and values above 1 are clamped, so a snapshot reporting 1.3 gives 1.0.
	  // Before any snapshot exists the result is 0.
	  ScanSnapshot state = currentState();
	  float value = 0.0f;
	  
	  if (state != null) {
	    value = (Float.isNaN(state.progress) ? 0.0f : state.progress);
	    if (value > 1.0f) {
        value = 1.0f;
      }
	  }
		
		return value;
	}
	
	@Override
	public long getElapsedTime() {
		ScanSnapshot state = currentState();
	  long value = 0L;
	  
    if (state != null) {
      // Long.MAX_VALUE is treated as unknown and reported as 0.
      value = state.elapsedTime == Long.MAX_VALUE ? 0L : state.elapsedTime;
    }

	  return value;
	}
	
	@Override
	public long getItemsScanned() {
		ScanSnapshot state = currentState();
	  long value = 0L;
	  
    if (state != null) {
      value = state.itemsScanned;
    }

	  return value;
	}
	
  @Override
  public long getSubItemsScanned() {
    ScanSnapshot state = currentState();
    long value = 0L;
    
    if (state != null) {
      value = state.subItemsScanned;
    }

    return value;
  }
	
	@Override
	public ScanSource getScanningItem() {
	  ScanSnapshot state = currentState();
    
    if (state != null) {
      final String type = state.scanType;
      final String item = state.itemPath;
      final String entry = state.entryPath;
      
      if (SourceType.APP.getValue().equals(type)) {
        return new ScanApplication(state.packageName);
      } else if (entry != null) {
        return new ScanFileEntry(item, entry);
      }
  
      return ScanSourceFactory.createScanSource(type, item);
    }
    
    return null;
	}
}

/*
 * Handle for a running device scan that exposes its tracked state and a cancel request. Cancel
 * marks the state as canceling and asks the scanner to abort. The tracker later records canceled
 * once the scanner reports the abort.
 */
package com.intel.security.vsm.sdk.internal;

import com.intel.security.vsm.ScanState;
import com.intel.security.vsm.ScanTask;

public class ScanTaskImpl implements ScanTask {

	private DeviceScanner stateSource;
	private ScanStateTracker state;
	
	ScanTaskImpl(DeviceScanner scanner) {
		super();
		stateSource = scanner;
		
		state = new ScanStateTracker(scanner);
	}


	@Override
	public ScanState getState() {
		return state;
	}

	@Override
	public void cancel() {
		if (stateSource != null) {
			// Set before aborting so a status query between the two calls never shows plain
			// scanning.
			state.setStatus(ScanState.STATUS_CANCELING);
			stateSource.abortScan();
		}
	}

}

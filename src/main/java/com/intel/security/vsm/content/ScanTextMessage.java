package com.intel.security.vsm.content;

/**
 * Represents single SMS message as content type to be passed into {@link VirusScan} instance via
 * {@link VirusScan#scan(ScanSource, ScanObserver)}
 *
 */
public class ScanTextMessage implements ScanMessageBase {
	/**
	 * The -1 initial value is always replaced by the constructor argument.
	 */
	private int msgId=-1;

	public ScanTextMessage(int msgId) {
		this.msgId=msgId;
	}

	public int getMsgId() {
		return msgId;
	}

	@Override
	public String toString() {
		return "Text message ("+msgId+")";
	}
}

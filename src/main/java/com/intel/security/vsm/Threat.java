package com.intel.security.vsm;

/**
 * Threat detailed information.
 *
 */
public interface Threat {
	/**
	 * High level of threat. Current value is "0".
	 * 
	 */
	static final int RISK_HIGH = 0x00000000;
	/**
	 * Medium level of threat. Current value is "1".
	 * 
	 */
	static final int RISK_MEDIUM = 0x00000001;
	/**
	 * Low level of threat. Current value is "2".
	 * 
	 */
	static final int RISK_LOW = 0x00000002;
	
	/**
	 * Malware threat. Current value is "1".
	 * 
	 * @see #getType()
	 */
	static final int TYPE_MALWARE = 0x00000001;
	/**
	 * Spam threat. Current value is "2".
	 * 
	 * @see #getType()
	 */
	static final int TYPE_SPAM = 0x00000002;
	/**
	 * Potential unwanted program. Current value is "3".
	 * 
	 * @see #getType()
	 */
	static final int TYPE_PUP = 0x00000003;
	/**
	 * Phising attack threat. Current value is "4".
	 * 
	 * @see #getType()
	 */
	static final int TYPE_PHISHING = 0x00000004;
	/**
	 * Virus threat. Current value is "5".
	 * 
	 * @see #getType()
	 */
	static final int TYPE_VIRUS = 0x00000005;
	/**
	 * Trojan threat. Current value is "6".
	 * 
	 * @see #getType()
	 */
	static final int TYPE_TROJAN = 0x00000006;
	/**
	 * Exploit threat. Current value is "7".
	 * 
	 * @see #getType()
	 */
	static final int TYPE_EXPLOIT = 0x00000007;
	/**
	 * Suspicious threat. Current value is "8".
	 * 
	 * @see #getType()
	 */
	static final int TYPE_SUSPICIOUS = 0x00000008;
	/**
	 * Unclassified threat. Current value is "9999".
	 * 
	 * @see #getType()
	 */
	static final int TYPE_UNCLASSIFIED = 0x0000270F;
	/**
	 * Ransomware threat. Current value is "10".
	 * 
	 * @see #getType()
	 */
	static final int TYPE_RANSOMWARE = 10;
    /**
	 * Adware. Current value is "11".
	 *
	 * @see #getType()
	 */
	static final int TYPE_PUP_ADWARE = 11;
	/**
	 * Spyware. Current value is "12".
	 *
	 * @see #getType()
	 */
	static final int TYPE_PUP_SPYWARE = 12;
	/**
	 * Gets threat name.
	 * 
	 * @return The name.
	 */
	String getName();
	
	/**
	 * Gets threat variant.
	 * 
	 * @return The variant.
	 */
	String getVariant();
	
	/**
	 * Gets type of threat.
	 * 
	 * @return The threat type. See static values from this interface.
	 * @see #TYPE_MALWARE
	 * @see #TYPE_SPAM
	 * @see #TYPE_PUP
	 * @see #TYPE_PHISHING
	 * @see #TYPE_VIRUS
	 * @see #TYPE_TROJAN
	 * @see #TYPE_EXPLOIT
	 * @see #TYPE_SUSPICIOUS
	 * @see #TYPE_UNCLASSIFIED
	 * @see #TYPE_PUP_ADWARE
	 * @see #TYPE_PUP_SPYWARE
	 * @see #TYPE_RANSOMWARE
	 */
	int getType();
	
	/**
	 * Gets risk level of threat.
	 * 
	 * @return The risk level. See static values from this interface.
	 * 
	 * @see #RISK_HIGH
	 * @see #RISK_MEDIUM
	 * @see #RISK_LOW
	 */
	int getRiskLevel();
}

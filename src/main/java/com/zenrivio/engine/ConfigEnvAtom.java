/*
 * Stores one environment key and string value under the fixed id JPRM_SETENV.
 */
package com.zenrivio.engine;

public class ConfigEnvAtom extends ConfigAtom {
	private String key;

	public ConfigEnvAtom(String key, String value)
	{
		super(MCSEngineBase.JPRM_SETENV, value);
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The cast holds because the constructor only accepts String values.
	 */
	public String getValue() {
		return (String)super.getValue();
	}
}

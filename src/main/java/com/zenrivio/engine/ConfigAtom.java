/*
 * Holds an integer option id with an untyped value; scanUpdate matches ids against UPDATEURL and
 * UPDATEFILE.
 */
package com.zenrivio.engine;

public class ConfigAtom {
	private int name;
	private Object value;

	public ConfigAtom(int name, Object value) {
		this.name = name;
		this.value = value;
	}

	public int getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}

/*
 * Checked exception carrying an int engine error, which getErrorModule splits into its top byte
 * and getErrorCode into its low 24 bits.
 */
package com.zenrivio.engine;

public class EngineException extends Exception {
	private int error;

	public EngineException(int error) { super(); this.error = error; }
	public EngineException(int error, String message) { super(message); this.error = error; }

	public int getError() { return error; }
}

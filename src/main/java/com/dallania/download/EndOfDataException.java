/*
 * Checked exception without a message, thrown once data reaches the end position.
 */
package com.dallania.download;

public final class EndOfDataException extends Exception{

	public EndOfDataException() {
		super();
	}
	
}

/*
 * Checked exception carrying only a message; DownloadTask copies it from the caught exception.
 */
package com.dallania.download;

public final class DownloadException extends Exception{

	public DownloadException(String detailMessage) {
		super(detailMessage);
	}
}

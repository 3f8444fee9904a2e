/*
 * Callbacks that download workers use to report progress. Each per-file callback carries the id of
 * the worker thread that raised it.
 */
package org.sysazo.magdown;

public interface DownloadStatusHandler {
	// thread id, message
	void onFileDownloadStart(int threadId, String msg);

	void onFileDownloadDone(int i, String fileName);

	void onFileDownloadFail(int threadId, String fileName, Throwable ex, String reason);

	void onAllDownloadDone(int count);

	void onFileExists(int threadId, String fileName);

	void onPaused(int threadId, String fileName);
}

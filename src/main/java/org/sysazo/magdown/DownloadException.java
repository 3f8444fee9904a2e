/*
 * Checked exception for download failures; it carries an optional message and cause.
 */
package org.sysazo.magdown;

public class DownloadException extends Exception {
  public DownloadException() {

  }

  public DownloadException(String msg) {
    super(msg);
  }

  public DownloadException(String msg, Throwable rootCause) {
    super(msg, rootCause);
  }
}

/*
 * Contract for fetching a URL and passing the response to a handler.
 */
package org.sysazo.magdown.ctl;

import org.sysazo.magdown.DownloadException;

public interface DownloadConnector {

  public void request(String url, ResponseStreamHandler2 resHandler) throws DownloadException;

}

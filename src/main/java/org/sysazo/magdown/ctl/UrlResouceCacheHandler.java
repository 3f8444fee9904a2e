/*
 * Callbacks for URL-keyed resource loads, one for success, one for failure.
 */
package org.sysazo.magdown.ctl;

public interface UrlResouceCacheHandler <T>{

	public void handleResourceLoaded(String url, T resource);
	public void handleResourceError(String url, Exception ex);

}

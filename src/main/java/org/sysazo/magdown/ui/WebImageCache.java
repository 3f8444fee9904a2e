/*
 * Holds only a class logger, with no fields or methods besides it.
 */
package org.sysazo.magdown.ui;

import java.util.logging.Logger;

public class WebImageCache {
	private static Logger log = Logger.getLogger(WebImageCache.class.getName());


}

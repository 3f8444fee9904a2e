/*
 * Chooses a download controller for a URL by testing the host part, after any scheme is cut off,
 * against a fixed list of substrings in a fixed order. One controller field is shared across
 * calls. Each supported site gets that controller with a fresh site-specific navigator attached. A
 * URL that matches no site is logged and rejected with a DownloadException.
 */
package org.sysazo.magdown;

import java.util.logging.Logger;

import org.sysazo.magdown.ctl.DownloadContorller2;
import org.sysazo.magdown.ctl.nav.CocoComicDownloadNav;
import org.sysazo.magdown.ctl.nav.SuicideGirlTourDownloadNav;
import org.sysazo.magdown.ctl.nav.The99mhNavigator;
import org.sysazo.magdown.ctl.nav.VVShuDownloadNav;
import org.sysazo.magdown.ctl.nav.ZazhimiDownloadNav;

public class DownloadControllerFactory {
  private static Logger log = Logger.getLogger(DownloadControllerFactory.class.getName());  
  private MultiDownloadController magazineCtl;

  private DownloadContorller2 ctl2;
  public MultiDownloadController getControllerByURL(String url) throws DownloadException {
    int p = url.indexOf("//");
    if (p >= 0) {
      url = url.substring(p + 2);
    }

    if (url.contains("www.vvshu.com")) {
        log.info("magazine download");
        // Only this branch builds a new controller every time. The branches below reuse the
        // controller from an earlier call if one exists, and only replace its navigator.
        ctl2 = new DownloadContorller2("http://www.vvshu.com");
        ctl2.setNavigator(new VVShuDownloadNav());
        return ctl2;
    }
    
    if (url.contains("www.zazhimi.com")) {
      if (ctl2 == null) {
        ctl2 = new DownloadContorller2("www.zazhimi.com");
      }
      ctl2.setNavigator(new ZazhimiDownloadNav());
      return ctl2;

    }
    
    if (url.contains("www.cococomic.com")) {
        log.info("www.cococomic.com download");
        if (ctl2 == null) {
            ctl2 = new DownloadContorller2("http://www.cococomic.com");
        }
        ctl2.setNavigator(new CocoComicDownloadNav());
        return ctl2;

      }
    
    if (url.contains("99mh.com")) {
      if (ctl2 == null) {
        ctl2 = new DownloadContorller2("www.99mh.com");
      }
      ctl2.setNavigator(new The99mhNavigator());
      return ctl2;
    }
    
    if (url.contains("suicidegirls.com")) {
        if (ctl2 == null) {
          ctl2 = new DownloadContorller2("suicidegirls.com");
        }
        ctl2.setNavigator(new SuicideGirlTourDownloadNav());
        return ctl2;
  }

    // Reached only when none of the five substrings occur in the URL.
    log.severe("Sorry, the web site " + url + " is not supported");

    throw new DownloadException("Sorry, the web site " + url + " is not supported");
  }
}

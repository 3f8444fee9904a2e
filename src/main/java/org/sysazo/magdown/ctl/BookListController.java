/*
 * Turns a listing URL into a BookListBean: the marker URL short-circuits to an empty list;
 * otherwise host and path are split out and matched against a fixed table of hosts, each path
 * shape selecting a BookListNavigator subclass. The chosen navigator gets the inherited connector
 * and a Referer header before parseBookList runs, network failures are reworded, and the result
 * records the requested URL as its referer. It also builds the fixed category menu and finds the
 * newest cover image under the archive folder, where BookListNavigator saves covers.
 */
package org.sysazo.magdown.ctl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import sysazo.util.event.EventBusListener;

import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.ctl.nav.CococomicListNav2;
import org.sysazo.magdown.ctl.nav.CococomicPortalNav;
import org.sysazo.magdown.ctl.nav.CococomicTypedListNav;
import org.sysazo.magdown.ctl.nav.SuicideGirlListNav;
import org.sysazo.magdown.ctl.nav.The99MhListNav;
import org.sysazo.magdown.ctl.nav.VVShuPortalNav;
import org.sysazo.magdown.ctl.nav.VVShuTypeListNav;
import org.sysazo.magdown.ctl.nav.VVShuViewListNav;
import org.sysazo.magdown.ctl.nav.ZazhimiPortalNav;
import org.sysazo.magdown.ctl.nav.ZazhimiTypedNav;
import org.sysazo.magdown.ctl.nav.ZazhimiViewListNav;
import org.sysazo.magdown.ctl.net.WebToolkit;

public class BookListController extends DownloadContorller2 implements EventBusListener {
  
  private static Logger log = Logger.getLogger(BookListController.class.getName());
  /**
   * Remembered once readLastCoverImage finds a file; later calls reopen it without rescanning the
   * folder.
   */
  private File lastSavedCoverImage;
  /**
   * Passed in place of a URL; handleSpecialUrl maps an exact match to the empty list.
   */
  public static String URL_MANUAL_OPT="[MANUAL]";
  
  /**
   * Events from the bus are accepted and ignored.
   */
  public void handleEvent(EventObject ev) {
  }
  /**
   * One empty list shared by every controller and every call that passes the marker URL.
   */
  private static BookListBean EMPTY_LIST = new BookListBeanImpl(new ArrayList<BookListBean.BookListTarget>(0));
  
  
  /**
   * Builds new beans on each call, each with its own classpath resource stream; the second entry
   * is disabled. Colors are 0xRRGGBB ints.
   */
  public List<BookCategoryBean> initCategory() {
	  List<BookCategoryBean> r = new ArrayList<BookCategoryBean>();
	  BookCategoryBean bean ;
	  bean = new BookCategoryBean();
	  bean.setName("Coco 漫画");
	  bean.setColor(0xff00ff);
	  bean.setImage(BookListController.class.getResourceAsStream("/cococomicCover.jpg"));
	  bean.setHeight(125);
	  bean.setUrl("http://www.cococomic.com");
	  r.add(bean);
	  bean = new BookCategoryBean();
	  bean.setName("99 漫画 COMING SOON!");
	  bean.setColor(0x6666FF);
	  bean.setImage(BookListController.class.getResourceAsStream("/99mhCover.jpg"));
	  bean.setHeight(120);
	  bean.setEnabled(false);
	  bean.setUrl("http://www.99mh.com");
	  r.add(bean);
	  bean = new BookCategoryBean();
	  bean.setName("杂志迷");
	  bean.setColor(0x66FF66);
	  bean.setImage(BookListController.class.getResourceAsStream("/zazhimiCover.jpg"));
	  bean.setHeight(150);
	  bean.setEnabled(true);
	  bean.setUrl("http://www.zazhimi.com");
	  r.add(bean);
	  bean = new BookCategoryBean();
	  bean.setName("薇薇书杂志");
	  bean.setColor(0x66FF66);
	  bean.setImage(BookListController.class.getResourceAsStream("/vvshCover.jpg"));
	  bean.setHeight(150);
	  bean.setEnabled(true);
	  bean.setUrl("http://www.vvshu.com");
	  r.add(bean);
	  return r;
  }
  /**
   * Returns an open stream the caller must close, or null when no image is found or opening fails;
   * failures are logged, not thrown.
   */
  public InputStream readLastCoverImage() {
    try{
      if (this.lastSavedCoverImage != null) 
        return new BufferedInputStream(
        new FileInputStream(this.lastSavedCoverImage));
      // Relative to the working directory, the same folder BookListNavigator.saveCoverImage writes
      // to.
      File folder = new File("archive");
      if (folder.isDirectory() && folder.exists()) {
        File[] files  = folder.listFiles();
        long lastMod = 0;
        File lastFile = null;
        for (File f : files) {
          String filename = f.getName();
          // Names shorter than four characters are skipped so substring cannot go negative. E.g.
          // "cover.JPG" yields ".JPG", matched case-insensitively, while "a.jpeg" yields "jpeg"
          // and is ignored.
          if (filename.length() < 4) continue;
          String suffix = filename.substring(filename.length()-4);
          if ((suffix.equalsIgnoreCase(".jpg") || suffix.equalsIgnoreCase(".png")
              || suffix.equalsIgnoreCase(".gif"))
              && f.lastModified() > lastMod) {
            // Keeps the newest match by modification time; lastMod starts at 0 so any dated file
            // beats it.
            lastMod = f.lastModified();
            lastFile = f;
          }//if
        }//for
        if (lastFile == null) return null;
        this.lastSavedCoverImage = lastFile;
        return new BufferedInputStream(
            new FileInputStream(this.lastSavedCoverImage));
      }//if
    } catch (Exception ex) {
      log.log(Level.WARNING,"",ex);
    }
    return null;
  }
  /**
   * Used with matches(), so the whole host-stripped address must fit: "view/abc" and
   * "view/abc/index2.html" match, "view/abc/def" does not.
   */
  static Pattern VVSHU_VIEW_LIST_ADDR_PAT
        = Pattern.compile("view/[^/]+(?:/index[0-9]*[a-zA-Z.]+)?");
  static Pattern VVSHU_TYPE_LIST_ADDR_PAT
        = Pattern.compile("type/[^/]+(?:/index[0-9]*[a-zA-Z.]+)?");
  
  /**
   * Three segments ending in a list page, e.g. "mag/type/list_2.html".
   */
  static Pattern ZAZHIMI_TYPE_LIST_ADDR_PAT
      	= Pattern.compile("[^/]+/[^/]+/list_[^.]+.html");

   /**
    * Throws DownloadException for an unsupported host or path shape and for any failure inside the
    * navigator.
    */
   public BookListBean parseWebPage(String url) throws DownloadException{
    BookListBean spe = this.handleSpecialUrl(url);
    if (spe != null) return spe;
    String address = url;
    if (url.startsWith("http://")) 
      address = url.substring("http://".length());
    int slash = address.indexOf("/");
    String host=null;
    if (slash > 0) {
      host = address.substring(0, slash);
      log.fine("host= " +host);
      // A trailing slash is dropped along with the host: "site/view/abc/" becomes "view/abc".
      // Math.max keeps the end index from falling below the start for a bare "site/", which yields
      // "".
      if (address.charAt(address.length()-1) =='/')
        address = address.substring(slash+1, Math.max(slash+1, address.length()-1));
      else
        address = address.substring(slash+1);
    } else {
      // No slash: the whole address is the host and the path is empty.
      host = address.substring(0);
      address = "";
    }
    
    BookListNavigator nav = null;
    if (host.equalsIgnoreCase("www.cococomic.com")) {
      // Splitting "" yields one empty element, so the bare host lands in the one-segment portal
      // case; "comic/123" picks the list navigator, and "comiclist/..." with two or more segments
      // picks the typed one.
      String[] paths = address.split("/");
      if (paths.length >=2 && paths[0].equalsIgnoreCase("comiclist")) {
        nav = new CococomicTypedListNav();
      } else
      if (paths.length == 2) {
        if (paths[0].equalsIgnoreCase("comic")) {
          nav = new CococomicListNav2();
        } else
          throw new DownloadException("不支持资源地址 "+url);
      } else
      if (paths.length ==1) { 
        nav = new CococomicPortalNav();
      } else
        throw new DownloadException("不支持资源地址 "+url);
    } else
    if (host.equalsIgnoreCase("www.99mh.com") || host.equalsIgnoreCase("99mh.com")) {
      String[] paths = address.split("/");
      // Only two-segment paths are accepted for this host.
      if (paths.length ==2) {
        nav = new The99MhListNav();
      } else
        throw new DownloadException("不支持资源地址 "+url);
      if (paths.length == 0) {
      }
    } else
    if (host.equalsIgnoreCase("www.vvshu.com")) {
      log.info(" vvv address= " + address);
      // The empty path selects the portal; any other path must fully match one of the two patterns
      // above.
      if (address.length() == 0) {
        nav = new VVShuPortalNav();
      } else
        if (VVSHU_VIEW_LIST_ADDR_PAT.matcher(address).matches()) {
          nav = new VVShuViewListNav();
        } else if (VVSHU_TYPE_LIST_ADDR_PAT.matcher(address).matches()){
          nav = new VVShuTypeListNav();
        } 
        else {
          log.info("not support "+url);
          throw new DownloadException("该地址目前还不支持 "+url);
        }
    } else
    if (host.equalsIgnoreCase("www.zazhimi.com")) {
    	String[] paths = address.split("/");
    	
      // Checked before paths.length because "".split("/") has length 1 and would otherwise pick
      // the typed navigator.
      if (address.length() == 0) {
        nav = new ZazhimiPortalNav();
      } else
      if (paths.length == 1) {
      	nav = new ZazhimiTypedNav();
      } else
      	if ((paths.length == 2) || ZAZHIMI_TYPE_LIST_ADDR_PAT.matcher(address).matches()) {
      		nav = new ZazhimiViewListNav();
      	} else {
          log.info("not support "+host);
          throw new DownloadException("该地址目前还不支持 "+url);
      	}
    } else
    	if (host.equals("suicidegirls.com")) 
    		nav = new SuicideGirlListNav();
    	else
        if (host.equals("test"))
        	nav = new VVShuPortalNav();
        else {
          log.info("not support "+host);
          throw new DownloadException("该网站目前还不支持 "+host);
        } 

    
    log.info(" done");
    
    
    // The controller's own toolkit, so its proxy setting applies. The requested page becomes the
    // Referer header, and the connector must be set before parseBookList.
    WebToolkit wtool = connector;
    nav.setConnector(wtool);
    wtool.setRefererHeader(url);
    BookListBean bean=null;
    // Every exception from the navigator is rethrown as DownloadException with the original as its
    // cause.
    try {
    	bean = nav.parseBookList(host, url);
    } catch (Exception e) { 
    	// Only the direct cause is inspected: an unknown host, refused connection, retry or
    	// timeout gets the connectivity message that suggests a proxy; anything else gets the
    	// generic one.
    	if ((e.getCause() != null && 
    			(e.getCause() instanceof UnknownHostException)) ||
    					(e.getCause() instanceof ConnectException) ||
    					(e.getCause() instanceof HttpRetryException) ||
    					(e.getCause() instanceof SocketTimeoutException))
    	{
    		throw new DownloadException( "网络不通"+",再尝试一下? "+
  	        "或Options里配置HTTP代理服务器?",e);
    	}
    	throw new DownloadException("Sorry, error occurs, please contact author", e);
    }
    
    // The returned list records the URL it was parsed from, readable through getReferer.
    bean.setReferer(url);

    return bean ;
  }
  /**
   * Returns null for any URL that is not exactly the marker, telling parseWebPage to parse
   * normally.
   */
  protected BookListBean handleSpecialUrl(String specialUrl) {
    if (URL_MANUAL_OPT.equals(specialUrl))
      return EMPTY_LIST;
    if (specialUrl.startsWith(URL_MANUAL_OPT)) {
      specialUrl.substring(URL_MANUAL_OPT.length());
      
    }
    return null;
  }

}

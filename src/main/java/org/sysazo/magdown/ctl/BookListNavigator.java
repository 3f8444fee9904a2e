/*
 * Base for the per-site list parsers: subclasses implement parseBookList through the connector
 * that BookListController sets. It also fetches cover pictures through that connector and writes
 * them under archive. Each saved cover is announced on the global BookListEvent bus with its name
 * and bytes.
 */
package org.sysazo.magdown.ctl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import sysazo.util.event.EventBus;

import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.ctl.net.WebToolkit;

public abstract class BookListNavigator {
  private static Logger log = Logger.getLogger(BookListNavigator.class.getName());
  /**
   * Set through setConnector before parsing; coverPicDownload casts it to WebToolkit.
   */
  protected DownloadConnector conn;
  /**
   * One handler per navigator; its name is reset on every coverPicDownload, so cover downloads
   * through one navigator must not overlap.
   */
  private CoverPicHandler coverPicHandler = new CoverPicHandler();
  
  protected EventBus<BookListEvent> bookEventBus;
  
  public BookListNavigator() {
	  // The global BookListEvent bus is looked up here; the cover handler fires on it.
	  bookEventBus = EventBus.getGlobalBus(BookListEvent.class); 
  }
  
  public BookListNavigator(DownloadConnector conn) {
    setConnector(conn);
  }
  
  public void setConnector(DownloadConnector conn) {
    this.conn = conn;
  }
  
  public abstract BookListBean parseBookList(String host, String url) throws DownloadException;

  protected void coverPicDownload(String url) {
	  String name = url.substring(url.lastIndexOf("/"));
	  coverPicHandler.setName(name);
	    try{
	      WebToolkit w = (WebToolkit) conn;
	      
	      // Any failure, including a connector that is not a WebToolkit, is logged and swallowed.
	      w.doGet(url, coverPicHandler);
	    } catch (Exception e) {
	      log.log(Level.WARNING,"",e);
	    }  
  }
  /**
   * Synchronized on the navigator, so its saves run one at a time; an existing file of the same
   * name is overwritten.
   */
  private synchronized void saveCoverImage(String name, byte[] bytes) {
	  try{
		    File folder = new File("archive");
		    folder.mkdirs();
		    File lastSavedCoverImage = new File(folder, name);
	    
		  try (FileOutputStream fout = new FileOutputStream(
				  lastSavedCoverImage, false)) {
			  fout.write(bytes);
		  }
	  } catch (Exception ex) {
	      log.log(Level.WARNING,"",ex);
	   }    
  }
  private class CoverPicHandler implements ResponseStreamHandler2 {
	  private String name ;
	  public void setName(String name) {
		this.name = name;
	  }
	@Override
	public void handleStream(int status, InputStream is, String charset)
			throws Exception {
		  try{
			    ByteArrayOutputStream out = new ByteArrayOutputStream();
			    // Buffers the whole body; status and charset are not consulted.
			    for (int bt = is.read(); bt != -1; bt = is.read()) {
			    	out.write(bt);
			    }//for
			    byte[] bytes = out.toByteArray();
			    saveCoverImage(name, bytes);
			    
			    // Fired even when saving failed, since saveCoverImage logs its own errors.
			    BookListEvent event = new BookListEvent(this,name, bytes);
			    bookEventBus.fireEvent(event);
			  } catch (Exception e) { log.log(Level.SEVERE, "",e); }  
	}
	@Override
	public void handleException(Exception ex) {
	}
	  
  }
}

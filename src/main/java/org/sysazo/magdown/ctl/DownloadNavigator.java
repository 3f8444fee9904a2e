/*
 * Base for per-site page navigators: a subclass turns an entry URL into meta info and a page index
 * into an image URL. It reads pages through the WebToolkit given by setConnector. Shared helpers
 * decode response streams as GBK or UTF-8 and extract the host part of a URL.
 */
package org.sysazo.magdown.ctl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.ctl.net.WebToolkit;
import org.sysazo.magdown.entity.MagazineMetaInfo;

public abstract class DownloadNavigator {
    
  /**
   * HTTP辅助工具
   */
  protected WebToolkit conn;
  
  /**
   * 创建下载导航器
   */
  public DownloadNavigator() {
  }
  
  /**
   * 创建下载导航器
   */
  public DownloadNavigator(DownloadConnector conn) {
	  setConnector(conn);
  }
  public void setConnector(DownloadConnector conn) {
	  // Any connector that is not a WebToolkit fails here with ClassCastException.
	  this.conn = (WebToolkit)conn;
  }
  /**
   * 获取磁链杂志的元信息
   * @param entryURL 入口地址（磁链）
   * @return
   * @throws DownloadException
   */
  public MagazineMetaInfo obtainMetaInfo(
      String entryURL) throws DownloadException {
    // Returns the same fixed info whatever entryURL is; subclasses that need real data override
    // it.
    return new MagazineMetaInfo(10,"test", ".test");
  }
  protected BufferedReader makeReaderGBK(InputStream input) 
  	throws UnsupportedEncodingException {
  	return new BufferedReader(
                new InputStreamReader(input, "gbk"));
  }
  protected BufferedReader makeReader(InputStream input) 
	throws UnsupportedEncodingException {
	return new BufferedReader(
            new InputStreamReader(input, "UTF-8"));
  }
  /**
   * 分离出图片地址
   * @param pageNo
   * @return
   */
  public abstract String imageAddress(int pageNo);
  
  public static String webSiteAddress(String homePageURL) {
    String baseURL = homePageURL;
    if (homePageURL.startsWith("http://")) 
      baseURL = homePageURL.substring("http://".length());
    else if (homePageURL.startsWith("https://"))
      baseURL = homePageURL.substring("https://".length());
    int p = baseURL.indexOf("/");
    if (p >= 0) return baseURL.substring(0,p);
    return baseURL;
  }
  /**
   * 读取输入流，构造String字符串
   * @param in 输入流
   * @return 字符串
   * @throws IOException 
   * @throws UnsupportedEncodingException 
   */
  protected String streamToString(InputStream in)
  	throws UnsupportedEncodingException, IOException {
  	StringWriter sw = new StringWriter();
    // Decodes as GBK, while jsStreamToString decodes as UTF-8; otherwise the two read alike.
    // Closing the reader also closes in.
    BufferedReader read = makeReaderGBK(in);
    for (int chr = read.read(); chr!= -1; chr=read.read())
      sw.write(chr);
    String page = sw.toString();
    read.close();
    return page;
  }
  protected String jsStreamToString(InputStream in)
	  	throws UnsupportedEncodingException, IOException {
	  	StringWriter sw = new StringWriter();
	    BufferedReader read = makeReader(in);
	    for (int chr = read.read(); chr!= -1; chr=read.read())
	      sw.write(chr);
	    String page = sw.toString();
	    read.close();
	    return page;
  }
}

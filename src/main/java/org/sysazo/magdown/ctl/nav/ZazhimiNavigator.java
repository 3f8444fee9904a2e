/*
 * Works out how to download one magazine from an online page viewer. obtainMetaInfo first fetches
 * the entry page and scrapes its title, image directory, image suffix, page count and script URL.
 * It then fetches that script to collect the image server base URLs. Both fetches go through conn
 * with an inner handler that writes navigator fields, so obtainMetaInfo reads those fields only
 * after each request returns. imageAddress then joins a random server, the directory, a
 * zero-padded page number and the suffix, so obtainMetaInfo must run first.
 */
package org.sysazo.magdown.ctl.nav;

import java.io.BufferedReader;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.DownloadUtil;
import org.sysazo.magdown.ctl.DownloadNavigator;
import org.sysazo.magdown.ctl.ResponseStreamHandler2;
import org.sysazo.magdown.entity.MagazineMetaInfo;

public class ZazhimiNavigator extends DownloadNavigator {
	private static Logger log = Logger.getLogger(ZazhimiNavigator.class.getName());
	/**
	 * Pads page numbers to at least three digits: 7 gives "007", while 1234 stays "1234".
	 */
	private DecimalFormat noFormat=new DecimalFormat("000");
	
	static Pattern pat_pageCount=Pattern.compile("var page = ([0-9]*);"); 
	static Pattern pat_dir=Pattern.compile("var dir = '([^']*)';"); 
	static Pattern pat_suffix=Pattern.compile("var gs = '([^']*)'"); 
	
	/**
	 * Needs whitespace after "<script", so a bare "<script>" tag never matches and can't supply
	 * jsFile.
	 */
	private Pattern jsTagPat=Pattern.compile("<script\\s+([^>]*)>");
	/**
	 * The lookbehind keeps names such as "xsrc" from matching; pattern 1 reads double-quoted
	 * values and pattern 2 single-quoted ones.
	 */
	private Pattern jsSrcAttrPat1=Pattern.compile("(?<!\\w)src\\s*=\\s*\"([^\"]*)\"");
	private Pattern jsSrcAttrPat2=Pattern.compile("(?<!\\w)src\\s*=\\s*'([^']*)'");

	private String title;
	private String suffix;
	private String dir;

	private String pageCount;

	private String jsFile;

	/**
	 * imageAddress draws from this list, so it must hold at least one entry or Random.nextInt
	 * rejects the zero bound.
	 */
	private List<String> js_theurlList=new ArrayList<String>();
	private Pattern js_theurlPat=Pattern.compile("var\\s+theurl[0-9]*\\s*=\\s*\"([^\"]*)\"");
	private String webBase;

	protected String entryURL;

	private EntryPageHandler entryH=new EntryPageHandler();

	private class EntryPageHandler implements ResponseStreamHandler2{
		@Override
		public void handleStream(int status, InputStream in, String charset)
				throws Exception {
			// Reset so values from an earlier entry page never satisfy the completeness checks for
			// this one.
			title=null;
			suffix=null;
			dir=null;
			pageCount=null;
			jsFile=null;
			
			// The entry page is always read as GBK, whatever charset the response reports.
			BufferedReader read=makeReaderGBK(in);
			String line=read.readLine();
			while(line!=null){
				// Each branch ends in continue after a match, so a line yields at most one field;
				// if a line holds two, only the first in this checking order is kept.
				if(title==null){
					int tp=line.indexOf("<title>");
					if(tp>=0){
						int tp2=line.indexOf("</title>",tp+"<title>".length());
						title=line.substring(tp+"<title>".length(), tp2);
						line=read.readLine();
						continue;
					}
				}
				if(dir==null){
					Matcher m=pat_dir.matcher(line);
					if(m.find()){
						dir=DownloadUtil.encodeWebPath(m.group(1));
						line=read.readLine();
						continue;
					}
				}
				if(suffix==null){
					Matcher m=pat_suffix.matcher(line);
					if(m.find()){
						suffix=m.group(1);
						line=read.readLine();
						continue;
					}
				}
				if(pageCount==null){//pat_pageCount
					Matcher m=pat_pageCount.matcher(line);
					if(m.find()){
						pageCount=m.group(1);
						line=read.readLine();
						continue;
					}
				}
				// Only a script tag whose attributes carry a src sets jsFile; tags without one are
				// passed over and later lines are still checked.
				if(jsFile==null){
					Matcher m;
					m=jsTagPat.matcher(line);
					if(m.find()){
						String attrs=m.group(1);
						
						m=jsSrcAttrPat1.matcher(attrs);
						if(m.find()){
							jsFile=m.group(1);
							line=read.readLine();
							continue;
						}
			
						m=jsSrcAttrPat2.matcher(attrs);
						if(m.find()){
							jsFile=m.group(1);
							line=read.readLine();
							continue;
						}
					}
				}
				
				if(title!=null && dir!=null && suffix!=null && pageCount!=null && jsFile!=null){
					//解析完成，没必要再接着解析下去。
					read.close();
					return;				
				}
				line=read.readLine();
			}
			// Reached when the page ends, maybe with the last field on its last line.
			if(title!=null && dir!=null && suffix!=null && pageCount!=null && jsFile!=null) return;
			log.warning("很抱歉，不能解析该网站，无法下载，请通知本软件作者");
			throw new DownloadException("很抱歉，不能解析该网站，无法下载，请通知本软件作者");
		}

		@Override
		public void handleException(Exception ex) {
		}
	}
	
	protected String absoluteURL(String homePageURL,String targetPath){
		if(targetPath.startsWith("/")){
			return "http://"+webBase+targetPath;
		}else{
			int p=homePageURL.lastIndexOf("/");
			return homePageURL.substring(0,p+1)+targetPath;
		}
	}
	
	private ResponseStreamHandler2 jsrh=new JsRequestHandler();
	private class JsRequestHandler implements ResponseStreamHandler2{
		@Override
		public void handleStream(int status, InputStream in, String charset)
				throws Exception {
			js_theurlList.clear();
			
			BufferedReader read=makeReader(in);
			String line=read.readLine();
			boolean found=false;
			boolean lastFound=false;
			while(line!=null){
				Matcher m=js_theurlPat.matcher(line);
				if(m.find()){
					found=true;
					lastFound=true;
					js_theurlList.add(m.group(1));
					log.fine("server:"+m.group(1));
				}else{
					lastFound=false;
				}
				// Keeps only the first contiguous run of theurl lines: with theurl1, theurl2, then
				// any other line, both values are kept and reading stops; lines before the first
				// match are skipped.
				if(found && !lastFound){
					//确定js文件格式，确定结束查找
					break;					
				}
				line=read.readLine();
			}
		}

		@Override
		public void handleException(Exception ex) {
		}
	}
	
	private Random random=new Random();
	
	@Override
	public MagazineMetaInfo obtainMetaInfo(String entryURL)
			throws DownloadException {
		this.entryURL=entryURL;
		webBase=webSiteAddress(entryURL);
		// jsFile is read on the next line, so it relies on this request having run the handler
		// that fills it.
		conn.request(entryURL, entryH);
		
		String absJsURL=absoluteURL(entryURL,jsFile);
		log.fine("js file URL: "+absJsURL);
		conn.request(absJsURL, jsrh);
		
		return new MagazineMetaInfo(Integer.parseInt(pageCount),null,suffix,title);
	}

	@Override
	public String imageAddress(int idx) {
		// idx is zero-based: idx 0 with dir "d/" and suffix ".jpg" ends in "d/001.jpg", after a
		// randomly chosen server base.
		String url=js_theurlList.get(random.nextInt(js_theurlList.size()))+dir+noFormat.format(idx+1)+suffix;
		log.fine("url="+url);
		return url;
	}

}

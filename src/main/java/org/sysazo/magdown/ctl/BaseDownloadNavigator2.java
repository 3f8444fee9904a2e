/*
 * Same metadata flow as BaseDownloadNavigator, but the page is parsed with the DOM-style
 * HTMLDomParserParser instead of the tag handler. The parser of the latest page is kept in a
 * field, so resetJsHandler and resetHtmlDomHandler can swap handlers while it is running. The
 * default DomHandler watches for script tags with a src attribute. It fetches and parses each one
 * through parseJavascript with the current JavaScript handler.
 */
package org.sysazo.magdown.ctl;

import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.ANTLRInputStream;
import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.DownloadUtil;
import org.sysazo.magdown.parser.AbstractDomHandler;
import org.sysazo.magdown.parser.HTMLDomParserLexer;
import org.sysazo.magdown.parser.HTMLDomParserParser;
import org.sysazo.magdown.parser.HTMLTagHandler;
import org.sysazo.magdown.parser.HTMLTextHandler;
import org.sysazo.magdown.parser.JsParseHandler;
import org.sysazo.parser.RemovableTokenStream;
import org.sysazo.parser.StopParsing;

/**
 * 此立即下载的网站HTML及javascript解析与实现的基类，基于DOM的HTMLDomParserParser
 */
public abstract class BaseDownloadNavigator2 extends BaseDownloadNavigator {
	private	static Logger log=Logger.getLogger(BaseDownloadNavigator2.class.getName());
	/**
	 * Null until the first handleStream; until then the reset methods only affect what is stored
	 * here.
	 */
	private HTMLDomParserParser p;
	/**
	 * 生成DOM解析处理器
	 */
	protected AbstractDomHandler createDomHandler(){
		return new DomHandler();
	}
	/**
	 * Also stores the handler, so later parseJavascript(jsUrl) calls and the next page parse use
	 * it.
	 */
	protected void resetJsHandler(JsParseHandler jsh){
		if(p!=null)
			p.setJsHandler(jsh);
		this.jsParseHandler=jsh;
	}
	/**
	 * The handler is not stored; the next handleStream starts again from createDomHandler().
	 */
	protected void resetHtmlDomHandler(AbstractDomHandler domHandler){
		if(p!=null)
			p.setHandler(domHandler);
	}
	public void handleStream(int status, InputStream is,String charset)throws Exception{
		ANTLRInputStream in=new ANTLRInputStream(is,charset);
		HTMLDomParserLexer lex=new HTMLDomParserLexer(in);
		RemovableTokenStream cts=new RemovableTokenStream(lex);
		p=new HTMLDomParserParser(cts);
		p.setHandler(createDomHandler());
		p.setJsHandler(getJsHandler());
		try{
			p.parse();
		}catch(StopParsing stop){
			log.fine("stop");
		}
	}
	/**
	 * Uses whatever JavaScript handler is current when called, including one set by
	 * resetJsHandler.
	 */
	protected void parseJavascript(String jsUrl)throws DownloadException{
		parseJavascript(jsUrl,getJsHandler());
	}
	/**
	 * 本类基于DOM解析，不使用此处理器，返回null。
	 */
	@Override
	final protected HTMLTagHandler getHtmlHandler() {
		// Final and null because parsing goes through the DOM handler; the tag-handler path of the
		// base class is not used.
		return null;
	}
	/**
	 * 解析HTMLDOM的标签处理器基本实现。
	 */
	protected class DomHandler extends AbstractDomHandler implements HTMLTextHandler{
		@Override
		public HTMLTextHandler onOpenTag(String tagName, Map<String, String> attr) {
			if(tagName.equalsIgnoreCase("script")){
				String src=attr.get("src");
				String lang=attr.get("language");
				String type=attr.get("type");
				if(src!=null){
					// External scripts are fetched when the language attribute is absent or
					// contains "javascript" in any case.
					if(lang==null||lang.toLowerCase().contains("javascript")){
						try {
							// The src is resolved against the host and the full page URL. A failed
							// fetch is logged, and parsing of the page goes on.
							parseJavascript(DownloadUtil.makeHttpUrl(src,host,pageUrl));
						} catch (DownloadException e) {
							log.log(Level.WARNING,"parse js failure",e);
						}
					}
				}
			}
			return null;
		}
		@Override
		public HTMLTextHandler onCloseTag(String tagName) {
			return null;
		}
		public void handleText(String lastTagName, String text) {
		}		
	}
}

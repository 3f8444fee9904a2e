/*
 * Reads a magazine issue list page and adds one download target per issue, plus the first issue's
 * cover and a link to the following page. Two layouts have separate branches chosen by vvshMode,
 * which starts at MODE_OLD and moves to MODE_NEW only from MODE_UNKNOWN when a channel-nav element
 * opens. In both branches onOpenTag records href, imageSrc or nextPage from attributes and returns
 * this for elements whose text matters. handleText later pairs that text with the recorded values.
 */
package org.sysazo.magdown.ctl.nav;

import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.ANTLRInputStream;
import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.ctl.BaseBookListNavigator;
import org.sysazo.magdown.parser.AbstractDomHandler;
import org.sysazo.magdown.parser.HTMLDomParserLexer;
import org.sysazo.magdown.parser.HTMLDomParserParser;
import org.sysazo.magdown.parser.HTMLTagHandler;
import org.sysazo.magdown.parser.HTMLTextHandler;
import org.sysazo.parser.RemovableTokenStream;
import org.sysazo.parser.StopParsing;

public class ZazhimiViewListNav extends BaseBookListNavigator {
	private static Logger log = Logger.getLogger(ZazhimiViewListNav.class.getName());

	protected String imageSrc;

	protected HTMLTagHandler getHtmlHandler() {
		return null;
	}
	
	@Override
	public void handleStream(int status, InputStream is, String charset)
			throws Exception {

		ANTLRInputStream in = new ANTLRInputStream(is, charset);
		HTMLDomParserLexer lexer = new HTMLDomParserLexer(in);
		RemovableTokenStream tokens = new RemovableTokenStream(lexer);
		HTMLDomParserParser p = new HTMLDomParserParser(tokens);
		p.setHandler(new DomHandler());
        try {
			p.parse();
		} catch (StopParsing stop) {
			// StopParsing is the parser's early exit and is only logged.
			log.log(Level.FINER,"stop",stop);
		};
	}

	private boolean coverImgDone=false;
	
	@Override
	protected void beforeParsingPage() throws DownloadException {
		// Reset for each page, so each parsed page downloads one cover.
		coverImgDone=false;
	}
	
	private int vvshMode=MODE_OLD;
	private static int MODE_UNKNOWN=0;
	private static int MODE_NEW=1;
	private static int MODE_OLD=2;

	private boolean titleDone=false;
	
	class DomHandler extends AbstractDomHandler implements HTMLTextHandler {

		@Override
		public HTMLTextHandler onOpenTag(String tagName, Map<String, String> attr) {
			// The mode only moves from unknown to new and never back, so the choice holds for
			// every later page this navigator parses.
			if(vvshMode==MODE_UNKNOWN && currPath.startsWith("/div channel-nav w960 center clear")){
				vvshMode=MODE_NEW ;
				log.info("This is new mode of VVShu's list page");
			}
			if(vvshMode==MODE_NEW){
				if(currPath.equals("/div w960 center clear mt1/div pleft/div place/a")){
					return this;
				}else{
					if("img".equalsIgnoreCase(tagName) && currPath.equals("/div w960 center clear mt1/div pleft/div listbox/ul e2/a preview")){
						imageSrc=attr.get("src");
					}else if(currPath.equals("/div w960 center clear mt1/div pleft/div listbox/ul e2/a title")){
						if(tagName.equalsIgnoreCase("a")){
							href=attr.get("href");
						}
						return this;
					}else if(currPath.endsWith("/div dede_pages/ul pagelist/a")){
						if(tagName.equalsIgnoreCase("a")){
							nextPage=attr.get("href");
							return this;
						}
					}
					return null;
				}
			}else if(!titleDone && currPath.equals("/div vmzz/div vmlc/div vmlcl/div vmlcltop/span fh/a")){
				return this;
			}else{
				if(currPath.startsWith("/div vmzz/div vmlc/div vmml")){
					if(currPath.startsWith("/div vmzz/div vmlc/div vmml/div vmmlt/ul")){
						// tail is the path below the list: "/a" is the item anchor holding its
						// image and link, "/span title/a" holds its title text.
						String tail=currPath.substring("/div vmzz/div vmlc/div vmml/div vmmlt/ul".length());
						if(tail.equalsIgnoreCase("/a")){
							if(tagName.equalsIgnoreCase("img")){
								imageSrc=attr.get("src");
							}else if(tagName.equalsIgnoreCase("a")){
								href=attr.get("href");
							}
						}else if(tail.equalsIgnoreCase("/span title/a")){
							return this;
						}
					}else if(currPath.equalsIgnoreCase("/div vvshu/div vvlc/div vvml/div vvfy/a")){
						if(tagName.equalsIgnoreCase("a")){
							nextPage=attr.get("href");
							log.fine("check next page? "+nextPage);
							return this;
						}
					}				
				}
				return null;
			}
		}

		private String linkAddress;
		@Override
		public HTMLTextHandler onCloseTag(String tagName) {
			if("/div vmzz/div vmlc/div vmlcl/div vmlcltop/span fh".equalsIgnoreCase(currPath)){
				log.info("close --- "+tagName);
				// After the title span closes, later anchors at that path no longer set the title.
				titleDone=true;
			}
			return null;
		}

		@Override
		public void handleText(String lastTagName, String text) {
			if(vvshMode==MODE_NEW){
				if(currPath.equals("/div w960 center clear mt1/div pleft/div place/a")){
					if(text.trim().length()>0){
						setTitle(text);
					}
				}else if(currPath.equals("/div w960 center clear mt1/div pleft/div listbox/ul e2/a title")){
					if(text.trim().length()>0){
						// href and imageSrc hold the last values seen, set when the item's anchor
						// opened; an item without an image reuses the previous item's imageSrc.
						addDownloadTarget(text, href, imageSrc);
						if(!coverImgDone){
							coverPicDownload(imageSrc);
							coverImgDone=true;
							log.fine("cover download");
						}
					}
				}else if(currPath.endsWith("/div dede_pages/ul pagelist/a") && text.trim().equals("下一页")){
					setMore(nextPage);					
				}
			}else{
				if(!titleDone && currPath.equals("/div vmzz/div vmlc/div vmlcl/div vmlcltop/span fh/a")){
					if(text.trim().length()>0){
						setTitle(text);
					}
				}else if(currPath.equalsIgnoreCase("/div vmzz/div vmlc/div vmml/div vmmlt/ul/span title/a")){
					if(text.trim().length()>0){
						addDownloadTarget(text, href, imageSrc);
						if(!coverImgDone){
							coverPicDownload(imageSrc);
							coverImgDone=true;
							log.fine("cover download");
						}
					}
				}else if(text.trim().equals("下一页")){
					setMore(nextPage);
				}
			}
		}
		
	}

	private String href,nextPage;
	@Override
	public void afterParsingPage() throws DownloadException {
	}
}

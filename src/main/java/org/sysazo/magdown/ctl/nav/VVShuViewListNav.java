/*
 * Collects the downloadable issues on a VVShu listing page and handles two page layouts.
 * DomHandler switches to the new layout as soon as it sees an element under the channel-nav block;
 * otherwise the old vvshu path rules apply. In both layouts an anchor's href, or a preview image,
 * is recorded on the open tag and used when the text arrives. Titles go to setTitle, item texts to
 * addDownloadTarget, and the href of the "下一页" link to setMore. Only the first item's image on
 * each page is downloaded as the cover.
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

public class VVShuViewListNav extends BaseBookListNavigator {
	private static Logger log = Logger.getLogger(VVShuViewListNav.class
			.getName());

	protected String imageSrc;

	@Override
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
			log.log(Level.FINER, "stop", stop);
		}
	}

	/**
	 * Cleared by beforeParsingPage so that each page fetches one cover.
	 */
	boolean coverImgDone = false;

	@Override
	protected void beforeParsingPage() throws DownloadException {
		coverImgDone = false;
	}

	String href;
	String nextPage;
	/**
	 * Only ever moves from UNKNOWN to NEW and is not reset between pages. A layout detected once
	 * therefore holds for later pages parsed by this instance.
	 */
	int vvshMode = VVSHU_MODE_UNKNOWN;
	static int VVSHU_MODE_UNKNOWN = 0;
	static int VVSHU_MODE_NEW = 1;
	static int VVSHU_MODE_OLD = 2;

	class DomHandler extends AbstractDomHandler implements HTMLTextHandler {
		private String linkAddress;

		@Override
		public HTMLTextHandler onOpenTag(String tagName,
				Map<String, String> attr) {
			// Detection runs on open tags, so tags seen before the first channel-nav element are
			// handled by the old-layout rules.
			if (vvshMode == VVSHU_MODE_UNKNOWN && currPath.startsWith("/div channel-nav w960 center clear")) {
				vvshMode = VVSHU_MODE_NEW;
				log.info("This is new mode of VVShu's list page");
			}

			if (vvshMode == VVSHU_MODE_NEW) {
				if (currPath.equals("/div w960 center clear mt1/div pleft/div place/a")) {
					return this;
				} else if ("img".equalsIgnoreCase(tagName)
						&& currPath.equals("/div w960 center clear mt1/div pleft/div listbox/ul e2/a preview")) {
					// imageSrc keeps the most recent preview image and is passed along with the
					// next title text.
					imageSrc = attr.get("src");
				} else if (currPath.equals("/div w960 center clear mt1/div pleft/div listbox/ul e2/a title")) {
					if (tagName.equalsIgnoreCase("a")) {
						href = attr.get("href");
					}
					return this;
				} else if (currPath.endsWith("/div dede_pages/ul pagelist/a")
						&& tagName.equalsIgnoreCase("a")) {
					nextPage = attr.get("href");
					return this;
				}
				return null;
			}
			// old version ///////////////////////////////////////////
			if (currPath.equals("/div vvshu/div vvlc/div vvlcl/div vvlclcon/span fh/a")) {
				return this;

			} else if (!currPath.startsWith("/div vvshu/div vvlc/div vvml")) {
				return null;
			}

			if (currPath.startsWith("/div vvshu/div vvlc/div vvml/div vvmlt/ul")) {
				String tail = currPath
						.substring("/div vvshu/div vvlc/div vvml/div vvmlt/ul".length());
				// Here one anchor holds both the picture and the link. The img sets imageSrc, the
				// a tag sets href, and no text is requested.
				if (tail.equalsIgnoreCase("/a")) {
					if (tagName.equalsIgnoreCase("img")) {
						imageSrc = attr.get("src");
					} else if (tagName.equalsIgnoreCase("a")) {
						href = attr.get("href");
					}
				} else if (tail.equalsIgnoreCase("/span title/a")) {
					return this;
				}
			} else if (currPath.equalsIgnoreCase("/div vvshu/div vvlc/div vvml/div vvfy/a")
					&& tagName.equalsIgnoreCase("a")) {
				// This anchor's text is requested so that handleText can tell whether it is the
				// next-page link.
				nextPage = attr.get("href");
				log.fine("check next page? " + nextPage);
				return this;
			}
			return null;
		}

		@Override
		public HTMLTextHandler onCloseTag(String tagName) {
			return null;
		}

		@Override
		public void handleText(String lastTagName, String text) {
			if (vvshMode == VVSHU_MODE_NEW) {
				if (currPath.equals("/div w960 center clear mt1/div pleft/div place/a")) {
					if (text.trim().length() > 0) {
						setTitle(text);
					}
				} else if (currPath.equals("/div w960 center clear mt1/div pleft/div listbox/ul e2/a title")) {
					if (text.trim().length() > 0) {
						// Example: image A followed by a title anchor H1 with text X adds (X, H1,
						// A) and fetches A as the cover. The next item, H2 with text Y and image
						// B, adds (Y, H2, B) but fetches no cover.
						addDownloadTarget(text, href, imageSrc);
						if (!coverImgDone) {
							coverPicDownload(imageSrc);
							coverImgDone = true;
							log.fine("cover download");
						}
					}
				} else if (currPath.endsWith("/div dede_pages/ul pagelist/a")
						&& text.trim().equals("下一页")) {
					setMore(nextPage);
				}
				return;
			}

			if (currPath.equals("/div vvshu/div vvlc/div vvlcl/div vvlclcon/span fh/a")) {
				if (text.trim().length() > 0) {
					setTitle(text);
				}
			} else if (currPath
					.equalsIgnoreCase("/div vvshu/div vvlc/div vvml/div vvmlt/ul"
							+ "/span title/a")) {
				if (text.trim().length() > 0) {
					addDownloadTarget(text, href, imageSrc);
					if (!coverImgDone) {
						coverPicDownload(imageSrc);
						coverImgDone = true;
						log.fine("cover download");
					}
				}
			} else if (text.trim().equals("下一页")) {
				setMore(nextPage);
			}
		}
	}

	@Override
	public void afterParsingPage() throws DownloadException {
	}
}

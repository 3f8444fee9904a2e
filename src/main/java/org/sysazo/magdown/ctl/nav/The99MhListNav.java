/*
 * Parses a chapter list page with the DOM parser, reading the stream as GBK. DomHandler uses the
 * current tag path to pick out the page title, the first cover image inside the replc div and each
 * chapter link inside the vol list; each link's text becomes a download target numbered from 0.
 * Parsing stops when the list's ul closes, then afterParsingPage sets the title and fetches the
 * cover if one was found. categoryName and imageSrc are set once each, since both checks require
 * null.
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

/**
 * 如果访问http://www.99mh.com/comic/3040/这样的章节列表页面， 本类用于解析章节名称以及超链接地址等；
 *
 * 注意本类只负责单次访问，而不处理列表分页
 *
 */
public class The99MhListNav extends BaseBookListNavigator {
    private static Logger log = Logger.getLogger(The99MhListNav.class
            .getName());

    protected String categoryName;
    protected String imageSrc;

    @Override
    protected HTMLTagHandler getHtmlHandler() {
        return null;
    }

    public void handleStream(int status, InputStream is, String charset) throws Exception {
        // The charset argument is not used; the stream is always decoded as GBK.
        ANTLRInputStream in = new ANTLRInputStream(is, "GBK");

        HTMLDomParserLexer lexer = new HTMLDomParserLexer(in);
        RemovableTokenStream tokens = new RemovableTokenStream(lexer);
        HTMLDomParserParser parser = new HTMLDomParserParser(tokens);
        parser.setHandler(new DomHandler());
        try {
            parser.parse();
        } catch (StopParsing stop) {
            log.log(Level.FINER, "stop", stop);
        }

    }

    class DomHandler extends AbstractDomHandler implements HTMLTextHandler {
        private String linkAddress;
        /**
         * Index for the next download target, so chapters are numbered 0, 1, 2 in page order.
         */
        int downloadItemIndex;

        DomHandler() {
            downloadItemIndex = 0;
        }

        public HTMLTextHandler onOpenTag(String tagName,
                                         Map<String, String> attr) {
            // Returning this gets the title's text sent to handleText.
            if (categoryName == null && tagName.equalsIgnoreCase("title")) {
                return this;
            } else if (imageSrc == null && tagName.equalsIgnoreCase("img")
                    && currPath.endsWith("div container/div mainContent/div content/div replc")) {
                imageSrc = attr.get("src");
                log.info(">>> imageSrc=" + imageSrc);
            } else if (tagName.equalsIgnoreCase("a")
                    && currPath.endsWith("div container/div mainContent/div content/div vol/ul bl/a")) {
                // The href is kept until the link's text arrives, which then pairs with it as one
                // target.
                linkAddress = attr.get("href");
                log.info(">>> link href=" + linkAddress);
                return this;
            }
            return null;
        }

        @Override
        public HTMLTextHandler onCloseTag(String tagName) {
            if (tagName.equalsIgnoreCase("ul")
                    && currPath.endsWith("div container/div mainContent/div content/div vol")) {
                // Closing a ul while the path ends at the vol div ends the parse, so the rest of
                // the page is not read.
                throw new StopParsing();
            }
            return null;
        }

        @Override
        public void handleText(String lastTagName, String text) {
            if (lastTagName.equalsIgnoreCase("title")) {
                categoryName = text;
                The99MhListNav.log.info(">>> categoryName=" + text);
            } else {// 实际文本应该是列表名
                The99MhListNav.log.info(">>> linke name=" + text);
                addDownloadTarget(text, linkAddress, downloadItemIndex);
                downloadItemIndex++;
            }
        }
    }

    @Override
    public void afterParsingPage() throws DownloadException {
        // The title is null here if the page had no title tag.
        setTitle(categoryName);
        if(imageSrc != null){
            coverPicDownload(imageSrc);
        }
    }


}

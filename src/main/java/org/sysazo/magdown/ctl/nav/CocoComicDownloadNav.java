/*
 * Gets the same comic data through BaseDownloadNavigator's tag and script callbacks instead of
 * reading lines. beforeParsingPage clears state and reads the server index from the page's "s"
 * parameter. PageHandler fetches each script src and parses it with EmbeddedJsHandler, and it
 * records the keywords meta as a title. EmbeddedJsHandler gathers the PicListUrl paths and each
 * ServerList value. afterParsingPage rejects a page with no image list, and imageAddress picks the
 * server when first called.
 */
package org.sysazo.magdown.ctl.nav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.DownloadUtil;
import org.sysazo.magdown.ctl.BaseDownloadNavigator;
import org.sysazo.magdown.entity.MagazineMetaInfo;
import org.sysazo.magdown.parser.HTMLParseHandlerImpl;
import org.sysazo.magdown.parser.HTMLTagHandler;
import org.sysazo.magdown.parser.HTMLTextHandler;
import org.sysazo.magdown.parser.JsParseHandler;

public class CocoComicDownloadNav extends BaseDownloadNavigator {
    private static Logger log = Logger.getLogger(CocoComicDownloadNav.class.getName());

    private PageHandler pageHandler = new PageHandler();
    private JsParseHandler jsHandler = new EmbeddedJsHandler();
    private String pageTitle = null;
    protected String[] imageAddrs;
    private List<String> serverList = new ArrayList<>();
    private String currServer;
    /**
     * Zero-based index into serverList, so "s=1" maps to 0.
     */
    private int serverIdx = 0;

    @Override
    public void beforeParsingPage() throws DownloadException {
        serverList.clear();
        imageAddrs = null;
        currServer = null;
        serverIdx = 0;
        // "s=2" sets serverIdx to 1; a non-numeric value throws NumberFormatException.
        Map<String, String> params = DownloadUtil.getUrlParameters(pageUrl);
        String s = params.get("s");
        if (s != null && s.length() > 0) {
            serverIdx = Integer.parseInt(s) - 1;
        }
    }

    @Override
    public String imageAddress(int idx) {
        // The server is picked lazily because serverList fills during parsing; it is then reused
        // until beforeParsingPage clears it.
        if (currServer == null) {
            currServer = serverList.get(serverIdx);
        }
        return currServer + imageAddrs[idx];
    }

    @Override
    protected void afterParsingPage() throws DownloadException {
        // Only a missing image list fails; a missing title or server list is not checked here.
        if (imageAddrs == null) {
            throw new DownloadException("很抱歉，不能解析该网站，无法下载，请通知本软件作者");
        }
    }

    @Override
    protected MagazineMetaInfo createMetaInfo() {
        // The metadata carries only the page count.
        return new MagazineMetaInfo(imageAddrs.length);
    }

    @Override
    protected HTMLTagHandler getHtmlHandler() {
        return pageHandler;
    }

    @Override
    protected JsParseHandler getJsHandler() {
        return jsHandler;
    }

    class PageHandler implements HTMLTagHandler {
        @Override
        public HTMLTextHandler handleTag(String tagName, HTMLParseHandlerImpl.Attribute[] attrs, HTMLParseHandlerImpl parser) {
            if (tagName.equalsIgnoreCase("script")) {
                for (HTMLParseHandlerImpl.Attribute attr : attrs) {
                    if (attr.getName().equalsIgnoreCase("src")) {
                        String scriptAddr = attr.getValue();
                        parseJavascript(scriptAddr);
                        return null;
                    }
                }
            } else if (tagName.equalsIgnoreCase("meta")) {
                Map<String, String> attrMap = new HashMap<>();
                for (HTMLParseHandlerImpl.Attribute attr : attrs) {
                    attrMap.put(attr.getName().toLowerCase(), attr.getValue().toLowerCase());
                }
                String name = attrMap.get("name");
                if ("keywords".equals(name)) {
                    pageTitle = attrMap.get("content");
                }
            }
            return null;
        }

        @Override
        public HTMLTextHandler handleCloseTag(String tagName, HTMLParseHandlerImpl parser) {
            return null;
        }
    }

    /**
     * Resolves the address against host and pageUrl. A failure is logged and swallowed, so parsing
     * of the page goes on.
     */
    protected void parseJavascript(String addr) {
        try {
            String jsUrl = DownloadUtil.makeHttpUrl(addr, host, pageUrl);
            log.fine("jsUrl = " + jsUrl);
            parseJavascript(jsUrl,jsHandler);
        } catch (DownloadException de) {
            log.log(Level.SEVERE, "failed to parse js file " + addr, de);
        }
    }

    public class TextHandler implements HTMLTextHandler {
        public String text;

        @Override
        public void handleText(String lastTagName, String text) {
            // Keeps only the latest text passed in.
            this.text = text;
        }
    }

    class EmbeddedJsHandler implements JsParseHandler {
        @Override
        public void onLocalVariableDec(String name, String type, Object value) {
            if (name.equals("PicListUrl")) {
                log.fine("PicListUrl=" + value);
                String addrs = (String) value;
                // The value is cast to String and split on a literal "|".
                imageAddrs = addrs.split(Pattern.quote("|"));
            }
        }

        @Override
        public void onVarAssignment(List<String> left, List<String> right) {
            // Each assignment whose target starts with ServerList appends in script order; the
            // index on the left is not used.
            if (left.get(0).equals("ServerList")) {
                log.fine(left + " = " + right);
                String stringLit = right.get(0);
                // strip the surrounding quotes of the string literal
                serverList.add(stringLit.substring(1, stringLit.length() - 1));
            }
        }
    }


}

/*
 * Finds a comic's image paths and image server by reading an entry page and one script it links.
 * obtainMetaInfo fetches the entry page, and analyseEntryPage takes the PicListUrl list, the first
 * script src and the keywords meta content as title. The script is then fetched, resolved against
 * the entry URL, and analyseJsFile collects the ServerList entries and picks one by the "s"
 * parameter of the entry URL. imageAddress joins that server with each image path, so
 * obtainMetaInfo must run first.
 */
package org.sysazo.magdown.ctl.nav;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.ctl.DownloadNavigator;
import org.sysazo.magdown.ctl.ResponseStreamHandler2;
import org.sysazo.magdown.entity.MagazineMetaInfo;

public class CoCoComicNavigator extends DownloadNavigator {
    private static Logger log = Logger.getLogger(CoCoComicNavigator.class.getName());
    /**
     * Group 1 is the src value, in double or single quotes or bare up to whitespace or '>'.
     */
    protected Pattern jsSrcPat = Pattern.compile("<script[^>]*\\s+src\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)\\s*[^>]*>");
    protected Pattern titlePat = Pattern.compile("<meta name=\"keywords\" content=\"([^\"]+)\"");
    /**
     * Group 1 is the index and group 2 the server; the index is ignored and entries are kept in
     * file order.
     */
    protected Pattern serverItemPat = Pattern.compile("\\s*ServerList\\[([0-9]+)\\]=\"([^\"]*)\"");
    protected String[] imageAddrList;
    protected String jsFile;
    protected String title;
    private String webBase;

    protected String entryURL;
    protected List<String> picServerList = new ArrayList<>();
    private String currServer;

    private ResponseStreamHandler2 rh = new RequestHandler();
    private ResponseStreamHandler2 jsrh  = new JsRequestHandler();

    protected Pattern picListVarPat = Pattern.compile("var\\s+PicListUrl\\s*=\\s*\"([^\"]*)\"");

    @Override
    public MagazineMetaInfo obtainMetaInfo(String entryURL) throws DownloadException {
        this.entryURL = entryURL;
        webBase = webSiteAddress(entryURL);
        conn.request(entryURL, rh);
        String absJsURL = absoluteURL(entryURL, jsFile);
        log.fine("js file URL: " + absJsURL);
        conn.request(absJsURL, jsrh);
        return new MagazineMetaInfo(imageAddrList.length, null, ".jpg", title);
    }

    @Override
    public String imageAddress(int idx) {
        // Plain concatenation with no separator, so server S and path P give SP.
        return currServer + imageAddrList[idx];
    }

    private class RequestHandler implements ResponseStreamHandler2 {
        @Override
        public void handleStream(int status, InputStream in, String charset) throws Exception {
            // A page lacking any of the three fields fails the download with a DownloadException.
            if (! analyseEntryPage(in)) {
                log.warning("很抱歉，不能解析该网站，无法下载，请通知本软件作者");
                throw new DownloadException("很抱歉，不能解析该网站，无法下载，请通知本软件作者");
            }
        }

        @Override
        public void handleException(Exception ex) {

        }
    }

    /**
     * Resets the three fields so that a reused navigator keeps nothing from an earlier page. Each
     * field comes from the first line that matches its pattern. The method returns true once all
     * three are set, or false at end of stream.
     */
    protected boolean analyseEntryPage(InputStream in) throws Exception {
        imageAddrList = null;
        jsFile = null;
        title = null;
        BufferedReader read = makeReaderGBK(in);
        String line = read.readLine();
        // a match re-examines the same line for the remaining fields
        while (line != null) {
            if (imageAddrList == null) {
                Matcher m = picListVarPat.matcher(line);
                if (m.find()) {
                    String addrs = m.group(1);
                    // Pattern.quote is needed because "|" means alternation in a regex; "a|b|c"
                    // yields 3 paths.
                    imageAddrList = addrs.split(Pattern.quote("|"));
                    log.fine(" image list length is " + imageAddrList.length);
                    continue;
                }
            }
            if (jsFile == null) {
                Matcher m = jsSrcPat.matcher(line);
                if (m.find()) {
                    jsFile = m.group(1);
                    if (jsFile.startsWith("\"") || jsFile.startsWith("'")) {
                        // Drops the surrounding quote characters that the pattern's group keeps.
                        jsFile = jsFile.substring(1, jsFile.length() - 1);
                    }
                    log.fine(" js File is " + jsFile);
                    continue;
                }
            }
            if (title == null) {
                Matcher m = titlePat.matcher(line);
                if (m.find()) {
                    title = m.group(1);
                    log.fine(" title << " + title + " >>");
                    continue;
                }
            }
            // Checked before reading on, so the loop ends on the line that supplied the last
            // field.
            if (imageAddrList != null && jsFile != null && title != null) {
                return true;
            }
            line = read.readLine();
        }
        return false;
    }

    private class JsRequestHandler implements ResponseStreamHandler2 {
        @Override
        public void handleStream(int status, InputStream in, String charset) throws Exception {
            analyseJsFile(in);
        }

        @Override
        public void handleException(Exception ex) {

        }
    }

    /**
     * Keeps only the first contiguous run of ServerList lines. For lines A (match), B (match), C
     * (no match), the loop stops after C, with 2 servers.
     */
    protected void analyseJsFile(InputStream in) throws Exception {
        picServerList.clear();
        BufferedReader read = makeReader(in);
        String line = read.readLine();
        boolean everMatched = false;
        boolean lastMatched = false;
        // stop after the first contiguous block of ServerList lines
        while (line != null && !(everMatched && !lastMatched)) {
            Matcher m = serverItemPat.matcher(line);
            // lookingAt means the entry must begin the line, apart from leading whitespace.
            if (m.lookingAt()) {
                everMatched = true;
                lastMatched = true;
                picServerList.add(m.group(2));
            } else {
                lastMatched = false;
            }
            line = read.readLine();
        }
        log.fine("pic server list : " + picServerList);
        // The server defaults to "1". "s=3" selects the third entry, index 2. A non-numeric or
        // out-of-range value throws.
        String server = "1";
        String servera = js_Request("s");
        if (! servera.equals("")) {
            server = servera;
        }
        currServer = picServerList.get(Integer.parseInt(server) - 1);
    }

    /**
     * Parameters after "?" are separated by "*" and the name is matched ignoring case. "?s=2*p=5"
     * gives "2". A name without "=" gives "". With no "?", indexOf is -1 and the whole URL is
     * scanned.
     */
    private String js_Request(String strName) {
        String strHref = entryURL;
        int intPos = strHref.indexOf("?");
        String strRight = strHref.substring(intPos + 1);
        String[] arrTmp = strRight.split(Pattern.quote("*"));
        for (int i = 0; i < arrTmp.length; i++) {
            String[] arrTemp = arrTmp[i].split(Pattern.quote("="));
            if (arrTemp[0].toUpperCase().equals(strName.toUpperCase())) {
                return arrTemp.length > 1 ? arrTemp[1] : "";
            }
        }
        return "";
    }

    protected String absoluteURL(String homePageURL, String targetPath) {
        if (targetPath.startsWith("/")) {
            return "http://" + webBase  + targetPath;
        } else {
            int p = homePageURL.lastIndexOf("/");
            return homePageURL.substring(0, p+1) + targetPath;
        }
    }
}

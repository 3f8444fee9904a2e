/*
 * Pulls a magazine's metadata out of its index page. It reads the whole stream into one string,
 * then takes the optional title and three JavaScript variables: page count, image directory and
 * file suffix. Each variable search starts after the previous match, so the three must appear in
 * that order. If one is missing, it throws an exception that includes the full page text. The
 * parsed values are returned as a MagazineMetaInfo.
 */
package org.sysazo.magdown;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sysazo.magdown.entity.MagazineMetaInfo;

public class MagazinePageParser {
    private static Logger log = Logger.getLogger(MagazinePageParser.class.getName());
    String charSet;
    InputStream input;
    static Pattern pat_pageCount = Pattern.compile("var page = ([0-9]*);");
    static Pattern pat_dir = Pattern.compile("var dir = '([^']*)';");
    static Pattern pat_suffix = Pattern.compile("var gs = '([^']*)'");
    public MagazinePageParser(InputStream is, String charset) {
        input = is;
        charSet = charset;
    }

    public MagazineMetaInfo parse() throws Exception {
        StringWriter sw = new StringWriter();
        BufferedReader read = new BufferedReader(new InputStreamReader(input, charSet));
        
        // The stream is read one character at a time until it ends, decoded with the charset given
        // to the constructor.
        for (int chr = read.read(); chr != -1; chr = read.read()) {
            sw.write(chr);
        }
        String page = sw.toString();

        String title = null;
        int tp = page.indexOf("<title>");
        // A missing title tag or closing tag leaves the title null and does not fail the parse.
        if (tp >= 0) {
        	int tp2 = page.indexOf("</title>", tp + "<title>".length());
        	if (tp2 >= 0) {
        		title = page.substring(tp + "<title>".length(), tp2);
        	}
        }
        Matcher m = pat_pageCount.matcher(page);
        int offset = 0;
        if (!m.find()) {
            throw new Exception("解析杂志首页失败, \"pageCount\" is not available, page content:\n" + page);
        }
        String sPage = m.group(1);
        offset = m.end(1);
        log.fine("page count = " + sPage);
        m = pat_dir.matcher(page);
        if (!m.find(offset)) {
            throw new Exception("解析杂志首页失败, \"dir\" is not available, page content:\n" + page);
        }
        String dir = m.group(1);
        offset = m.end(1);
        log.fine("dir = " + dir);
        m = pat_suffix.matcher(page);
        if (!m.find(offset)) {
            throw new Exception("解析杂志首页失败, \"suffix\" is not available, page content:\n" + page);
        }
        String suffix = m.group(1);
        offset = m.end(1);
        log.fine("suffix = " + suffix);        
        // The page-count pattern also accepts an empty number, and in that case parseInt throws a
        // NumberFormatException.
        return new MagazineMetaInfo(Integer.parseInt(sPage), dir, suffix, title);
    }
}

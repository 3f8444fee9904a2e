/*
 * Checks DownloadUtil's static address and file-name helpers and BookListPaginationModel's joining
 * of More pages. No network or UI is involved. Each case gives literal input and compares exact
 * output.
 */
package org.sysazo.magdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.sysazo.magdown.ctl.BookListBean;
import org.sysazo.magdown.ctl.BookListBeanImpl;
import org.sysazo.magdown.uimodel.BookListPaginationModel;

/**
 * DownloadUtil's address and file-name rules, and the page arithmetic that joins 更多 pages.
 */
public class RulesTest {

	@Test
	public void addressesResolveAgainstTheHostOrThePage() throws Exception {
		// An absolute address comes back unchanged. A path starting with a slash resolves against
		// the host. A bare name replaces the last segment of the page's path.
		assertEquals("http://x/y.html", DownloadUtil.makeHttpUrl("http://x/y.html", "www.vvshu.com", "http://www.vvshu.com/a/"));
		assertEquals("http://www.vvshu.com/js/v.js", DownloadUtil.makeHttpUrl("/js/v.js", "www.vvshu.com", "http://www.vvshu.com/a/b.html"));
		assertEquals("http://www.vvshu.com/a/c.html", DownloadUtil.makeHttpUrl("c.html", "www.vvshu.com", "http://www.vvshu.com/a/b.html"));
		// The parameter t appears twice and keeps its last value, x. u has no value and maps to an
		// empty string. The TreeMap sorts the keys so the printed form is stable.
		assertEquals("{s=2, t=x, u=}", new TreeMap<String, String>(
				DownloadUtil.getUrlParameters("http://www.99mh.com/comic/3040/4253/?s=2&t=1&u=&t=x")).toString());
		// Spaces and plus signs are percent-encoded, slashes stay, and the non-ASCII character
		// becomes its UTF-8 bytes in percent form.
		assertEquals("a%20b/c%2Bd/%E6%9D%82", DownloadUtil.encodeWebPath("a b/c+d/杂"));
		// The value text comes back without its quotes, and null comes back when no such var is
		// declared.
		assertEquals("30", DownloadUtil.findJsVarableDef("page", "var dir = 'x'; var page = 30;"));
		assertEquals("x/", DownloadUtil.findJsVarableDef("dir", "var dir = \"x/\";"));
		assertNull(DownloadUtil.findJsVarableDef("gs", "var page = 30;"));
	}

	@Test
	public void fileNamesLoseTheCharactersThatFoldersCannotHold() {
		// Characters a folder name cannot hold, and the punctuation listed in the second case, are
		// dropped; letters, digits, spaces and CJK text remain.
		assertEquals("ELLE 2010年3月", DownloadUtil.filenameEscape("ELLE: 2010年3月?"));
		assertEquals("abc", DownloadUtil.filenameEscape("a/b|c*<>=+;,#@~`^$!"));
	}

	/**
	 * Builds a list titled T; a "更多" name becomes a More row, and every other name becomes an
	 * entry at that name's address.
	 */
	private static BookListBean page(String... names) {
		List<BookListBean.BookListTarget> targets = new ArrayList<BookListBean.BookListTarget>();
		for (String n : names) {
			targets.add(n.equals("更多") ? new BookListBean.BookMoreListTarget("http://x/next")
					: new BookListBean.BookListTarget(n, "http://x/" + n));
		}
		return new BookListBeanImpl("T", targets);
	}

	@Test
	public void morePagesStartOnThePreviousPagesMoreRow() {
		// Trace: a, b, More is 3 rows. Appending c, d, More replaces the More row: a, b, c, d,
		// More. Appending e replaces it again, giving a to e, 5 rows with no More left. The first
		// page's title stays.
		BookListPaginationModel list = new BookListPaginationModel("http://x/1", page("a", "b", "更多"));
		assertTrue(list.hasMore());
		list.addMore("http://x/2", page("c", "d", "更多"));
		list.addMore("http://x/3", page("e"));
		assertEquals(5, list.getCount());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(list.getName(i));
		}
		assertEquals(Arrays.asList("a", "b", "c", "d", "e"), names);
		assertEquals("http://x/d", list.getTarget(3).getUrl());
		assertFalse(list.hasMore());
		assertEquals("T", list.getTitle());
	}
}

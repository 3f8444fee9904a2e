/*
 * Tests the book-list jobs end to end against the local site server that Sites starts. Some tests
 * give an address to BookListPanelModel and wait for the PropertyChangeEvents its event bus posts.
 * Others call BookListController.parseWebPage directly and compare a one-line summary of the
 * returned BookListBean. The model does its work off the test thread, so each model call is
 * followed by next(...) naming the property it should announce ("data", "more" or "error"). next
 * drops the events that come before the wanted one. The Swing tests find the portal's and the
 * options panel's buttons, fields and boxes with Sites.components and click them.
 */
package org.sysazo.magdown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;
import org.sysazo.magdown.ctl.BookCategoryBean;
import org.sysazo.magdown.ctl.BookListBean;
import org.sysazo.magdown.ctl.BookListController;
import org.sysazo.magdown.ctl.BookListEvent;
import org.sysazo.magdown.ctl.LocationChangeEvent;
import org.sysazo.magdown.ui.OptionsPanel;
import org.sysazo.magdown.ui.PortalPanel;
import org.sysazo.magdown.uimodel.BookListPaginationModel;
import org.sysazo.magdown.uimodel.BookListPanelModel;

import sysazo.util.event.EventBus;
import sysazo.util.event.EventBusListener;

/**
 * The list jobs of both windows, through the portal, the list panel's model and
 * BookListController, against the site stand-in reached through the program's proxy setting.
 */
public class ListJobsTest {
	/**
	 * JUnit 4 makes a new test object for each test method, so the model, its event queue and the
	 * controller start fresh every time.
	 */
	private final BookListPanelModel model = new BookListPanelModel();
	/**
	 * An unbounded queue that the model's listener fills from whichever thread posts the event;
	 * next() takes from it with a timeout.
	 */
	private final BlockingQueue<PropertyChangeEvent> modelEvents = new LinkedBlockingQueue<PropertyChangeEvent>();
	private final BookListController lists = new BookListController();

	@Before
	public void setUp() throws Exception {
		// Sites.port() starts the server on its first call only. The model and the controller each
		// keep their own proxy setting, so both must be pointed at it.
		model.enableProxy(Sites.HOST, Sites.port());
		lists.enableProxy(Sites.HOST, Sites.port());
		// The cast assumes every event on the model's bus is a PropertyChangeEvent; any other type
		// would throw ClassCastException in the posting thread.
		model.getEventBus().addListener(ev -> modelEvents.add((PropertyChangeEvent) ev));
	}

	/**
	 * Drops events until one has the given property name. Each wait lasts at most 20 seconds, so a
	 * job that never reports the property fails the test instead of hanging it. Because earlier
	 * events are discarded, asking for "error" and then "data" also checks that they came in that
	 * order.
	 */
	private PropertyChangeEvent next(String property) throws InterruptedException {
		while (true) {
			PropertyChangeEvent ev = modelEvents.poll(20, TimeUnit.SECONDS);
			assertNotNull("no '" + property + "' event from the model", ev);
			if (ev.getPropertyName().equals(property)) {
				return ev;
			}
		}
	}

	/**
	 * Waits for "data" before reading getCurrentData; reading it sooner could return the list that
	 * was shown before.
	 */
	private BookListPaginationModel open(String url) throws InterruptedException {
		model.setUrl(url, 0, true);
		next("data");
		return model.getCurrentData();
	}

	/** The list's title, then each entry: D (download), L (list), M (更多), its name and address. */
	private static String summary(BookListBean list) {
		// For example, a list titled T with one download entry N at address U gives "T | D N U".
		// An entry that holds a sub-list of 2 entries ends in " (2)" instead of an address.
		StringBuilder s = new StringBuilder(list.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			BookListBean.BookListTarget t = list.getTarget(i);
			// More is tested first. Any target that is neither More nor Download is written as L.
			String kind = t instanceof BookListBean.BookMoreListTarget ? "M"
					: t instanceof BookListBean.BookDownloadTarget ? "D" : "L";
			s.append(" | ").append(kind).append(' ').append(t.getName());
			s.append(t.getSubList() != null ? " (" + t.getSubList().getCount() + ")" : " " + t.getUrl());
		}
		return s.toString();
	}

	@Test
	public void portalShowsTheCategoriesAndItsButtonsFireTheirLocations() throws Exception {
		PortalPanel portal = new PortalPanel();
		List<String> locations = new ArrayList<String>();
		// Each enabled button's click posts a LocationChangeEvent, and the listener keeps its new
		// location. The disabled button fires nothing, so six labels give five locations.
		portal.getLocationEventBus().addListener(ev -> locations.add(((LocationChangeEvent) ev).getNewLocation()));
		List<String> labels = new ArrayList<String>();
		for (JButton b : Sites.components(portal, JButton.class)) {
			labels.add(b.getText() + (b.isEnabled() ? "" : " (disabled)"));
			b.doClick();
		}
		assertEquals("[Coco 漫画, 99 漫画 COMING SOON! (disabled), 杂志迷, 薇薇书杂志, 手动指定下载, 网页下载]", labels.toString());
		assertEquals("[http://www.cococomic.com, http://www.zazhimi.com, http://www.vvshu.com, , [MANUAL]]",
				locations.toString());
		// The manual-download option address yields an empty list, not an exception.
		assertEquals(0, lists.parseWebPage(BookListController.URL_MANUAL_OPT).getCount());
		// Every category from initCategory must carry an image.
		for (BookCategoryBean category : lists.initCategory()) {
			assertNotNull("the image of " + category.getName(), category.getImage());
		}
	}

	@Test
	public void aCategoryOpensItsListAndEntriesOpenTheirSubListsUntilBackReturns() throws Exception {
		// The test builds a three-level history: the portal, then the sub-list of its first row,
		// then a comic opened from that sub-list's first entry. Each goBack then returns one
		// level.
		BookListPaginationModel portal = open("http://www.cococomic.com");
		assertEquals("COCO Comic", portal.getTitle());
		assertEquals("最近更新", portal.getName(0));

		BookListBean.BookListTarget recent = portal.getTarget(0);
		// setData shows a sub-list already held in memory, yet it still posts "data", which must
		// be consumed before the next open.
		model.setData(recent.getSubList(), 0, true);
		next("data");
		assertEquals("最近更新", model.getCurrentData().getTitle());

		BookListPaginationModel comic = open(model.getCurrentData().getTarget(0).getUrl());
		assertEquals("海贼王", comic.getTitle());

		assertTrue(model.goBack());
		assertEquals("最近更新", model.getCurrentData().getTitle());
		assertTrue(model.goBack());
		assertEquals("COCO Comic", model.getCurrentData().getTitle());
		// goBack returns false once only the first list is left.
		assertFalse("from the first list Back leaves the list panel", model.goBack());
	}

	@Test
	public void moreAppendsTheNextPageInPlaceOfTheMoreRow() throws Exception {
		// The first page shows two entries plus a More row, so three rows. The appended page has
		// one entry and no More row. It takes the More row's place, so the count stays 3 and
		// hasMore turns false.
		BookListPaginationModel list = open("http://www.cococomic.com/comiclist/3/");
		assertEquals(3, list.getCount());
		assertTrue(list.hasMore());
		// addMore grows the same object that open returned, which is why list is read again after
		// "more".
		model.addMore(list.getTarget(2).getUrl());
		next("more");
		assertEquals(3, list.getCount());
		assertEquals("海贼王", list.getName(2));
		assertEquals("http://www.cococomic.com/comic/7448/", list.getTarget(2).getUrl());
		assertFalse(list.hasMore());
	}

	@Test
	public void aDownloadTargetOfAnAppendedPageHasItsRowAsItsId() throws Exception {
		// After the second page is appended into row 2, that entry's id is 2: its row in the
		// joined list, not 0, its place on its own page.
		BookListPaginationModel list = open("http://www.vvshu.com/view/elle/");
		model.addMore(list.getTarget(2).getUrl());
		next("more");
		assertEquals("ELLE 2010年2月", list.getName(2));
		assertEquals("ids are the rows the list panel reports on", "0 1 2",
				list.getTarget(0).getId() + " " + list.getTarget(1).getId() + " " + list.getTarget(2).getId());
	}

	@Test
	public void anUnsupportedSiteOrAddressGivesItsReasonAndTheSorryList() throws Exception {
		// The model posts "error" carrying the exception as its new value, then "data" with an
		// empty list titled Sorry.
		model.setUrl("http://www.example.com/list/", 0, true);
		Exception error = (Exception) next("error").getNewValue();
		assertEquals("该网站目前还不支持 www.example.com", error.getMessage());
		next("data");
		assertEquals("Sorry", model.getCurrentData().getTitle());
		assertEquals(0, model.getCurrentData().getCount());

		// Each address is paired with the exact message parseWebPage must give. The two message
		// forms differ by which check turns the address down.
		String[][] unsupported = {
				{ "http://www.vvshu.com/178/index.html", "该地址目前还不支持 http://www.vvshu.com/178/index.html" },
				{ "http://www.cococomic.com/a/b/c/", "不支持资源地址 http://www.cococomic.com/a/b/c/" },
				{ "http://www.cococomic.com/news/1/", "不支持资源地址 http://www.cococomic.com/news/1/" },
				{ "http://www.99mh.com/", "不支持资源地址 http://www.99mh.com/" },
				{ "http://www.zazhimi.com/fashion/vogue/x/", "该地址目前还不支持 http://www.zazhimi.com/fashion/vogue/x/" } };
		for (String[] u : unsupported) {
			try {
				lists.parseWebPage(u[0]);
				// fail is given the address, so the report names which address parsed when it
				// should not have.
				fail(u[0]);
			} catch (DownloadException e) {
				assertEquals(u[1], e.getMessage());
			}
		}
	}

	@Test
	public void theProxySettingCarriesListPagesAndWithoutItTheyGoDirect() throws Exception {
		// Without the proxy the request goes straight out and fails with the network message. The
		// "data" event that follows is read off the queue here, so the later open() does not
		// return on it.
		model.disableProxy();
		model.setUrl("http://www.vvshu.com/type/fashion/", 0, true);
		assertTrue(((Exception) next("error").getNewValue()).getMessage().startsWith("网络不通"));
		next("data");
		model.enableProxy(Sites.HOST, Sites.port());
		assertEquals("时尚杂志", open("http://www.vvshu.com/type/fashion/").getTitle());
	}

	@Test
	public void optionsSendTheProxyOnlyWithAnAddressAndAPortNumber() throws Exception {
		OptionsPanel options = new OptionsPanel();
		List<OptionsPanel.ProxyOptionsEvent> proxies = new ArrayList<OptionsPanel.ProxyOptionsEvent>();
		options.getProxyEventBus().addListener(ev -> proxies.add((OptionsPanel.ProxyOptionsEvent) ev));
		List<JTextField> fields = Sites.components(options, JTextField.class);
		// The host field is the first JTextField, the port the second, and the proxy box is the
		// second JCheckBox in component order.
		JCheckBox box = Sites.components(options, JCheckBox.class).get(1);
		fields.get(0).setText(Sites.HOST);
		// Two passes: "80x8" is not a number, and its event comes out disabled with port 0. "8088"
		// gives an enabled event with that port.
		for (String port : new String[] { "80x8", "8088" }) {
			fields.get(1).setText(port);
			// The click runs on the event thread. The empty invokeAndWait then waits until
			// everything the click queued there has run, so its event is already recorded before
			// the port field changes again.
			SwingUtilities.invokeAndWait(box::doClick);
			SwingUtilities.invokeAndWait(() -> {});
		}
		assertEquals("false 0 true 8088", proxies.get(0).isEnabled() + " " + proxies.get(0).getPort() + " "
				+ proxies.get(1).isEnabled() + " " + proxies.get(1).getPort());
		assertTrue(box.isSelected());
	}

	@Test
	public void aListCoverIsSavedInArchiveAnnouncedAndPaintedAtTheNextStart() throws Exception {
		// Removes the archive folder under the working directory, so the cover file read below can
		// only come from this parse.
		Sites.delete(new File("archive"));
		List<BookListEvent> covers = new ArrayList<BookListEvent>();
		EventBusListener listener = ev -> covers.add((BookListEvent) ev);
		// The global bus is shared by the whole program, so the listener is removed in finally and
		// later tests are not recorded into this list.
		EventBus.getGlobalBus(BookListEvent.class).addListener(listener);
		try {
			lists.parseWebPage("http://www.vvshu.com/view/elle/");
		} finally {
			EventBus.getGlobalBus(BookListEvent.class).removeListener(listener);
		}
		assertEquals(1, covers.size());
		byte[] saved = Files.readAllBytes(new File("archive/179.jpg").toPath());
		assertArrayEquals(saved, covers.get(0).getCoverImage());
		// A newly built model loads its background from the archive, just as the program does when
		// it starts again. try-with-resources closes the stream.
		try (InputStream painted = new BookListPanelModel().getBackgroundImg()) {
			assertArrayEquals(saved, painted.readAllBytes());
		}
	}

	@Test
	public void vvshuListsReadByTheirNavigators() throws Exception {
		// The portal is parsed both with and without the trailing slash, and both forms must give
		// the same portal list.
		assertEquals("薇薇书 | L 热门杂志 (2) | L 时尚杂志 http://www.vvshu.com/type/fashion/"
				+ " | L ELLE世界时装之苑 http://www.vvshu.com/view/elle/ | L 时尚芭莎 http://www.vvshu.com/view/bazaar/",
				summary(lists.parseWebPage("http://www.vvshu.com")));
		// The first portal row holds a sub-list; its second entry must also carry a cover-image
		// address.
		BookListBean hot = lists.parseWebPage("http://www.vvshu.com/").getTarget(0).getSubList();
		assertEquals("http://img.vvshu.com/cover/bazaar.jpg", hot.getTarget(1).getImgUrl());
		assertEquals("时尚杂志 | L ELLE世界时装之苑 http://www.vvshu.com/view/elle/ | L 时尚芭莎 http://www.vvshu.com/view/bazaar/",
				summary(lists.parseWebPage("http://www.vvshu.com/type/fashion/")));
		assertEquals("ELLE世界时装之苑 | D ELLE 2010年4月 http://www.vvshu.com/179/index.html"
				+ " | D ELLE 2010年3月 http://www.vvshu.com/178/index.html | M 更多 http://www.vvshu.com/view/elle/index2.html",
				summary(lists.parseWebPage("http://www.vvshu.com/view/elle/")));
		BookListBean bazaar = lists.parseWebPage("http://www.vvshu.com/view/bazaar/");
		assertEquals("时尚芭莎 | D 时尚芭莎 2010年4月 http://www.vvshu.com/182/index.html"
				+ " | D 时尚芭莎 2010年3月 http://www.vvshu.com/181/index.html | M 更多 http://www.vvshu.com/view/bazaar/index2.html",
				summary(bazaar));
		assertEquals("http://img.vvshu.com/cover/181.jpg", bazaar.getTarget(1).getImgUrl());
	}

	@Test
	public void zazhimiListsReadByTheirNavigators() throws Exception {
		BookListBean portal = lists.parseWebPage("http://www.zazhimi.com");
		assertEquals("Zazhimi | L 时尚杂志 http://www.zazhimi.com/fashion/ | L 汽车杂志 http://www.zazhimi.com/auto/"
				+ " | L 最新时尚 (2) | L 最新汽车 (2)", summary(portal));
		// Row 3 of this portal is the second nested list; only its entries are shown here, since
		// the portal summary shows just its size.
		assertEquals("最新汽车 | D AUTOCAR 2010年4月 http://www.zazhimi.com/auto/autocar/3002.html"
				+ " | D AUTOCAR 2010年3月 http://www.zazhimi.com/auto/autocar/3001.html",
				summary(portal.getTarget(3).getSubList()));
		assertEquals("时尚杂志 | L VOGUE服饰与美容 http://www.zazhimi.com/fashion/vogue/"
				+ " | L COSMOPOLITAN时尚 http://www.zazhimi.com/fashion/cosmo/",
				summary(lists.parseWebPage("http://www.zazhimi.com/fashion/")));
		assertEquals("VOGUE服饰与美容 | D VOGUE 2010年4月 http://www.zazhimi.com/fashion/vogue/1002.html"
				+ " | D VOGUE 2010年3月 http://www.zazhimi.com/fashion/vogue/1001.html",
				summary(lists.parseWebPage("http://www.zazhimi.com/fashion/vogue/")));
	}

	@Test
	public void cococomicListsReadByTheirNavigators() throws Exception {
		BookListBean portal = lists.parseWebPage("http://www.cococomic.com/");
		// Every row of this portal holds a sub-list, so the summary shows sizes only; rows 1 and 3
		// are expanded below.
		assertEquals("COCO Comic | L 最近更新 (2) | L 最新添加 (2) | L 热门排行 (2) | L 按类型分类 (2)", summary(portal));
		assertEquals("最新添加 | L 火影忍者 http://www.cococomic.com/comic/1024/ | L 海贼王 http://www.cococomic.com/comic/7448/",
				summary(portal.getTarget(1).getSubList()));
		assertEquals("按类型分类 | L 少年漫画 http://www.cococomic.com/comiclist/3/ | L 少女漫画 http://www.cococomic.com/comiclist/5/",
				summary(portal.getTarget(3).getSubList()));
		assertEquals("http://img.cococomic.com/cover/7448.jpg", portal.getTarget(0).getSubList().getTarget(0).getImgUrl());
		assertEquals("少年漫画 | L 海贼王 http://www.cococomic.com/comic/7448/ | L 火影忍者 http://www.cococomic.com/comic/1024/"
				+ " | M 更多 http://www.cococomic.com/comiclist/3/2.htm",
				summary(lists.parseWebPage("http://www.cococomic.com/comiclist/3/")));
		assertEquals("海贼王 | D 第1话 http://www.cococomic.com/comic/7448/87410/?s=2"
				+ " | D 第2话 http://www.cococomic.com/comic/7448/87411/?s=1",
				summary(lists.parseWebPage("http://www.cococomic.com/comic/7448/")));
	}

	@Test
	public void the99mhAndSuicideGirlsListsReadByTheirNavigators() throws Exception {
		// Chapter addresses keep their query parameter, and the summary compares it with the rest
		// of the address.
		assertEquals("海贼王 | D 第1卷 http://www.99mh.com/comic/3040/4253/?s=2 | D 第2卷 http://www.99mh.com/comic/3040/4254/?s=1",
				summary(lists.parseWebPage("http://www.99mh.com/comic/3040/")));
		assertEquals("Suicide Girls | D SG Tour http://suicidegirls.com/join/gallery///html/",
				summary(lists.parseWebPage("http://suicidegirls.com/")));
	}
}

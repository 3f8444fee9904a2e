/*
 * Runs the download jobs end to end, with every request sent through the proxy at Sites.HOST and
 * Sites.port(). tickAll parses a list page and selects its books for BookDownloadController, whose
 * progress the tests read from the global BookDownloadEvent bus. Other tests drive the list
 * panel's button, per-site controllers from DownloadControllerFactory, DownloadContorller2 and
 * ImageIconCache. Controllers get the proxy through enableProxy; the panel and the icon cache get
 * it through the JVM-wide http.proxyHost and http.proxyPort properties, which are cleared in
 * finally so later tests are unaffected. Each test starts with an empty "download" folder and its
 * own status list, which recorder() fills from the worker threads.
 */
package org.sysazo.magdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;
import org.sysazo.magdown.ctl.BookDownloadController;
import org.sysazo.magdown.ctl.BookDownloadEvent;
import org.sysazo.magdown.ctl.BookListBean;
import org.sysazo.magdown.ctl.BookListController;
import org.sysazo.magdown.ctl.DownloadContorller2;
import org.sysazo.magdown.ctl.DownloadNavigator;
import org.sysazo.magdown.ctl.UrlResouceCacheHandler;
import org.sysazo.magdown.entity.MagazineMetaInfo;
import org.sysazo.magdown.ui.BookListPanel;
import org.sysazo.magdown.ui.ImageIconCache;

import sysazo.util.event.EventBus;
import sysazo.util.event.EventBusListener;

/**
 * The download jobs of both windows, through BookDownloadController, DownloadControllerFactory and
 * the controllers it returns, and ImageIconCache, against the site stand-in.
 */
public class DownloadJobsTest {
	/**
	 * Synchronized because recorder() callbacks run on download worker threads while the test
	 * thread reads and polls the list; JUnit 4 makes a new instance per test, so each test starts
	 * with it empty.
	 */
	private final List<String> status = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Runs before every test so that file listings and the "exists" detection see only files the
	 * current test wrote.
	 */
	@Before
	public void cleanDownloads() throws IOException {
		Sites.delete(new File("download"));
	}

	/**
	 * Parses the list page through the proxy and selects every BookDownloadTarget, skipping
	 * entries of any other target type; the result keeps page order, so get(0) is the first book
	 * listed.
	 */
	private List<BookListBean.BookDownloadTarget> tickAll(String listUrl) throws Exception {
		BookListController lists = new BookListController();
		lists.enableProxy(Sites.HOST, Sites.port());
		BookListBean list = lists.parseWebPage(listUrl);
		List<BookListBean.BookDownloadTarget> targets = new ArrayList<BookListBean.BookDownloadTarget>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getTarget(i) instanceof BookListBean.BookDownloadTarget) {
				BookListBean.BookDownloadTarget t = (BookListBean.BookDownloadTarget) list.getTarget(i);
				t.setSelected(true);
				targets.add(t);
			}
		}
		return targets;
	}

	/**
	 * Gives the sorted file names, or "[]" when File.list returns null because the folder was
	 * never created, so a missing folder compares as empty.
	 */
	private static String files(File folder) {
		String[] names = folder.list();
		return names == null ? "[]" : new TreeSet<String>(Arrays.asList(names)).toString();
	}

	@Test
	public void tickedBooksDownloadIntoListAndBookFoldersCountingTheirPages() throws Exception {
		List<BookListBean.BookDownloadTarget> targets = tickAll("http://www.vvshu.com/view/elle/");
		BlockingQueue<BookDownloadEvent> events = new LinkedBlockingQueue<BookDownloadEvent>();
		EventBusListener listener = ev -> events.add((BookDownloadEvent) ev);
		EventBus.getGlobalBus(BookDownloadEvent.class).addListener(listener);
		try {
			BookDownloadController downloader = new BookDownloadController();
			downloader.enableProxy(Sites.HOST, Sites.port());
			downloader.setDownloadTargets(targets);
			// The padded title is expected to become the trimmed folder name "download/ELLE世界时装之苑"
			// checked below.
			downloader.startDownload(" ELLE世界时装之苑 ");
			// per book: start (1), its last page counted, stop (2); all done (8) at the end
			List<String> first = new ArrayList<String>();
			List<String> second = new ArrayList<String>();
			// Each poll waits up to 20 s; a null event means the download stalled, and the loop
			// ends on the first all-done event.
			for (BookDownloadEvent ev = null; ev == null || ev.getStatus() != BookDownloadEvent.STATUS_ALL_DONE;) {
				ev = events.poll(20, TimeUnit.SECONDS);
				assertNotNull("the download did not end", ev);
				// Any event whose target is not the first book goes into second; that includes the
				// all-done event, which is why 8 closes the second list.
				List<String> seen = ev.getDownloadTarget() == targets.get(0) ? first : second;
				// Page events are recorded only for a book's last page, so the expected lists do
				// not depend on how many page events come before it: the first book's four pages
				// give "4/4".
				if (ev.getStatus() != BookDownloadEvent.STATUS_BOOK_PAGE) {
					seen.add(String.valueOf(ev.getStatus()));
				} else if (ev.getCurrPageNo() == ev.getDownloadTarget().getPageCount()) {
					seen.add(ev.getCurrPageNo() + "/" + ev.getDownloadTarget().getPageCount());
				}
			}
			assertEquals("[1, 4/4, 2]", first.toString());
			assertEquals("[1, 6/6, 2, 8]", second.toString());
		} finally {
			// The bus is global, so a listener left behind would still receive the events of later
			// tests.
			EventBus.getGlobalBus(BookDownloadEvent.class).removeListener(listener);
		}
		File list = new File("download/ELLE世界时装之苑");
		assertEquals("[001.jpg, 002.jpg, 003.jpg, 004.jpg]", files(new File(list, "ELLE 2010年4月")));
		assertEquals("[001.jpg, 002.jpg, 003.jpg, 004.jpg, 005.jpg, 006.jpg]", files(new File(list, "ELLE 2010年3月")));
		// Reading the file back as an image shows that real image bytes were saved, not only a
		// file of that name.
		assertNotNull(ImageIO.read(new File(list, "ELLE 2010年3月/006.jpg")));
	}

	/**
	 * Downloads every book of a list, pauses on the first event that pauseOn accepts (or before the
	 * start, without pauseOn), waits for the message that shows the pause took hold, sees that the
	 * download does not end, and resumes.
	 */
	private void pauseAndResume(String listUrl, String title, Predicate<BookDownloadEvent> pauseOn, String pausedMessage)
			throws Exception {
		List<BookListBean.BookDownloadTarget> targets = tickAll(listUrl);
		BookDownloadController downloader = new BookDownloadController();
		downloader.enableProxy(Sites.HOST, Sites.port());
		CountDownLatch paused = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		EventBusListener listener = ev -> {
			BookDownloadEvent e = (BookDownloadEvent) ev;
			// Once the pause has taken hold (latch at zero), no further event pauses again. In the
			// pre-start case pauseOn is null and the pause is set before startDownload instead.
			if (paused.getCount() > 0 && pauseOn != null && pauseOn.test(e)) {
				downloader.pauseDownalod();
			} else if (pausedMessage.equals(e.getMessage())) {
				paused.countDown();
			} else if (e.getStatus() == BookDownloadEvent.STATUS_ALL_DONE) {
				done.countDown();
			}
		};
		EventBus.getGlobalBus(BookDownloadEvent.class).addListener(listener);
		try {
			downloader.setDownloadTargets(targets);
			if (pauseOn == null) {
				downloader.pauseDownalod();
			}
			downloader.startDownload(title);
			assertTrue(paused.await(20, TimeUnit.SECONDS));
			// While paused, no all-done event may arrive within one second.
			assertFalse("paused, the download does not end", done.await(1, TimeUnit.SECONDS));
			downloader.resumeDownload();
			assertTrue(done.await(20, TimeUnit.SECONDS));
		} finally {
			EventBus.getGlobalBus(BookDownloadEvent.class).removeListener(listener);
		}
	}

	@Test
	public void aPausedBookDownloadGoesOnOnlyAfterResume() throws Exception {
		// Pauses on the first page-1 event and expects the message "暂停"; after resume every page
		// of both books must be present.
		pauseAndResume("http://www.zazhimi.com/auto/autocar/", "AUTOCAR汽车杂志", e -> e.getCurrPageNo() == 1, "暂停");
		assertEquals(6, new File("download/AUTOCAR汽车杂志/AUTOCAR 2010年4月").list().length);
		assertEquals(4, new File("download/AUTOCAR汽车杂志/AUTOCAR 2010年3月").list().length);
	}

	@Test
	public void aBookThatWaitedForResumeIsDownloadedAfterIt() throws Exception {
		// paused on the first book's start, while its pages are checked: the second book waits (挂起)
		pauseAndResume("http://www.vvshu.com/view/bazaar/", "时尚芭莎", e -> e.getStatus() == BookDownloadEvent.STATUS_START, "挂起");
		assertEquals("[001.jpg, 002.jpg, 003.jpg, 004.jpg]", files(new File("download/时尚芭莎/时尚芭莎 2010年4月")));
		assertEquals("[001.jpg, 002.jpg, 003.jpg, 004.jpg, 005.jpg, 006.jpg]", files(new File("download/时尚芭莎/时尚芭莎 2010年3月")));
	}

	@Test
	public void whileAnotherListIsShownAListDownloadKeepsItsRowsAndItsPauseAndResumeButton() throws Exception {
		System.setProperty("http.proxyHost", Sites.HOST);
		System.setProperty("http.proxyPort", String.valueOf(Sites.port()));
		BookListPanel panel = new BookListPanel();
		try {
			JTable table = Sites.components(panel, JTable.class).get(0);
			// The button is found by its start text "下载"; the same button later shows "继续" while
			// paused and "下载" again once the download has ended.
			JButton button = Sites.components(panel, JButton.class).stream().filter(b -> "下载".equals(b.getText())).findFirst().get();
			show(panel, table, "http://www.vvshu.com/view/elle/", 3);
			// Column 2 holds each row's download target; the first two rows are ticked.
			for (int row = 0; row < 2; row++) {
				((BookListBean.BookDownloadTarget) table.getValueAt(row, 2)).setSelected(true);
			}
			// Both clicks run back to back on the event thread, so the download is paused straight
			// after it starts.
			SwingUtilities.invokeAndWait(() -> {
				button.doClick(); // 下载
				button.doClick(); // 暂停
			});
			// Switching to a one-row list must leave the button showing the paused download's
			// state.
			show(panel, table, "http://suicidegirls.com/", 1);
			assertEquals("继续", button.getText());
			SwingUtilities.invokeAndWait(button::doClick);
			// The button returning to "下载" is the sign that the resumed download has finished.
			await("the download did not end", () -> "下载".equals(button.getText()));
			// Column 3 of the list now shown must stay empty: the download's messages belong to
			// the other list's rows.
			assertEquals("no message of the download on this list's row", "", table.getValueAt(0, 3));
		} finally {
			panel.removeNotify();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertEquals(4, new File("download/ELLE世界时装之苑/ELLE 2010年4月").list().length);
		assertEquals(6, new File("download/ELLE世界时装之苑/ELLE 2010年3月").list().length);
	}

	/**
	 * Loads the page on the event thread and polls until the table has the expected row count; the
	 * empty invokeAndWait then lets the events already queued on the event thread run before the
	 * caller reads the table.
	 */
	private static void show(BookListPanel panel, JTable table, String url, int rows) throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.go(url, 0, true));
		await(url + " did not show", () -> table.getRowCount() == rows);
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	public void aPauseBeforeAnyBookBeganHoldsTheFirstBookUntilResume() throws Exception {
		// With pauseOn null the pause is set before startDownload, and the expected message is
		// "挂起".
		pauseAndResume("http://www.99mh.com/comic/3040/", "海贼王", null, "挂起");
		assertEquals(5, new File("download/海贼王/第1卷").list().length);
		assertEquals(4, new File("download/海贼王/第2卷").list().length);
	}

	@Test
	public void eachDownloadNavigatorGivesThePageCountAndTheImageOfEveryPage() throws Exception {
		// Each row holds a page address, the expected "pageCount title", and a regex for image
		// addresses. [12] and [16] are character classes: for vvshu, page 1 must match img1 or
		// img2 with 001.jpg, and page 6 with 006.jpg.
		String[][] checks = {
				{ "http://www.vvshu.com/178/index.html", "6 null", "http://img[12].vvshu.com/upload/elle/2010-03/00[16].jpg" },
				{ "http://www.zazhimi.com/fashion/vogue/1002.html", "6 null",
						"http://pic[12].zazhimi.com/aazzmpic/fashion/vogue/1002/00[16].jpg" },
				{ "http://www.cococomic.com/comic/7448/87410/?s=2", "5 null", "http://img2.cococomic.com/comic/7448/87410/00[15].jpg" },
				{ "http://www.99mh.com/comic/3040/4253/?s=2", "5 海贼王 第1卷", "http://img2.99mh.com/3040/4253/0[15].jpg" },
				{ "http://suicidegirls.com/join/gallery///html/", "4 null",
						"http://cdn.suicidegirls.com/134/0/0/18069/large_0[14].jpg" } };
		DownloadControllerFactory factory = new DownloadControllerFactory();
		for (String[] check : checks) {
			MultiDownloadController ctl = factory.getControllerByURL(check[0]);
			ctl.enableProxy(Sites.HOST, Sites.port());
			MagazineMetaInfo info = ctl.retrieveMetaInfo(check[0]);
			// The title is null except for the 99mh chapter, which gives "海贼王 第1卷".
			assertEquals(check[0], check[1], info.getPageCount() + " " + info.getTitle());
			assertTrue(ctl.picAddress(1), ctl.picAddress(1).matches(check[2]));
			assertTrue(ctl.picAddress(info.getPageCount()).matches(check[2]));
			// An IOException in the reader yields null, so the getWidth check below fails on it
			// instead of passing silently.
			BufferedImage first = ctl.downloadSingleFile(1, in -> {
				try {
					return ImageIO.read(in);
				} catch (IOException e) {
					return null;
				}
			}, true);
			assertEquals(300, first.getWidth());
		}
		// With the proxy off, the request goes out directly, and the test expects the host lookup
		// to fail and appear as the cause of the DownloadException.
		MultiDownloadController ctl = factory.getControllerByURL("http://www.vvshu.com/178/index.html");
		ctl.disableProxy();
		try {
			ctl.retrieveMetaInfo("http://www.vvshu.com/178/index.html");
			fail("without the proxy the site is not reachable");
		} catch (DownloadException e) {
			assertTrue(e.getCause() instanceof java.net.UnknownHostException);
		}
		// The home page still gets a controller from the factory; only retrieveMetaInfo rejects
		// it, with the quoted message.
		ctl = factory.getControllerByURL("http://www.vvshu.com/");
		ctl.enableProxy(Sites.HOST, Sites.port());
		try {
			ctl.retrieveMetaInfo("http://www.vvshu.com/");
			fail("the home page is no magazine");
		} catch (DownloadException e) {
			assertEquals("很抱歉，不能解析该网站，无法下载，请通知本软件作者", e.getMessage());
		}
		// An unsupported host is rejected by the factory itself; the message gives the address
		// without its scheme.
		try {
			factory.getControllerByURL("http://www.example.com/1.html");
			fail();
		} catch (DownloadException e) {
			assertEquals("Sorry, the web site www.example.com/1.html is not supported", e.getMessage());
		}
	}

	/**
	 * Turns callbacks into short strings: a start keeps the message up to its first space, so
	 * every start message must contain one; done and fail keep the first seven characters of the
	 * file name, such as "001.jpg", and done adds the worker id.
	 */
	private DownloadStatusHandler recorder() {
		return new DownloadStatusHandler() {
			public void onFileDownloadStart(int threadId, String msg) {
				status.add("start " + msg.substring(0, msg.indexOf(' ')));
			}

			public void onFileDownloadDone(int threadId, String fileName) {
				status.add("done " + fileName.substring(0, 7) + " by " + threadId);
			}

			public void onFileDownloadFail(int threadId, String fileName, Throwable ex, String reason) {
				status.add("fail " + fileName.substring(0, 7));
			}

			public void onAllDownloadDone(int count) {
				status.add("all " + count);
			}

			public void onFileExists(int threadId, String fileName) {
				status.add("exists " + fileName);
			}

			public void onPaused(int threadId, String fileName) {
				status.add("paused " + threadId);
			}
		};
	}

	/**
	 * The page count, folder and suffix come from retrieveMetaInfo, and dir and suffix must be set
	 * before startDownload; range, threads and folder are left to the caller.
	 */
	private MultiDownloadController checked(String url) throws Exception {
		MultiDownloadController ctl = new DownloadControllerFactory().getControllerByURL(url);
		ctl.enableProxy(Sites.HOST, Sites.port());
		MagazineMetaInfo info = ctl.retrieveMetaInfo(url);
		ctl.setDirUrl(info.getDir());
		ctl.setFileSuffix(info.getImageSuffix());
		return ctl;
	}

	@Test
	public void selfServiceDownloadsItsRangeWithItsThreadsAndSkipsFilesAlreadyThere() throws Exception {
		MultiDownloadController ctl = checked("http://www.vvshu.com/178/index.html");
		File folder = new File("download/self");
		folder.mkdirs();
		// A one-byte 003.jpg already exists: it must be reported as existing, keep its length of
		// 1, and be left out of the count, so pages 2 to 5 give "all 3".
		Files.write(new File(folder, "003.jpg").toPath(), new byte[] { 1 });
		ctl.setStartIndex(2);
		ctl.setEndIndex(5);
		ctl.setNumOfThread(3);
		ctl.setDownloadFolder(folder);
		ctl.startDownload(recorder());
		ctl.joinDownloadThreads();
		assertEquals("[002.jpg, 003.jpg, 004.jpg, 005.jpg]", files(folder));
		assertEquals(1, new File(folder, "003.jpg").length());
		assertTrue(status.contains("exists 003.jpg"));
		assertEquals("all 3", status.get(status.size() - 1));
		// matches needs the whole string, so this rejects worker ids 4 to 9; with ids numbered
		// from 1 (see "paused 1"), only the three set threads may download.
		for (String s : status) {
			assertFalse(s, s.matches("done .* by [4-9]"));
		}
	}

	@Test
	public void pausedWorkersWaitUntilTheDownloadIsResumed() throws Exception {
		MultiDownloadController ctl = checked("http://www.cococomic.com/comic/1024/20480/?s=1");
		File folder = new File("download/paused");
		ctl.setStartIndex(1);
		ctl.setEndIndex(4);
		ctl.setNumOfThread(2);
		ctl.setDownloadFolder(folder);
		ctl.setPause(true);
		ctl.startDownload(recorder());
		// The 300 ms sleep gives a stray download time to show up before the test checks that only
		// the two pause reports exist and the folder is empty.
		await("no worker paused", () -> status.size() >= 2);
		Thread.sleep(300);
		assertEquals("[paused 1, paused 2]", new TreeSet<String>(status).toString());
		assertEquals("[]", files(folder));
		ctl.setPause(false);
		ctl.joinDownloadThreads();
		assertEquals("[001.jpg, 002.jpg, 003.jpg, 004.jpg]", files(folder));
	}

	@Test
	public void anInterruptedDownloadEndsWhilePausedOrBetweenAttemptsAndReportsItsEnd() throws Exception {
		MultiDownloadController ctl = checked("http://www.cococomic.com/comic/1024/20480/?s=1");
		ctl.setStartIndex(1);
		ctl.setEndIndex(4);
		ctl.setNumOfThread(2);
		ctl.setDownloadFolder(new File("download/interrupted"));
		ctl.setPause(true);
		ctl.startDownload(recorder());
		// The interrupt comes once the second worker has paused; afterwards no file may count
		// ("all 0") and the controller must no longer report itself started.
		waitFor("paused 2");
		ctl.interruptDownload();
		ctl.joinDownloadThreads();
		assertEquals("all 0", status.get(status.size() - 1));
		assertFalse(ctl.isStarted());

		status.clear();
		DownloadContorller2 missing = missingFileController();
		missing.startDownload(recorder());
		// This time the interrupt comes between attempts, after the first retry; the failure must
		// not be reported, only the end with "all 0".
		waitFor("start 第1次下载失败，尝试再次下载001.dat");
		missing.interruptDownload();
		missing.joinDownloadThreads();
		assertFalse(status.toString(), status.contains("fail 001.dat"));
		assertEquals("all 0", status.get(status.size() - 1));
	}

	private void waitFor(String s) throws InterruptedException {
		await("no '" + s + "'", () -> status.contains(s));
	}

	/**
	 * Polls every 20 ms and fails with the given message once 20 s have passed.
	 */
	private static void await(String failure, BooleanSupplier done) throws InterruptedException {
		for (long deadline = System.currentTimeMillis() + 20000; !done.getAsBoolean();) {
			assertTrue(failure, System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	private DownloadContorller2 missingFileController() throws IOException {
		DownloadContorller2 ctl = new DownloadContorller2("http://img1.vvshu.com/");
		ctl.setNavigator(new DownloadNavigator() {
			public String imageAddress(int idx) {
				return "http://img1.vvshu.com/missing/" + idx + ".dat";
			}
		});
		ctl.enableProxy(Sites.HOST, Sites.port());
		ctl.setStartIndex(1);
		ctl.setEndIndex(1);
		ctl.setNumOfThread(1);
		ctl.setFileSuffix(".dat");
		ctl.setDownloadFolder(new File("download/missing"));
		return ctl;
	}

	@Test
	public void aFileTheServerDoesNotHaveIsTriedFiveTimesThenReportedFailed() throws Exception {
		DownloadContorller2 ctl = missingFileController();
		ctl.startDownload(recorder());
		ctl.joinDownloadThreads();
		// One first attempt plus five retries gives six start reports, then one failure and a
		// total of zero.
		assertEquals(Arrays.asList("start 001.dat", "start 第1次下载失败，尝试再次下载001.dat", "start 第2次下载失败，尝试再次下载001.dat",
				"start 第3次下载失败，尝试再次下载001.dat", "start 第4次下载失败，尝试再次下载001.dat", "start 第5次下载失败，尝试再次下载001.dat",
				"fail 001.dat", "all 0"), status);
	}

	@Test
	public void entryImagesLoadThroughTheCacheAndAreKeptInArchive() throws Exception {
		File archive = new File("archive-icons");
		Sites.delete(archive);
		String url = "http://img.cococomic.com/cover/1024.jpg";
		BlockingQueue<Object> loaded = new LinkedBlockingQueue<Object>();
		UrlResouceCacheHandler<ImageIcon> handler = new UrlResouceCacheHandler<ImageIcon>() {
			public void handleResourceLoaded(String u, ImageIcon icon) {
				loaded.add(icon);
			}

			public void handleResourceError(String u, Exception ex) {
				loaded.add(ex);
			}
		};
		System.setProperty("http.proxyHost", Sites.HOST);
		System.setProperty("http.proxyPort", String.valueOf(Sites.port()));
		try {
			ImageIconCache cache = new ImageIconCache(archive);
			// The first request returns null and delivers the icon later through the handler; the
			// second returns it at once from memory.
			assertNull(cache.getResource(url, "http://www.cococomic.com/", handler));
			ImageIcon icon = (ImageIcon) loaded.poll(20, TimeUnit.SECONDS);
			assertEquals(75 + "x" + 100, icon.getIconWidth() + "x" + icon.getIconHeight());
			assertEquals(icon, cache.getResource(url, "http://www.cococomic.com/", handler));
			String missing = "http://img.cococomic.com/cover/missing";
			// The same missing address is requested twice, and each call must report an error
			// again, so a failure is not kept.
			for (int tries = 0; tries < 2; tries++) {
				assertNull(cache.getResource(missing, "http://www.cococomic.com/", handler));
				assertTrue("a failed image is tried again", loaded.poll(20, TimeUnit.SECONDS) instanceof Exception);
			}
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// Gives the archive time to be written; exactly one file shows that the failed address
		// left nothing there.
		Thread.sleep(200);
		assertEquals(1, archive.list().length);
		// A new cache created after the proxy properties were cleared must still deliver the icon,
		// which it can only read back from the archive.
		ImageIconCache restarted = new ImageIconCache(archive);
		assertNull(restarted.getResource(url, "http://www.cococomic.com/", handler));
		Object kept = loaded.poll(20, TimeUnit.SECONDS);
		assertTrue("read back from archive without the site: " + kept, kept instanceof ImageIcon);
		assertEquals(100, ((ImageIcon) kept).getIconHeight());
	}
}

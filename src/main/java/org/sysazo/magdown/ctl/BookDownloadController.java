/*
 * Downloads a list of books one task per book, and reports progress as BookDownloadEvents on the
 * global bus. startDownload queues a DownloadTask for each target on the background controller.
 * Each selected target gets a download controller chosen by its URL, with the proxy settings
 * applied. The task records the target as current under this object's lock and waits there while
 * paused. It then fetches metadata, configures the page range and folder, and blocks until the
 * book's threads finish. SingleBookDownloadHandler turns per-file callbacks into events, and
 * pause/resume share the lock with the tasks.
 */
package org.sysazo.magdown.ctl;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import sysazo.util.BackgroundWorkController;
import sysazo.util.event.EventBus;

import org.sysazo.magdown.DownloadControllerFactory;
import org.sysazo.magdown.DownloadStatusHandler;
import org.sysazo.magdown.DownloadUtil;
import org.sysazo.magdown.MultiDownloadController;
import org.sysazo.magdown.entity.MagazineMetaInfo;

/**
 * 书籍下载控制器，下载指定书籍列表。
 */
public class BookDownloadController {
	private	static Logger log=Logger
			.getLogger(BookDownloadController.class.getName());
	/**
	 * Must be set before startDownload, which reads its size.
	 */
	private List<BookListBean.BookDownloadTarget> downloadTargets;
	private BackgroundWorkController background;
	private EventBus<BookDownloadEvent> eventBus;
	private DownloadControllerFactory ctlFactory=new DownloadControllerFactory();
	private SingleBookDownloadHandler singleBookDownH=new SingleBookDownloadHandler();
	/** 父目录名，位于download目录下 */
	private String parentFolder;

	/** 当前下载的目标 */
	private BookListBean.BookDownloadTarget currTarget;
	/**
	 * Reset to 0 when each book starts and increased under the lock for each finished file.
	 */
	private int pageNo;

	/** 是否“挂起” */
	private boolean paused=false;
	/** 当前主下载控制器引用，可“挂起”使用 */
	private MultiDownloadController coreDownloadCtl;
	/**
	 * Book index stays -1 if the pause comes before any book has started.
	 */
	private BookDownloadPauseBean pauseBean;

	private int proxyPort;
	private String proxyAddress;
	/**
	 * Read when each task starts, so a change applies only to books not yet begun.
	 */
	private boolean proxyEnabled;

	public BookDownloadController() {
		background=new BackgroundWorkController(1, 1, true);
		eventBus=EventBus.getGlobalBus(BookDownloadEvent.class);
	}
	public List<BookListBean.BookDownloadTarget> getDownloadTargets() {
		return downloadTargets;
	}
	public void setDownloadTargets(List<BookListBean.BookDownloadTarget> downloadTargets) {
		this.downloadTargets=downloadTargets;
	}
	public void setParentFolder(String name) {
		// Trimmed first, so leading or trailing spaces never reach the folder name.
		parentFolder=DownloadUtil.filenameEscape(name.trim());// 清除前后空格
	}
	/** 开始下载 */
	public void startDownload(String bookTitle) {
		setParentFolder(bookTitle);
		log.fine("number of Books to download="+downloadTargets.size());
		// 逐个加入后台任务下载
		for (int i=0; i < downloadTargets.size(); i++) {
			BookListBean.BookDownloadTarget t=downloadTargets.get(i);
			// Only the final index is flagged as last; with 3 targets, task 2 fires the ALL_DONE
			// event.
			background
					.addTask(new DownloadTask(t, i == downloadTargets.size() - 1));
		}
	}
	/**
	 * 暂停下载：记录当前书籍，并暂停正在进行的下载。
	 */
	public void pauseDownalod() {
		// The pause state is recorded under the lock shared with the tasks, so a task that starts
		// later sees paused. The running controller is then paused outside the lock. Before the
		// first book's task there is neither a current book nor a controller.
		synchronized (this) {
			pauseBean=new BookDownloadPauseBean();
			if (currTarget!=null)
				pauseBean.setBookIndex(currTarget.getId());
			paused=true;
		}
		if (coreDownloadCtl!=null && coreDownloadCtl.isStarted()) {
			coreDownloadCtl.setPause(true);
		}
	}
	/**
	 * notifyAll wakes a task blocked in execute waiting to start, and the running controller, if
	 * paused, is resumed.
	 */
	public synchronized void resumeDownload() {
		paused=false;
		notifyAll();
		if (coreDownloadCtl!=null && coreDownloadCtl.isPause()) {
			coreDownloadCtl.setPause(false);
		}
	}
	/**
	 * 启用代理
	 * 
	 * @param address
	 *            代理服务器地址
	 * @param port
	 *            代理服务器端口
	 */
	public void enableProxy(String address, int port) {
		this.proxyAddress=address;
		this.proxyPort=port;
		this.proxyEnabled=true;
	}
	public void disableProxy() {
		proxyEnabled=false;
	}
	class SingleBookDownloadHandler implements DownloadStatusHandler {
		public void onAllDownloadDone(int totalDownload) {
			BookDownloadEvent event=new BookDownloadEvent(BookDownloadController.this,
					currTarget, BookDownloadEvent.STATUS_BOOK_PAGE);
			event.setMessage("下载完毕 "+totalDownload);
			eventBus.fireEvent(event);
		}
		public void onFileDownloadDone(int threadId, final String filename) {
			BookDownloadEvent event=null;
			// Locked because pageNo and currTarget are reset by a starting task; building the
			// event inside the lock keeps its page number matched to the counter.
			synchronized (BookDownloadController.this) {
				event=new BookDownloadEvent(BookDownloadController.this,
						currTarget, BookDownloadEvent.STATUS_BOOK_PAGE);
				pageNo++;
				currTarget.setDownloadingPage(pageNo);
				event.setCurrPageNo(pageNo);
			}
			eventBus.fireEvent(event);
		}
		public void onFileDownloadStart(int threadId, final String filename) {
			BookDownloadEvent event=new BookDownloadEvent(BookDownloadController.this,
					currTarget, BookDownloadEvent.STATUS_BOOK_PAGE);
			event.setMessage("下载 "+filename);
			eventBus.fireEvent(event);
		}
		public void onFileDownloadFail(int threadId, String url,
				Throwable throwable, String message) {
			BookDownloadEvent event=new BookDownloadEvent(BookDownloadController.this,
					currTarget, BookDownloadEvent.STATUS_BOOK_PAGE);
			event.setMessage("出错:"+url+" 信息："+message);
			eventBus.fireEvent(event);
		}
		public void onFileExists(int threadId, String filename) {
			BookDownloadEvent event=new BookDownloadEvent(BookDownloadController.this,
					currTarget, BookDownloadEvent.STATUS_BOOK_PAGE);
			event.setMessage("文件已存在:"+filename);
			eventBus.fireEvent(event);
		}
		public void onPaused(int threadId, String filename) {
			BookDownloadEvent event=new BookDownloadEvent(BookDownloadController.this,
					currTarget, BookDownloadEvent.STATUS_BOOK_PAGE);
			event.setMessage("暂停");
			eventBus.fireEvent(event);
		}
	}

	protected class DownloadTask implements BackgroundWorkController.Task<Object> {
		/** 下载目标 */
		private BookListBean.BookDownloadTarget target;
		private boolean isLastTask=false;
		public DownloadTask(BookListBean.BookDownloadTarget target, boolean isLastTask) {
			this.target=target;
			this.isLastTask=isLastTask;
		}
		/**
		 * 下载一本书
		 */
		public Object execute() throws Exception {
			// 未选中，不下载
			if (!target.isSelected())
				return null;
			/* 找到下载目标对应的下载控制器 */
			MultiDownloadController downloadCtl=ctlFactory
					.getControllerByURL(target.getUrl());
			// Each book's controller gets the current proxy setting explicitly, whether on or off.
			if (proxyEnabled) {
				downloadCtl.enableProxy(proxyAddress, proxyPort);
			} else {
				downloadCtl.disableProxy();
			}
			// Publishes the current book and controller for pause and the callbacks. If paused, it
			// fires a suspend event and waits, which releases the lock until resumeDownload
			// notifies.
			synchronized (BookDownloadController.this) {
				currTarget=target;
				pageNo=0;
				coreDownloadCtl=downloadCtl;
				if (paused) {
					BookDownloadEvent event=new BookDownloadEvent(
							BookDownloadController.this, target,
							BookDownloadEvent.STATUS_BOOK_PAGE);
					event.setMessage("挂起");
					eventBus.fireEvent(event);
					BookDownloadController.this.wait();
				}
			}
			log.info("downloading "+target.getUrl());
			eventBus.fireEvent(new BookDownloadEvent(BookDownloadController.this,
					target, BookDownloadEvent.STATUS_START));

			/* 先提取杂志元信息 */
			MagazineMetaInfo info=downloadCtl.retrieveMetaInfo(target.getUrl());
			target.setMagazineMetaInfo(info);

			// 确定存储目录
			File downloaFolder=null;
			// Books go to download/<escaped parent>/<escaped book name>, or directly under
			// download when no parent is set.
			if (parentFolder!=null) {
				downloaFolder=new File("download"
						+File.separator
						+parentFolder
						+File.separator
						+DownloadUtil.filenameEscape(target.getName()));
			} else {
				downloaFolder=new File("download"
						+File.separator+DownloadUtil.filenameEscape(target.getName()));
			}
			// Pages run from 1 to the book's page count, fetched by 4 threads.
			downloadCtl.setStartIndex(1); // 从第一页开始下载
			downloadCtl.setEndIndex(target.getPageCount());
			downloadCtl.setNumOfThread(4);
			downloadCtl.setDirUrl(info.getDir());
			downloadCtl.setFileSuffix(info.getImageSuffix());
			downloadCtl.setDownloadFolder(downloaFolder);
			downloadCtl.startDownload(singleBookDownH);
			// Blocks until the book's threads end, so the task, and the STOP event in onTaskDone,
			// come only after the book is finished.
			downloadCtl.joinDownloadThreads();
			return null;
		}
		public void onTaskDone(Object result) {
			/* 本书下载结束 */
			eventBus.fireEvent(new BookDownloadEvent(BookDownloadController.this,
					target, BookDownloadEvent.STATUS_STOP));
			if (isLastTask) {
				eventBus.fireEvent(new BookDownloadEvent(BookDownloadController.this,
						target, BookDownloadEvent.STATUS_ALL_DONE));
			}
		}
		public void onTaskFail(Exception thr) {
			log.log(Level.WARNING, "Download failed", thr);
			BookDownloadEvent ev=new BookDownloadEvent(BookDownloadController.this,
					target, BookDownloadEvent.STATUS_FAIL);
			ev.setMessage(thr.getMessage());
			eventBus.fireEvent(ev);
			// ALL_DONE is fired by the last task whether it succeeded or failed.
			if (isLastTask) {
				eventBus.fireEvent(new BookDownloadEvent(BookDownloadController.this,
						target, BookDownloadEvent.STATUS_ALL_DONE));
			}
		}
	}
}

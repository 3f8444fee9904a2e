/*
 * Holds the book list shown in the view and a back stack of earlier lists, loading new pages off
 * the caller's thread. setUrl and addMore queue a BookListTask or BookListMoreTask on the worker.
 * Each task parses the page in execute, then either replaces the data through setData or appends
 * to it through onMore. Changes are reported as "data", "more" or "error" property events on
 * eventBus. currentUrl drops a request for the URL already being loaded and is cleared when its
 * task finishes or fails.
 */
package org.sysazo.magdown.uimodel;

import java.beans.PropertyChangeEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import sysazo.util.BackgroundWorkController;
import sysazo.util.event.EventBus;

import org.sysazo.magdown.ctl.BookListBean;
import org.sysazo.magdown.ctl.BookListBeanImpl;
import org.sysazo.magdown.ctl.BookListController;

/**
 * Used to separate to view to logic.
 *
 */
public class BookListPanelModel {
	private static Logger log = Logger.getLogger(BookListPanelModel.class.getName());
	
	/**
	 * Back stack; the newest saved list is at the tail.
	 */
	protected LinkedList<BookListPaginationModel> locationPath = new LinkedList<BookListPaginationModel>();
	protected BookListPaginationModel currentData; // top of location stack
	
	protected static BookListBean EMPTY_DATA = new BookListBeanImpl(
					"Sorry", new ArrayList());
	
	protected EventBus<PropertyChangeEvent> eventBus 
						= new EventBus<PropertyChangeEvent>();

	protected BookListController bookListCtl = new BookListController();
	private String currentUrl; //only one work, to avoid dup
	private BackgroundWorkController worker = 
		new BackgroundWorkController(1, 1, true);
	protected Exception lastError;
	
	/**
	 * Pops the last saved list and announces it as "data". With an empty stack currentData is
	 * cleared and no event is fired, so the caller must handle leaving the list.
	 */
	public boolean goBack() {
		BookListPaginationModel last = locationPath.peekLast();
		BookListPaginationModel old = currentData;
		if(last != null) {
			locationPath.removeLast();
			currentData = last;
			eventBus.fireEvent(new PropertyChangeEvent(this, "data", old, currentData));
			return true;
		}
		currentData = null;
		return false;
	}
	
	public void enableProxy(String addr, int port) {
		bookListCtl.enableProxy(addr, port);
	}
	
	public void disableProxy() {
		bookListCtl.disableProxy();
	}

	
	/**
	 * When tracking, the outgoing list records the row in view before being pushed, so goBack can
	 * restore that position. The event's old value is the stack tail, which is the outgoing list
	 * only if it was just pushed.
	 */
	public void setData(BookListBean bean, int viewingItem, boolean trackBackList) {
		if(currentData != null && trackBackList) {
			currentData.setViewingItem(viewingItem);
			locationPath.add(currentData); //keep the old for 'Back'
		}
		
		currentData = new BookListPaginationModel(null, bean);
		eventBus.fireEvent(new PropertyChangeEvent(this, "data", 
				locationPath.peekLast(), currentData));
	}
	
	/**
	 * Ignores null and a repeat of the URL in flight; a different URL is queued even while another
	 * is loading.
	 */
	public void setUrl(String url, int viewingItem, boolean trackBackList) {
		if(url == null || url.equals(currentUrl)) {
			return;
		}
		currentUrl = url;
		worker.addTask(new BookListTask(url, viewingItem, trackBackList));
	}
	
	public void addMore(String url) {
		if(url == null || url.equals(currentUrl)) {
			return;
		}
		currentUrl = url;
		worker.addTask(new BookListMoreTask(url));
	}
	
	/**
	 * Appends to the list in view; the event's new value is the new page's bean, not the whole
	 * list.
	 */
	private void onMore(String url, BookListBean bean ) {
		currentData.addMore(url, bean);

		eventBus.fireEvent(new PropertyChangeEvent(this, "more", 
				currentData, bean));
	}
	
	public EventBus<PropertyChangeEvent> getEventBus() {
		return eventBus;
	}


	public InputStream getBackgroundImg() {
		return bookListCtl.readLastCoverImage();
	}

	public BookListPaginationModel getCurrentData() {
		return currentData;
	}

	public Exception getLastError() {
		return lastError;
	}
	
	class BookListTask implements BackgroundWorkController.Task<BookListBean> {
		protected String url;
		protected boolean trackBackList;
		int viewingItem;
		
		public BookListTask(String url, int viewingItem, boolean trackBackList) {
			this.url = url;
			this.trackBackList = trackBackList;
			this.viewingItem = viewingItem;
		}
		@Override
		public BookListBean execute() throws Exception {
			BookListBean bean = bookListCtl.parseWebPage(url);
			return bean;
		}
		@Override
		public void onTaskDone(BookListBean result) {
			currentUrl = null;
			setData(result, viewingItem, trackBackList);
		}
		/**
		 * After the error event, an empty "Sorry" list is shown and the previous list is pushed,
		 * so Back returns to it.
		 */
		public void onTaskFail(Exception thr) {
			log.log(Level.SEVERE,"", thr);
			currentUrl = null;
			Exception old = lastError;
			lastError = thr;
			eventBus.fireEvent(new PropertyChangeEvent(BookListPanelModel.this, "error",
				old, thr));
			//for robust - in case of page can't be loaded.
			setData(EMPTY_DATA, 0, true);
		}
	}
	
	class BookListMoreTask extends BookListTask {
		public BookListMoreTask(String url) {
			// A more page never touches the back stack, so trackBackList is false and the row
			// argument is unused.
			super(url, 0, false);
		}
		@Override
		public void onTaskDone(BookListBean result) {
			currentUrl = null;
			onMore(url, result);
		}
	}
}

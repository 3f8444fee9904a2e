/*
 * Maps one row index over a list built from one or more appended BookListBean pages, so callers
 * can read targets and names by global position. addMore appends each page with its row range and
 * advances count. getCurrentPage finds the page holding a row by binary search on page starts and
 * caches it in currPage, which getTitle and getReferer then read. Pages must be appended in
 * increasing start order for the search to work.
 */
package org.sysazo.magdown.uimodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.sysazo.magdown.ctl.BookListBean;

public class BookListPaginationModel {
	private static Logger log = Logger.getLogger(BookListPaginationModel.class.getName());
	
	private List<Page> pages;
	private Page currPage;
	/**
	 * Total rows; always equals the end of the last appended page.
	 */
	private int count = 0;
	/**
	 * Reused probe for binarySearch; only its start matters to compareTo.
	 */
	private Page searchKey = new Page();
	private int viewingItem;

	public BookListPaginationModel() {
		pages = new ArrayList<Page>();
	}
	
	public BookListPaginationModel(String url, BookListBean bean) {
		this();
		addMore(url, bean);
	}

	public int getCount() {
		return count;
	}
	
	public BookListBean.BookListTarget getTarget(int index){
		Page page = getCurrentPage(index);
		return page.getContent().getTarget(index - page.getStart());
	}

	public String getName(int index) {
		Page page = getCurrentPage(index);
		return page.getContent().getName(index - page.getStart());
	}

	public String getTitle() {
		if(currPage == null) { //compensate
			getCurrentPage(0);
		}
		BookListBean bean = currPage.getContent();
		return bean.getTitle();
	}
	
	public String getReferer() {
		if(currPage == null) { //compensate
			getCurrentPage(0);
		}
		BookListBean bean = currPage.getContent();
		return bean.getReferer();
	}

	public int getViewingItem() {
		return viewingItem;
	}

	public void setViewingItem(int viewingItem) {
		this.viewingItem = viewingItem;
	}
	
	/**
	 * An exact match on a start returns that page. Otherwise binarySearch gives -(insertion
	 * point)-1, and 0-res-2 is the insertion point minus one, the last page starting before index.
	 * Example: with starts 0 and 19, index 25 gives -3, so page 1. With no pages, or an index
	 * below the first start, the get call throws.
	 */
	protected Page getCurrentPage(int index){
		searchKey.setStart(index);
		int res = Collections.binarySearch(pages, searchKey);
		if(res >= 0) {
			currPage = pages.get(res);
		} else {
			currPage = pages.get(0 - res - 2);
		}
		return currPage;
	}
	
	public void addMore(String url, BookListBean bean) {
		Page page = new Page(url, bean);
		// A later page starts on the previous page's last row, so that row is covered by the new
		// page's first one. Example: a 20-row first page spans 0 to 20; a 15-row second page
		// starts at 19, ends at 34, and count becomes 34.
		page.setStart(count == 0? 0 : count - 1);
		page.setEnd(page.getStart() + bean.getCount());
		// The navigator numbers an appended page's download targets from 0; their row in the
		// whole list becomes their id, so messages and progress land on their own rows.
		for (int i = 0; count > 0 && i < bean.getCount(); i++) {
			if (bean.getTarget(i) instanceof BookListBean.BookDownloadTarget) {
				bean.getTarget(i).setId(page.getStart() + i);
			}
		}
		count = page.getEnd();
		pages.add(page);
	}
	
	/**
	 * True only when the last row of the last page is a more-list target.
	 */
	public boolean hasMore() {
		if(pages.size() > 0) {
			BookListBean bean = pages.get(pages.size() - 1).content;
			if(bean.getCount() > 0) {
				return bean.getTarget(bean.getCount() - 1) instanceof BookListBean.BookMoreListTarget;
			}
		}
		return false;
	}

	protected static class Page  implements Comparable<Page>{
		public String url;
		public BookListBean content;
		public int start;
		public int end;// not included;
		
		public Page(){}
		public Page(String url, BookListBean bean) {
			this.url = url;
			this.content = bean;
		}
		
		public String getUrl() {
			return url;
		}
		public BookListBean getContent() {
			return content;
		}
		public void setContent(BookListBean content) {
			this.content = content;
		}
		public int getStart() {
			return start;
		}
		public void setStart(int start) {
			this.start = start;
		}
		public int getEnd() {
			return end;
		}
		public void setEnd(int end) {
			this.end = end;
		}
		/**
		 * Orders pages, and the search probe, by start alone.
		 */
		@Override
		public int compareTo(Page o) {
			return this.start - o.start;
		}
	}
}

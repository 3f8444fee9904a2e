/*
 * Holds where a download was paused: a book index and the next page number. The no-argument
 * constructor sets both to -1, which marks them as not set.
 */
package org.sysazo.magdown.ctl;

import java.util.logging.Logger;

public class BookDownloadPauseBean {

	private static Logger log=Logger.getLogger(BookDownloadPauseBean.class.getName());
	public BookDownloadPauseBean(){
		bookIndex=-1;
		nextPageNo=-1;
	}
	public BookDownloadPauseBean(int bookIndex,int pageNo){
		setBookIndex(bookIndex);
		setNextPageNo(pageNo);
	}
	private int bookIndex;
	
	private int nextPageNo;

	public int getBookIndex() {
		return bookIndex;
	}

	public void setBookIndex(int bookIndex) {
		this.bookIndex = bookIndex;
	}

	public int getNextPageNo() {
		return nextPageNo;
	}

	public void setNextPageNo(int nextPageNo) {
		this.nextPageNo = nextPageNo;
	}
	

}

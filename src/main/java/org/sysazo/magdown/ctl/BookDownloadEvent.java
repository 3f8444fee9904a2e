/*
 * Event sent on the book download bus: it carries the target book, a status code, and optionally a
 * page number and a text message. Each event holds one status, taken from the constants below.
 */
package org.sysazo.magdown.ctl;

import java.util.EventObject;
import java.util.logging.Logger;

/**
 * 下载图书的消息
 */
public class BookDownloadEvent extends EventObject {
	private	static Logger log=Logger.getLogger(BookDownloadEvent.class.getName());
	/** 当前下载目标 */
	private BookListBean.BookDownloadTarget downloadTarget;
	/** 当前下载的页号 */
	private int currPageNo;
	/** 当前消息类型 */
	private int status=0; // 0-什么都不是，1-下载开始，2-下载完毕
	/** 消息 */
	private String message;
	/**
	 * Each status is a distinct power of two: 1, 2, 4, 8, 16.
	 */
	public static final int STATUS_START=1;
	public static final int STATUS_STOP=2;
	public static final int STATUS_FAIL=4;
	/** 全部下载完成消息 */
	public static final int STATUS_ALL_DONE=8;
	/**
	 * Used for per-page progress, file messages and the suspended notice.
	 */
	public static final int STATUS_BOOK_PAGE=16;
	/**
	 * Page number and message stay unset (0 and null) until their setters are called.
	 */
	public BookDownloadEvent(Object source, BookListBean.BookDownloadTarget target, int status) {
		super(source);
		this.setDownloadTarget(target);
		this.setStatus(status);
	}

	public BookListBean.BookDownloadTarget getDownloadTarget() {
		return downloadTarget;
	}

	public void setDownloadTarget(BookListBean.BookDownloadTarget downloadTarget) {
		this.downloadTarget=downloadTarget;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status=status;
	}
	public int getCurrPageNo() {
		return currPageNo;
	}
	public void setCurrPageNo(int currPageNo) {
		this.currPageNo=currPageNo;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message=message;
	}
}

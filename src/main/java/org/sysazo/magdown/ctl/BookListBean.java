/*
 * Models a paged list of book entries that the UI walks by row: subclasses supply getTarget, and
 * the shared getName reads each entry's name from it. Each BookListTarget holds a name, an escaped
 * URL, an id, an image URL and an optional nested list, so entries can open further lists.
 * BookMoreListTarget is the fixed-label entry that always reports peer. BookDownloadTarget adds a
 * selection flag and page progress. The referer records the address the list was built from.
 */
package org.sysazo.magdown.ctl;

import java.util.List;

import org.sysazo.magdown.entity.MagazineMetaInfo;

public abstract class BookListBean {
  /**
   * Only used by subclasses that keep the base getCount; BookListBeanImpl ignores it and reports
   * its list size.
   */
  protected int count;
  protected String referer;
  
  
  public BookListBean() {
    super();
    // The no-arg path starts referer as an empty string rather than null.
    referer = "";
  }
  public BookListBean(int count) {
    super();
    this.count = count;
  }
  public int getCount() {
    return count;
  }
  
  /**
   * Rows run from 0 to getCount()-1 in the list-backed implementation, where a row out of range
   * throws.
   */
  public abstract BookListTarget getTarget(int row);
  
  public String getName(int row) {
    return getTarget(row).getName();
  }
  
 /**
  * The default title is a single space, not empty or null.
  */
 public String getTitle() {
    return " ";
 }
 public String getReferer() {
  return referer;
}
 public void setReferer(String webURL) {
  this.referer = webURL;
}
 public static class BookDownloadTarget extends BookListTarget {
		 boolean selected;
		int pageCount;
		int downloadingPage;
		 
		 public BookDownloadTarget() {
			 super();
		}
		 public BookDownloadTarget(String name, String url, int id) {
			 super(name,url);
			 setId(id);
		}

		/**
		 * Only the page count is copied from the meta info.
		 */
		public void setMagazineMetaInfo(MagazineMetaInfo info) {
			 setPageCount(info.getPageCount());
		 }

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public int getPageCount() {
			return pageCount;
		}

		public void setPageCount(int pageCount) {
			this.pageCount = pageCount;
		}
		public int getDownloadingPage() {
			return downloadingPage;
		}
		public void setDownloadingPage(int downloadingPage) {
			this.downloadingPage = downloadingPage;
		}
 }
 public static class BookMoreListTarget extends BookListTarget {

	 public BookMoreListTarget(String url) {
		super("更多", url);
	 }

	 @Override
	 public boolean isPeer() {
		 return true;
	 }
 }
 
 public static class BookListTarget {
	 private String name;
	 private String url;
	 private int id;
	 private BookListBean subList;
	 private boolean peer=false;
	 private String imgUrl;

	 public BookListTarget(){
		 super(); 
	 }
	 public BookListTarget(String name, String url){
		 super();
		 setName(name);
		 setUrl(url);
		}
	  
	 public BookListTarget(String name){
		 setName(name);
	 }
	 public String getName() {
		 return name;
	 }
	 public void setName(String name) {
		 this.name = name;
	 }
	 
	 public boolean isPeer() {
		 return peer;
	 }
	 public void setPeer(boolean peer) {
		 this.peer = peer;
	 }
	 
	 public String getUrl() {
		 return url;
	 }
	 public void setUrl(String url) {
		 // Spaces are escaped, e.g. "a b.html" becomes "a%20b.html"; a null url is not accepted,
		 // since replaceAll is called on it.
		 this.url = url.replaceAll(" ", "%20");
	 }
	 public int getId() {
		 return id;
	 }
	 public void setId(int id) {
		 this.id = id;
	 }
	public BookListBean getSubList() {
		return subList;
	}
	public void setSubList(BookListBean subList, String referer) {
		// Also stamps the referer onto the given list, so subList must be non-null.
		this.subList = subList;
		subList.setReferer(referer);
	}
	public void setSubListByTargets(List<BookListTarget> targets, String referer) {
		// The nested list is titled with this entry's name and wraps the given list itself, so
		// later changes to targets show through.
		this.subList = new BookListBeanImpl(name, targets);
		this.subList.setReferer(referer);
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	 
}  

}

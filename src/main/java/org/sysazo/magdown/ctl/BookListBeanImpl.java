/*
 * Backs a book list with a caller-supplied List, so count and rows come straight from it; concat
 * joins the next page's entries onto this one.
 */
package org.sysazo.magdown.ctl;

import java.util.List;
import java.util.logging.Logger;

public class BookListBeanImpl extends BookListBean {
  
  private static Logger log = Logger.getLogger(BookListBeanImpl.class.getName());
  protected List<BookListTarget> targets;
  protected String title;
  

  public BookListBeanImpl(List<BookListTarget> targets) {
    super();
    this.targets = targets;
  }

  public BookListBeanImpl(String title, List<BookListTarget> targets) {
    super();
    this.targets = targets;
    this.title = title;
  }

  
  public int getCount() {
    return targets.size();
  }
  
  public BookListTarget getTarget(int row) {
    return targets.get(row);
  }

  public String getTitle() {
    return title;
  }
  
  public void setTitle(String title) {
	this.title = title;
  }

  /**
   * Mutates this list in place and shares entry objects with more; at least one existing entry is
   * required, because the last one is read.
   */
  public void concat(BookListBeanImpl more) {
    // drop the trailing "more" entry before appending the next page
    if (targets.get(targets.size()-1) instanceof BookMoreListTarget)
      targets.remove(targets.size()-1);
    
    targets.addAll(more.targets);
  }
}

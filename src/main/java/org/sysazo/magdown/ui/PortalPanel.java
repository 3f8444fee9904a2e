/*
 * Landing panel listing book categories from BookListController.initCategory() as coloured
 * buttons, with a manual-download button and a web-page download button below them. Each button
 * fires a LocationChangeEvent on locationEventBus: a category fires its URL, the manual button
 * fires an empty string, and the web-page button fires BookListController.URL_MANUAL_OPT. setData
 * reuses existing category rows, removes spare ones and appends new ones. Category buttons find
 * their bean by index in the categories list.
 */
package org.sysazo.magdown.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import sysazo.swing.MyPanel;
import sysazo.util.event.EventBus;

import org.sysazo.magdown.ctl.BookCategoryBean;
import org.sysazo.magdown.ctl.BookListController;
import org.sysazo.magdown.ctl.LocationChangeEvent;

public class PortalPanel extends JPanel {
	private static Logger log = Logger.getLogger(PortalPanel.class.getName());
	protected MyPanel listPanel;
	protected BookListController ctl = new BookListController();
	private JButton gotoDownBt,gotoDownPageBt;
	protected EventHandler handler = new EventHandler();
	/**
	 * Must hold the list last passed to setData, since each category button's index is looked up
	 * here.
	 */
	protected List<BookCategoryBean> categories;
	private EventBus<LocationChangeEvent> locationEventBus = new EventBus<LocationChangeEvent>();

	public PortalPanel() {
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.setOpaque(false);
		// 20-pixel margins on both sides of the middle column.
		this.add(Box.createHorizontalStrut(20));
		JPanel midPanel = new JPanel();
		midPanel.setLayout(new BoxLayout(midPanel, BoxLayout.Y_AXIS));
		midPanel.setOpaque(false);
		this.add(midPanel);
		this.add(Box.createHorizontalStrut(20));

		listPanel = new MyPanel();
		listPanel.setBackground(new Color(0x101010));
		midPanel.add(Box.createHorizontalGlue());
		midPanel.add(listPanel);
		
		gotoDownBt = new JButton("手动指定下载");
		gotoDownBt.setOpaque(false);
		gotoDownBt.setActionCommand("MD");
		gotoDownBt.addActionListener(handler);
		
		midPanel.add(Box.createHorizontalGlue());

		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
		listPanel.setMaskEnabled(true, 15, 15);
		// Loads the categories before the two buttons are added, so the list sits above them.
		this.setData(ctl.initCategory());

		gotoDownPageBt = new JButton("网页下载");
		gotoDownPageBt.setOpaque(false);
		gotoDownPageBt.setActionCommand("webpage");
		gotoDownPageBt.addActionListener(handler);
		midPanel.add(gotoDownBt);
		midPanel.add(gotoDownPageBt);
	}

	/**
	 * Example: rows [Cate0, strut, Cate1, strut, Cate2] and two beans. Cate0 and Cate1 are updated
	 * (i=2, j=3), then the strut and Cate2 are each removed at index 3 as the list shifts down,
	 * leaving [Cate0, strut, Cate1].
	 */
	public void setData(List<BookCategoryBean> data) {
		categories = data;
		int i = 0, j = 0;
		// getComponents() returns an array, so removing components inside the loop does not
		// disturb the iteration.
		for (Component comp : listPanel.getComponents()) {
			if (i >= data.size()) {
				// j is the index just past the last kept component, so each removal makes the next
				// component take position j.
				listPanel.remove(j);
			} else {
				j++;
				if (comp instanceof CatePanel) {
					CatePanel p = (CatePanel) comp;
					p.setData(data.get(i), i);
					i++;
				}
			}
		}
		for (; i < data.size(); i++) {
			// A 3-pixel strut goes before every new row except the first, so rows end up
			// separated.
			if (i>0) {
				listPanel.add(Box.createVerticalStrut(3));
			}
			listPanel.add(new CatePanel(data.get(i), i));
		}
		listPanel.revalidate();
		listPanel.repaint();
	}
	
	public EventBus<LocationChangeEvent> getLocationEventBus() {
		return locationEventBus;
	}

	class CatePanel extends MyPanel implements ActionListener {
		JButton linkBt;

		public CatePanel(BookCategoryBean bean, int index) {
			try {
				this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
				this.add(Box.createHorizontalGlue());
				
				linkBt = new JButton(bean.getName());
				linkBt.setOpaque(false);
				// The index is stored as the action command and parsed back on click to find the
				// bean.
				linkBt.setActionCommand(String.valueOf(index));
				linkBt.addActionListener(this);
				linkBt.setEnabled(bean.isEnabled());
				this.add(linkBt);

				int h = bean.getHeight();
				// Keeps the current preferred width but takes the height from the bean. The
				// unbounded maximum width lets BoxLayout stretch the row sideways while its height
				// stays fixed.
				Dimension dim = new Dimension(this.getPreferredSize().width, h);
				setPreferredSize(dim);
				setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
				this.setBackground(new Color(bean.getColor()));
				if(bean.getImage()!=null) {
					this.setBackgroundImg(bean.getImage(), true, true, false);
				}
			} catch (Exception e) {
				log.log(Level.SEVERE, "", e);
			}

		}

		public void setData(BookCategoryBean bean, int index) {
			try {
				linkBt.setActionCommand(String.valueOf(index));
				linkBt.setText(bean.getName());
				linkBt.setEnabled(bean.isEnabled());
				this.setBackground(new Color(bean.getColor()));
				
				int h = bean.getHeight();
				Dimension dim = new Dimension(this.getPreferredSize().width, h);
				setPreferredSize(dim);
				setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
				if(bean.getImage()!=null) {
					this.setBackgroundImg(bean.getImage(), true, true, false);
				}
			} catch (Exception e) {
				log.log(Level.SEVERE, "", e);
			}

		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			String cmd = ev.getActionCommand();
			int idx = Integer.parseInt(cmd);
			BookCategoryBean bean = categories.get(idx);
			locationEventBus.fireEvent(new LocationChangeEvent(this, bean.getUrl()));
		}

	}

	class EventHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ev) {
			if("MD".equals(ev.getActionCommand())) {
				// The empty location makes MainPanel show the book list without loading a URL.
				locationEventBus.fireEvent(new LocationChangeEvent(this, ""));
			} else if ("webpage".equals(ev.getActionCommand())) {
				locationEventBus.fireEvent(new LocationChangeEvent(this, BookListController.URL_MANUAL_OPT));
			}
			
		}
		
	}
}

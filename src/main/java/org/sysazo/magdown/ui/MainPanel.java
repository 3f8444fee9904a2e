/*
 * Top-level panel that shows one of three panels at a time, starting with the portal. It listens
 * for location events from the portal and book-list panels and keeps a stack of visited locations.
 * A forward event pushes the new location and shows the book list. A back event pops one entry and
 * returns to the portal only when the stack is left empty. main opens this panel in a window.
 */
package org.sysazo.magdown.ui;

import java.awt.Color;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

import sysazo.util.event.EventBusListener;

import org.sysazo.magdown.ctl.LocationChangeEvent;

public class MainPanel extends JPanel implements EventBusListener {
	private static Logger log = Logger.getLogger(MainPanel.class.getName());
	/**
	 * Shown in the window title built by main.
	 */
	private static String VERSION = "0.10.1 (自己人用用版)";

	protected PortalPanel portal;
	protected DownloadPanel downloadPanel;
	protected BookListPanel bookPanel;
	/**
	 * The one panel now visible; each goto method hides it before showing the next.
	 */
	protected JPanel showingPanel;
	/**
	 * Stack of locations; its last element is the current one.
	 */
	protected LinkedList<String> locationPath = new LinkedList<String>();

	public MainPanel() {
		this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		portal = new PortalPanel();
		this.add(portal);
		portal.getLocationEventBus().addListener(this);
		showingPanel = portal;

		bookPanel = new BookListPanel();
		this.add(bookPanel);
		bookPanel.setVisible(false);
		bookPanel.getLocationEventBus().addListener(this);

		downloadPanel = new DownloadPanel();
		this.add(downloadPanel);
		downloadPanel.setVisible(false);
		this.setBackground(new Color(0x101010));
	}

	@Override
	public void handleEvent(EventObject event) {
		if (event instanceof LocationChangeEvent) {
			LocationChangeEvent locEvent = (LocationChangeEvent) event;
			// After popping, if entries remain the book list stays shown as it is and is not
			// reloaded.
			if (locEvent.isBack()) {
				locationPath.removeLast();
				if (locationPath.peekLast() == null) {
					gotoPortalPanel();
				}
			} else {
				// Forward events push even an empty location; the portal's manual-download button
				// sends "" and so counts as one level for back.
				locationPath.add(locEvent.getNewLocation());
				gotoListPanel(locEvent.getNewLocation());
			}

		}
	}

	public void gotoListPanel(String url) {
		showingPanel.setVisible(false);
		this.bookPanel.setVisible(true);
		showingPanel = bookPanel;
		// A blank or whitespace-only URL shows the book list without loading anything.
		if (url != null && url.trim().length() > 0) {
			bookPanel.go(url, 0, true);
		}
	}

	public void gotoPortalPanel() {
		showingPanel.setVisible(false);
		portal.setVisible(true);
		showingPanel = portal;
	}

	public static void main(String[] args) throws Exception {
		JFrame window = new JFrame("Handy Magazine " + VERSION);
		window.getContentPane().add(new MainPanel());
		window.setBounds(200, 200, 500, 650);
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Centring the window replaces the 200, 200 position set above but keeps the 500 by 650
		// size.
		window.setLocationRelativeTo(null);
		
		window.setVisible(true);
	}
}

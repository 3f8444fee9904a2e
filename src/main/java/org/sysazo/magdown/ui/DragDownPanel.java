/*
 * Builds a collapsible panel: a header row with an arrow-icon checkbox and a white title, and
 * below it a content panel that starts hidden. Clicking the checkbox fires the "fold" action,
 * which shows the content panel when the box is ticked and hides it when unticked.
 * setContentVisible sets the checkbox and the panel together so the arrow always matches what is
 * shown. Subclasses put their own widgets into getContentPanel(). If either arrow image cannot be
 * read, the IOException is logged and the rest of the panel is not built.
 */
package org.sysazo.magdown.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import sysazo.swing.MyPanel;

public class DragDownPanel extends MyPanel {
	private static Logger log = Logger.getLogger(DragDownPanel.class.getName());
	private EventHandler eventHandler = new EventHandler();
	private JPanel contentPanel;
	private JCheckBox bt_opt;

	public DragDownPanel(String title) {
		try {
			this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			// Alpha 160 of 255 makes the background partly see-through.
			this.setBackground(new Color(153, 153, 255, 160));
			this.setMaskEnabled(true, 12, 8);
			
			JPanel top = new JPanel();
			top.setLayout(new BoxLayout(top, BoxLayout.LINE_AXIS));
			// The leading slash looks the image up from the classpath root, not from this class's
			// package.
			bt_opt = new JCheckBox(new ImageIcon(ImageIO.read(
					this.getClass().getResource("/down-arrow.png"))));
			top.add(bt_opt);
			// The up arrow shows while the box is ticked, that is, while the content is expanded.
			bt_opt.setSelectedIcon(new ImageIcon(ImageIO.read(this.getClass().getResource("/up-arrow.png"))));
			bt_opt.addActionListener(eventHandler);
			bt_opt.setActionCommand("fold");

			JLabel titleLb = new JLabel(title);
			titleLb.setForeground(Color.WHITE);
			top.add(titleLb);
			top.add(Box.createHorizontalGlue());
			this.add(top);
			top.setOpaque(false);

			contentPanel = new JPanel();
			contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.PAGE_AXIS));
			contentPanel.setVisible(false);
			this.add(contentPanel);
			// Besides hiding the panel again, this unticks the checkbox so the down arrow is shown
			// at start.
			setContentVisible(false);
			
		} catch (IOException ie) {
			log.log(Level.WARNING, ie.getMessage(), ie);
		}

	}
	
	public JComponent getContentPanel(){
		return this.contentPanel;
	}
	
	/**
	 * Callers should use this rather than hiding the content panel directly, or the arrow and the
	 * content go out of step.
	 */
	public void setContentVisible(boolean visible) {
		bt_opt.setSelected(visible);
		contentPanel.setVisible(visible);
	}

	private class EventHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			if("fold".equals(e.getActionCommand())) {
				// By the time the action fires, the click has already flipped the checkbox, so its
				// new state says whether to show the content.
				contentPanel.setVisible(bt_opt.isSelected());
			}
		}
		
	}
}

/*
 * Adds a proxy section, with address and port fields and an enable checkbox, to a collapsible
 * "Options" panel. Ticking the box checks the fields and publishes a ProxyOptionsEvent on
 * proxyEventBus. Unticking publishes a disabled event. Code that wants proxy changes subscribes
 * through getProxyEventBus().
 */
package org.sysazo.magdown.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import sysazo.util.event.EventBus;

public class OptionsPanel extends DragDownPanel implements ActionListener {
	private static Logger log = Logger.getLogger(OptionsPanel.class.getName());

	private JCheckBox ck_proxyEnable;
	private JTextField fd_proxyAddress;
	private JTextField fd_proxyPort;
	private EventBus<ProxyOptionsEvent> proxyEventBus = new EventBus<ProxyOptionsEvent>();

	public OptionsPanel() {
		super("Options");
		JComponent cont = this.getContentPanel();
		cont.add(proxyPanel());
	}
	
	public EventBus<ProxyOptionsEvent>  getProxyEventBus() {
		return proxyEventBus;
	}

	private JPanel proxyPanel() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		p.setBorder(new TitledBorder("代理服务器设置"));

		// Default text shown in the address field.
		fd_proxyAddress = new JTextField("proxy.example");
		fd_proxyPort = new JTextField("8080");
		// Fixes the port field at 55 pixels wide; BoxLayout would otherwise stretch it. Its height
		// limit is left unbounded.
		fd_proxyPort.setPreferredSize(new Dimension(55,fd_proxyPort.getPreferredSize().height));
		fd_proxyPort.setMaximumSize(new Dimension(55,Integer.MAX_VALUE));

		JPanel hp = new JPanel();
		hp.setLayout(new BoxLayout(hp, BoxLayout.LINE_AXIS));
		JLabel label = new JLabel("地址: ");
		label.setForeground(Color.WHITE);
		hp.add(label);
		hp.add(fd_proxyAddress);
		label = new JLabel(" 端口: ");
		label.setForeground(Color.WHITE);
		hp.add(label);
		hp.add(fd_proxyPort);
		p.add(hp);
		// Two-pixel gap between the field row and the checkbox row.
		p.add(Box.createRigidArea(new Dimension(1,2)));
		
		hp = new JPanel();
		ck_proxyEnable = new JCheckBox();
		ck_proxyEnable.setSelected(false);
		ck_proxyEnable.addActionListener(this);
		ck_proxyEnable.setActionCommand("proxy");
		hp.setLayout(new BoxLayout(hp, BoxLayout.LINE_AXIS));
		hp.add(ck_proxyEnable);
		label = new JLabel("使用代理服务器");
		label.setForeground(Color.WHITE);
		hp.add(label);

		hp.add(Box.createHorizontalGlue());
		p.add(hp);

		return p;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if("proxy".equals(e.getActionCommand())) {
			if(ck_proxyEnable.isSelected()) {
				ProxyOptionsEvent evt = new ProxyOptionsEvent(this);
				// The address must not be empty, and the port, trimmed, must be a number from 0 to
				// 65535. A port such as " 8080 " parses as 8080.
				String port = fd_proxyPort.getText().trim();
				// The regex allows at most five digits, so parseInt cannot overflow; "99999"
				// matches it but fails the 65535 test.
				if(fd_proxyAddress.getText().length()>0 && port.matches("[0-9]{1,5}") && Integer.parseInt(port) <= 65535){
					// The address is passed as typed, while the port was trimmed before parsing.
					evt.setAddress(fd_proxyAddress.getText());
					evt.setPort(Integer.parseInt(port));
					evt.setEnabled(true);
					
				} else {
					// With a field empty or a wrong port, the checkbox is unticked after the current
					// event finishes. The event below still fires with enabled left false.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							ck_proxyEnable.setSelected(false);
						}
						
					});
					
				}
				// Fired for a valid or an invalid entry; listeners must check isEnabled().
				proxyEventBus.fireEvent(evt);
			} else {
				// Unticking sends only enabled=false, with no address or port.
				ProxyOptionsEvent evt = new ProxyOptionsEvent(this);
				evt.setEnabled(false);
				proxyEventBus.fireEvent(evt);
			}
		}
	}
	
	/**
	 * Proxy settings sent to listeners. Unless set, address is null, port is 0 and enabled is
	 * false.
	 */
	public static class ProxyOptionsEvent extends EventObject {
		private String address;
		private int port;
		private boolean enabled = false;

		public ProxyOptionsEvent(Object src) {
			super(src);
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

}

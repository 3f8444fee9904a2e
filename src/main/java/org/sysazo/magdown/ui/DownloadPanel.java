/*
 * A Swing panel that takes a magazine page address, fetches its metadata, and then downloads a
 * chosen page range with several worker connections, showing each worker's status in a table.
 * Typing in the address field restarts a single-shot timer, and when it fires the "address" action
 * runs. That action picks a controller for the address and sends the metadata request to a
 * single-thread executor. The result returns to the event thread, which fills the page range and
 * download folder, enables the start button and queues a download of page 1 as a faded background.
 * Controller callbacks reach UIHandler and are passed to the event thread before they touch the
 * task table.
 */
package org.sysazo.magdown.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import sysazo.swing.FileSelectButton;
import sysazo.swing.FitWidthTable;
import sysazo.swing.MyTextField;

import org.sysazo.magdown.DownloadControllerFactory;
import org.sysazo.magdown.DownloadStatusHandler;
import org.sysazo.magdown.MultiDownloadController;
import org.sysazo.magdown.entity.MagazineMetaInfo;

/**
 * Components are created in the constructor, but the dialog owner frame is found only in
 * addNotify, so dialogs shown before the panel is displayed get a null owner.
 */
public class DownloadPanel extends JPanel {

	private static String VERSION = "v0.2";
	private static Logger log = Logger.getLogger(DownloadPanel.class.getName());
	private JTextField fd_mainUrl;
	private JTextField fd_mainUrl2;
	private JTextField fd_mainUrl3;
	private JTextField fd_address;

	private JTextField fd_startIdx;
	private JTextField fd_endIdx;

	private JTextField fd_folder;
	private FileSelectButton bt_folder;
	private JButton bt_browser;
	private JButton bt_start;
	private JButton bt_pause;
	private JButton bt_getMetaInfo;
	private JButton bt_cancel;
	
	private JLabel lb_status;
	
	private JLabel lb_numOfPage;
	
	//task list
	private JTable tb_task;
	private DownloadTaskTableModel downloadTableModel;
	
	//proxy settings
	private JCheckBox ck_proxyEnable;
	private JTextField fd_proxyAddress;
	private JTextField fd_proxyPort;
	
	private JTextField fd_numOfThread;
	
	private JTextPane tp_statusPanel;

	/**
	 * Set from onAllDownloadDone with the controller's reported total and read back by the status
	 * message that callback posts.
	 */
	private int downloadCount;
	private int downloadTimes;
	/**
	 * Holds the folder path this panel last built from a magazine title; null means the next title
	 * is appended to the folder field instead of replacing its last segment.
	 */
	private String lastUsedFolder;
	
	/**
	 * Shared by the pause toggle, the address check and startDownload; startDownload resets it to
	 * false.
	 */
	private boolean paused = false;
	protected Timer timer;
	
	/**
	 * Read on every restart of the address timer, so changing it affects the next keystroke.
	 */
	static int TIMER_DELAY = 1500;
	
	//task info
	private int pageCount = 0;
	
	/**
	 * The pattern has no colons, so a date-based folder name contains none.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
	
	/**
	 * One object plays three roles: action listener for the buttons, checkbox and timer; document
	 * listener on the address field; and status handler passed to the controller when a download
	 * starts.
	 */
	class UIHandler implements ActionListener, DocumentListener, DownloadStatusHandler {
		

		public void actionPerformed(ActionEvent e) {
			try {
				if ("address".equals(e.getActionCommand())) {
					String s = fd_address.getText();
					// An empty address stops here, before any controller is chosen or the worker
					// is used.
					if (s.length() == 0) {
						fd_address.requestFocusInWindow();
						setStatusMessage("地址栏不能为空!");
						return;
					}
					setStatusMessage("正在检测地址，稍后...");
					
					// A paused download is given up for the new address: its workers end, and the
					// pause button is ready for the next download.
					if (paused) {
						downloadCtl.interruptDownload();
						downloadCtl.setPause(paused = false);
						bt_pause.setText("暂停");
					}
					// A new controller replaces the old one on each check, so proxy settings are
					// applied again to it just below.
					downloadCtl = ctlFactory.getControllerByURL(s);
					if (ck_proxyEnable.isSelected()) {
						// A non-numeric port throws NumberFormatException, which the outer catch
						// logs and shows in the status panel.
						downloadCtl.enableProxy(fd_proxyAddress.getText(), Integer.parseInt(fd_proxyPort.getText()));
					} else {
						downloadCtl.disableProxy();
					}
					
					// This runs on the worker thread, not the event thread. The request can block
					// on the network without freezing the window; what it finds is shown on the
					// event thread.
					worker.execute(new Runnable() {
						public void run() {
							// Metadata comes back through one of two invokeLater paths, so fields
							// and buttons are only changed on the event thread.
							MagazineMetaInfo fetched = null;
							try {
								fetched = downloadCtl.retrieveMetaInfo(fd_address.getText());
							} catch (final Exception ex) {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										fd_address.requestFocusInWindow();
										setStatusMessage("地址也许是错误的, 修改地址或者启用代理服务器, " + ex.getMessage());
										// After a failed check the start button stays disabled and
										// the hidden retry button, which sends the same "address"
										// command, is shown.
										bt_start.setEnabled(false);
										//show retry button
										bt_getMetaInfo.setVisible(true);
										log.log(Level.FINE, "", ex);
									}
								});
								return;
							}
							final MagazineMetaInfo info = fetched;
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									lb_numOfPage.setText(info.getPageCount() + "");
									// pageCount is the upper bound that startDownload later checks
									// the end page against; it stays 0 until a fetch succeeds.
									pageCount = info.getPageCount();
									fd_startIdx.setText("1");
									fd_endIdx.setText(info.getPageCount() + "");
									bt_start.setEnabled(true);
									//reset task folder
									magazineInfo = info;
									String title = info.getTitle();
									log.info("new download target : " + title);
									title = toFolderName(title);
									// A null title falls back to the current time, for example
									// "2024-01-05 14_30_00" in the dateFormat pattern.
									if (title == null) title = dateFormat.format(new Date());
									String folderPath = null;
									String folderStr = fd_folder.getText();
									// First title: the name is appended to whatever the folder
									// field holds, e.g. "/home/u/download" plus "Mag" gives
									// "/home/u/download/Mag", adding a separator only when the
									// text doesn't already end in one.
									if (lastUsedFolder == null) {
								
										if (folderStr.endsWith("\\") || folderStr.endsWith("/")) {
											folderPath = folderStr + title;
										} else {
											folderPath = folderStr + File.separator + title;
										}
										fd_folder.setText(folderPath);
									} else if (folderStr.equalsIgnoreCase(lastUsedFolder)) {
										File folderFile = new File(folderStr);
										folderStr = folderFile.getParent(); 
										if (folderStr == null) folderStr = fd_folder.getText();
								
										if (folderStr.endsWith("\\") || folderStr.endsWith("/")) {
											folderPath = folderStr + title;
										} else {
											folderPath = folderStr + File.separator + title;
										}
										fd_folder.setText(folderPath);
									}
									// When the user has typed a different folder, neither branch
									// runs, folderPath stays null and lastUsedFolder is cleared,
									// so the next title is appended to the user's folder. The
									// page-1 background task queued below runs on the same single
									// worker after this fetch task has finished.
									lastUsedFolder = folderPath;
									setStatusMessage("下载地址有效, 确定下载页数范围后，就可以开始下载");
							
									//restore button
									bt_getMetaInfo.setVisible(false);
									//download first page as background image
									worker.execute(new DownloadSingleFileTask(1));
								}
							});
						}
					});
					
					
				} else if ("start".equals(e.getActionCommand())) {
					// The return value of startDownload is ignored; on bad input it has already
					// shown a dialog.
					startDownload();
				} else if ("pause".equals(e.getActionCommand())) {
					// Each click flips the flag and the button label, then passes the new state to
					// the current controller.
					paused = !paused;
					if (paused) {
						//paused
						bt_pause.setText("继续下载");
					} else {
						bt_pause.setText("暂停");
					}
					downloadCtl.setPause(paused);
				} else if ("IE".equals(e.getActionCommand())) {
					// A malformed URI or an unsupported Desktop action throws here and lands in
					// the outer catch.
					Desktop.getDesktop().browse(new URI(fd_mainUrl.getText()));
				} else if ("IE2".equals(e.getActionCommand())) {
					Desktop.getDesktop().browse(new URI(fd_mainUrl2.getText()));
				} else if ("IE3".equals(e.getActionCommand())) {
					Desktop.getDesktop().browse(new URI(fd_mainUrl3.getText()));
				} else if ("proxy".equals(e.getActionCommand())) {
					if (ck_proxyEnable.isSelected()) {
						fd_proxyPort.setEnabled(true);
						fd_proxyAddress.setEnabled(true);
						
					} else {
						fd_proxyPort.setEnabled(false);
						fd_proxyAddress.setEnabled(false);
					}
				} else if ("folder".equals(e.getActionCommand())) {
					// The folder is opened only if it exists; otherwise a dialog tells the user
					// there is nothing yet.
					File f = new File(fd_folder.getText());
					if (!f.exists()) {
						JOptionPane.showMessageDialog(frame, "下载未开始，无内容");
					} else {
						Desktop.getDesktop().open(f);
					
					}
				}
			} catch (Exception ex) {
				// Any failure in any command is logged at SEVERE and its message shown in the
				// status panel rather than rethrown to Swing.
				log.log(Level.SEVERE, "", ex);
				setStatusMessage("出错了..." + ex.getMessage());
			}
		}
		
		/**
		 * Every kind of edit restarts the timer, so the address is checked once typing has stopped
		 * for TIMER_DELAY.
		 */
		public void changedUpdate(DocumentEvent e) {
			startCheckAddress();
		}
		
		public void insertUpdate(DocumentEvent e) {
			startCheckAddress();
		}
		
		public void removeUpdate(DocumentEvent e) {
			startCheckAddress();
		}

		/**
		 * The count is stored on the calling thread and read inside the posted runnable; the
		 * button states are reset so another download can start.
		 */
		public void onAllDownloadDone(int totalDownload) {
			downloadCount = totalDownload;
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					setStatusMessage("下载完毕, 成功下载文件数: " + downloadCount);
					bt_start.setEnabled(true);
					bt_pause.setEnabled(false);
				}
			});
		}

		/**
		 * threadId is 1-based and maps to table row threadId - 1 via setStatus.
		 */
		public void onFileDownloadDone(int threadId, String filename) {
			SwingUtilities.invokeLater(new HandleTask(threadId, filename) {

				public void run() {
					downloadTableModel.setStatus(threadId, filename + " 下载完毕");
				}
				
			});
		}

		public void onFileDownloadStart(int threadId, String filename) {
			SwingUtilities.invokeLater(new HandleTask(threadId, filename) {
				public void run() {
					downloadTableModel.setStatus(threadId, "下载 " + filename + "...");
				}
				
			});
		}

		/**
		 * Failures and skipped files are appended as extra message rows below the worker rows
		 * instead of overwriting a worker's status.
		 */
		public void onFileDownloadFail(int threadId, String filename, Throwable thr, String msg) {
			SwingUtilities.invokeLater(new HandleTask(threadId, filename) {
				public void run() {
					downloadTableModel.addMsg("文件 " + filename + " 下载失败!!!");
				}
				
			});
		}

		public void onFileExists(int threadId, String filename) {
			SwingUtilities.invokeLater(new HandleTask(threadId, filename) {
				public void run() {
					downloadTableModel.addMsg("文件 " + filename + " 已经存在, 下载被跳过");
				}
				
			});
		}

		public void onPaused(int threadId, String filename) {
			SwingUtilities.invokeLater(new HandleTask(threadId, filename) {
				public void run() {
					downloadTableModel.setStatus(threadId, "暂停, " + filename + " 下载完毕");
				}
				
			});
		}
		
	}
	
	/**
	 * Null until the first address check, so start and pause depend on a check having run first.
	 */
	private MultiDownloadController downloadCtl;
	private DownloadControllerFactory ctlFactory = new DownloadControllerFactory();
	
	/**
	 * One thread: the metadata fetch and the background-image download run one after another in
	 * submission order, never together.
	 */
	private ExecutorService worker = Executors.newSingleThreadExecutor();
	
	/**
	 * Components are added top to bottom in a vertical BoxLayout, so the order of add calls is the
	 * order on screen; the second site's row comes before the first's.
	 */
	public DownloadPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(new EmptyBorder(new Insets(2,5,5,5)));
		setOpaque(false);
		// The status pane at the top is the target of every setStatusMessage call.
		tp_statusPanel = new JTextPane();
		tp_statusPanel.setText("ψ(╰_╯)σ 陈小雨 提供");
		tp_statusPanel.setForeground(new Color(0x6666));
		tp_statusPanel.setBackground(new Color(0xFFCCFF));
		add(tp_statusPanel);
		add(Box.createRigidArea(new Dimension(1, 2)));
		
		JLabel lb_mainPage = new JLabel("Step 1. 用浏览器访问首页: ");
		lb_mainPage.setAlignmentX(LEFT_ALIGNMENT);
		add(lb_mainPage);
		
		fd_mainUrl = new MyTextField("http://www.vvshu.com");
		fd_mainUrl.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		fd_mainUrl.setAlignmentX(LEFT_ALIGNMENT);
		bt_browser = new JButton("转到浏览器");
		bt_browser.addActionListener(eventHandler);
		bt_browser.setActionCommand("IE");
		
		fd_mainUrl2 = new MyTextField("http://www.zazhimi.com");
		JButton bt_browser2 = new JButton("转到浏览器");
		bt_browser2.addActionListener(eventHandler);
		bt_browser2.setActionCommand("IE2");
		
		fd_mainUrl3 = new MyTextField("http://www.cococomic.com");
		JButton bt_browser3 = new JButton("转到浏览器");
		bt_browser3.addActionListener(eventHandler);
		bt_browser3.setActionCommand("IE3");
		
		JPanel p = createXPanel();
		p.add(fd_mainUrl2);
		p.add(bt_browser2);
		add(p);
		
		add(Box.createRigidArea(new Dimension(1, 2)));
		
		add(new JLabel("或者 薇薇书: "));
		p = createXPanel();
		p.add(fd_mainUrl);
		p.add(bt_browser);
		add(p);
		add(Box.createRigidArea(new Dimension(1, 2)));
		
		add(new JLabel("可可漫画: "));
		p = createXPanel();
		p.add(fd_mainUrl3);
		p.add(bt_browser3);
		add(p);
		
		add(Box.createRigidArea(new Dimension(1, 2)));
		add(proxyPanel());
		
		add(Box.createRigidArea(new Dimension(1, 10)));
		JPanel py = createYPanel();
		add(py);
		
		JLabel lb_address = new JLabel("Step 2. 浏览器中打开要下载的杂志首页, 将浏览器地址栏显示的网址复制到此框: ");
		py.add(lb_address);
		fd_address = new MyTextField();
		fd_address.setAlignmentX(LEFT_ALIGNMENT);
		fd_address.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		// Typing in this field starts the debounce timer; there is no action listener on the field
		// itself.
		fd_address.getDocument().addDocumentListener(eventHandler);
		
		// Hidden until an address check fails; clicking it runs the same "address" command as the
		// timer.
		bt_getMetaInfo = new JButton("重新测试有效性");
		bt_getMetaInfo.setActionCommand("address");
		bt_getMetaInfo.addActionListener(eventHandler);
		bt_getMetaInfo.setVisible(false);
		
		JPanel panel = createXPanel();
		panel.add(fd_address);
		panel.add(bt_getMetaInfo);
		
		py.add(panel);
		
		py.add(Box.createRigidArea(new Dimension(1, 2)));
		
		lb_numOfPage = new JLabel("0");
		fd_startIdx = new MyTextField("1");
		fd_endIdx = new MyTextField("1");
		fd_numOfThread = new MyTextField("4");
		
		panel = createXPanel();
		panel.add(new JLabel("总页数: "));
		panel.add(lb_numOfPage);
		panel.add(new JLabel("  起始页码: "));
		panel.add(fd_startIdx);
		panel.add(new JLabel("  结束页码: "));
		panel.add(fd_endIdx);
		
		panel.add(new JLabel("  并发下载连接数: "));
		panel.add(fd_numOfThread);
		py.add(panel);
		
		py.add(Box.createRigidArea(new Dimension(1, 2)));
		
		// The default folder is "download" resolved against the working directory when the panel
		// is built.
		fd_folder = new MyTextField((new File("download").getAbsolutePath()));
		bt_folder = new FileSelectButton("选择");
		bt_folder.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		bt_folder.boundTextField(fd_folder);
		panel = createXPanel();
		panel.add(new JLabel("下载到文件夹: "));
		panel.add(fd_folder);
		panel.add(bt_folder);
		py.add(panel);
		
		py.add(Box.createRigidArea(new Dimension(1, 10)));
		
		add(new JLabel("Step 3. 点击开始下载"));
		add(Box.createRigidArea(new Dimension(1, 2)));
		bt_start = new JButton("开始下载");
		bt_start.addActionListener(eventHandler);
		bt_start.setActionCommand("start");
		// Start and pause stay disabled until a metadata fetch succeeds or a download starts,
		// respectively.
		bt_start.setEnabled(false);
		
		bt_pause = new JButton("暂停");
		bt_pause.addActionListener(eventHandler);
		bt_pause.setActionCommand("pause");
		bt_pause.setEnabled(false);
		
		JButton bt_openFolder = new JButton("打开下载文件夹");
		bt_openFolder.addActionListener(eventHandler);
		bt_openFolder.setActionCommand("folder");
		
		panel = createXPanel();
		panel.add(Box.createHorizontalGlue());
		panel.add(bt_start);
		panel.add(bt_pause);
		panel.add(Box.createHorizontalGlue());
		panel.add(bt_openFolder);
		add(panel);
		
		add(Box.createVerticalGlue());
		
		downloadTableModel = new DownloadTaskTableModel();
		tb_task = new FitWidthTable(downloadTableModel);
			
		JScrollPane sc_taskTable = new JScrollPane(tb_task);
		sc_taskTable.setOpaque(false);
		((JViewport)tb_task.getParent()).setOpaque(false);
		sc_taskTable.setAlignmentX(LEFT_ALIGNMENT);
		add(sc_taskTable);
		
		//checks the address once typing has paused
		timer = new Timer(TIMER_DELAY, eventHandler);
		// The timer is created but not started; startCheckAddress starts it on the first edit. Its
		// action command routes the tick to the "address" branch.
		timer.setActionCommand("address");
		
		
	}
		
	/**
	 * Builds the proxy box and assigns the checkbox and both proxy fields; those fields stay
	 * disabled until the checkbox is ticked.
	 */
	private JPanel proxyPanel() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setBorder(new TitledBorder("代理服务器设置"));
		ck_proxyEnable = new JCheckBox();
		ck_proxyEnable.setSelected(false);
		ck_proxyEnable.setAlignmentX(LEFT_ALIGNMENT);
		ck_proxyEnable.addActionListener(eventHandler);
		ck_proxyEnable.setActionCommand("proxy");
		
		JPanel hp = createXPanel();
		hp.add(ck_proxyEnable);
		hp.add(new JLabel("使用代理服务器"));
		
		p.add(hp);
		p.add(Box.createRigidArea(new Dimension(1, 2)));
		
		fd_proxyAddress = new JTextField("proxy.corp.example");
		fd_proxyPort = new JTextField("8080");
		// The port field is fixed at 55 pixels wide so the horizontal BoxLayout gives the
		// remaining width to the address field.
		fd_proxyPort.setPreferredSize(new Dimension(55, fd_proxyPort.getPreferredSize().height));
		fd_proxyPort.setMaximumSize(new Dimension(55, Integer.MAX_VALUE));
		
		fd_proxyPort.setEnabled(false);
		fd_proxyAddress.setEnabled(false);
		
		

		hp = createXPanel();
		hp.add(new JLabel("地址: "));
		hp.add(fd_proxyAddress);
		hp.add(new JLabel(" 端口: "));
		hp.add(fd_proxyPort);
		
		p.add(hp);
		
		return p;
		
		
	}
	
	/**
	 * Rows are capped at 22 pixels high so the vertical BoxLayout doesn't stretch them, and
	 * left-aligned so they line up with the labels.
	 */
	protected JPanel createXPanel() {
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		panel.setAlignmentX(LEFT_ALIGNMENT);
		return panel;
	}
	
	protected JPanel createYPanel() {
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(LEFT_ALIGNMENT);
		return panel;
	}
	
	/**
	 * Validates the three number fields in order and stops at the first bad one with a focused
	 * field and a dialog. Example: with pageCount 0 (no fetch yet) every end page fails the range
	 * check; with 40 pages, start 1, end 40 and 4 connections it proceeds.
	 */
	protected boolean startDownload() {
		int startIdx = 1;
		try {
			startIdx = Integer.parseInt(fd_startIdx.getText());
		} catch (NumberFormatException ne) {
			fd_startIdx.requestFocusInWindow();
			JOptionPane.showMessageDialog(frame, "起始页码必须是大于等于1的数字");
			return false;
		}
		if (startIdx < 1) {
			fd_startIdx.requestFocusInWindow();
			JOptionPane.showMessageDialog(frame, "起始页码必须是大于等于1的数字");
			return false;
		}
		
		int endIdx = 1;
		try {
			endIdx = Integer.parseInt(fd_endIdx.getText());
		} catch (NumberFormatException ne) {
			fd_endIdx.requestFocusInWindow();
			JOptionPane.showMessageDialog(frame, "结束页码必须是小于等于总页数的数字");
			return false;
		}
		
		if (endIdx < 1 || endIdx > pageCount) {
			fd_endIdx.requestFocusInWindow();
			JOptionPane.showMessageDialog(frame, "结束页码必须是小于等于总页数的数字");
			return false;
		}
		
		int numOfThread = 5;
		try {
			numOfThread = Integer.parseInt(fd_numOfThread.getText());
		} catch (NumberFormatException ne) {
			fd_numOfThread.requestFocusInWindow();
			JOptionPane.showMessageDialog(frame, "输入必须是数字");
			return false;
		}
		
		// There is an upper cap of 8 connections but no lower check here.
		if (numOfThread > 8) {
			fd_numOfThread.requestFocusInWindow();
			JOptionPane.showMessageDialog(frame, "不建议超过8个线程，会把网站搞死...");
			return false;
		}
		
		// The table is rebuilt with one status row per connection before the controller starts
		// calling back into it.
		downloadTableModel.clear();
		for (int i = 0; i < numOfThread; i++) {
			downloadTableModel.addThread();
		}
		
		// The controller is configured from the range, the fetched metadata and the folder text;
		// magazineInfo must come from a successful fetch.
		downloadCtl.setStartIndex(startIdx);
		downloadCtl.setEndIndex(endIdx);
		downloadCtl.setNumOfThread(numOfThread);
		downloadCtl.setDirUrl(magazineInfo.getDir());
		downloadCtl.setFileSuffix(magazineInfo.getImageSuffix());
		downloadCtl.setDownloadFolder(new File(fd_folder.getText()));
		// eventHandler becomes the status handler for this run, so every file event arrives in
		// UIHandler.
		downloadCtl.startDownload(eventHandler);
		bt_start.setEnabled(false);
		bt_pause.setEnabled(true);
		paused = false;
		downloadTimes ++;
		return true;
	}
	
	/**
	 * Stopping and restarting a single-shot timer delays the check: edits at 0 ms and 1000 ms make
	 * it fire once, at 2500 ms.
	 */
	private void startCheckAddress() {
		if (timer.isRunning()) {
			timer.stop();
		}
		timer.setDelay(TIMER_DELAY);
		timer.setRepeats(false);
		timer.start();
	}
	
	/**
	 * Walks up the parent chain until it reaches a Frame and returns it as the owner for dialogs.
	 */
	private Frame findFrameOwner() {
		Component comp = this;
		while(!(comp instanceof Frame)) {
			comp = comp.getParent();
		}
		return (Frame)comp;
	}
	
	/**
	 * addNotify runs when the panel joins a displayable hierarchy, the first moment a parent Frame
	 * exists.
	 */
	public void addNotify() {
		super.addNotify();
		frame = findFrameOwner();
		bt_browser.requestFocusInWindow();
	}

	private BufferedImage bgImage = null;
	/**
	 * The background is drawn before super.paintComponent; the panel is not opaque, so Swing
	 * doesn't fill over it.
	 */
	protected void paintComponent(Graphics g) {
		if (bgImage != null) {
			g.drawImage(bgImage, 0, 0, null);
		}
		super.paintComponent(g);
	}
	
	
	/**
	 * Loads and shows the image as is, with no scaling or veil; an IOException reaches the caller.
	 */
	public void resetBgImage(File imageFile) throws IOException {
		bgImage = ImageIO.read(imageFile);
		repaint();
		
	}

	/**
	 * Rows below taskCount are per-connection status rows; rows from taskCount on are appended
	 * messages. With 4 connections rows 0 to 3 are workers and the first addMsg goes to row 4.
	 */
	private static class DownloadTaskTableModel extends AbstractTableModel {
		public List<String> data;
		int taskCount = 0;
		public boolean editable = false;
		
		public DownloadTaskTableModel() {
			data = new ArrayList<String>();
		}
		
		public void clear() {
			data.clear();
			taskCount = 0;
			fireTableDataChanged();
		}

		/**
		 * Inserts at taskCount, not at the end, so worker rows stay above any message rows.
		 */
		public void addThread() {
			int row = taskCount;
			data.add(row, "");
			taskCount ++;
			
			fireTableRowsInserted(row, row);
		}
		
		public void addMsg(String s) {
			int row = data.size();
			data.add(s);
			
			fireTableRowsInserted(row, row);
		}
		
		
		/**
		 * id is 1-based: setStatus(2, s) updates row 1.
		 */
		public void setStatus(int id, String s) {
			int row = id - 1;
			data.set(row, s);
			fireTableRowsUpdated(row, row);
		}

		public int getColumnCount() {
			return 2;
		}
		
		public int getRowCount() {
			return data.size();
		}
		
		/**
		 * Column 0 is a label derived from the row position, column 1 the stored text.
		 */
		public Object getValueAt(int row, int column) {
			switch(column) {
				case 0:
					if (row < taskCount) {
						return "线程 " + (row + 1);
					} else {
						return "信息";
					}
				case 1:
					return data.get(row);
			}
			return "";
		}
		
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) { 
		}
		
		public boolean isCellEditable(int row, int col) { 
			return editable; 
		}

		public void setEditable(boolean b) {
			editable = b;
		}
		
		public String getColumnName(int column) {
			switch (column) {
				case 0:
						return "下载线程";
				case 1:
						return "状态";
				default:
						return "";
			}
		}
	}
	
	/**
	 * A cell renderer whose components are not opaque, so the panel background shows through.
	 */
	private class DownloadTaskTableRenderer extends DefaultTableCellRenderer {
		
		
		public DownloadTaskTableRenderer() {
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (c instanceof JComponent) {
				((JComponent)c).setOpaque(false);
			}
			return c;
		}
		
	}
	
	/**
	 * Carries the thread id and file name into the anonymous subclasses in UIHandler, which
	 * override run.
	 */
	private class HandleTask implements Runnable {
		int threadId;
		String filename;

		public HandleTask(int id, String filename) {
			threadId = id;
			this.filename = filename;
		}
		
		public void run(){};
		
	}
	
	/**
	 * Downloads one page image, fits it to the panel width, covers it with a translucent white
	 * layer and installs it as the background.
	 */
	private class DownloadSingleFileTask
			implements Runnable, MultiDownloadController.DownloadStreamHandler<BufferedImage>{
		
		int no;
		
		public DownloadSingleFileTask(int no) {
			this.no = no;
		}
		
		public void run() {
			try {
				downloadCtl.setDirUrl(magazineInfo.getDir());
				downloadCtl.setFileSuffix(magazineInfo.getImageSuffix());
				// handleStream decodes the stream; if it returns null, the getWidth call below
				// throws and the catch logs it.
				BufferedImage image = downloadCtl.downloadSingleFile(no, this, true);
				
				int width = getWidth();
				// Example: panel 500x400 and image 1000 wide give scale 0.5, so the buffer is
				// 500x800 and the image is drawn at half size to fill the width.
				double scale = (double) width / image.getWidth();
				// Drawn in full before the event thread takes it as the background.
				final BufferedImage bg = new BufferedImage(width, (int)(getHeight() / scale), 
						BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = bg.createGraphics();
				log.fine("scale = " + scale + " w=" + width + " h=" + getHeight());
				g.scale(scale, scale);
				g.drawImage(image, 0, 0, null);
				
				// White at 70% alpha; scaling back by 1/scale returns to pixel units before the
				// fill.
				g.setColor(new Color(1.0f,1.0f,1.0f,0.7f));
				double bScale = 1 / scale;
				g.scale(bScale, bScale);
				
				// Covers the panel width and the source image's height in unscaled pixels, e.g.
				// 500 by 1400 for a 1400-high image.
				g.fillRect(0,0, getWidth(), image.getHeight());
				g.dispose();
				
				
				
				// The finished image is handed to the event thread, which swaps the field and
				// repaints.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						bgImage = bg;
						repaint();
					}
				});
			} catch (Exception e) {
				log.log(Level.WARNING, "", e);
			}
		}
		
		/**
		 * A decoding failure is logged and yields null instead of an exception.
		 */
		public BufferedImage handleStream(InputStream in) {   
			try {
				return ImageIO.read(in);
			} catch (IOException e) {
				log.log(Level.WARNING, "", e);
				return null;
			}
		}
	}
	
	/**
	 * Set from the worker's result on the event thread and read by startDownload and the
	 * background task.
	 */
	private MagazineMetaInfo magazineInfo;
	
	private Frame frame;
	

	/**
	 * Initialized with the field declarations, before the constructor body, which registers it as
	 * a listener.
	 */
	private UIHandler eventHandler = new UIHandler();

	private void setStatusMessage(String msg) {
		tp_statusPanel.setText(msg);
	}
	
	/**
	 * Slashes and backslashes become underscores so a title can't add path levels; "." and ".."
	 * become "_" and "__".
	 */
	private static String toFolderName(String title) {
		if (title == null) return null;
		String name = title.replace('/', '_').replace('\\', '_');
		if (name.equals(".") || name.equals("..")) {
			name = name.replace('.', '_');
		}
		return name;
	}
	
	/**
	 * Shows a 500x500 window with a BookListPanel tab and this panel; setLocationRelativeTo(null)
	 * then centers it, overriding the 200,200 position.
	 */
	public static void main(String[] args) throws Exception {
		JFrame window = new JFrame("批量下载杂志            " + VERSION);
		
		JTabbedPane tabPanel = new JTabbedPane();
		tabPanel.add("资源列表", new BookListPanel());
		tabPanel.add("自助服务", new DownloadPanel());
		
		
		window.getContentPane().add(tabPanel);
		window.setBounds(200, 200, 500, 500);
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.setLocationRelativeTo(null);
		window.setVisible(true);
		log.fine("window is loaded");
	}
}

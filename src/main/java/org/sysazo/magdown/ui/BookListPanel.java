/*
 * Shows a book list fetched from an address as a four-column table, with an address bar above it
 * and a download bar below it, and it downloads the books the user ticks. Typed addresses, link
 * buttons and the back button all go to a BookListPanelModel. The model replies with
 * property-change events named "data", "more" and "error", and EventHandler turns those into table
 * refreshes. Download progress arrives on the global BookDownloadEvent bus and is stored in
 * rowMessages under each target's id, while cover images arrive on the BookListEvent bus. The
 * editor records the clicked row in currentLinkTarget and currentLinkTargetIdx before its button
 * fires, and the handler reads them afterwards.
 */
package org.sysazo.magdown.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import sysazo.swing.FitWidthTable;
import sysazo.swing.MyPanel;
import sysazo.swing.MyTextField;
import sysazo.swing.UiWidgetUtility;
import sysazo.util.event.EventBus;
import sysazo.util.event.EventBusListener;

import org.sysazo.magdown.ctl.BookDownloadController;
import org.sysazo.magdown.ctl.BookDownloadEvent;
import org.sysazo.magdown.ctl.BookListBean;
import org.sysazo.magdown.ctl.BookListEvent;
import org.sysazo.magdown.ctl.LocationChangeEvent;
import org.sysazo.magdown.ctl.UrlResouceCacheHandler;
import org.sysazo.magdown.uimodel.BookListPaginationModel;
import org.sysazo.magdown.uimodel.BookListPanelModel;

/**
 * The constructor builds the whole UI and registers one EventHandler on every event source;
 * removeNotify takes it off the two global buses again.
 */
public class BookListPanel extends MyPanel {

    private static Logger log = Logger.getLogger(BookListPanel.class.getName());

    private MyTextField fd_address;
    private JButton bt_go;
    private JButton bt_download;
    private JCheckBox bt_selectAll;
    private JLabel lb_title;

    private FitWidthTable bookTable;
    private BookTableModel bookTbModel;
    private JScrollPane bookTbScroll;

    /**
     * The list now shown, replaced by dataUpdated; it stays null until the first "data" event, and
     * getRowCount returns 0 while it is null.
     */
    private BookListPaginationModel bookListData;

    /**
     * A single instance serves the buttons, the address field, the model and proxy buses, the
     * global buses and the link buttons of the renderer and editor; it tells them apart by action
     * command or by event type.
     */
    protected EventHandler eventHandler = new EventHandler();

    /**
     * Kept for the panel's whole life rather than per list, so a running download is not tied to
     * the list that started it.
     */
    protected BookDownloadController bookDownloader = new BookDownloadController();
    private EventBus<BookDownloadEvent> eventBus;

    private EventBus<BookListEvent> bookEventBus;

    private BookTableEditor tableEditor;

    /**
     * Last download message per row, indexed by row number and shown in column 3; dataUpdated and
     * moreDataAdded resize it to the list's count, and a null slot is shown as empty text.
     */
    private String[] rowMessages;

    /**
     * Set from 下载 with ticked books until every book is done. Meanwhile the download button keeps
     * its pause and resume state when another list is shown.
     */
    private boolean downloading;

    /**
     * Last link row opened in the editor; the "link" and "more" actions read it after the editor
     * has set it.
     */
    private BookListBean.BookListTarget currentLinkTarget;
    /**
     * Row of the last cell opened in the editor, or -1 before any; GO and "link" pass it to the
     * model as the row to show.
     */
    private int currentLinkTargetIdx = -1;

    private JTabbedPane categoryTab;

    /**
     * Shown from a request until the model's "data" or "more" event restores the default cursor.
     */
    private Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);

    /**
     * Created last in the constructor, so it is still null if an earlier step threw, which is why
     * dataUpdated tests it.
     */
    private ImageIconCache imageCache;

    private Map<Integer, Integer> cacheIds = new HashMap<Integer, Integer>();

    protected BookListPanelModel model;

    /**
     * Fired when back is pressed and the model has no earlier list; whoever listens decides where
     * to go next.
     */
    private EventBus<LocationChangeEvent> locationEventBus = new EventBus<LocationChangeEvent>();

    public BookListPanel() {
        // Any failure here, such as a missing image resource, is only logged and leaves the panel
        // built up to that step.
        try {
            model = new BookListPanelModel();
            model.getEventBus().addListener(eventHandler);
            this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(new EmptyBorder(new Insets(2, 5, 5, 5)));
            // A bundled background used until the model supplies one, which replaces it further
            // down.
            setBackgroundImg("background02.jpg", true, true, false);

            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
            p.setOpaque(false);
            // ImageIO.read of a classpath resource throws if the resource is absent, and the catch
            // below then skips the rest of the setup.
            JButton backBtn = new JButton(new ImageIcon(ImageIO.read(this.getClass().getResource("/back-button.png"))));
            backBtn.setActionCommand("BACK");
            backBtn.addActionListener(eventHandler);
            backBtn.setToolTipText("返回");
            p.add(backBtn);

            fd_address = new MyTextField("http://www.cococomic.com/comic/7448/");
            // Caps the height at the preferred height so the vertical BoxLayout does not stretch
            // the field to fill the panel.
            fd_address.setMaximumSize(new Dimension(Integer.MAX_VALUE, fd_address.getPreferredSize().height));
            p.add(fd_address);
            bt_go = new JButton(new ImageIcon(ImageIO.read(this.getClass().getResource("/go-arrow.png"))));
            bt_go.addActionListener(eventHandler);
            bt_go.setActionCommand("GO");
            // The Enter key in the field and the go button share the command "GO", so both take
            // the same path.
            fd_address.addActionListener(eventHandler);
            fd_address.setActionCommand("GO");
            p.add(bt_go);
            add(p);

            OptionsPanel optionsP = new OptionsPanel();
            this.add(optionsP);
            // Proxy settings from the options panel reach both the downloader and the model
            // through handleEvent.
            optionsP.getProxyEventBus().addListener(eventHandler);

            lb_title = new JLabel();
            lb_title.setForeground(Color.WHITE);
            lb_title.setAlignmentX(0.5f);
            add(lb_title);

            bookTable = new FitWidthTable();
            bookTable.setDeferredResize(true);
            log.fine(bookTable.getUI().getClass().getName());
            bookTbModel = new BookTableModel();
            bookTable.setModel(bookTbModel);

            // A fully transparent, non-opaque table lets the panel's background image show
            // through; the renderer paints its own translucent row colours.
            bookTable.setBackground(new Color(255, 255, 255, 0));

            bookTable.setOpaque(false);

            BookTableRenderer bookTableRenderer = new BookTableRenderer();
            // One renderer serves every column, because column 2 reports BookListTarget as its
            // class and every other column reports Object.
            bookTable.setDefaultRenderer(BookListBean.BookListTarget.class, bookTableRenderer);
            bookTable.setDefaultRenderer(Object.class, bookTableRenderer);

            tableEditor = new BookTableEditor();
            // Only column 2 has this editor, and isCellEditable allows editing nowhere else.
            bookTable.setDefaultEditor(BookListBean.BookListTarget.class, tableEditor);
            bookTbScroll = new JScrollPane(bookTable);
            add(bookTbScroll);

            p = new MyPanel();
            p.setBackground(new Color(153, 153, 255, 160));
            p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
            p.setOpaque(false);
            add(p);
            bt_selectAll = new JCheckBox("选择全部");
            bt_selectAll.setEnabled(false);
            bt_selectAll.setActionCommand("ALL");
            bt_selectAll.addActionListener(eventHandler);
            bt_download = new JButton("下载");
            bt_download.setActionCommand("D");

            bt_download.addActionListener(eventHandler);

            p.add(bt_selectAll);
            p.add(Box.createHorizontalStrut(20));
            p.add(bt_download);
            p.add(Box.createHorizontalGlue());
            JButton bt_openFolder = new JButton("打开下载文件夹");
            bt_openFolder.addActionListener(eventHandler);
            bt_openFolder.setActionCommand("folder");
            p.add(bt_openFolder);
            // Keeps the bottom bar at its preferred height so the scroll pane takes all spare
            // vertical space.
            p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));

            // Both buses are global, so the handler is removed again in removeNotify.
            eventBus = EventBus.getGlobalBus(BookDownloadEvent.class);
            eventBus.addListener(eventHandler);

            bookEventBus = EventBus.getGlobalBus(BookListEvent.class);
            bookEventBus.addListener(eventHandler);

            UiWidgetUtility.setOpaque(this, false);
            // A background stream from the model replaces the bundled image, darkened by a black
            // mask of alpha 90; the stream is closed here once the image has been read.
            InputStream imageIn = model.getBackgroundImg();
            if (imageIn != null) {
                setBgImgMask(new Color(0, 0, 0, 90));
                setBackgroundImg(imageIn, true, true, false);
                imageIn.close();
            }
            imageCache = new ImageIconCache(new File("./archive"));
        } catch (Exception e) {
            log.log(Level.SEVERE, "", e);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
    }

    @Override
    public void paint(Graphics g) {

        super.paint(g);
    }

    public EventBus<LocationChangeEvent> getLocationEventBus() {
        return locationEventBus;
    }

    /**
     * Takes the bounds of the row's first cell, spacing included, and asks the table to scroll its
     * viewport until that rectangle is visible.
     */
    public void scrollToVisible(int row) {
        Rectangle rect = bookTable.getCellRect(row, 0, true);
        log.fine("rect=" + rect);
        bookTable.scrollRectToVisible(rect);
    }

    /**
     * Replaces the whole list. Pending image loads for the old rows are stopped, and messages are
     * reset to one empty slot per row. The download button returns to its start state unless a
     * download is running.
     */
    protected void dataUpdated(BookListPaginationModel data) {
        if (imageCache != null) {
            imageCache.stop();
        }
        this.bookListData = data;
        // One slot per row, so any index from 0 to count minus 1 is valid for rowMessages.
        rowMessages = new String[data.getCount()];
        this.cacheIds.clear();
        this.lb_title.setText(this.bookListData.getTitle());
        bookTable.packTableByHeaderSize();
        bookTbModel.fireTableDataChanged();
        if (!downloading) {
            bt_download.setActionCommand("D");
            bt_download.setText("下载");
        }
        this.fd_address.setText(this.bookListData.getReferer());
        if (data.getCount() == 0) {
            return;
        }
        // The scroll runs later on the event thread, after the table has handled the data-changed
        // event fired above.
        if (bookListData.getViewingItem() > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    log.fine("viewing row: " + bookListData.getViewingItem());
                    scrollToVisible(bookListData.getViewingItem());
                }
            });
        }
        // Reaching this point means the count is above zero, so there is a row to select; the
        // viewing item is used as a row index unchanged.
        bookTable.clearSelection();
        bookTable.addRowSelectionInterval(
                bookListData.getViewingItem(),
                bookListData.getViewingItem());
    }

    /**
     * Whether the target is the row of its id in the list now shown. A download goes on when
     * another list is opened, and its books are no rows of that list.
     */
    private boolean isShownRow(BookListBean.BookDownloadTarget target) {
        // The length test runs first so getTarget is never asked for an out-of-range row, and ==
        // compares objects. For example, if book 3 of list A is downloading while a 10-row list B
        // is shown, 3 is below 10, but row 3 of B is a different object, so the result is false.
        return target.getId() < rowMessages.length && bookListData.getTarget(target.getId()) == target;
    }

    protected void moreDataAdded(final BookListBean moreData) {
        // bookListData already holds the appended items here, since the new array takes its size
        // from its count; copying keeps the messages of the existing rows.
        String[] old = rowMessages;
        rowMessages = new String[bookListData.getCount()];
        System.arraycopy(old, 0, rowMessages, 0, old.length);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (!downloading) {
                    bt_download.setActionCommand("D");
                    bt_download.setText("下载");
                }
                fd_address.setText(moreData.getReferer());
                // The first row that changes is redrawn in place, and the rows after it are
                // reported as inserted. For example, with a count of 30 and 11 new items, startRow
                // is 19, row 19 is updated and rows 20 to 29 are inserted.
                int startRow = bookListData.getCount() - moreData.getCount();
                bookTbModel.fireTableRowsUpdated(startRow, startRow);
                log.info("count: " + bookListData.getCount());
                bookTbModel.fireTableRowsInserted(startRow + 1, bookListData.getCount() - 1);
            }
        });
    }

    protected void imageLoaded(int row, int column, ImageIcon icon) {
        log.info("row " + row + " image loaded");
        // The icon is not kept here; the update makes the renderer ask imageCache for the image
        // again, and the event is fired on the event thread.
        SwingUtilities.invokeLater(new UpdateTableCell(row, column));
    }

    /**
     * Captures one cell so its update can be posted to the event thread.
     */
    class UpdateTableCell implements Runnable {
        int row;
        int column;

        public UpdateTableCell(int r, int c) {
            row = r;
            column = c;
        }

        @Override
        public void run() {
            bookTbModel.fireTableCellUpdated(row, column);
        }
    }

    public void go(String url, int currentItemIdx, boolean trackBack) {
        // The field stays disabled and the cursor busy until the model's "data" event re-enables
        // them.
        setCursor(waitCursor);
        fd_address.setEnabled(false);
        log.fine("viewing row: " + currentItemIdx);
        model.setUrl(url, currentItemIdx, trackBack);
        // The field is rewritten only when the address differs, so an address the user typed stays
        // as typed.
        if (!fd_address.getText().equals(url)) {
            fd_address.setText(url);
        }
    }

    @Override
    public void removeNotify() {
        // Without this the global buses would still hold the handler and keep calling into a panel
        // that is no longer shown.
        eventBus.removeListener(eventHandler);
        bookEventBus.removeListener(eventHandler);
        super.removeNotify();
    }

    private class EventHandler implements ActionListener, ListSelectionListener,
            EventBusListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                if ("GO".equals(e.getActionCommand())) {
                    // Passes the last edited row as the row to show, which is -1 until a cell has
                    // been edited.
                    go(fd_address.getText(), currentLinkTargetIdx, true);
                } else if ("link".equals(e.getActionCommand())) {
                    // A sub-list already in memory is handed to the model directly, while a url is
                    // loaded through go; in both cases a peer link is passed as trackBack false.
                    if (currentLinkTarget.getSubList() != null) {
                        setCursor(waitCursor);
                        fd_address.setEnabled(false);
                        model.setData(currentLinkTarget.getSubList(), currentLinkTargetIdx, !currentLinkTarget.isPeer());
                    } else if (currentLinkTarget.getUrl() != null) {
                        go(currentLinkTarget.getUrl(), currentLinkTargetIdx, !currentLinkTarget.isPeer());
                    }
                } else if ("more".equals(e.getActionCommand())) {
                    setCursor(waitCursor);
                    fd_address.setEnabled(false);
                    // Asks the model to append the items behind the more row's url; the result
                    // comes back as a "more" property event.
                    model.addMore(currentLinkTarget.getUrl());
                } else if ("ALL".equals(e.getActionCommand())) {
                    log.info("------------------");
                } else if ("D".equals(e.getActionCommand())) {
                    // Commits a checkbox that is still being edited, so its tick is written into
                    // the target before the scan below.
                    tableEditor.stopCellEditing();
                    List<BookListBean.BookDownloadTarget> targets = new ArrayList<BookListBean.BookDownloadTarget>();
                    int l = bookListData.getCount();
                    // Collects every download row that is ticked and skips link rows. For example,
                    // 3 ticked books in a 10-row list give 3 targets.
                    for (int i = 0; i < l; i++) {
                        BookListBean.BookListTarget o = bookListData.getTarget(i);
                        if (o instanceof BookListBean.BookDownloadTarget) {
                            BookListBean.BookDownloadTarget t = (BookListBean.BookDownloadTarget) o;
                            if (t.isSelected()) {
                                targets.add(t);
                            }
                        }
                    }

                    // The download button cycles "D" (start), then "P" (pause), then "R" (resume),
                    // then "P" again. It returns to "D" when new data arrives with no download
                    // running, or when an event carries STATUS_ALL_DONE.
                    bookDownloader.setDownloadTargets(targets);
                    bookDownloader.startDownload(bookListData.getTitle());
                    // With nothing ticked, downloading stays false, so the next list shown puts
                    // the button back to 下载.
                    downloading = !targets.isEmpty();
                    bt_download.setText("暂停");
                    bt_download.setActionCommand("P");
                } else if ("P".equals(e.getActionCommand())) {
                    bt_download.setText("继续");
                    bt_download.setActionCommand("R");
                    bookDownloader.pauseDownalod();
                } else if ("R".equals(e.getActionCommand())) {
                    bt_download.setText("暂停");
                    bt_download.setActionCommand("P");
                    bookDownloader.resumeDownload();
                } else if ("folder".equals(e.getActionCommand())) {
                    // The folder is resolved against the working directory; if it is missing, a
                    // dialog says nothing has been downloaded, and if the desktop cannot open it,
                    // the exception is logged by the catch below.
                    File f = new File("download");
                    if (!f.exists()) {
                        JOptionPane.showMessageDialog(BookListPanel.this, "下载未开始，无内容");
                    } else {
                        Desktop.getDesktop().open(f);
                    }
                } else if ("BACK".equals(e.getActionCommand())) {
                    // goBack returning false means the model has no earlier list, so the choice is
                    // handed to the location listeners.
                    if (!model.goBack()) {
                        locationEventBus.fireEvent(new LocationChangeEvent(this));
                    }
                }
            } catch (Exception ex) {
                // Any failure in an action is logged as a warning and does not reach Swing's event
                // dispatch.
                log.log(Level.WARNING, "", ex);
            }
        }

        public void handleEvent(EventObject ev) {
            // Status bits are tested in order. STATUS_BOOK_PAGE refreshes a row's message and
            // progress, STATUS_STOP also clears the row's checkbox, and STATUS_ALL_DONE resets the
            // download button. STATUS_FAIL is tested separately, so its dialog can accompany any of
            // them.
            if (ev instanceof BookDownloadEvent) {
                final BookDownloadEvent event = (BookDownloadEvent) ev;
                if ((event.getStatus() & BookDownloadEvent.STATUS_BOOK_PAGE) != 0) {
                    final BookListBean.BookDownloadTarget target = event.getDownloadTarget();
                    log.info("target.getId()=" + target.getId());
                    if (event.getMessage() != null && event.getMessage().length() > 0 && isShownRow(target)) {
                        // The download target's id is used as the row index here and in the cell
                        // updates below. A book of a list no longer shown has no row here.
                        rowMessages[target.getId()] = event.getMessage();
                    }
                    log.fine(event.getMessage());
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Column 2 shows the page progress and column 3 the message, so both
                            // are redrawn from the target's id.
                            bookTbModel.fireTableCellUpdated(target.getId(), 2);
                            bookTbModel.fireTableCellUpdated(target.getId(), 3);
                        }
                    });
                } else if ((event.getStatus() & BookDownloadEvent.STATUS_STOP) != 0) {
                    final BookListBean.BookDownloadTarget target = event.getDownloadTarget();
                    // The tick is cleared on the target object itself, so a stopped book is left
                    // out of the next 下载, even when its list is not shown.
                    target.setSelected(false);
                    if (event.getMessage() != null && event.getMessage().length() > 0 && isShownRow(target)) {
                        rowMessages[target.getId()] = event.getMessage();
                    }
                    log.fine(event.getMessage());
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            bookTbModel.fireTableCellUpdated(target.getId(), 2);
                            bookTbModel.fireTableCellUpdated(target.getId(), 3);
                        }
                    });
                } else if ((event.getStatus() & BookDownloadEvent.STATUS_ALL_DONE) != 0) {
                    event.getDownloadTarget();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The flag and the button change together on the event thread, so a
                            // list arriving later sees a consistent state.
                            downloading = false;
                            bt_download.setActionCommand("D");
                            bt_download.setText("下载");
                        }
                    });
                }
                if ((event.getStatus() & BookDownloadEvent.STATUS_FAIL) != 0) {
                    JOptionPane.showMessageDialog(BookListPanel.this, event.getMessage());
                }
            } else if (ev instanceof BookListEvent) {
                handleBookListEvent((BookListEvent) ev);
            } else if (ev instanceof OptionsPanel.ProxyOptionsEvent) {
                // Sending the same proxy to the downloader and the model makes list loading and
                // downloading use the same route.
                OptionsPanel.ProxyOptionsEvent pe = (OptionsPanel.ProxyOptionsEvent) ev;
                if (pe.isEnabled()) {
                    bookDownloader.enableProxy(pe.getAddress(), pe.getPort());
                    model.enableProxy(pe.getAddress(), pe.getPort());
                } else {
                    bookDownloader.disableProxy();
                    model.disableProxy();
                }
            } else if (ev.getSource() == model) {
                PropertyChangeEvent pe = (PropertyChangeEvent) ev;
                if (pe.getPropertyName().equals("data")) {
                    // Removing an open editor before the rows change keeps it from staying on a
                    // row that now holds other data.
                    bookTable.removeEditor();
                    dataUpdated(model.getCurrentData());
                    fd_address.setEnabled(true);
                    setCursor(Cursor.getDefaultCursor());
                } else if (pe.getPropertyName().equals("more")) {
                    bookTable.removeEditor();
                    moreDataAdded((BookListBean) pe.getNewValue());
                    fd_address.setEnabled(true);
                    setCursor(Cursor.getDefaultCursor());
                } else if (pe.getPropertyName().equals("error")) {
                    // The dialog adds the model's last error message to its fixed text.
                    JOptionPane.showMessageDialog(BookListPanel.this, "解析出错,联系作者." + model.getLastError().getMessage());
                }

            }
        }

        /**
         * The event's cover bytes become the background behind the same dark mask; if decoding
         * fails, that is only logged, and the panel repaints either way.
         */
        protected void handleBookListEvent(BookListEvent ev) {
            try {
                setBgImgMask(new Color(0, 0, 0, 90));
                setBackgroundImg(new ByteArrayInputStream(ev.getCoverImage()), true, true, false);
            } catch (Exception e) {
                log.log(Level.WARNING, "Failed to paint background cover image", e);
            }

            BookListPanel.this.repaint();
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {

            // Only the final event of a selection change goes on to the loop.
            if (e.getValueIsAdjusting()) {
                return;
            }

            for (int i = e.getFirstIndex(), l = e.getLastIndex(); i <= l; i++) {
                if (bookTable.getSelectionModel().isSelectedIndex(i)) {

                } else {
                }
            }
        }
    }

    /**
     * Four fixed columns: number, image with name, status control and message, with rows read live
     * from bookListData and rowMessages.
     */
    class BookTableModel extends AbstractTableModel {

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only column 2, which holds the checkbox or link button, can be edited.
            return columnIndex == 2;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return "No.";
                case 1:
                    return "资源";
                case 2:
                    return "状态";
                case 3:
                    return "消息";
                default:
                    return " ";
            }
        }

        @Override
        public int getRowCount() {
            if (bookListData == null) {
                return 0;
            }
            return bookListData.getCount();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Column 2 reports BookListTarget so that the table chooses the dedicated editor for
            // it.
            switch (columnIndex) {
                case 2:
                    return BookListBean.BookListTarget.class;
                default:
                    return Object.class;
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    // Rows are numbered from 1, so row 0 shows "1"; a more row shows a blank in
                    // place of a number.
                    if (bookListData.getTarget(rowIndex) instanceof BookListBean.BookMoreListTarget) {
                        return " ";
                    }
                    return (rowIndex + 1) + "";
                case 1:
                    // A new wrapper is built on each call, holding the row's image url and its
                    // name for the renderer.
                    ImageWithName value = new ImageWithName(bookListData.getTarget(rowIndex).getImgUrl(),
                            bookListData.getName(rowIndex));
                    return value;
                case 2:
                    // Returns the target itself, and the renderer and editor pick their control
                    // from its subtype.
                    return bookListData.getTarget(rowIndex);
                case 3:

                    return rowMessages[rowIndex] == null ? "" : rowMessages[rowIndex];
                default:
                    return " ";
            }
        }

    }

    /**
     * Carries a row's name together with either an image url or an icon; the renderer reads the
     * name and the url.
     */
    class ImageWithName {
        String name;
        String url;
        Icon icon;

        public ImageWithName(String name) {
            this.name = name;
        }

        public ImageWithName(String url, String name) {
            this.name = name;
            this.url = url;
        }

        public ImageWithName(Icon icon, String name) {
            this.name = name;
            this.icon = icon;
        }
    }

    /**
     * A single panel stamps every non-link cell: each call shows or hides its image label,
     * checkbox and text label to fit the value. Link rows return a separate button instead.
     */
    class BookTableRenderer extends JPanel implements TableCellRenderer {

        private JLabel label = new JLabel(".");

        private JCheckBox checkBox = new JCheckBox();

        private JButton linkButton;

        /**
         * Rows alternate between these two translucent colours, and a selected row uses the green
         * one.
         */
        private Color normalBack = new Color(0, 0, 0, 140);

        private Color normalBack2 = new Color(40, 40, 60, 140);

        private Color selectedBack = new Color(0, 200, 0, 180);

        private JLabel imageLabel;

        private ImageIcon loadingIcon;

        public BookTableRenderer() {
            try {
                // An 80 by 100 placeholder shown while a row's image is not yet in the cache.
                loadingIcon = UiWidgetUtility.createLoadingIcon(80, 100);
                this.setBackground(normalBack);
                label.setFont(new Font("DialogInput", Font.PLAIN, 14));
                label.setOpaque(false);
                label.setForeground(new Color(255, 255, 255, 255));
                imageLabel = new JLabel();
                // The image label is added before the layout is set, so the children line up as
                // image, checkbox, then text.
                this.add(imageLabel);

                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                add(checkBox);
                add(label);

                linkButton = new JButton(new ImageIcon(ImageIO.read(this.getClass().getResource("/go-arrow.png"))));
                linkButton.setActionCommand("link");
                linkButton.addActionListener(eventHandler);
                linkButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
                linkButton.setPreferredSize(new Dimension(linkButton.getPreferredSize().width, 20));

                checkBox.setOpaque(false);
            } catch (IOException e) {
                log.log(Level.SEVERE, e.getMessage(), e);
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            long now = System.nanoTime();
            // Odd rows get normalBack and even rows normalBack2; for example, row 3 uses
            // normalBack and row 4 uses normalBack2.
            Color backColor = (row % 2) == 1 ? normalBack : normalBack2;
            if (isSelected) {
                this.setBackground(selectedBack);
            } else {
                this.setBackground(backColor);
            }
            // Every branch sets the visibility of each child, because the same panel still carries
            // the state of the previous cell it stamped.
            if (value instanceof String) {
                label.setText((String) value);
                label.setVisible(true);
                checkBox.setVisible(false);
                linkButton.setVisible(false);
                imageLabel.setVisible(false);
            } else if (value instanceof ImageWithName) {
                ImageWithName in = (ImageWithName) value;
                label.setText(in.name);
                label.setVisible(true);
                checkBox.setVisible(false);
                linkButton.setVisible(false);
                imageLabel.setVisible(false);
                if (in.url != null) {
                    // A cached icon is shown at once, otherwise the placeholder is shown; the
                    // handler carries this row and column so that imageLoaded can redraw exactly
                    // this cell.
                    ImageIcon icon = imageCache.getResource(in.url, bookListData.getReferer(), new ImageIconCacheHandler(row, column));
                    if (icon != null) {
                        imageLabel.setIcon(icon);
                        imageLabel.setVisible(true);
                    } else {
                        imageLabel.setIcon(loadingIcon);
                        imageLabel.setVisible(true);
                    }
                }
            } else if (value instanceof BookListBean.BookDownloadTarget) {
                BookListBean.BookDownloadTarget t = (BookListBean.BookDownloadTarget) value;
                checkBox.setVisible(true);
                checkBox.setSelected(t.isSelected());
                linkButton.setVisible(false);
                // Progress shows as downloaded page over total, for example "5/20"; while the page
                // count is 0, the label is hidden.
                if (t.getPageCount() > 0) {
                    label.setText(t.getDownloadingPage() + "/" + t.getPageCount());
                    label.setVisible(true);
                } else {
                    label.setVisible(false);
                }

                imageLabel.setVisible(false);
            } else if (value instanceof BookListBean.BookMoreListTarget) {
                linkButton.setVisible(true);
                boolean enable = ((BookListBean.BookListTarget) value).getSubList() != null
                        || ((BookListBean.BookListTarget) value).getUrl() != null;

                linkButton.setEnabled(enable);
                // Link rows return the button on its own, so the panel's row colour is not painted
                // behind it; the button is enabled only when a sub-list or a url exists.
                return linkButton;
            } else if (value instanceof BookListBean.BookListTarget) {
                linkButton.setVisible(true);
                linkButton.setEnabled(((BookListBean.BookListTarget) value).getSubList() != null
                        || ((BookListBean.BookListTarget) value).getUrl() != null);
                return linkButton;
            } else {
                label.setVisible(true);
                label.setText("");
                imageLabel.setVisible(false);
            }

            long now2 = System.nanoTime();
            // Lays the children out at once, since revalidate is a no-op here and the panel is not
            // part of a shown hierarchy.
            this.invalidate();
            this.validate();
            // Adds the time of the whole call and of the layout step to counters on FitWidthTable,
            // and counts the cells stamped.
            if (table instanceof FitWidthTable) {
                long nano = System.nanoTime();
                ((FitWidthTable) table).paintDur += (nano - now);
                ((FitWidthTable) table).paintDur2 += (nano - now2);
                ((FitWidthTable) table).cellPaintCount++;
            }
            return this;
        }

        // The renderer only stamps cells, so these are no-ops to save work.
        @Override
        public void revalidate() {
        }

        @Override
        public void repaint(long tm, int x, int y, int width, int height) {
        }

        @Override
        public void repaint(Rectangle r) {
        }

        @Override
        public void repaint() {
        }

        @Override
        public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        }
    }

    /**
     * Edits column 2: a checkbox for download rows and a link button for every other row. Opening
     * it stores the row and target the button's action will use, so the handler reads them after
     * this method has run.
     */
    public class BookTableEditor extends AbstractCellEditor implements
            TableCellEditor {

        JCheckBox check = new JCheckBox();

        private JButton linkButton;

        Object value;

        public BookTableEditor() {
            try {
                linkButton = new JButton(new ImageIcon(ImageIO.read(this.getClass().getResource("/go-arrow.png"))));
                linkButton.setActionCommand("link");
                linkButton.addActionListener(eventHandler);
                linkButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
                linkButton.setPreferredSize(new Dimension(linkButton.getPreferredSize().width, 20));
                check.setOpaque(true);
                check.setBackground(new Color(204, 255, 204));
            } catch (IOException e) {
                log.log(Level.SEVERE, e.getMessage(), e);
            }
        }

        @Override
        public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int column) {
            this.value = value;
            if (value instanceof BookListBean.BookDownloadTarget) {
                // For a download row only the index is updated, and currentLinkTarget keeps the
                // last link row.
                linkButton.setActionCommand("link");
                currentLinkTargetIdx = row;
                BookListBean.BookDownloadTarget t = (BookListBean.BookDownloadTarget) value;
                check.setSelected(t.isSelected());
                return check;
            } else if (value instanceof BookListBean.BookMoreListTarget) {
                linkButton.setActionCommand("more");
                currentLinkTarget = (BookListBean.BookListTarget) value;
                currentLinkTargetIdx = row;
                linkButton.setEnabled(currentLinkTarget.getSubList() != null || currentLinkTarget.getUrl() != null);
                return linkButton;
            } else if (value instanceof BookListBean.BookListTarget) {
                linkButton.setActionCommand("link");
                currentLinkTargetIdx = row;
                currentLinkTarget = (BookListBean.BookListTarget) value;
                linkButton.setEnabled(currentLinkTarget.getSubList() != null || currentLinkTarget.getUrl() != null);
                return linkButton;
            }
            // Any other value gets the link button as it was left by the previous call.
            return linkButton;
        }

        @Override
        public Object getCellEditorValue() {
            // The tick is written into the target object here; AbstractTableModel's setValueAt
            // does nothing, so this write is what keeps the choice.
            if (value instanceof BookListBean.BookDownloadTarget) {
                BookListBean.BookDownloadTarget t = (BookListBean.BookDownloadTarget) value;
                t.setSelected(check.isSelected());
                if (check.isSelected()) {
                    log.fine("target " + t.getName() + " is selected");
                }
            }
            return value;
        }

    }

    /**
     * Bound to one cell: a loaded image triggers a redraw of that cell, and a failure is only
     * logged, so the cell keeps the placeholder.
     */
    class ImageIconCacheHandler implements UrlResouceCacheHandler<ImageIcon> {

        int row;
        int column;

        public ImageIconCacheHandler(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public void handleResourceLoaded(String url, ImageIcon icon) {
            imageLoaded(row, column, icon);
        }

        @Override
        public void handleResourceError(String url, Exception thr) {
            log.warning("row=" + row + " load failed: " + url);
        }
    }
}

/*
 * Stand-in for the maker's sysazo library, which no registry serves: only the members that the
 * program calls, written from those calls.
 */
package sysazo.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A table whose columns fill its width (JTable's default resize mode). Rows grow to the height their cells' renderers ask for.
 * The public counters are added to by renderers that time their own work.
 */
public class FitWidthTable extends JTable {
	public long paintDur;
	public long paintDur2;
	public int cellPaintCount;
	private boolean deferredResize = false;

	public FitWidthTable() {
		super();
	}

	public FitWidthTable(TableModel model) {
		super(model);
	}

	/**
	 * When set, packTableByHeaderSize runs later on the event thread, after the pending model
	 * events.
	 */
	public void setDeferredResize(boolean deferred) {
		this.deferredResize = deferred;
	}

	/**
	 * Keeps every column at least as wide as its header; the table's width is shared out among
	 * the columns as JTable does.
	 */
	public void packTableByHeaderSize() {
		if (deferredResize) {
			SwingUtilities.invokeLater(this::packColumns);
		} else {
			packColumns();
		}
	}

	private void packColumns() {
		int count = getColumnModel().getColumnCount();
		for (int i = 0; i < count; i++) {
			TableColumn column = getColumnModel().getColumn(i);
			TableCellRenderer header = column.getHeaderRenderer() != null ? column.getHeaderRenderer()
					: getTableHeader().getDefaultRenderer();
			Component c = header.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, i);
			column.setMinWidth(c.getPreferredSize().width + 2 * getIntercellSpacing().width + 8);
		}
		doLayout();
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		int h = c.getPreferredSize().height;
		if (h > getRowHeight(row)) {
			setRowHeight(row, h);
		}
		return c;
	}
}

/*
 * Builds the command-list tab of the playback side panel. addTabCmdPanel creates the holder panel,
 * and createCommandListPanel fills it with a search field and a table of recorded commands. Every
 * edit in the field re-filters the table. CommandVector keeps each row as two strings, time in
 * milliseconds and command text. CommandListPanel hides the time column and, on a double-click,
 * reads that time back and asks the play control to jump there.
 */
package com.qualevo.playback;

import com.qualevo.basic.DefaultEastPanel;
import com.qualevo.basic.DefaultPlayControl;
import com.qualevo.basic.Operation;
import com.jaldetra.playback.Options;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.Document;

public class PlaybackEastPanel extends DefaultEastPanel {

	/**
	 * Must be assigned before createCommandListPanel runs, because that method adds the search
	 * field to this panel.
	 */
	private JPanel cmdPanel = null;

	public PlaybackEastPanel(Options opt, DefaultPlayControl control) {
		super(opt, control);
	}

	public void addTabCmdPanel(List<Operation> operList) {
		cmdPanel = new JPanel();
		cmdPanel.setLayout(new BorderLayout());
		// The search field goes into cmdPanel's NORTH inside this call, and the returned list goes
		// into CENTER.
		JPanel cmdListPanel = createCommandListPanel(operList);
		cmdPanel.add(cmdListPanel, BorderLayout.CENTER);
		tabPanel.addTab(opt.getString("COMMAND_LIST"), cmdPanel);

		this.setLayout(new BorderLayout());
		this.add(tabPanel);
	}


	private JPanel createCommandListPanel(List<Operation> OperList) {
		final JTextField txtsearch = new JTextField(10);
		cmdPanel.add(txtsearch, BorderLayout.NORTH);

		final CommandVector cmdVector = new CommandVector();
		for (int i = 0; i < OperList.size(); i++) {
			// Each operation becomes one row: its Millisecond as a decimal string, then its Cmd
			// text.
			cmdVector.add(OperList.get(i).Millisecond, OperList.get(i).Cmd);
		}

		final CommandListPanel cmdListPanel = new CommandListPanel(cmdVector);

		Document dt = txtsearch.getDocument();
		// All three events run the same filter on the field's full text, so any insert, delete or
		// change refreshes the table at once.
		dt.addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				cmdListPanel.search(txtsearch.getText());
			}

			public void insertUpdate(DocumentEvent e) {
				cmdListPanel.search(txtsearch.getText());
			}

			public void removeUpdate(DocumentEvent e) {
				cmdListPanel.search(txtsearch.getText());
			}
		});

		return cmdListPanel;
	}

	class CommandListPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private JTable table = null;

		private JScrollPane pane = null;
		private CommandVector cmdVector = null;

		public CommandListPanel(CommandVector cmdVector) {
			this.cmdVector = cmdVector;
			this.setLayout(new BorderLayout());
			table = new JTable(cmdVector.Command, cmdVector.columnNames) {
				private static final long serialVersionUID = 1L;

				public boolean isCellEditable(int row, int column) {
					return false;
				}

				// 设置table的tooltip
				public String getToolTipText(MouseEvent e) {
					java.awt.Point p = e.getPoint();
					int row = table.rowAtPoint(p);
					int col = table.columnAtPoint(p);
					// Stays null for points outside any cell or for empty values, and Swing then
					// shows no tooltip; otherwise the full cell text appears, even where the
					// column cuts it off.
					String tiptextString = null;
					if (row > -1 && col > -1) {
						Object value = table.getValueAt(row, col);
						if (null != value && !"".equals(value))
							tiptextString = value.toString();
					}
					return tiptextString;
				}
			};
			// 以下以0-width实现表头的隐藏
			table.getTableHeader().setVisible(false);
			// A zero-size renderer keeps the header from taking any space.
			DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
			renderer.setPreferredSize(new Dimension(0, 0));

			table.getTableHeader().setDefaultRenderer(renderer);
			// 隐藏表格第一列(毫秒列)
			table.getColumnModel().getColumn(0).setMaxWidth(0);
			table.getColumnModel().getColumn(0).setMinWidth(0);
			table.getColumnModel().getColumn(0).setPreferredWidth(0);
			table.getColumnModel().getColumn(0).setWidth(0);

			table.getColumnModel().getColumn(1).setMaxWidth(500);
			table.getColumnModel().getColumn(1).setMinWidth(0);
			table.getColumnModel().getColumn(1).setPreferredWidth(500);

			table.addMouseListener(new MouseAdapter() {
				// 鼠标双击事件处理,跳转到指定位置开始播放
				@Override
				public void mouseClicked(MouseEvent e) {
					// Only a double-click jumps, using the time from column 0 of the currently
					// selected row.
					if (e.getClickCount() == 2) {
						try {
							control.jump(getTime());
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
					}
				}
			});
			pane = new JScrollPane(table);
			pane.setPreferredSize(new Dimension());
			this.add(pane);
		}

		/**
		 * Column 0 holds the text that CommandVector.add wrote with Long.toString, so parsing
		 * returns the exact millisecond; for example, a row "15230" gives 15230.
		 */
		public long getTime() throws ParseException {
			String time = (String) table.getValueAt(table.getSelectedRow(), 0);
			return Long.parseLong(time);
		}

		public void reLoad() {
			DefaultTableModel tablmod = (DefaultTableModel) table.getModel();
			tablmod.setDataVector(cmdVector.Command, cmdVector.columnNames);
			// setDataVector rebuilds the table's columns, which drops the widths set in the
			// constructor, so column 0 must be collapsed again after every reload.
			table.getColumnModel().getColumn(0).setMaxWidth(0);
			table.getColumnModel().getColumn(0).setMinWidth(0);
			table.getColumnModel().getColumn(0).setPreferredWidth(0);
			table.getColumnModel().getColumn(0).setWidth(0);
			table.validate();
			table.repaint();
		}

		public void search(String searchText) {
			DefaultTableModel tablmod = (DefaultTableModel) table.getModel();
			tablmod.setDataVector(cmdVector.Search(searchText),
					cmdVector.columnNames);
			// The time column is hidden again here for the same reason as in reLoad.
			table.getColumnModel().getColumn(0).setMaxWidth(0);
			table.getColumnModel().getColumn(0).setMinWidth(0);
			table.getColumnModel().getColumn(0).setPreferredWidth(0);
			table.getColumnModel().getColumn(0).setWidth(0);
			table.validate();
			table.repaint();
		}
	}

	class CommandVector {

		public Vector<String> columnNames = new Vector<String>();
		/**
		 * Rows in insertion order, each a Vector of two strings; CommandListPanel reads this field
		 * directly.
		 */
		public Vector<Object> Command;
		/**
		 * Result buffer that is reused and cleared at the start of each Search.
		 */
		private Vector<Object> SearchCommand;
		/**
		 * Count of rows added; Search scans only this many rows.
		 */
		private int cmdnum;

		public CommandVector() {
			columnNames.add("");
			columnNames.add("");
			Command = new Vector<Object>();
			SearchCommand = new Vector<Object>();
			cmdnum = 0;
		}

		public void add(long cmdTime, String cmd) {
			Vector<String> cmdRow = new Vector<String>();
			cmdRow.add(Long.toString(cmdTime));
			cmdRow.add(cmd);
			Command.add(cmdRow);
			cmdnum++;
		}

		public void Clear() {
			Command.clear();
			cmdnum = 0;
		}

		public Vector<Object> Search(String searchText) {
			SearchCommand.clear();
			// Blank or whitespace-only text returns the whole list. Otherwise the untrimmed text
			// is matched as a case-sensitive substring of column 1. For example, with rows "ls -l"
			// and "cd /tmp", the text "ls" keeps one row and "  " keeps both.
			if (searchText.trim().isEmpty())
				return Command;
			for (int i = 0; i < cmdnum; i++) {
				if (((String) ((Vector) Command.elementAt(i)).elementAt(1))
						.indexOf(searchText) >= 0)
					SearchCommand.add(Command.elementAt(i));
			}
			return SearchCommand;
		}
	}
}

/*
 * Stand-in for the maker's sysazo library, which no registry serves: only the members that the
 * program calls, written from those calls.
 */
package sysazo.swing;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * A button that opens a file chooser, starting at the bound field's path, and writes the chosen
 * path into that field.
 */
public class FileSelectButton extends JButton {
	private int fileSelectionMode = JFileChooser.FILES_ONLY;
	private JTextField boundField;

	public FileSelectButton(String text) {
		super(text);
		addActionListener(e -> choose());
	}

	/**
	 * One of JFileChooser's FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES.
	 */
	public void setFileSelectionMode(int mode) {
		this.fileSelectionMode = mode;
	}

	public void boundTextField(JTextField field) {
		this.boundField = field;
	}

	private void choose() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(fileSelectionMode);
		if (boundField != null && boundField.getText().length() > 0) {
			chooser.setCurrentDirectory(new File(boundField.getText()));
		}
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && boundField != null) {
			boundField.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}
}

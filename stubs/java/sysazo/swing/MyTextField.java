/*
 * Stand-in for the maker's sysazo library, which no registry serves: only the members that the
 * program calls, written from those calls.
 */
package sysazo.swing;

import javax.swing.JTextField;

/**
 * The program's text field; this stand-in is a plain JTextField.
 */
public class MyTextField extends JTextField {
	public MyTextField() {
		super();
	}

	public MyTextField(String text) {
		super(text);
	}
}

package it.jrc.nerone.debug.gui;

import java.awt.BorderLayout;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * A window over a DiffFiles window showing an error (its stack trace) or a text; callers may
 * append styled text to textArea before showing it.
 */
public class ErrorDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	JTextPane textArea = new JTextPane();

	public ErrorDialog(DiffFiles owner, Exception e) {
		this(owner, stackTrace(e));
	}

	public ErrorDialog(DiffFiles owner, String text) {
		super(owner, "NEROne debug");
		// Disposed on close, so each dialog is freed rather than only hidden.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		textArea.setText(text);
		// Putting the caret at 0 keeps the view on the first line of the trace instead of the end.
		textArea.setCaretPosition(0);
		getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
		setSize(700, 400);
		setLocationRelativeTo(owner);
	}

	private static String stackTrace(Exception e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}

package it.jrc.nerone.debug.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The window of the debug tools: the entities of an item in the old output (left) and in the new
 * one (right), the item's guid and the buttons the tools wire up.
 */
public class DiffFiles extends JFrame {
	private static final long serialVersionUID = 1L;

	public FilePanel oldOne = new FilePanel();
	public FilePanel newOne = new FilePanel();
	public JButton refresh = new JButton("Refresh");
	/**
	 * This class adds no listeners to the buttons, so whoever builds the window has to wire them.
	 */
	public JButton testRss = new JButton("Test");
	public JButton showFile = new JButton("Show file");
	public JCheckBox disambiguate = new JCheckBox("Just disambiguate");
	public JTextField currentGuid = new JTextField(30);

	public DiffFiles() {
		super("NEROne: old output / new output");
		// One row of two columns with a 5-pixel gap: the old output goes on the left and the new
		// on the right, in the order added.
		JPanel files = new JPanel(new GridLayout(1, 2, 5, 0));
		files.add(oldOne);
		files.add(newOne);
		getContentPane().add(files, BorderLayout.CENTER);
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		bar.add(new JLabel("guid"));
		bar.add(currentGuid);
		bar.add(disambiguate);
		bar.add(testRss);
		bar.add(showFile);
		bar.add(refresh);
		getContentPane().add(bar, BorderLayout.SOUTH);
		setSize(1000, 600);
	}
}

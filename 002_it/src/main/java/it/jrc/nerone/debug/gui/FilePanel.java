package it.jrc.nerone.debug.gui;

import it.jrc.rss.SimpleElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * One side of a DiffFiles window: the name of the output file and the entities of the shown
 * item, each on the background colour of its kind.
 */
public class FilePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public JTextField fileName = new JTextField();
	private DefaultListModel<TEntrie> ners = new DefaultListModel<TEntrie>();

	public FilePanel() {
		super(new BorderLayout());
		fileName.setEditable(false);
		add(fileName, BorderLayout.NORTH);
		JList<TEntrie> list = new JList<TEntrie>(ners);
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				// The super call sets the selection colours and default text, which the next lines
				// override.
				super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
				TEntrie e = (TEntrie) value;
				setText(e.label + ": " + e.name);
				// Selected rows keep the selection colour; only unselected rows show the colour of
				// their kind.
				if (!isSelected)
					setBackground(e.color);
				return this;
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	/** Shows these entities, in their order. */
	public void setNers(ArrayList<TEntrie> ents) {
		ners.clear();
		// The entities are copied into the model, so later changes to the given list do not show.
		for (TEntrie e : ents)
			ners.addElement(e);
	}

	/**
	 * An entity as shown: its name, the colour of its kind, its label (the tag or, for guesses,
	 * the type) and the elements of its kind in the item. Ordered by name, then label, then colour.
	 */
	public static class TEntrie implements Comparable<TEntrie> {
		String name;
		Color color;
		String label;
		ArrayList<SimpleElement> elems;

		public TEntrie(String name, Color color, String label, ArrayList<SimpleElement> elems) {
			this.name = name;
			this.color = color;
			this.label = label;
			this.elems = elems;
		}

		@Override
		public int compareTo(TEntrie o) {
			// A null name throws; a null label or colour throws only when the earlier keys tie.
			// elems take no part in the order.
			int c = name.compareTo(o.name);
			if (c == 0)
				c = label.compareTo(o.label);
			if (c == 0)
				c = Integer.compare(color.getRGB(), o.color.getRGB());
			return c;
		}

		@Override
		public String toString() {
			// The list shows the renderer's "label: name" text, not this one.
			return label + ":" + name;
		}
	}
}

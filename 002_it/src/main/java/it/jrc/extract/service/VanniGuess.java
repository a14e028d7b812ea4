/*
 * Wraps a grammar interpreter that finds entities in an item's text and attaches each match to the
 * item as a new element. The constructor requires exactly one .grm file in the given folder, then
 * configures and launches the interpreter with it, and throws VariantException otherwise. process
 * needs a built instance: it sets the item's elements on CorleoneExternal, runs the grammar over
 * title plus text, and adds one emm:vanniguess element for each match in the flattened result.
 */
package it.jrc.extract.service;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.module.CorleoneExternal;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.FileFilter;
import java.util.Properties;

public final class VanniGuess {

	/**
	 * Runs the pipeline once on an empty item, using a fixed grammar folder.
	 */
	public static void main(String[] args) throws Throwable {

		RSSItem rssi = new RSSItem();

		VanniGuess vg = new VanniGuess("D:\\workspace\\ExtractionModulesC\\extract-service\\src\\main\\config\\test_grammar", false);

		vg.process(rssi);

	}

	private GrammarInterpreter _gi;
	private boolean _verbose;

	public VanniGuess(final String grammarpath, boolean verbose)
			throws VariantException {
		boolean bverbose = verbose;
		Properties confProperties = new Properties();
		// listFiles returns null when the path is not a readable directory, and the error message
		// below reports that case as zero files.
		File[] grammarFiles = new File(grammarpath).listFiles(new FileFilter() {
			@Override
			public boolean accept(File fil) {
				return fil.getName().endsWith(".grm");
			}
		});

		if (grammarFiles != null && grammarFiles.length == 1) {
			confProperties.put("CascadedGrammarFile", grammarFiles[0]
					.getAbsolutePath());
			// Module settings are read from a modules subfolder of the grammar folder, and the
			// verbose flag switches both debug mode and rule statistics.
			confProperties.put("ModuleConfigDirectory", grammarpath
					+ File.separator + "modules");
			confProperties.put("CharacterSet", "UTF-8");
			confProperties.put("DebugModusOn", String.valueOf(bverbose));
			confProperties.put("DebugAllGrammarsOn", "false");
			confProperties.put("DebugRuleStatistics", String.valueOf(bverbose));
			confProperties.put("SplitingFilesIntoLine", "false");
			_gi = new GrammarInterpreter();
			if (!_gi.launch(confProperties)) {
				throw new VariantException("cannot launch the GrammarInterpreter in ["
					+ grammarpath
					+ "] because _gi.launch() got [false]");
			}
			_verbose = bverbose;
			return;
		}
		throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath
				+ "] because #["
				+ (grammarFiles == null ? 0 : grammarFiles.length) +  "] grammar file(s) where found instead of [1]");

	}
	
	public void process(RSSItem rssi) throws VariantException {

		// The item's existing elements are set on CorleoneExternal before the grammar runs on the
		// text.
		CorleoneExternal.setData(rssi.getElements());

		String stream = null;

		int ltitle = 0;

		// With a title, the stream is "title. text" and ltitle is where the text starts in it, so
		// title "Hi" gives 4; without one, the stream is the text alone.
		if (rssi.getTitle() != null && !"".equals(rssi.getTitle())) {// There is
																		// a
																		// title,
																		// build
																		// a
																		// stream
																		// like
																		// this
																		// title+paragraph
			stream = rssi.getTitle() + ". " + rssi.getText();
			ltitle = rssi.getTitle().length() + 2; // +2 --> plus '.', plus
													// ' '
		} else { // no title, take the first paragraph as stream
			stream = rssi.getText();
		}

		InputFSDArrayList ifsdal = null;

		// Verbose mode calls the interpreter's debug entry point instead of the plain one.
		if (_verbose)
			ifsdal = _gi.applyToTextDebug(stream.toCharArray());
		else
			ifsdal = _gi.applyOnText(stream.toCharArray());

		InputFSArrayList ifsal = ifsdal.convertToFlatList();

		for (int i = 0; i < ifsal.size(); i++) {
			InputFeatureStructure ifs = ifsal.get(i);
			SimpleElement se = new SimpleElement("emm:vanniguess");
			se.setValue(ifs.getValue(0));
			se.addAttribute("name", ifs.getValue(0));

			// Value 0 is the name, 1 the type and 2 the rule; a type with a hyphen is cut at the
			// first hyphen, so "LOC-city" gives type "LOC" and subtype "LOC-city", while "PER"
			// gives only a type.
			String type = ifs.getValue(1);
			if (type != null) {
				if (type.indexOf("-") == -1) {
					se.addAttribute("type", type);
				} else {
					se.addAttribute("type", type.substring(0, type.indexOf("-")));
					se.addAttribute("subtype", type);
				}
			}
			se.addAttribute("rule", ifs.getValue(2));

			// pos and len are the match's start and length as the interpreter reports them for the
			// combined stream.
			se.addAttribute("pos", Integer.toString(ifs.getStart()));
			se.addAttribute("len", Integer.toString(ifs.getLenOfMatch()));
			rssi.addElement(se);
		}
	}
}

/*
 * Runs a cascaded grammar interpreter over an RSS item's text and attaches each extracted feature
 * structure to the item as an "emm:ifs" element. The constructor finds exactly one .grm file and a
 * modules directory under the grammar path, launches the interpreter with them, and loads a type
 * file into a table indexed by rule id. process builds the text from title and body, applies the
 * interpreter, flattens the result, and uses each structure's rule id to pick the table row that
 * names the element type and its attributes. _gi and _lt are set only by a successful constructor,
 * which process relies on.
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final
class VariantIfs {
	
	private GrammarInterpreter	_gi;
	/**
	 * Each row holds the type name at index 0 followed by attribute names; a structure's rule id
	 * is used directly as the row index, so row order follows the insertion order of the loaded
	 * map.
	 */
	private List<List<String>>	_lt;
	private boolean				_verbose;
	
	/** ctor
	 * @param verbose true means debuging mode is on
	 * */
	public
	VariantIfs (final String grammarpath, final String typefile, final boolean verbose) throws VariantException {
		LOGGER.info("VariantIfs({},{},{})", grammarpath, typefile, verbose);
		final boolean bverbose = verbose;
		final Properties confProperties = new Properties();
		// .. there should be one and only one grammar
		File[] af = new File(grammarpath).listFiles(new FileFilter() {
			@Override
			public
			boolean accept (File fil) { return fil.getName().endsWith(".grm"); }
		});
		// listFiles returns null when the path is not a readable directory, which is reported as
		// zero grammar files; two or more files are also rejected.
		if (af != null && af.length == 1) {
			File dmodules = new File(grammarpath, "modules/");
			if (! (dmodules.exists() && dmodules.isDirectory())) {
				throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath + "]" +
					" because directory [/modules] was not found or not a directory");
			}
			LOGGER.info("VariantIfs({}) using grammar file [{}]", grammarpath, af[0].getName());
			confProperties.put("CascadedGrammarFile",		af[0].getAbsolutePath());
			confProperties.put("ModuleConfigDirectory",		dmodules.getAbsolutePath());
			confProperties.put("CharacterSet",				"UTF-8");
			confProperties.put("DebugModusOn",				String.valueOf(bverbose));
			confProperties.put("DebugAllGrammarsOn",		String.valueOf(bverbose));
			confProperties.put("SplitingFilesIntoLine",		"false");
			_gi = new GrammarInterpreter();
			if (! _gi.launch(confProperties)) {
				throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath + "]" +
					" because _gi.launch() got [" + false + "]");
			}
		} else {
			throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath + "]" +
					" because #[" + (af == null ? 0 : af.length) + "] grammar file(s) where found instead of [" + 1  +"]");
		}
		// LOAD TYPES FOR ATTRIBUTES
		Map<String, ArrayList<String>> mta = new LinkedHashMap<String, ArrayList<String>>();
		boolean b = CorleoneExternal.loadTypesFromFile("VariantIfs", typefile, mta);
		if (! b) {
			throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath + "]" +
				" because _gi.launch() got [" + false + "]");
		}
		// .. indexing
		_lt = new ArrayList<List<String>>();
		for (Map.Entry<String, ArrayList<String>> e : mta.entrySet()) {
			List<String> ls = e.getValue();
			// Putting the type name first shifts attribute names so row index j lines up with
			// ifs.getValue(j); e.g. key "PER" with [name, role] becomes [PER, name, role].
			ls.add(0, e.getKey());
			_lt.add(ls);
		}
		_verbose = bverbose;
	}

	/** Process a <code>RSSItem</code> element and create new <code>SimpleElement</code>
	 * under the supplied <code>RSSItem</code>.
	 * @param rssi A <code>RSSItem</code> to be processed - given item is changed/populated
	 * during the process - basically originally empty <code>RSSItem.getElements</code> will
	 * have irs contents updated */
	public
	void process (RSSItem rssi) throws VariantException {
		LOGGER.debug("receives process on item [{}]", rssi.getGuid());
		String stream = null;
		if (rssi.getTitle() == null || "".equals(rssi.getTitle())) {
			stream = rssi.getText();
		} else {
			// Offsets from the interpreter refer to this combined string, so the reported pos
			// counts the title and the ". " separator too.
			stream = rssi.getTitle() + ". " + rssi.getText();
		}
		if (stream == null || "".equals(stream)) return;
		InputFSDArrayList ifsdal = null;
		// Verbose mode applies the grammars through the debug entry point, matching the debug
		// properties passed at launch.
		if (_verbose) ifsdal = _gi.applyToTextDebug(stream.toCharArray());
		else          ifsdal = _gi.applyOnText(stream.toCharArray());
		InputFSArrayList ifsal = ifsdal.convertToFlatList();
		LOGGER.info("process item [{}] text (length [{}]) got #[{}] ifs", rssi.getGuid(), stream.length(), ifsal.size());
		for (int i = 0; i < ifsal.size(); i++) {
			InputFeatureStructure ifs = ifsal.get(i);
			List<String> ls = _lt.get(ifs.getRuleID());
			SimpleElement se = new SimpleElement("emm:ifs",
				stream.substring(ifs.getStart(), ifs.getEndPosition() + 1));
			se.addAttribute("type", ls.get(0));
			se.addAttribute("pos", String.valueOf(ifs.getStart()));
			// Attribute values start at index 1 because index 0 of the row is the type name, not
			// an attribute.
			for (int j = 1; j < ls.size(); j++) {
				se.addAttribute(ls.get(j), ifs.getValue(j));
			}
			rssi.addElement(se);
		}
	}
	
	// log4j logging
	private static
	final Logger LOGGER = LogManager.getLogger(VariantIfs.class);

}

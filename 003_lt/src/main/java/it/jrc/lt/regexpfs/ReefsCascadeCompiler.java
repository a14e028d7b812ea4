package it.jrc.lt.regexpfs;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Compiles a types file, the grammar file of each phase (each with an optional priorities file)
 * into a cascaded grammar (.grm) through ReefsGrammar's check and conversion, and saves it with
 * ReefsCascade. Faulty sources give the compilation status messages and no output file.
 *
 * Usage: ReefsCascadeCompiler typesFile outputFile grammarFile [-p prioritiesFile] [grammarFile [-p prioritiesFile]] ...
 */
public class ReefsCascadeCompiler
{
	static final String ENCODING = "UTF-8";

	/**
	 * @param prioritiesFiles one entry per grammar file, null for none
	 * @return the status of the compilation; the cascade is saved only when it has no errors
	 */
	public static ReefsGrammarCompilationStatus compile(String typesFile, ArrayList<String> grammarFiles,
		ArrayList<String> prioritiesFiles, String outputFile)
	{
		ReefsGrammarCompilationStatus status = ReefsGrammarCompilationStatus.createInstance();

		ReefsGrammarTypes types = new ReefsGrammarTypes();
		try {
			// Any exception, whether a parse, read or type error, becomes an error that names the
			// types file.
			status.addToCompilationsStatus(types.initialize(regexp_parser.fromFile(typesFile, ENCODING).TypesFile(),
				typesFile));
		} catch (Exception e) {
			status.addError("[" + typesFile + "] " + e.getMessage());
		}
		// Grammars cannot be checked without their types, so no grammar file is read after this.
		if (status.errorsPresent())
			return status;

		ArrayList<ReefsGrammar> grammars = new ArrayList<ReefsGrammar>();
		for (int i = 0; i < grammarFiles.size(); i++) {
			String grammarFile = grammarFiles.get(i);
			// prioritiesFiles needs an entry for each grammar file, in the same order.
			String prioritiesFile = prioritiesFiles.get(i);
			ReefsGrammar grammar = new ReefsGrammar();
			grammar.setGrammarFileName(grammarFile);
			RulePriorities priorities = null;
			// Names the file being read, so an error points to the grammar file or, once it is
			// opened, to the priorities file.
			String current = grammarFile;
			try {
				regexp_parser.fromFile(grammarFile, ENCODING).GrammarFile(grammar);
				if (prioritiesFile != null) {
					current = prioritiesFile;
					grammar.setPrioritiesFileName(prioritiesFile);
					priorities = regexp_parser.fromFile(prioritiesFile, ENCODING).PrioritiesFile();
				}
			} catch (regexp_parser.ParseException e) {
				status.addError("[" + current + "] " + e.getMessage());
				// A faulty phase is skipped, but the remaining files are still read, so one run
				// reports the errors of every file; the error already added prevents saving.
				continue;
			} catch (IOException e) {
				status.addError("[" + current + "] cannot be read: " + e.getMessage());
				continue;
			}
			// The grammar needs its types before checkGrammar can run.
			grammar.associateTypes(types);
			status.addToCompilationsStatus(grammar.checkGrammar(priorities));
			grammars.add(grammar);
		}

		// An error in any phase means no output file is written.
		if (status.noErrorsPresent()) {
			ReefsCascade cascade = new ReefsCascade();
			cascade.set(types, grammars);
			if (!cascade.saveToFile(outputFile))
				status.addError("[" + outputFile + "] could not be written");
		}
		return status;
	}

	public static void main(String[] args)
	{
		if (args.length < 3) {
			System.out.println("Usage: ReefsCascadeCompiler typesFile outputFile grammarFile [-p prioritiesFile] "
				+ "[grammarFile [-p prioritiesFile]] ...");
			// Exit code 2 means wrong usage; exit code 1 means compilation errors.
			System.exit(2);
		}
		ArrayList<String> grammarFiles = new ArrayList<String>();
		ArrayList<String> prioritiesFiles = new ArrayList<String>();
		for (int i = 2; i < args.length; i++) {
			// "-p" applies to the most recent grammar file. "t o g1 -p p1 g2" gives grammars [g1,
			// g2] with priorities [p1, null]. A "-p" given first or last is taken as a grammar
			// file name.
			if (args[i].equals("-p") && i + 1 < args.length && grammarFiles.size() > 0)
				prioritiesFiles.set(grammarFiles.size() - 1, args[++i]);
			else {
				grammarFiles.add(args[i]);
				prioritiesFiles.add(null);
			}
		}
		ReefsGrammarCompilationStatus status = compile(args[0], grammarFiles, prioritiesFiles, args[1]);
		status.printWarnings();
		status.printErrors();
		if (status.errorsPresent()) {
			System.out.println("No cascade written.");
			System.exit(1);
		}
		System.out.println("Cascade of " + grammarFiles.size() + " phase(s) written to " + args[1]);
	}
}

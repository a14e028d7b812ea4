package it.jrc.lt.core.component;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import it.jrc.lt.core.component.flatpatternmatcher.AbstractFlatPatternMatcher;
import it.jrc.lt.core.component.gazetteer.AbstractGazetteer;
import it.jrc.lt.core.component.morphology.AbstractMorphology;
import it.jrc.lt.core.component.scanner.AbstractScanner;
import it.jrc.lt.core.component.sentencesplitter.AbstractSentenceSplitter;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;

/**
 * Base of the language components (gazetteer, tokenizers, sentence splitter, scanner,
 * morphology, pattern matchers).
 * <p>
 * A component is compiled from its text sources by {@link #compile(Configuration, String)}: the
 * compilation features are checked, {@link #initialize(Configuration)} builds the component and
 * {@link #writeToStream(DataOutputStream)} saves it to the resource file that
 * {@link #readFromFile(String)} reads back. {@link #applySettings(Configuration)} then sets the
 * deployment features.
 */
public abstract class Component {

	/**
	 * One logger shared by every component class.
	 */
	protected static Logger logger = Logger.getLogger(Component.class);

	protected String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public static void loggerMessage(String message) {
		logger.info(message);
	}

	/**
	 * Logs the message as an error and returns false, for boolean methods that fail.
	 */
	public static boolean loggerMessageAndReturn(String message) {
		logger.error(message);
		return false;
	}

	/**
	 * Logs the message as an error and ends the current operation with a ComponentException.
	 */
	public static void loggerMessageAndExit(String message) throws ComponentException {
		logger.error(message);
		throw new ComponentException(message);
	}

	/**
	 * Checked by compile after initialize; a component that reports false here is never written.
	 */
	public abstract boolean hasBeenInitialized();

	/**
	 * Must write exactly what readFromStream reads back, in the same order.
	 */
	public abstract void writeToStream(DataOutputStream out) throws IOException;

	public abstract void readFromStream(DataInputStream in) throws IOException;

	/**
	 * Checked by compile before initialize; missing optional ones get their defaults.
	 */
	protected abstract List<ConfigurationFeature> getCompilationFeatures();

	/**
	 * Checked by applySettings before applySpecificSettings runs.
	 */
	protected abstract List<ConfigurationFeature> getDeploymentFeatures();

	/**
	 * Builds the component from the sources named in the configuration.
	 */
	protected abstract boolean initialize(Configuration configuration);

	/**
	 * Runs only after the deployment features passed the check, so optional ones already hold
	 * their defaults.
	 */
	protected abstract void applySpecificSettings(Configuration configuration);

	public boolean isNullComponent() {
		return false;
	}

	/**
	 * Reads a compiled resource (as written by {@link #writeToFile(String)}).
	 */
	public boolean readFromFile(String fileName) {
		// The stream is closed on every path; a read failure is logged and returned as false, not
		// thrown.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)))) {
			readFromStream(in);
			return true;
		} catch (IOException e) {
			return loggerMessageAndReturn("Could not read the component from: " + fileName + " (" + e + ")");
		}
	}

	public boolean writeToFile(String fileName) {
		// A failure while flushing the buffer on close is also caught and reported as false.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)))) {
			writeToStream(out);
			return true;
		} catch (IOException e) {
			return loggerMessageAndReturn("Could not write the component to: " + fileName + " (" + e + ")");
		}
	}

	/**
	 * Logs every error, not only the first; true only when there were none.
	 */
	private static boolean reportErrors(ArrayList<String> errors) {
		for (String error : errors) {
			loggerMessageAndReturn(error);
		}
		return errors.isEmpty();
	}

	/**
	 * Checks the deployment features (filling in defaults), then applies them.
	 */
	public boolean applySettings(Configuration configuration) {
		// The check fills in optional defaults in place, so it must run before the settings are
		// read.
		if (!reportErrors(configuration.checkConfiguration(getDeploymentFeatures())))
			return false;
		applySpecificSettings(configuration);
		return true;
	}

	/**
	 * Checks the compilation features (filling in defaults), builds the component from its
	 * sources and writes it to outputFile.
	 */
	public boolean compile(Configuration configuration, String outputFile) {
		if (!reportErrors(configuration.checkConfiguration(getCompilationFeatures())))
			return false;
		// A true result from initialize is not enough; the component must also report itself
		// initialized.
		if (!initialize(configuration) || !hasBeenInitialized())
			return loggerMessageAndReturn("Could not build the component from: \n" + configuration.prettyPrint());
		return writeToFile(outputFile);
	}

	/**
	 * The component of the given type name, as the createInstance methods of the component
	 * families name them; null for an unknown name.
	 */
	public static Component createInstance(String type) {
		// Families are asked in this fixed order and the first that knows the name wins.
		Component component = AbstractGazetteer.createInstance(type);
		if (component == null)
			component = AbstractTokenizer.createInstance(type);
		if (component == null)
			component = AbstractSentenceSplitter.createInstance(type);
		if (component == null)
			component = AbstractScanner.createInstance(type);
		if (component == null)
			component = AbstractMorphology.createInstance(type);
		if (component == null)
			component = AbstractFlatPatternMatcher.createInstance(type);
		return component;
	}

	/**
	 * Compiles a component's resource file from its sources:
	 * {@code Component <componentType> <configuration.properties> <outputFile>}.
	 * The properties file holds the compilation features (read as UTF-8).
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: Component <componentType> <configuration.properties> <outputFile>");
			System.exit(1);
		}
		// Sends log4j output to the console, so the errors compile logs are seen.
		BasicConfigurator.configure();
		Component component = createInstance(args[0]);
		if (component == null) {
			System.err.println("Unknown component type: " + args[0]);
			System.exit(1);
		}
		Properties properties = new Properties();
		// Read through a UTF-8 reader, since Properties.load on a bare stream reads ISO-8859-1.
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(args[1]), "UTF-8")) {
			properties.load(reader);
		}
		// The checks happen inside compile and are logged there, hence the pointer to the log.
		if (!component.compile(Configuration.initializeFrom(properties), args[2])) {
			System.err.println("Could not compile " + args[0] + " from " + args[1] + " (see the log)");
			System.exit(1);
		}
		System.out.println("Compiled " + args[0] + " into " + args[2]);
	}
}

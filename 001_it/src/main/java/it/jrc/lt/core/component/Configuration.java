package it.jrc.lt.core.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The feature values a component is compiled (initialize) or deployed (applySettings) with.
 * checkConfiguration fills in the default of every optional feature not given, so that after it
 * getFeature never yields null for a feature of the checked list.
 */
public final class Configuration {

	/**
	 * Sorted by name, so prettyPrint lists features in a stable order; null marks the null
	 * configuration.
	 */
	private final TreeMap<String, String> features;

	private Configuration(TreeMap<String, String> features) {
		this.features = features;
	}

	/**
	 * A null Properties gives the null configuration (see isNull).
	 */
	public static Configuration initializeFrom(Properties properties) {
		// A null configuration fails every check and yields null for every feature.
		if (properties == null)
			return new Configuration(null);
		TreeMap<String, String> features = new TreeMap<String, String>();
		// stringPropertyNames includes names from the Properties' defaults and skips entries that
		// are not strings.
		for (String key : properties.stringPropertyNames()) {
			features.put(key, properties.getProperty(key));
		}
		return new Configuration(features);
	}

	public boolean isNull() {
		return features == null;
	}

	public String getFeature(String name) {
		return features == null ? null : features.get(name);
	}

	/**
	 * The default is used only when the feature is absent; an empty value is returned as it is.
	 */
	public String getFeature(String name, String defaultValue) {
		String value = getFeature(name);
		return value == null ? defaultValue : value;
	}

	/**
	 * Returns one message per mandatory feature that is missing; an empty list when the
	 * configuration is complete. Missing optional features are set to their defaults.
	 */
	public ArrayList<String> checkConfiguration(List<ConfigurationFeature> featureList) {
		ArrayList<String> errors = new ArrayList<String>();
		if (features == null) {
			errors.add("The configuration is null");
			return errors;
		}
		// The map is changed in place, so filled-in defaults stay for later getFeature calls.
		for (ConfigurationFeature f : featureList) {
			// A feature already given, even as an empty string, is left as it is.
			if (features.get(f.getName()) != null)
				continue;
			if (f.isMandatory())
				errors.add("Missing mandatory feature: " + f.getName());
			else
				features.put(f.getName(), f.getDefaultValue());
		}
		return errors;
	}

	public String prettyPrint() {
		if (features == null)
			return "[null configuration]";
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> e : features.entrySet()) {
			result.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
		}
		return result.toString();
	}
}

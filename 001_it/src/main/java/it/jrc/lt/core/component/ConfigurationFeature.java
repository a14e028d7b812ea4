package it.jrc.lt.core.component;

/**
 * A named feature of a component configuration: whether it must be given, and the value used
 * when it is not.
 */
public final class ConfigurationFeature {

	/**
	 * Immutable, so components can share instances as static constants.
	 */
	private final String name;
	private final boolean mandatory;
	private final String defaultValue;

	private ConfigurationFeature(String name, boolean mandatory, String defaultValue) {
		this.name = name;
		this.mandatory = mandatory;
		this.defaultValue = defaultValue;
	}

	/**
	 * defaultValue is used only for optional features; checkConfiguration never reads it for
	 * mandatory ones.
	 */
	public static ConfigurationFeature createFeature(String name, boolean mandatory, String defaultValue) {
		return new ConfigurationFeature(name, mandatory, defaultValue);
	}

	public String getName() {
		return name;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}

/*
 * Constant tables give the ordered attribute names for each part-of-speech category, one array per
 * category, from nouns through particles plus an empty one for unknown words. The class is final
 * and package-private and declares nothing but these public static arrays, so it works purely as a
 * lookup table within the morphology package.
 */
package it.jrc.lt.core.component.morphology;

final class MultextAttributes {

	public static final String[] nounTagNames = { "Type", "Gender", "Number",
			"Case", "Definiteness", "Clitic", "Animate", "Owner_number",
			"Owner_Person", "Owned_Number", "Sem_1", "Sem_2", "Case2", "Human",
			"Aspect", "Negation" };
	/**
	 * The verb and pronoun lists are the longest here, with nineteen names each.
	 */
	public static final String[] verbTagNames = { "Type", "VForm", "Tense",
			"Person", "Number", "Gender", "Voice", "Negative", "Definiteness",
			"Clitic", "Case", "Animate", "Clitic_s", "Aspect", "Courtesy",
			"Sem_1", "Sem_2", "Transitive", "Human" };
	public static final String[] adjectiveTagNames = { "Type", "Degree",
			"Gender", "Number", "Case", "Definiteness", "Clitic", "Animate",
			"Formation", "Owner_Number", "Owner_Person", "Owned_Number",
			"Aspect", "Voice", "Tense", "Human", "Negation" };
	public static final String[] pronounTagNames = { "Type", "Person",
			"Gender", "Number", "Case", "Owner_Number", "Owner_Gender",
			"Clitic", "Referent_Type", "Syntactic_Type", "Definiteness",
			"Animate", "Clitic_s", "Pronoun_Form", "Owner_Person",
			"Owned_Number", "Wh_Type", "Courtesy", "Human" };
	public static final String[] determinerTagNames = { "Type", "Person",
			"Gender", "Number", "Case", "Owner_Number", "Owner_Gender",
			"Clitic", "Modific_Type", "Wh_Type" };
	public static final String[] articleTagNames = { "Type", "Gender",
			"Number", "Case", "Clitic", "Animate" };
	public static final String[] adverbTagNames = { "Type", "Degree", "Clitic",
			"Number", "Person", "Wh_Type", "Case" };
	public static final String[] adpositionTagNames = { "Type", "Formation",
			"Case", "Clitic", "Gender", "Number" };
	public static final String[] conjunctionTagNames = { "Type", "Formation",
			"Coord_Type", "Sub_Type", "Clitic", "Number", "Person" };
	public static final String[] numeralTagNames = { "Type", "Gender",
			"Number", "Case", "Form", "Definiteness", "Clitic", "Class",
			"Animate", "Owner_Number", "Owner_Person", "Owned_Number", "Human" };
	public static final String[] interjectionTagNames = { "Type", "Formation" };
	public static final String[] residualTagNames = { "Type" };
	/**
	 * Abbreviations begin with Syntactic_Type, while every other non-empty list here begins with
	 * Type.
	 */
	public static final String[] abbreviationTagNames = { "Syntactic_Type",
			"Gender", "Number", "Case", "Definiteness" };
	public static final String[] particleTagNames = { "Type", "Formation",
			"Clitic" };
	/**
	 * A zero-length array rather than null, so loops over this category's names simply run zero
	 * times. This matches createOutputForUnknown, which gives unknown readings an empty attribute
	 * string.
	 */
	public static final String[] unknownTagNames = new String[0];
}

package it.jrc.extract.model;

/**
 * Variant Data Representation of one stored in the database. A variant can be
 * flagged as valid or invalid, in general or in specific languages.
 * <p>
 * Changes are recorded in the <code>_changes</code> integer field, which is
 * transparently updated by the <em>set</em> methods and can be queried (and
 * reset) by the matching <em>was...Changed</em> methods.
 * <p>
 * A Variant ( _id , _variant ) is invalid if
 * <ul>
 * <li>_languages == "-u,". or
 * <li>_languages contains one or more occurrences of "-" plus a language
 * code plus ",". ("-en,":= not valid in English)
 * </ul>
 * It is valid in general if _languages == <code>null</code>.
 * <p>
 * The fields id, type and source can only be set on a variant instantiated
 * from the database (where _key, _id and _type are set).
 */
public final class Variant {

	/**
	 * The no-argument constructor marks every field as unset; the setters of id, type and source
	 * test these -1 and null values to refuse objects not built from the database.
	 */
	private Variant() {
		_key = -1;
		_id = -1;
		_type = null;
		_source = null;
		_variant = null;
		_languages = null;
		_changes = 0;
	}

	/**
	 * Explicit constructor for a Variant that has been read from the database.
	 * 
	 * @param key
	 *            key as unique identifier
	 * @param id
	 * @param type
	 * @param source
	 * @param variant
	 * @param languages
	 */
	public Variant(long key, int id, String type, String source, String variant, String languages) {
		// Runs the unset defaults first so _changes starts at 0: values loaded from the database
		// are not counted as changes.
		this();
		_key = key;
		_id = id;
		_type = type;
		_source = source;
		_variant = variant;
		_languages = languages;
	}

	/**
	 * The primary key of the variant in the database.
	 */
	private long _key;

	/**
	 * read the field value
	 * 
	 * @return the `_key`
	 */
	public long getKey() {
		return _key;
	}

	/**
	 * The `_id` of a variant identifies the entry the variant belongs to.
	 */
	private int _id;

	/**
	 * read the field value
	 * 
	 * @return the `_id`
	 */
	public int getId() {
		return _id;
	}

	/**
	 * Only variants instantiated from the database (with `_key`, `_id` and
	 * `_type` set) can have their `id` set; otherwise an AssertionError is
	 * thrown.
	 * 
	 * @param id
	 */
	public void setId(int id) {
		// All three guards must pass; a variant loaded with id -1 or a null type is also refused,
		// even though it came from the database.
		if (_key == -1) {
			throw new AssertionError("setId can be called on a variant instantiated from the database (where _key != -1)");
		}
		if (_id == -1) {
			throw new AssertionError("setId can be called on a variant instantiated from the database (where _id != -1)");
		}
		if (_type == null) {
			throw new AssertionError("setId can be called on a variant instantiated from the database (where _type != null)");
		}
		_id = id;
		_changes |= FL_CHANGED_ID;
	}

	public boolean wasIdChanged() {
		// Reading the flag also clears it, so a second call returns false until the setter runs
		// again; call it once per save.
		boolean result = ((_changes & FL_CHANGED_ID) == FL_CHANGED_ID);
		_changes &= ~FL_CHANGED_ID;
		return result;
	}

	/**
	 * The `_type` of a variant identifies the general type of the entity
	 * described by the `_id`.
	 */
	private String _type;

	/**
	 * get the field value
	 * 
	 * @return the field value
	 */
	public String getType() {
		return _type;
	}

	/**
	 * Only variants instantiated from the database (with `_key`, `_id` and
	 * `_type` set) can have their `_type` (entity) set; otherwise an
	 * AssertionError is thrown.
	 * 
	 * @param type
	 */
	public void setType(String type) {
		if (_key == -1) {
			throw new AssertionError("setType can be called on a variant instantiated from the database (where _key != -1)");
		}
		if (_id == -1) {
			throw new AssertionError("setType can be called on a variant instantiated from the database (where _id != -1)");
		}
		if (_type == null) {
			throw new AssertionError("setType can be called on a variant instantiated from the database (where _type != null)");
		}
		_type = type;
		_changes |= FL_CHANGED_TYPE;
	}

	public boolean wasTypeChanged() {
		boolean result = ((_changes & FL_CHANGED_TYPE) == FL_CHANGED_TYPE);
		_changes &= ~FL_CHANGED_TYPE;
		return result;
	}

	/**
	 * The `_source` of a variant is the originating resource.
	 */
	private String _source;

	/**
	 * get the field value
	 * 
	 * @return the field value
	 */
	public String getSource() {
		return _source;
	}

	/**
	 * Only variants instantiated from the database (with `_key`, `_id` and
	 * `_type` set) can have their `_source` set; otherwise an AssertionError
	 * is thrown.
	 * 
	 * @param source
	 */
	public void setSource(String source) {
		if (_key == -1) {
			throw new AssertionError("setSource can be called on a variant instantiated from the database (where _key != -1)");
		}
		if (_id == -1) {
			throw new AssertionError("setSource can be called on a variant instantiated from the database (where _id != -1)");
		}
		if (_type == null) {
			throw new AssertionError("setSource can be called on a variant instantiated from the database (where _type != null)");
		}
		_source = source;
		_changes |= FL_CHANGED_SOURCE;
	}

	public boolean wasSourceChanged() {
		boolean result = ((_changes & FL_CHANGED_SOURCE) == FL_CHANGED_SOURCE);
		_changes &= ~FL_CHANGED_SOURCE;
		return result;
	}

	/**
	 * The `_variant` describes the entity identified by the pair (`_id`,
	 * `_type`) by a name, term or other (re)presentation
	 */
	private String _variant;

	/**
	 * get the field value
	 * 
	 * @return the field value
	 */
	public String getVariant() {
		return _variant;
	}

	/**
	 * Unlike the id, type and source setters, this one has no guard and raises the flag even when
	 * the value is unchanged.
	 */
	public void setVariant(String variant) {
		_variant = variant;
		_changes |= FL_CHANGED_VARIANT;
	}

	public boolean wasVariantChanged() {
		boolean result = ((_changes & FL_CHANGED_VARIANT) == FL_CHANGED_VARIANT);
		_changes &= ~FL_CHANGED_VARIANT;
		return result;
	}

	/**
	 * The field `_languages` describes the relations of the variant with
	 * languages and marks the variant as _valid_ or _invalid_:
	 * <ul>
	 * <li>
	 * <code>_languages == null</code> marks the variant as <em>valid</em>,
	 * <li>
	 * <code>_languages == "-u,"</code> marks the variant as <em>invalid</em>,
	 * <li>
	 * <code>_languages</code> containing the pattern &quot;-language,&quot;
	 * marks the variant as <em>invalid</em> in the relevant language,
	 * <li>
	 * <code>_languages</code> containing the pattern &quot;+language,&quot;
	 * marks the variant as <em>valid</em> in the relevant language.
	 * </ul>
	 */
	private String _languages;

	/**
	 * get the field value, or <code>null</code>.
	 * 
	 * @return the field value
	 */
	public String getLanguages() {
		return _languages;
	}

	/**
	 * split the field values into a <code>String[]</code>.
	 * 
	 * @return an array containing all field values.
	 */
	public String[] getLanguagesAsArray() {
		if (_languages != null) {
			// A trailing comma yields no empty last element, because split drops trailing empty
			// strings: "+en,+fr," gives ["+en", "+fr"]; "-u," gives ["-u"].
			return _languages.split(",");
		}
		// A null field, the generally valid case, gives an empty array, never null.
		return new String[0];
	}

	/**
	 * A field value <code>null</code> marks the variant as generally valid.
	 * 
	 * @return <code>true</code> if the field value is <code>null</code>.
	 */
	public boolean isValid() {
		// Only null counts as valid in general; the empty string left by an empty setValidIn or
		// setInvalidIn array is neither valid nor invalid here.
		return (_languages == null);
	}

	/**
	 * set the field value to <code>null</code>
	 */
	public void setValid() {
		_languages = null;
		_changes |= FL_CHANGED_LANGUAGES;
	}

	/**
	 * A single <code>"-u,"</code> marks the variant as invalid in general i.e.
	 * invalid in all languages.
	 * 
	 * @return <code>true</code> if the variant is invalid.
	 */
	public boolean isInvalid() {
		// Exact match only: "-u,-en," is not invalid in general, though isInvalidIn("u") is true
		// for it.
		return ("-u,".equals(_languages));
	}

	/**
	 * set the field value to <code>"-u,"</code>
	 */
	public void setInvalid() {
		_languages = "-u,";
		_changes |= FL_CHANGED_LANGUAGES;
	}

	/**
	 * A pattern <code>"+ll,"</code> (where ll is the language code) marks the
	 * variant as valid in the given language.
	 * 
	 * @param language
	 * @return <code>true</code> if the variant is valid in the given language.
	 */
	public boolean isValidIn(String language) {
		// The trailing comma in the pattern keeps "+en," from matching inside a longer code such
		// as "+eng,".
		return (_languages != null && _languages.contains("+" + language + ","));
	}

	/**
	 * set the field value to <code>"+language1,+language2,"</code>
	 * 
	 * @param languages
	 *            a String [] containing the language codes of the languages
	 *            in which the variant is valid; if the array has length 0 the
	 *            value is set to the empty string.
	 */
	public void setValidIn(String languages[]) {
		// Replaces any earlier marks; valid and invalid languages cannot be mixed through these
		// setters. Example: {"en","fr"} gives "+en,+fr,".
		_languages = "";
		for (String s : languages) {
			_languages = _languages.concat("+" + s + ",");
		}
		_changes |= FL_CHANGED_LANGUAGES;
	}

	/**
	 * A pattern <code>"-ll,"</code> (where ll is the language code) marks the
	 * variant as invalid in the given language.
	 * 
	 * @param language
	 * @return <code>true</code> if the variant is invalid in the given
	 *         language.
	 */
	public boolean isInvalidIn(String language) {
		return (_languages != null && _languages.contains("-" + language + ","));
	}

	/**
	 * set the field value to <code>"-language1,-language2,"</code>
	 * 
	 * @param languages
	 *            a String [] containing the language codes of the languages
	 *            in which the variant is invalid; if the array has length 0
	 *            the value is set to the empty string.
	 */
	public void setInvalidIn(String languages[]) {
		// Example: {"de"} gives "-de,"; an empty array gives "", which isValid and isInvalid both
		// reject.
		_languages = "";
		for (String s : languages) {
			_languages = _languages.concat("-" + s + ",");
		}
		_changes |= FL_CHANGED_LANGUAGES;
	}

	public boolean wasLanguageChanged() {
		boolean result = ((_changes & FL_CHANGED_LANGUAGES) == FL_CHANGED_LANGUAGES);
		_changes &= ~FL_CHANGED_LANGUAGES;
		return result;
	}

	/**
	 * @param obj
	 * @return <code>true</code> if <code>obj</code> is considered equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			// Variants are same if they are in memory the very same
			return true;
		if (!(obj instanceof Variant))
			// Variants can only be equal to other variants
			return false;
		Variant lobj = (Variant) obj;
		// Equality ignores key, type, source and languages; a null _variant on either side throws
		// NullPointerException.
		return (

		// Variants with same ids are equivalent if their variant entry consists
		// of the same string
		(lobj._id == this._id) && (lobj._variant.equals(this._variant)));
	}

	@Override
	public int hashCode() {
		// generate hash code only from the fields `_id` and `_variant`
		// which are compared by equals
		int result = _id;
		// Must use the same fields as equals; a null _variant throws here as well.
		result = 31 * result + _variant.hashCode();
		return result;
	}

	/**
	 * mask for raised flag of changes to ID field
	 */
	private static final int FL_CHANGED_ID = 0x1;
	/**
	 * mask for raised flag of changes to TYPE field
	 */
	private static final int FL_CHANGED_TYPE = 0x2;
	/**
	 * mask for raised flag of changes to SOURCE field
	 */
	private static final int FL_CHANGED_SOURCE = 0x4;
	/**
	 * mask for raised flag of changes to VARIANT field
	 */
	private static final int FL_CHANGED_VARIANT = 0x8;
	/**
	 * mask for raised flag of changes to LANGUAGES field
	 */
	private static final int FL_CHANGED_LANGUAGES = 0x10;

	/**
	 * flags of the fields that were changed
	 */
	private int _changes;
}

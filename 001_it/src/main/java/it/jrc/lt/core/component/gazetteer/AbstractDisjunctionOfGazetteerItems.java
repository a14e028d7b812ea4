package it.jrc.lt.core.component.gazetteer;

/**
 * Abstract class implementing disjunction of gazetteer 
 * entries that match some token or character sequence. 
 * Next to basic methods,
 * contains method for accessing entries with the same, 
 * concrete attribute value.
 *<p><b>Details:</b>
 *
 *This is needed for situations in which for given phrase there 
 *are multiple gazetteer entries. For example: 
 * <br><br>[Upper] [Saxony] 
 * <br><br> can match both: 
 * <br><br>[Upper]_a_name [Saxony]_a_name
 * <br><br>and
 * <br><br>[Upper]_a_property [Saxony]_a_name
 * 
 * <br><br>Or:
 * <br><br> [Artificial] [Intelligence] 
 * <br><br> can match both: 
 *<br><br> [Artificial]_a_propert [Intelligence]_a_name
 *<br><br> and 
 *<br><br> [Artificial]_a_property [Intelligence]_a_property
 */

public abstract class
    AbstractDisjunctionOfGazetteerItems 
{

   /**
    * Returns the number of entries.
    */
    
    public abstract int getNumberOfItems();    

    /**
     * Returns the gazetteer entry at the given position.
     */
    public abstract AbstractGazetteerItem getItem(int i);


    /**
     * Returns an entry with some of the attributes having 
     * the given value. The semantics of the
     * attribute value is not important. This can be the name of
     * the entry type, any other attribute value, etc.
     */
    public AbstractGazetteerItem getItemWithSomeAttributeSetToAGivenValue(
            String givenValue) {

	// Entries are scanned in index order, and within each entry the attribute slots
	// 0..getSize()-1. The first entry with an exactly equal, case-sensitive value wins, so later
	// entries with the same value are never returned.
	int num = getNumberOfItems();
	for (int k = 0; k < num; ++k) {
	    AbstractGazetteerItem item = getItem(k);
	    int numAttr = item.getSize();
	    for (int i = 0; i < numAttr; ++i) {
		if (item.getValue(i).compareTo(givenValue) == 0)
		    return item;
	    }
	}
	// Reached when there are no entries or no equal value. Callers get null, not an empty item.
	return null;
    }
}

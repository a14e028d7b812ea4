package it.jrc.extract.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dalritix.stringSim.Transliteration;

/**
 * Signature Helper class for Transliteration related operations.
 * Computes chunked signatures and solid signatures.
 */
public final class SignatureHelper {

    /**
     * Initializes the transliteration rules.
     * @param ponderationpath path of the transliteration data
     * @throws IOException if the transliteration data cannot be read
     */
    public SignatureHelper(String ponderationpath) throws IOException {
    	// Rules are loaded from an absolute path, so a relative argument is resolved against the
    	// working directory at construction time.
    	_trans = new Transliteration( new File(ponderationpath).getAbsolutePath() );
        _trans.init("All", "Latn");
        _trans.init("Latn", "Latn_lower");
        _trans.init("Latn", "norm");
    }
    
    
    /**
     * Given a string computes its solid signature
     * @param _in the String we want to get the signature from
     * @return the solid signature
     */
    public String getSolidSignature(final String _in) {  
    	String tmp = _trans.translit("All", _in, "Latn");
        tmp = _trans.translit("Latn", tmp, "Latn_lower");
        tmp = _trans.translit("Latn", tmp, "norm");
    	// Vowels, double quotes and spaces are removed, so words that differ only in vowels or
    	// spacing share one signature. Unlike the chunked form, the space is removed here too.
    	tmp = tmp.replaceAll("[aeiou\" ]", "");
    	tmp=tmp.trim();
    	
    	// A name made only of vowels would give an empty signature. "i" stands in for it so the
    	// result is never empty.
    	if ("".equals(tmp)) {
    		tmp="i";
    	}
    	
    	return tmp;
    }
    
    
    /**
     * Given a string computes its signature
     * @param _in the String we want to get the signature from
     * @return the signature
     */
    public String getSignature(final String _in) {  
        return toPlain( getSignatures(_in) );
    }
    
    
    /**
     * Given a string computes its signature chunk by chunk
     * return a list of signatures.
     * Chunks with an empty signature are skipped; if no chunk has a
     * signature the list contains plain "i".
     * 
     * @param _in the String we want to get the signature from
     * @return the signatures
     */
    public List<String> getSignatures(final String _in) {
    	List<String> result=new ArrayList<>();
    	
    	String tmp = _in;
        
        // The limit -1 keeps trailing empty chunks. Those give empty signatures and are skipped
        // below, so "a--b" gives the same list as "a b".
        String[] chunks = tmp.split("[\\s·・\\-‐‑‒–−]", -1);
        
        for (String chunk : chunks) {
        	tmp = _trans.translit("All", chunk, "Latn");
            tmp = _trans.translit("Latn", tmp, "Latn_lower");
            tmp = _trans.translit("Latn", tmp, "norm");
            tmp = tmp.replaceAll("[aeiou\"]", "");
            tmp=tmp.trim();
            if ("".equals(tmp)) { // chunks with an empty signature are skipped
            	LOGGER.debug("while getSignatures("+_in+") chunk ["+chunk+"] got an empty signature");
            } else      
            	result.add(tmp);
        }
        // if every chunk was skipped fall back to "i"
        if (result.isEmpty()) {
        	result.add("i");
        }
        return result;
    }
    
    /**
     * Joins the signatures with single spaces, for example ["mrc","lx"] becomes "mrc lx". It needs
     * at least one element, which getSignatures always provides.
     */
    public static String toPlain( List<String> in ) {
    	if ( in.isEmpty() )
    		throw new AssertionError();
    	String result=in.get(0);
    	for ( int i=1; i<in.size(); i++ ) {
    		result=result.concat( " ").concat(in.get(i) );
    	}
    	return result;
    }

	private Transliteration _trans;
	private static final Logger LOGGER = LogManager.getLogger(SignatureHelper.class);
	
}

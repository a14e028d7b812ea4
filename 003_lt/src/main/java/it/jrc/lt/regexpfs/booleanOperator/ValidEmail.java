package it.jrc.lt.regexpfs.booleanOperator;

import selritor.util.strings.StringFunctions;

/** The boolean operator verifies whether its two String
 * arguments represent a valid email address.
 * The operator takes two String arguments: user name, domain name.
 * It focuses only on the syntactic tests. 
 */
public class ValidEmail extends BooleanOperator {
	
	/** Verification of the syntactic aspects only. */
	private boolean isValidUserName(String user) {
		int lenL=user.length();
		// The user part must be between 1 and 64 characters, so 65 characters fails.
		if(lenL==0||lenL>64) return false;
		char c;		
		for(int i=0;i<lenL;i++) {
			c=user.charAt(i);
			// A dot may not follow a dot or a hyphen, nor precede a hyphen. A dot at index 0 is
			// not checked, and the character set is not checked either.
			if(c=='.'&&i>0) {
				if(user.charAt(i-1)=='.') return false;
				if(user.charAt(i-1)=='-') return false;
				if(i<(lenL-1)&&user.charAt(i+1)=='-') return false;
			}
		}
		return true; 
	}
		
	/** Verification of the syntactic and string-based aspects only. */
	private boolean isValidDomainName(String domain) {
		int lenD=domain.length();
		// The domain must be between 1 and 254 characters; the same dot rules apply as for the
		// user part.
		if(lenD==0||lenD>254) return false;
		char c;		
		for(int i=0;i<lenD;i++) {
			c=domain.charAt(i);
			if(c=='.'&&i>0) {
				if(domain.charAt(i-1)=='.') return false;
				if(domain.charAt(i-1)=='-') return false;
				if(i<(lenD-1)&&domain.charAt(i+1)=='-') return false;
			}
		}
		return true; 
	}
			
	public boolean computeValue(String[] args) {		
		if(args==null) return false;
		if(args.length!=2) return false;  
		// Both parts are checked only after whitespace removal.
		String user = StringFunctions.removeWhitespaces(args[0]); 
		String domain = StringFunctions.removeWhitespaces(args[1]);
		if(user==null||domain==null) {
			return false;
		} else {			
			if(this.isValidUserName(user)&&this.isValidDomainName(domain))
				return true;
			else 
				return false; 
		}
	}
	
	public String getName() {return "ValidEmail";}
}

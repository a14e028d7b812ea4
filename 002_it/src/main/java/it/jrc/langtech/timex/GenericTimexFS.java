package it.jrc.langtech.timex;

/**
 * This class is for implementing the behaviour common to all the TIMEXs.
 * 
 */
public class GenericTimexFS {
	/* flag for the position of the matched string relative to the cardinal:
	 * it is equal to -1 if the matching string was before the cardinal;
	 * it is equal to 1 if the matching string was after the cardinal. */
	protected int positionFlag;
	
	/* posFrom holds the position of the match in the source input text,
	 * Timex2posFrom the position where the timex starts in the TBF.
	 */
	protected int posFrom;
	protected int Timex2posFrom;
	protected int posTo;
	/**
	 * The matched text covers posFrom to posTo, with both ends inclusive.
	 */
	protected String match;
	protected String myDocId;
	// the following are attributes used in the grammar, not in the TIMEX2 attribute/value set.
	protected String rule;
	protected String time_of_day;
	protected String gran;
	protected String ref_type;
	protected String mod;
	protected String signal;
	
	public int getPositionFlag() throws Exception{
		if((positionFlag!=-1) && (positionFlag!=1)) throw new Exception("position flag has bad value in getPostionFlag");
		else return positionFlag;
	}
	public void setPositionFlag(int positionFlag) throws Exception {
		if((positionFlag!=-1) && (positionFlag!=1)) throw new Exception("position flag is given bad value in setPositionFlag");
		else this.positionFlag = positionFlag;
	}
	public int getPosFrom() {
		return posFrom;
	}
	public int getPosTo() {
		return posTo;
	}
	public void setPosFrom(int posFrom) {
		this.posFrom = posFrom;
	}
	public void setPosTo(int posTo) {
		this.posTo = posTo;
	}
	public String getMatch() {
		return match;
	}
	public void setMatch(String match) {
		this.match = match;
	}
	public String getMyDocId() {
		return myDocId;
	}
	public void setMyDocId(String myDocId) {
		this.myDocId = myDocId;
	}
	public String getref_type() {
		return ref_type;
	}
	public void setref_type(String ref_type) {
		this.ref_type = ref_type;
	}
	public String getgran() {
		return gran;
	}
	public void setgran(String gran) {
		this.gran = gran;
	}
	public String getmod() {
		return mod;
	}
	public void setmod(String mod) {
		this.mod = mod;
	}
	public String gettime_of_day() {
		return time_of_day;
	}
	public void settime_of_day(String time_of_day) {
		this.time_of_day = time_of_day;
	}
	public String getrule() {
		return rule;
	}
	public void setrule(String rule) {
		this.rule = rule;
	}
}

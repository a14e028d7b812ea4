/*
 * Lemmatizes an adjective pair: when a second lemma is given it joins surface, conjunction and
 * second lemma exactly as passed, adding no spaces; otherwise it returns the first lemma.
 */
package it.jrc.lt.regexpfs.funop;

public class PL_Lemmatize_AdjPair extends FunctionalOperator 
{
	public PL_Lemmatize_AdjPair()
	{
	}
	
	public String computeValue(String[] args)
	{
		if (args == null) {
			return "";
		}
		if (args.length != 4) {
			return "";
		}
		String surface = args[0];
		String lemma1 = args[1];
		String conj = args[2];
		String lemma2 = args[3];

		if (lemma2 != null && lemma2.length() > 0)
			return surface + conj + lemma2;
		else  
			return lemma1;
	}
	
	public String getName()
	{
		return "PL_Lemmatize_AdjPair";
	}
}

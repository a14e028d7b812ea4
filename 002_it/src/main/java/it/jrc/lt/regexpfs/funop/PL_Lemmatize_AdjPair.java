package it.jrc.lt.regexpfs.funop;

public class PL_Lemmatize_AdjPair extends FunctionalOperator
{
	@Override
	public String computeValue(String[] args)
	{
        if(args == null) return "";
        if(args.length != 4) return "";
        
        String surface=args[0];
        String lemma1=args[1];
        String conj=args[2];
        String lemma2=args[3];
        
		// scientific and technological, scientific or technological - base forms lose nothing
		// complex forms: further and higher, finance and trade OK
		// reward and punish far-reaching and long term OK

        if(lemma2 != null && lemma2.length() > 0) return surface + conj + lemma2;
        // With lemma2, surface, conj and lemma2 are joined without added spaces; otherwise only
        // lemma1 is returned.
        return lemma1;
	}

    @Override
	public String getName()
	{
		return "PL_Lemmatize_AdjPair";
	}
}

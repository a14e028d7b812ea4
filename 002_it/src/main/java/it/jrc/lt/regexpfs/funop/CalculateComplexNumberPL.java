/*
 * Sums up to three numeric groups, each given as an integer part, an optional fractional part and
 * an integer multiplier, and returns the total as a Double string; an argument array that is null
 * or not of length nine yields "".
 */
package it.jrc.lt.regexpfs.funop;

public class CalculateComplexNumberPL extends FunctionalOperator
{
    @Override
	public String computeValue(String[] args)
	{
        if(args == null) return "";
        if(args.length != 9) return "";
        double sum=0.0;
        String current;
        int magnitude;
        double number;
        
        // three groups of (integer part, fractional part, magnitude)
        for(int i=0; i<3; ++i)
        {
            // Group i occupies slots i*3 to i*3+2, and a group whose integer part is null or empty
            // is skipped entirely.
            int j=i*3;
            if(args[j] == null || args[j].length() == 0) continue;
            
            if(args[j+1] != null)
            {
                if(args[j+1].length() > 0)
                {
                    current = args[j] + '.' + args[j+1];
                }
                else current = args[j];
            }
            else current = args[j];
            
            magnitude = Integer.valueOf(args[j+2]).intValue();
            number = Double.valueOf(current).doubleValue();
            
            // Example: the group "2","5","1000" becomes 2.5 * 1000 = 2500.0.
            sum = sum + number * magnitude;
        }
        
		return new Double(sum).toString();
	}

    @Override
	public String getName()
	{
		return "CalculateComplexNumberPL";
	}
}

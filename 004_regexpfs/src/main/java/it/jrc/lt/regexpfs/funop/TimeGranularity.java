package it.jrc.lt.regexpfs.funop;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Returns the finest time level (year, month, day, hour, minute, second) whose value is defined
 * among the six arguments.
 */

public class TimeGranularity extends FunctionalOperator {
	
	private static List<String> levels= initializeLevelsList();
    
    /**
     * Initializes list of levels
     */
    

	private static List<String> initializeLevelsList()
	{
		String[] data={"year", "month","day", "hour", "minute", "second"};
		return Arrays.asList(data);
	}
    
	private static final Logger log = Logger.getLogger(TimeGranularity.class);
	
	@Override
	public String computeValue(String[] args) {
		String lastdefined = "";

		// A wrong argument count returns "", not a level name.
		if ( null == args || args.length != 6) {
			return lastdefined;
		}
		// If no argument is defined, the result stays "year". Elements must not be null.
		int last = 0;
		for (int i = 0; i < args.length; i++){
			// This takes the last defined position, not the first gap. So
			// {"2010","","12","","",""} gives "day".
			if (!args[i].equals("") && !args[i].equals("-"))
			{
				last = i;
			}
		}
		
		return levels.get(last);
	}

	@Override
	public String getName() {
		return "TimeGranularity";
	}

}

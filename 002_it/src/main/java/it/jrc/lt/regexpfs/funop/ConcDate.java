/*
 * Joins the first three arguments with hyphens and the next three with colons, appends an optional
 * seventh suffix to the time, and links the two with "T" when both are present.
 */
package it.jrc.lt.regexpfs.funop;

public class ConcDate extends FunctionalOperator
{

	private static final String cSep = "-";

	@Override
	public String computeValue(String[] args)
	{
		String retVal=null;

		String tempDate = null;
		String tempTime = null;

		// The date part is built only when all three slots are non-null, in the given order; e.g.
		// "2010","05","03" gives "2010-05-03".
		if (args[0] != null && args[1] != null && args[2] != null)
		{
			tempDate = args[0] + cSep + args[1] + cSep + args[2];
		}

		if (args[3] != null && args[4] != null && args[5] != null)
		{
			tempTime = args[3] + ":" + args[4] + ":" + args[5];
			if (args[6] != null)
			{
				tempTime += args[6];
			}
		}
		
		if (tempDate != null && tempTime != null)
		{
			retVal = tempDate + "T" + tempTime;
			retVal = retVal.trim();
		}
		else if (tempTime == null)
		{
			retVal = tempDate.trim();
		}
		else
		{
			retVal = tempTime.trim();
		}

		return retVal;
	}

    @Override
	public String getName()
	{
		return "ConcDate";
	}
}

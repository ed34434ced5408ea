package com.solsatra.glads;

/**
 * MODE_ONE is left at 0; MODE_TWO maps to 1 and MODE_THREE to 2.
 */
final class EnumSwitchMap
{
	// Switch indices for AdMode values, indexed by (mode - 1)
	static final int[] switchMap;
	
	static
	{
		AdMode.getModes();
		switchMap = new int[3];
		// A missing constant is swallowed, leaving its slot at 0.
		try
		{
			switchMap[AdMode.MODE_TWO - 1] = 1;
		}
		catch (NoSuchFieldError ex)
		{
		}
		
		try
		{
			switchMap[AdMode.MODE_THREE - 1] = 2;
		}
		catch (NoSuchFieldError ex)
		{
		}
	}
}

/*
 * Holds an event type and two floats for each of up to four pointers, all reset to -1.
 */
package com.evriren;

public class EventInfo 
{
	public static final int MAX_NUM_POINTERS = 4;
	
	int type;
	float[] pointers;
	
	public EventInfo()
	{		
		pointers = new float[MAX_NUM_POINTERS*2];		
		reset();
	}
	
	public void reset()
	{
		type = -1;
		for ( int i = 0; i < MAX_NUM_POINTERS * 2; ++i )
		{
			pointers[i] = -1.0f;
		}		
	}
}

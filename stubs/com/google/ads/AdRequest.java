// Stand-in for the ad SDK's request: no ad server is asked.
package com.google.ads;

public class AdRequest
	{
	public enum ErrorCode
		{
		NO_FILL
		}
	}

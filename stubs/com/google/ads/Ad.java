// Stand-in for the ad SDK's Ad type: no ad service is behind it.
package com.google.ads;

public interface Ad
	{
	}

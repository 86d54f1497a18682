// Stand-in, listed in README.md: no registry reachable here serves this class.
package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request: it carries nothing.
 */
public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}

/*
 * Pairs an abbreviation string with its full description, stored in package-visible fields.
 */
package com.dorbebex.mage;

class VFXDescMap {
	VFXDescMap(String abbrStr, String fullStr) {
		this.abbr = abbrStr;
		this.fullDesc = fullStr;
	}
	String abbr;
	String fullDesc;
}

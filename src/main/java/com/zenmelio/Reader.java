/*
 * Radio regions; SerialReader.regionToCodeMap gives each one its module code.
 */
package com.zenmelio;

public class Reader
{
	public enum Region
	{
		NA, PRC, EU3, PRC2, KR, IN
	}
}

/*
 * Reports the library version as a fixed string.
 */
package com.taobao.wsgsvr;

public class version {
	static public String getVersion()
	{
		return "4.0.22";
	}
}

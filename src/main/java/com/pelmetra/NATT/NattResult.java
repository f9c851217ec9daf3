/*
 * Holds what native HostNameConnectEx returns, with every field starting at zero.
 */
package com.pelmetra.NATT;

public class NattResult {
	public int errNo;
	public int nLastConnectedType;
	public int nConnectedPort;
	public int result;
	public  NattResult() {
		errNo = 0;
		nLastConnectedType = 0;
		nConnectedPort = 0;
		result = 0;
	}
    
}

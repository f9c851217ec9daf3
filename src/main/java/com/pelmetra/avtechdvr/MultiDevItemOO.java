/*
 * Plain record, filled by MultiDevDB.GetMultiDevList from one table row.
 */
package com.pelmetra.avtechdvr;

/** One multi-device group as MultiDevDB keeps it. */
public class MultiDevItemOO
{
	public int id;
	public String Title;
}

/*
 * Holds five integer settings, each written through its own setter, with no getters and no checks
 * on the values.
 */
package com.example.rhxtest;

public class Preferences {
	int color,OE,dataOE,data,scan;

	public void setColor(int color)
	{
		this.color = color;
	}
	public void setOE(int OE)
	{
		this.OE = OE;
	}
	public void setDataOE(int dataOE)
	{
		this.dataOE = dataOE;
	}
	public void setData(int data)
	{
		this.data = data;
	}
	public void setScan(int scan)
	{
		this.scan = scan;
	}
}

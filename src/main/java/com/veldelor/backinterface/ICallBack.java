/*
 * Declares a single callback method that receives one string message.
 */
package com.veldelor.backinterface;

public interface ICallBack {
	public void callBack(String messgae);
}

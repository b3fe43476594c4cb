/* Stand-in for the maker's in-house framework (com.eva.framework.dto): a controller's reply:
 * success, and the processor's return value (or the error message when it failed). */
package com.eva.framework.dto;

import java.io.Serializable;

public class DataFromServer implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean success;
	private Object returnValue;

	public boolean isSuccess() { return success; }
	public void setSuccess(boolean success) { this.success = success; }
	public Object getReturnValue() { return returnValue; }
	public void setReturnValue(Object returnValue) { this.returnValue = returnValue; }
}

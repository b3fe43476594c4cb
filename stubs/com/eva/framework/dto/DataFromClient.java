/* Stand-in for the maker's in-house framework (com.eva.framework.dto): what a client posts to a
 * controller (JSON for /rest_post, Java serialization for /mall_post). */
package com.eva.framework.dto;

import java.io.Serializable;

public class DataFromClient implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int processorId;
	private int jobDispatchId;
	private int actionId;
	private Object newData;
	private Object oldData;
	private int device;
	private String token;

	public static DataFromClient n()
	{
		return new DataFromClient();
	}

	public int getProcessorId() { return processorId; }
	public DataFromClient setProcessorId(int processorId) { this.processorId = processorId; return this; }
	public int getJobDispatchId() { return jobDispatchId; }
	public DataFromClient setJobDispatchId(int jobDispatchId) { this.jobDispatchId = jobDispatchId; return this; }
	public int getActionId() { return actionId; }
	public DataFromClient setActionId(int actionId) { this.actionId = actionId; return this; }
	public Object getNewData() { return newData; }
	public DataFromClient setNewData(Object newData) { this.newData = newData; return this; }
	public Object getOldData() { return oldData; }
	public DataFromClient setOldData(Object oldData) { this.oldData = oldData; return this; }
	public int getDevice() { return device; }
	public DataFromClient setDevice(int device) { this.device = device; return this; }
	public String getToken() { return token; }
	public DataFromClient setToken(String token) { this.token = token; return this; }
}

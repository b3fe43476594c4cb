/* Stand-in for the maker's in-house framework (com.eva.framework): the servlet that receives a
 * DataFromClient, hands it to dispatch() and sends the result back wrapped in a DataFromServer.
 * Its own transport is Java serialization; subclasses may override it (MyControllerJSON uses JSON). */
package com.eva.framework;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.eva.framework.dto.DataFromClient;
import com.eva.framework.dto.DataFromServer;
import com.eva.framework.utils.LoggerFactory;

public abstract class HttpController extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	protected abstract Object dispatch(DataFromClient client, HttpServletRequest req, HttpServletResponse resp) throws Exception;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		DataFromServer dfs = new DataFromServer();
		try
		{
			dfs.setReturnValue(dispatch(recieveFromClient(req), req, resp));
			dfs.setSuccess(true);
		}
		catch (Exception e)
		{
			LoggerFactory.getLog().warn("[HTTP] request failed: " + e.getMessage(), e);
			dfs.setSuccess(false);
			dfs.setReturnValue(e.getMessage() != null ? e.getMessage() : e.toString());
		}
		sendToClient(resp, dfs);
	}

	protected DataFromClient recieveFromClient(HttpServletRequest req) throws IOException, ClassNotFoundException
	{
		try (ObjectInputStream in = new ObjectInputStream(req.getInputStream()))
		{
			return (DataFromClient) in.readObject();
		}
	}

	protected void sendToClient(HttpServletResponse resp, DataFromServer dataFromServer) throws IOException
	{
		ObjectOutputStream out = new ObjectOutputStream(resp.getOutputStream());
		out.writeObject(dataFromServer);
		out.flush();
		out.close();
	}
}

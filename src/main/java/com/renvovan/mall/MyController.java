/*
 * Routes each HTTP request's client DTO to a processor chosen by its processor ID and returns that
 * processor's result. The hello_word header is read only for the debug log. The caller's host goes
 * into a Processor.User, which is passed on together with the job dispatch ID, action ID, new data
 * and old data.
 */
package com.renvovan.mall;

import com.eva.framework.HttpController;
import com.eva.framework.Processor;
import com.eva.framework.dto.DataFromClient;
import com.eva.framework.utils.EndsExceptionFactory;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.mall.score.ScoreProcessor;
import com.renvovan.mall.shop.ShopProcessor;
import com.renvovan.mall.shop.ShopProcessor.NoNeedAuthed;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MyController extends HttpController
{
	/**
	 * The processors are created once per controller and shared by all requests it dispatches.
	 */
	private FWBaseProcessor fwBaseProcessor = new FWBaseProcessor();
	private ScoreProcessor scoreProcessor = new ScoreProcessor();
	private ShopProcessor shopProcessor = new ShopProcessor();
	private ShopProcessor.NoNeedAuthed shopProcessorNoNeedAuthed = new ShopProcessor.NoNeedAuthed();
	
	@Override
	protected Object dispatch(DataFromClient client, HttpServletRequest request
			, HttpServletResponse response) throws Exception
	{
		int pid = client.getProcessorId();
		String tempSessionValueFromClient = request.getHeader("hello_word");
		
		LoggerFactory.getLog().debug("[HTTP]hello_word="+tempSessionValueFromClient+" processor_id="+pid);
		Processor processor = null;
		// 0 is the framework base, 8001 score, 8002 shop and 8003 the shop without authentication;
		// any other ID throws, so processor is never null after the switch.
		switch(pid)
		{
			case 0:
				processor = this.fwBaseProcessor;
				break;
			case 8001:
				processor = this.scoreProcessor;
				break;
			case 8002:
				processor = this.shopProcessor;
				break;
			case 8003:
				processor = this.shopProcessorNoNeedAuthed;
				break;
			default:
				throw EndsExceptionFactory.INVALID_PROCESSOR_ID(pid);
		}
		
		String currentBasePath = request.getScheme()
				+ "://" + request.getServerName() + ":" + request.getServerPort() 
				+ request.getContextPath() + "/";
		System.out.println("[HTTP]basePath = "+ currentBasePath);

		Processor.User user = new Processor.User();
		// getRemoteHost may give a host name or an IP, depending on the servlet container's lookup
		// settings.
		user.setIp(request.getRemoteHost());
		
		return processor != null? processor.process(client.getJobDispatchId(), client.getActionId()
				, client.getNewData(), client.getOldData(), user):null;
	}
}

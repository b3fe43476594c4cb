/* Stand-in for the maker's IM SDK: the IM server. MINA on TCP, one JSON Protocal per line (UTF-8).
 * A LOGIN line is verified and then logged in; a DATA line to "0" goes to onTransBuffer_CallBack,
 * to an online user it is relayed (then onTransBuffer_C2C_CallBack), to anyone else it goes to
 * onTransBuffer_C2C_RealTimeSendFaild_CallBack; a closed session logs its user out. The callbacks
 * run on a worker pool (in order per session), not on MINA's I/O threads, so they may wait for writes. */
package net.openmob.mobileimsdk.server;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.eva.framework.utils.LoggerFactory;

import net.openmob.mobileimsdk.server.event.ServerEventListener;
import net.openmob.mobileimsdk.server.processor.OnlineProcessor;
import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public abstract class ServerLauncher
{
	public static int PORT = 9903;

	private static final String UID = "__uid";

	private NioSocketAcceptor acceptor;

	private ExecutorFilter executor;

	protected abstract ServerEventListener getServerEventListener();

	public boolean isRunning()
	{
		return acceptor != null && acceptor.isActive();
	}

	public void startup() throws Exception
	{
		final ServerEventListener listener = getServerEventListener();
		acceptor = new NioSocketAcceptor();
		acceptor.setReuseAddress(true);
		TextLineCodecFactory codec = new TextLineCodecFactory(StandardCharsets.UTF_8);
		codec.setDecoderMaxLineLength(1024 * 1024);
		codec.setEncoderMaxLineLength(1024 * 1024);
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		acceptor.getFilterChain().addLast("executor", executor = new ExecutorFilter());
		acceptor.setHandler(new IoHandlerAdapter()
		{
			@Override
			public void messageReceived(IoSession session, Object message)
			{
				Protocal p = Protocal.fromJSON((String) message);
				String uid = (String) session.getAttribute(UID);
				if (p.getType() == Protocal.LOGIN)
				{
					int code = listener.onVerifyUserCallBack(p.getFrom(), p.getDataContent(), null, session);
					if (code == 0)
					{
						session.setAttribute(UID, p.getFrom());
						OnlineProcessor.getInstance().getOnlineSessions().put(p.getFrom(), session);
					}
					session.write(new Protocal(Protocal.LOGIN_REPLY, String.valueOf(code), "0", p.getFrom(), false, null, -1).toGsonString());
					if (code == 0)
						listener.onUserLoginAction_CallBack(p.getFrom(), null, session);
				}
				else if (p.getType() == Protocal.LOGOUT)
					session.closeNow();
				else if (uid != null)
				{
					p.setFrom(uid);
					IoSession target = OnlineProcessor.getInstance().getOnlineSession(p.getTo());
					if ("0".equals(p.getTo()))
						listener.onTransBuffer_CallBack(p.getTo(), uid, p.getDataContent(), p.getFp(), p.getTypeu(), session);
					else if (target != null && target.write(p.toGsonString()).awaitUninterruptibly(10000))
						listener.onTransBuffer_C2C_CallBack(p.getTo(), uid, p.getDataContent(), p.getFp(), p.getTypeu());
					else
						listener.onTransBuffer_C2C_RealTimeSendFaild_CallBack(p.getTo(), uid, p.getDataContent(), p.getFp(), p.getTypeu());
				}
			}

			@Override
			public void sessionClosed(IoSession session)
			{
				String uid = (String) session.getAttribute(UID);
				if (uid != null && OnlineProcessor.getInstance().getOnlineSessions().remove(uid, session))
					listener.onUserLogoutAction_CallBack(uid, null, session);
			}

			@Override
			public void exceptionCaught(IoSession session, Throwable cause)
			{
				LoggerFactory.getLog().warn("[IM] session " + session.getId() + " failed: " + cause, cause);
			}
		});
		acceptor.bind(new InetSocketAddress(PORT));
	}

	public void shutdown()
	{
		if (acceptor != null)
		{
			acceptor.unbind();
			acceptor.dispose(true);
			acceptor = null;
			executor.destroy();
		}
		OnlineProcessor.getInstance().getOnlineSessions().clear();
	}
}

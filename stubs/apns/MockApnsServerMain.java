/* Stand-in for Apple's push notification service (APNs, HTTP/2): pushy's own MockApnsServer on this
 * machine, with its TLS certificate and the public half of the token signing key that
 * scripts/apns-setup.sh makes. It checks each notification as APNs would (signed token of the given
 * team/key id, topic, registered device token) and keeps what it accepted or rejected for the caller.
 * Start: java -cp <classes+deps> apns.MockApnsServerMain <port> <dir> <teamId> <keyId> <topic> <deviceToken>... */
package apns;

import java.io.File;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import com.eatthepath.pushy.apns.ApnsPushNotification;
import com.eatthepath.pushy.apns.auth.ApnsVerificationKey;
import com.eatthepath.pushy.apns.server.MockApnsServer;
import com.eatthepath.pushy.apns.server.MockApnsServerBuilder;
import com.eatthepath.pushy.apns.server.ParsingMockApnsServerListenerAdapter;
import com.eatthepath.pushy.apns.server.RejectionReason;
import com.eatthepath.pushy.apns.server.ValidatingPushNotificationHandlerFactory;

public class MockApnsServerMain
{
	/** Notifications the server accepted / rejected, in order of arrival. */
	public final BlockingQueue<ApnsPushNotification> accepted = new LinkedBlockingQueue<ApnsPushNotification>();
	public final BlockingQueue<ApnsPushNotification> rejected = new LinkedBlockingQueue<ApnsPushNotification>();

	private final Set<String> deviceTokens = ConcurrentHashMap.newKeySet();
	private final MockApnsServer server;

	/** dir holds server.crt, server.key and token_key.pub. */
	public MockApnsServerMain(File dir, String teamId, String keyId, String topic) throws Exception
	{
		ApnsVerificationKey key = ApnsVerificationKey.loadFromPkcs8File(new File(dir, "token_key.pub"), teamId, keyId);
		Map<String, Set<String>> tokensByTopic = new HashMap<String, Set<String>>();
		// Only tokens added through registerDevice count as known, and only for this one topic, so
		// a notification for any other token is rejected here, whereas Apple's service accepts the
		// tokens that the app's real devices registered with it.
		tokensByTopic.put(topic, deviceTokens);
		server = new MockApnsServerBuilder()
				.setServerCredentials(new File(dir, "server.crt"), new File(dir, "server.key"), null)
				.setHandlerFactory(new ValidatingPushNotificationHandlerFactory(tokensByTopic, null,
						Collections.singletonMap(keyId, key), Collections.singletonMap(key, Collections.singleton(topic))))
				.setListener(new ParsingMockApnsServerListenerAdapter()
				{
					@Override
					public void handlePushNotificationAccepted(ApnsPushNotification n)
					{
						accepted.add(n);
					}

					@Override
					public void handlePushNotificationRejected(ApnsPushNotification n, RejectionReason reason, Instant ts)
					{
						rejected.add(n);
					}
				})
				.build();
	}

	/** A device token that APNs knows (as a registered app on a device would be). */
	public void registerDevice(String token)
	{
		deviceTokens.add(token.toLowerCase());
	}

	public void start(int port) throws Exception
	{
		server.start(port).get();
	}

	public void stop() throws Exception
	{
		server.shutdown().get();
	}

	public static void main(String[] args) throws Exception
	{
		MockApnsServerMain m = new MockApnsServerMain(new File(args[1]), args[2], args[3], args[4]);
		for (int i = 5; i < args.length; i++)
			m.registerDevice(args[i]);
		m.start(Integer.parseInt(args[0]));
		System.out.println("APNs stand-in listening on " + args[0]);
		while (true)
		{
			ApnsPushNotification n = m.accepted.take();
			System.out.println("accepted " + n.getToken() + " " + n.getPayload());
		}
	}
}

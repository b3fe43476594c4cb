/*
 * Holds one lazily built pushy ApnsClient configured from BaseConf and sends single alerts with
 * it. getInstance creates the client on first use. push builds the payload, sends it and waits for
 * APNs' answer.
 */
package com.renvovan.rainbowchat.push.ios;

import java.io.File;

import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.ApnsClientBuilder;
import com.eatthepath.pushy.apns.PushNotificationResponse;
import com.eatthepath.pushy.apns.auth.ApnsSigningKey;
import com.eatthepath.pushy.apns.util.SimpleApnsPayloadBuilder;
import com.eatthepath.pushy.apns.util.SimpleApnsPushNotification;
import com.eatthepath.pushy.apns.util.TokenUtil;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.BaseConf;

/**
 * 基于HTTP/2的APNs推送（pushy），服务地址、签名密钥、Team ID、Key ID、Topic和信任证书读自base_conf.properties。
 */
public class Http2APNSPusher
{
	/**
	 * Guarded by getInstance's lock. It stays null until a construction succeeds.
	 */
	private static Http2APNSPusher instance = null;

	private final ApnsClient client;
	private final String topic;

	/**
	 * A missing or bad setting fails here. A non-numeric APNS_PORT throws NumberFormatException,
	 * and a bad key file makes loadFromPkcs8File throw.
	 */
	private Http2APNSPusher() throws Exception
	{
		BaseConf conf = BaseConf.getInstance();
		topic = conf.getPropertyUTF("APNS_TOPIC");
		ApnsClientBuilder builder = new ApnsClientBuilder()
				.setApnsServer(conf.getPropertyUTF("APNS_HOST"), Integer.parseInt(conf.getPropertyUTF("APNS_PORT")))
				.setSigningKey(ApnsSigningKey.loadFromPkcs8File(new File(conf.getPropertyUTF("APNS_KEY_FILE"))
						, conf.getPropertyUTF("APNS_TEAM_ID"), conf.getPropertyUTF("APNS_KEY_ID")));
		String trusted = conf.getPropertyUTF("APNS_TRUSTED_CERT");
		// A null or blank APNS_TRUSTED_CERT keeps the builder's default trust.
		if (trusted != null && trusted.trim().length() > 0)
			builder.setTrustedServerCertificateChain(new File(trusted));
		client = builder.build();
	}

	/**
	 * If construction throws, instance stays null and the next call tries again.
	 */
	public static synchronized Http2APNSPusher getInstance() throws Exception
	{
		if (instance == null)
			instance = new Http2APNSPusher();
		return instance;
	}

	/**
	 * 向一个iOS设备推送一条提醒。
	 *
	 * @param deviceToken 设备token
	 * @param sound 提示音名，null表示默认
	 * @param alertText 提醒文字
	 * @param badge 角标数字，小于0时不设
	 * @return true表示APNs已接受
	 */
	public boolean push(String deviceToken, String sound, String alertText, int badge) throws Exception
	{
		SimpleApnsPayloadBuilder payload = new SimpleApnsPayloadBuilder();
		payload.setAlertBody(alertText);
		// A null sound falls back to the library's default sound name.
		payload.setSound(sound == null ? SimpleApnsPayloadBuilder.DEFAULT_SOUND_FILENAME : sound);
		// A negative badge leaves the badge out of the payload, so a badge of 0 is still sent as
		// zero.
		if (badge >= 0)
			payload.setBadgeNumber(badge);
		// get() blocks the calling thread until APNs replies. A failed send surfaces as the
		// ExecutionException it throws.
		PushNotificationResponse<SimpleApnsPushNotification> resp = client.sendNotification(
				new SimpleApnsPushNotification(TokenUtil.sanitizeTokenString(deviceToken), topic, payload.build())).get();
		if (!resp.isAccepted())
			LoggerFactory.getLog().warn("[APNS] 推送被拒绝：" + resp.getRejectionReason());
		// A rejection is logged with its reason and reported as false.
		return resp.isAccepted();
	}
}

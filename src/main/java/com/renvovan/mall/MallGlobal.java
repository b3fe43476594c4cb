/*
 * Holds the mall's server addresses and the single goods and cart stores that the host application
 * exposes. Screens reach this object through getMallProviderInstance(context), which casts the
 * application context, so the host Application must implement RobotimeMallProvider. Every server
 * call goes through sendObjToServer. It writes one serialized DataFromClient to the controller URL
 * plus "mall_post" and reads one DataFromServer back. Any failure turns into null, so callers only
 * need a null check.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.eva.framework.dto.DataFromClient;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.mall.logic.shop.GoodsProvider;
import com.renvovan.mall.logic.shop.ShopCarProvider;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * IM Mall的全局对象：商城的接口地址、商品图片地址，以及由宿主应用（MyApplication）实现的回调。
 * 宿主应用实现RobotimeMallProvider，商城各界面经getMallProviderInstance(context)取得本对象。
 */
public abstract class MallGlobal
{
	/** 宿主应用提供MallGlobal的接口（由Application实现） */
	public interface RobotimeMallProvider
	{
		MallGlobal getRobotimeMall();
	}

	/**
	 * "mall_post" is appended directly to this value, so it must already end with the path
	 * separator.
	 */
	private final String httpCommonControllerUrl;
	private final String goodsPicsUrlRoot;
	/** 商品数据（由GoodsProvider.DataRefreshAsyncTask从服务端刷新） */
	private final GoodsProvider goodsProvider = new GoodsProvider();
	/** 购物车 */
	private final ShopCarProvider shopCarProvider = new ShopCarProvider();

	public MallGlobal(String httpCommonControllerUrl, String goodsPicsUrlRoot)
	{
		this.httpCommonControllerUrl = httpCommonControllerUrl;
		this.goodsPicsUrlRoot = goodsPicsUrlRoot;
	}

	public static RobotimeMallProvider getMallProviderInstance(Context context)
	{
		// A ClassCastException here means the host Application class does not implement
		// RobotimeMallProvider.
		return (RobotimeMallProvider) context.getApplicationContext();
	}

	/** 商品图片的HTTP根地址（后面带/号） */
	public String GOODS_PIC_HTTP_ROOT_URL()
	{
		return goodsPicsUrlRoot;
	}

	public GoodsProvider getGoodsProvider()
	{
		return goodsProvider;
	}

	public ShopCarProvider getShopCarProvider()
	{
		return shopCarProvider;
	}

	/**
	 * 把DataFromClient以Java序列化POST到服务端商城接口（mall_post），返回服务端回复的DataFromServer
	 * （网络不通时为null）。须在后台线程中调用。
	 */
	public DataFromServer sendObjToServer(DataFromClient dfc)
	{
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(httpCommonControllerUrl + "mall_post").openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			// The request body is written and closed before the response stream is opened; opening
			// the input stream is what completes the request and waits for the reply.
			try (ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream()))
			{
				out.writeObject(dfc);
			}
			try (ObjectInputStream in = new ObjectInputStream(con.getInputStream()))
			{
				return (DataFromServer) in.readObject();
			}
		}
		catch (Exception e)
		{
			// Connect and read timeouts (15 s and 30 s), HTTP error statuses, and a reply that is
			// not a DataFromServer all land here, so callers only ever see null.
			Log.w(MallGlobal.class.getSimpleName(), "商城请求(processorId=" + dfc.getProcessorId() + ")失败：" + e);
			return null;
		}
	}

	/** 退出商城（宿主应用在此注销登录） */
	public abstract void doExit(Activity activity);

	public abstract String getLoginedUserUid();

	public abstract String getLoginedUserMail();

	/** PayPal网页支付的配置：__seller_acount__、__express_check_out_url__、__express_check_out_return_url__ */
	public abstract Map<String, String> getPayPalExpressCheckOutConfig();

	/** 商品图片的本地缓存目录（无外部存储时为null） */
	public abstract String getGoodPicsCachedDirPath();
}

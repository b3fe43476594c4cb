package com.renvovan.mall;

import android.app.Activity;
import android.content.Context;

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

	private final String httpCommonControllerUrl;
	private final String goodsPicsUrlRoot;

	public MallGlobal(String httpCommonControllerUrl, String goodsPicsUrlRoot)
	{
		this.httpCommonControllerUrl = httpCommonControllerUrl;
		this.goodsPicsUrlRoot = goodsPicsUrlRoot;
	}

	public static RobotimeMallProvider getMallProviderInstance(Context context)
	{
		return (RobotimeMallProvider) context.getApplicationContext();
	}

	/** 服务端通用控制器的根地址（后面带/号） */
	public String getHttpCommonControllerUrl()
	{
		return httpCommonControllerUrl;
	}

	/** 商品图片的HTTP根地址（后面带/号） */
	public String GOODS_PIC_HTTP_ROOT_URL()
	{
		return goodsPicsUrlRoot;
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

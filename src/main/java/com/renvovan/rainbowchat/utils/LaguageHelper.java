/*
 * Checks the default Locale for Simplified Chinese.
 */
package com.renvovan.rainbowchat.utils;

import java.util.Locale;

/**
 * 系统语言判断。
 */
public class LaguageHelper
{
	/** 当前系统语言是否为简体中文（zh-CN 或 zh-Hans） */
	public static boolean isChinese_SimplifiedChinese()
	{
		Locale locale = Locale.getDefault();
		// zh_CN gives true, and so does a zh locale with the Hans script. zh_TW with the Hant
		// script gives false.
		return "zh".equals(locale.getLanguage()) && ("CN".equals(locale.getCountry()) || "Hans".equals(locale.getScript()));
	}
}

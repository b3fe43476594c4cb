/*
 * Builds DataRender mappings from IDs to labels for order status, country, currency and sex, and a
 * country spinner that is filled asynchronously. The fixed mappings take their labels from string
 * resources. The country lists come from MemoryCacheProvider_forMall's cached combo items for
 * processor 8001, so repeated calls can reuse data already fetched.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.content.Context;
import android.widget.Spinner;

import com.eva.android.widget.DataRender;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.dto.IdName;
import com.system39.chat.R;

public class ObjectFactory 
{
	public static DataRender createSOStatusRenderer(Context context)
	{
		// IDs are order status codes as strings from -1 to 3; for example, an order whose status
		// is "1" renders with the shipping label.
		return new DataRender(new IdName[]{
			new IdName("-1", context.getString(R.string.transfer_status_cannot_sent))
			, new IdName("0", context.getString(R.string.transfer_status_not_payment))
			, new IdName("1", context.getString(R.string.transfer_status_shipping))
			, new IdName("2", context.getString(R.string.transfer_status_shipped))
			, new IdName("3", context.getString(R.string.transfer_status_receipted))
		});
	}

	/**
	 * 创建一个国家渲染器.
	 */
	public static DataRender createCountryRenderer(Activity context)
	{
		// The string arguments name the sales_country source, its country_id and country_name
		// columns and an is_valid=1 filter, as handed to getCachableComboItems.
		return new DataRender(MemoryCacheProvider_forMall.getInstance(context).getCachableComboItems(8001, "sales_country", "country_id,country_name", " is_valid=1 ", "", true));
	}
	
	public static Spinner createCountrySpinner(Activity context, int spinner_id)
	{
		// The spinner is returned right away, while the async task started below is still running.
		final Spinner spinner = (Spinner) context.findViewById(spinner_id);
		WidgetUtils.RenderedSpinnerCreatorAsync task = new WidgetUtils.RenderedSpinnerCreatorAsync(context, spinner_id) {
			@Override
			protected DataRender fetchDataRender() {
				return createCountryRenderer(context);
			}
		};
		task.execute();
		return spinner;
	}

	public static DataRender createCurrencyTypeRenderer()
	{
		// Only one currency exists, under ID "0".
		return new DataRender(new IdName[]{new IdName("0", Utility.DEFAULT_CURRENCY_TYPE_NAME)});
	}
	
	public static DataRender createForSexRenderer(Context context)
	{
		return new DataRender(new IdName[]{new IdName("0", context.getString(R.string.common_general_female))
			, new IdName("1", context.getString(R.string.common_general_male))
		});
	}
	public static DataRender createDeviceNameRenderer(Activity context)
	{
		return new DataRender(MemoryCacheProvider_forMall.getInstance(context).getCachableComboItems(8001, "sales_country", "country_id,country_name", " is_valid=1 ", "", true));
	}
}

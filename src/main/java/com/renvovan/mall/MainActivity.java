/*
 * Shows the mall entrance screen, with a gallery of featured goods pictures, an indicator dot row
 * and a shopping-cart count badge. It also runs a background timer that resubmits records left in
 * the local database to the server. initViews builds two inner wrappers. The score wrapper starts
 * a Timer that reads every DBAdapter row and sends each through CommonDataAsync, deleting a row
 * once the server reports success. The shop wrapper fills the gallery from the goods provider at
 * once and again after an async refresh. onResume refreshes the badge, onDestroy cancels the
 * timer, and the back key is handed to the mall's exit logic.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.AListAdapter2;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.framework.dto.DataFromClient;
import com.eva.framework.dto.DataFromServer;
import com.system39.chat.R;
import com.renvovan.mall.logic.score.DBAdapter;
import com.renvovan.mall.logic.shop.GoodDetailActivity;
import com.renvovan.mall.logic.shop.GoodsProvider;
import com.renvovan.mall.logic.shop.IndicationDotList;
import com.renvovan.mall.score.dto.TokenRechangeHistory;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.Feature;
import com.renvovan.mall.shop.dto.SO;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends DataLoadableActivity
{
	public static final String KPLAYER_SHOW_BACK = "__show_back___";

	public static final int REQUEST_TO_RECHARGEACTIVITY = 1;
	
	/**
	 * Both wrappers are created in initViews and dropped in onDestroy after the score wrapper's
	 * timer is cancelled.
	 */
	private ScoreOperationWrapper scoreOperationWrapper = null;
	private ShopOperationWrapper shopOperationWrapper = null;

	private Button shopCar = null;
	private Button myOrder = null;
	
	/**
	 * Static, so the value outlives a single activity instance; it is recomputed from the cart
	 * provider on every onResume anyway.
	 */
	private static int shopCarCount = 0;
	private TextView shopCarCountView = null;

	/**
	 * Reassigned on the Timer thread at the start of every resubmission run and closed in that
	 * run's finally block; the success callbacks open their own local adapter instead of using
	 * this field.
	 */
	private DBAdapter mDBAdapter;
	
	@Override
	protected void initDataFromIntent() {}

	@Override
	protected void initViews()
	{
		// 不显示标题栏.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Comes after requestWindowFeature on purpose, because Android throws if a window feature
		// is requested once content has been set.
		this.setContentView(R.layout.common_mall_main_layout_entrance);

		this.shopCarCountView = (TextView) findViewById(R.id.common_mall_main_layout_entrance_header_shop_car_count);

		// The wrappers must be built after setContentView because their constructors look up views
		// with findViewById; building them also starts the resubmission timer and the goods
		// refresh.
		this.scoreOperationWrapper = new ScoreOperationWrapper();
		this.shopOperationWrapper = new ShopOperationWrapper();
	}

	@Override
	protected void initListeners() {}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("XXXXXXXXXXXXXX","onCreate");
                super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		Log.d("XXXXXXXXXXXXXX","onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Log.d("XXXXXXXXXXXXXX","onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		Log.d("XXXXXXXXXXXXXX","onResume");

		// Read again on each resume so that coming back from the cart or a detail screen shows the
		// current total: for example, 3 goods shows "3" and 0 hides the badge.
		shopCarCount = MallGlobal.getMallProviderInstance(this).getRobotimeMall().getShopCarProvider().getGoodsCount();

		if(shopCarCount == 0)
			this.shopCarCountView.setVisibility(View.GONE);
		else
		{
			Log.d("XXXXXXXXXXXXXX","执行");

			this.shopCarCountView.setVisibility(View.VISIBLE);
			this.shopCarCountView.setText(shopCarCount+"");
		}

		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		Log.d("XXXXXXXXXXXXXX","onPause");
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		Log.d("XXXXXXXXXXXXXX","onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Log.d("XXXXXXXXXXXXXX","onDestroy");

		// Timer.cancel stops future runs of the resubmission task, but a run already executing and
		// the async uploads it started still finish.
		this.scoreOperationWrapper.timer.cancel();
		this.scoreOperationWrapper = null;
		this.shopOperationWrapper = null;
		
		super.onDestroy();
	}
	
	/**
	 * 覆盖父类的方法，后退键交由商城的退出逻辑处理。
	 */
	@Override
	public void onBackPressed()
	{
		// super is not called, so whether and how the screen closes is decided entirely by doExit.
		MallGlobal.getMallProviderInstance(this).getRobotimeMall().doExit(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is shown for this screen.
		return false;
	}

	// ==========================================================================================
	// ==== 积分卡售卖管理对话框操作包装类定义代码及对应的方法实现 Begin.
	// ==========================================================================================
	/**
	 * 积分相关操作的包装类。
	 */
	private class ScoreOperationWrapper
	{
		private Button btnGoToChongZhi = null;
		/**
		 * Kept as a field so that onDestroy can cancel it.
		 */
		private Timer timer = null;

		public ScoreOperationWrapper()
		{
			this.initViews();
			this.initListeners();
			// A java.util.Timer runs its tasks on one background thread; this schedule is
			// fixed-delay, with the first run after 5 s and then one run 30 s after the previous
			// one.
			timer = new Timer();
			// 定时把本地数据库中遗留的数据重新提交到服务端
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs off the UI thread; a fresh adapter is opened for every run and closed
					// in the finally block below.
					mDBAdapter = new DBAdapter(MainActivity.this.getApplication());
					mDBAdapter.open();
					Cursor cs = null;
					try {
						// Each row is one pending record: its key, its JSON content and the
						// canonical class name that says how to decode that content.
						cs = mDBAdapter.getAll();
						System.out.println("[LZ]============ 本地数据库遗留数据数量："+cs.getCount());
						cs.moveToFirst();
						// The loop runs getCount() times and moves the cursor one row forward
						// after each pass; an empty table skips the loop entirely.
						for (int i = 0; i < cs.getCount(); i++) {
							String key_id = cs.getString(cs.getColumnIndex(DBAdapter.KEY_ID));
							String content = cs.getString(cs.getColumnIndex(DBAdapter.CONTENT));
							String cls_name = cs.getString(cs.getColumnIndex(DBAdapter.CLS_NAME));
							// One async task per row, given key_id, content and cls_name in that
							// order; the overrides below build the request from content and class
							// name and receive the server reply together with the key.
							new CommonDataAsync(MainActivity.this) {
								@Override
								protected DataFromClient forDoInBackground(String content, String cls_name) {
									DataFromClient tempClientData = null;
									// The class name selects the processor: recharge history goes
									// to 8001 with action 0 and SO goes to 8002 with action 1,
									// matching the IDs dispatched by MyController. Any other class
									// name returns null.
									if (cls_name.equals(TokenRechangeHistory.class.getCanonicalName())) {
										TokenRechangeHistory tempData = JSON.parseObject(content, TokenRechangeHistory.class);
										tempClientData = DataFromClient.n().setProcessorId(8001).setJobDispatchId(1)
												.setActionId(0).setNewData(tempData);
									}
									else if (cls_name.equals(SO.class.getCanonicalName())) {
										SO tempData = JSON.parseObject(content, SO.class);
										tempClientData = DataFromClient.n().setProcessorId(8002).setJobDispatchId(1)
												.setActionId(1).setNewData(tempData);
									}
									return tempClientData;
								}
								@Override
								protected void forOnPostExecute(DataFromServer tempData, String key_id) {
									Log.v("TAG","定时器服务端返回数据:");
									// A row is deleted only on a successful reply; a null or
									// failed reply leaves it in place, so the same record is sent
									// again on each later run until it is accepted.
									if (tempData != null && tempData.isSuccess()) {
										// A local adapter is used because the timer run's finally
										// block closes the shared field, usually before this reply
										// arrives.
										DBAdapter mDBAdapter = new DBAdapter(MainActivity.this.getApplication());
										mDBAdapter.open();
										System.out.println("=======打开");
										mDBAdapter.delete(key_id);
										// The remaining count is read only for the log line and
										// then the cursor is closed.
										Cursor left = mDBAdapter.getAll();
										int num = left.getCount();
										left.close();
										System.out.println("======剩余 count : "+num);
										mDBAdapter.close();
										System.out.println("=======关闭");
									}
								}
							}.execute(new String[]{key_id, content, cls_name});
							// 光标向下移动一行
							cs.moveToNext();
						}
					} catch (Exception e) {
						// An exception ends this run's loop, and rows not yet queued wait for the
						// next run 30 s later.
						e.printStackTrace();
					} finally {
						// The cursor is closed before the database it came from.
						if (cs != null) {
							cs.close();
						}
						mDBAdapter.close();
						System.out.println("=========定时器结束！");
					}
				}
			}, 5 *1000, 1000*30);
		}

		@SuppressWarnings("unused")
		private void initViews()
		{
		}
		@SuppressWarnings("unused")
		private void initListeners()
		{
		}
	}

	// ==========================================================================================
	// ==== 积分卡售卖管理对话框操作包装类定义代码及对应的方法实现 End.
	// ==========================================================================================
	
	// ==========================================================================================
	// ==== 商店管理对话框操作包装类定义代码及对应的方法实现 Begin.
	// ==========================================================================================
	/**
	 * 商店相关操作的包装类。
	 */
	private class ShopOperationWrapper
	{
		private LinearLayout layoutInfiniteProgessBar = null;
		private DefaultListAdapter listAdapter = null;
		/**
		 * The goods roster, loaded once in initViews; the gallery features are derived from it on
		 * each refresh.
		 */
		private ArrayList<Device> staticListData = null;

		private ArrayList<Feature> features = null;

		private Gallery galeryPics = null;
		private IndicationDotList mDotList = null;
		private PicsGalleryAdapter galleryAdapter = null;

		public ShopOperationWrapper()
		{
			// Order matters: initViews finds the gallery and dot list that initListeners and
			// initDatas then use.
			this.initViews();
			this.initListeners();
			this.initDatas();
		}
		
	    /**
	     * 得到默认提供的典型商品信息列表给适配器用。
	     * @return
	     */
		private ArrayList<Feature> getFeatures()
	    {
	    	ArrayList<Feature> out = new ArrayList<Feature>();
	    	// Devices without a feature are skipped, so 5 devices of which 2 have features give a
	    	// gallery of 2 pictures.
	    	for(Device p : this.staticListData)
	    	{
	    		if(p.getFeature() != null)
	    			out.add(p.getFeature());
	    	}
	    	return out;
	    }
		
		/**
		 * 初始化界面组件。
		 */
		private void initViews()
		{
			// Fetched only when still null; every later refreshDatasToUI reads this same list
			// object.
			if(this.staticListData == null)
				this.staticListData = MallGlobal.getMallProviderInstance(MainActivity.this).getRobotimeMall().getGoodsProvider().getRosterData();

			this.galeryPics = (Gallery) findViewById(R.id.common_mall_main_layout_entrance_header_picsGalery);
			this.galleryAdapter = new PicsGalleryAdapter(MainActivity.this);
			this.galeryPics.setAdapter(this.galleryAdapter);

			this.mDotList = (IndicationDotList) findViewById(R.id.common_mall_main_layout_entrance_header_index_indication);
		}

        private void initListeners() {
            this.galeryPics.setOnItemSelectedListener( new Gallery.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent,View view,int position,
                                           long id) {

                    // Keeps the highlighted dot in step with the picture centred in the gallery.
                    mDotList.setIndex(position);

                }
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            this.galeryPics.setOnItemClickListener(new Gallery.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                }
            });


        }

		private void initDatas()
		{
			Log.d("XXXXXXXXXXXXXX","initDatas,isHasInit?"+MallGlobal.getMallProviderInstance(MainActivity.this).getRobotimeMall().getGoodsProvider().isHasInit());

			// Shows whatever the provider already holds before the server refresh; once the
			// refresh succeeds, _dataLoadSucess redraws from the same roster.
			refreshDatasToUI();

			// ** 商品信息的刷新（从服务器拉取数据）

			GoodsProvider.DataRefreshAsyncTask task = new GoodsProvider.DataRefreshAsyncTask(MainActivity.this, MallGlobal.getMallProviderInstance(MainActivity.this).getRobotimeMall().getGoodsProvider())
			{
				@Override
				protected void _showProgessBar() {
					showProgessBar();
				}

				@Override
				protected void _hideProgessBar() {
					hideProgessBar();
				}

				@Override
				protected void _dataLoadSucess() {
					refreshDatasToUI();
				}
			};
			task.execute();
		}

		@SuppressWarnings("unused")
		private void showProgessBar()
		{
		}
		
		@SuppressWarnings("unused")
		private void hideProgessBar()
		{
		}

		/**
		 * 更新列表中的数据并显示于界面上.
		 */
		private void refreshDatasToUI()
		{
			// The dot count is taken from the same list as the gallery, so every gallery position
			// maps to an existing dot.
			this.features = getFeatures();
			this.galleryAdapter.setListData(this.features);
			this.mDotList.setCount(this.features.size());

			this.galleryAdapter.notifyDataSetChanged();
		}

		private class DefaultListAdapter extends AListAdapter2<Device>
		{
			private int selectedListViewIndex = -1;
			
			public DefaultListAdapter(Activity context)
			{
				super(context, R.layout.common_mall_main_layout_entrance_gridview_item);
			}
			
			@Override
			protected ArrayList<Device> createListData() {
				// The adapter shares the wrapper's roster list rather than keeping its own copy.
				return staticListData;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				boolean isCreateNew = (convertView == null);
				Device item = listData.get(position);
				// A recycled row view is reused as it is; only a missing one is inflated.
				if (isCreateNew) {
					convertView = layoutInflater.inflate(itemResId, null);
				}
				
				TextView title = (TextView) convertView.findViewById(R.id.common_mall_main_layout_entrance_gridview_item_textView);
				ImageView mImage = (ImageView) convertView.findViewById(R.id.common_mall_main_layout_entrance_gridview_item_imageView);
				TextView goodDesc = (TextView) convertView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodDescView);
				TextView goodPriceCurrencyView = (TextView) convertView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_priceCurrencyView);
				TextView goodPrice = (TextView) convertView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodPriceView);

				title.setText(item.getDevice_short_name());
				// The preview icon is a local resource chosen from the short name, not a
				// downloaded picture.
				mImage.setImageResource(Utility.getDefaultGoodPreviewIconRes(item.getDevice_short_name()));
				goodDesc.setText(item.getDevice_desc());
				goodPriceCurrencyView.setText(Utility.DEFAULT_CURRENCY_TYPE_NAME);
				goodPrice.setText(item.getSale_price());
				
				return convertView;
			}

			public int getSelectedListViewIndex() {
				return selectedListViewIndex;
			}

			public void setSelectedListViewIndex(int selectedListViewIndex) {
				this.selectedListViewIndex = selectedListViewIndex;
			}
		}

		/**
		 * 默认列表项点击监听器.
		 */
		@SuppressWarnings("unused")
		private class DefaultItemClickListener implements android.widget.AdapterView.OnItemClickListener
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id)
			{
				Device p = (Device) parent.getItemAtPosition(index);
				startActivity(IntentFactory.createGoodDetailPortalActivityIntent(MainActivity.this, p));
			}
		}

		private class PicsGalleryAdapter extends AListAdapter2<Feature>
		{
			private AsyncBitmapLoader asyncLoader = null;
			private int selectedListViewIndex = -1;

			public PicsGalleryAdapter(Activity context)
			{
				super(context, R.layout.common_mall_main_layout_entrance_pic_item);
				// Downloaded pictures are cached under the mall's goods-picture directory.
				this.asyncLoader = new AsyncBitmapLoader(MallGlobal.getMallProviderInstance(context).getRobotimeMall().getGoodPicsCachedDirPath());
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// 先重置列表视图的创建模式;
				boolean isCreateNew = (convertView == null);
				try {
					Feature item = listData.get(position);
					if (isCreateNew) {
						convertView = layoutInflater.inflate(itemResId, null);
					}

					ImageView itemImage = (ImageView) convertView.findViewById(R.id.common_mall_main_layout_entrance_pic_item_imageView);

					// The picture URL is GOODS_PIC_HTTP_ROOT_URL plus the item's pic path. A
					// non-null return is shown at once. On null, the default picture is shown
					// until the callback sets the loaded bitmap and asks the gallery to redraw.
					Bitmap cachedImage = asyncLoader.loadBitmap(itemImage, MallGlobal.getMallProviderInstance(getContext()).getRobotimeMall().GOODS_PIC_HTTP_ROOT_URL() + item.getPic_path(), new AsyncBitmapLoader.ImageCallBack() {
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							imageView.setImageBitmap(bitmap);
							notifyDataSetChanged();
						}
					});
					if(cachedImage == null){
						itemImage.setImageResource(R.drawable.common_mall_default_pic);
					}
					else{
						itemImage.setImageBitmap(cachedImage);
					}
				} catch (OutOfMemoryError e) {
					// The OutOfMemoryError is caught so that a large picture does not end the app;
					// the user gets a toast and the view is returned as far as it was filled.
					Log.w(GoodDetailActivity.class.getSimpleName(), "商品图片显示内存不足,建议退出程序并重新进入.", e);
					Toast.makeText(getContext(), "Product pictures show enough memory, it is recommended to exit the program and re-enter.", Toast.LENGTH_SHORT).show();
				}
				return convertView;
			}

			public int getSelectedListViewIndex() {
				return selectedListViewIndex;
			}

			public void setSelectedListViewIndex(int selectedListViewIndex) {
				this.selectedListViewIndex = selectedListViewIndex;
			}
		}
	}

	// ==========================================================================================
	// ==== 商店管理对话框操作包装类定义代码及对应的方法实现 End.
	// ==========================================================================================

	@Override
	protected void refreshToView(Object tempData) {}

	/**
	 * Returns null because this screen loads its data through the shop wrapper, not through
	 * DataLoadableActivity's query path.
	 */
	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}
}

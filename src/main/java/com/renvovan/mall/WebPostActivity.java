/*
 * Opens a WebView that POSTs data from the launching intent to a URL taken from the same intent,
 * keeping later link clicks in the same view. It reports RESULT_OK to the caller once back is
 * pressed on a page whose URL contains "st=completed". The hardware back key and a JavaScript
 * bridge named mBack share that logic: on the completed page they finish with OK, otherwise they
 * step back in history.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.eva.android.widget.BaseActivity;
import com.system39.chat.R;

import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

/**
 * 模拟post请求实现类
 *
 */
public class WebPostActivity extends BaseActivity {
	private WebView webView;
	private String url;
	/**
	 * The POST body, made from the second string of the intent.
	 */
	private byte[] data;
	private Handler mHandler = new Handler();

    private ProgressBar progressView;
    private LinearLayout progressLL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_payment_web_view);
		// Must run before the POST below, and initView must run before the settings read webView.
		initDataFromIntent();
		initView();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);

        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

        webView.setWebViewClient(new mWebViewClient());
        // Pages call mBack.clickOnAndroid(); this only works because JavaScript is enabled above.
        webView.addJavascriptInterface(new BackJavaScriptInterface(), "mBack");

        webView.setWebChromeClient(new WebChromeClient() {
            // 载入进度改变而触发
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressView.setProgress(progress);
                System.out.println("==========" + progress);
                // The bar hides once loading passes 80, not at 100, and is never shown again for
                // later pages.
                if (progress > 80) {
                    progressLL.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }
        });
        System.out.println(url);
        System.out.println(data);

        webView.postUrl(url, data);
    }

	private void initDataFromIntent()
    {
        ArrayList<String> wrapper = IntentFactory.parseWebPostActivityIntent(getIntent());

        // Index 0 holds the URL and index 1 the body text.
        this.url = wrapper.get(0);
        this.data = EncodingUtils.getBytes(wrapper.get(1), "BASE64");
	}

	private void initView(){
		webView = (WebView)findViewById(R.id.view_web_webview);
        progressView = (ProgressBar)findViewById(R.id.web_view_progressBar);
        progressLL = (LinearLayout)findViewById(R.id.web_view_progressBarLL);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled only when there is history; on the first page, back falls through to the default
        // handling without setting RESULT_OK here.
        if (    (keyCode == KeyEvent.KEYCODE_BACK)
                && webView.canGoBack())
        {
            // The URL is lowercased so that the "st=completed" check ignores case.
            if(this.webView.getUrl().toLowerCase().contains("st=completed"))
            {
                setResult(Activity.RESULT_OK);
                finish();
            }

            else
                webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class mWebViewClient extends WebViewClient {
        /**
         * Returning true after loading the URL keeps links in this WebView, so the completion URL
         * stays visible to the back checks.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            //重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
            view.loadUrl(url);
            return true;
        }
    }

    final class BackJavaScriptInterface {
        @JavascriptInterface
        public void clickOnAndroid() {
            // JavaScript interface calls arrive on a WebView thread, so the work is posted to the
            // handler created with the activity.
            mHandler.post(new Runnable() {
                public void run() {
                    // With no history, a call from the page does nothing.
                    if(webView.canGoBack())
                    {
                        if(WebPostActivity.this.webView.getUrl().toLowerCase().contains("st=completed"))
                        {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }

                        else
                            webView.goBack();
                    }
                }
            });

        }
    }
}

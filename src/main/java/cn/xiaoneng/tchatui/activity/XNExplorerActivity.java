/*
 * An in-app browser that opens the URL passed in the "urlintextmsg" extra. It turns on JavaScript,
 * zoom, DOM storage and app cache, and keeps http and https navigation inside the same WebView.
 * The back and forward images step through WebView history, while the back layout closes the
 * screen.
 */
package cn.xiaoneng.tchatui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.xiaoneng.AppResources;

public class XNExplorerActivity extends Activity {

    private WebView webView;

    private ImageView forwardImage;

    private ImageView backImage;
    
    private RelativeLayout backLayout;
    
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(AppResources.LayoutRes.xn_activity_explorer);
        Intent intent = getIntent();
        String url = intent.getStringExtra("urlintextmsg");
        
		webView = (WebView) findViewById(AppResources.IdRes.wv_xn_explorer);
		backLayout = (RelativeLayout)findViewById(AppResources.IdRes.rl_explorer_back);
		backImage = (ImageView)findViewById(AppResources.IdRes.iv_explorer_back2);
		forwardImage = (ImageView)findViewById(AppResources.IdRes.iv_explorer_go2);
		
		WebSettings settings = webView.getSettings();
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setUseWideViewPort(true);
		settings.setSupportMultipleWindows(true); 
		settings.setLoadsImagesAutomatically(true);
		settings.setLoadWithOverviewMode(false);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportZoom(true); 
		settings.setBuiltInZoomControls(true); 
		settings.setUseWideViewPort(true);
		settings.setAppCacheEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links load here and count as handled. Any other scheme, or a null
                // url, goes to the default WebViewClient behavior.
                if (url != null && (url.startsWith("http:") || url.startsWith("https:"))) {
                    view.loadUrl(url);
                    return true;
                }                
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
		backLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				XNExplorerActivity.this.finish();
			}
		});
		// backImage moves back in page history. Closing the screen is left to backLayout.
		backImage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				webView.goBack();
			}
			
		}); 
		
		forwardImage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				webView.goForward();
			}
			
		});
    }
    
	/**
	 * Passes every key to Activity, so the hardware back key closes the screen rather than going
	 * back in page history.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);

	}
}

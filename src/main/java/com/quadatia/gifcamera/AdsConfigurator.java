/*
 * Fetches a comma-separated ad command string over HTTP for the app id and keeps the last response
 * in a static field shared by every instance in the process. The first token picks the banner:
 * "admob" builds an AdView whose unit id is the second token, and "quadatia" loads the second
 * token as a page in a WebView. Missing data or an unrecognised command schedules load() again
 * after a minute through the banner view. _connectionStarted stops a second fetch while one is
 * pending, and _loaded ends all loading once a banner is set up.
 */
package com.quadatia.gifcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;

/**
 * Handles ad configuration. Reads an ad id from an URL and loads this ads in the given Banner Activity.
 *
 */
public class AdsConfigurator implements WebUtils.GetUrlListener
{
	public interface BannerActivity
	{
		public RelativeLayout getBannerView();
		public Activity getContext();
		public Resources getResources();
	}
	
	/**
	 * Static, so a later instance in the same process starts from the previous response before
	 * going to the network.
	 */
	private static String _dataString;
	String _appId = "gif_camera";
	BannerActivity _activity;
	private boolean _loaded;
	private boolean _connectionStarted;
	
	public AdsConfigurator(BannerActivity bannerActivity) {
		_activity = bannerActivity;
	}

	/**
	 * Loads the ads specified in the URL
	 */
	public void load()
	{
		if (_loaded)
			return;
		
		// do not load ads twice
		if (_connectionStarted)
			return;
		
		// If the cached text fails, handleAds schedules a retry and the code still falls through
		// to a fresh fetch.
		if (_dataString != null)
		{
			handleAds(_dataString);
			// A cached setup that showed its ad needs no second fetch.
			if (_loaded)
				return;
		}

		_connectionStarted = true;
		
		// load from web
		WebUtils.getUrlAsync("http://www.ads-config.example/puzzle_config/" + _appId, this);
	}

    /**
     * Joins lines with no separator, so "admob,\nX" reads as "admob,X"; the reader uses the
     * platform default charset.
     */
    private static String readString(InputStream is) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            total.append(line);
        }
        return total.toString();
    }
    
	@Override
	public void onAsyncGetFinished(HttpEntity data) {
		Log.i("AdsConfigurator", "Received ad data: " + data);		
		_connectionStarted = false;

		if (data == null)
		{
			// no data available
			handleAds(null);
		} else
		{
			String dataString = null;
			try {
				InputStream is = data.getContent();
				dataString = readString(is);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A failed read stores null, which drops the cached text so the next load() fetches
			// again.
			_dataString = dataString;
			handleAds(dataString);
		}
	}

	private void handleAds(String dataString) {
		if (dataString == null)
		{
			// retry later
			handleOfflineAd();
		} else
		{
			// parse command set
			final String[] cmds = dataString.split(",");
			Log.i("AdsConfigurator", "Received ad commands: " + dataString);
			
			// For "admob,UNIT" the split gives {"admob", "UNIT"}; a handler returning false, or
			// any other first token, falls through to the offline retry.
			if ("admob".equals(cmds[0]))
			{
				if (handleAdmob(cmds))
				{
					onAdLoaded();
					return;
				}
			} else if ("quadatia".equals(cmds[0]))
			{
				if (handleQuadatiaAd(cmds))
				{
					onAdLoaded();
					return;
				}
			}

			// fallback
			handleOfflineAd();
		}
	}

	private boolean handleQuadatiaAd(final String[] cmds) {
		if (cmds.length < 2)
			return false;
		
		// Posted to the banner view so the WebView is created on the UI thread; true is returned
		// before the page loads, so "loaded" only means the view was scheduled.
		_activity.getBannerView().post(new Runnable() {
			
			@Override
			@SuppressLint("SetJavaScriptEnabled")
			public void run() {
				WebView webView = new WebView(_activity.getContext());
				float density = _activity.getResources().getDisplayMetrics().density;
				// Converts a 320x50 dp banner to pixels, rounding to nearest; at density 2.0 this
				// is 640x100.
				_activity.getBannerView().addView(webView, (int)(320 * density + 0.5f), (int)(50 * density + 0.5f));
				webView.getSettings().setJavaScriptEnabled(true);
				webView.loadUrl(cmds[1]);				
			}
		});
		return true;
	}

	private void handleOfflineAd() {
		final RelativeLayout bannerView = _activity.getBannerView();
		if (bannerView == null)
			return;
		
		// After 60000 ms load() runs on the view's thread and either reuses the cached text or
		// fetches again.
		_activity.getBannerView().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// reload ads after 1min..
				load();
			}
		}, 60000);
	}

	private boolean handleAdmob(final String[] cmds)
	{
		if (cmds.length < 2)
			return false;
		final RelativeLayout bannerView = _activity.getBannerView();
		if (bannerView == null)
			return false;

		_activity.getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips creation if the banner already holds a view, so repeated handling never
				// stacks ads; handleAdmob has returned true either way.
				if (_activity.getBannerView().getChildCount() != 0)
					return;
				
				// Create an ad.
				AdView adView = new AdView(_activity.getContext());
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId(cmds[1]);

				// Create an ad request.
				AdRequest adRequest = new AdRequest.Builder().build();

				// Start loading the ad.
				adView.loadAd(adRequest);
				// Add the AdView to the view hierarchy.
				_activity.getBannerView().addView(adView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				_activity.getBannerView().requestLayout();
			}
		});	
		
		return true;
	}
	
	private void onAdLoaded()
	{
		_loaded = true;
	}
}

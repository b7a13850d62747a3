package com.quadatia.gifcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	public static class Banner extends Activity implements AdsConfigurator.BannerActivity {
		RelativeLayout _banner;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			_banner = new RelativeLayout(this);
			setContentView(_banner);
		}

		public RelativeLayout getBannerView() {
			return _banner;
		}

		public Activity getContext() {
			return this;
		}
	}

	@Test
	public void configurationLinePicksTheBanner() throws Exception {
		Banner activity = Robolectric.buildActivity(Banner.class).setup().get();
		new AdsConfigurator(activity).onAsyncGetFinished(null);
		assertEquals(SystemClock.uptimeMillis() + 60000,
				ShadowLooper.shadowMainLooper().getNextScheduledTaskTime().toMillis());

		new AdsConfigurator(activity).onAsyncGetFinished(new StringEntity("admob,unit-1"));
		Phone.idle();
		assertEquals("unit-1", ((AdView) activity._banner.getChildAt(0)).getAdUnitId());

		new AdsConfigurator(activity).onAsyncGetFinished(new StringEntity("quadatia,http://localhost/ad"));
		Phone.idle();
		WebView web = (WebView) activity._banner.getChildAt(1);
		assertEquals("http://localhost/ad", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void webUtilsFetchesTheBody() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "admob,unit-2".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			AtomicReference<String> body = new AtomicReference<String>();
			CountDownLatch done = new CountDownLatch(1);
			WebUtils.getUrlAsync("http://localhost:" + server.getAddress().getPort() + "/puzzle_config/gif_camera",
					new WebUtils.GetUrlListener() {
						public void onAsyncGetFinished(HttpEntity data) {
							try {
								body.set(EntityUtils.toString(data));
							} catch (Exception e) {
								body.set(e.toString());
							}
							done.countDown();
						}
					});
			done.await(20, TimeUnit.SECONDS);
			assertEquals("admob,unit-2", body.get());
		} finally {
			server.stop(0);
		}
	}
}

/*
 * Plays the GIF named by the launching intent's URI into a preview view and offers a button that
 * opens it in the editor. Each resume starts loading on a new thread, and each pause stops
 * playback. When the thread's play call returns or fails, the loading indicator is hidden. The
 * activity also hands its banner container and itself to the ad setup.
 */
package com.quadatia.gifcamera.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadatia.gifcamera.AdsConfigurator;
import com.quadatia.gifcamera.CustomCameraPreview;
import com.quadatia.gifcamera.GifEditor;
import com.quadatia.gifcamera.GifPlayer;
import com.quadatia.gifcamera.R;

import java.io.InputStream;

public class GifPlayerActivity extends Activity implements AdsConfigurator.BannerActivity
{
	private Uri _contentUri;
	private GifPlayer _gifPlayer;
	private CustomCameraPreview _preview;
	private AdsConfigurator _adsConfig;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		
		_gifPlayer = new GifPlayer(true);
		
		_adsConfig = new AdsConfigurator(this);
		_adsConfig.load();
		
		_preview = (CustomCameraPreview) findViewById(R.id.customCameraView);
		_preview.setGridViewPosition(0);
		_preview.setFillParent(false);
		
		_contentUri = getIntent().getData();
		// With no data URI there is nothing to play or edit, so the activity closes after telling
		// the user.
		if (_contentUri == null)
		{
			showToast("Unable to open the file sorry.", Toast.LENGTH_LONG);
			finish();
		}
		else
		{
			Typeface font_contextual = Typeface.createFromAsset(getAssets(), "Android-Dev-Icons-1.ttf");
			TextView buttonEdit = (TextView) findViewById(R.id.edit);
			buttonEdit.setTypeface(font_contextual);
			buttonEdit.setText("Y");
			
			buttonEdit.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						openEditor();
					}
				}
			);
		}
		
	}
	
	private void openEditor()
	{
		Intent intent = new Intent(this, GifEditor.class);
		// The URI goes both as a string extra and as the intent data; the player then finishes so
		// it is not left behind the editor.
		intent.putExtra("gif_uri", _contentUri.toString());
		intent.setData(_contentUri);
		startActivity(intent);
		finish();
	}
	
	private void startPlayer()
	{
		// Any earlier load is cancelled before a new one starts, since every resume starts another
		// loader thread.
		_gifPlayer.cancelLoad();
		new Thread(new LoadGifRun(getProgressBar())).start();
	}
	
	protected void onResume()
	{
		startPlayer();
		super.onResume();
	}
	
	protected void onPause()
	{
		_gifPlayer.stop();
		super.onPause();
	}
	
	private View getProgressBar()
	{
		return findViewById(R.id.loadingProgressbar);
	}
	
	/**
	 * A single toast is reused: later calls change only its text, so the length passed on the
	 * first call stays in effect.
	 */
	private Toast _infoToast;
	
	public void showToast(String text, int length)
	{
		if (_infoToast == null)
			_infoToast = Toast.makeText(this, text, length);
		else
			_infoToast.setText(text);
		_infoToast.show();
	}
	
	class LoadGifRun implements Runnable
	{
		private View _currentProgressBar;
		
		public LoadGifRun(View progress)
		{
			_currentProgressBar = progress;
		}
		
		public void run()
		{
			try
			{
				InputStream input = getContentResolver().openInputStream(_contentUri);
				_gifPlayer.play(input, _preview, 0);
			}
			catch (Throwable t)
			{
				// Any failure, including a missing file, is only printed; the progress bar below
				// is still hidden.
				t.printStackTrace();
			}
			if (_currentProgressBar != null)
				_currentProgressBar.post(new Runnable()
				{
					public void run()
					{
						_currentProgressBar.setVisibility(View.INVISIBLE);
					}
				}
				);
		}
	}
	
	@Override
	public RelativeLayout getBannerView()
	{
		return (RelativeLayout) findViewById(R.id.banner);
	}
	
	@Override
	public Activity getContext()
	{
		return this;
	}
	
}

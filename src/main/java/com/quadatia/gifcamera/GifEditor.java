/*
 * Hosts the editor for a recorded or imported animation. It loads frames into a BitmapFlashBuffer
 * from a GIF file path, a content URI or a frame directory, and plays them on the preview with a
 * self-reposting runnable. It saves the chosen range through GifSaver or GifSaverMultiThreaded.
 * Filters run on a separate looper thread that writes a second, filtered buffer; getBuffer prefers
 * that buffer, so playback, size estimates and saving follow the latest effect. The right menu
 * supplies speed, reverse, bounce and size. The range seek bar sets _minRange and _maxRange, an
 * end-exclusive frame window shared by the player, calcSize and the savers.
 */
package com.quadatia.gifcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadatia.gifcamera.sequencers.BounceSequencer;
import com.quadatia.gifcamera.widgets.VerticalProgressBar;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GifEditor extends FragmentActivity implements
		LeftMenuFragment.Listener, AdsConfigurator.BannerActivity {
	static final Boolean DEBUG = false;

	private RightMenuFragment _rightMenu;
	private LeftMenuFragment _leftMenu;

	private AlertDialog.Builder _builder;
	private Toast _infoToast;
	/**
	 * _buffer holds the source frames; _bufferEffect, when set, holds the same frames after the
	 * selected filter and takes priority in getBuffer.
	 */
	BitmapFlashBuffer _buffer;
	BitmapFlashBuffer _bufferEffect;
	/**
	 * Left-menu position of the selected effect; 0 means none, and any other value selects filter
	 * index _effect - 1.
	 */
	private int _effect;
	private int _currentFrame;

	private boolean _gifSaved;
	private boolean _firstFramePassed;
	private GifSaverMultiThreaded _gifSaverMt;
	private GifSaver _gifSaver;
	private FilterApplier _filterApplier = new FilterApplier();
	/**
	 * Volatile because the looper thread and the UI thread both touch these flags: _applyingEffect
	 * is set while a filter pass runs, and _terminateApplying asks that pass to stop at its next
	 * frame.
	 */
	private volatile boolean _applyingEffect;
	private volatile boolean _terminateApplying;
	private boolean _saving;
	/**
	 * Remembers that the bounce sequencer is already installed, so a repeated bounce notification
	 * does not reset its range.
	 */
	private boolean _bouncerApplied;
	private BounceSequencer _bounceSequencer = new BounceSequencer();
	LooperThread _applyEffectThread;
	private AdsConfigurator _adsConfig;
	/**
	 * Set by the Yes answer of the back-key dialog so that the save completion finishes the
	 * activity.
	 */
	protected boolean _waitSaveAndExit;

	private AlertDialog.Builder _alert;
	private EditText _input;
	private CanvasTransformations _canvasTransformations = new CanvasTransformations();
	/**
	 * Bounds of the played and saved frames with an exclusive upper end; 0 and 20 cover frames 0
	 * to 19.
	 */
	private int _maxRange;
	private int _minRange;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gif_editor);

		// configure the SlidingMenu
		final SlidingMenu menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.55f);
		menu.setBehindScrollScale(1.0f);
		menu.attachToActivity(this, (ViewGroup) findViewById(R.id.sliding));

		// configure the left menu
		menu.setMenu(R.layout.left_slide);

		_leftMenu = new LeftMenuFragment();
		_leftMenu.setListener(this);

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.menu_frame,
						_leftMenu)
				.commit();

		menu.setSecondaryMenu(R.layout.right_slide);
		menu.setSecondaryShadowDrawable(R.drawable.shadow);

		if (savedInstanceState != null) {
			_rightMenu = (RightMenuFragment) getSupportFragmentManager()
					.getFragment(savedInstanceState, "mContent");
		}

		_rightMenu = new RightMenuFragment();

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.right_menu_frame,
						_rightMenu)
				.commit();
		_rightMenu.restoreInstance(savedInstanceState);
		_rightMenu.setListener(new RightMenuFragment.Listener() {

			@Override
			public void reverseChanged() {
				// Both buffers get the same reverse flag, so playback and saving agree whichever
				// buffer getBuffer returns.
				if (_buffer != null) {
					_buffer.setReverseRead(_rightMenu.getReverse());
				}
				if (_bufferEffect != null) {
					_bufferEffect.setReverseRead(_rightMenu.getReverse());
				}
			}

			@Override
			public void bounceChanged() {
				applySequencer();
			}
		});

		_builder = new AlertDialog.Builder(this);
		_gifSaved = false;

		getPreview().setFillParent(false);
		getPreview().enableEdit(true);
		getPreview().setListener(new CustomCameraPreview.Listener() {

			@Override
			public void changeText() {
				editText();
			}
		});
		// Runs after the right menu exists because it reads the menu's reverse setting and goes
		// through applySequencer; a restored buffer makes the intent loading below skip.
		loadState(savedInstanceState);

		Intent intent = getIntent();
		// Starts the looper thread that setEffect posts filter passes to; it does nothing if the
		// thread already exists.
		createThreads();
		boolean startedSuccessfully = true;

		if (_buffer == null) {
			startedSuccessfully = loadFromIntent(intent);
		}

		if (!startedSuccessfully) {
			showToast("Sorry. Cannot open the saved video.",
					Toast.LENGTH_LONG);
			finish();
			return;
		}

		// For a GIF source the frames are still decoding in the background, so _buffer is null
		// here and onBufferLoaded returns at once; LoadGifRunnable calls it again when decoding
		// ends.
		onBufferLoaded();

		View progressLayout = findViewById(R.id.progressBarLayout);
		// A listener that does nothing makes the progress overlay consume taps, so the views
		// beneath it cannot be used while loading, filtering or saving.
		progressLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				return;
			}
		});

		GifSaver.Listener saveListener = new GifSaver.Listener() {

			@Override
			public void onWriteFinished(BitmapFlashBuffer buffer,
					final String gifPath) {
				// Each callback posts its work to the progress bar view, so the UI changes run on
				// the main thread whatever thread the saver calls from.
				getProgressBar().post(new Runnable() {

					@Override
					public void run() {
						String[] paths = { gifPath };
						String[] mimeTypes = { "gif" };
						// Registers the new file with the media scanner so that galleries can list
						// it.
						MediaScannerConnection.scanFile(GifEditor.this,
								paths, mimeTypes, null);
						getProgressBarLayout().setVisibility(View.GONE);
						clear();
						if (_waitSaveAndExit) {
							finish();
						}

						_gifSaved = true;
						_saving = false;

						Intent intent = new Intent(GifEditor.this,
								GalleryActivity.class);
						startActivity(intent);
						finish();
					}
				});
			}

			@Override
			public void setProgressMax(final int value) {
				getProgressBar().post(new Runnable() {

					@Override
					public void run() {
						getProgressBar().setMax(value);
					}
				});
			}

			@Override
			public void setCurrentProgress(final int value) {
				getProgressBar().post(new Runnable() {

					@Override
					public void run() {
						getProgressBar().setProgress(value);
					}
				});
			}

			@Override
			public void incrementProgress(final int value) {
				getProgressBar().post(new Runnable() {

					@Override
					public void run() {
						getProgressBar().setProgress(
								getProgressBar().getProgress() + value);
					}
				});
			}

			@Override
			public Bitmap applyTransformation(Bitmap bmp) {
				// Called by the saver with a frame. The preview's rotation, scale, translation and
				// text are copied into _canvasTransformations only when something was changed, and
				// a failure leaves the frame as it was.
				CustomCameraPreview preview = getPreview();
				if (preview.hasTransformations() || preview.isTextChanged()) {
					_canvasTransformations.setRotation(preview.getRotation());
					_canvasTransformations.setScale(preview.getScale());
					_canvasTransformations.setTranslationX(preview
							.getTranslateX());
					_canvasTransformations.setTranslationY(preview
							.getTranslateY());
					try {
						bmp = _canvasTransformations.apply(bmp);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				return bmp;
			}
		};

		// Both savers share one listener; saveToGif picks between them by processor count.
		_gifSaverMt = new GifSaverMultiThreaded(saveListener);
		_gifSaver = new GifSaver(saveListener);

		final Typeface font_contextual = Typeface.createFromAsset(getAssets(),
				"Android-Dev-Icons-1.ttf");
		final Typeface font_notification = Typeface.createFromAsset(getAssets(),
				"Android-Dev-Icons-2.ttf");

		final TextView effect = (TextView) findViewById(R.id.effects);
		effect.setTypeface(font_contextual);
		effect.setText("!");
		effect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.showMenu();
			}
		});

		final TextView trash = (TextView) findViewById(R.id.trash);
		trash.setTypeface(font_contextual);
		trash.setText("T");
		trash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clear();
				finish();
			}
		});

		final TextView options = (TextView) findViewById(R.id.options);
		options.setTypeface(font_contextual);
		options.setText("o");
		options.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.showSecondaryMenu();
			}
		});

		final TextView save = (TextView) findViewById(R.id.save);
		save.setTypeface(font_contextual);
		save.setText("X");
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveToGif();
			}
		});

		final TextView reset = (TextView) findViewById(R.id.reset);
		reset.setTypeface(font_notification);
		reset.setText("X");
		reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPreview().resetPictureProperties();
			}
		});
		calcSize();
		startPlayer();

	}

	/**
	 * Called when bounce toggles or when state is restored. Turning bounce on installs the
	 * sequencer with the current range unless it is already installed; turning it off removes it.
	 * Afterwards the seek bar is rebuilt and the size estimate refreshed.
	 */
	private void applySequencer() {
		if (_rightMenu.getBounce()) {
			if (_bouncerApplied) {
				return;
			}
			_bouncerApplied = true;
			_bounceSequencer.setRange(_minRange, _maxRange);
		} else {
			_bouncerApplied = false;
		}

		applySequencerToBuffers();
		onBufferLoaded();
		calcSize();
	}

	/**
	 * Passes the shared sequencer, or null to remove it, to both buffers so that the source and
	 * filtered frames follow the same order.
	 */
	private void applySequencerToBuffers() {
		BounceSequencer sequencer = null;
		if (_bouncerApplied) {
			sequencer = _bounceSequencer;
		}

		if (_buffer != null) {
			_buffer.setSequenceTranformation(sequencer);
		}

		if (_bufferEffect != null) {
			_bufferEffect.setSequenceTranformation(sequencer);
		}
	}

	/**
	 * Resets the range to the whole buffer, replaces the seek bar in the buttons layout and
	 * restarts playback; it does nothing until a buffer exists.
	 */
	private void onBufferLoaded() {
		if (_buffer == null) {
			return;
		}

		_buffer.enableBitmapCache(true);

		_minRange = 0;
		_maxRange = _buffer.size();

		final LinearLayout layout = (LinearLayout) findViewById(R.id.buttons);
		layout.removeAllViews();

		RangeSeekBar<Integer> rangeSeekBar = new RangeSeekBar<Integer>(
				_minRange, _maxRange, this);

		layout.addView(rangeSeekBar);
		rangeSeekBar.setNotifyWhileDragging(true);
		rangeSeekBar
				.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

					@Override
					public void onRangeSeekBarValuesChanged(
							RangeSeekBar<?> bar, Integer minValue,
							Integer maxValue, boolean upEvent) {
						// Releasing a thumb restarts playback from the new _minRange and hides the
						// size label.
						if (upEvent) {
							startPlayer();

							getSizeView().setVisibility(View.INVISIBLE);
						} else {
							int minOrMaxFrame = 0;
							BitmapFlashBuffer buffer = getBuffer();

							// Only one changed value is handled per event, with the max thumb
							// checked first; the value is stored and its frame shown as a still.
							// With 20 frames, dragging max to 20 stores _maxRange 20 but returns
							// before showing anything, since frame 20 is past the end.
							if (_maxRange != maxValue) {
								_maxRange = minOrMaxFrame = maxValue;
							} else if (_minRange != minValue) {
								_minRange = minOrMaxFrame = minValue;
							} else {
								return;
							}

							if (buffer == null
									|| minOrMaxFrame >= buffer.size()) {
								return;
							}

							Bitmap bmp = buffer.get(minOrMaxFrame);
							if (bmp == null) {
								return;
							}

							_currentFrame = _minRange;
							stopPlayer();
							getPreview().setBitmap(bmp);
							calcSize();
							getSizeView().setVisibility(View.VISIBLE);
							// Shows the estimate that calcSize just stored in the right menu.
							getSizeView().setText(
									new StringBuilder(Integer
											.toString(_rightMenu.getSize()))
											.append(" Kb").toString());
						}
					}
				});

		startPlayer();
	}

	/**
	 * Estimates the size as 57 per frame in range, clamped at zero; range 5 to 25 gives 20 * 57 =
	 * 1140, shown with a Kb suffix.
	 */
	private void calcSize() {
		int diff = _maxRange - _minRange;

		if (diff < 0) {
			diff = 0;
		}

		int sizeKb = diff * 57;
		_rightMenu.setSize(sizeKb);
	}

	/**
	 * Saves the frames of getBuffer in the current range. Playback stops first, and _saving holds
	 * off the back key until onWriteFinished clears it.
	 */
	private void saveToGif() {
		_saving = true;
		stopPlayer();
		BitmapFlashBuffer bufToSave = getBuffer();
		int cores = Runtime.getRuntime().availableProcessors();
		if (cores > 8) {
			cores = 8;
		}
		// A single-core device uses GifSaver; any other count uses GifSaverMultiThreaded.
		if (cores == 1) {
			_gifSaver.saveBufferToGif(bufToSave, _rightMenu, _minRange,
					_maxRange);
		} else {
			_gifSaverMt.saveBufferToGif(bufToSave, _rightMenu, _minRange,
					_maxRange);
		}

		getProgressBar().setFontSymbol("X");
		getProgressBarLayout().setVisibility(View.VISIBLE);
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the one on screen.
	 */
	public void showToast(String text, int length) {
		if (_infoToast == null) {
			_infoToast = Toast.makeText(this, text, length);
		} else {
			_infoToast.setText(text);
		}
		_infoToast.show();
	}

	/**
	 * Tries, in order, a GIF file path extra, a GIF URI extra and a frame directory extra; the
	 * frame rate extra is read only in the directory case. Returns false when none applies or the
	 * directory holds no frames.
	 */
	private boolean loadFromIntent(Intent intent) {
		boolean startedSuccessfully = false;
		String gifPath = intent.getStringExtra("gif");
		if (gifPath != null) {
			startedSuccessfully = loadFromGif(gifPath);
		} else {
			String gifUri = intent.getStringExtra("gif_uri");
			if (gifUri != null) {
				// The extra only signals a URI source; the URI itself comes from the intent data.
				Uri uri = intent.getData();
				startedSuccessfully = loadFromGifUri(uri);
			} else {
				int frameRate = intent.getIntExtra("framerate", GifCamera.FRAME_RATE);
				_rightMenu.setSpeed(frameRate);

				String path = intent.getStringExtra("path");
				if (path != null) {
					_buffer = new BitmapFlashBuffer(path);
					if (_buffer.size() != 0) {
						_buffer.enableBitmapCache(true);
						startedSuccessfully = true;
					}
				}
			}
		}
		return startedSuccessfully;
	}

	/**
	 * Returns false only when the file cannot be opened; decoding errors show up later on the
	 * decoder thread.
	 */
	private boolean loadFromGif(String gifPath) {
		File file = new File(gifPath);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return loadFromGif(fis);
	}

	private boolean loadFromGifUri(Uri uri) {
		InputStream is = null;
		try {
			is = getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return loadFromGif(is);
	}

	/**
	 * Shows the progress overlay, creates a buffer named by the current time in milliseconds under
	 * the output directory, and decodes on a new thread. Returns true before any frame is read, so
	 * success here only means that decoding started.
	 */
	private boolean loadFromGif(InputStream is) {
		getProgressBar().setMax(20);
		getProgressBar().setProgress(0);
		getProgressBar().setFontSymbol("Y");
		getProgressBarLayout().setVisibility(View.VISIBLE);

		String basename = Long.toString(System.currentTimeMillis());
		BitmapFlashBuffer buffer = new BitmapFlashBuffer(GifCamera.getOutDir(),
				basename);
		new Thread(new LoadGifRunnable(is, buffer)).start();
		return true;
	}

	/**
	 * Decodes into its own buffer and hands it to _buffer on the main thread only after decoding
	 * ends, so the player never reads a half-filled buffer.
	 */
	class LoadGifRunnable implements Runnable {
		InputStream _is;
		BitmapFlashBuffer _currentBuffer;

		public LoadGifRunnable(InputStream is, BitmapFlashBuffer buffer) {
			_is = is;
			_currentBuffer = buffer;
		}

		@Override
		public void run() {
			final GifDecoder gifDecoder = new GifDecoder();
			gifDecoder.setListener(new GifDecoder.EventListener() {

				@Override
				public void onBitmapLoaded(final int id) {
					final Bitmap bmp = gifDecoder.getFrame(id);
					// Frames are pushed in decoder callback order, and the progress bar gets the
					// frame id.
					_currentBuffer.push(bmp);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							getProgressBar().setProgress(id);
						}
					});
				}
			});

			try {
				gifDecoder.read(_is, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The stream is closed even when decoding throws.
			try {
				_is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getProgressBarLayout().setVisibility(View.GONE);
					_currentBuffer.enableBitmapCache(true);
					_buffer = _currentBuffer;
					onBufferLoaded();
					// The first frame's delay sets the speed: 100 ms gives 1000 / 100 = 10 frames
					// per second, while a delay of 0 or less keeps the current speed.
					int millis = gifDecoder.getDelay(0);
					if (millis > 0) {
						int frameRate = 1000 / millis;
						_rightMenu.setSpeed(frameRate);
					}
				}
			});
		}
	}

	/**
	 * The filtered buffer wins whenever one exists; otherwise the source buffer, which may be
	 * null, is returned.
	 */
	private BitmapFlashBuffer getBuffer() {
		BitmapFlashBuffer bufToSave = _buffer;
		if (_bufferEffect != null) {
			bufToSave = _bufferEffect;
		}
		return bufToSave;
	}

	/**
	 * Stores only directory paths, not frames; loadState rebuilds the buffers from them.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (_buffer != null) {
			outState.putString("buffer_path", _buffer.getDirectoryPath());
		}

		if (_bufferEffect != null) {
			outState.putString("buffer_effect_path",
					_bufferEffect.getDirectoryPath());
		}

		outState.putInt("current_effect", _effect);
		outState.putBoolean("gif_saved", _gifSaved);
		_rightMenu.saveInstance(outState);
	}

	/**
	 * The effect buffer path is read only when a source path exists. The range end is reset to the
	 * buffer size before applySequencer reapplies bounce from the restored menu.
	 */
	private void loadState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String bufferPath = savedInstanceState.getString("buffer_path");
			if (bufferPath != null) {
				_buffer = new BitmapFlashBuffer(bufferPath);
				_buffer.setReverseRead(_rightMenu.getReverse());

				bufferPath = savedInstanceState.getString("buffer_effect_path");
				if (bufferPath != null) {
					_bufferEffect = new BitmapFlashBuffer(bufferPath);
					_bufferEffect.setReverseRead(_rightMenu.getReverse());
				}

				_effect = savedInstanceState.getInt("current_effect");
				_leftMenu.setSelection(_effect);
				_gifSaved = savedInstanceState.getBoolean("gif_saved");
				_maxRange = _buffer.size();
				applySequencer();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackKey();
			processed = true;
			break;

		default:
			processed = super.onKeyDown(keyCode, event);
			break;

		}

		return processed;
	}

	/**
	 * Checked in priority order: an effect pass in progress is cancelled, a save in progress shows
	 * a wait message, and a saved GIF exits at once. Otherwise the user is asked whether to save
	 * first.
	 */
	private void onBackKey() {
		if (_applyingEffect) {
			_applyingEffect = false;
			terminateApplying();

		} else if (_saving) {
			showToast("Please Wait...", Toast.LENGTH_SHORT);
		} else if (_gifSaved) {
			clear();
			finish();
		} else {
			DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					_waitSaveAndExit = true;
					saveToGif();
				}
			};

			DialogInterface.OnClickListener onNo = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					clear();
					finish();
				}
			};
			_builder
					.setMessage("Do you want to save the current gif?")
					.setPositiveButton("Yes", onYes).setNegativeButton("No",
							onNo).setOnCancelListener(null).show();
		}
	}

	/**
	 * Only raises the flag; the looper thread sees it before its next frame and drops the partial
	 * output.
	 */
	private void terminateApplying() {
		_terminateApplying = true;
	}

	protected void onResume() {

		createThreads();

		startPlayer();

		super.onResume();
	}

	/**
	 * Starts the looper thread only if none exists, so onCreate and onResume can both call it.
	 */
	private void createThreads() {
		if (_applyEffectThread == null) {
			_applyEffectThread = new LooperThread();
			_applyEffectThread.start();
		}
	}

	protected void onPause() {

		stopPlayer();

		super.onPause();
	}

	protected void onDestroy() {
		destroyThreads();

		super.onDestroy();
	}

	/**
	 * Quitting the looper ends LooperThread.run.
	 */
	private void destroyThreads() {
		if (_applyEffectThread != null) {
			if (_applyEffectThread.mHandler != null
					&& _applyEffectThread.mHandler.getLooper() != null) {
				_applyEffectThread.mHandler.getLooper().quit();
				_applyEffectThread = null;
			}
		}
	}

	/**
	 * Clears both buffers and drops the references, so getBuffer returns null afterwards.
	 */
	private void clear() {
		if (_buffer != null) {
			_buffer.clear();
			_buffer = null;
		}

		if (_bufferEffect != null) {
			_bufferEffect.clear();
			_bufferEffect = null;
		}
	}

	/**
	 * A thread with its own message loop; mHandler is assigned inside run, so it stays null until
	 * the thread has started running.
	 */
	static class LooperThread extends Thread {
		public Handler mHandler;

		@Override
		public void run() {
			Looper.prepare();

			mHandler = new Handler();

			Looper.loop();
		}
	}

	private long _prevFrameTime = 0;
	private long _prevCorrectedDelay = 0;

	/**
	 * Removing the callback ends playback, since the player reschedules itself only from inside
	 * run.
	 */
	private void stopPlayer() {
		getPreview().removeCallbacks(_player);
		_prevFrameTime = 0;
		_prevCorrectedDelay = 0;
	}

	/**
	 * Restarts from _minRange; removing before posting keeps at most one pending player callback.
	 */
	private void startPlayer() {
		_currentFrame = _minRange;
		_firstFramePassed = false;
		getPreview().removeCallbacks(_player);
		getPreview().post(_player);
	}

	/**
	 * Shows one frame per run and reposts itself after 1000 / speed ms, so speed 15 gives 66 ms.
	 * Frames cycle from _minRange up to _maxRange - 1, so range 2 to 5 plays 2, 3, 4, 2, and so
	 * on.
	 */
	Runnable _player = new Runnable() {
		public void run() {
			BitmapFlashBuffer buffer = getBuffer();
			if (buffer == null) {
				return;
			}

			// An empty range stops playback without showing a frame.
			if (_minRange == _maxRange) {
				return;
			}
			CustomCameraPreview preview = getPreview();
			Bitmap bmp = buffer.get(_currentFrame);
			preview.setBitmap(bmp);

			// Only the first frame after each startPlayer call requests a layout pass.
			if (!_firstFramePassed) {
				preview.requestLayout();
				_firstFramePassed = true;
			}

			_currentFrame++;
			if (_currentFrame == _maxRange) {
				_currentFrame = _minRange;
			}
			int frameRate = _rightMenu.getSpeed();
			// A speed of zero or less falls back to GifCamera.FRAME_RATE, which also keeps the
			// division below from dividing by zero.
			if (frameRate <= 0) {
				frameRate = GifCamera.FRAME_RATE;
			}

			long millis = SystemClock.uptimeMillis();

			int delay = 1000 / frameRate;

			if (_prevFrameTime != 0) {
				if (_prevCorrectedDelay == 0) {
					_prevCorrectedDelay = delay;
				}

				_prevCorrectedDelay = delay;
			}

			if (delay < 0) {
				delay = 0;
			}

			// With DEBUG on, the size label shows frames per second measured from the time since
			// the previous frame.
			if (DEBUG) {
				getSizeView().setVisibility(View.VISIBLE);
				getSizeView().setText(
						Float.toString(1000f / (millis - _prevFrameTime)));
			}
			_prevFrameTime = millis;

			preview.postDelayed(this, delay);

		}
	};

	private CustomCameraPreview getPreview() {
		return (CustomCameraPreview) findViewById(R.id.customCameraView);
	}

	private VerticalProgressBar getProgressBar() {
		return (VerticalProgressBar) findViewById(R.id.progressBar);
	}

	private RelativeLayout getProgressBarLayout() {
		return (RelativeLayout) findViewById(R.id.progressBarLayout);
	}

	/**
	 * Drops any earlier filtered buffer and stops playback, then queues the pass on the single
	 * looper thread, so passes run one after another.
	 */
	@Override
	public void setEffect(int position) {
		if (_bufferEffect != null) {
			_bufferEffect.clear();
			_bufferEffect = null;
		}
		stopPlayer();
		_effect = position;
		_applyEffectThread.mHandler.post(new ApplyEffect());
	}

	class ApplyEffect implements Runnable {

		@Override
		public void run() {
			try {
				apply();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Runs on the looper thread. Position 0 means no effect and only drops the effect buffer;
		 * other positions map to filter index position - 1. The source buffer's reverse read and
		 * sequencer are switched off while filtering, so index i reads frames in stored order.
		 * Reverse is restored after the loop, on cancel and on failure, and the sequencer is
		 * restored in applyEffectFinished.
		 */
		private void apply() {
			// Each pass starts by clearing the previous filtered output.
			if (_bufferEffect != null) {
				_bufferEffect.clear();
			}

			// Position 0 hands control straight back through applyEffectFinished with no filtered
			// buffer.
			if (_effect == 0) {
				_bufferEffect = null;
				applyEffectFinished();
				return;
			}
			applyEffectStarted();
			BitmapFlashBuffer filteredBuffer = null;
			try {
				// Filtered frames go to a sibling directory named as the source directory plus "_"
				// plus the filter name.
				String path = _buffer.getDirectoryPath();
				String filterName = _filterApplier.getFilterName(_effect - 1,
						'_');
				path = path + "_" + filterName;
				new File(path).mkdirs();
				filteredBuffer = new BitmapFlashBuffer(path);

				_buffer.setReverseRead(false);
				_buffer.setSequenceTranformation(null);

				// Reset here, so a cancel raised before this pass began does not stop it.
				_terminateApplying = false;

				for (int i = 0; i < _buffer.size(); ++i) {
					// Returning here still runs the finally block, so applyEffectFinished hides
					// the overlay and restarts playback.
					if (_terminateApplying) {
						_terminateApplying = false;
						filteredBuffer.clear();
						_buffer.setReverseRead(_rightMenu.getReverse());
						return;
					}

					Bitmap bmp = _filterApplier.applyFilter(_effect - 1,
							_buffer.get(i));

					// Drops the source frame's cached bitmap once it is filtered, so the source
					// cache does not grow during the pass.
					_buffer.clearCache(i);
					final int prog = i;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							getProgressBar().setProgress(prog);
						}
					});
					filteredBuffer.push(bmp);
				}
				_buffer.setReverseRead(_rightMenu.getReverse());
				filteredBuffer.setReverseRead(_rightMenu.getReverse());
				// Published only after every frame is filtered, so getBuffer never returns a
				// partly filled filtered buffer.
				_bufferEffect = filteredBuffer;
				_bufferEffect.enableBitmapCache(true);
			} catch (Throwable ex) {
				ex.printStackTrace();
				// A failed run drops its partial output like a cancelled one.
				if (filteredBuffer != null) {
					filteredBuffer.clear();
				}
				_buffer.setReverseRead(_rightMenu.getReverse());
			} finally {
				applyEffectFinished();
			}
		}

		/**
		 * Clears the applying flag on the calling thread. Then, on the main thread, it hides the
		 * overlay, restarts the player, clears the source cache and reinstalls the sequencer on
		 * both buffers.
		 */
		private void applyEffectFinished() {
			_applyingEffect = false;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getProgressBarLayout().setVisibility(View.GONE);
					startPlayer();
					_buffer.clearCache();

					applySequencerToBuffers();
				}
			});
		}

		/**
		 * The progress maximum is the frame count, which matches the index each filtered frame
		 * reports.
		 */
		private void applyEffectStarted() {
			_applyingEffect = true;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getProgressBar().setMax(_buffer.size());
					getProgressBar().setFontSymbol("Y");
					getProgressBar().setProgress(0);
					getProgressBarLayout().setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public RelativeLayout getBannerView() {
		return (RelativeLayout) findViewById(R.id.banner);
	}

	@Override
	public Activity getContext() {
		return this;
	}

	@Override
	public void selectPreEffect(String name) {
	}

	public TextView getSizeView() {

		return (TextView) findViewById(R.id.sizeText);
	}

	/**
	 * Opens a dialog prefilled with the preview's text when that text has been changed. Ok puts a
	 * semi-transparent background span over the whole text and gives it to both the preview and
	 * _canvasTransformations, so the saved frames carry the same text; Cancel changes nothing.
	 */
	public void editText() {
		_alert = new AlertDialog.Builder(this);
		_alert.setTitle("Insert Text");
		_input = new EditText(this);
		_input.setText("");

		if (getPreview().isTextChanged()) {
			_input.setText(getPreview().getUserText().toString());
		}

		_alert.setView(_input);

		_alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable value = _input.getText();
				value.clearSpans();
				value.setSpan(new BackgroundColorSpan(0x33000000), 0,
						value.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				_canvasTransformations.setUserText(value);
				getPreview().setUserText(value);
			}
		});

		_alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		_alert.show();
	}
}

/*
 * Runs a camera screen that records preview frames. It opens the selected camera and sets up a
 * 320x240 NV21 preview whose frames go to a CameraHandler through a queued callback buffer. Touch
 * controls toggle recording, pause, zoom, flash and gravity lock. Magnetic plus gravity or
 * accelerometer readings give a roll angle, which is passed to the handler together with the
 * display orientation while gravity lock is on. Stopping a recording releases the camera; when the
 * handler reports the written buffer, the camera is reopened, the controls are re-enabled and the
 * editor activity starts with the frame directory and the measured frame rate.
 */
package com.quadatia.gifcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadatia.gifcamera.recovery.RecoveryDialogManager;
import com.quadatia.gifcamera.recovery.RecoveryManager;
import com.quadatia.gifcamera.widgets.VerticalProgressBar;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class GifCamera extends Activity implements AdsConfigurator.BannerActivity, SurfaceHolder.Callback, SensorEventListener {
	/**
	 * Translucent black used behind the progress overlay; onScaleBegin makes the overlay
	 * transparent and onScaleEnd puts this color back.
	 */
	protected static final int PROGRESS_BACKGROUND_COLOR = 0xB2000000;
	final String PREFS_NAME = "GIF_CAMERA_PREFS";
	public static final String RELEASE_NAME 	= "gif_camera";
	/**
	 * Nominal frame rate handed to CameraHandler, and the fallback sent to the editor when the
	 * measured rate comes back as zero.
	 */
	public static final int FRAME_RATE = 10;

	Context ctx;
	Activity act;
	Camera camera;
	/**
	 * Index of the camera to open on API 9 and up; the switch button advances it modulo the camera
	 * count.
	 */
	int _playId = 0;
	CameraHandler _cameraHandler = new CameraHandler(this, FRAME_RATE);
	TextView buttonShoot;
	TextView buttonLock;
	TextView buttonPause;
	TextView buttonFlash;
	String fileName;
	/**
	 * Preview size requested from the camera; startPreview resets it to 320x240 and also uses it
	 * for the callback buffer size and the surface aspect ratio.
	 */
	int _width = 320;
	int _height = 240;
	private int _cameraNumber;
	/**
	 * Set by startPreview; stays null until the first preview, which is why setOrientationLock and
	 * onSensorChanged check it before use.
	 */
	private OrientationInfo _currentCamOrientation;
	private boolean _flashLight;
	private String _currentEffect;
	private boolean _isGravityLockSupported;
	private boolean _hasFlash;
	private AdsConfigurator _adsConfig;
	/**
	 * Recording start time; pauseTimer moves it forward on resume so the elapsed display leaves
	 * out the paused span.
	 */
	private long _startTimerTime;
	private long _pausedTime;
	private CameraZoomer _zoomer;
	protected long _surfaceDownEventStart;
	/**
	 * Frame rate captured when recording stops and passed to the editor once writing finishes.
	 */
	protected int _measuredFps;

	Sensor _magnetic;
	Sensor _gravity;
	Sensor _accelerometer;
	SensorManager _sensorManager;

	/**
	 * Latest readings of each sensor, copied out of the event because the event's values array is
	 * not kept.
	 */
	private float mags[] = new float[3];
	private float grav[] = new float[3];
	private float accels[] = new float[3];
	private RecoveryManager _recoveryManager;
	private RecoveryDialogManager _recoveryDialog = new RecoveryDialogManager();


	/**
	 * Each flag becomes true after its sensor's first event; orientation is only computed once
	 * magnetic data and one of the two gravity sources are both present.
	 */
	private boolean _isMagsSet = false;
	private boolean _isGravSet = false;
	private boolean _isAccelsSet = false;
	/**
	 * Scratch arrays reused on every sensor event so that no matrices are allocated per event.
	 */
	private float[] _R = new float[16];
	private float[] outR = new float[16];
	private float[] I = new float[16];
	private float values[] = new float[3];
	boolean _orientationLock = false;
	private static final int matrix_size = 16;
	/**
	 * Pinch zoom factor, clamped to the range 1 to 2 and reset to 1 on each camera restart.
	 */
	private float _scaleFactor = 1f;
	private ArrayList<Camera.Size> _supportedSizes = new ArrayList<Camera.Size>();
	/**
	 * One Toast reused by showToast, so a new message replaces the one being shown instead of
	 * queuing behind it.
	 */
	Toast _infoToast;


	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		act = this;

		// Output goes under external storage (see getOutDir), so without a mounted card the user
		// is told and finish() is called.
		if (!hasSdCard()) {
			Toast.makeText(this, "Sorry, no sdcard detected.",
					Toast.LENGTH_LONG).show();
			this.finish();
		}

		_scaleFactor = 1f;
		// Window features must be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_gif_camera);

		PackageManager pm = getPackageManager();
		_hasFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

		_adsConfig = new AdsConfigurator(this);
		_adsConfig.load();

		loadPrefs();

		_sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		_magnetic = _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// TYPE_GRAVITY exists from API 9; the accelerometer is only looked up when there is no
		// gravity sensor, so at most one of the two is registered in onResume.
		if (GifCamera.getAPILevel() > 8)
			_gravity = _sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		if (_gravity == null) {
			_accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		
		if(_magnetic == null) {
			showToast("Magnetic sensor cannot be detected. Gravity lock cannot be enabled.", Toast.LENGTH_LONG);
		}
		
		if(_gravity == null && _accelerometer == null) {
			showToast("Accelerometer sensor cannot be detected. Gravity lock cannot be enabled.", Toast.LENGTH_LONG);
		} 

		// Lock support needs the same sensor pair that onSensorChanged needs before it can compute
		// a roll angle.
		_isGravityLockSupported = ((_gravity != null || _accelerometer != null) && _magnetic != null);


		// Both icon fonts are loaded from assets; each button below shows a single glyph from one
		// of them as its text.
		Typeface font_contextual = Typeface.createFromAsset( getAssets(), "Android-Dev-Icons-1.ttf" );
		Typeface font_notification = Typeface.createFromAsset( getAssets(), "Android-Dev-Icons-2.ttf" );
		
        final TextView gallery = (TextView)findViewById(R.id.gallery);
        gallery.setTypeface(font_contextual);
        gallery.setText("h");
        
        final TextView switchCam = (TextView)findViewById(R.id.switchCam);
        switchCam.setTypeface(font_notification);
        switchCam.setText("I");
        
        gallery.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(GifCamera.this, GalleryActivity.class);
				startActivity(intent);
			}
		});
        
        // getNumberOfCameras needs API 9; older devices are treated as having one camera.
        if (GifCamera.getAPILevel() >= 9) {
			this._cameraNumber = Camera.getNumberOfCameras();
		} else
			this._cameraNumber = 1;
        
        switchCam.setEnabled(this._cameraNumber > 1);
        switchCam.setSelected(this._cameraNumber > 1);
        switchCam.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With two cameras _playId goes 0, 1, 0 and so on; restartCamera releases the
				// current camera and opens the new index.
				if (GifCamera.getAPILevel() >= 9 && GifCamera.this._cameraNumber > 1) {
					_playId++;
					_playId %= GifCamera.this._cameraNumber;
					restartCamera();
				}
			}
		});
        
        buttonShoot = (TextView) findViewById(R.id.buttonClick);
        buttonShoot.setTypeface(font_notification);
        buttonShoot.setText("^");
        
        buttonLock = (TextView) findViewById(R.id.buttonLock);
        buttonLock.setTypeface(font_notification);
        buttonLock.setText("r");
        
        buttonFlash = (TextView) findViewById(R.id.buttonFlash);
        buttonFlash.setTypeface(font_notification);
        buttonFlash.setText("B");
        buttonFlash.setEnabled(_hasFlash);
        
        buttonPause = (TextView)findViewById(R.id.buttonPause);
        buttonPause.setTypeface(font_contextual);
        buttonPause.setText("b");
        // View.setAlpha exists only from API 11.
        if(GifCamera.getAPILevel() >= 11)
        	 buttonPause.setAlpha(0.6f);
        
        final View progressLayout = getProgressBarLayout();
        getProgressBar().setFontSymbol("Y");
        // The empty listener makes the overlay clickable, so taps on it are consumed rather than
        // reaching the controls underneath.
        progressLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});

		buttonLock.setEnabled(_isGravityLockSupported);
		this._zoomer = new CameraZoomer();
		// Pinch zoom reuses the progress overlay as a zoom indicator: it is made visible and
		// transparent while scaling and hidden again when scaling ends.
		_scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				getProgressBar().setFontSymbol("Y");
				getProgressBarLayout().setVisibility(View.INVISIBLE);
				getProgressBarLayout().setBackgroundColor(PROGRESS_BACKGROUND_COLOR);
			}
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				getProgressBar().setFontSymbol("@");
				getProgressBarLayout().setVisibility(View.VISIBLE);
				getProgressBarLayout().setBackgroundColor(Color.TRANSPARENT);
				return true;
			}
			
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// getScaleFactor is relative to the previous event, so multiplying accumulates it;
				// for example 1.0 times 1.3 gives 1.3, then times 1.7 gives 2.21, which is clamped
				// to 2.
				_scaleFactor *= detector.getScaleFactor();
				if(_scaleFactor > 2f)
					_scaleFactor = 2f;
				if(_scaleFactor < 1f)
					_scaleFactor = 1f;
				getProgressBar().setMax(100);
				// Maps the factor range 1 to 2 onto 0 to 100 with rounding; a factor of 1.5 shows
				// as 50.
				getProgressBar().setProgress((int) ((_scaleFactor - 1f) * 100f + .5 ));
				GifCamera.this._zoomer.setCameraZoom(_scaleFactor, camera, false);
				return true;
			}
		});
		_gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent arg0) {
				// Taps only act while recording. pause() toggles the state, and the new state
				// decides whether the pause icon fades in or fades out.
				if(camera != null && _cameraHandler.isRecording()) {
					_cameraHandler.pause();			
					AlphaAnimation anim; 
					if(_cameraHandler.isPaused())
						anim = new AlphaAnimation(0f, 0.6f);
					else
						anim = new AlphaAnimation(0.6f, 0f);
					
					// pauseTimer reads the state pause() just set, so it has to run after that
					// call.
					pauseTimer();
					anim.setDuration(500);
					anim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							buttonPause.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							buttonPause.setVisibility(GifCamera.this._cameraHandler.isPaused() ? View.VISIBLE : View.INVISIBLE);
						}
					});
					buttonPause.startAnimation(anim);
				}		
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent arg0) {
			}
			
			@Override
			public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent arg0) {
			}
			
			@Override
			public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent arg0) {
				return false;
			}
		});
		// Touches are ignored until a camera is open. Each down and up triggers autofocus before
		// both detectors see the event, and returning true keeps the rest of the gesture coming to
		// this view.
		getSurfaceView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (camera == null)
					return false;

				if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == event.getAction()) {
					autoFocus();
				}

				_gestureDetector.onTouchEvent(event);
				_scaleDetector.onTouchEvent(event);			
				return true;
			}

		});
		_cameraHandler.setListener(new CameraHandler.Listener() {

			// The camera was released when recording stopped, so it is reopened here and the
			// controls disabled at record start are enabled again before the editor opens.
			@Override
			public void onWriteFinished(BitmapFlashBuffer buffer) {
				restartCamera();
				buttonShoot.setEnabled(true);
				buttonLock.setEnabled(_isGravityLockSupported);
				buttonFlash.setEnabled(_hasFlash);
				gallery.setEnabled(true);
				switchCam.setEnabled(GifCamera.this._cameraNumber > 1);
				startGifEditor(GifCamera.this, buffer.getDirectoryPath(), GifCamera.this._measuredFps);	
				// The saving overlay stays up for one more second after the editor is launched.
				progressLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						progressLayout.setVisibility(View.GONE);		
					}
				}, 1000);
			}
		});
		
		buttonShoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stop branch: the timer is hidden, the overlay is shown and the measured rate is
				// read. The camera is released and the shoot button stays disabled until
				// onWriteFinished.
				if (_cameraHandler.isRecording()) {
					stopTimer();
					progressLayout.setVisibility(View.VISIBLE);

					_cameraHandler.stopRecording();

					_measuredFps = _cameraHandler.getMeasuredFPS();
					
					if(_measuredFps == 0)
						_measuredFps = FRAME_RATE;
					
					buttonShoot.setEnabled(false);
					buttonShoot.setSelected(false);
					stopCamera();
					buttonPause.setVisibility(View.INVISIBLE);
				} else {
					// Start branch: controls that would reopen the camera or change its settings
					// are disabled for the whole recording.
					startTimer();
					_cameraHandler.startRecording();

					buttonLock.setEnabled(false);
					buttonFlash.setEnabled(false);
					gallery.setEnabled(false);
					switchCam.setEnabled(false);
					buttonShoot.setSelected(true);
					buttonPause.setVisibility(View.INVISIBLE);
				}
			}
		});

		buttonShoot.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				autoFocus();
				return true;
			}
		});
		buttonLock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setOrientationLock(!_orientationLock);
				buttonLock.setSelected(_orientationLock);
				showToast("Gravity lock is " + (_orientationLock ? "on." : "off."), Toast.LENGTH_SHORT);
			}
		});

		buttonFlash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_flashLight = !_flashLight;
				buttonFlash.setSelected(_flashLight);
				showToast("Camera flash is " + (_flashLight ? "on." : "off."), Toast.LENGTH_SHORT);
				// The torch mode is only applied in startPreview, so the camera is restarted to
				// pick up the toggle.
				restartCamera();
			}
		});

		// Forces the lock off on devices without the needed sensors; otherwise it restores the
		// value loaded by loadPrefs.
		this.setOrientationLock(!_isGravityLockSupported ? false	: _orientationLock);
		// The recovery scan and the cleanup of part files run off the UI thread, and errors are
		// only printed. A dialog is posted back to the UI thread when documents remain to recover.
		new Thread(new Runnable() {

			@Override
			public void run() {
				_recoveryManager = new RecoveryManager();
				try {
					_recoveryManager.scanForDocumentsToRecover(getOutDir());
					_recoveryManager.clearPartFiles(getOutDir());
				} catch (Throwable th) {
					th.printStackTrace();
				}

				if (_recoveryManager.hasDocumentsToRecover()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							_recoveryDialog.createRecoveryDialog(GifCamera.this, _recoveryManager);
						}
					});
				}
			}
		}).start();

	}

	private View getProgressBarLayout() {
		return findViewById(R.id.progressBarLayout);
	}

	private void loadPrefs() {
		// Reads the key that onStop writes, so the gravity lock setting survives across launches.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		_orientationLock = settings.getBoolean("orientation_lock", false);

	}

	@Override
	protected void onStop() {

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("orientation_lock", _orientationLock);
		// commit() writes synchronously before the activity stops.
		edit.commit();

		super.onStop();
	}

	/**
	 * Reads SDK_INT through reflection and falls back to 3 if the field cannot be read.
	 */
	public static int getAPILevel() {
		try {
			Field f = Build.VERSION.class.getField("SDK_INT");
			if (f != null)
				return f.getInt(null);
		} catch (Throwable e) {
		}
		return 3;
	}

	private GestureDetector _gestureDetector;
	private ScaleGestureDetector _scaleDetector;
	/**
	 * A single shared instance, so onPause can remove any pending restart retry that
	 * postCameraRestart queued.
	 */
	Runnable _restartCameraRunnable = new Runnable() {

		@Override
		public void run() {
			restartCamera();
		}
	};

	/**
	 * Fits the preview aspect to the screen width, or to the height when width-fit would be too
	 * tall. For a 320x240 preview at 90 degrees the size swaps to 240x320 (ratio 0.75); on a
	 * 1080x1920 display the height needed is 1080/0.75 = 1440, which fits, giving 1080x1440. If
	 * neither branch matches, the raw preview size is kept.
	 */
	private void fixSurfaceSize(int cameraOrientation) {
		final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		DisplayMetrics display = getResources().getDisplayMetrics();
		int height = _height;
		int width = _width;
		if (cameraOrientation == 90 || cameraOrientation == 270) {
			int tmp = height;
			height = width;
			width = tmp;
		}
		float wToH = width / (float) height;
		int reqHeight = display.heightPixels;
		int reqWidth = display.widthPixels;

		int calcReqWidth = (int) (reqHeight * wToH);
		int calcReqHeight = (int) (reqWidth / wToH);

		if (calcReqHeight <= reqHeight) {
			width = reqWidth;
			height = calcReqHeight;
		} else if (calcReqWidth <= reqWidth) {
			width = calcReqWidth;
			height = reqHeight;
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		// The surface sits directly below the banner container returned by getBannerView.
		lp.addRule(RelativeLayout.BELOW, R.id.banner);
		surfaceView.setLayoutParams(lp);

	}

	private boolean hasSdCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Root folder for recordings; the recovery scan at startup reads the same path.
	 */
	public static String getOutDir() {
		return Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + RELEASE_NAME + "/";
	}

	private SurfaceView getSurfaceView() {
		return (SurfaceView) findViewById(R.id.surfaceView);
	}

	public TextView getTimerView() {
		return (TextView) findViewById(R.id.timerText);
	}

	/**
	 * Called after pause() toggles. Pausing records the time; resuming shifts the start forward.
	 * For example, start 0, pause at 5000 and resume at 8000 gives a start of 3000, so the display
	 * resumes at 5 seconds.
	 */
	private void pauseTimer() {
		if(_cameraHandler.isPaused())
			_pausedTime = System.currentTimeMillis();
		else
			_startTimerTime = System.currentTimeMillis() - (_pausedTime - _startTimerTime);
	}

	/**
	 * Ticks every second while the timer view is visible and stops rescheduling once stopTimer
	 * hides it. While paused it keeps polling but leaves the text unchanged.
	 */
	private void startTimer() {
		getTimerView().setText("00:00");
		getTimerView().setVisibility(View.VISIBLE);
		_startTimerTime = System.currentTimeMillis();
		getTimerView().postDelayed(new Runnable() {

			@Override
			public void run() {

				boolean visible = getTimerView().getVisibility() == View.VISIBLE;
				if (visible) {
					if (!_cameraHandler.isPaused()) {
						int time = (int) (System.currentTimeMillis() - _startTimerTime);
						// Formats the elapsed milliseconds as a UTC date, so 0 shows 00:00 and
						// 65000 shows 01:05; mm wraps after 59 minutes.
						SimpleDateFormat outFmt = new SimpleDateFormat("mm:ss");
						outFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date date = new Date(time);
					
						String dateString = outFmt.format(date);
						getTimerView().setText(dateString);
					}
					getTimerView().postDelayed(this, 1000);
				}
			}
		}, 1000);
	}

	private void stopTimer() {
		getTimerView().setVisibility(View.INVISIBLE);
	}

	public VerticalProgressBar getProgressBar() {
		return (VerticalProgressBar) findViewById(R.id.progressBar);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Sensors are registered at game rate and the camera is reopened on every resume, matching
		// what onPause unregisters and releases.
		_sensorManager.registerListener(this, _magnetic,
				SensorManager.SENSOR_DELAY_GAME);
		if (_gravity != null) {
			_sensorManager.registerListener(this, _gravity,
					SensorManager.SENSOR_DELAY_GAME);
		}
		if(_accelerometer != null) {
			_sensorManager.registerListener(this, _accelerometer,
					SensorManager.SENSOR_DELAY_GAME);
		}
		restartCamera();
		_adsConfig.load();
		buttonLock.setSelected(_orientationLock);
		buttonFlash.setSelected(_flashLight);

	}

	public static class OrientationInfo {
		int _orientation;
		boolean _mirror = false;
	}

	/**
	 * Returns the clockwise rotation for the preview, plus a mirror flag for front cameras. For
	 * example, a back camera at 90 with display rotation 270 gives (90 - 270 + 360) % 360 = 180,
	 * and a front camera at 270 with rotation 90 gives (360 - 0) % 360 = 0.
	 */
	public static OrientationInfo getCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result = 0;
		OrientationInfo orientationInfo = new OrientationInfo();
		// front camera
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
			orientationInfo._orientation = result;
			orientationInfo._mirror = true;
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
			orientationInfo._mirror = false;
			orientationInfo._orientation = result;
		}
		return orientationInfo;
		
	}

	@Override
	protected void onPause() {
		// Removes any queued restart retry first so the camera is not reopened after being
		// released here.
		getSurfaceView().removeCallbacks(_restartCameraRunnable);
		stopCamera();
		_sensorManager.unregisterListener(this);
		super.onPause();
	}

	/**
	 * Stops the preview and the handler's recording before detaching the callback and releasing;
	 * nulling the field makes later calls do nothing.
	 */
	private void stopCamera() {
		if (camera != null) {
			camera.stopPreview();
			_cameraHandler.stopRecording();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	/**
	 * Zoom goes back to 1 because the reopened camera starts unzoomed. If the open fails, the
	 * camera stays null and only a toast is shown.
	 */
	private void restartCamera() {
		stopCamera();
		_scaleFactor = 1f;
		try {
			if (GifCamera.getAPILevel() >= 9)
				camera = Camera.open(_playId);
			else
				camera = Camera.open();
		} catch (Throwable th) {
			th.printStackTrace();
			camera = null;
		}
		if (camera != null) {
			SurfaceHolder holder = getSurfaceView().getHolder();
			// Push buffers are set only for API 10 and below.
			if (GifCamera.getAPILevel() <= 10) {
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			holder.addCallback(this);	
			startPreview(holder, _flashLight);
			buttonShoot.setEnabled(true);
			buttonShoot.setSelected(false);
			// Autofocus is triggered 600 ms after the preview starts.
			getSurfaceView().postDelayed(new Runnable() {

				@Override
				public void run() {
					autoFocus();
				}
			}, 600);

		} else {
			showToast("Sorry. Cannot open the camera.", Toast.LENGTH_LONG);
		}
	}

	private void autoFocus() {
		if (camera != null) {
			try {
				// Autofocus is requested with no completion callback; any throwable is printed and
				// otherwise ignored.
				camera.autoFocus(null);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Reapplies the full configuration, with the current flash state, whenever the surface
		// changes.
		startPreview(holder, _flashLight);
	}

	private void calcPrefferedVideoSize(Camera.Parameters parameters) {
		_width = 320;
		_height = 240;
	}

	@SuppressLint("InlinedApi")
	private void startPreview(SurfaceHolder holder, boolean flashLight) {
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				postCameraRestart();
			}

			Camera.Parameters parameters = camera.getParameters();
			calcPrefferedVideoSize(parameters);
			if (parameters == null)
				postCameraRestart();
			else {
				// Continuous video focus is used only where the camera lists it as supported.
				if (GifCamera.getAPILevel() >= 9
						&& parameters.getSupportedFocusModes().contains(
								Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					parameters
							.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}

				if (_currentEffect != null)
					parameters.setColorEffect(_currentEffect);

				parameters.setPreviewSize(_width, _height);

				if (hasFlashlight())
					parameters.setFlashMode(flashLight ? Camera.Parameters.FLASH_MODE_TORCH
							: Camera.Parameters.FLASH_MODE_OFF);
				_cameraHandler.setSize(_width, _height);

				if (Build.VERSION.SDK_INT >= 9) {
					_currentCamOrientation = GifCamera.getCameraDisplayOrientation(
							this, _playId, camera);
				} else {
					_currentCamOrientation = new OrientationInfo();
					_currentCamOrientation._mirror = false;
					_currentCamOrientation._orientation = 90;
				}

				// From API 8 the rotation goes through setDisplayOrientation; older levels pass
				// orientation and rotation as raw parameter strings.
				if (GifCamera.getAPILevel() >= 8) {
					setDisplayOrientation(camera,
							_currentCamOrientation._orientation);
				} else {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						parameters.set("orientation", "portrait");
						parameters.set("rotation",
								_currentCamOrientation._orientation);
					}
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						parameters.set("orientation", "landscape");
						parameters.set("rotation",
								_currentCamOrientation._orientation);
					}
				}

				try {
					parameters.setPreviewFormat(ImageFormat.NV21);
					int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
					// NV21 uses 12 bits per pixel, which is 1.5 bytes, so 320x240 needs 320 * 240
					// * 1.5 = 115200 bytes per frame.
					float bytesPerPixel = bitsPerPixel / 8f;
					int frame_size = (int) (_width * _height * bytesPerPixel + 0.5f);

					camera.setParameters(parameters);
					// With buffered callbacks, frames are only delivered into queued buffers; a
					// single buffer is queued here.
					camera.setPreviewCallbackWithBuffer(_cameraHandler);

					byte[] frame = new byte[frame_size];
					camera.addCallbackBuffer(frame);
					fixSurfaceSize(_currentCamOrientation._orientation);
					// Roll starts at 0 until onSensorChanged supplies a value while the lock is
					// on.
					_cameraHandler.setOrientation(_currentCamOrientation._orientation, 0);
					_cameraHandler.setMirror(_currentCamOrientation._mirror);
					camera.startPreview();

				} catch (Throwable th) {
					th.printStackTrace();
					postCameraRestart();
				}
			}
		}
	}

	private void postCameraRestart() {
		getSurfaceView().postDelayed(_restartCameraRunnable, 1000);

	}

	/**
	 * Calls setDisplayOrientation through reflection; any exception leaves the orientation
	 * unchanged.
	 */
	protected void setDisplayOrientation(Camera camera, int angle) {
		try {
			Method setDisplayOrientation = camera.getClass().getMethod(
					"setDisplayOrientation", int.class);
			if (setDisplayOrientation != null)
				setDisplayOrientation.invoke(camera, angle);
		} catch (Exception e1) {
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Unlocking resets the handler to the plain display orientation with zero roll, so the last
	 * sensor roll stops applying. The button's selected state follows the value.
	 */
	public void setOrientationLock(boolean b) {
		_orientationLock = b;
		_cameraHandler.setOrientationLock(b);
		
		if(!b && _currentCamOrientation != null)
			_cameraHandler.setOrientation(_currentCamOrientation._orientation, 0);
		buttonLock.setSelected(b);

	}

	public boolean hasFlashlight() {
		return this
				.getApplicationContext()
				.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	private void copySensorEvent(float[] dest, float[] src) {
		dest[0] = src[0];
		dest[1] = src[1];
		dest[2] = src[2];
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Each sensor type fills its own buffer and flag; other event types only fall through to
		// the computation below.
		switch (event.sensor.getType()) {
		case Sensor.TYPE_MAGNETIC_FIELD:
			copySensorEvent(mags, event.values);
			_isMagsSet = true;
			break;
		case Sensor.TYPE_GRAVITY:
			copySensorEvent(grav, event.values);
			_isGravSet = true;
			break;
		case Sensor.TYPE_ACCELEROMETER:
			copySensorEvent(this.accels, event.values);
			_isAccelsSet = true;
			break;
		}

		// The roll angle drives the recording orientation while gravity lock is on
		if (_isMagsSet && (_isGravSet || _isAccelsSet)) {
			// Gravity data is preferred over raw accelerometer data when both have been seen.
			if (_isGravSet)
				SensorManager.getRotationMatrix(this._R, I, grav, mags);
			else
				SensorManager.getRotationMatrix(this._R, I, this.accels, mags);
			// Remaps the axes so Z becomes Y before getOrientation; values[2] is the roll in
			// radians, so 1.5708 becomes about 90 degrees.
			SensorManager.remapCoordinateSystem(this._R, SensorManager.AXIS_X,
					SensorManager.AXIS_Z, outR);
			SensorManager.getOrientation(outR, values);

			float roll_angle = (float) Math.toDegrees(values[2]);
			if (_orientationLock && _cameraHandler != null
					&& _currentCamOrientation != null) {
				_cameraHandler.setOrientation(_currentCamOrientation._orientation,  (int)roll_angle);
			}

		}

	}

	@Override
	public RelativeLayout getBannerView() {
		return (RelativeLayout) findViewById(R.id.banner);
	}


	public void showToast(String string, int length) {
		// Only makeText sets the duration, so a reused toast keeps the length from its first
		// creation.
		if (_infoToast == null)
			_infoToast = Toast.makeText(this, string, length);
		else
			_infoToast.setText(string);
		_infoToast.show();
	}

	/**
	 * The editor receives the frame directory as path and the rate as framerate; onWriteFinished
	 * passes the measured rate.
	 */
	public static void startGifEditor(Context context, String directoryPath, int framerate) {
		Intent intent = new Intent(context, GifEditor.class);
		intent.putExtra("path", directoryPath);
		intent.putExtra("framerate", framerate);
		context.startActivity(intent);

	}

	@Override
	public Activity getContext() {
		return this;
	}
	


}

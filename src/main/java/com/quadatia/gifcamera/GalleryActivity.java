/*
 * Shows the saved GIFs from the output directory as pages of a JazzyViewPager, newest first, and
 * plays the selected one while offering share, edit and delete buttons. Page changes, deletion and
 * resume all go through postStartPlayer. After a short delay, postStartPlayer posts a LoadGifRun
 * onto the current LooperThread; that background job decodes and plays through the one shared
 * GifPlayer, then hides the page's progress bar on the UI thread. onPause stops playback and quits
 * the looper, so each onResume creates a new loader thread.
 */
package com.quadatia.gifcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadatia.gifcamera.widgets.JazzyViewPager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;

public class GalleryActivity extends Activity implements AdsConfigurator.BannerActivity {
    /**
     * Delay before a selected page starts loading. postStartPlayer cancels any pending start
     * first, so several swipes within 800 ms lead to a single load for the page that ends up
     * selected.
     */
    static final int START_LOADING_DELAY = 800; //ms
    
	private TextView buttonEdit;
	TextView buttonShare;
	TextView buttonTrash;

	private JazzyViewPager	_jazzy;
	String[] 			    _filenames;
	GifAdapter			   _imgAdapter;
	GifPlayer  				_gifPlayer;
	AlertDialog.Builder 	_builder;
	AdsConfigurator 		_adsConfig;
	LooperThread			_loaderThread;
    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast			_infoToast;
	
	
	
	/**
	 * Posted with a delay on the pager by postStartPlayer; removing this exact instance is what
	 * cancels a pending start.
	 */
	Runnable _startPlayer = new Runnable() {
        @Override
        public void run() {
            startGifPlayer();
        }
    };
    
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.gallery_activity);
	    _gifPlayer = new GifPlayer(false);
	    
	    _adsConfig = new AdsConfigurator(this);
		_adsConfig.load();
	    
	    Typeface font_contextual = Typeface.createFromAsset( getAssets(), "Android-Dev-Icons-1.ttf" );
	    buttonShare = (TextView) findViewById(R.id.share);
	    buttonShare.setTypeface(font_contextual);
	    buttonShare.setText("D"); 
	    buttonEdit = (TextView) findViewById(R.id.edit);
	    buttonEdit.setTypeface(font_contextual);
	    buttonEdit.setText("Y"); 
	    buttonTrash = (TextView) findViewById(R.id.trash);
	    buttonTrash.setTypeface(font_contextual);
	    buttonTrash.setText("T"); 
	    
	    setupJazziness(JazzyViewPager.TransitionEffect.CubeOut);
	    
		updateOutDirContent();

		_builder = new AlertDialog.Builder(this);
		
		// Each button acts on the current page's full path and does nothing when
		// getSelectedFilename returns null, for example when the directory holds no GIFs.
		buttonShare.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		String outFile = getSelectedFilename();
                	if (outFile != null) {
                		sharePicture(getSelectedFilename());		
                	}
                }
            }
        );
		
		buttonTrash.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                	  String outFile = getSelectedFilename();
                	  if (outFile != null) {
                		  deleteCurrentFile(new File(outFile));
                	  }
                  }
        });
		
		buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String outFile = getSelectedFilename();
                if (outFile != null) {
                    openEditor(outFile);
                }
            }
		});
	}

	/**
	 * Wires both the adapter's first-page callback and the page listener to postStartPlayer, so
	 * playback starts when the first page view appears and again after each page change.
	 */
	private void setupJazziness(JazzyViewPager.TransitionEffect effect) {
	    _jazzy = (JazzyViewPager) findViewById(R.id.gifList);
		_jazzy.setTransitionEffect(effect);
		_imgAdapter = new GifAdapter(this, _jazzy, 
	                                    new Runnable() {
                                            @Override
                                            public void run() {
                                                if (_imgAdapter.getCount() > 0) {
                                                    View view = _jazzy.findViewFromObject(0);
                                                    if (view != null) {
                                                        postStartPlayer();
                                                    }
                                                }
                                            }
						                });
		_jazzy.setAdapter(_imgAdapter);
		_jazzy.setPageMargin(30);
		_jazzy.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int index) {
                stopGifPlayer();
                View view = _jazzy.findViewFromObject(index);
                if (view != null) {
                    postStartPlayer();
                }
            }
            public void onPageScrolled(int arg0, float arg1, int arg2){}
            public void onPageScrollStateChanged(int arg0){}
        });
	}
	
	/**
	 * Hands the path to GifEditor in the "gif" extra and finishes, so the gallery is not left
	 * behind the editor in the back stack.
	 */
	protected void openEditor(String file) {
	    Intent intent = new Intent(this, GifEditor.class);
	    intent.putExtra("gif", file);
	    startActivity(intent);
	    finish();
    }

    /**
     * Lists only names ending in ".gif", so files that GifSaver is still writing under a
     * ".gif.part" name are not shown.
     */
    public void updateOutDirContent() {
		File outDir = new File(GifCamera.getOutDir());
		_filenames = outDir.list(new FilenameFilter(){
								      @Override
								      public boolean accept(File dir, String filename) {
								         return (filename.endsWith(".gif"));
								      }
								 }
		                        );
		
		// When the listing fails (null), the previous list and the adapter's pages stay as they
		// were.
		if (_filenames != null) {
    		// Reverse lexical order; for the equal-length millisecond-timestamp names that
    		// GifSaver writes, this puts the newest file first.
    		Arrays.sort(_filenames,Collections.reverseOrder());
    		if (_imgAdapter != null) {
    			_imgAdapter.setFileList(_filenames);
    		}
		}		
	}

	/**
	 * Returns the pager's current index, or -1 when there is no list or the index lies outside it,
	 * for example current item 3 with only 2 files.
	 */
	public int getSelectedId() {
        if (_filenames == null) {
            return -1;
        } else {
            JazzyViewPager pagerView = (JazzyViewPager) findViewById(R.id.gifList);
            int id = pagerView.getCurrentItem();
            if (id >= _filenames.length) {
                return -1;
            } else if (id < 0) {
                return -1;
            } else {
                return id;
            }            
        }
    }
	
	/**
	 * Both lookups expect the page view for id to be instantiated; startGifPlayer calls them only
	 * for the selected index.
	 */
	public CustomCameraPreview getPreview(int id) {
	    View view = _jazzy.findViewFromObject(id);
	    return (CustomCameraPreview) view.findViewById(R.id.customCameraView);      
	}
	
	public View getProgressBar(int id) {
	    View view = _jazzy.findViewFromObject(id);
        return view.findViewById(R.id.loadingProgressbar);
    }

	/**
	 * Builds the path by joining GifCamera.getOutDir() and the stored name directly; returns null
	 * in the same cases where getSelectedId returns -1.
	 */
	public String getSelectedFilename() {
		String filePath = null;
		if (_filenames != null) {
			JazzyViewPager pagerView = (JazzyViewPager) findViewById(R.id.gifList);
			int id = pagerView.getCurrentItem();
			if (id < _filenames.length && id >= 0) {
				filePath = GifCamera.getOutDir() + _filenames[id];
			}
		}
		return filePath;
	}
	
	private void stopGifPlayer() {
        _gifPlayer.stop();
    }

    /**
     * Runs on the UI thread after the delay and does nothing while paused, when _loaderThread is
     * null. It drops pending loads and cancels the decoder, so a slow earlier load does not finish
     * after a newer selection. The progress bar is shown here and hidden by LoadGifRun.
     */
    private void startGifPlayer() {
        int id = getSelectedId();
        if (id != -1 && _loaderThread != null) {
            _loaderThread.mHandler.removeCallbacksAndMessages(null);
            _gifPlayer.cancelLoad();
            View progressBar = getProgressBar(id);
            progressBar.setVisibility(View.VISIBLE);
            _loaderThread.mHandler.post(new LoadGifRun(progressBar,id,getPreview(id),getSelectedFilename()));
        }
    }

    @Override
	protected void onResume() {
	    _loaderThread = new LooperThread();
        _loaderThread.start();
        postStartPlayer();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
	    // Playback stops before the looper quits; the loader reference is cleared only when its
	    // handler and looper could be reached.
	    stopGifPlayer();
	    if (_loaderThread != null && _loaderThread.mHandler != null &&  _loaderThread.mHandler.getLooper() != null) {
	        _loaderThread.mHandler.getLooper().quit();
            _loaderThread = null;
	    }
		super.onPause();
	}

	
	private void sharePicture(String file) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Hey, checkout this gif");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Sent from my Gif Camera.");
	
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
		sendIntent.setType("image/gif");
		startActivity(sendIntent);
	}
	
	/**
	 * Asks for confirmation first. Only a successful delete refreshes the list and restarts
	 * playback for whichever page is now current; "No" or a failed delete changes nothing.
	 */
	private void deleteCurrentFile(final File file) {
		
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	if (file.delete()) {
            		updateOutDirContent();
            	    stopGifPlayer();
            		postStartPlayer();
            	}		
            }
        };
		
		_builder.setMessage("Are you sure you want to delete this gif?")
        .setPositiveButton("Yes", onClick)
        .setNegativeButton("No", null)
        .show();
	}

	/**
	 * mHandler is assigned on the new thread itself after Looper.prepare, so it stays null until
	 * that thread has run.
	 */
	static class LooperThread extends Thread  {
        public Handler mHandler;
        public void run() {
            Looper.prepare();
            mHandler = new Handler();
            Looper.loop();
        }
    }

	/**
	 * Runs on the loader thread. play blocks while the GIF is decoded, and any Throwable is
	 * printed so that the progress bar is still hidden afterwards on the UI thread.
	 */
	class LoadGifRun implements Runnable {
        private View             _currentProgressBar;
        private int              _id;
        private CustomCameraPreview _preview;
        private String           _filePath;
        
        public LoadGifRun(View progress,int id,CustomCameraPreview preview,String filePath) {
            _currentProgressBar = progress;
            _id = id;
            _preview = preview;
            _filePath = filePath;
        }
        
        @Override
        public void run() {
            try {
                _gifPlayer.play(_filePath, _preview, _id);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (_currentProgressBar != null) {
                _currentProgressBar.post(new Runnable() {
                    @Override
                    public void run() {
                      _currentProgressBar.setVisibility(View.INVISIBLE);
                    }});
            }
        }
    }

    @Override
    public RelativeLayout getBannerView() {
        return (RelativeLayout) this.findViewById(R.id.banner);              
    }

    @Override
    public Activity getContext() {
        return this;
    }
    
    public void showToast(String text, int duration) {
        if (_infoToast == null) {
            _infoToast = Toast.makeText(this, text, duration);
        } else {
            _infoToast.setText(text);
        }
        _infoToast.show();
    }

    private void postStartPlayer() {
        _jazzy.removeCallbacks(_startPlayer);
        _jazzy.postDelayed(_startPlayer, START_LOADING_DELAY);
    }
}

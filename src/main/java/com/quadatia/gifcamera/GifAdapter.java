/*
 * Pager adapter that inflates one page per GIF name, shows each file's first frame as a still
 * thumbnail, and registers each page with the JazzyViewPager so it can be found by position. The
 * one-shot callback passed in runs after the first page is added, and setFileList replaces the
 * names and rebuilds every page.
 */
package com.quadatia.gifcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadatia.gifcamera.widgets.JazzyViewPager;
import com.quadatia.gifcamera.widgets.OutlineContainer;

import java.io.FileInputStream;
import java.io.IOException;

public class GifAdapter extends PagerAdapter {

	private String[]							_fileList;
	private LayoutInflater						_inflater;
	private JazzyViewPager						_jazzy;
	private Runnable 							_onFirstItemLoaded;
	/**
	 * One decoder is shared by every page; thumbnails are decoded synchronously on the thread that
	 * instantiates the page.
	 */
	private GifDecoder						 	_decoder = new GifDecoder() ;
	
	public GifAdapter(Context context, JazzyViewPager jazzy, Runnable onFirstItemLoaded) {
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_jazzy = jazzy;
		_onFirstItemLoaded = onFirstItemLoaded;
		
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = _inflater.inflate(R.layout.gallery_item, container, false);
		view.setTag(Integer.valueOf(position));

		setupView(view,position);
		
		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_jazzy.setObjectForPosition(view, position);
		
		if (_onFirstItemLoaded != null) {
		    _onFirstItemLoaded.run();
		    _onFirstItemLoaded = null;
		}
		return view;
	}

	@Override
	public int getCount() {
		return _fileList == null ? 0 : _fileList.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// The object returned by instantiateItem is the inflated view, which is compared directly
		// or as the first child of an OutlineContainer.
		if (view instanceof OutlineContainer) {
		  return ((OutlineContainer) view).getChildAt(0) == obj;
		} else {
		  return view == obj;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(_jazzy.findViewFromObject(position));
	}

	public void setFileList(String[] fileList) {
		// A null list becomes an empty array, so getCount reports 0.
		if (fileList == null) {
			_fileList = new String[0];
		} else {
			_fileList = fileList;
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
	
	private void setupView(View view,int position) {
	    CustomCameraPreview imageView = (CustomCameraPreview) view.findViewById(R.id.customCameraView);
	    imageView.setFillParent(false);
	    Bitmap bmp = null;
	    FileInputStream is = null;
	    try {
	      imageView.setGridViewPosition(position);
	      //get first frame and display as thumbnail
          String path = GifCamera.getOutDir() + _fileList[position];
 	      is = new FileInputStream(path);
          // Frame 0 is read, then the decoder is cleaned so the next page starts fresh; any
          // failure leaves bmp null, and that null is passed to setThumb.
          _decoder.read(is,true);
          bmp = _decoder.getFrame(0); 
          _decoder.clean(true);
          is.close();   
       } catch (Throwable e) {
            e.printStackTrace();
            // A decode that threw skipped the close above.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
       }
       imageView.setThumb(bmp);
	}
}

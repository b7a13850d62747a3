/*
 * Holds the GIF export settings (speed, quality, repetition, size, reverse and bounce) and builds
 * a row of controls for each. Fields are the source of the values and are kept even while no view
 * exists. The setters update the widgets only when getView() is non-null. Quality is stored
 * inverted, so its bar and text show 100 minus the stored value. Reverse and bounce are kept
 * mutually exclusive, and the listener is told about both after either toggle changes.
 * saveInstance and restoreInstance carry the fields through a Bundle.
 */
package com.quadatia.gifcamera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class RightMenuFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
		private int _speed = 10;
		/**
		 * The default stored quality of 20 shows as 80 on the bar and in its text.
		 */
		private int _quality = 20;
		private int _repetition = 0;
		private int _size = 0;
		private boolean _reverse;
		private boolean _bounce;
		
		/**
		 * These IDs are given to the created widgets with setId so that later findViewById calls
		 * on the fragment's view can find them.
		 */
		static final int SPEED_ID = 0;
		static final int QUALITY_ID = 1;
		static final int REPETITION_ID = 2;
		
		static final int SPEED_TEXT_ID = 3;
		static final int QUALITY_TEXT_ID = 4;
		static final int REPETITION_TEXT_ID = 5;
		static final int SIZE_TEXT_ID = 6;
		
		static final int REVERSE_ID = 7;
		static final int BOUNCE_ID = 8;
		private Listener _listener;
		
		public interface Listener {
			public void reverseChanged();
			public void bounceChanged();
		}
		
		public void setListener(Listener listener) {
			_listener = listener;
		}
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
			
			// The inflated layout is returned whole; the rows are added to the right_menu_layout
			// group inside it.
			ViewGroup main = (ViewGroup) inflater.inflate(R.layout.options, null);
			
	        ViewGroup result = (ViewGroup) main.findViewById(R.id.right_menu_layout);
	        //speed
	        View item = inflater.inflate(R.layout.options_item, result, false);
	        TextView title = (TextView) item.findViewById(R.id.title);
	        title.setText("Speed");
	        SeekBar value = (SeekBar) item.findViewById(R.id.seekBar);
	        // The bar allows 0..40, but onProgressChanged raises 0 to 1, so the stored speed is at
	        // least 1 after any bar change.
	        value.setMax(40);
	        value.setProgress(_speed);
	        value.setId(SPEED_ID);
	        value.setOnSeekBarChangeListener(this); //set listener
	        
	        TextView valueText = (TextView) item.findViewById(R.id.value);
	        valueText.setText(Integer.toString(_speed));
	        valueText.setId(SPEED_TEXT_ID);
	        result.addView(item);
	        //quality
	        item = inflater.inflate(R.layout.options_item, result, false);
	        title = (TextView) item.findViewById(R.id.title);
	        title.setText("Quality");
	        value = (SeekBar) item.findViewById(R.id.seekBar);
	        value.setMax(100);
	        // The bar and its text show the inverted value: a stored quality of 20 appears as 80.
	        value.setProgress(100 - _quality);
	        value.setId(QUALITY_ID);
	        value.setOnSeekBarChangeListener(this); //set listener
	        
	        valueText = (TextView) item.findViewById(R.id.value);
	        valueText.setText(Integer.toString(100 - _quality));
	        valueText.setId(QUALITY_TEXT_ID);
	        result.addView(item);
	        //repetition
	        item = inflater.inflate(R.layout.options_item, result, false);
	        title = (TextView) item.findViewById(R.id.title);
	        title.setText("Repetition");
	        
	        value = (SeekBar) item.findViewById(R.id.seekBar);
	        value.setMax(20);
	        value.setProgress(_repetition);
	        value.setId(REPETITION_ID);
	        value.setOnSeekBarChangeListener(this); //set listener
	        
	        valueText = (TextView) item.findViewById(R.id.value);
	        valueText.setText(Integer.toString(_repetition));
	        valueText.setId(REPETITION_TEXT_ID);
	        result.addView(item);
	        
	        //reverse
	        addButton(inflater, result, "Reverse", REVERSE_ID);
	        //bounce
	        addButton(inflater, result, "Bounce", BOUNCE_ID);
	        
	        //size
	        item = inflater.inflate(R.layout.options_item, result, false);
	        title = (TextView) item.findViewById(R.id.title);
	        title.setText("Size [Kb]");
	        
	        value = (SeekBar) item.findViewById(R.id.seekBar);
	        // The size row hides its bar; its number changes only through setSize.
	        value.setVisibility(View.GONE);
	        value.setOnSeekBarChangeListener(this); //set listener	        
	        valueText = (TextView) item.findViewById(R.id.value);
	        valueText.setText(Integer.toString(_size));
	        valueText.setId(SIZE_TEXT_ID);
	        result.addView(item);
	        
	        return main;
	    }

		/**
		 * Reuses the options_item layout for an on/off row by hiding the bar and value text and
		 * showing the toggle in their place.
		 */
		private void addButton(LayoutInflater inflater, ViewGroup result,
				String titleString, int id) {
			View item;
			TextView title;
			SeekBar value;
			ToggleButton toggle;
			TextView valueText;
			item = inflater.inflate(R.layout.options_item, result, false);
	        title = (TextView) item.findViewById(R.id.title);
	        title.setText(titleString);
	        
	        value = (SeekBar) item.findViewById(R.id.seekBar);
	        value.setVisibility(View.GONE);
	        toggle = (ToggleButton) item.findViewById(R.id.toggleButton);
	        toggle.setVisibility(View.VISIBLE);
	        // The checked state is set before the listener is attached, so building the view does
	        // not fire onCheckedChanged or notify the listener.
	        toggle.setChecked(id == REVERSE_ID ? _reverse : _bounce);
	        toggle.setOnCheckedChangeListener(this);
	        toggle.setId(id);
	        
	        valueText = (TextView) item.findViewById(R.id.value);
	        valueText.setVisibility(View.GONE);
	        result.addView(item);
		}
		
		/**
		 * Saves the current settings into the bundle.
		 */
		public void saveInstance(Bundle outState) {
			outState.putInt("speed", _speed);
			outState.putInt("quality", _quality);
			outState.putInt("repetition", _repetition);
			outState.putInt("size", _size);
			outState.putBoolean("reverse", _reverse);
			outState.putBoolean("bounce", _bounce);
		}
		
		/**
		 * Needs the fragment's view to exist. The quality text is read from the bar's progress,
		 * and the others come from the fields.
		 */
		public void updateValueTexts() {
			TextView valueText = (TextView) getView().findViewById(RightMenuFragment.SPEED_TEXT_ID);
	        valueText.setText(Integer.toString(_speed));
	        SeekBar bar = getQualityBar();
	        valueText = (TextView) getView().findViewById(RightMenuFragment.QUALITY_TEXT_ID);
	        valueText.setText(Integer.toString(bar.getProgress()));
	        valueText = (TextView) getView().findViewById(RightMenuFragment.REPETITION_TEXT_ID);
	        valueText.setText(Integer.toString(_repetition));
	        valueText = (TextView) getView().findViewById(RightMenuFragment.SIZE_TEXT_ID);
	        valueText.setText(Integer.toString(_size));
		}
		
		
		/**
		 * Restores the settings from the bundle.
		 */
		public void restoreInstance(Bundle savedInstanceState) {
			// A null bundle leaves the current values; missing int keys fall back to the field
			// defaults, and missing booleans to false.
			if(savedInstanceState != null) {
				_speed = savedInstanceState.getInt("speed", 10);
				_quality = savedInstanceState.getInt("quality", 20);
				_repetition = savedInstanceState.getInt("repetition", 0);
				_size = savedInstanceState.getInt("size", 0);
				_reverse = savedInstanceState.getBoolean("reverse");
				_bounce = savedInstanceState.getBoolean("bounce");
			}	
		}
		@Override
		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromUser) {
			// Dispatches on the bar's ID. For example, a speed bar at 0 stores 1, and a quality
			// bar at 70 of 100 stores 30.
			switch(bar.getId()) {
			case SPEED_ID:
				_speed = bar.getProgress();
				if(_speed == 0) _speed = 1;
				break;
			case QUALITY_ID:
				_quality = bar.getMax() - bar.getProgress();
				break;
			case REPETITION_ID:
				_repetition = bar.getProgress();
				break;
			}
			// Runs after every bar change, including changes made by the setters, so the texts
			// follow the bars.
			updateValueTexts();		
		}
		
		public SeekBar getSpeedBar() {
			return (SeekBar)getView().findViewById(SPEED_ID);
		}
		public SeekBar getQualityBar() {
			return (SeekBar)getView().findViewById(QUALITY_ID);
		}
		public SeekBar getRepetitionBar() {
			return (SeekBar)getView().findViewById(REPETITION_ID);
		}
		public boolean getReverse() {
			return _reverse;
		}
		public boolean getBounce() {
			return _bounce;
		}
		
		/**
		 * Stores the value first so it is kept even without a view; with a view, the bar and texts
		 * are updated to match.
		 */
		public void setSpeed(int value) {
			_speed = value;
			if(getView() != null) {
				SeekBar bar = getSpeedBar();
				bar.setProgress(value);
				updateValueTexts();
			}
		}
		public void setQuality(int value) {
			_quality = value;
			if(getView() != null) {
				SeekBar bar = getQualityBar();
				// The bar is set to the inverted value: setQuality(20) puts the bar at 80.
				bar.setProgress(bar.getMax() - value);
				updateValueTexts();
			}
		}
		public void setRepetition(int value) {
			_repetition = value;
			if(getView() != null) {
				SeekBar bar = getRepetitionBar();
				bar.setProgress(value);
				updateValueTexts();
			}
		}
		public int getSpeed() {
			return _speed;
		}
		public int getQuality() {
			return _quality;
		}
		public int getRepetition() {
			return _repetition;
		}
		/**
		 * Size has no bar, so only its text is updated.
		 */
		public void setSize(int size) {
			_size = size;
			if(getView() != null) {
				TextView valueText = (TextView) getView().findViewById(RightMenuFragment.SIZE_TEXT_ID);
		        valueText.setText(Integer.toString(_size));
			}
		}
		public void setReverse(boolean reverse) {
			_reverse = reverse;
			if(getView() != null) {
				ToggleButton button = (ToggleButton) getView().findViewById(RightMenuFragment.REVERSE_ID);
				// Changing the toggle's checked state fires onCheckedChanged, which keeps reverse
				// and bounce exclusive and notifies the listener.
				button.setChecked(_reverse);
			}
		}
		public void setBounce(boolean bounce) {
			_bounce = bounce;
			if(getView() != null) {
				ToggleButton button = (ToggleButton) getView().findViewById(RightMenuFragment.BOUNCE_ID);
				button.setChecked(_bounce);
			}
		}
		public int getSize() {
			return _size;
		}
		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
			
		}
		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
		}
		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			// Turning one toggle on switches the other off through its setter, so both are never
			// on after a change. The listener then hears about both settings, since either may
			// have changed.
			if(button.getId() == REVERSE_ID) {
				_reverse = checked;
				if(checked == true) setBounce(false);
				if(_listener != null) {
					_listener.bounceChanged();
					_listener.reverseChanged();
				}
			}
			else {
				_bounce = checked;
				if(checked == true) setReverse(false);
				if(_listener != null) {
					_listener.reverseChanged();
					_listener.bounceChanged();
				}
			}
		}
	}

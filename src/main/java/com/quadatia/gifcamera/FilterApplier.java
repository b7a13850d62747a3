/*
 * Applies one of a fixed list of image effects to a Bitmap, chosen by its position in _filters.
 * Each entry is a FilterWrapper that creates and configures its library filter on first use,
 * copies the frame's pixels into an int buffer shared by every wrapper, runs the filter on that
 * array and wraps the result in a new RGB_565 Bitmap. The index taken by applyFilter and
 * getFilterName is that position, and the display name comes from each entry's own toString. Two
 * entries keep a counter that advances on every call, so applying them to successive frames
 * animates the effect.
 */
package com.quadatia.gifcamera;

import android.graphics.Bitmap;

import com.jabistudio.androidjhlabs.filter.BumpFilter;
import com.jabistudio.androidjhlabs.filter.CircleFilter;
import com.jabistudio.androidjhlabs.filter.ColorHalftoneFilter;
import com.jabistudio.androidjhlabs.filter.CrystallizeFilter;
import com.jabistudio.androidjhlabs.filter.DiffuseFilter;
import com.jabistudio.androidjhlabs.filter.DisplaceFilter;
import com.jabistudio.androidjhlabs.filter.EdgeFilter;
import com.jabistudio.androidjhlabs.filter.FlipFilter;
import com.jabistudio.androidjhlabs.filter.GlowFilter;
import com.jabistudio.androidjhlabs.filter.GrayscaleFilter;
import com.jabistudio.androidjhlabs.filter.InvertFilter;
import com.jabistudio.androidjhlabs.filter.KaleidoscopeFilter;
import com.jabistudio.androidjhlabs.filter.MarbleFilter;
import com.jabistudio.androidjhlabs.filter.PinchFilter;
import com.jabistudio.androidjhlabs.filter.PointillizeFilter;
import com.jabistudio.androidjhlabs.filter.PolarFilter;
import com.jabistudio.androidjhlabs.filter.PosterizeFilter;
import com.jabistudio.androidjhlabs.filter.RippleFilter;
import com.jabistudio.androidjhlabs.filter.SolarizeFilter;
import com.jabistudio.androidjhlabs.filter.SphereFilter;
import com.jabistudio.androidjhlabs.filter.StampFilter;
import com.jabistudio.androidjhlabs.filter.SwimFilter;
import com.jabistudio.androidjhlabs.filter.TwirlFilter;
import com.jabistudio.androidjhlabs.filter.WaterFilter;
import com.jabistudio.androidjhlabs.filter.WeaveFilter;

public class FilterApplier {
	/**
	 * Pixel buffer and its dimensions, owned by the applier rather than by any one wrapper, so all
	 * entries reuse one array; -1 marks that no frame has been read yet, though the null check in
	 * preProcess covers the first call on its own.
	 */
	int _bufferWidth = -1;
	int _bufferHeight = -1;
	int[] _buffer;

	/**
	 * filterId must lie in 0 to getFilterCount() - 1; anything else throws
	 * ArrayIndexOutOfBoundsException from the array access. The input bitmap is only read, and a
	 * new Bitmap is returned on every call.
	 */
	public Bitmap applyFilter(int filterId, Bitmap bmp) {
		FilterWrapper<?> filter = _filters[filterId];
		return filter.process(bmp);
	}
	
	/**
	 * Turns a display name into a single token by replacing slashes and spaces, e.g. "Black and
	 * white" with '_' becomes "Black_and_white".
	 */
	public String getFilterName(int filterId, char replace)
	{
		return _filters[filterId].toString().replace('/', replace).replace(' ', replace);
	}
	
	public String getFilterName(int filterId)
	{
		return _filters[filterId].toString();
	}
	
	/**
	 * Ids accepted by applyFilter and getFilterName run from zero up to this count minus one.
	 */
	public int getFilterCount()
	{
		return _filters.length;
	}

	/**
	 * Inner, non-static class, so every wrapper reads and writes the enclosing applier's buffer
	 * fields; the type parameter gives each subclass a typed _filter to configure.
	 */
	public abstract class FilterWrapper<Filter> {
		Filter _filter;

		/**
		 * Must run before the filter is called and before postProcess, since both use the buffer
		 * and its dimensions. The array is reallocated only when the frame size changes, e.g. a
		 * 320x240 frame needs 76800 ints and later frames of that size reuse it.
		 */
		void preProcess(Bitmap bmp) {
			if (_filter == null)
				init();

			if (_buffer == null || _bufferWidth != bmp.getWidth() || _bufferHeight != bmp.getHeight()) {
				_bufferWidth = bmp.getWidth();
				_bufferHeight = bmp.getHeight();
				_buffer = new int[_bufferWidth * _bufferHeight];
			}

			// Row stride equals the width, so pixels are packed row after row with no padding,
			// which is the layout the filter calls below receive.
			bmp.getPixels(_buffer, 0, _bufferWidth, 0, 0, _bufferWidth, _bufferHeight);
		}

		/**
		 * Sizes the output from the buffer dimensions, so it must follow preProcess for the same
		 * frame, and result needs at least width times height entries. RGB_565 keeps no alpha
		 * channel.
		 */
		Bitmap postProcess(int[] result) {
			Bitmap bitmap = Bitmap.createBitmap(_bufferWidth, _bufferHeight, Bitmap.Config.RGB_565);
			bitmap.setPixels(result, 0, _bufferWidth, 0, 0, _bufferWidth, _bufferHeight);
			// Requests a garbage collection after every frame, including the frames of the
			// animated entries.
			System.gc();
			return bitmap;
		}

		/**
		 * Falls back to the wrapped filter's own description, initialising it first because
		 * _filter is still null until init has run.
		 */
		public String toString() {
			if (_filter == null)
				init();
			return _filter.toString();
		}

		/**
		 * Each implementation must assign _filter; it is called lazily from preProcess or toString
		 * rather than when the array is built.
		 */
		abstract void init();

		/**
		 * Implementations follow the same sequence: preProcess, any settings that depend on the
		 * frame size or a counter, the filter call, then postProcess.
		 */
		abstract Bitmap process(Bitmap bmp);
	}

	/**
	 * Position in this array is the filter id, so inserting or reordering entries changes which
	 * effect and name every existing id selects. Entries whose init sets nothing run with the
	 * library's default parameters.
	 */
	final FilterWrapper<?>[] _filters = { 
			// contour
			new FilterWrapper<EdgeFilter>() {
				void init() {
					_filter = new EdgeFilter();
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Contour";
				}
			},
			// grayscale
			new FilterWrapper<GrayscaleFilter>() {
				void init() {
					_filter = new GrayscaleFilter();
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Gray scale";
				}
			},
			// InvertFilter
			new FilterWrapper<InvertFilter>() {
				void init() {
					_filter = new InvertFilter();
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Invert colors";
				}
			}, 
			// PosterizeFilter
			new FilterWrapper<PosterizeFilter>() {
				void init() {
					_filter = new PosterizeFilter();
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Posterize";
				}
			}, 
			// SolarizeFilter
			new FilterWrapper<SolarizeFilter>() {
				void init() {
					_filter = new SolarizeFilter();
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Solarize";
				}
			}, 
			// CircleFilter
			new FilterWrapper<CircleFilter>() {
				void init() {
					_filter = new CircleFilter();
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					// Reset on every call because the height comes from the current frame, so
					// frames of different sizes each get an arc fitted to themselves.
					_filter.setCentre(0.5f, 1);
					_filter.setRadius(1);
					_filter.setHeight(bmp.getHeight());
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Arc";
				}
			}, 
			// DiffuseFilter
			new FilterWrapper<DiffuseFilter>() {
				void init() {
					_filter = new DiffuseFilter();
					_filter.setScale(2);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Diffuse";
				}
			},
			// DisplaceFilter
			new FilterWrapper<DisplaceFilter>() {
				void init() {
					_filter = new DisplaceFilter();
					_filter.setAmount(0.15f);
					// The ZERO edge action applies to samples that fall outside the image.
					_filter.setEdgeAction(DisplaceFilter.ZERO);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Displace";
				}
			}, 
			// FlipFilter
			new FilterWrapper<FlipFilter>() {
				void init() {
					_filter = new FlipFilter();
					_filter.setOperation(FlipFilter.FLIP_H);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Mirror";
				}
			}, 
			// KaleidoscopeFilter
			new FilterWrapper<KaleidoscopeFilter>() {
				void init() {
					_filter = new KaleidoscopeFilter();
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Kaleidoscope";
				}
			}, 
			// MarbleFilter
			new FilterWrapper<MarbleFilter>() {
				void init() {
					_filter = new MarbleFilter();
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Marble";
				}
			}, 
			// PinchFilter Pinch in
			new FilterWrapper<PinchFilter>() {
				void init() {
					// Same filter as the next entry; only the sign of the amount differs, 0.5 here
					// against -0.6 there.
					_filter = new PinchFilter();
					_filter.setAmount(0.5f);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					// Integer division before the float conversion: a 240 or 241 pixel high frame
					// both give a radius of 120.
					_filter.setRadius(bmp.getHeight() / 2);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Pinch in";
				}
			},
			// PinchFilter pinch out
			new FilterWrapper<PinchFilter>() {
				void init() {
					_filter = new PinchFilter();
					_filter.setAmount(-0.6f);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					_filter.setRadius(bmp.getHeight() / 2);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Pinch out";
				}
			},
			// PolarFilter
			new FilterWrapper<PolarFilter>() {
				void init() {
					_filter = new PolarFilter();
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Tunnel";
				}
			}, 
			// Ripple
			new FilterWrapper<RippleFilter>() {
				void init() {
					_filter = new RippleFilter();
					// Only the horizontal amplitude is set; the wave shape and the vertical
					// settings stay at the library defaults.
					_filter.setXAmplitude(10);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Mirror Waves";
				}
			}, 
			// sawtooth wave
			new FilterWrapper<RippleFilter>() {
				void init() {
					_filter = new RippleFilter();
					_filter.setXAmplitude(5);
					// The three entries that follow share this filter class and differ only in
					// amplitude and wave type.
					_filter.setWaveType(RippleFilter.SAWTOOTH);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Mirror Sawtooth";
				}
			}, 
			// triangle wave
			new FilterWrapper<RippleFilter>() {
				void init() {
					_filter = new RippleFilter();
					_filter.setXAmplitude(5);
					_filter.setWaveType(RippleFilter.TRIANGLE);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Mirror Triangle";
				}
			}, 
			//random wave
			new FilterWrapper<RippleFilter>() {
				void init() {
					_filter = new RippleFilter();
					_filter.setXAmplitude(10);
					_filter.setWaveType(RippleFilter.NOISE);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Mirror Random";
				}
			},
			// SphereFilter
			new FilterWrapper<SphereFilter>() {
				void init() {
					_filter = new SphereFilter();
					_filter.setRefractionIndex(1.5f);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					float h = bmp.getHeight();
					float w = bmp.getWidth();
					float min = Math.min(h, w);
					// Radius scales with the shorter side, e.g. a 320x240 frame gives 240 / 2.5 =
					// 96.
					_filter.setRadius((float) (min / 2.5));
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Magnifying glass";
				}
			}, 
			// SwimFilter
			new FilterWrapper<SwimFilter>() {

				// Belongs to this wrapper instance, so it persists across applyFilter calls for
				// the life of the applier and never resets.
				float counter;

				void init() {
					_filter = new SwimFilter();
					_filter.setAmount(10);
					// The angle set here is overwritten by process before the first filter call.
					_filter.setAngle((float) Math.PI);
					_filter.setStretch(10);
					_filter.setScale(32);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					// The first frame runs at angle 0; counter rises by 0.02 per call, so the
					// angle reaches 2π after 100 frames and keeps growing beyond it.
					_filter.setAngle((float) Math.PI * counter);
					counter += 0.02f;
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Under water";
				}
			}, 
			// TwirlFilter
			new FilterWrapper<TwirlFilter>() {
				void init() {
					_filter = new TwirlFilter();
					_filter.setAngle((float) Math.PI / 2);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Twirl";
				}
			}, 
			// WaterFilter
			new FilterWrapper<WaterFilter>() {

				// Separate from the counter of the other animated entry, so each animates only on
				// the calls made to it.
				float counter;

				void init() {
					_filter = new WaterFilter();
					_filter.setAmplitude(0.2f);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					float w = bmp.getWidth();
					float h = bmp.getHeight();
					// Wavelength tracks frame height, e.g. 240 / 20 = 12 pixels.
					_filter.setWavelength(h / 20);
					// Half the diagonal, so the rings reach the corners: a 320x240 frame gives
					// sqrt(102400 + 57600) / 2 = 200.
					_filter.setRadius((float) Math.sqrt(w * w + h * h) / 2);
					// Phase advances by 0.2π per call, completing a 2π cycle every 10 frames.
					_filter.setPhase((float) Math.PI * counter);
					counter += 0.2f;
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Water rings";
				}
			}, new FilterWrapper<ColorHalftoneFilter>() {
				void init() {
					_filter = new ColorHalftoneFilter();
					// The halftone dot radius is the only setting changed from the defaults.
					_filter.setdotRadius(1.5f);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Newspaper";
				}
			}, 
			// crystalize filter
			new FilterWrapper<CrystallizeFilter>() {
				void init() {
					_filter = new CrystallizeFilter();
					// Cell scale 8 with edge thickness 0.5 are the only settings changed.
					_filter.setScale(8.0f);
					_filter.setEdgeThickness(0.5f);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Bee box";
				}
			}, 
			// triangle filter
			new FilterWrapper<PointillizeFilter>() {
				void init() {
					_filter = new PointillizeFilter();
					_filter.setScale(6.0f);
					_filter.setFuzziness(0.99f);
					_filter.setRandomness(0.0f);
					// Randomness 0 with the TRIANGULAR grid type and fuzziness 0.99 are the
					// settings that set this entry apart from the library defaults.
					_filter.setGridType(PointillizeFilter.TRIANGULAR);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Triangle";
				}
			},
			// StampFilter
			new FilterWrapper<StampFilter>() {
				void init() {
					_filter = new StampFilter();
					// Softness is the only setting changed from the library defaults.
					_filter.setSoftness(0.4f);
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Black and white";
				}
			}, 
			// WeaveFilter
			new FilterWrapper<WeaveFilter>() {
				void init() {
					_filter = new WeaveFilter();
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Weave";
				}
			}, 
			// BumpFilter
			new FilterWrapper<BumpFilter>() {
				void init() {
					_filter = new BumpFilter();
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Emboss";
				}
			}, 
			// GlowFilter
			new FilterWrapper<GlowFilter>() {
				void init() {
					_filter = new GlowFilter();
				}

				Bitmap process(Bitmap bmp) {
					preProcess(bmp);
					int[] result = _filter.filter(_buffer, _bufferWidth, _bufferHeight);
					return postProcess(result);
				}

				public String toString() {
					return "Glow";
				}
			}, };
}

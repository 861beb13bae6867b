/*
 * Draws a progress value either as a ring of radial ticks or as a horizontal row of ticks, colours
 * the active ticks from a gradient, and lets the user drag the value. onSizeChanged derives all
 * geometry and text sizes from the padded content box, lays out the labels and starts an AsyncTask
 * that scales the handle bitmap to that geometry. onDraw only reads those fields. Touches pass
 * through onTouch to a GestureDetector. onDown, onScroll and the up event in onTouch drive the
 * OnDialListener start, change and end callbacks. Progress is a 0..1 fraction of one turn of the
 * ring or of the full content width.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.valreVel.alarmClock.R;
import com.valreVel.alarmClock.ResourceIds;
import com.valreVel.font.FontFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class DTDialer extends View 
implements GestureDetector.OnGestureListener, View.OnTouchListener {
	/** interface for registering dialer callbacks and receiving events */
	public interface OnDialListener {
		/**
		 * Called from onDown, only when the press lands on the handle, with the progress at that
		 * moment.
		 */
		public void onTouchStart(DTDialer dialer, float progress);
		/**
		 * Called after every accepted scroll step, with progress already raised to minProgress if
		 * it was below.
		 */
		public void onProgressChanged(DTDialer dialer, float progress);
		/**
		 * Called from onTouch on the up event, and only when onTouchStart fired for the same
		 * gesture.
		 */
		public void onTouchEnd(DTDialer dialer, float progress);
	}

	/** Inner class handling async bitmap loading */
	class LoadBitmapTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {	
			return decodeHandle(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			onLoadProgress(values);
		}
		
		/**
		 * Runs on the worker thread and reads orientation, radii and handleOffset, so it needs
		 * onSizeChanged to have set them first. The decoded bitmap is scaled so its height is 2.33
		 * times the ring width (radial) or the bar height (linear). Its aspect ratio is kept.
		 */
		protected Void decodeHandle(Void...params) {
			Bitmap preScaledBitmap = 
					BitmapFactory.decodeResource(getResources(), R.drawable.dialer_handle, decodeOptions);
			float scale;
			if (orientation == 0) {
				// Example: with midRadius 110 and outerRadius 137, the target height is 27*2.33 =
				// 62.91, so the scaled bitmap is 63 px tall.
				scale = (outerRadius-midRadius)*2.33f/preScaledBitmap.getHeight();
			} else {
				// With the default handleOffset of 64, the target height is 149.12, so the scaled
				// bitmap is 149 px tall.
				scale = handleOffset*2.33f/preScaledBitmap.getHeight();
			}
			handleBitmap = Bitmap.createScaledBitmap(preScaledBitmap, 
					Math.round(preScaledBitmap.getWidth() * scale), Math.round(scale * preScaledBitmap.getHeight()), true);
			return null;
		}

		protected void onLoadProgress(Void... progress) {}
		
		/**
		 * Runs on the UI thread after decoding, so the redraw picks up the new handleBitmap.
		 */
		protected void onLoadFinished(Void result) {
			invalidate();
		};				
	}
	
	
	/** Inner class handling label positioning and layout */
	class LabelLayout {
		// Its own paint: setLabels may lay out from a worker thread while the UI thread draws.
		Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Point topLabelPos = new Point();
		Point bottomLabelPos = new Point();
		Rect combinedBounds = new Rect();
		Rect topBounds = new Rect();
		Rect bottomBounds = new Rect();
				
		public LabelLayout() {}
		
		/**
		 * Uses centerX, centerY, handleOffset and the text sizes computed in onSizeChanged. Called
		 * from onSizeChanged, setOrientation and setLabels.
		 */
		public void layout(int orientation) {
			strokePaint.setTypeface(typeface);
			
			if (orientation != 0) {	
				strokePaint.setTextSize(labelTextSize);
				// The width of both labels joined by a space sets the span across which the pair
				// is centred.
				String combinedTxt = topLabel + " " + bottomLabel;
				strokePaint.getTextBounds(combinedTxt, 0, combinedTxt.length(), combinedBounds);
				if (topLabel != null) 
					strokePaint.getTextBounds(topLabel, 0, topLabel.length(), topBounds);
				if (bottomLabel != null) 
					strokePaint.getTextBounds(bottomLabel, 0, bottomLabel.length(), bottomBounds);
				
				// The top label's left edge starts where the centred combined text would start.
				// The bottom label is placed so its right edge meets the combined text's right
				// edge. Both share one baseline, 0.4*handleOffset above the centre.
				topLabelPos.x =  centerX - combinedBounds.width()/2;
				topLabelPos.y = Math.round(centerY - 0.4f*handleOffset);
				
				bottomLabelPos.x = centerX + combinedBounds.width()/2 - bottomBounds.width();
				bottomLabelPos.y = topLabelPos.y;
			} else {
				strokePaint.setTextSize(mainTextSize);
				// A fixed sample is measured so the baselines don't move as the time text changes.
				strokePaint.getTextBounds("88:88", 0, 5, combinedBounds);
				
				topLabelPos.x = centerX;
				// Top baseline at half the sample height below the centre, which centres the main
				// text vertically because it is drawn with CENTER alignment.
				topLabelPos.y = centerY + combinedBounds.height()/2;
				
				strokePaint.setTextSize(subTextSize);
				strokePaint.getTextBounds("88:88", 0, 5, combinedBounds);
				
				bottomLabelPos.x = centerX;
				// The bottom baseline sits 2.5 sub-text heights below the top baseline.
				bottomLabelPos.y = topLabelPos.y + 5*combinedBounds.height()/2;
			}			
		}
	}
	
	/** Class defining a color gradient based on linearly interpolated positions. */
	public static class ColorGradient {
		/**
		 * Keeps the given arrays themselves, not copies. positions must be ascending and the same
		 * length as colors for colorAt to pair them correctly.
		 */
		public ColorGradient(int[] newColors, float[] newPositions) {
			colors = newColors;
			positions = newPositions;
		}
		
		/**
		 * Finds the segment holding x and blends each ARGB channel linearly. Example with the
		 * default gradient: x = 0.335 falls in 0.17..0.5, fraction 0.5, so green is
		 * 109+round(41.5)=151 and blue is 178+round(38.5)=217, giving argb(255, 0, 151, 217).
		 */
		public int colorAt(float x) {
			int segment = 0;
			float fraction = 0.f;
			int r0 = 0, g0 = 0, b0 = 0, a0 = 0;
			int r1 = 0, g1 = 0, b1 = 0, a1 = 0;
			
			for (segment = 0; segment < positions.length-1; segment++) {
				// Both ends are inclusive, so at a shared boundary such as 0.17 the earlier
				// segment wins.
				if (x >= positions[segment] && x <= positions[segment+1]) {
					fraction = (x - positions[segment]) / (positions[segment+1]-positions[segment]);
					a0 = Color.alpha(colors[segment]);
					r0 = Color.red(colors[segment]);
					g0 = Color.green(colors[segment]);
					b0 = Color.blue(colors[segment]);
					
					a1 = Color.alpha(colors[segment+1]);
					r1 = Color.red(colors[segment+1]);
					g1 = Color.green(colors[segment+1]);
					b1 = Color.blue(colors[segment+1]);
					
					return Color.argb(a0 + Math.round((a1-a0) * fraction),
							r0 + Math.round((r1-r0) * fraction),
							g0 + Math.round((g1-g0) * fraction),
							b0 + Math.round((b1-b0) * fraction));
				}					
			}
			// Any x outside every segment, such as below 0 or above 1, gets the last colour.
			return colors[colors.length-1];			
		}
		
		int[] colors;
		float[] positions;
	}
	
    /**
     * These paints are static and shared by every dialer, so each draw step sets the style,
     * colour, size and alignment it needs instead of relying on earlier state.
     */
    static Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    static Paint clearPaint = new Paint(0);
    static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	
    static {
		// Decoded handle bitmaps keep full 8-bit alpha per channel.
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }
    
    /** 0 draws a radial dial, 1 a linear scale */
    private int orientation = 1;
    /** 101 moves the marker with the progress, 100 keeps it fixed and draws the handle */
    private int indicatorMode = 101;
    
    int contentLeft = 0;
    int contentTop = 0;
    int contentRight = 0;
    int contentBottom = 0;
    int centerX = 0;
    int centerY = 0;
    int viewWidth = 0;
    int viewHeight = 0;
    
    /** Ring radius */
    int radius = 0;
    int diameter = 0;
    int midRadius = 0;
    int outerRadius = 0;
    /**
     * Marker size as a fraction of radius. The ticks run from midRatio*radius out to outerRatio =
     * 0.915*radius.
     */
    private final float innerRatio = 0.085f;
    private final float outerRatio = 1.f-innerRatio;
    private final float midRatio = 0.735f;
    
    public int radialTickCount = 120;
    /**
     * Float copies of the tick counts make i/count a float division. They are refreshed in the
     * constructor after the counts are read from attributes.
     */
    public float radialTickCountF = radialTickCount;
    
    public int linearTickCount = 60;
    public float linearTickCountF = linearTickCount;
    /**
     * Stroke width in pixels for each tick, from the barThickness attribute.
     */
    float tickStrokeWidth = 1;
    
    /** Internal alpha value */
    int alpha = 0xff;
    int fillAlpha = 0xff;
    int strokeAlpha = 0xff;
    
    boolean enabled = false;
    
    float totalAngle = 333;
    float currentAngle = totalAngle;
    
    protected boolean dragging = false;
    
    protected boolean needsRebuild = true;
    /**
     * Current value as a fraction, 0 to 1. setProgress keeps it at or above minProgress.
     */
    float progress = 0.f;
    float minProgress = 0.f;
    float anchorProgress = 0.f;	
    ColorGradient progressGradient = new 
    		ColorGradient(new int[] { Color.argb(0xff, 0, 109, 178),
    								   Color.argb(0xff, 0, 109, 178),
    								   Color.argb(0xff, 0, 192, 255),
    								   Color.argb(0xff, 255, 252, 0) },
    				         new float[] { 0.f, 0.17f, 0.5f, 1.f });
    /**
     * Colour of ticks beyond the active count and of the marker in fixed mode.
     */
    int offColor = Color.argb(0xff, 65,65,65);
    int labelColor = Color.argb(0xff, 129, 129, 129);
    String topLabel = null;
    String bottomLabel = null;
    ColorGradient indicatorGradient = new 
    		ColorGradient(new int[] { Color.argb(0xff, 0, 109, 178),
    								   Color.argb(0xff, 0, 109, 178),
    								   Color.argb(0xff, 0, 192, 255),
    								   Color.argb(0xff, 255, 252, 0) },
    				         new float[] { 0.f, 0.17f, 0.5f, 1.f });
    
    /**
     * Triangle with a flat top edge and its apex pointing down (+y), later scaled by
     * innerRatio*radius.
     */
    Path handlePath = new Path();
    Bitmap handleBitmap;
    private float largeTextSize;
	private float mainTextSize;
	private float subTextSize;
	private float labelTextSize;
    private LabelLayout labelLayout = new LabelLayout();
	LoadBitmapTask bitmapTask;
	private GestureDetector gestureDetector;
	double lastAngle = 0;
	OnDialListener listener;
	Point tickStartPoint = new Point();
	Point tickEndPoint = new Point();
    Typeface typeface;
    int activeTicks;
    int handleY;
    /**
     * Bar height in pixels from the barHeightHorizontal attribute, default 64. It sets the label
     * size and the vertical offsets of ticks, marker and handle in linear mode.
     */
    private float handleOffset;
    private Point handleCenter = new Point();
    private int handleRadius;
    private boolean touchStarted = false;
    private float deltaX;
    private float deltaY;
    private double touchAngle;
    private float touchProgress;
	
	public DTDialer(Context context) {
		this(context, null, 0);
	}

	public DTDialer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public DTDialer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		
		// triangular marker in unit coordinates, scaled when drawn
		handlePath.moveTo(-0.66f, 0.f);
		handlePath.lineTo(0.66f, 0.f);
		handlePath.lineTo(0.f, 0.66f);
		handlePath.close();
		
		getResources();
		
		// Typeface priority: an asset font named by assetTypeface, then a named FontFactory face,
		// then one chosen from defStyle. If the asset load fails, typeface stays null and drawing
		// uses the paint's default face.
		TypedArray textAttributes = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.DTTextView);
		try {
            String textFace = textAttributes.getString(ResourceIds.StyleableIds.DTTextView_assetTypeface);
            String androidFace = textAttributes.getString(ResourceIds.StyleableIds.DTTextView_webTypeface);

            if (textFace != null) {
            	// asset fonts are skipped for the Greek locale
            	if (!"el".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
            		try {
            			// Example: a value of Roboto loads fonts/Roboto.ttf from the app assets.
            			String fontName = String.format("fonts/%s.ttf", textFace);
            			typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            		} catch (Exception ex) {
            			Log.e("DTDialer", "failed to create typeface from asset", ex);
            		}
            	}
            } else if (androidFace != null) {
            	typeface = FontFactory.createTypeface(context, androidFace);
            } else {
            	typeface = FontFactory.createTypeface(context, defStyle);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            textAttributes.recycle();
        }
		
		TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.DTDialer);
		
		// Attribute values are converted to pixels. The fallbacks apply when the attribute is
		// absent.
		handleOffset = ta.getDimensionPixelOffset(ResourceIds.StyleableIds.DTDialer_barHeightHorizontal, 64);
		tickStrokeWidth = ta.getDimension(ResourceIds.StyleableIds.DTDialer_barThickness, 1.f);
		radialTickCount = ta.getInteger(ResourceIds.StyleableIds.DTDialer_barCountCircular, 120);
		linearTickCount = ta.getInteger(ResourceIds.StyleableIds.DTDialer_barCountHorizontal, 60);
		
		radialTickCountF = radialTickCount;
		linearTickCountF = linearTickCount;
		
		ta.recycle();
		
		// The view is its own gesture listener and its own touch listener, so every touch reaches
		// onTouch first.
		gestureDetector = new GestureDetector(getContext(), this);
		setOnTouchListener(this);

		
		// use a software layer where setLayerType is available
		Method setLayerTypeMethod;
        try {
            setLayerTypeMethod = View.class.getMethod("setLayerType", Integer.TYPE, Paint.class);
            setLayerTypeMethod.invoke(this, View.LAYER_TYPE_SOFTWARE, strokePaint);
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        } catch (IllegalAccessException e3) {
            e3.printStackTrace();
        } catch (InvocationTargetException e4) {
            e4.printStackTrace();
        }
	}

	public void setLabels(String top, String bottom) {
		// Layout and redraw happen only when at least one label actually changes.
		if (!top.equals(topLabel) || !bottom.equals(bottomLabel)) {
			topLabel = top;
			bottomLabel = bottom;
			labelLayout.layout(orientation);
			
			// invalidate is used on the main thread. From any other thread the redraw is posted
			// through postInvalidate.
			if (Looper.getMainLooper().getThread() == Thread.currentThread())
				invalidate();
			else
				postInvalidate();
		}
	}
	
	public void setProgress(float p) {
		// Only a lower bound is applied: p = 0.1 with minProgress 0.25 stores 0.25. Values above 1
		// are kept as given.
		progress = Math.max(minProgress, p);
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			invalidate();
		else
			postInvalidate();
	}
	
	public void setMinProgress(float p) {
		minProgress = p;
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			invalidate();
		else
			postInvalidate();
	}
	
	public float getProgress() {
		return progress;
	}
	
	/**
	 * Alpha on the 0 to 255 scale, used for every tick in later draws.
	 */
	public void setAlpha(int a) {
		alpha = a;
		invalidate();
	}
	
	@Override
	public void setAlpha(float a) {
		// Maps 0..1 to 0..255: 0.5 becomes round(127.5) = 128.
		setAlpha(Math.round(a*0xff));
	}

	public void setOrientation(int o) {
		orientation = o;
		// At an unchanged size no onSizeChanged follows, so labels and handle are redone here.
		if (viewWidth > 0) {
			labelLayout.layout(orientation);
			startBitmapLoad();
		}
		requestLayout();
		invalidate();
	}

	public void setIndicatorMode(int m) {
		indicatorMode = m;
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Recomputes the whole geometry from the padded content box. Example: a 400x300 view with
		// no padding gives diameter 300, radius 150, centre (200,150), midRadius round(110.25)=110
		// and outerRadius round(137.25)=137.
		viewWidth = w;
		viewHeight = h;
		contentLeft = getPaddingLeft();
		contentRight = viewWidth - getPaddingRight();
		contentTop = getPaddingTop();
		contentBottom = viewHeight - getPaddingBottom();
		
		diameter = Math.min(contentRight-contentLeft, contentBottom-contentTop);
		radius = diameter/2;
		centerX = contentLeft + (contentRight-contentLeft)/2;
		centerY = contentTop + (contentBottom-contentTop)/2;
		
		midRadius = Math.round(midRatio*radius);
		outerRadius = Math.round(outerRatio*radius);
		// Text sizes follow the inner radius, except the linear label size, which follows the bar
		// height. With midRadius 110, the main size is 72.6 and the sub size 16.5.
		largeTextSize = 1.05f*midRadius;
		mainTextSize = 0.66f*midRadius;
		subTextSize = 0.15f*midRadius;
		labelTextSize = 0.75f*handleOffset;
		
		// Labels must be laid out after the centre and text sizes above are set, because layout
		// reads them.
		labelLayout.layout(orientation);
		
		if (w != oldw || h != oldh)
			needsRebuild = true;
		
		// The handle bitmap is rescaled on every size change, because its size depends on the
		// radii and handleOffset just computed.
		startBitmapLoad();
	}
	
    private void startBitmapLoad() {
        // cancel a running load before starting a new one
        if (bitmapTask == null)
        	bitmapTask = new LoadBitmapTask();
        else {
        	bitmapTask.cancel(true);
        	bitmapTask = new LoadBitmapTask();
        }
        
        // The task takes no parameters.
        bitmapTask.execute((Void[]) null);
    }
    
    @Override
    public void onDetachedFromWindow() {
    	// Cancelling keeps a pending load from finishing. A cancelled AsyncTask skips
    	// onPostExecute, so no invalidate reaches a detached view.
    	if (bitmapTask != null)
    		bitmapTask.cancel(true);
    	
    	onDetach();
    }
    
    /**
     * Empty hook that subclasses can override to react to detaching.
     */
    protected void onDetach() {}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// An orientation other than 0 or 1 draws no ticks.
		switch(orientation) {
		case 0:
			drawRadialTicks(canvas, progress);
			break;
		case 1:
			drawLinearTicks(canvas, progress);
			break;
		}
		
		// Mode 100 draws the marker at a fixed spot plus the draggable handle bitmap. Mode 101
		// draws only a marker that moves with the progress.
		switch(indicatorMode) {
		case 100:
			drawMarker(canvas, indicatorMode);
			drawHandle(canvas);
			break;
			
		case 101:
			drawMarker(canvas, indicatorMode);
			break;
		}
		
		// Labels are drawn last, so they sit on top of ticks and marker.
		drawLabels(canvas, orientation);
		invalidate();
	}
	
	private int getTickCount() {
		return orientation == 0 ? radialTickCount : linearTickCount;
	}
	
	private float getTickCountFloat() {
		return orientation == 0 ? radialTickCountF : linearTickCountF;
	}
	
	private void drawRadialTicks(Canvas canvas, float progress) {
		strokePaint.setStyle(Paint.Style.STROKE);
		
		strokePaint.setStrokeWidth(tickStrokeWidth);
		// Ticks 0 through activeTicks are lit. Example: 120 ticks at progress 0.5 gives
		// activeTicks 60, so 61 ticks are coloured. Tick 0 is lit even at progress 0.
		activeTicks = Math.round(getTickCount()*progress);
		for (int i = 0; i < getTickCount(); i++) {
			// Tick i sits at the angle fraction i/count, starting from 12 o'clock, and spans from
			// the mid ring to the outer ring.
			computePointOnCircle(tickStartPoint, centerX, centerY, midRadius, i/getTickCountFloat());
			computePointOnCircle(tickEndPoint, centerX, centerY, outerRadius, i/getTickCountFloat());

			if (i > activeTicks) {
				strokePaint.setColor(offColor);	
				// Alpha is set after the colour because setColor also replaces the paint's alpha
				// with the colour's own.
				strokePaint.setAlpha(alpha);
			}
			else {
				// Each lit tick takes the gradient colour at its own position, so the lit arc
				// shades from the start colour toward the end colour.
				strokePaint.setColor(progressGradient.colorAt(((float) i)/getTickCountFloat()));
				strokePaint.setAlpha(alpha);
			}
			
			canvas.drawLine(tickStartPoint.x, tickStartPoint.y, tickEndPoint.x, tickEndPoint.y, strokePaint);
		}
	}
	
	private void drawLinearTicks(Canvas canvas, float progress) {
		strokePaint.setStyle(Paint.Style.STROKE);
		
		strokePaint.setStrokeWidth(tickStrokeWidth);
		activeTicks = Math.round(getTickCount()*progress);
		// The bound is inclusive so both ends of the bar get a tick. With 60 ticks, 61 lines are
		// drawn, the last one at contentRight.
		for (int i = 0; i <= getTickCount(); i++) {
			tickStartPoint.x = Math.round(contentLeft + (contentRight-contentLeft)*i/getTickCountFloat());
			// Ticks start 0.4*handleOffset below the centre and run one handleOffset further down.
			tickStartPoint.y = Math.round(centerY + 0.4f*handleOffset);
			
			tickEndPoint.x = tickStartPoint.x;
			tickEndPoint.y = tickStartPoint.y + Math.round(handleOffset);

			if (i > activeTicks) {
				strokePaint.setColor(offColor);	
				strokePaint.setAlpha(alpha);
			}
			else {
				strokePaint.setColor(progressGradient.colorAt(((float) i)/getTickCountFloat()));
				strokePaint.setAlpha(alpha);
			}
			
			canvas.drawLine(tickStartPoint.x, tickStartPoint.y, tickEndPoint.x, tickEndPoint.y, strokePaint);
		}
	}
    
	private void drawHandle(Canvas canvas) {
		if (handleBitmap != null) {
	    	if (orientation == 0) {
		    	canvas.save();
		    	canvas.translate(centerX, centerY);
		    	// Rotates by progress*360 degrees around the centre, then moves out to the middle
		    	// of the tick ring, so the bitmap is drawn centred on the ring at the current
		    	// value.
		    	canvas.rotate(progress*360);
		    	canvas.translate(0, -(midRadius+outerRadius)/2);
		    	canvas.drawBitmap(handleBitmap, -handleBitmap.getWidth()/2, -handleBitmap.getHeight()/2, bitmapPaint);
		    	canvas.restore();
	    	} else if (orientation == 1) {
	    		canvas.save();
	    		// The linear handle follows progress across the content width and sits
	    		// 0.9*handleOffset below the centre.
	    		canvas.translate(Math.round(contentLeft + (contentRight-contentLeft)*progress), centerY + 0.9f*handleOffset);
	    		canvas.drawBitmap(handleBitmap, -handleBitmap.getWidth()/2, -handleBitmap.getHeight()/2, strokePaint);
	    		canvas.restore();
	    	}
		}
	}
	
	private void drawMarker(Canvas canvas, int mode) {
		strokePaint.setStyle(Paint.Style.FILL);
		if (orientation == 0) {
	    	canvas.save();
	    	canvas.translate(centerX, centerY);
	    	
	    	if (mode == 101) {
	    		strokePaint.setColor(progressGradient.colorAt(progress));
	    		canvas.rotate(progress*360);
	    	} else 
	    		strokePaint.setColor(offColor);
	    	
	    	// The marker sits at the full radius, just outside the ticks, with its apex pointing
	    	// toward the centre. Unless mode is 101, it stays unrotated at 12 o'clock.
	    	canvas.translate(0, -radius);
	    	// Scaling the unit triangle by innerRatio*radius gives, at radius 150, a marker about
	    	// 16.8 px wide and 8.4 px tall.
	    	canvas.scale(innerRatio*radius, innerRatio*radius);
	    	canvas.drawPath(handlePath, strokePaint);
	    	canvas.restore();
		} else if (orientation == 1) {
	    	canvas.save();

	    	// Puts the marker one marker height above the tick tops, so its apex points down at
	    	// the bar.
	    	handleY = Math.round(centerY + 0.4f*handleOffset - innerRatio*radius);

	    	if (mode == 101) {
	    		canvas.translate(Math.round(contentLeft + (contentRight-contentLeft)*progress), handleY);
	    		strokePaint.setColor(progressGradient.colorAt(progress));
	    	} else {
	    		// In fixed mode the marker stays at the left edge in the off colour.
	    		canvas.translate(contentLeft, handleY);
	    		strokePaint.setColor(offColor);
	    	}

	    	canvas.scale(innerRatio*radius, innerRatio*radius);
	    	canvas.drawPath(handlePath, strokePaint);
	    	canvas.restore();			
		}		
	}
	
	/**
	 * Top labels take the gradient colour at the current progress. Bottom labels use the fixed
	 * labelColor. Positions come from labelLayout.
	 */
	private void drawLabels(Canvas canvas, int orientation) {
		switch (orientation) {
		case 1:
			if (topLabel != null) {
				canvas.save();
				canvas.translate(labelLayout.topLabelPos.x, labelLayout.topLabelPos.y);
				strokePaint.setTypeface(typeface);
				strokePaint.setTextAlign(Paint.Align.LEFT);
				strokePaint.setTextSize(labelTextSize);
				strokePaint.setTextScaleX(1.f);
				strokePaint.setColor(progressGradient.colorAt(progress));
				canvas.drawText(topLabel, 0, 0, strokePaint);
				canvas.restore();
			}
			
			if (bottomLabel != null) {
				canvas.save();
				canvas.translate(labelLayout.bottomLabelPos.x, labelLayout.bottomLabelPos.y);
				strokePaint.setTypeface(typeface);
				strokePaint.setTextAlign(Paint.Align.LEFT);
				strokePaint.setTextSize(labelTextSize);
				strokePaint.setColor(labelColor);
				canvas.drawText(bottomLabel, 0, 0, strokePaint);
				canvas.restore();
			}
			break;
			
		case 0:
			if (topLabel != null) {
				canvas.save();
				canvas.translate(labelLayout.topLabelPos.x, labelLayout.topLabelPos.y);
				strokePaint.setTypeface(typeface);
				strokePaint.setTextAlign(Paint.Align.CENTER);
				// The radial main text is drawn larger when the handle is shown (mode 100).
				if (indicatorMode == 100)
					strokePaint.setTextSize(largeTextSize);
				else
					strokePaint.setTextSize(mainTextSize);
				strokePaint.setTextScaleX(1.f);
				strokePaint.setColor(progressGradient.colorAt(progress));
				canvas.drawText(topLabel, 0, 0, strokePaint);
				canvas.restore();
			}
			
			if (bottomLabel != null) {
				canvas.save();
				canvas.translate(labelLayout.bottomLabelPos.x, labelLayout.bottomLabelPos.y);
				strokePaint.setTypeface(typeface);
				strokePaint.setTextAlign(Paint.Align.CENTER);
				strokePaint.setTextSize(subTextSize);
				strokePaint.setColor(labelColor);
				canvas.drawText(bottomLabel, 0, 0, strokePaint);
				canvas.restore();
			}			
			break;
		}
	}
	
	private void computePointOnCircle(Point p, int centerX, int centerY, int radius, float angle) {
		// Angle is a fraction of a turn measured clockwise from 12 o'clock, because screen y grows
		// downward. Example: 0 gives (cx, cy-r) and 0.25 gives (cx+r, cy).
		p.x = (int) Math.round(centerX + radius*Math.sin(2.*Math.PI*angle));
		p.y = (int) Math.round(centerY + radius*-Math.cos(2.*Math.PI*angle));
	}
	
	public void setListener(OnDialListener l) {
		listener = l;
	}

	/**
	 * In radial mode the result is written to the handleCenter field on the ring midline. In
	 * linear mode it is written to c, at the bar position and handleOffset below the centre.
	 */
	private void updateHandleCenter(Point c) {
		if (orientation == 0) {
			handleRadius = (midRadius + outerRadius)/2;		
			computePointOnCircle(handleCenter, centerX, centerY, handleRadius, progress);
		} else if (orientation == 1) {
			c.x = Math.round(contentLeft + (contentRight-contentLeft)*progress);
			c.y = Math.round(centerY + handleOffset);
		}		
	}

	private boolean isTouchOnHandle(MotionEvent e) {
		updateHandleCenter(handleCenter);

		// Uses a Manhattan distance. Example: with outerRadius 137, a press counts when |dx|+|dy|
		// < 41.1 px. In linear mode the limit is a tenth of the content width.
		if (orientation == 0)
			return Math.abs(handleCenter.x - e.getX()) + Math.abs(handleCenter.y - e.getY()) < 0.3f*outerRadius;
		else if (orientation == 1) 
			return Math.abs(handleCenter.x - e.getX()) + Math.abs(handleCenter.y - e.getY()) < 0.1f*(contentRight-contentLeft);
		else
			return false;
	}

	/**
	 * Converts a touch point to progress. Radial examples: a point straight right of the centre
	 * gives 0.25, straight left gives 0.75, near straight up gives about 0 and near straight down
	 * about 0.5, matching computePointOnCircle.
	 */
	private float progressAt(float x, float y) {
		if (orientation == 0) {
			deltaX = x - centerX;
			deltaY = centerY - y;
			// The y difference is flipped so that up is positive, as in ordinary trigonometry.
			touchAngle = Math.atan(deltaY/deltaX);
			// atan only covers a half plane, so points left of the centre are shifted by half a
			// turn.
			if (deltaX < 0)
				return (float) (0.5 + (Math.PI*0.5-touchAngle)/(2*Math.PI));
			else
				return (float) ((Math.PI*0.5-touchAngle)/(2*Math.PI));
		} else  if (orientation == 1) {
			// Position along the content width, clamped to 0..1.
			return Math.max(0, Math.min(1, (x - contentLeft)/(contentRight-contentLeft)));
		}
		
		return 0;
	}
	
	private boolean isOutsideCenter(float x, float y) {
		// The dead zone is a square of half-width 0.2*midRadius around the centre, 22 px at
		// midRadius 110, where the angle is too unstable to use.
		return Math.abs(x - centerX) > 0.2f*midRadius || Math.abs(y - centerY) > 0.2f*midRadius;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		boolean handled = false;
		
		// Only a press on the handle claims the gesture and starts a drag. touchStarted records
		// this for onScroll and onTouch.
		if (isTouchOnHandle(e)) {
			handled = true;

			if (listener != null)
				listener.onTouchStart(this, progress);
			
			touchStarted = true;
		} else
			touchStarted = false;

		return handled;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (orientation == 0) {
			touchProgress = progressAt(e2.getX(), e2.getY());

			// These guards stop a drag across 12 o'clock from jumping to the far end. Example: at
			// progress 0.05, a touch reading 0.8 pins the value to 0 instead.
			if (progress < 0.1f && touchProgress > 0.75f)
				setProgress(0.f);
			else if (progress > 0.9f && touchProgress < 0.25f) 
				setProgress(1.f);
			else if (isOutsideCenter(e2.getX(), e2.getY()) && Math.abs(touchProgress - progress) < 0.2f) 
				setProgress(touchProgress);
			else
				return false;
		} else if (orientation == 1) {
			// In linear mode every scroll sets progress straight from x.
			touchProgress = progressAt(e2.getX(), e2.getY());
			setProgress(touchProgress);
		}

		if (listener != null)
			listener.onProgressChanged(this, progress);
		
		invalidate();
		// The scroll is reported as handled only for a gesture that began on the handle.
		return touchStarted;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The end callback fires once per gesture that started on the handle. The flag is reset so
		// later up events don't repeat it.
		if (event.getAction() == MotionEvent.ACTION_UP &&
			touchStarted) {
			if (listener != null)
				listener.onTouchEnd(this, progress);
			
			touchStarted = false;
		}

		// Every event, including the up event handled above, still reaches the gesture detector,
		// whose result becomes this listener's return value.
		return gestureDetector.onTouchEvent(event);		
	}
}

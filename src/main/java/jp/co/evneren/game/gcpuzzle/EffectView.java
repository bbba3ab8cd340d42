/*
 * SurfaceView that draws three stacked ovals on black, filled with a colour that fades out over
 * repeated step calls. surfaceCreated sizes the oval bounds from the view, draws two frames and
 * marks the surface ready. step does nothing until both surfaceReady and initialized are true, and
 * after that it redraws on every fourth call. set_disp_col changes the colour the fade starts
 * from, and surfaceDestroyed stops further drawing.
 */
package jp.co.evneren.game.gcpuzzle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class EffectView extends SurfaceView implements
		SurfaceHolder.Callback {

	public SurfaceHolder holder;
  public Boolean surfaceReady = false;
  public Boolean initialized = false;

	public float width, height;
	public float density;
  public int dispColor;
  
  public Paint fillPaint, strokePaint;
	/**
	 * Counts steps once initialized, and drawing happens only when its low two bits are zero.
	 */
	public int frameCounter = 0;
	/**
	 * Runs from 0 to 6 and is never reset here, so a new colour fades from the current step
	 * onward.
	 */
	public int fadeStep = 0;
  
	/**
	 * One bounding box for each horizontal third of the view.
	 */
	public final RectF[] segmentRects = new RectF[3];
  
  public EffectView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (isInEditMode())
      return;
    
    Resources res = getResources();
		surfaceReady = false;
    DisplayMetrics wmetrics = res.getDisplayMetrics();
	  WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		disp.getMetrics(wmetrics);
		density = wmetrics.scaledDensity;

		dispColor = 0xFFff0022;

    fillPaint = new Paint();
    // Colour 0 is fully transparent, so the frames drawn in surfaceCreated show only the outlines.
    fillPaint.setColor(0);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setAntiAlias(false);
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setColor(res.getColor(R.color.effect_border));
   	holder = this.getHolder();
    holder.addCallback(this);    
  }

	public void step()
	{
		if (!surfaceReady)
			return;
			if (initialized) {
				// This is true at counts 0, 4, 8 and so on, which is every fourth step.
				if ((frameCounter & 3) == 0) {
					Canvas c = null;
					try {
						c = holder.lockCanvas();
						if (c != null) {
              int a = dispColor>>24&0xff;
              int r = dispColor>>16&0xff;
              int g = dispColor>> 8&0xff;
              int b = dispColor    &0xff;
              // fade each channel towards 0 over 6 steps
              int div = 6;
              int op = 0;
              // With op at 0 each channel becomes c*(6-s)/6; for example 255 at step 3 gives 127.
              // Alpha fades too, so at step 6 the fill is invisible.
              a = a*(div-fadeStep)+op*fadeStep;
              r = r*(div-fadeStep)+op*fadeStep;
              g = g*(div-fadeStep)+op*fadeStep;
              b = b*(div-fadeStep)+op*fadeStep;
              a/=div;
              r/=div;
              g/=div;
              b/=div;
              if (a>255)a=255;
              if (r>255)r=255;
              if (g>255)g=255;
              if (b>255)b=255;
              fillPaint.setColor((a<<24)|(r<<16)|(g<<8)|b);
              // The colour above is computed before this increment, so the first drawn frame uses
              // the full colour.
              if (fadeStep < 6)
                fadeStep++;
							drawSegments(c);
            }
          }
          finally {
						// Unlocking in finally releases the surface even if drawing throws.
						if (c != null)
							holder.unlockCanvasAndPost(c);
          }
        }
				frameCounter++;
      }
  }
  
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // The bounds are computed only on the first creation; surfaceChanged later updates width and
    // height but not these boxes.
    if (!surfaceReady) {
  		width = getWidth();
  		height = getHeight();

      for (int i = 0; i < 3; i++) {
	      // For a height of 300 the boxes span y 0-99, 100-199 and 200-299, each running from x 0
	      // to width-1.
	      segmentRects[i] = new RectF(
          0*density, 0+(height/3.0f)*i, width-0*density-1, 0+(height/3.0f)*(i+1)-1);
      }
    }
    drawFrame();
    drawFrame();
		surfaceReady = true;
  }

	public final void drawSegments(Canvas canvas)
	{
		canvas.drawColor(Color.BLACK);
    for (int i = 0; i < 3; i++) {
      canvas.drawOval(segmentRects[i], fillPaint);
      canvas.drawOval(segmentRects[i], strokePaint);
    }
	}

	public final void drawFrame()
	{
		Canvas canvas = null;
		try {
			canvas = holder.lockCanvas();
			if (canvas != null)
        drawSegments(canvas);
    }
    finally {
      if (canvas != null)
      	holder.unlockCanvasAndPost(canvas);
    }
  }
  /**
   * Takes effect at the next drawn step, blended at whatever fadeStep has reached.
   */
  public void set_disp_col(int col)
  {
    dispColor = col;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		width = w;
		height = h;
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
  }
}

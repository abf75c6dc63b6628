/*
 * Draws an animated horizontal progress bar as a row of stroke segments that slide along an
 * accelerating curve, each drawn twice, the second mirrored about x equal to the bounds width. A
 * runnable rescheduled every frame advances the shared offset and invalidates the drawable. Each
 * time the offset wraps, it raises a turn flag that draw consumes. While starting, one segment is
 * added per turn. Once the finishing flag is set, leading segments are dropped one per turn, the
 * bar is cleared from the left, and the animation stops.
 */
package com.norlalor.mobilelibrary.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.norlalor.mobilelibrary.R;

/*
 * Drawable that draws an animated progress bar.
 */

public class NorlalorProgressDrawable extends Drawable implements Animatable
{
	private boolean mNewTurn;
	private float mCurrentOffset;
	private float mFinishingOffset;
	private Paint paint;
	private Interpolator interpolator = new AccelerateInterpolator();
	private boolean isRunning = false;
	private int separatorLength;
	private int sectionsCount = 4;
	/**
	 * One section's share of the 0..1 range (0.25 with 4 sections); each time mCurrentOffset
	 * passes it, a new turn begins.
	 */
	private float maxOffset = 1.0f / sectionsCount;
	private boolean isFinishing = false;
	private int startSection = 0;
	private int currentSections = sectionsCount;

	public NorlalorProgressDrawable(Context context)
	{
		separatorLength = context.getResources().getDimensionPixelSize(R.dimen.padding_m);		
		paint = new Paint();
		paint.setStrokeWidth(context.getResources().getDimension(R.dimen.padding_xs));
		paint.setStyle(Paint.Style.STROKE);
		paint.setDither(false);
		paint.setAntiAlias(false);
		paint.setColor(context.getResources().getColor(R.color.norlalorOrange));
	}

	private static final float OFFSET_PER_FRAME = 0.01f;
	/**
	 * Integer division gives 16 ms per frame.
	 */
	private static final long FRAME_DURATION = 1000 / 60;

	@Override
	public void draw(Canvas canvas)
	{
		if (canvas != null)
		{
			if (mNewTurn)
			{
				mNewTurn = false;
				// While finishing, each turn hides one more leading section; after startSection
				// passes sectionsCount (the fifth turn with 4 sections), stop() ends the animation
				// and this frame draws nothing.
				if (isFinishing())
				{
					startSection++;
					if (startSection > sectionsCount)
					{
						stop();
						return;
					}
				}
				if (currentSections < sectionsCount) currentSections++;
			}
			drawStrokes(canvas, getBounds());
		}
	}

	private void drawStrokes(Canvas canvas, Rect bounds)
	{
		int boundsWidth = bounds.width();
		float prevValue = 0.0f;
		int width = boundsWidth + separatorLength + sectionsCount;
		int centerY = bounds.centerY();
		float xSectionWidth = 1.0f / sectionsCount;
		float xOffset;
		for (int i = 0; i <= currentSections; i++)
		{
			// Section i spans interpolated positions prev..xOffset, so widths grow to the right;
			// with offset 0 and 4 sections, section 2 covers ratios 0.0625 to 0.25, which is
			// 0.1875 of width.
			xOffset = xSectionWidth * i + mCurrentOffset;
			float prev = Math.max(0, xOffset - xSectionWidth);
			float ratio = interpolator.getInterpolation(Math.min(xOffset, 1));
			float prevRatio = interpolator.getInterpolation(prev);
			float ratioSectionWidth = Math.abs(prevRatio - ratio);
			float sectionWidth = (int) (width * ratioSectionWidth);
			// The gap after a section is at most separatorLength and never wider than the section
			// itself; it is dropped once the section reaches the end.
			float spaceLength = (sectionWidth + prev < width) ? Math.min(sectionWidth, separatorLength) : 0;
			float start = prevValue;
			float end = start + (sectionWidth > spaceLength ? sectionWidth - spaceLength : 0);
			if (end > start && i >= startSection)
			{
				float xFinishingOffset = interpolator.getInterpolation(Math.min(mFinishingOffset, 1.0f));
				// The start is clamped to the interpolated finishing position, so a growing
				// mFinishingOffset erases the bar from the left.
				start = Math.max(width * xFinishingOffset, Math.min(boundsWidth, start));
				float endX = Math.min(boundsWidth, end);
				drawLine(canvas, boundsWidth, start, centerY, endX, centerY);
			}
			prevValue = end + spaceLength;
		}

	}

	private void drawLine(Canvas canvas, int canvasWidth, float startX, float startY, float stopX, float stopY)
	{
		canvas.drawLine(startX, startY, stopX, stopY, paint);
		canvas.drawLine(canvasWidth * 2 - startX, startY, canvasWidth * 2 - stopX, stopY, paint);
	}

	@Override
	public void setAlpha(int alpha)
	{
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSPARENT;
	}

	@Override
	public void start()
	{
		if (!isRunning())
		{
			scheduleSelf(mUpdater, SystemClock.uptimeMillis() + FRAME_DURATION);
			invalidateSelf();
		}
	}

	@Override
	public void stop()
	{
		if (isRunning())
		{
			isRunning = false;
			unscheduleSelf(mUpdater);
			startSection = 0;
		}
	}

	@Override
	public void scheduleSelf(Runnable what, long when)
	{
		// Setting the flag here marks both start() and the updater's reschedule as running.
		isRunning = true;
		super.scheduleSelf(what, when);
	}

	@Override
	public boolean isRunning()
	{
		return isRunning;
	}
	
	public boolean isStarting()
	{
		return currentSections < sectionsCount;
	}
	
	public boolean isFinishing()
	{
		return isFinishing;
	}

	private final Runnable mUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Per-frame advance: 0.005 while finishing, 0.001 while starting, otherwise 0.003;
			// subtracting maxOffset keeps the remainder so motion stays smooth across turns.
			if (isFinishing()) 
			{
				mFinishingOffset += OFFSET_PER_FRAME / 2;
				mCurrentOffset += OFFSET_PER_FRAME / 2;
				if (mFinishingOffset >= 1.0f) stop();
			}
			else if (isStarting())
			{
				mCurrentOffset += OFFSET_PER_FRAME / 10;
			} else
			{
				mCurrentOffset += 0.003f;
			}
			if (mCurrentOffset >= maxOffset)
			{
				mNewTurn = true;
				mCurrentOffset -= maxOffset;
			}
			// Skipped when stop() ran earlier in this call, so no frame is scheduled after
			// stopping.
			if (isRunning()) scheduleSelf(mUpdater, SystemClock.uptimeMillis() + FRAME_DURATION);
			invalidateSelf();
		}
	};
}

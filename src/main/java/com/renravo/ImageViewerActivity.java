/*
 * Shows a full-size image taken from the src extra and lets the user pan with one finger and
 * pinch-zoom with two. onTouch keeps a mode of none, drag or zoom. Each gesture starts by copying
 * matrix into savedMatrix, and every move rebuilds matrix from that copy before applying it to the
 * view.
 */
package com.renravo;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

public class ImageViewerActivity extends Activity implements View.OnTouchListener
{
	Matrix  matrix      =new Matrix();
	Matrix  savedMatrix =new Matrix();

	/**
	 * 0 is none, 1 is drag and 2 is zoom; oldDist and midPoint are taken when a second finger
	 * lands.
	 */
	int   mode      =0; // NONE
	PointF  startPoint=new PointF();
	PointF  midPoint  =new PointF();
	float   oldDist   =1f;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);

		ImageView imageView=(ImageView)findViewById(R.id.imageView);

		String src=getIntent().getStringExtra("src");


		RequestOptions options=new RequestOptions();
		options.dontAnimate();


		// Removing _thumb from the path loads the full image instead of its thumbnail.
		String srcFull =src.replace("_thumb","");

		com.bumptech.glide.Glide.with(this)
			.load(srcFull)
			.apply(options)
			.into(imageView)
		;

		imageView.setOnTouchListener(this);

	}

	@Override
	public boolean onTouch(View v, MotionEvent rawEvent)
	{
		ImageView view=(ImageView)v;
		// The image matrix only takes effect with the MATRIX scale type, so that type is set on
		// every touch.
		view.setScaleType(ImageView.ScaleType.MATRIX);


		logTouchEvent(rawEvent);

		switch (rawEvent.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				startPoint.set(rawEvent.getX(), rawEvent.getY());
				Log.d("Touch", "mode=DRAG" ); //write to LogCat
				mode = 1;//DRAG;
				break;

			case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture, and a remaining finger does not drag until a
			// new first touch.
			case MotionEvent.ACTION_POINTER_UP:
				mode = 0;//NONE;
				Log.d("Touch", "mode=NONE" );
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(rawEvent);
				Log.d("Touch", "oldDist=" + oldDist );
				// Zoom starts only when the fingers are more than 5 pixels apart, so a near-zero
				// distance never becomes the divisor below.
				if (oldDist  > 5f)
				{
					savedMatrix.set(matrix);
					computeMidPoint(midPoint, rawEvent);
					mode = 2;//ZOOM;
					Log.d("Touch", "mode=ZOOM" );
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (mode == 1) // DRAG
				{
					// Starting from savedMatrix makes the shift absolute from the touch-down point
					// instead of adding up event by event.
					matrix.set(savedMatrix);
					matrix.postTranslate(
						rawEvent.getX() - startPoint.x,
						rawEvent.getY() - startPoint.y
					);
				}
				else if (mode == 2) // ZOOM
				{
					float newDist = spacing(rawEvent);
					Log.d("Touch", "newDist=" + newDist );
					if (newDist > 5f)
					{
						matrix.set(savedMatrix);
						// Ratio of the current spacing to the starting spacing, applied around the
						// fixed midpoint: fingers 100 px apart at the start and 150 px now give a
						// scale of 1.5.
						float scale = newDist / oldDist;
						matrix.postScale(scale, scale, midPoint.x, midPoint.y);
					}
				}
			break;
		}


		view.setImageMatrix(matrix);


		return true;
	}


	/**
	 * Distance between pointers 0 and 1, so it needs two pointers; (100,200) and (160,280) give
	 * sqrt(60²+80²) = 100.
	 */
	private float spacing(MotionEvent rawEvent)
	{
		int pointerIndex0=0;
		int pointerIndex1=1;

		float x = rawEvent.getX(pointerIndex0) - rawEvent.getX(pointerIndex1);
		float y = rawEvent.getY(pointerIndex0) - rawEvent.getY(pointerIndex1);
		return (float)Math.sqrt(x * x + y * y);
	}

	/**
	 * Stores the average of pointers 0 and 1, for example (130,240) for the points above.
	 */
	private void computeMidPoint(PointF point, MotionEvent rawEvent)
	{
		int pointerIndex0=0;
		int pointerIndex1=1;

		float x = rawEvent.getX(pointerIndex0) + rawEvent.getX(pointerIndex1);
		float y = rawEvent.getY(pointerIndex0) + rawEvent.getY(pointerIndex1);
		point.set(x / 2, y / 2);
	}





	// Show an event in the LogCat view, for debugging
	private void logTouchEvent(MotionEvent rawEvent)
	{
		// Writes one debug line per event, such as event ACTION_MOVE[#0(pid 0)=120,340;#1(pid
		// 1)=300,500].
		String[] names = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
		"POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
		StringBuilder sb = new StringBuilder();
		int action = rawEvent.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		sb.append("event ACTION_" ).append(names[actionCode]);
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN
		|| actionCode == MotionEvent.ACTION_POINTER_UP)
		{
			// For pointer events, the bits above the action code give the pointer index.
			sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			sb.append(")" );
		}
		sb.append("[" );
		for (int i = 0; i < rawEvent.getPointerCount(); i++)
		{
			sb.append("#" ).append(i);
			sb.append("(pid " ).append(rawEvent.getPointerId(i));
			sb.append(")=" ).append((int) rawEvent.getX(i));
			sb.append("," ).append((int) rawEvent.getY(i));
			if (i + 1 < rawEvent.getPointerCount())
				sb.append(";" );
		}
		sb.append("]" );
		Log.d("Touch Events ---------", sb.toString());
	}

}

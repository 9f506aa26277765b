/*
 * Shows a full-screen swipeable sequence of six layouts with a row of dots marking the current
 * page. The adapter inflates each page from layoutIds and the page-change listener redraws the
 * dots. A page whose layout holds btnEnter closes the activity.
 */
package com.renravo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DemoActivity extends AppCompatActivity
{
	private ViewPager viewPager;
	private DemoPagerAdapter pagerAdapter;
	private LinearLayout dotsLayout;
	private TextView[] dots;
	private int[] layoutIds;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);


		android.support.v7.app.ActionBar actionBar=getSupportActionBar();
		if (actionBar!=null)
			actionBar.hide();


		viewPager   = (ViewPager)findViewById(R.id.view_pager);
		dotsLayout  = (LinearLayout)findViewById(R.id.layoutDots);
		// Pages are listed from item6 to item1, so index 0 is item6 and the last index is item1.
		layoutIds   = new int[]
		{
			R.layout.activity_demo_item6,
			R.layout.activity_demo_item5,
			R.layout.activity_demo_item4,
			R.layout.activity_demo_item3,
			R.layout.activity_demo_item2,
			R.layout.activity_demo_item1
		};



		// adding bottom dots
		updateDots(0);


		pagerAdapter=new DemoPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(pageChangeListener);


		// ViewPager clamps an index past the end to the last page, so the pager opens on item1;
		// because the listener is already attached, the red dot follows it.
		viewPager.setCurrentItem(layoutIds.length + 1);

	}


	/**
	 * Rebuilds every dot on each call and colours the one at currentPage red; the length check
	 * skips colouring when there are no pages.
	 */
	private void updateDots(final int currentPage)
	{
		dots = new TextView[layoutIds.length];

		dotsLayout.removeAllViews();
		for (int i = 0; i < dots.length; i++)
		{
			dots[i] = new TextView(DemoActivity.this);
			dots[i].setText(Html.fromHtml("&#8226;"));
			dots[i].setTextSize(35);
			dotsLayout.addView(dots[i]);
		}

		if (dots.length > 0)
			dots[currentPage].setTextColor(Color.RED);
	}


	//  viewpager pagechange listener
	ViewPager.OnPageChangeListener pageChangeListener=new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageSelected(int position)
		{
			updateDots(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}
	};


	//  swipe adapter
	public class DemoPagerAdapter extends PagerAdapter
	{
		private LayoutInflater layoutInflater;

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates without attaching, then adds the view itself and returns it as the page
			// key, which isViewFromObject compares by identity and destroyItem removes.
			View view=layoutInflater.inflate(layoutIds[position], container, false);


			Button btnEnter=(Button)view.findViewById(R.id.btnEnter);
			// Only pages whose layout has btnEnter get this handler, which closes the walkthrough.
			if (btnEnter!=null)
			{
				btnEnter.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						finish();
					}
				});
			}


			container.addView(view);
			return view;
		}

		@Override
		public int getCount()
		{
			return layoutIds.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			View view = (View)object;
			container.removeView(view);
		}
	}
}

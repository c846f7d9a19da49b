/*
 * Builds a two-page swipe screen. The first page holds a lyrics fragment and the second a
 * PlayerFragment. Config.internal_player decides whether the lyrics page is TestoIntFragment or
 * TestoExtFragment, and the other lyrics views are paused through their static pause() methods
 * first. Dot indicators under the pager follow the selected page. They are drawn in the round or
 * square row according to Config.isSquare, which MainActivity sets when it detects the screen
 * shape.
 */
package com.x3.angolotesti;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.x3.angolotesti.adapter.PagerAdapter;
import com.x3.angolotesti.fragment.PlayerFragment;
import com.x3.angolotesti.fragment.TestoExtFragment;
import com.x3.angolotesti.fragment.TestoIntFragment;
import com.x3.angolotesti.utils.Config;

public class MusicActivity extends FragmentActivity {

	PagerAdapter adapter;
	Bundle bundle;
	PlayerFragment playerFragment;
	TestoExtFragment testoExtFragment;
	TestoIntFragment testoFragment;

	private ViewPager mPager;
	private ImageView mFirstIndicator_cir,mSecondIndicator_cir,mFirstIndicator_sqr,mSecondIndicator_sqr;
	LinearLayout ll_cir,ll_sqr;

	/**
	 * Must run after setContentView, because every lookup here reads the activity_music layout.
	 */
	private void setupViews() {
		mPager = (ViewPager) findViewById(R.id.pager);
		mFirstIndicator_cir = (ImageView) findViewById(R.id.indicator_0_cir);
		mSecondIndicator_cir = (ImageView) findViewById(R.id.indicator_1_cir);

		mFirstIndicator_sqr = (ImageView) findViewById(R.id.indicator_0_sqr);
		mSecondIndicator_sqr = (ImageView) findViewById(R.id.indicator_1_sqr);

		ll_cir = (LinearLayout) findViewById(R.id.ll_dot_cir);
		ll_sqr = (LinearLayout) findViewById(R.id.ll_dot_sqr);

		// Fragments are added in page order: lyrics first (index 0), player second (index 1).
		// setIndicator relies on that order.
		adapter = new PagerAdapter(getSupportFragmentManager());

		// The lyrics views that are not used are paused, and any exception from those static calls
		// is only printed, so page setup continues.
		if(!Config.internal_player){

			try{
				TestoIntFragment.pause();
				LyricsInbuiltActivity.pause();
				LyricsActivity.pause();
			}catch(Exception e){
				e.printStackTrace();
			}

			testoExtFragment = new TestoExtFragment();
			// Bundle of arguments
			testoExtFragment.setArguments(bundle);
			playerFragment = new PlayerFragment();

			adapter.addFragment(testoExtFragment);

		}else{

			try{
				TestoExtFragment.pause();
				LyricsInbuiltActivity.pause();
				LyricsActivity.pause();
			}catch(Exception e){
				e.printStackTrace();
			}

			testoFragment = new TestoIntFragment();
			// Bundle of arguments
			testoFragment.setArguments(bundle);
	        playerFragment = new PlayerFragment();

	        adapter.addFragment(testoFragment);
		}

		adapter.addFragment(playerFragment);
		// Draws the dots for page 0 before the adapter is attached, since the pager starts on its
		// first page.
		setIndicator(0);

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setIndicator(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Attached last, after both fragments are in the adapter, so the pager sees both pages
		// from the start.
		mPager.setAdapter(adapter);
	}

	/**
	 * Fills the dot for the selected page and empties the other, in the row that matches
	 * Config.isSquare. For example, with isSquare true and index 1, the square row shows with the
	 * first dot empty and the second full. Indices other than 0 and 1 change nothing.
	 */
	private void setIndicator(int index) {
		switch (index) {
		case 0:

			if(!Config.isSquare){
				ll_cir.setVisibility(View.VISIBLE);
				ll_sqr.setVisibility(View.GONE);

				mFirstIndicator_cir.setImageResource(R.drawable.full_10);
				mSecondIndicator_cir.setImageResource(R.drawable.empty_10);
			}
			else{
				ll_cir.setVisibility(View.GONE);
				ll_sqr.setVisibility(View.VISIBLE);

				mFirstIndicator_sqr.setImageResource(R.drawable.full_10);
				mSecondIndicator_sqr.setImageResource(R.drawable.empty_10);
			}

			break;

		case 1:

			if(!Config.isSquare){
				ll_cir.setVisibility(View.VISIBLE);
				ll_sqr.setVisibility(View.GONE);

				mFirstIndicator_cir.setImageResource(R.drawable.empty_10);
				mSecondIndicator_cir.setImageResource(R.drawable.full_10);
			}
			else{
				ll_cir.setVisibility(View.GONE);
				ll_sqr.setVisibility(View.VISIBLE);

				mFirstIndicator_sqr.setImageResource(R.drawable.empty_10);
				mSecondIndicator_sqr.setImageResource(R.drawable.full_10);
			}

			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music);
		setupViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}

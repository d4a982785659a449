/*
 * Shows a six-page swipeable tutorial built on the cleveroad sliding tutorial library, then hands
 * off to MainActivity. onCreate makes the status bar see-through, reads whether MainActivity
 * opened it, and installs the tutorial fragment on a fresh start. TutorialPagesProvider supplies
 * each page's layout and animated views. OnSkipClickListener records that the intro was seen and
 * starts MainActivity, asking for a PIN prompt when the intro was not opened from MainActivity and
 * a PIN is enabled. A static reference to the live instance answers isFromMain.
 */
package com.lorsara.afile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.IndicatorOptions;
import com.cleveroad.slidingtutorial.PageOptions;
import com.cleveroad.slidingtutorial.TransformItem;
import com.cleveroad.slidingtutorial.TutorialFragment;
import com.cleveroad.slidingtutorial.TutorialOptions;
import com.cleveroad.slidingtutorial.TutorialPageOptionsProvider;
import com.lorsara.afile.database.TinyDB;
import com.lorsara.cloud.R;

public class IntroActivity extends Activity {
	private int[] mPagesColors;
	private static final int TOTAL_PAGES = 6;
	/**
	 * Modulus used in TutorialPagesProvider; it equals TOTAL_PAGES, so each position maps to its
	 * own page.
	 */
	private static final int ACTUAL_PAGES_COUNT = 6;
	/**
	 * Set in onCreate and cleared in onDestroy; only isFromMain reads it.
	 */
	private static IntroActivity mThis = null;
	private boolean fromMain = false;
	/**
	 * Opens MainActivity from any context; it does not start this activity.
	 */
	public static void start(Context context) {
		Intent i = new Intent(context, MainActivity.class);
		context.startActivity(i);
	}
	/**
	 * Returns false whenever no instance is alive, however the last one was started.
	 */
	public static boolean isFromMain() {
		if (mThis == null)
			return false;
		else
			return mThis.fromMain;
	}
	protected void onDestroy() {
		// Cleared only if it still points to this instance, so a newer instance that already
		// replaced it in onCreate is not lost.
		if (mThis == this) mThis = null;

		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThis = this;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Draw behind the status bar
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

			// status bar color
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			}
		}

		// fromMain stays false unless the launching intent carries main_intro.
		final Intent myIntent = getIntent();
		if (myIntent.hasExtra("main_intro"))
			fromMain = myIntent.getBooleanExtra("main_intro", false);

		setContentView(R.layout.activity_intro);

		// On recreation the fragment manager restores the tutorial fragment itself, so it is added
		// only when there is no saved state.
		if (savedInstanceState == null) {
			replaceTutorialFragment();
		}

	}

	public void replaceTutorialFragment() {
		final IndicatorOptions indicatorOptions = IndicatorOptions.newBuilder(this)
				.setSelectedElementColorRes(R.color.colorPrimaryDark)
				.setElementSizeRes(R.dimen.intro_indicator_size)
				.build();
		final TutorialOptions tutorialOptions = TutorialFragment.newTutorialOptionsBuilder(this)
				.setUseAutoRemoveTutorialFragment(false)
				.setUseInfiniteScroll(false)
				.setPagesCount(TOTAL_PAGES)
				.setIndicatorOptions(indicatorOptions)
				.setTutorialPageProvider(new TutorialPagesProvider())
				.setOnSkipClickListener(new OnSkipClickListener(this))
				.build();
		final TutorialFragment tutorialFragment = TutorialFragment.newInstance(tutorialOptions);
		getFragmentManager().beginTransaction().replace(R.id.container, tutorialFragment).commit();

	}


	private static final class TutorialPagesProvider implements TutorialPageOptionsProvider {
		@Override
		@NonNull
		public PageOptions provide(final int position) {

			// The modulus keeps positions 0 to 5 on their own cases, and 6 maps back to 0; a
			// negative position leaves a negative remainder and reaches the default branch.
			int page_position = position % ACTUAL_PAGES_COUNT;
			final int layoutId;
			final TransformItem[] transformItems;
			switch (page_position) {
			case 0: {
				layoutId = R.layout.fragment_intro_1;
				// The float given with each view is its shift coefficient, so views with different
				// values slide at different rates while swiping.
				transformItems = new TransformItem[]{
						TransformItem.create(R.id.ivFirstImage, Direction.RIGHT_TO_LEFT, 0.07F),
						TransformItem.create(R.id.tv1, Direction.LEFT_TO_RIGHT, 0.14F),
				};
				break;
			}
			case 1: {
				layoutId = R.layout.fragment_intro_2;
				transformItems = new TransformItem[]{
						TransformItem.create(R.id.ivFirstImage, Direction.RIGHT_TO_LEFT, 0.07F),
						TransformItem.create(R.id.tv1, Direction.LEFT_TO_RIGHT, 0.14F),
						TransformItem.create(R.id.tv2, Direction.LEFT_TO_RIGHT, 0.28F)
				};
				break;
			}
			case 2: {
				layoutId = R.layout.fragment_intro_3;
				transformItems = new TransformItem[]{
						TransformItem.create(R.id.ivFirstImage, Direction.RIGHT_TO_LEFT, 0.07F),
						TransformItem.create(R.id.ivSecondImage, Direction.LEFT_TO_RIGHT, 0.21F),
						TransformItem.create(R.id.tv1, Direction.LEFT_TO_RIGHT, 0.14F),
						TransformItem.create(R.id.tv2, Direction.LEFT_TO_RIGHT, 0.21F)
				};
				break;
			}
			case 3: {
				layoutId = R.layout.fragment_intro_4;
				transformItems = new TransformItem[]{
						TransformItem.create(R.id.ivFirstImage, Direction.RIGHT_TO_LEFT, 0.07F),
						TransformItem.create(R.id.tv1, Direction.LEFT_TO_RIGHT, 0.14F),
						TransformItem.create(R.id.tv2, Direction.LEFT_TO_RIGHT, 0.21F)
				};
				break;
			}
			case 4: {
				layoutId = R.layout.fragment_intro_5;
				transformItems = new TransformItem[]{
						TransformItem.create(R.id.ivFirstImage, Direction.RIGHT_TO_LEFT, 0.07F),
						TransformItem.create(R.id.tv1, Direction.LEFT_TO_RIGHT, 0.14F),
						TransformItem.create(R.id.tv2, Direction.LEFT_TO_RIGHT, 0.21F)
				};
				break;
			}
			case 5: {
				layoutId = R.layout.fragment_intro_6;
				transformItems = new TransformItem[]{
						TransformItem.create(R.id.ivFirstImage, Direction.RIGHT_TO_LEFT, 0.07F),
						TransformItem.create(R.id.tv1, Direction.LEFT_TO_RIGHT, 0.14F),
				};
				break;
			}

			default: {
				throw new IllegalArgumentException("Unknown position: " + page_position);
			}
			}

			return PageOptions.create(layoutId, page_position, transformItems);
		}
	}

	/**
	 * Non-static, so it can use IntroActivity.this and read fromMain.
	 */
	private final class OnSkipClickListener implements View.OnClickListener {
		@NonNull
		private final Context mContext;

		OnSkipClickListener(@NonNull final Context context) {
			mContext = context.getApplicationContext();
		}

		@Override
		public void onClick(@NonNull final View view) {
			TinyDB settings = new TinyDB(IntroActivity.this);
			settings.putBoolean("PREF_INTRO_STARTED", true);
			// When the intro was not opened from MainActivity and a PIN is enabled, MainActivity
			// gets askpin=true; otherwise it starts with no extras.
			if (!fromMain && ScreenLockActivity.getPinEnable(IntroActivity.this)) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("askpin", true);
				intent.putExtras(bundle);
				intent.setClass(IntroActivity.this, MainActivity.class);
				startActivity(intent);
			}
			else
				startActivity(new Intent(IntroActivity.this, MainActivity.class));

			// Finishing removes the intro from the back stack, so pressing back in MainActivity
			// does not return to it.
			finish();
		}
	}
}

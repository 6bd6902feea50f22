/*
 * Hosts a sliding side menu whose MenuBar lists entries, each backed by a MenuTab that shows a
 * fragment in the dashboard root. preInit builds the menu before onCreate registers the ranking
 * entry, and onPostCreate attaches the menu once the activity is set up. Child screens opened
 * through open are started for a result. If any of them returns RESULT_OK, the dashboard finishes
 * and relaunches the login screen.
 */
package com.cyvivo.iuandroid.lys;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cyvivo.microy.frag.RankingFragment;
import com.cyvivo.microy.view.MenuBar;

import im.apollox.slidingmenu.SlidingMenu;
import im.apollox.utils.Utils;

public class DashBoard extends AbsActivity {
	private SlidingMenu mSlideMenu;
	private MenuBar mMenuBar;

	public void showMenu(boolean bool) {
		if (bool) {
			mSlideMenu.showMenu();
		} else {
			mSlideMenu.showContent();
		}
	}

	/**
	 * Closes the menu first so the content is showing on return. Request code 0 is not checked in
	 * onActivityResult.
	 */
	public void open(Class<?> clazz) {
		showMenu(false);
		Intent i = new Intent(this, clazz);
		startActivityForResult(i, 0);
	}

	public void backHome() {
		mMenuBar.backHome();
	}

	public void exit() {
		new AlertDialog.Builder(this)
				.setTitle("确认退出吗？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						MicroyPref.clear(DashBoard.this);
						setResult(RESULT_OK);
						finish();

					}
				})
				.setNegativeButton("返回", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 点击"返回"后的操作,这里不设置没有任何操作
					}
				}).show();
	}

	/**
	 * Reports RESULT_OK to this activity's own caller before finishing, then launches
	 * LoginActivity as a new screen.
	 */
	public void restart() {
		Intent i = new Intent(this, LoginActivity.class);
		setResult(RESULT_OK);
		finish();
		startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dash_board);

		preInit();

		Bundle b = new Bundle();

		mMenuBar.addMenu(R.drawable.ranking, R.string.ranking, new MenuTab(
				this, RankingFragment.class));

		mMenuBar.bindExit();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mSlideMenu.attachToActivity(this, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		mMenuBar.setProfile();
		if (resultCode == RESULT_OK) {
			restart();
		}
	}

	@Override
	public void onBackPressed() {
	}

	private void preInit() {
		mSlideMenu = new SlidingMenu(this);
		mMenuBar = new MenuBar(this);
		mSlideMenu.setMenu(mMenuBar);
		mSlideMenu.setMode(1);
		mSlideMenu.setShadowWidth(Utils.dp2px(60));
		mSlideMenu.setShadowDrawable(R.drawable.menu_shadow);
		mSlideMenu.setBehindOffset(Utils.getWidth() - Utils.dp2px(200));
		mSlideMenu.setFadeDegree(0.35f);
		mSlideMenu.setTouchModeAbove(1);
	}

	/**
	 * Creates its fragment once, on first selection, and afterwards only attaches or detaches it,
	 * so the same fragment instance survives being hidden.
	 */
	public static class MenuTab {
		private Fragment mFragment;
		private final Class<?> mClazz;
		private final Bundle mBundle;
		private final DashBoard mContext;

		public MenuTab(DashBoard activity, Class<?> clazz) {
			this(activity, clazz, null);
		}

		public MenuTab(DashBoard activity, Class<?> clazz, Bundle bundle) {
			mContext = activity;
			mClazz = clazz;
			mBundle = bundle;
		}

		public void onTabSelected() {
			FragmentTransaction ft = mContext.getFragmentManager()
					.beginTransaction();
			// First selection instantiates the class by name with the stored bundle, which may be
			// null, and adds it under dash_board_root.
			if (mFragment == null) {
				mFragment = Fragment.instantiate(mContext, mClazz.getName(),
						mBundle);
				ft.add(R.id.dash_board_root, mFragment).commit();
			} else {
				ft.attach(mFragment).commit();
			}

			mContext.showMenu(false);
		}

		public void onTabReSelected() {
			mContext.showMenu(false);
		}

		public void onTabUnSelected() {

			// Does nothing if the tab was never selected, since no fragment exists yet to detach.
			if (mFragment != null) {
				FragmentTransaction ft = mContext.getFragmentManager()
						.beginTransaction();
				ft.detach(mFragment).commit();
			}
		}
	}

}

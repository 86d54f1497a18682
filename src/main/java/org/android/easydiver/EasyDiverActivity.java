/*
 * Hosts the app's screens behind a navigation drawer: picking a drawer row swaps a fragment into
 * the content frame, starts another activity, or finishes this one. The drawer toggle is kept in
 * step with the toolbar through the create, configuration and menu callbacks. New intents are
 * relayed to at most one registered listener, which DivesListFragment sets when its activity is
 * created and clears when its view is destroyed. The banner ad is loaded once in onCreate and then
 * paused, resumed and destroyed with the activity.
 */
package org.android.easydiver;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class EasyDiverActivity extends ActionBarActivity {

	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private String[] mLeftTitles;
	/**
	 * Holds one listener at a time; a new registration replaces the old one.
	 */
	private onNewIntentListener deligate = null;
	private AdView madView = null;

	// Provide listener hooks for Fragments to receive onNewIntent() calls
	public interface onNewIntentListener {
		void onNewIntentOccured(Intent intent);
	}

	public EasyDiverActivity() {
	}

	public void setOnNewIntentListener(onNewIntentListener candidate) {
		deligate = candidate;
	}

	public void clearOnNewIntentListener() {
		deligate = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// With no listener set, a new intent is handled only by the superclass.
		if (deligate != null) {
			deligate.onNewIntentOccured(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Toolbar mTb = (Toolbar) findViewById(R.id.main_menu_toolbar);
		setSupportActionBar(mTb);
		mLeftTitles = getResources().getStringArray(R.array.drawer_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		// set a custom adapter
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.main_list, mLeftTitles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Inflate new layout for item if necessary
					convertView = getLayoutInflater().inflate(R.layout.main_list, parent, false);
				}
				// set title
				((TextView) convertView.findViewById(android.R.id.list)).setText(getItem(position));
				// Set icon
				ImageView iv = (ImageView) convertView.findViewById(R.id.left_image);
				// Icons are picked by position and must stay in step with the order of
				// R.array.drawer_array and with selectItem; a position above 5 keeps whatever icon
				// the recycled or newly inflated view already had.
				switch (position) {
					case 0:
						iv.setImageResource(R.drawable.diver_avatar);
						break;
					case 1:
						iv.setImageResource(R.drawable.plan);
						break;
					case 2:
						iv.setImageResource(R.drawable.stat);
						break;
					case 3:
						iv.setImageResource(R.drawable.places);
						break;
					case 4:
						iv.setImageResource(android.R.drawable.ic_menu_preferences);
						break;
					case 5:
						iv.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
						break;
				}
				return convertView;
			}
		});
		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The drawer closes on every pick, including ones that start another activity.
				mDrawerLayout.closeDrawer(mDrawerList);
				selectItem(position);
			}
		});
		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		mTb, R.string.app_name, /*
								 * "open drawer" description for accessibility
								 */
		R.string.app_name /* "close drawer" description for accessibility */
		);
		// The toggle listens to drawer slides here and handles the navigation button through
		// onOptionsItemSelected.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// The dive list is shown on a fresh start. On recreation, the restored fragment stays.
		if (savedInstanceState == null) selectItem(0);
		// The lifecycle methods below call the ad view directly, so the main layout must contain
		// it.
		madView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		madView.loadAd(adRequest);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	// Passes options menu selection on to drawer toggle
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Positions 0 to 2 replace the content frame with a new fragment instance, 3 and 4 start
	 * activities and leave the current fragment, 5 finishes the activity, and any other position
	 * does nothing. Fragment.instantiate needs each fragment class to have a public no-argument
	 * constructor.
	 */
	private void selectItem(int position) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment f = null;
		Class<?> clz = null;
		switch (position) {
			case 0:
				clz = DivesListFragment.class;
				break;
			case 1:
				clz = CalcDives.class;
				break;
			case 2:
				clz = StatsFragment.class;
				break;
			case 3: // insert point on map
				Intent intent = new Intent(Intent.ACTION_INSERT, null, EasyDiverActivity.this, MapsActivity.class);
				EasyDiverActivity.this.startActivity(intent);
				break;
			case 4: // set prefs
				Intent intent2 = new Intent(EasyDiverActivity.this, SetPrefs.class);
				EasyDiverActivity.this.startActivity(intent2);
				break;
			case 5:
				finish();
				break;
		}
		if (clz != null) {
			f = Fragment.instantiate(this, clz.getName(), null);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, f);
			// The commit runs asynchronously, so the new fragment is not attached when this method
			// returns.
			fragmentTransaction.commit();
		}
	}

	@Override
	protected void onPause() {
		// The ad view follows the activity lifecycle: paused here, resumed in onResume and
		// released in onDestroy.
		madView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		madView.resume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		madView.destroy();
		super.onDestroy();
	}
}

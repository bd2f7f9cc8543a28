/*
 * Provides the navigation drawer list and ties it to the activity's DrawerLayout, toggle and
 * action bar. Items are appended with addItem and shown after refresh. attachToActivity must run
 * before setDrawerEnabled, because only it sets drawerLayout and drawerToggle. List clicks are not
 * passed on directly: onItemClick stores the click and closes the drawer, and DrawerToggleListener
 * hands the stored click to the outside listener once the drawer has closed, while it also
 * forwards drawer events to the toggle and switches the action bar title.
 */
package de.mireno.gpsdude;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MainDrawerView extends ListView implements AdapterView.OnItemClickListener {

	/**
	 * fragmentId is handed back through getDrawerItem; MainActivity passes it to showFragment.
	 */
	public class DrawerItem {
		int iconResId;
		int titleResId;
		int fragmentId;
	}

	private class DrawerHolder {
		ImageView icon;
		TextView text; 
	}

	/**
	 * Holds the arguments of one click until the drawer has closed.
	 */
	private class ItemClick {
		AdapterView<?> parent;
		View view; 
		int position;
		long id;
		ItemClick(AdapterView<?> parent, View view, int position, long id) {
			this.parent = parent; 
			this.view = view; 
			this.position = position; 
			this.id = id;
		}
	}

	private class DrawerAdapter extends ArrayAdapter<DrawerItem> {
		public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
			super(context, R.layout.drawer_listrow, items); 
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// An inflated row keeps its DrawerHolder in its tag, so recycled rows skip the
			// findViewById lookups.
			DrawerHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_listrow, parent, false);
				holder = new DrawerHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.drawer_icon);
				holder.text = (TextView) convertView.findViewById(R.id.drawer_text);
				convertView.setTag(holder);
			} else {
				holder = (DrawerHolder) convertView.getTag();
			}
			// Reads the outer items list, the same list the adapter was built with.
			holder.icon.setImageResource(items.get(position).iconResId);
			holder.text.setText(items.get(position).titleResId);
			return convertView;
		}
	}

	private DrawerAdapter adapter;
	private ArrayList<DrawerItem> items;
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private AppCompatActivity activity;
	private ActionBarDrawerToggle drawerToggle;
	private ActionBarHelper actionBarHelper;
	private AdapterView.OnItemClickListener itemClickListener;
	private ItemClick pendingItemClick;

	public MainDrawerView(Context context) {
		super(context);
		initView(context);
	}
	public MainDrawerView(Context context, AttributeSet attr) {
		super(context, attr);
		initView(context);
	}
	public MainDrawerView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		initView(context);
	}
	private void initView(Context context) {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		items = new ArrayList<DrawerItem>();
		adapter = new DrawerAdapter(context, items);
		setAdapter(adapter);
		// The list always reports clicks to this view; setOnItemClickListener below only stores
		// the outside listener.
		super.setOnItemClickListener(this);
	}

	public void addItem(int icon, int text, int fragmentId) {
		DrawerItem item = new DrawerItem();
		item.iconResId = icon;
		item.titleResId = text;
		item.fragmentId = fragmentId;
		// The new item is not shown until refresh notifies the adapter.
		items.add(item);
	}
	public void refresh() {
		adapter.notifyDataSetChanged();
	}
	public DrawerItem getDrawerItem(int pos) {
		return items.get(pos);
	}

	public void attachToActivity(AppCompatActivity activity) {
		this.activity = activity;
		drawerLayout = (DrawerLayout) this.activity.findViewById(R.id.drawer_layout);
		// DrawerToggleListener forwards every drawer event to drawerToggle, which is created at
		// the end of this method.
		drawerLayout.setDrawerListener(new DrawerToggleListener());
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START); //--Add drawer shadow
		actionBarHelper = new ActionBarHelper();
		// Needs the activity's support action bar, so setSupportActionBar must have been called
		// first, as MainActivity does.
		actionBarHelper.init();
		drawerToggle = new ActionBarDrawerToggle(this.activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
	}
	public void setDrawerEnabled(boolean enable) {
		drawerToggle.setDrawerIndicatorEnabled(enable);
		// Disabling hides the indicator and locks the drawer closed, so it cannot be swiped open
		// on a pushed page.
		drawerLayout.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	public boolean isDrawerIndicatorEnabled() {
		// Returns false before attachToActivity, while no toggle exists.
		return (drawerToggle!=null) && drawerToggle.isDrawerIndicatorEnabled();
	}
	public boolean handleToggleItem(MenuItem item) {
		return (drawerToggle!=null) && drawerToggle.onOptionsItemSelected(item);
	}
	public void syncDrawerState() {
		if (drawerToggle!=null)
			drawerToggle.syncState();
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		// The listener is stored rather than passed to super, so clicks keep going through
		// onItemClick.
		itemClickListener = listener;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A second click before the drawer closes replaces the stored one; with no listener set,
		// nothing is stored.
		if (itemClickListener!=null)
			pendingItemClick = new ItemClick(parent, view, position, id);
		// Closing the drawer leads to onDrawerClosed, where the stored click is delivered.
		if (drawerLayout!=null)
			drawerLayout.closeDrawer(MainDrawerView.this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle!=null)
			drawerToggle.onConfigurationChanged(newConfig);
	}

	private class DrawerToggleListener implements DrawerLayout.DrawerListener {
		@Override
		public void onDrawerStateChanged(int newState) {
			drawerToggle.onDrawerStateChanged(newState);
		}
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			drawerToggle.onDrawerSlide(drawerView, slideOffset);
		}
		@Override
		public void onDrawerOpened(View drawerView) {
			drawerToggle.onDrawerOpened(drawerView);
			actionBarHelper.showOpenTitle();
		}
		@Override
		public void onDrawerClosed(View drawerView) {
			drawerToggle.onDrawerClosed(drawerView);
			actionBarHelper.showClosedTitle();
			// Deliver the item click once the drawer has closed
			if (pendingItemClick!=null) {
				// The click is delivered once and then cleared. itemClickListener is not null
				// here, because a click is only stored while it is set.
				itemClickListener.onItemClick(pendingItemClick.parent, pendingItemClick.view, 
						pendingItemClick.position, pendingItemClick.id);
				pendingItemClick = null;
			}
		}
	}

	private class ActionBarHelper {
		private final ActionBar actionBar;
		private CharSequence openTitle;
		private CharSequence closedTitle;

		ActionBarHelper() {
			actionBar = activity.getSupportActionBar();
		}

		/**
		 * Both titles start as the activity title, so opening and closing the drawer show the same
		 * title.
		 */
		public void init() {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			//--Set initial open/closed titles
			openTitle = closedTitle = activity.getTitle();
		}
		public void showClosedTitle() {
			actionBar.setTitle(closedTitle);
		}
		public void showOpenTitle() {
			actionBar.setTitle(openTitle);
		}
	}
}

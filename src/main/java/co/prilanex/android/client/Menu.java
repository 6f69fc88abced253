/*
 * Slide-in side menu built as a ScrollView that is hidden by pushing its RelativeLayout left
 * margin to minus its own width. The constructor builds a portrait layout with one item column or
 * a landscape layout with two, and both builders end in updateContent. updateContent fills the
 * title, subtitle and clickable link items from a JSON object and applies Skin colors. show and
 * hide animate the shared _layoutParams margin over 300 ms, setVisible and setHiden jump without
 * animation, and a leftward fling seen in dispatchTouchEvent hides the menu.
 */
package co.prilanex.android.client;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.prilanex.android.imagefromurl.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu extends ScrollView implements OnGestureListener, OnClickListener {
	static final String TAG = "PrilaNexMenu";

	/**
	 * Receives followLink calls from item clicks; when it is null, clicks do nothing.
	 */
	private MenuEventsListener _eventsListener;
	// Views and Layouts
	private ImageView _logo;
	private ImageView _userAvatar;
	private TextView _titleLabel;
	private TextView _subTitleLabel;
	private LinearLayout _itemsLayout;
	private LinearLayout _rightItemsLayout;
	private LinearLayout _itemsLayoutsContainer;
	private ImageButton _menuButton;

	// State
	private String _title;
	private String _subTitle;
	/**
	 * Records the target state and is flipped as soon as an animation starts, so a second show or
	 * hide during the 300 ms is ignored.
	 */
	private boolean _visible;

	private int dip(float px) {
		return Ui.dip(_context, px);
	}

	// Items
	private ArrayList<Item> _items = new ArrayList<Item>();
	private Context _context;
	ImageLoader _imageLoader;

	/**
	 * _context must be an Activity, because the layout builders cast it to Activity when they
	 * create a Skin.
	 */
	public Menu(Context context, MenuEventsListener eventsListener) {
		super(context);
		_context = context;
		_imageLoader = new ImageLoader(_context);

		_eventsListener = eventsListener;
		_gestureDetector = new GestureDetector(this);

		setOnClickListener(this);
		// Orientation is read only here, so a later rotation changes nothing until
		// displayPortraitMenu or displayLandscapeMenu is called again.
		if(screenIsLandscape()) {
			displayLandscapeMenu();

		} else {
			displayPortraitMenu();
		}
	}
	
	/**
	 * Infers the device's natural orientation by comparing the current rotation with the current
	 * configuration. A quarter-turn rotation paired with portrait, or a zero or half-turn rotation
	 * paired with landscape, means the natural orientation is landscape. For example, a device
	 * rotated 90 degrees that reports portrait returns ORIENTATION_LANDSCAPE, while one rotated 90
	 * degrees that reports landscape returns ORIENTATION_PORTRAIT.
	 */
	public int getDeviceDefaultOrientation() {
		WindowManager windowManager =  (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
	    Configuration config = getResources().getConfiguration();
	    int rotation = windowManager.getDefaultDisplay().getRotation();

	    return ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
	            config.orientation == Configuration.ORIENTATION_LANDSCAPE)
	        || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
	            config.orientation == Configuration.ORIENTATION_PORTRAIT))?
	      Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * Reads the live configuration on every call, so width() and item placement in updateContent
	 * follow the orientation at the moment they run.
	 */
	private boolean screenIsLandscape() {
		if((_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * In dip, as callers pass it through dip(): portrait uses a fixed 270, while landscape takes
	 * the full screen width.
	 */
	private int width() {
		int size;
		if (screenIsLandscape()) {
			// Dividing pixels by density gives dip: a screen 1920 pixels wide at density 3.0
			// yields 640, so the landscape menu spans the whole screen.
			size = (int) (_context.getResources().getDisplayMetrics().widthPixels / _context.getResources().getDisplayMetrics().density);
		} else {
			size = 270;
		}

		return size;
	}

	public boolean visible() {
		return _visible;
	}
	
	/**
	 * Discards any previous views and rebuilds the single-column layout. Field views such as
	 * _titleLabel and _itemsLayout are replaced, so references taken before the call point at
	 * views that are no longer shown.
	 */
	public void displayPortraitMenu() {
		removeAllViews();
		
		setBackgroundColor(Color.DKGRAY);

		_visible = false;

		// The menu starts fully off-screen: its left margin is minus its own width, the same value
		// hide() animates to.
		_layoutParams = new RelativeLayout.LayoutParams(dip(width()), ViewGroup.LayoutParams.MATCH_PARENT);
		_layoutParams.leftMargin = -dip(width());
		setLayoutParams(_layoutParams);

		LinearLayout mainLayout = new LinearLayout(_context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Menu logo / brand
		LinearLayout headerLayout = new LinearLayout(_context);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		_logo = new ImageView(_context);
			_imageLoader.displayImage("CP_PrilanexLogo", 0, _logo);
			_logo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5f));
			_logo.setPadding(0, 10, 0, 0);
			((LinearLayout.LayoutParams) _logo.getLayoutParams()).gravity = Gravity.CENTER;
		headerLayout.addView(_logo);

		_menuButton = new ImageButton(_context);
			_menuButton.setImageResource(android.R.drawable.ic_menu_sort_by_size);
			_menuButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f));
			((LinearLayout.LayoutParams)_menuButton.getLayoutParams()).gravity = Gravity.RIGHT;
			((LinearLayout.LayoutParams)_menuButton.getLayoutParams()).rightMargin = dip(10);
			_menuButton.setBackgroundColor(Color.TRANSPARENT);
			_menuButton.setClickable(true);
			_menuButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The header button only closes the menu; opening it is left to callers of
					// show() or setVisible().
					hide();
				}
			});
		headerLayout.addView(_menuButton);
		mainLayout.addView(headerLayout);

		// Menu User Info
		LinearLayout userDataLayout = new LinearLayout(_context);
		userDataLayout.setOrientation(LinearLayout.HORIZONTAL);
		userDataLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		userDataLayout.setPadding(0, 0, 0, 20);
		userDataLayout.setGravity(Gravity.CENTER_VERTICAL);
		_userAvatar = new ImageView(_context);
			_imageLoader.displayImage("CP_Menu_EditProfile", 0, _userAvatar);
			_userAvatar.setLayoutParams(new LinearLayout.LayoutParams(dip(40), dip(40), 0.5f));
			_userAvatar.setScaleType(ScaleType.FIT_END);
			_userAvatar.setPadding(0, 0, 35, 0);
		userDataLayout.addView(_userAvatar);
		LinearLayout userDataLayoutRight = new LinearLayout(_context);
			userDataLayoutRight.setOrientation(LinearLayout.VERTICAL);
			userDataLayoutRight.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f));
			_titleLabel = new TextView(_context);
				_titleLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				_titleLabel.setGravity(Gravity.CENTER);
				_titleLabel.setTextColor(Color.WHITE);
				_titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
				_titleLabel.setText("");
			userDataLayoutRight.addView(_titleLabel);
			_subTitleLabel = new TextView(_context);
				_subTitleLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				_subTitleLabel.setGravity(Gravity.CENTER);
				_subTitleLabel.setTextColor(Color.WHITE);
				_subTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				_subTitleLabel.setText("");
				_subTitleLabel.setVisibility(View.GONE);
			userDataLayoutRight.addView(_subTitleLabel);
		userDataLayout.addView(userDataLayoutRight);
		mainLayout.addView(userDataLayout);

		// Menu items
		_itemsLayout = new LinearLayout(_context);
		_itemsLayout.setOrientation(LinearLayout.VERTICAL);
		_itemsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		_itemsLayout.setBackgroundColor(Color.TRANSPARENT);
		// These FrameLayout params replace the LinearLayout ones set above, so the items column
		// takes the menu width.
		_itemsLayout.setLayoutParams(new FrameLayout.LayoutParams(dip(width()), LayoutParams.WRAP_CONTENT));
		_itemsLayout.setPadding(0, 0, 0, 10);

		mainLayout.addView(_itemsLayout);

		// Add Menu to wrapper
		addView(mainLayout);

		// Calling updateContent with an empty object sets the initial labels, the logo-or-avatar
		// visibility and the skin colors. It leaves the item list empty because the menuItems
		// lookup fails.
		updateContent(new JSONObject(), new Skin((Activity)_context));
	}

	/**
	 * Same as the portrait build, except items are split into two columns; _rightItemsLayout
	 * exists only after this runs.
	 */
	public void displayLandscapeMenu() {
		// Discards any previous views and rebuilds the layout with a second item column in
		// _rightItemsLayout, which updateContent fills with every item not marked left.
		removeAllViews();
		
		setBackgroundColor(Color.DKGRAY);

		_visible = false;

		_layoutParams = new RelativeLayout.LayoutParams(dip(width()), ViewGroup.LayoutParams.MATCH_PARENT);
		_layoutParams.leftMargin = -dip(width());
		setLayoutParams(_layoutParams);

		// Setup Menu layout
		LinearLayout mainLayout = new LinearLayout(_context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Menu logo / brand
		LinearLayout headerLayout = new LinearLayout(_context);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		_logo = new ImageView(_context);
			_imageLoader.displayImage("CP_PrilanexLogo", 0, _logo);
			_logo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5f));
			_logo.setPadding(0, 10, 0, 0);
			((LinearLayout.LayoutParams) _logo.getLayoutParams()).gravity = Gravity.CENTER;
			((LinearLayout.LayoutParams)_logo.getLayoutParams()).leftMargin = dip(35);
		headerLayout.addView(_logo);

		_menuButton = new ImageButton(_context);
			_menuButton.setImageResource(android.R.drawable.ic_menu_sort_by_size);
			_menuButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f));
			((LinearLayout.LayoutParams)_menuButton.getLayoutParams()).gravity = Gravity.RIGHT;
			((LinearLayout.LayoutParams)_menuButton.getLayoutParams()).rightMargin = dip(10);
			_menuButton.setBackgroundColor(Color.TRANSPARENT);
			_menuButton.setClickable(true);
			_menuButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
				}
			});
		headerLayout.addView(_menuButton);
		mainLayout.addView(headerLayout);

		// Menu User Info
		LinearLayout userDataLayout = new LinearLayout(_context);
		userDataLayout.setOrientation(LinearLayout.HORIZONTAL);
		userDataLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		userDataLayout.setPadding(0, 0, 0, 20);
		userDataLayout.setGravity(Gravity.CENTER_VERTICAL);
		_userAvatar = new ImageView(_context);
			_imageLoader.displayImage("CP_Menu_EditProfile", 0, _userAvatar);
			_userAvatar.setLayoutParams(new LinearLayout.LayoutParams(dip(40), dip(40), 0.5f));
			_userAvatar.setScaleType(ScaleType.FIT_END);
			_userAvatar.setPadding(0, 0, 35, 0);
		userDataLayout.addView(_userAvatar);
		LinearLayout userDataLayoutRight = new LinearLayout(_context);
			userDataLayoutRight.setOrientation(LinearLayout.VERTICAL);
			userDataLayoutRight.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f));
			_titleLabel = new TextView(_context);
				_titleLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				_titleLabel.setGravity(Gravity.CENTER);
				_titleLabel.setTextColor(Color.WHITE);
				_titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
				_titleLabel.setText("");
			userDataLayoutRight.addView(_titleLabel);
			_subTitleLabel = new TextView(_context);
				_subTitleLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				_subTitleLabel.setGravity(Gravity.CENTER);
				_subTitleLabel.setTextColor(Color.WHITE);
				_subTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				_subTitleLabel.setText("");
				_subTitleLabel.setVisibility(View.GONE);
			userDataLayoutRight.addView(_subTitleLabel);
		userDataLayout.addView(userDataLayoutRight);
		mainLayout.addView(userDataLayout);

		// Menu items - 2 columns in landscape
		// Items container
		_itemsLayoutsContainer = new LinearLayout(_context);
		_itemsLayoutsContainer.setOrientation(LinearLayout.HORIZONTAL);
		_itemsLayoutsContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		_itemsLayoutsContainer.setBackgroundColor(Color.TRANSPARENT);
		mainLayout.addView(_itemsLayoutsContainer);
		// Left items
		_itemsLayout = new LinearLayout(_context);
		_itemsLayout.setOrientation(LinearLayout.VERTICAL);
		_itemsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, .5f));
		_itemsLayout.setBackgroundColor(Color.TRANSPARENT);
		((LinearLayout.LayoutParams)_itemsLayout.getLayoutParams()).setMargins(150, 10, 25, 10);
		_itemsLayout.setPadding(0, 0, 0, 10);
		_itemsLayoutsContainer.addView(_itemsLayout);
		// Right items
		_rightItemsLayout = new LinearLayout(_context);
		_rightItemsLayout.setOrientation(LinearLayout.VERTICAL);
		_rightItemsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, .5f));
		_rightItemsLayout.setBackgroundColor(Color.TRANSPARENT);
		((LinearLayout.LayoutParams)_rightItemsLayout.getLayoutParams()).setMargins(25, 10, 150, 10);
		_itemsLayoutsContainer.addView(_rightItemsLayout);

		// Add Menu to wrapper
		addView(mainLayout);

		updateContent(new JSONObject(), new Skin((Activity)_context));
		
	}
	
	/**
	 * Shared by both builders, the two animations and the instant setters. Because the builders
	 * install this exact object with setLayoutParams, changing its leftMargin moves the menu, so a
	 * builder must run before any show or hide call.
	 */
	private RelativeLayout.LayoutParams _layoutParams;

	/**
	 * Animates leftMargin from 0 to minus the menu width, and returns at once if the menu is
	 * already hidden.
	 */
	public void hide() {
		if (!_visible) {
			Log.d(TAG, "Not hiding, already invisible");

			return;
		} else {
			Log.d(TAG, "Hiding animated");
		}

		_visible = false;
		Animation a = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Example: if dip(width()) is 810, the margin is 0 at the start, -405 halfway and
				// -810 at the end, which places the whole menu left of the parent's edge.
				_layoutParams.leftMargin = (int) (-dip(width()) * (interpolatedTime));
				setLayoutParams(_layoutParams);
			}
		};
		a.setDuration(300);

		// Cancels any show or hide animation still running on this view before the new one starts.
		clearAnimation();
		startAnimation(a);

		// Invalidates menu parent to force onDraw and reposition other components...
		((View) this.getParent()).invalidate();
	}

	/**
	 * Mirror of hide(): animates leftMargin from minus the menu width back to 0, and returns at
	 * once if the menu is already visible.
	 */
	public void show() {
		if (_visible) {
			Log.d(TAG, "Not showing, already visible");

			return;
		} else {
			Log.d(TAG, "Showing animated");
		}
		_visible = true;

		Animation a = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// With dip(width()) of 810, the margin runs -810, -405 and 0 as interpolatedTime
				// goes 0, 0.5 and 1.
				_layoutParams.leftMargin = (int) (-dip(width()) * (1 - interpolatedTime));
				setLayoutParams(_layoutParams);
			}
		};
		a.setDuration(300);

		clearAnimation();
		startAnimation(a);

		// Invalidates menu parent to force onDraw and reposition other components
		((View) this.getParent()).invalidate();
	}

	/**
	 * Hides instantly without animation. requestLayout is enough because _layoutParams is already
	 * the view's own params object.
	 */
	public void setHiden() {
		_visible = false;
		_layoutParams.leftMargin = -dip(width());
		requestLayout();
	}

	/**
	 * Shows instantly by zeroing the margin, which is also the resting value of show().
	 */
	public void setVisible() {
		_visible = true;
		_layoutParams.leftMargin = 0;
		requestLayout();
	}

	/**
	 * Fills the menu from params: title and subTitle strings read through Skin.getString, and
	 * menuItems, an array whose entries are themselves arrays of title, link, icon URL and column.
	 * Existing items are dropped and a new Item view is created for each entry. Skin colors and
	 * the background are then applied to the whole menu, and a null skin skips that step.
	 */
	public void updateContent(JSONObject params, Skin skin) {

		_title = Skin.getString(params,"title");
		_subTitle = Skin.getString(params, "subTitle");

		_titleLabel.setText(_title);
		_subTitleLabel.setText(_subTitle);

		// A non-empty title shows the avatar and hides the logo, and an empty one does the
		// reverse. INVISIBLE keeps each view's space in its row.
		if (!_titleLabel.getText().equals("")) {
			_logo.setVisibility(View.INVISIBLE);
			_userAvatar.setVisibility(View.VISIBLE);
		} else {
			_logo.setVisibility(View.VISIBLE);
			_userAvatar.setVisibility(View.INVISIBLE);
		}

		// Menu items
		JSONArray items;
		// A missing or non-array menuItems value is treated as an empty list, so the menu ends up
		// with no items.
		try {
			items = params.getJSONArray("menuItems");
		} catch (Exception e) {
			items = new JSONArray();
		}
		// Both columns are emptied before the loop, so each call replaces the previous item set
		// rather than appending to it.
		_items.clear();
		_itemsLayout.removeAllViews();
		if(_rightItemsLayout != null) _rightItemsLayout.removeAllViews();
		for (int i = 0; i < items.length(); i++) {
			Item item;
			if (i < _items.size()) {
				item = _items.get(i);
			} else {
				// Each new Item forwards its click to _eventsListener, which is checked for null
				// at click time.
				item = new Item(this._context, skin) {
					@Override
					protected void followLink(String url) {
						if (_eventsListener != null) {
							_eventsListener.followLink(url);
						}
					}
				};
				_items.add(item);
			}

			// Entries are positional: index 0 is the title, 1 the link, 2 the icon URL and 3 the
			// column name. For example, an entry of ["Scores", link, icon, "left"] lands in the
			// left column in landscape.
			try {
				JSONArray itemJSON = items.getJSONArray(i);

				String title = itemJSON.getString(0);
				String url = itemJSON.getString(1);
				String iconUrl = itemJSON.getString(2);
				String column = itemJSON.getString(3);

				item.setLink(url);
				item.setText(title);
				item.setIcon(iconUrl);
				item.setColumn(column);
			} catch (JSONException e) {
				item.setLink("");
				item.setText("");
				item.setIcon(null);
				item.setColumn("");
			}
			// Only the exact value left goes to the left column; any other column, including an
			// empty one, goes to _rightItemsLayout. In portrait the column is ignored and all
			// items stack in one list.
			if(screenIsLandscape()) {
				if (item._column.equals("left")) {
					_itemsLayout.addView(item);
				} else {
					_rightItemsLayout.addView(item);
				}
			} else {
				_itemsLayout.addView(item);
			}
		}

		// Applied after the items, so the title and subtitle colors and the menu background come
		// from the skin passed in this call.
		if (skin != null) {
			_titleLabel.setTextColor(skin.menuTitleColor);
			_subTitleLabel.setTextColor(skin.menuSubTitleColor);
			skin.menuBackground.applyToView(this);
		}
	}

	/**
	 * One menu row: a 20 by 20 dip icon and a vertically centered label, clickable as a whole.
	 * Subclasses decide what a click does through followLink.
	 */
	private abstract class Item extends LinearLayout {
		// Views and Layouts
		private TextView _text;
		private ImageView _icon;

		// State
		private String _link;
		private String _column;

		public Item(Context context, Skin skin) {
			super(context);

			// Row height is height() in dip, which is 32, with a 2 dip gap below each row.
			this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip(height())));
			((LinearLayout.LayoutParams) this.getLayoutParams()).bottomMargin = dip(2);

			LayoutParams params = new LinearLayout.LayoutParams(dip(20), dip(20));
			params.gravity = Gravity.CENTER;
			params.leftMargin = dip(10);
			_icon = new ImageView(context);
			_icon.setLayoutParams(params);
			_icon.setBackgroundColor(Color.TRANSPARENT);

			addView(_icon);

			RelativeLayout textContainer = new RelativeLayout(context);
			textContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dip(height())));
			textContainer.setBackgroundColor(Color.TRANSPARENT);

			_text = new TextView(context);
			_text.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			_text.setTextColor(Color.WHITE);
			_text.setBackgroundColor(Color.TRANSPARENT);
			_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			_text.setText("Menu Item");
			((RelativeLayout.LayoutParams) _text.getLayoutParams()).leftMargin = dip(10);
			((RelativeLayout.LayoutParams) _text.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);
			((RelativeLayout.LayoutParams) _text.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

			textContainer.addView(_text);
			addView(textContainer);

			this.setClickable(true);
			// Reads _link at click time, so calling setLink after construction changes where the
			// row leads.
			this.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					followLink(_link);
				}
			});

			// Skin background and text color override the white defaults set above.
			if (skin != null) {
				skin.menuItemBackground.applyToView(this);
				_text.setTextColor(skin.menuItemTextColor);				
			}
			
		}

		public void setLink(String url) {
			_link = url;
		}

		public void setText(String title) {
			_text.setText(title);
		}

		/**
		 * A null URL clears the icon; any other value is handed to the enclosing menu's shared
		 * ImageLoader.
		 */
		public void setIcon(String iconFullUrl) {
			if (iconFullUrl == null) {
				_icon.setImageDrawable(null);
			} else {
				_imageLoader.displayImage(iconFullUrl, 0, _icon);
			}
		}

		public void setColumn(String columnName) {
			_column = columnName;
		}

		public int height() {
			return 32;
		}

		protected abstract void followLink(String url);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Counts a swipe only when horizontal travel exceeds 100 pixels, vertical travel stays under
	 * 100, and horizontal speed exceeds 100 in the swipe's direction. Example: a drag from x 300
	 * to 100 with 40 pixels of vertical drift and a velocityX of -500 gives deltaX -200, so
	 * onSwipeLeft runs and the menu hides.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		final int SWIPE_MIN_DISTANCE = 100;
		final int SWIPE_THRESHOLD_VELOCITY = 100;
		float deltaX = e2.getX() - e1.getX();
		float dx = Math.abs(deltaX);

		float dy = Math.abs(e2.getY() - e1.getY());
		if (dx > SWIPE_MIN_DISTANCE && dy < SWIPE_MIN_DISTANCE) {
			if (deltaX > 0 && velocityX > SWIPE_THRESHOLD_VELOCITY) {
				onSwipeRight();
			}
			if (deltaX < 0 && velocityX < -SWIPE_THRESHOLD_VELOCITY) {
				onSwipeLeft();
			}
		}
		// Reports the fling as consumed whether or not it qualified as a swipe.
		return true;
	}

	private GestureDetector _gestureDetector;

	@Override
	public void onClick(View v) {

	}

	/**
	 * Every touch goes to the gesture detector first, but its result is ignored and normal
	 * dispatch still runs. Item clicks and scrolling therefore keep working while flings are
	 * watched.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		_gestureDetector.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}

	private void onSwipeRight() {
	}

	/**
	 * A leftward swipe closes the menu, in the same direction it slides out.
	 */
	private void onSwipeLeft() {
		hide();
	}
}

/*
 * A horizontal navigation bar view that builds all its buttons and balance labels once in the
 * constructor, then lays them out again on each updateContent call from a JSON object and a Skin.
 * Menu and close clicks go straight to the ActionBarEventsListener. Back, top-up and lock clicks
 * go through followLink with the matching link saved by the latest update. The constructor runs
 * updateContent once with an empty object, so the bar is filled before any real content arrives.
 */
package co.prilanex.android.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prilanex.android.imagefromurl.ImageLoader;

import org.json.JSONObject;

public class ActionBar extends LinearLayout {

	/**
	 * Height in dp of the bar and the side of every square button, turned into pixels by dip().
	 */
	final private int HEIGHT = 44;

	private Context _context;

	private ImageLoader _imageLoader;
	
	private ActionBarEventsListener _eventsListener;

	/**
	 * Middle section with weight 1, so it takes the width between the left button and the close
	 * button and centres its children.
	 */
	private LinearLayout _barContent;
	
	private ImageButton _menuButton;
	/**
	 * Two top-up buttons are kept: this one sits beside a nonzero balance, while
	 * _initialTopUpButton takes the balance's place when the balance is zero.
	 */
	private ImageButton _topUpButton;
	private ImageButton _initialTopUpButton;
	private ImageButton _backButton;
	private ImageButton _lockButton;
	private ImageButton _closeButton;
	
	private TextView _balanceLabel;
	private TextView _bonusBalanceLabel;

	private int dip(float size) {
		return Ui.dip(_context, size);
	}

	public ActionBar(Context context, ActionBarEventsListener eventsListener) {
		super(context);

		_context = context;
		
		_imageLoader = new ImageLoader(_context);
		
		_eventsListener = eventsListener;

		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				dip(HEIGHT)));
		setOrientation(HORIZONTAL);
		setGravity(Gravity.FILL_HORIZONTAL);
		setBackgroundColor(Color.DKGRAY);

		_barContent = new LinearLayout(_context);
		_barContent.setBackgroundColor(Color.TRANSPARENT);
		_barContent.setOrientation(HORIZONTAL);
		_barContent.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT,
				1));
		_barContent.setGravity(Gravity.CENTER);
		
		
		_menuButton = new ImageButton(_context);
		_menuButton.setImageResource(android.R.drawable.ic_menu_sort_by_size);
		_menuButton.setLayoutParams(new LinearLayout.LayoutParams(
				dip(HEIGHT),
				dip(HEIGHT)));
		_menuButton.setBackgroundColor(Color.TRANSPARENT);
		_menuButton.setClickable(true);
		_menuButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				if (_eventsListener != null) _eventsListener.toggleMenu();
			}
		});
		
		_topUpButton = new ImageButton(_context);
		_topUpButton.setImageResource(android.R.drawable.ic_menu_add);
		_topUpButton.setLayoutParams(new RelativeLayout.LayoutParams(
				dip(HEIGHT),
				dip(HEIGHT)));
		((RelativeLayout.LayoutParams)_topUpButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_RIGHT, RelativeLayout.TRUE);
		((RelativeLayout.LayoutParams)_topUpButton.getLayoutParams()).alignWithParent = true;
		_topUpButton.setBackgroundColor(Color.TRANSPARENT);
		_topUpButton.setClickable(true);
		_topUpButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				topUp();
			}
		});
		
		_initialTopUpButton = new ImageButton(_context);
		_initialTopUpButton.setImageResource(android.R.drawable.ic_menu_add);
		_initialTopUpButton.setLayoutParams(new RelativeLayout.LayoutParams(
				dip(HEIGHT),
				dip(HEIGHT)));
		((RelativeLayout.LayoutParams)_initialTopUpButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		_initialTopUpButton.setBackgroundColor(Color.TRANSPARENT);
		_initialTopUpButton.setClickable(true);
		_initialTopUpButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				topUp();
			}
		});
		
		_backButton = new ImageButton(_context);
		_backButton.setImageResource(android.R.drawable.ic_menu_revert);
		_backButton.setLayoutParams(new LinearLayout.LayoutParams(
				dip(HEIGHT),
				dip(HEIGHT)));
		_backButton.setBackgroundColor(Color.TRANSPARENT);
		_backButton.setClickable(true);
		_backButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				goBack();
			}
		});
		
		_lockButton = new ImageButton(_context);
		_lockButton.setImageResource(android.R.drawable.ic_lock_lock);
		_lockButton.setLayoutParams(new LinearLayout.LayoutParams(
				dip(HEIGHT),
				dip(HEIGHT)));
		_lockButton.setBackgroundColor(Color.TRANSPARENT);
		_lockButton.setClickable(true);
		_lockButton.setPadding(30, 0, 0, 0);
		_lockButton.setVisibility(GONE);
		((LinearLayout.LayoutParams)_lockButton.getLayoutParams()).gravity = Gravity.CENTER;
		_lockButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				openCampaigns();
			}
		});
		
		_closeButton = new ImageButton(_context);
		_closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		_closeButton.setLayoutParams(new LinearLayout.LayoutParams(
				dip(HEIGHT),
				dip(HEIGHT)));
		_closeButton.setBackgroundColor(Color.TRANSPARENT);
		_closeButton.setClickable(true);
		_closeButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				if (_eventsListener != null) _eventsListener.close();
			}
		});
		
		_balanceLabel = new TextView(_context);
		_balanceLabel.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		_balanceLabel.setTextColor(Color.WHITE);
		_balanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		_balanceLabel.setText("");
		
		_bonusBalanceLabel = new TextView(_context);
		_bonusBalanceLabel.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		_bonusBalanceLabel.setTextColor(Color.WHITE);
		_bonusBalanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		_bonusBalanceLabel.setText("");
		_bonusBalanceLabel.setVisibility(GONE);
		
		// Runs the same layout path later updates use. The cast means the context must be an
		// Activity, or construction throws ClassCastException.
		updateContent(new JSONObject(), new Skin((Activity) _context));
	}

	/**
	 * Set only by updateContent and read by the click handlers, so a click always follows the link
	 * from the most recent content.
	 */
	private String _campaignsLink, _backLink, _topUpLink;
	private String _balance, _bonusBalance;
	private boolean _lowBalance;
	
	/**
	 * The back button is added only when _backLink is non-null, so a click on it passes the link
	 * that was present at the last update.
	 */
	void goBack() {
		if (_eventsListener != null) _eventsListener.followLink(_backLink);
	}
	
	void topUp() {
		if (_eventsListener != null) _eventsListener.followLink(_topUpLink);
	}
	
	void openCampaigns() {
		if (_eventsListener != null) _eventsListener.followLink(_campaignsLink);
	}
	
	public void updateContent(JSONObject content, final Skin skin) {
		
		// Each update starts from an empty bar so only the views the new content needs come back.
		// Adding a view that still has a parent would throw.
		removeAllViews();
		
		_campaignsLink = Skin.getString(content, "bonusesPath");
		_backLink = Skin.getString(content, "backButton");
		_topUpLink = Skin.getString(content, "topUpButton");
		
		int balance = Skin.getInt(content, "balance");
		// Balances arrive as whole cents, for example 1234 becomes 12.34 and then "$12.34".
		_balance = String.format("$%.2f", (balance/100f));
		int bonusBalance = Skin.getInt(content, "bonusBalance");
		_bonusBalance = String.format("$%.2f", (bonusBalance/100f));
		_lowBalance = Skin.getBoolean(content, "lowBalance");
		
		// A back link replaces the menu button, so exactly one of the two sits at the left.
		if (_backLink == null) addView(_menuButton);
		else addView(_backButton);
		
		_barContent.removeAllViews();

		// Either the balance label or the centred top-up button fills this slot, never both. With
		// a zero balance and no top-up link it stays empty.
		if (balance != 0) {
			_balanceLabel.setText(_balance);
			_barContent.addView(_balanceLabel);
		}
		else if (_topUpLink != null) {
			_barContent.addView(_initialTopUpButton);
		}
		
		// A zero bonus balance adds neither the lock nor its label, since the middle section was
		// just cleared.
		if (bonusBalance != 0) {
			_bonusBalanceLabel.setText(_bonusBalance);
			
			// The lock icon is fetched through the image loader on every update that shows a bonus
			// balance.
			_imageLoader.displayImage("CP_NavBar_Lock", 0, _lockButton);
			
			_lockButton.setVisibility(VISIBLE);
			_bonusBalanceLabel.setVisibility(VISIBLE);
			_barContent.addView(_lockButton);
			_barContent.addView(_bonusBalanceLabel);
		}
		// The regular top-up button joins only a nonzero balance, and the zero case uses the
		// centred button above, so at most one top-up button shows.
		if (_topUpLink != null && balance != 0) 
			_barContent.addView(_topUpButton);
		
		addView(_barContent);
		
		addView(_closeButton);
		
		// A null skin skips styling, so labels keep whatever colours and background they already
		// had.
		if (skin != null) {
			
			// The lowBalance flag from the content picks between the skin's two balance colours.
			_balanceLabel.setTextColor(_lowBalance?skin.lowBalanceColor:skin.balanceColor);
			_bonusBalanceLabel.setTextColor(skin.lockedBalanceColor);
			
			skin.navBarBackground.applyToView(this);
		}
	}
}

/*
 * Drives a tab bar of three text tabs (home, friends, share) and a menu icon, and handles turning
 * outgoing notifications off and on. Click handling lives in separate listener classes that
 * receive this fragment. They reach its private state through the static accessors, such as the
 * option picked in the mute dialog. onCreateView must bind the views before selectTab or the
 * listeners can use them. Enabling or disabling notifications saves the speaker mode and then
 * broadcasts the change together with a timer period.
 */
package com.telnono.frontend.gui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnono.R;

import java.util.Map;

import unnamed.Analytics;
import unnamed.BluetoothReceiver;
import unnamed.DialogDismissClickListener;
import unnamed.FriendsTabClickListener;
import unnamed.HomeTabClickListener;
import unnamed.IndexTabMap;
import unnamed.MuteDurationClickListener;
import unnamed.OptionsMenuClickListener;
import unnamed.ParseAccountManager;
import unnamed.SetOptionClickListener;
import unnamed.ShareTabClickListener;
import unnamed.Tab;
import unnamed.TabIndexMap;
import unnamed.TabSelectionListener;

public class ScrollbarFragment extends Fragment {
	
	private static long oneHourMillis = 3600000;
	/**
	 * Derived from the hour value: 3600000 * 8 = 28800000 milliseconds.
	 */
	private static long eightHoursMillis = oneHourMillis * 8;
	
	private TextView friendsText;
	private TextView homeText;
	private TextView shareText;
	private ImageView menuIcon;

	private final String inactiveColor = "#868686";
	private final String activeColor = "#0083CD";
	
	public static final Map tabToIndex = new TabIndexMap();
	public static final Map indexToTab = new IndexTabMap();
	
	/**
	 * -1 means no option has been picked yet.
	 */
	private int selectedOption = -1;
	
	/**
	 * Assigned in onAttach from the host activity, so it is null until the fragment is attached.
	 */
	public TabSelectionListener listener;
	
	/**
	 * These static accessors take the fragment as an argument, so listener classes outside it can
	 * read and write the private selectedOption.
	 */
	public static int getSelectedOption(ScrollbarFragment fragment) {
		return fragment.selectedOption;
	}
	
	public static void setSelectedOption(ScrollbarFragment fragment, int selectedOption) {
		fragment.selectedOption = selectedOption;
	}
	
	public static long getOneHourMillis() {
		return oneHourMillis;
	}
	
	public static long getEightHoursMillis() {
		return eightHoursMillis;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.telnono_scrollbar_fragment, container, false);
		
		// Must run before bindClickListeners, which dereferences the view fields that bindViews
		// fills.
		bindViews(fragmentView);
		bindClickListeners();	
		return fragmentView;
	}
	
	/*
	 * Tab bar functions ////////////////////////////////////////////////////////////////////////////
	 */
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	        // Fails at attach time if the host activity lacks TabSelectionListener, instead of
	        // failing later when listener is used.
	        this.listener = (TabSelectionListener) activity;
	    } catch (ClassCastException e) {
	        // The activity doesn't implement the interface, throw exception
	        throw new ClassCastException(activity.toString()
	                + " must implement TabSelectionListener");
	    }
	}
	

	/**
	 * Puts every tab back to the grey inactive color; selectTab calls this before highlightTab so
	 * only one tab ends up blue.
	 */
	private void resetTextColors() {
		homeText.setTextColor(Color.parseColor(inactiveColor));
		friendsText.setTextColor(Color.parseColor(inactiveColor));
		shareText.setTextColor(Color.parseColor(inactiveColor));
	}
	
	private void highlightTab(Tab tab) {
		TextView targetTab;
		
		switch (tab) {
		case HOME:
			targetTab = homeText;
			break;
		case FRIENDS:
			targetTab = friendsText;
			break;
		case SHARE:
			targetTab = shareText;
			break;
		// Any other Tab value falls back to highlighting the home tab.
		default:
			targetTab = homeText;
			break;
		}
		
		targetTab.setTextColor(Color.parseColor(activeColor));
	}

	private void bindViews(View fragmentView) {
		homeText = (TextView) fragmentView.findViewById(R.id.home);
		friendsText = (TextView) fragmentView.findViewById(R.id.friends);
		shareText = (TextView) fragmentView.findViewById(R.id.share);
		menuIcon = (ImageView) fragmentView.findViewById(R.id.menu);
	}

	private void bindClickListeners() {
		homeText.setOnClickListener(new HomeTabClickListener(this));	
		friendsText.setOnClickListener(new FriendsTabClickListener(this));
		shareText.setOnClickListener(new ShareTabClickListener(this));
		menuIcon.setOnClickListener(new OptionsMenuClickListener(this));
	}
	
	/*
	 * Notification enable/disable functions ////////////////////////////////////////////////////////
	 */
	
	public void onNotificationsButtonClick() {

		Analytics.trackEvent("MAIN_HOME_FRAGMENT_CLICKED_NOTIFICATIONS_BUTTON");
		// buildNotificationDialog returns null when the stored mode is false, because it
		// re-enables notifications directly instead of asking; the null check skips show() in that
		// case.
		AlertDialog alertDialog = buildNotificationDialog(ParseAccountManager.getSpeakerMode(getActivity()));
		if (null != alertDialog) {
			alertDialog.show();
		}
	}


	private AlertDialog buildNotificationDialog (boolean userChoiceEnabledNotif){

		CharSequence[] selectionChoices;
		AlertDialog dialog = null;

		// True means notifications are currently on, so the user is offered mute durations. False
		// re-enables them at once with a timer period of -1 and builds no dialog.
		if (userChoiceEnabledNotif){

			selectionChoices = new CharSequence [2];
			selectionChoices [0] = getString(R.string.choice_1_hour); //Corresponding to position 0 in radio button
			selectionChoices [1] = getString(R.string.choice_8_hours); //Corresponding to position 1 in radio button

			// The two-item array is replaced with a three-item one only when a Bluetooth device is
			// registered, which adds the "next ride" choice at position 2.
			if (BluetoothReceiver.isDeviceRegistered(this.getActivity())) {
				selectionChoices = new CharSequence [3];
				selectionChoices [0] = getString(R.string.choice_1_hour); //Corresponding to position 0 in radio button
				selectionChoices [1] = getString(R.string.choice_8_hours); //Corresponding to position 1 in radio button
				selectionChoices [2] = getString(R.string.choice_next_ride); //Corresponding to position 2 in radio button
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setTitle(getString(R.string.disable_notif_choice_title));

			// A checked item of -1 starts with no radio button selected, which matches the initial
			// selectedOption value of -1.
			builder.setSingleChoiceItems(selectionChoices, -1, new SetOptionClickListener(this))
			// Set the action buttons
			.setPositiveButton(this.getString(R.string.ok), new MuteDurationClickListener(this))
			.setNegativeButton(this.getString(R.string.cancel), new DialogDismissClickListener(this));

			dialog = builder.create();

		} else {
			setNotificationsEnabled(true, -1L);
			Analytics.trackEvent("MAIN_HOME_FRAGMENT_SET_ENABLE_NOTIFICATIONS_BUTTON_CLICK");
		}

		return dialog;
	}
	
	/**
	 * Despite the name, isEnabled is passed through unchanged, so this can also enable
	 * notifications.
	 */
	public static void disableNotificationsFor(ScrollbarFragment scrollbar, boolean isEnabled, long timerPeriod) {
		scrollbar.setNotificationsEnabled(isEnabled, timerPeriod);
	}

	private void setNotificationsEnabled(boolean isEnabled, long timerPeriod){
		ParseAccountManager.setSpeakerMode(this.getActivity(), isEnabled);

		// The broadcast carries the mode as "enable" or "disable" and the period as a decimal
		// string. For example, -1L becomes "-1" and eight hours becomes "28800000".
		String actionText = "com.telnono.backend.services.CHANGE_OUTGOING_NOTIFICATIONS_MODE";
		Intent modeIntent = new Intent(actionText);

		String timerAction = isEnabled ? "enable" : "disable";
		modeIntent.putExtra("user_disable_outgoing_notif_timer_mode", timerAction);
		modeIntent.putExtra("user_disable_outgoing_notif_timer_period", Long.toString(timerPeriod));

		this.getActivity().sendBroadcast(modeIntent);
	}
	

	/*
	 * Functional methods ///////////////////////////////////////////////////////////////////////////
	 */
	
	public void selectTab(Tab tab) {
		// Resetting first clears the previously active tab; highlighting alone would leave two
		// tabs colored.
		resetTextColors();
		highlightTab(tab);
	}
}

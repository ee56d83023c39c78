/*
 * Supplies an action-bar submenu for choosing an on-screen keyboard suited to the current screen
 * orientation. The constructor fixes the orientation and builds the list of candidate keyboard
 * names once. setKeyboardActionDelegate then restores the active configuration's stored choice for
 * that orientation and has the delegate load it. Each time the submenu opens it is rebuilt from
 * that list. A click records the pick in the configuration, saves it, moves the check mark and
 * asks the delegate to load the keyboard. Clicks have no effect beyond mActiveKeyboard until a
 * delegate is set.
 */
package com.dalnemex.tinyterm.Layout;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.te.CenKeyboardModel;
import com.dalnemex.tinyterm.te.CenKeyboardOrientation;
import com.dalnemex.tinyterm.te.TEApplication;

import java.util.ArrayList;

public class KeyboardActionProvider extends ActionProvider {
	private CenKeyboardOrientation mKeyboardOrientation;
	private CenTPXConfiguration mActiveConfiguration;
	private ArrayList<String> mKeyboardList;
	private KeyboardActionDelegate mKeyboardDelegate;
	private Context mContext;
	/**
	 * Full name of the keyboard shown as checked. It is set by delegate setup or by a click.
	 */
	private String mActiveKeyboard;

	public KeyboardActionProvider(Context context) {
		super(context);

		mContext = context;
		// Fetched once here; later selections are written into this same object.
		mActiveConfiguration = CenConfigModel.GetActiveTPXConfiguration();
		//Setup active orientation
		int screenOrientation = context.getResources().getConfiguration().orientation;

		// Every orientation value other than portrait, including undefined, is treated as
		// landscape.
		mKeyboardOrientation = (screenOrientation == Configuration.ORIENTATION_PORTRAIT) ? 
				CenKeyboardOrientation.PORTRAIT : CenKeyboardOrientation.LANDSCAPE; 

		//setup keyboard list
		mKeyboardList = new ArrayList<String>();

		// A null result leaves the list holding only "System".
		CenKeyboardModel[] keyboards = TEApplication.loadKeyboards();

		if(keyboards != null) {
			for(CenKeyboardModel keyboard : keyboards) {
				if(keyboard.getOrientationType() == mKeyboardOrientation || keyboard.getOrientationType() == CenKeyboardOrientation.BOTH) {
					mKeyboardList.add(keyboard.getKeyboardName());
				}
			}
		}
		// Appended last, so the list is never empty and the get(0) fallback below always has an
		// element.
		mKeyboardList.add("System");
	}

	public void setKeyboardActionDelegate(KeyboardActionDelegate delegate) {
		mKeyboardDelegate = delegate;

		if(mKeyboardDelegate != null) {
			/*Load the last selected/default keyboard of the active configuration*/
			mActiveKeyboard = mActiveConfiguration.getKeyboard(mKeyboardOrientation);
			/*If it is not in the list, set to first keyboard in the list*/
			if(!mKeyboardList.contains(mActiveKeyboard)) {
				// The fallback is the first keyboard matching this orientation, or "System" when
				// none matched.
				mActiveKeyboard = mKeyboardList.get(0);
			}

			// Passes false for showResponse on this restore; user clicks pass true.
			mKeyboardDelegate.loadKeyboard(mActiveKeyboard, false);
		}
	}

	@Override
	public View onCreateActionView() {
		return null;
	}

	@Override
	public boolean hasSubMenu() {
		return true;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		// Cleared first so that reopening the menu does not duplicate the items.
		subMenu.clear();

		//loop through keyboards that match the current orientation
		for(final String keyboard : mKeyboardList) {
			//if keyboard is null skip it
			if(keyboard == null) {
				continue;
			}

			String keyboardDisplayName;

			// The label drops everything from the first dot: "Qwerty.v2.kbd" shows as "Qwerty",
			// while the full name is kept for saving and loading.
			if(keyboard.contains(".")) {
				keyboardDisplayName = keyboard.substring(0, keyboard.indexOf('.'));
			} else {
				keyboardDisplayName = keyboard;
			}

			MenuItem item = subMenu.add(keyboardDisplayName);
			item.setCheckable(true);
			item.setOnMenuItemClickListener(createClickListener(subMenu, keyboard));
			// The check compares the full name, not the shortened label.
			item.setChecked(keyboard.equals(mActiveKeyboard));
		}
	}

	private MenuItem.OnMenuItemClickListener createClickListener(final SubMenu subMenu, final String keyboardName) {
		return new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean handled = true;
				// Updated even without a delegate, so the next rebuild checks this item although
				// nothing was loaded.
				mActiveKeyboard = keyboardName;

				if (mKeyboardDelegate != null) {
					//Save selection
					if(mKeyboardOrientation == CenKeyboardOrientation.PORTRAIT) {
						mActiveConfiguration.setPortraitKeyboard(keyboardName);
					} else {
						mActiveConfiguration.setLandscapeKeyboard(keyboardName);
					}
					mActiveConfiguration.Save(mContext);

					//uncheck all items
					for(int i = 0; i < subMenu.size(); i++) {
						// The items are individually checkable, not a radio group, so the old
						// check must be cleared by hand.
						subMenu.getItem(i).setChecked(false);
					}
					//check this item
					item.setChecked(true);

					mKeyboardDelegate.loadKeyboard(keyboardName, true);
				} else {
					// Returning false leaves the click unconsumed.
					handled = false;
				}

				return handled;
			}
		};
	}

	public interface KeyboardActionDelegate {
		public abstract void loadKeyboard(String keyboardName, boolean showResponse);
	}
}

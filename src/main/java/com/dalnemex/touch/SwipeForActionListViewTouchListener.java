package com.dalnemex.touch;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Date;

/**
 * Only one row is swiped at a time. The single action view moves between the list's parent and
 * whichever row is swiped.
 */
public class SwipeForActionListViewTouchListener implements View.OnTouchListener
{
	// LIST VIEW AND CONTROLS FIELDS
	private Context mContext = null;
	private ListView mListView = null;
	private ViewGroup mListViewContainer = null;
	private View mActionView = null;
	private Button mActionButton = null;

	// INTERFACE CALLBACK FIELDS
	private SwipeForActionCallbacks mCallbacks;

	// TOUCH TRACKING FIELDS
	private float mDownX = 0;
	private long mDownT = 0;
	private View mDownView = null;
	private View mSwipedView = null;

	private int mSelectedPosition = 0;
	/**
	 * This width is in dip and is converted to pixels in setViewSwiped.
	 */
	private int mActionViewWidth = 70;

	// SWIPE VELOCITY THRESHOLD VALUE FIELD
	private float mVelocityThreshold;
	/**
	 * While this is set, setSwiped drops requests, so taps during the 150 ms animations are
	 * ignored.
	 */
	private boolean animating = false;

	/*
	 * ===================================================================================
	 * CALLBACK INTERFACE
	 * ===================================================================================
	 */

	public interface SwipeForActionCallbacks
	{

		/**
		 * ON BUTTON CLICKED
		 * 
		 * This callback is sent when the action button is clicked.
		 * 
		 * @param position
		 *            The position of the currently swiped row.
		 */
		void onClick(int position);
	}

	/*
	 * ===================================================================================
	 * CONSTRUCTORS
	 * ===================================================================================
	 */

	public SwipeForActionListViewTouchListener(Context context,
			ListView listView, SwipeForActionCallbacks callbacks,
			int actionResourceId, int actionButtonId)
	{
		mContext = context;
		mListView = listView;
		mCallbacks = callbacks;

		// CALCULATE THE SWIPE VELOCITY THRESHOLD
		mVelocityThreshold = getSwipeVelocityThreshold();

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated with no parent and parked invisible in the list's parent until the
		// first swipe moves it into a row.
		mActionView = layoutInflater.inflate(actionResourceId, null);

		mActionButton = (Button) mActionView.findViewById(actionButtonId);
		mActionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// This reports the position recorded at the last swipe, not the row under the tap.
				mCallbacks.onClick(mSelectedPosition);
			}

		});

		// The list's parent must be a ViewGroup for the action view to be parked there.
		mListViewContainer = (ViewGroup) mListView.getParent();
		mListViewContainer.addView(mActionView);

		mActionView.setVisibility(LinearLayout.INVISIBLE);
	}

	/*
	 * ===================================================================================
	 * PUBLIC METHODS
	 * ===================================================================================
	 */

	/**
	 * CREATE SCROLL LISTENER
	 * 
	 * This function creates a scroll listener to detect list scrolling and any required state changes.
	 */
	public AbsListView.OnScrollListener createScrollListener()
	{
		return new ListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState)
			{
				// WHEN SCROLLING THE LIST HERE THE MOTION EVENT HAS ALREADY SET THE TOUCHED VIEW
				mDownView = null;

				// A scroll moves rows under the finger, so the pending down row is forgotten and
				// any open swipe is closed.
				setSwiped(null);
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		};
	}

	/**
	 * ON TOUCH
	 * 
	 * This function captures the start and end locations of the actively swiped area to determine whether the user has
	 * performed a swipe for action gesture.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		boolean consumed = true;

		switch (motionEvent.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// RECORD THIS LOCATION
				int[] coordinates = getTouchCoordinates(motionEvent);
				mDownView = findViewForLocation(coordinates);

				// RECORD THE START LOCATION
				if (mDownView != null)
				{
					// The same getXPrecision scaling is applied on lift, so the difference in X
					// stays consistent.
					mDownX = motionEvent.getRawX() * motionEvent.getXPrecision();
					mDownT = new Date().getTime();
				}

				break;

			case MotionEvent.ACTION_UP:
				if (mDownView != null)
				{
					// DETERMINE WHETHER THE USER COMMITTED A SWIPE ACTION
					coordinates = getTouchCoordinates(motionEvent);
					View upView = findViewForLocation(coordinates);
					// Lifting over another row, or over no row, is not treated as a swipe and is
					// left to the list.
					if (mDownView != upView)
					{
						consumed = false;
					}
					else
					{
						// DETECT A SWIPE BY A FAST ENOUGH EVENT
						float velocity = ((motionEvent.getRawX()
								* motionEvent.getXPrecision() - mDownX) / (new Date()
								.getTime() - mDownT));

						// PERFORM THE ACTION VISUALLY (SHOW IT TO THE USER AS ACTUALLY CLICKING WILL TAKE ACTION)
						if (velocity < -mVelocityThreshold)
						{
							ListView parent = (ListView) mDownView.getParent();
							// Rows are recycled, so the adapter position is the first visible
							// position plus the child index. For example, first visible 12 plus
							// index 3 gives 15.
							mSelectedPosition = parent.getFirstVisiblePosition() + parent.indexOfChild(mDownView);
							setSwiped(mDownView);
						}
						else if (mDownView == mSwipedView && velocity > mVelocityThreshold)
						{
							// A RIGHT SWIPE ON THE SWIPED ROW UNSWIPES IT
							setSwiped(null);
						}
						else
						{
							// GENERATE THE CORRECT EVENTS WHEN NO SWIPE IS DETECTED
							view.onTouchEvent(motionEvent);
						}
					}
				}
				else
				{
					consumed = false;
				}
				break;

			default:
			// Move and cancel are never consumed, so the list still scrolls and tracks the
			// gesture.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_MOVE:
				consumed = false;
				break;
		}

		return consumed;
	}

	/**
	 * SWIPE
	 * 
	 * This function swipes a row by showing the action for the selected view. It can be used to initiate a swipe action
	 * programmatically as well as internally.
	 */
	public void swipe(View view)
	{
		if (view == null)
		{
			setSwiped(null);
		}
		else
		{
			// IDENTIFY THE CURRENTLY SELECTED ROW BY POSITION
			ListView parent = (ListView) view.getParent();
			mSelectedPosition = (parent.getFirstVisiblePosition() + parent
					.indexOfChild(view));

			setSwiped(view);
		}
	}

	/**
	 * SET SWIPED
	 * 
	 * This function moves to the swiped state from the unswiped state.
	 */
	private void setSwiped(final View view)
	{
		if (animating) return;

		if (view != null)
		{
			// The new row is swiped only after the old one's animation ends. unsetViewSwiped
			// clears animating before it calls this listener, so the nested call is not dropped.
			if (mSwipedView != null)
			{
				// TWO ROWS CANNOT BE SWIPED AT ONCE - UNSWIPE THE ALREADY SWIPED ROW THEN SWIPE THE NEW ROW
				unsetViewSwiped(null, new Animator.AnimatorListener()
				{

					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						setSwiped(view);
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}
				});
			}
			else
			{
				// PERFORM SWIPE ON THE NEW ROW
				setViewSwiped(view, null);
			}
		}
		else
		{
			// Passing a null view makes mSwipedView null once the animation ends.
			if (mSwipedView != null)
			{
				// AN ACTIVE SWIPE EXISTS - REMOVE IT
				unsetViewSwiped(view, null);
			}
		}
	}

	/**
	 * SET VIEW SWIPED
	 * 
	 * This function animates the currently swiped row left to reveal the selected action, then adds the action to the
	 * end of the swiped row by expanding it.
	 */
	private void setViewSwiped(final View view, final Animator.AnimatorListener listener)
	{
		// CONVERT THE ACTION WIDTH FROM DIP INTO PIXELS
		final int calculatedActionViewWidth = (int) TypedValue
				.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						mActionViewWidth,
						mContext.getResources().getDisplayMetrics());

		// This runs only on the first swipe. Afterwards the container is null and the action view
		// moves from row to row.
		if (mListViewContainer != null)
		{
			// THE ACTION VIEW MUST BE REMOVED FROM ITS EXISTING PARENT BEFORE IT CAN BE INSERTED INTO A ROW
			mListViewContainer.removeView(mActionView);

			// RESET THE ACTION VIEWS FOR THE ROW INTO WHICH THIS ONE WILL BE PLACED
			mActionView.setVisibility(View.VISIBLE);
			// The layout params exist because the view was added to the container in the
			// constructor.
			mActionView.getLayoutParams().width = calculatedActionViewWidth;

			mListViewContainer = null;
		}

		view.animate()
				.translationX(-calculatedActionViewWidth)
				.setDuration(150).setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
						// ACTUALLY PERFORM THE SWIPE ANIMATION

						// RESIZE THE ROW VIEW TO ACCOMMODATE THE SWIPE - THIS IS DONE ON A LINEAR LAYOUT SO THAT THE
						// ACTION VIEW FILLS THE ROW
						LinearLayout linearLayout = (LinearLayout) view;
						ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
						// The row is widened by the action width during the slide so that the
						// action view fits beside the content.
						params.width = linearLayout.getWidth() + calculatedActionViewWidth;

						// EXPAND THE ROW TO HOLD THE ACTION VIEW
						linearLayout.addView(mActionView);

						// CONFIGURE THE ACTION VIEW ONCE IT IS RE-HOMED
						mActionView.getLayoutParams().height = params.height;

						// KEEP HOLD OF THE SWIPED VIEW
						mSwipedView = view;
						animating = true;

						if (listener != null)
							listener.onAnimationStart(animation);
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
						if (listener != null)
							listener.onAnimationRepeat(animation);
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						// REDUCE THE TOTAL ROW WIDTH TO RETAIN SCROLLING FOR NON-SWIPED ROWS
						ViewGroup.LayoutParams params = view.getLayoutParams();
						// At the end of the slide, the row width returns to the list width.
						params.width = mListView.getWidth();

						// KEEP HOLD OF THE SWIPED VIEW
						mSwipedView = view;

						animating = false;
						if (listener != null)
							listener.onAnimationEnd(animation);
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
						if (listener != null)
							listener.onAnimationCancel(animation);
					}
				});
	}

	/**
	 * UNSET VIEW SWIPED
	 * 
	 * This function reverses the set swiped actions performed on a row by shrinking the row and removing the action
	 * view from it.
	 */
	private void unsetViewSwiped(final View view, final Animator.AnimatorListener listener)
	{
		// PERFORM THE UNSWIPED ANIMATION
		// AN ACTIVE SWIPE EXISTS - REMOVE IT
		mSwipedView
				.animate()
				.translationX(0)
				.setDuration(150)
				.setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
						animating = true;

						if (listener != null)
							listener.onAnimationStart(animation);
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
						if (listener != null)
							listener.onAnimationRepeat(animation);
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						// REMOVE THE ACTION VIEW FROM THIS ROW AFTER IT IS SWIPED (FOR TOUCH EVENTS TO BE RECEIVED)
						((ViewManager) mSwipedView).removeView(mActionView);

						// KEEP HOLD OF THE SWIPED VIEW
						mSwipedView = view;

						animating = false;
						if (listener != null)
							listener.onAnimationEnd(animation);
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
						if (listener != null)
							listener.onAnimationCancel(animation);
					}
				});

	}

	/**
	 * GET TOUCH COORDINATES
	 * 
	 * This function returns the screen coordinates of the motion event, but in the ListView's frame of reference.
	 */
	private int[] getTouchCoordinates(MotionEvent motionEvent)
	{
		// Raw coordinates are screen-based, while child bounds are relative to the list. The
		// list's screen origin is therefore subtracted.
		int x = (int) motionEvent.getRawX();
		int y = (int) motionEvent.getRawY();
		return mapToListFromScreenCoords(x, y);
	}

	/**
	 * MAP TO LIST FROM SCREEN COORDS
	 * 
	 * This function takes coordinates on the screen, including off-list areas, and maps it to the list view area frame
	 * of reference.
	 */
	private int[] mapToListFromScreenCoords(int x, int y)
	{
		int[] coordinates = new int[] { x, y };

		// GET THE CHILDREN VIEW GLOBAL COORDINATES RATHER THAN THE LIST VIEW (THEIR PARENT)
		int[] vcoords = new int[2];
		mListView.getLocationOnScreen(vcoords);

		coordinates[0] -= vcoords[0];
		coordinates[1] -= vcoords[1];

		return coordinates;
	}

	/**
	 * FIND VIEW FOR LOCATION
	 * 
	 * This function identifies the child view at the specified coordinates of the ListView. This is used to identify
	 * the view on which a touch occurred when a swipe is detected.
	 */
	private View findViewForLocation(int[] coordinates)
	{
		View view = null;

		int subViewCount = mListView.getChildCount();
		for (int i = 0; i < subViewCount; i++)
		{
			view = mListView.getChildAt(i);

			Rect bounds = new Rect();
			bounds.right = view.getRight();
			bounds.top = view.getTop();
			bounds.left = view.getLeft();
			bounds.bottom = view.getBottom();
			if (bounds.contains(coordinates[0], coordinates[1]))
			{
				return view;
			}
		}

		// Null is returned when the touch falls outside every visible row, for example below the
		// last row.
		return null;
	}

	/**
	 * GET SWIPE VELOCITY THRESHOLD
	 * 
	 * This function returns the minimum horizontal velocity at which a drag of the view registers as a swipe for
	 * action event.
	 */
	private float getSwipeVelocityThreshold()
	{
		// The threshold is in scaled pixels per millisecond. A 120 px leftward move over 100 ms
		// gives -1.2, which passes the default of 0.08. One manufacturer and model pair needs a
		// faster swipe.
		return ((Build.MANUFACTURER.equals("Zebra Technologies") && Build.MODEL.equals("MC92N0")) ? 1.5f : .08f);
	}
}

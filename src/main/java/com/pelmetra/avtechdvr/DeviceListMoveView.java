/*
 * Edit-mode touch handling. onInterceptTouchEvent records the pressed row. onTouchEvent either
 * drops the row where the finger lifts, through moveRow, or opens the detail form when there was
 * no drag. endTouch clears the press on every exit. Delete toggles post mDeleteButton_Runnable to
 * the main looper, and prepareRow sets up each row as ListView attaches it.
 */
package com.pelmetra.avtechdvr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

/**
 * The list of DeviceListEdit (R.id.drag_list). In edit mode each row shows its delete toggle, a row
 * dragged to a new place moves there (the adapter's setList and savePref keep the new order) and a
 * tap opens the device detail form; outside edit mode it is a plain ListView.
 */
public class DeviceListMoveView extends ListView
{
	public boolean isRegularList = true;	// set by SetCreate: the device list (not folders, groups or HD)
	public Handler mDeleteButton_Handler = new Handler(Looper.getMainLooper());
	public Runnable mDeleteButton_Runnable = new Runnable()
	{
		@Override
		public void run()
		{
			getDragAdapter().deleteDeviceListItem(deletePosition);
		}
	};

	private boolean isEditMode = false;
	private boolean isSearchBarShow = false;
	private String searchBarText = "";
	/**
	 * List positions with the header row counted; INVALID_POSITION when there is no pending delete
	 * or no pressed row.
	 */
	private int deletePosition = INVALID_POSITION;
	private int dragFrom = INVALID_POSITION;
	private boolean isDragging = false;
	private float downY;
	private final int touchSlop;

	private final CompoundButton.OnCheckedChangeListener deleteToggleListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
			if(isChecked)
			{	// delete once the tap is over (the list is rebuilt)
				deletePosition = getPositionForView(button);
				mDeleteButton_Handler.post(mDeleteButton_Runnable);
			}
			else
				mDeleteButton_Handler.removeCallbacks(mDeleteButton_Runnable);
		}
	};

	public DeviceListMoveView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Moves shorter than this slop count as a tap, so a slight wobble still opens the detail
		// form rather than starting a drag.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSearchBarText(String text)
	{
		searchBarText = text;
	}

	public void setSearchBarShow(boolean show)
	{
		isSearchBarShow = show;
	}

	public void setEditMode(boolean edit)
	{
		if(isEditMode && !edit && getDragAdapter() != null && getDragAdapter().getIsMultiDev())
			((DeviceListEdit) getContext()).checkMultiDevDrop();	// groups keep their new order

		isEditMode = edit;
		// The layout this asks for runs prepareRow on the rows again, so the delete toggles show
		// or hide to match the new mode.
		requestLayout();
	}

	private DeviceListEdit.DragListAdapter getDragAdapter()
	{
		return (DeviceListEdit.DragListAdapter) getAdapter();
	}

	// rows are not dragged while the search hides some of them
	private boolean canDrag()
	{
		return !(isSearchBarShow && !searchBarText.trim().isEmpty());
	}

	// each row as the list lays it out (before it is measured): delete toggle shown in edit mode only
	private void prepareRow(View row)
	{
		View llDelete = row.findViewById(R.id.ll_drag_item_delete);
		if(llDelete != null)
			llDelete.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

		ToggleButton toggle = (ToggleButton) row.findViewById(R.id.drag_item_delete);
		// One listener serves every row and works out the row from the toggle when it fires, so
		// recycled rows carry no state of their own.
		if(toggle != null)
			toggle.setOnCheckedChangeListener(deleteToggleListener);
	}

	/**
	 * ListView attaches recycled rows through attachViewToParent and new ones through
	 * addViewInLayout, so hooking both prepares every row it lays out.
	 */
	@Override
	protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params)
	{
		super.attachViewToParent(child, index, params);
		prepareRow(child);
	}

	@Override
	protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout)
	{
		boolean added = super.addViewInLayout(child, index, params, preventRequestLayout);
		prepareRow(child);
		return added;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if(!isEditMode)
			return super.onInterceptTouchEvent(ev);

		switch(ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// INVALID_POSITION is -1, so both the header (0) and empty space fail the dragFrom < 1
			// test below.
			dragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
			isDragging = false;
			downY = ev.getY();
			if(dragFrom < 1)	// the header row stays
				dragFrom = INVALID_POSITION;
			else
				getDragAdapter().selectDeviceEditItem(dragFrom - getFirstVisiblePosition());
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the gesture over. The child under the finger gets ACTION_CANCEL
			// and later events go to onTouchEvent.
			isDragging = dragFrom != INVALID_POSITION && canDrag() && Math.abs(ev.getY() - downY) > touchSlop;
			return isDragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endTouch();	// a child (the delete toggle) took the tap
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if(!isEditMode)
			return super.onTouchEvent(ev);

		switch(ev.getActionMasked())
		{
		case MotionEvent.ACTION_MOVE:
			// Also needed here: when no child took ACTION_DOWN, the gesture comes straight to
			// onTouchEvent and onInterceptTouchEvent is not called again.
			if(!isDragging)
				isDragging = dragFrom != INVALID_POSITION && canDrag() && Math.abs(ev.getY() - downY) > touchSlop;
			break;
		case MotionEvent.ACTION_UP:
			int from = dragFrom;
			boolean drop = isDragging;
			endTouch();
			if(from == INVALID_POSITION)
				break;

			if(!drop)
			{
				// A press without a drag opens the form. The adapter index is the position less
				// the header row, so position 3 gives 2.
				getDragAdapter().GotoDeviceDetail(from - 1);
				break;
			}

			int to = pointToPosition(getWidth() / 2, (int) ev.getY());
			if(to == INVALID_POSITION)
				to = (ev.getY() < getChildAt(0).getTop()) ? getFirstVisiblePosition() : getLastVisiblePosition();
			if(to < 1)
				to = 1;
			if(to != from)
				moveRow(from, to);
			break;
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
		// Every edit-mode event is consumed, so ListView's own scrolling and item clicks are off
		// while editing.
		return true;
	}

	private void endTouch()
	{
		if(dragFrom != INVALID_POSITION)
			getDragAdapter().unselectDeviceEditItem(dragFrom - getFirstVisiblePosition());
		dragFrom = INVALID_POSITION;
		isDragging = false;
	}

	/**
	 * Positions count the header row, as getItem(from) does; setList gets them without it.
	 * Dragging position 4 to 2 moves the item and passes 3 and 1.
	 */
	private void moveRow(int from, int to)
	{
		DeviceListEdit.DragListAdapter adapter = getDragAdapter();
		String row = adapter.getItem(from);
		// Change notices are held back so that the remove and the insert show as one update, at
		// notifyDataSetChanged after the order is saved.
		adapter.setNotifyOnChange(false);
		adapter.remove(row);
		adapter.insert(row, to);
		adapter.setList(getContext(), from - 1, to - 1);
		adapter.savePref(getFirstVisiblePosition());
		adapter.notifyDataSetChanged();

		if(!adapter.getIsMultiDev())	// the saved entries changed: the list is read again
			((DeviceListEdit.DeviceListEditCallback) getContext()).movedDeviceList();
	}
}

/*
 * Implements an activity that lets the user reorder and delete entries of a device list in three
 * modes: the regular list, a folder list, or a multi-device list backed by MultiDevDB. The caller
 * fills the public parallel arr* arrays (or DeviceList.moo) and then calls SetCreate. SetCreate
 * builds static parallel lists whose row 0 is a blank header and hands them to DragListAdapter for
 * drawing. During a drag, setList keeps those lists in step. savePref, or checkMultiDevDrop in
 * multi-device mode, then writes the new order to SharedPreferences, renames the per-device
 * folders on storage, or renumbers database ids.
 */
package com.pelmetra.avtechdvr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelmetra.widget.PlaybackBroadcastReceiveActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Nothing in this class assigns arrTitle and the other arr* arrays; startCreate finishes the
 * activity when arrTitle is still null.
 */
public class DeviceListEdit extends PlaybackBroadcastReceiveActivity implements TypeDefine
{
	/*	Cloud related	*/
	String pref_device_order;
	/**
	 * Holds the raw preference string split on the "###ITEM###" marker; savePref writes it back
	 * with a leading marker, so element 0 is blank and device slot j sits at element j+1.
	 */
	private String pref_device_list;    // device list
	private SharedPreferences settings;
	private UpdateAddressBookTask updateAddressBookTask;
	private String SDCardDir;

	public String[] arrTitle;		// for EagleEyes APP
	public String[] arrIpPort;
	/**
	 * Adapter rows: element 0 is the blank header, and later elements are device titles (or ids in
	 * multi-device mode). The list is static, so it is shared by every instance.
	 */
	private static List<String> list = null;
	/**
	 * Any row whose text is contained here is treated as a header by isEnabled and getView; each
	 * create call appends the header text again.
	 */
	private static List<String> groupKey = new ArrayList<>();
	public boolean[] arrIsFolder;// for EagleEyes APP
	public int[] arrItemIndex;	// for EagleEyes APP
	public int[] arrDevImg;	// for EagleEyes APP
	/**
	 * Holds one entry per data row, with no header: the row's index into the arr* arrays
	 * (arrItemIndex in folder mode, the moo position in multi-device mode). Adapter position p
	 * therefore reads listIndex.get(p-1).
	 */
	private static List<String> listIndex = null;
	/**
	 * listDevImg, listIPAdd and listDevType include the header at 0, so they are indexed by
	 * adapter position; setList shifts them by +1.
	 */
	private static List<Integer> listDevImg = null;
	private static List<String> listIPAdd = null;
	private static List<String> listDevType = null;
	private static List<String> listIsCloud = null;
	private static List<String> listUUID = null;
	public String[] arrDevType;	// for EagleEyes APP
	public String[] arrIsCloud;	// for EagleEyes APP
	public String[] arrUuid;	// for EagleEyes APP
	/**
	 * Snapshot of the entry order taken on entry and compared after a drop. In multi-device mode
	 * it starts with the header and holds the moo ids; otherwise it holds slot numbers or, for
	 * folder plus cloud lists, UUIDs of local entries.
	 */
	private static List<String> listIndexTemp = null;// for record the listIndex without cloud devices
	public MultiDevDB myDB;
	private MultiDevItemOO[] moo;
	
	private DeviceListEditCallback myCallback;
	/**
	 * Being static, it survives the activity being rebuilt; startCreate honours it only in HD or
	 * folder mode and clears it after use.
	 */
	private static int DragY = 0;   // for back to list
	/**
	 * Pixel offset of the first row, used with setSelectionFromTop in the regular list.
	 */
	protected int topVisiblePx = 0;
	/**
	 * Holds listIndex.toString() taken at entry; savePref compares against it to decide
	 * hasListChanged in the regular list.
	 */
	private String editEnterOrderSig = "";
	public boolean hasListChanged = false;
	public int CloudNum = 0;
	
	private DragListAdapter adapter = null;
	public DeviceListMoveView dragListView;
	private boolean hasCloudDevice = false;
	private String tmpCloudStr = "";
	private boolean isFolderList = false;
	private boolean ReplaceNewFolder = false;	// If user drag, then Rename folder name to newxx
	private boolean isMultiDev = false;
	
	/*	Search Bar	*/
	boolean isSearchBarShow = false;
	String searchBarText = "";
	
	/**
	 * Lets the hosting code perform deletes and navigation; DragListAdapter converts adapter
	 * positions into arr* or moo indices before calling it.
	 */
	public interface DeviceListEditCallback
	{
		void deleteDeviceList(int idx, int dragPosition);
		void deleteMultiDev(int idx, int dragPosition);
		void movedDeviceList();
		void gotoDeviceDetailForm(int idx);
	}
	
	public void setDeviceListEditCallback(DeviceListEditCallback listener)
	{
		myCallback = listener;
	}
	
	private void LOG(String str)
	{
		PelmetraLib.LOG(LL.D, "CloudMove", str);
	}
	
	private void LOG(LL lv, String str)
	{
		PelmetraLib.LOG(lv, "CloudMove", str);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myDB = new MultiDevDB(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		myDB.closeDB();
	}

	
	/********************* EagleEyes APP *******************/
	public void setDeleteToggle(int position, boolean b)
	{
		// Quietly does nothing before SetCreate has found the list view.
		if(dragListView == null)
			return;
		
		int firstVisiblePosition = dragListView.getFirstVisiblePosition();
		// position is an adapter position, while getChildAt counts only on-screen children, hence
		// the subtraction; an off-screen row yields null.
		ViewGroup itemViewGroup = (ViewGroup) dragListView.getChildAt(position - firstVisiblePosition);
		if(itemViewGroup != null)
		{
			ToggleButton mycb = (ToggleButton) itemViewGroup.findViewById(R.id.drag_item_delete);
			// Only a checked toggle is changed, so a call with b=true never checks an unchecked
			// button.
			if(mycb != null && mycb.isChecked())
				mycb.setChecked(b);

			// With gesture operation on, an unchecked toggle also cancels the list view's pending
			// delete-button runnable.
			if(DeviceList.isGestureOperation)
			if(mycb != null && !mycb.isChecked())
				dragListView.mDeleteButton_Handler.removeCallbacks(dragListView.mDeleteButton_Runnable);			
		}
	}
	
	// Is Cloud list ?
	public void SetCreate(boolean isCloudList, int typeDevices, int whereList)
	{
		hasCloudDevice = isCloudList;
		// typeDevices 1 selects the folder list and 3 the multi-device list; any other value is
		// the regular list unless HD_MODE is on.
		isFolderList = (typeDevices == 1)? true : false;
		isMultiDev = (typeDevices == 3)? true : false;
		dragListView = (DeviceListMoveView) findViewById(R.id.drag_list);
		
		boolean isRegularList = !(typeDevices == 3 || typeDevices == 1 || DeviceList.HD_MODE);
		
		// The storage root is looked up again unless this is a regular list that already has one.
		if(!isRegularList || SDCardDir == null || SDCardDir.isEmpty())
			SDCardDir = PelmetraLib.getRootDir(this);
		
		if(dragListView != null)
			dragListView.isRegularList = isRegularList;
		
		// Must come before startCreate, which reads both order preferences from it.
		settings = getSharedPreferences("EAGLEEYES_LITE_PREF", 0);
		
		if(isMultiDev)
			startCreateMultiDev(whereList);
		else
			startCreate(whereList);
	}
	
	private void startCreateMultiDev(int whereList)
	{
		if(DeviceList.moo != null && DeviceList.moo.length >= 1)
		{
			// Takes a copy of the DeviceList.moo array so that later changes to DeviceList.moo do
			// not reorder these rows; the items themselves are shared.
			moo = new MultiDevItemOO[DeviceList.moo.length];
			System.arraycopy(DeviceList.moo, 0, moo, 0, DeviceList.moo.length);
		}
		else
		{
			moo = new MultiDevItemOO[0];
		}
		
		list = new ArrayList<String>();
		listIndex = new ArrayList<String>();
		listDevType = new ArrayList<String>();
		listIndexTemp = new ArrayList<String>();
		
		final String GROUP_TEXT = "";
		groupKey.add("");
		list.add(GROUP_TEXT);
		listDevType.add(GROUP_TEXT);
		listIndexTemp.add(GROUP_TEXT);
		
		for(int I=0; I<moo.length; I++)
		{
			LOG("[" + I +"]  id=" + moo[I].id + ", title=" + moo[I].Title);
			
			// Here row text is the database id, and the visible title goes to listDevType;
			// checkMultiDevDrop later parses these ids as integers.
			list.add(moo[I].id+"");

            listIndex.add(I + "");
            listDevType.add(moo[I].Title);
            listIndexTemp.add(moo[I].id + "");
		}
		adapter = new DragListAdapter(this, list);
		dragListView.setAdapter(adapter);
		
		if(DragY != 0)
		{
			dragListView.setSelection(DragY);
			DragY = 0;
		}
		else if(whereList > 0)
		{
			// whereList counts data rows; +1 skips the header.
			dragListView.setSelection(whereList+1);
		}
	}
	
	private void startCreate(int whereList)
	{
		if(arrTitle == null)
		{
			finish();
			return;
		}
		
		// Cleared on each entry; savePref sets it once an order has been written.
		bResort = false;

		pref_device_list = settings.getString("PELMETRA_DEVICE_LIST", "");// for Cloud
		pref_device_order = settings.getString("PELMETRA_DEVICE_ORDER", "");// for Cloud
		
		list = new ArrayList<String>();
		listIndex = new ArrayList<String>();
		listDevImg = new ArrayList<Integer>();
		listIPAdd = new ArrayList<String>();
		listDevType = new ArrayList<String>();
		listIsCloud = new ArrayList<String>();
		listUUID = new ArrayList<String>();
		listIndexTemp = new ArrayList<String>();
		
		final String GROUP_TEXT = "";
		groupKey.add(GROUP_TEXT);
		list.add(GROUP_TEXT);
		listDevImg.add(0);
		listIPAdd.add(GROUP_TEXT);
		listDevType.add(GROUP_TEXT);
		
		int delWhereList = 0;
		
		for(int I=0; I<arrTitle.length; I++)
		{
			LOG("[" + I +"] " + arrTitle[I] + "  " + arrUuid[I]);

			listIsCloud.add(arrIsCloud[I]);
			listUUID.add(arrUuid[I]);
			if(arrIsCloud[I].equals("true"))
			{
				// Records the 1-based position of every cloud device; for example, a cloud device
				// at I=2 with UUID U adds "&U.3". savePref builds the same string after the drag
				// to detect a change.
				tmpCloudStr += "&" + arrUuid[I] + "." + (I+1);
			}
			
			if(isFolderList || !arrIsFolder[I])// skip folders inside the normal list
			{
				AddInList(arrTitle[I]);// the order is Important
				AddInListDevImg(arrDevImg[I]);
				AddInListIPAdd(arrIpPort[I]);
				AddInListDevType(arrDevType[I]);
				
				// Folder lists keep the caller's item index; other lists use the position in the
				// arr* arrays.
				String tmpIdx = (isFolderList)?(""+arrItemIndex[I]) : (""+I);
				LOG(LL.I, "  ["+tmpIdx+"] ------> " + arrTitle[I] +",  img=" + arrDevImg[I]);
				listIndex.add(tmpIdx);

				if(isFolderList)
				{
					if(hasCloudDevice)// cloud list + normal list
					{
						if(!arrIsCloud[I].equals("true"))
						{	// Need change folder name, so record the arrUuid for ref later
							listIndexTemp.add(arrUuid[I]);	// folder list + cloud list
							LOG(LL.I, "  listIndexTemp.add("+arrUuid[I]+");");
						}
					}
					else// local list only
						listIndexTemp.add(tmpIdx);// folder list only
					continue;
				}
				
				if(hasCloudDevice && arrIsCloud[I].equals("true"))// cloud devices are not counted
					continue;
				
				// delWhereList counts slots that are not cloud devices. With entries [cloud X,
				// device A] and cloud on, X adds nothing, so A gets listIndex "1" and
				// listIndexTemp "0".
				listIndexTemp.add(""+delWhereList);// normal list only
			}
			delWhereList++;
		}
		// Taken after the loop so that it matches the order the adapter starts with.
		editEnterOrderSig = listIndex.toString();

        adapter = new DragListAdapter(this, list);
		dragListView.setAdapter(adapter);// make all listIndex data into Adapter

        if(DeviceList.HD_MODE || isFolderList)
        {}
        else
        {
            // In the regular list a stored drag position is discarded, and the view is instead
            // placed by whereList and topVisiblePx.
            DragY = 0;
        }
        if(DragY != 0)
        {
            dragListView.setSelection(DragY);
            DragY = 0;	// reset
        }
        else if(whereList > 0 || (!DeviceList.HD_MODE && !isFolderList))
        {
            // The regular list always restores the offset, even for whereList 0; +1 skips the
            // header row.
            dragListView.setSelectionFromTop(whereList+1/*header*/, topVisiblePx);
        }
	}

	private void AddInListDevImg(int devimg)
	{
		// A zero image id falls back to the unknown-type drawable, so setImageResource always
		// receives a real resource.
		if(devimg == 0)
			listDevImg.add(R.drawable.type_unknown);
		else
			listDevImg.add(devimg);
	}
	
	private void AddInListIPAdd(String ipAdd)
	{
		listIPAdd.add(ipAdd);
	}
	
	private void AddInListDevType(String devType)
	{
		if(devType == null)
			listDevType.add(" ");
		else
			listDevType.add(devType);
	}

	private void AddInList(String title)
	{
		// Each matching row adds another trailing space, and the grown title is checked against
		// later rows. Adding "Cam" to ["", "Cam", "Cam "] gives "Cam  ". An empty title matches
		// the header and becomes " ".
		for(int I=0; I<list.size(); I++)
		if(list.get(I).equals(title))
			title += " ";// to Differentiate the same title
		
		list.add(title);
	}
	
	public boolean bResort = false;
	public boolean hasDrop = false;
	public boolean hasDBChanged = false;
	
	// MultiDev only
	public void checkMultiDevDrop()
	{
		// Index 0 is the header in both lists, so the comparison starts at 1, and the first
		// mismatch triggers a full renumbering.
		hasDrop = false;
		
		for(int I=1; I<list.size(); I++)
			if(Integer.parseInt(listIndexTemp.get(I)) != Integer.parseInt(list.get(I)))
			{
				// Move all ids out of the way first, then assign the new order
				for(int I2=1; I2<list.size(); I2++)
				{
					int j = Integer.parseInt(listIndexTemp.get(I2));
					// First phase: every id j becomes j+1000, so the second phase never lands on
					// an id still in use. The shifted range must not already hold ids.
					myDB.ChangeMainId(j, j+1000);
				}
				
				for(int I2=1; I2<list.size(); I2++)
				{
					int j = Integer.parseInt(listIndexTemp.get(I2));
					int k = Integer.parseInt(list.get(I2));
					// Second phase: the item shown at row I2 (old id k) takes the id that row had
					// on entry. Ids [1,2] dragged to [2,1] give 1002→1, then 1001→2.
					myDB.ChangeMainId(k+1000, j);
				}
				
				hasDBChanged = true;
				break;
			}
	}
	
	private void doReplaceNewFolder()
	{// Collect the entries whose name starts with "new"
		File SDFILE_AVTECHDVR = new File(SDCardDir + "/AVTECHDVR");
		// Finds entries whose names start with "new", which the first rename pass of savePref
		// created.
		File[] subdirs = SDFILE_AVTECHDVR.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
		         return dir.isDirectory() && name.startsWith("new");
			}
	    });

		int folderSize = subdirs.length;
		if(folderSize <= 0)
		{
			return;
		}

		for(int I=0; I<folderSize; I++)
		{
			String folderNameO = subdirs[I].getName();// Old folder name
			// Strips only the first "new", so "new3" becomes "3".
			String folderNameN = folderNameO.replaceFirst("new", ""); //"newxx" replace "xx"
			
			RenameFolder(folderNameO, folderNameN);
		}
	}
	
	private void RenameFolder(String oldFolderName, String newFolderName)
	{
		// Nothing happens when the source folder is missing, so devices without a folder are
		// skipped.
		if(!chkBackupFolder(oldFolderName))
			return;

		// Folder name from 0 ~ listSize-1
		String oldFullPath = SDCardDir+"/AVTECHDVR/"+oldFolderName;
		String newFullPath = SDCardDir+"/AVTECHDVR/"+newFolderName;

        File oldFile = new File(oldFullPath);
        File newFile = new File(newFullPath);
        // The target directory is created before renameTo is tried.
        newFile.mkdir();
        if(oldFile.isDirectory())
        {
        	boolean rc = oldFile.renameTo(newFile);
	        if(rc) 
	        {// Rename SUCCEED
	            // This flag makes savePref run the second pass, doReplaceNewFolder; it is never
	            // reset in this class.
	            ReplaceNewFolder = true;
	        } 
	        else
	        {	// Rename ERROR, STOP!!! 
	        	LOG(LL.E, "Rename Directory [" + oldFolderName +"] => [" + newFolderName + "] STOP!!!");
	        }
        }
	}
	
	private boolean chkBackupFolder(String folderName)
	{
		try
		{
			// Folder number from 0 ~ listSize-1
			String nameStr = SDCardDir+"/AVTECHDVR/" + folderName;
			File sdpath = new File(nameStr);
			// Returns true only for an existing directory; any exception is logged and counts as
			// false.
			return sdpath.isDirectory();
		}
		catch (Exception e)
		{
			PelmetraLib.ELog(this, "chkBackupFolder()", e);
			return false;
		}
	}
	
	public void setSupportDeviceListSearch()
	{
		if(dragListView == null)
			return;
		
		// Pushes the stored search state into the list view so that it matches what getView
		// filters on.
		dragListView.setSearchBarText(searchBarText);
		dragListView.setSearchBarShow(isSearchBarShow);
	}
	
	private void setConvertViewVisibility(View convertView, boolean isVisible)
	{
		AbsListView.LayoutParams lp;
		if(isVisible)
		{
			convertView.setVisibility(View.VISIBLE);
			lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		else
		{
			convertView.setVisibility(View.GONE);
			// Visibility GONE alone is not relied on: the row is also shrunk to a one-pixel height
			// so it leaves no gap in the list.
			lp = new AbsListView.LayoutParams(0, 1);// hide the item
		}
		convertView.setLayoutParams(lp);
	}
	
	public void updateDragListViewData()
	{
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	public class DragListAdapter extends ArrayAdapter<String>
	{
		public DragListAdapter(Context context, List<String> list)
		{
			super(context, 0, list);
		}
		
		public void deleteDeviceListItem(int whereList)
		{
			// whereList is an adapter position; row 0 is the header and cannot be deleted.
			if(whereList < 1)// since there is a blank String, then delete something in first line
				return;
			
			if(isMultiDev)
			{
				int index = Integer.parseInt(listIndex.get(whereList-1));

				// Multi-device mode passes the adapter position as it is; the regular path passes
				// the data-row index whereList-1.
				myCallback.deleteMultiDev(index, whereList);
			}
			else
			{
				int index = Integer.parseInt(listIndex.get(whereList-1));

				myCallback.deleteDeviceList(index, whereList-1);
			}
		}
		
		public void selectDeviceEditItem(int pos)
		{
			if(dragListView == null)
				return;

			// pos is used as an on-screen child index, not an adapter position.
			ViewGroup itemViewGroup = (ViewGroup) dragListView.getChildAt(pos);
			if(itemViewGroup == null)
				return;
				 
			itemViewGroup.setBackgroundResource(R.color.item_down_light_gray);
		}
		
		public void unselectDeviceEditItem(int pos)
		{
			if(dragListView == null)
				return;
			
			ViewGroup itemViewGroup = (ViewGroup) dragListView.getChildAt(pos);
			if(itemViewGroup == null)
				return;
				 
			itemViewGroup.setBackgroundResource(0);
		}
		
		public void GotoDeviceDetail(int whereList)// for MultiDevMode and MultiDevDB support
		{
			try
			{
				if(myCallback != null)
				{			
					// Here whereList is already a data-row index, so no header offset is
					// subtracted; a bad index or parse failure is caught and logged.
					int index = Integer.parseInt(listIndex.get(whereList));// device list index
					
					myCallback.gotoDeviceDetailForm(index);	// go through DeviceList to device detail from			
				}
			}
			catch (Exception e) 
			{
				Log.e("", "GotoDeviceDetail e=" + e.toString());
				e.printStackTrace(); 
			}	
		}
	
		public void setList(Context context, int srcPos, int tarPos)
		{
			// srcPos and tarPos are data-row indices: listIndex has no header, while the other
			// lists are shifted by one.
			String srcIndex = listIndex.get(srcPos);
			listIndex.remove(srcPos);
			listIndex.add(tarPos, srcIndex);

			// Multi-device mode never builds listDevImg or listIPAdd, so they are skipped there.
			if(!isMultiDev)
			{
				Integer srcDevImg = listDevImg.get(srcPos + 1);
				listDevImg.remove(srcPos + 1);
				listDevImg.add(tarPos + 1, srcDevImg);
				
				String srcIPAdd = listIPAdd.get(srcPos + 1);
				listIPAdd.remove(srcPos + 1);
				listIPAdd.add(tarPos + 1, srcIPAdd);
			}
			
			String srcDevType = listDevType.get(srcPos + 1);
			listDevType.remove(srcPos + 1);
			listDevType.add(tarPos + 1, srcDevType);

			DeviceList.ListReloadFlag = true;// For Single select
		}

		@Override
		public boolean isEnabled(int position)// for Title_text Control
		{
			// Header rows cannot be clicked or selected.
			if(groupKey.contains(getItem(position)))
				return false;
			
			return super.isEnabled(position);
		}

		@Override  // Only EagleEyes only
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View reView = null;
			
			if(isMultiDev)
			{// all MultiDevDB
				if (groupKey.contains(getItem(position)))
				{
					reView = LayoutInflater.from(getContext()).inflate(R.layout.device_list_multi_dev_move_item_tag, null);

				}
				else
				{
					// Multi-device rows are always inflated fresh, so no state from a recycled
					// view can leak into them.
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.device_list_multi_dev_move_item, null);
					
					TextView title = (TextView) convertView.findViewById(R.id.drag_item_title);
					title.setText(listDevType.get(position));
	
					if (DeviceList.isGestureOperation)
					{
						// Note: 佈局的左邊界改大
						LinearLayout llDelButton = (LinearLayout) convertView.findViewById(R.id.ll_drag_item_delete);
						if (llDelButton != null)
						{
							RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							rp.leftMargin = DeviceList.windowInsetsLeft;
							rp.topMargin = PelmetraLib.sc(12);
							llDelButton.setLayoutParams(rp);
						}
	
						// device 圖標要往左邊
						ImageView imgTypeGesture = (ImageView) convertView.findViewById(R.id.drag_item_devtype_image);
						PelmetraLib.setImageViewMargins_R(imgTypeGesture, PelmetraLib.sc(52), 0, 0, 0);
	
						// Right arrow 要往左邊
						ImageView imgWatchGesture = (ImageView) convertView.findViewById(R.id.drag_list_item_image);
						imgWatchGesture.setPadding(0, 0, DeviceList.windowInsetsRight, 0);
					}
					
					// Search bar control
					if (isSearchBarShow && !searchBarText.trim().isEmpty())
					{
						ImageView imgWatch = (ImageView) convertView.findViewById(R.id.drag_list_item_image);
						imgWatch.setVisibility(View.GONE);// no trend line control
						
						// Search matches the moo title case-insensitively in the default locale;
						// rows that do not match collapse through setConvertViewVisibility.
						boolean isMatched = moo[Integer.parseInt(listIndex.get(position - 1))].
											Title.toLowerCase(Locale.getDefault()).contains(searchBarText.toLowerCase(Locale.getDefault()));
						setConvertViewVisibility(convertView, isMatched);
					}
					
					reView = convertView;
				}
			}
			else
			{// Non MultiDevDB
				if (groupKey.contains(getItem(position)))
				{
					if (!DeviceList.HD_MODE && !isFolderList)
					{// Empty head
						// The regular list keeps the header position but draws it at zero height,
						// which is why selection offsets still add 1.
						reView = new View(getContext());
						reView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));// set height ZERO
					}
					else
					{
						reView = LayoutInflater.from(getContext()).inflate(R.layout.device_list_move_item_tag, null);
					}

				}
				else
				{
					// Draw from scratch when convertView is null
					if (DeviceList.HD_MODE || isFolderList || convertView == null || convertView.findViewById(R.id.drag_item_title) == null)
					{
						convertView = LayoutInflater.from(getContext()).inflate(R.layout.device_list_move_item, null);
					}
					else
					{// revert to origin state
						// A reused row may have been hidden or had its arrow removed by an earlier
						// search, so both are restored before it is filled.
						setConvertViewVisibility(convertView, true);
						
						View a = convertView.findViewById(R.id.drag_list_item_image);
						if (a != null)
							a.setVisibility(View.VISIBLE);// make trend line visible
					}

					ImageView real = (ImageView) convertView.findViewById(R.id.drag_item_devtype_image);
					real.setImageResource(listDevImg.get(position));

					TextView title = (TextView) convertView.findViewById(R.id.drag_item_title);
					title.setText(getItem(position));

					TextView ipadd = (TextView) convertView.findViewById(R.id.drag_item_ipadd);
					ipadd.setText(listIPAdd.get(position));

					TextView devType = (TextView) convertView.findViewById(R.id.drag_item_devtype);
					devType.setText(listDevType.get(position));

					if (DeviceList.isGestureOperation)
					{
						// Note: 佈局的左邊界改大
						LinearLayout llDelButton = (LinearLayout) convertView.findViewById(R.id.ll_drag_item_delete);
						if (llDelButton != null)
						{
							RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							rp.leftMargin = DeviceList.windowInsetsLeft;
							llDelButton.setLayoutParams(rp);
						}

						// device 圖標要往左邊
						ImageView img = (ImageView) convertView.findViewById(R.id.drag_item_devtype_image);
						PelmetraLib.setImageViewMargins_R(img, PelmetraLib.sc(50), 0, 0, 0);

						// Right arrow 要往左邊
						ImageView imgWatch = (ImageView) convertView.findViewById(R.id.drag_list_item_image);
						imgWatch.setPadding(0, 0, DeviceList.windowInsetsRight, 0);
					}
					
					// Search bar control
					if (isSearchBarShow && !searchBarText.trim().isEmpty())
					{
						ImageView imgWatch = (ImageView) convertView.findViewById(R.id.drag_list_item_image);
						imgWatch.setVisibility(View.GONE);// no trend line control

						// The title is looked up through listIndex rather than getItem, so the
						// trailing spaces added by AddInList take no part in matching.
						boolean isMatched = arrTitle[Integer.parseInt(listIndex.get(position - 1))].toLowerCase(Locale.getDefault()).contains(
						searchBarText.toLowerCase(Locale.getDefault()));
						setConvertViewVisibility(convertView, isMatched);
					}


					reView = convertView;
				}
			}
			
			return reView;
		}// getView

		public boolean getIsMultiDev()
		{
			return isMultiDev;
		}

		public void savePref(int dragY)
		{
			try
			{
				if(isMultiDev)
				{// All MultiDevDB
					// Only raises the flag; the database renumbering happens in checkMultiDevDrop.
					hasDrop = true;
				}
				else
				{
					// With cloud devices this receives the UUIDs of local entries in the new
					// order; otherwise it is listIndex itself.
					List<String> listTmpIndex = new ArrayList<String>();
					
					if(hasCloudDevice)//and Devices
					{
						String tmpStr = "";
						
						for(int I=0; I<listIndex.size(); I++)
						{
							int Nidx = Integer.parseInt(listIndex.get(I));
							LOG(LL.V, "listIndex["+I+"] = " + Nidx);
							LOG(LL.W, "arrTitle="+arrTitle[Nidx]);
							
							if(listIsCloud.get(Nidx).equals("true"))
							{// Don't add Cloud device
								LOG(LL.D, "listUUID["+I+"] = " + listUUID.get(Nidx));
								// Records the new 1-based position of each cloud entry in the same
								// "&uuid.pos" form as tmpCloudStr.
								tmpStr += "&" + listUUID.get(Nidx) + "." + (I+1);
							}
							else
							{
								LOG(LL.V, "listUUID["+I+"] = " + listUUID.get(Nidx));
								listTmpIndex.add(listUUID.get(Nidx));
							}
						}
						LOG(LL.I, "tmpStr = "+tmpStr);
						
						if(!tmpCloudStr.equals(tmpStr))
						{
							LOG(LL.E, "Go~~~~~~~~~~~~~~~~~~~~~~");
							tmpCloudStr = tmpStr;
						}							
					}
					else
						listTmpIndex = listIndex;
					
					bResort = true;

					String[] tmpArrDevOrder;
					// The order preference has no leading blank element, so it is indexed by the
					// arr* index directly; indices past its end are dropped.
					tmpArrDevOrder = pref_device_order.split("###ITEM###");//ShareReference
					
					String tmpOrderStr = "";
					for(int I=0; I<listIndex.size(); I++)
					{
						int idx = Integer.parseInt(listIndex.get(I));// arrTitle index
						if(idx < tmpArrDevOrder.length)
						{
							if(tmpOrderStr.trim().length() == 0)
								tmpOrderStr += tmpArrDevOrder[idx];
							else
								tmpOrderStr += "###ITEM###" + tmpArrDevOrder[idx];
						}
					}
					// commit writes synchronously before the device list is rewritten; an
					// exception later in the method leaves this write in place.
					settings.edit().putString("PELMETRA_DEVICE_ORDER", tmpOrderStr).commit();

					String[] tmpArrDevice;
					String pref_device_list0 = pref_device_list;
					tmpArrDevice = pref_device_list.split("###ITEM###");
					
					String[] tmpArrDevice2;
					// The same string is split a second time so that reads from the original order
					// are not affected by writes into tmpArrDevice.
					tmpArrDevice2 = pref_device_list0.split("###ITEM###");

					LOG(LL.V, "will normal listTmpIndex.size()="+listTmpIndex.size()+", tmpArrDevice len="+tmpArrDevice.length);
					// Do a replace work for pref_device_list
					int[] dragIndexList0 = new int[listTmpIndex.size()];
					
					for(int I=0; I<listTmpIndex.size(); I++)
					{// general case
						int j = Integer.parseInt(listIndexTemp.get(I));
						int k = Integer.parseInt(listTmpIndex.get(I));
						
						LOG(LL.V, "I="+I+", j="+j+", k="+k);
						// Slot j takes the entry formerly at slot k, and folder k is renamed to
						// "new"+j. Swapping 0 and 1 gives 1→new0 and 0→new1, and the second pass
						// gives new0→0 and new1→1.
						if(j != k)
						{
							tmpArrDevice[j+1] = tmpArrDevice2[k+1];
							LOG(LL.D, " >>> listIndexTemp.get("+I+") = "+j+", listIndex.get("+I+") = "+k);
							RenameFolder(k+"","new"+j);
						}
						else
							LOG(LL.V, " listIndexTemp.get("+I+") = "+j+", listIndex.get("+I+") = "+k);
					}

					// element 0 is a blank String
					String tmpDeviceStr = "";
					// Element 0 is the blank before the leading marker; rebuilding with a leading
					// marker keeps slot j at element j+1 the next time.
					for(int I=1; I<tmpArrDevice2.length; I++)
						tmpDeviceStr += "###ITEM###" + tmpArrDevice[I];
					
					settings.edit().putString("PELMETRA_DEVICE_LIST", tmpDeviceStr).commit();
					
					if(ReplaceNewFolder)
					{	// Replace "newxx" => "xx"
						doReplaceNewFolder();
					}
					
					if(myCallback != null)
					{
						// Kept in the static DragY only when a callback is set, so the next create
						// in HD or folder mode can scroll back.
						DragY = dragY;
					}
					
					// The regular list reports a change only when the order differs from the entry
					// signature; HD and folder lists always report one.
					if(!DeviceList.HD_MODE && !isFolderList && listIndex != null)
					{
						if(!listIndex.toString().equals(editEnterOrderSig))
							hasListChanged = true;
					}
					else
						hasListChanged = true;
				}
			}
			catch (Exception e)
			{
				LOG(LL.E, "savePref() e="+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	private class UpdateAddressBookTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				// Sends params[0] after a fixed prefix, Base64-encoded, as the data query
				// parameter together with the stored cloud account name and password.
				String data = "order.aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa=n" + params[0];
				String accountAPI = "https://payment.vendor.example/cgi-bin/addressbook.cgi?action=update&account_id="
						+ PelmetraLib.pref_cloud_username;
				String uriAPI = accountAPI + "&password=" + PelmetraLib.pref_cloud_password;
				uriAPI += "&data=" + Base64Coder.encodeString(data);
				uriAPI += "&sync_type=android";
				// keep the password out of the log
				LOG(LL.V, "UpdateAddressBookTask uriAPI=" + uriAPI.replace("&password=" + PelmetraLib.pref_cloud_password, "&password=***"));
				// Runs on the task's background thread; any exception is logged and yields null,
				// which onPostExecute only logs.
				return PelmetraLib.GetHttpsResponse(uriAPI);
			}
			catch (Exception e)
			{
				PelmetraLib.ELog(getApplicationContext(), "UpdateAddressBookTask doInBackground()", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			LOG(LL.I, "UpdateAddressBookTask result=" + result);
		}
	}
}

/*
 * Shows one lock's event log from its tbLog_ table as a scrolling list, and shares it as a CSV
 * file. onCreateView reads the lock's DID and mode, works out the phone-to-lock time offset and
 * the lock's DST correction, and loads user names; ReRun then builds the view and the first page.
 * SortHandle and ShowLog fill the parallel LogTime, LogNM, LogEvent and LogSN lists through
 * EventPrint, which turns cursor rows into date headers, entries and gap markers. A scroll
 * listener appends pages of ShowLogQty rows while StartLogNO is below the row count taken in
 * onResume. HandleDeleteList separately rewrites tbDeleteList and tbDeviceList entries.
 */
package com.melrato.ble.quaretor;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import quaretor.param.GetParam;
import quaretor.server.time_zone.time_zone_handle;
import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.NewShowUI;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class LogList extends Fragment {
	private ViewGroup savedContainer;
	private LogListAdapter mAdapter;
	private FragmentActivity fa;
	/**
	 * Set true in onResume and false in onStop, so other code can tell whether this page is in
	 * front.
	 */
	public static boolean onLogPage = false;
	private String KeepDate="";
	private long KeepTime=0;
	/**
	 * These four lists are kept index-aligned: every date header, entry or gap marker adds one
	 * item to each, and mLogList is rebuilt from them by index.
	 */
	private ArrayList<String> LogTime = new ArrayList<String>();
	private ArrayList<String> LogEvent = new ArrayList<String>();
	private ArrayList<String> LogNM = new ArrayList<String>();
	private ArrayList<String> LogSN = new ArrayList<String>();
	private ArrayList<LogData> mLogList;
	private LayoutInflater mInflater;
	private LinearLayout ll;
	/**
	 * 1 lists the newest entries first (LogSN DESC), 0 the oldest first; the query and the
	 * out-of-order time check both depend on it.
	 */
	public int ASC=0;
	private int TotalLogQty = 0;
	private int VisibleQty=0;
	private boolean loading = true;
	/**
	 * SQL offset of the next page; ShowLogQty is the page size used as the LIMIT.
	 */
	private int StartLogNO=0;
	private int ShowLogQty = 2000;
	private ImageButton rightMenuBtn;
	/**
	 * Static, so the list view is shared by every instance of this fragment.
	 */
	private static ListView lv;
	private LayoutInflater savedInflater;
	public static boolean LogShow = false;
	//--For lock not support DST ------
	private long StartDate,EndDate,StartDate_std,EndDate_std;
	/**
	 * Static, and overwritten each time a page is created; InitialSet and IsDID_Available read it
	 * from here.
	 */
	private static String get_DID_Str="";
	private int mode;
	
	//--For name------------
	private ArrayList<String> FID_List = new ArrayList<String>();
	private ArrayList<String> Name_List = new ArrayList<String>();
	//----------------------
	private boolean CodeLock;
	private String NetCode;
	/**
	 * Milliseconds subtracted from each stored event time before formatting; see onCreateView.
	 */
	private long TimeZomeOffset=0L;

	@Override
	public void onStop() {
		super.onStop();
		onLogPage = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only resets the page marker if no other page has claimed it since this one was shown.
		if (MyApp.ListPage.equals("LogList") || MyApp.ListPage.equals("")) {
			MyApp.ListPage = "HomeLock";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.log_list, container, false);
		savedInflater = inflater;
		savedContainer = container;
		// Must run before ReRun, because LogName looks up names in FID_List and Name_List while
		// the first page is built.
		getNickNM();

		Intent LogIntent = fa.getIntent();
		if (LogIntent != null) {
			Bundle extra = getArguments();
			get_DID_Str = extra.getString("DID");
			mode = extra.getInt("input_mode",MyApp.LogList_MODE_VIEW_LOG);
			// Both are minute offsets. A lock value of 1 means no shift; otherwise the shift is
			// their difference in ms. With phone 480 and lock 420 it is 60*60*1000 = 3600000, so
			// ShowTime moves every time back an hour, and formatting it in the phone's default
			// zone gives the lock's clock.
			int lockTimeZone = new time_zone_handle().Show_TimeZone_Minute(get_DID_Str);
			int phoneTimeZone = new time_zone_handle().getTimeZone_Offset();
			if(lockTimeZone==1){
				TimeZomeOffset = 0;
			}//Maybe TimeZome is original.
			else{
				TimeZomeOffset = ((phoneTimeZone-lockTimeZone)*60*1000);//milliseconds
			}
		}

		// Fills StartDate, EndDate and their _std pairs before any row is formatted, since
		// ShowTime uses them.
		NotRecommand_DST();
		// A rejected DID gives no view at all.
		if (QuaretorMain_1.DID_Denounce(get_DID_Str)) {
			return null;
		}
		MyApp.mSDF.setTimeZone(TimeZone.getDefault());
		// ReRun inflates a new ll and loads the first page; InitialSet must come after it so its
		// buttons are wired on the layout that is returned.
		ReRun(true);
		InitialSet();
		return ll;
	}

	/**
	 * Loads the next page at StartLogNO in the current sort order. The four lists are not cleared
	 * here, so the rows are appended, and mLogList is rebuilt from the whole list.
	 */
	private void ShowLog(ListView lv) {

		if (ASC == 1) {
			EventPrint("SELECT * FROM tbLog_" + get_DID_Str + " order by ", "LogSN DESC, EventTime DESC");
		} else {
			EventPrint("SELECT * FROM tbLog_" + get_DID_Str + " order by ", "LogSN ASC, EventTime ASC");
		}

		mLogList = new ArrayList<LogData>();
		int QTY_LogEvent = LogEvent.size();
		for (int i = 0; i < QTY_LogEvent; i++) {
			mLogList.add(new LogData(LogTime.get(i), LogNM.get(i), LogEvent.get(i)));
		}
		mAdapter.notifyDataSetChanged();
		lv.setAdapter(mAdapter);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		if (QuaretorMain_1.DID_Denounce(get_DID_Str)) {
			return;
		}
		// TotalLogQty is the lock's full row count; the scroll listener stops loading pages once
		// StartLogNO reaches it.
		Cursor myCursor = Infos.singleton().W_db_Open("Run","select * FROM tbLog_" + get_DID_Str,null,fa,true,null,"");
		TotalLogQty = myCursor.getCount();
		myCursor.close();

		MyApp.mSDF.setTimeZone(TimeZone.getDefault());
			if(MyApp.State_ReStart==null)
				MyApp.State_ReStart = "";
		
		onLogPage = true;
		MyApp.ListPage = "LogList";
		new API_AllActivity(fa);
	}

	public void onBackPressed() {
		fa.finish();
	}

	@SuppressLint("NewApi")
	public void EventPrint(String KeyWord_First, String KeyWord_Sec) {
		try {
			int INDEX = new ParamConvert(MyApp.mContext).getIndexByDID(get_DID_Str);
			CodeLock = new ParamConvert(MyApp.mContext).IsCodeLock(get_DID_Str);
			NetCode = MyApp.getParam.netcode_schedule.get(INDEX);
			Cursor myCursor = null;
			ContentValues value = new ContentValues();
			StringBuilder sEvent = new StringBuilder();
			String key1 = "";
			String value_string;
			int SN;
			int mLimit=ShowLogQty;

			if(mode==MyApp.LogList_MODE_VIEW_LOG) {
				// If the offset is past the end, the page is moved back so its last visible rows
				// stay in view. With 1500 rows, offset 2000 and 10 visible rows, the query becomes
				// LIMIT 1490, 1500.
				if(TotalLogQty<StartLogNO) {
					StartLogNO = TotalLogQty - VisibleQty;
					mLimit = TotalLogQty;
				}
				String sql = KeyWord_First + KeyWord_Sec + "  limit " + StartLogNO + ", " + mLimit;
				myCursor = Infos.singleton().W_db_Open("Run",sql,null,fa,true,null,"");
				myCursor.moveToFirst();
			}
			// An empty log goes back to the lock's page, which says so.
			if(myCursor.getCount()==0){
				fa.getSupportFragmentManager().popBackStack();
				MyHandler.ShowMsg(getString(R.string.pages_log_row), getString(R.string.pages_log_empty), getString(R.string.close), true, fa);
			}else {
				try {
					myCursor.moveToFirst();
					if (myCursor.getCount() > 0) {
						// A first row with a serial number below -2 ends the load with nothing
						// added.
						if (myCursor.getInt(7) < -2) {
							if (myCursor != null) {
								myCursor.close();
							}
							return;
						}
					}
					myCursor.moveToFirst();
					SN = 0;
					// JumpFlag is set by a skipped row and stops the gap check of the next shown
					// row. JumpDay is set only for an event with no text, and stops the
					// out-of-order time mark of the next shown row.
					boolean JumpFlag = false;
					boolean JumpDay = false;
					for (int i = 0; i < myCursor.getCount(); i++) {
						// Columns are visited in order, so the time, name and event of a row are
						// added before its serial number is checked at column 7.
						for (int k = 1; k < myCursor.getColumnCount(); k++) {
							// Rows whose event has no text, or is Hidden, take one of the first
							// two branches for every column, so they add nothing and leave SN
							// unchanged.
							if (NewShowUI.PrintEvent(myCursor.getInt(3), CodeLock, NetCode, fa).equals("")) {
								JumpFlag = true;
								JumpDay = true;
							} else if (Hidden(myCursor.getInt(3))) {
								JumpFlag = true;
							} else if (k == 4 || k == 5 || k == 6) {
								//--columns 4 to 6 are not shown
							} else {
								if (!myCursor.isNull(k)) {
									key1 = "";
									value.put(key1, myCursor.getString(k));
								} else {
									key1 = "";
									value.put(key1, "******");
								}

								if (k == 1) {
									if (myCursor.getLong(1) > 0
											|| myCursor.getLong(1) < 0) {
										// Converts the stored time to the lock's clock, with DST,
										// as a millisecond value for MyApp.mSDF; characters 0-9
										// and 11-18 of its output are taken as date and time.
										long ShowTime = ShowTime(myCursor.getLong(1));
										String DateStr = MyApp.mSDF.format(new Date(ShowTime)).substring(0, 10);
										String TimeStr = MyApp.mSDF.format(new Date(ShowTime)).substring(11, 19);
										// A change of date adds a header row with an empty time,
										// which the adapter draws as a centred blue date line.
										if (!KeepDate.equals(DateStr)) {//---Date header row
											LogTime.add("");
											LogNM.add("");
											LogEvent.add(DateStr);
											KeepDate = DateStr;
											LogSN.add(" ");
										}
										//---Time runs against the sort order: mark it
										if (!JumpDay && (KeepTime > myCursor.getLong(1) || ASC != 0)
												&& (KeepTime < myCursor.getLong(1) || ASC != 1)) {
											if (i > 0 && myCursor.getInt(7) > 0) {
												sEvent.append(TimeStr + "***");
												LogTime.add(TimeStr + "***");
											} else {
												sEvent.append(TimeStr + "   ");
												LogTime.add(TimeStr);
											}
										} else {
											sEvent.append(TimeStr + "   ");
											LogTime.add(TimeStr);
											JumpDay = false;
										}
										KeepTime = myCursor.getLong(1);
									} else {
										// A time of zero is shown as asterisks, not as a date.
										if (myCursor.getLong(1) == 0) {
											sEvent.append("**********");
											LogTime.add("***");
										} else {
											sEvent.append("***");
											LogTime.add("***");
										}
									}
								} else if (k == 2) {//---Name--------
									LogNM.add(LogName(myCursor));
								} else if (k == 3) {
									sEvent.append(NewShowUI.PrintEvent(myCursor
											.getInt(3), CodeLock, NetCode, fa));
									LogEvent.add(NewShowUI.PrintEvent(myCursor
											.getInt(3), CodeLock, NetCode, fa));
									LogSN.add(Integer.toString(myCursor.getInt(7)));
									// In test mode the serial number is appended to the event
									// text, e.g. "text,57".
									if (MyApp.TestMode) {
										LogEvent.set(LogEvent.size() - 1, LogEvent.get(LogEvent.size() - 1) + "," + LogSN.get(LogEvent.size() - 1));
									}
								} else if (k == 7) {//----For SN Jump---
									// Only serial numbers above 1 are checked. With ASC 0,
									// previous 5 and current 8 is a gap (8 is neither 5 nor 6), so
									// the row just added is appended again as a second line to
									// mark it; with ASC 1 the expected next number is SN - 1.
									if (mode == MyApp.LogList_MODE_VIEW_LOG && myCursor.getInt(k) > 1) {
										if (ASC == 0) {//---sequence: old --> new
											if (!JumpFlag && SN > 0 && SN != myCursor.getInt(k)
													&& SN + 1 != myCursor.getInt(k)) {
												//--repeat the last entry to mark the gap
												sEvent.append("\n:\n");
												LogTime.add(LogTime.get(LogTime.size() - 1));
												LogNM.add(LogNM.get(LogNM.size() - 1));
												LogEvent.add(LogEvent.get(LogEvent.size() - 1));
												LogSN.add(LogSN.get(LogSN.size() - 1));
											}
										} else if (i > 0 && !JumpFlag && SN != myCursor.getInt(k)
												&& SN - 1 != myCursor.getInt(k)) {//---sequence: new -->old
											//--repeat the last entry to mark the gap
											sEvent.append("\n:\n");
											LogTime.add(LogTime.get(LogTime.size() - 1));
											LogNM.add(LogNM.get(LogNM.size() - 1));
											LogEvent.add(LogEvent.get(LogEvent.size() - 1));
											LogSN.add(LogSN.get(LogSN.size() - 1));
										}
									}
									// The serial number and JumpFlag are only updated for shown
									// rows, so a hidden row between two shown ones does not break
									// the sequence.
									SN = myCursor.getInt(k);
									JumpFlag = false;
								} else {
									// Columns other than 1 to 7 are cut by String_Byte.GetByte to
									// 20 and only go into sEvent, not into the display lists.
									value_string = String_Byte.GetByte(
											value.getAsString(key1), 20);
									sEvent.append(value_string + "   ");

								}
							}
						}
						sEvent.append("\n");
						myCursor.moveToNext();
					}

					if (myCursor != null) {
						myCursor.close();
						myCursor = null;
					}
				} catch (Exception e) {
					new LogException(e);
					sEvent.append("\n");
				}
			}
		} catch (Exception e) {
			new LogException(e);
		}
	}

	/**
	 * The name the page shows for a log row (SELECT * of tbLog_: 2 name, 3 event code, 6 FID):
	 * its user's current name. The log's CSV (Log_Service.WriteLogFile) names it so too.
	 */
	public String LogName(Cursor myCursor) {
		String name;
		// FID_List and Name_List come from getNickNM; a FID not found there gives an empty name
		// before the event code is checked.
		int Find_Index = FID_List.indexOf(myCursor
				.getString(6));//FID-->Index
		if (Find_Index > -1) {
			name = Name_List.get(Find_Index);//Index-->Name
		} else
			name = "";

		if(myCursor.getInt(3)== (byte)0x0B){//GeneralUser
			name = Infos.singleton().getUserName();
		} else if ( (myCursor.getInt(3)== (byte)0x3C )//Rename
				|| (myCursor.getInt(3)==(byte)0x3D)){//Reset
			name = myCursor.getString(2);
		} else {
			name = NewShowUI.NoNameLog((byte)myCursor.getInt(3), name);
		}
		return name;
	}

	/** The text the page shows for a log row's event (the CSV's too). */
	public String LogEvent(int Event) {
		// Uses CodeLock and NetCode as set by the last EventPrint call, so it must come after a
		// page has been loaded.
		return NewShowUI.PrintEvent(Event, CodeLock, NetCode, fa);
	}

	/** An event the page does not show (nor the CSV), though it has a text. */
	public static boolean Hidden(int Event) {
		return Event == 129//---Event will not show
				|| Event == 0x07 || Event == 0x10 || Event == 0x3A || Event == 0x3B
				|| Event == -1 || Event == 0x84;
	}

	/** A log time as the page (and the CSV) shows it: in the lock's time zone, with its DST. */
	public long ShowTime(long EventTime) {
		// The zone shift is removed first, and the DST correction is worked out on the shifted
		// time.
		long KeyTime = EventTime - TimeZomeOffset;
		return KeyTime + NotRecommand_DST_Effect(KeyTime);
	}

	public void OnTimeClick(View v) {
		// The query follows the current ASC, and SortHandle then flips it, so ASC 0 asks for DESC
		// and ends at 1, which matches the order it loaded.
		if (ASC == 0) {
			SortHandle("LogSN DESC, EventTime DESC", true);
		} else {
			SortHandle("LogSN ASC, EventTime ASC", true);
		}
	}

	/**
	 * Starts a fresh listing: it clears the display lists, the page offset and the date and time
	 * kept between rows, optionally flips ASC, loads the first page, and then sets StartLogNO to
	 * ShowLogQty so the next scroll load asks for the second page.
	 */
	public void SortHandle(String KeyWord_Sec, boolean SetASC) {
		LogTime.clear();
		LogNM.clear();
		LogEvent.clear();
		LogSN.clear();
		StartLogNO=0;//Loading data序號
		// Clearing KeepDate makes the first row of the new listing start with a date header.
		KeepDate = "";//keep all days
		KeepTime=0;//keep all days

		if (SetASC == true) {
			if (ASC == 0)
				ASC = 1;
			else
				ASC = 0;
		}

		EventPrint("SELECT * FROM tbLog_" + get_DID_Str + " order by ",KeyWord_Sec);
		mLogList = new ArrayList<LogData>();
		int QTY_LogEvent = LogEvent.size();
		for (int i = 0; i < QTY_LogEvent; i++) {
			mLogList.add(new LogData(LogTime.get(i), LogNM.get(i), LogEvent.get(i)));
		}
		mAdapter.notifyDataSetChanged();
		lv.setAdapter(mAdapter);
		StartLogNO = ShowLogQty;//Loading data序號
	}

	class LogData {
		String logUserName;
		String logTime;
		String logEvent;

		public LogData(String LogTime, String LogNM, String LogEvent) {
			logUserName = LogNM;
			logEvent = LogEvent;
			logTime = LogTime;
		}
	}

	class LogListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reads the fragment's mLogList directly, so notifyDataSetChanged must follow each
			// rebuild of that list.
			return mLogList.size();
		}

		@Override
		public Object getItem(int position) {
			return mLogList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder mViewHolder = null;
			if (convertView == null) {
				// Views are reused; the ViewHolder stored in the tag saves looking up the child
				// views again.
				convertView = mInflater.inflate(R.layout.log_list_item, parent, false);
				mViewHolder = new ViewHolder(convertView);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			LogData mData = (LogData) getItem(position);

			try {
				mViewHolder.logTimeText.setText(mData.logTime);
				mViewHolder.logUserNameText.setText(mData.logUserName);
				mViewHolder.logEventText.setText(mData.logEvent);
				// An empty time marks a date header row. Both branches set the color and gravity,
				// because a reused view may still have the other kind's settings.
				if(mData.logTime.equals("")){
					mViewHolder.rl_LogBody.setVisibility(View.GONE);
					mViewHolder.logEventText.setTextColor(Color.BLUE);
					mViewHolder.logEventText.setGravity(Gravity.CENTER);
					mViewHolder.rl_logDate_Event.setGravity(Gravity.CENTER);
				}else{
					mViewHolder.rl_LogBody.setVisibility(View.VISIBLE);
					mViewHolder.logEventText.setTextColor(Color.BLACK);
					mViewHolder.rl_logDate_Event.setGravity(Gravity.LEFT);
				}
			} catch (Exception e) {
				new LogException(e);
			}
			return convertView;
		}
	}

	private class ViewHolder {
		TextView logTimeText;
		TextView logUserNameText;
		TextView logEventText;
		RelativeLayout rl_logDate_Event;
		View rl_LogBody;

		@SuppressLint("ResourceAsColor")
		public ViewHolder(View convertView) {
			try {
				logTimeText = (TextView) convertView.findViewById(R.id.logTime);
				logTimeText.setGravity(Gravity.LEFT);
				logUserNameText = (TextView) convertView.findViewById(R.id.logUserName);
				rl_LogBody = convertView.findViewById(R.id.rl_LogBody);
				rl_logDate_Event = (RelativeLayout)convertView.findViewById(R.id.rl_logDate_Event);
				// In user mode the name field keeps its layout gravity.
				if(mode!=MyApp.LogList_MODE_VIEW_LOG_USER) {
					logUserNameText.setGravity(Gravity.LEFT);
				}
				logEventText = (TextView) convertView.findViewById(R.id.logEvent);
				logEventText.setGravity(Gravity.RIGHT);
				convertView.setBackgroundColor(Color.TRANSPARENT);

			} catch (Exception e) {
				new LogException(e);
			}
		}
	}

	private void ReRun(boolean fromCreate) {
		// Inflates a new layout that replaces the one made in onCreateView, and it is this one
		// that onCreateView returns.
		ll = (LinearLayout) savedInflater.inflate(
				R.layout.log_list, savedContainer, false);

		TextView path = (TextView) ll.findViewById(R.id.log_path);
		// The folder shown is where the share action writes the CSV file.
		path.setText(Environment.getExternalStorageDirectory().getAbsolutePath()+GlobalVar.imagePhth+"Logs" );

		if(mode==MyApp.LogList_MODE_VIEW_LOG) {
			String lockName = Infos.singleton().getLockNameByDID(get_DID_Str);
			((TextView) ll.findViewById(R.id.titleText)).setText(lockName);
		}

		mInflater = fa.getLayoutInflater();

		mAdapter = new LogListAdapter();

		lv = (ListView) ll.findViewById(R.id.dataList);

		// The first listing is newest first: ASC 1 with DESC order, and SortHandle is told not to
		// flip it.
		ASC = 1;
		SortHandle("LogSN DESC, EventTime DESC", false);
		RunScroll();
	}

	private void RunScroll(){
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					new LogException(e);
				}
			}

			// Loads the next page when the last item is in view and rows remain (StartLogNO below
			// TotalLogQty), then jumps to the last item that was in the list before the load and
			// moves the offset on by one page.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				VisibleQty = visibleItemCount;
				if (loading) {
					loading = false;
				}

				if ((loading == false)
						&& (totalItemCount <= (firstVisibleItem + visibleItemCount))
						&& StartLogNO < TotalLogQty) {
					ShowLog(lv);
					int last = totalItemCount - 1;
					try {
						view.setSelection(last);
					} catch (Exception e) {
						new LogException(e);
					}
					StartLogNO = StartLogNO + ShowLogQty;
					loading = true;
					// The count is TotalLogQty minus the items in the list before this load, and
					// those include date headers and gap rows.
					Toast.makeText(view.getContext(),
							"more data "
									+ Integer.toString(TotalLogQty - totalItemCount), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	private void getNickNM() {
		FID_List.clear();
		Name_List.clear();
		// A nickname is preferred; an empty or null NickNM falls back to UserName. Duplicate FIDs
		// are kept, and indexOf in LogName finds the first one.
		String sql = "select distinct FID_Str, UserName, NickNM FROM tbDeleteList";
		Cursor cursor_FID = Infos.singleton().W_db_Open("Run",sql,null,fa,true,null,"");
		cursor_FID.moveToFirst();
		for (int c = 0; c < cursor_FID.getCount(); c++) {
			FID_List.add(cursor_FID.getString(0));
			if ((cursor_FID.getString(2) != null)
					&& !cursor_FID.getString(2).equals("")) {
				Name_List.add(cursor_FID.getString(2));
			} else {
				Name_List.add(cursor_FID.getString(1));
			}
			cursor_FID.moveToNext();
		}
		cursor_FID.close();
		cursor_FID = null;
	}

	/**
	 * Replaces the tbDeleteList entry for DID and FID with a new one from appendDeleteList,
	 * carrying over the NickNM and ClientType read before the delete. It then sets the user name
	 * on every row with that FID, and CommSeq_SN on the device row.
	 */
	public static void HandleDeleteList(String secUserInput,String DID,String FID,String NickNM_input,int CommSeq_SN,String DelEmail,int RecordTime) {
		String get_NickNM="";
		String get_ClientType = "";
		String sql = "SELECT NickNM, ClientType FROM tbDeleteList where FID_Str=? ";
		String[] SelArg ={FID};
		Cursor c = Infos.singleton().W_db_Open("Run",sql,SelArg,MyApp.mContext,true,null,"");

		// NickNM and ClientType are read before the delete, or they would be lost; an unknown FID
		// leaves both empty.
		if(c.getCount()>0) {//--FID exist
			c.moveToFirst();
			if(c.getString(0)!=null)
				get_NickNM = c.getString(0);
			if(c.getString(1)!=null)
				get_ClientType = c.getString(1);
		}
		c.close();

		String DeleteSQL = "Delete from tbDeleteList where DID_Str= ? and FID_Str= ?";
		String[] SelArg_Delete ={DID,FID};
		Infos.singleton().W_db_Open("Delete",DeleteSQL,SelArg_Delete,MyApp.mContext,false,null,"");
		//--delete entries not yet written to the delete list
		String DeleteSQL_Not_W_DL = "Delete from tbDeleteList where DID_Str= ? and FID_Str= ?";
		// Also removes rows for this FID whose DID_Str is empty.
		String[] SelArg_Delete_Not_W_DL ={"", FID};
		Infos.singleton().W_db_Open("Delete",DeleteSQL_Not_W_DL,SelArg_Delete_Not_W_DL,MyApp.mContext,false,null,"");

		Infos.singleton().appendDeleteList(secUserInput,DID, NickNM_input, FID, "", "", "tbDeleteList");
		ContentValues value2 = new ContentValues();
		// ClientType is always put, so this update always runs, while DelEmail and RecordTime are
		// only written when given.
		value2.put("ClientType", get_ClientType);
		if (!DelEmail.equals("")) {
			value2.put("DelEmail", DelEmail);
		}
		if (RecordTime > 0)
			value2.put("RecordTime", RecordTime);
		if(value2.size()>0){
			Infos.singleton().W_db_Open("Update","DID_Str= ? and FID_Str= ?", new String[] { DID,FID },MyApp.mContext, false,value2,"tbDeleteList");
		}

		ContentValues value = new ContentValues();
		// The old nickname and a non-empty new user name are written to every row for this FID,
		// whatever its DID.
		if (!get_NickNM.equals("")) {
			value.put("NickNM", get_NickNM);
		}
		if (!secUserInput.equals("")) {
			value.put("UserName", secUserInput);
		}
		if (value.size() > 0) {
			Infos.singleton().W_db_Open("Update","FID_Str= ?", new String[] { FID },MyApp.mContext, false, value,"tbDeleteList");
		}

		ContentValues value3 = new ContentValues();
		// CommSeq_SN is only put when positive.
		if (CommSeq_SN > 0) {
			value3.put("CommSeq_SN",CommSeq_SN);
		}
		Infos.singleton().W_db_Open("Update","DID_Str= ?", new String[] { DID },MyApp.mContext, false, value3,"tbDeviceList");
	}

	View.OnClickListener onBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fa.finish();
		}
	};

	View.OnClickListener onShareLog = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View view) {
			//--Write Log---
			//----Local File path-----
			String filePath="";
			// The CSV file is named after the lock. Spaces are removed and each listed character
			// becomes "_", so "Front Door/1" gives "FrontDoor_1.csv". Any old file of that name is
			// deleted first.
			String[] RemoveCode_1 = {"|","\\","?","*","<","\"",":",">","/"};			  
			String lockName=Infos.singleton().getLockNameByDID(get_DID_Str);
			String removeString = lockName.replace(" ","");
			for(int i=0;i<RemoveCode_1.length;i++){
				removeString = removeString.replace(RemoveCode_1[i], "_");
			}
			String file_Name = removeString + ".csv";
		
			filePath = GlobalVar.imagePhth + "Logs/" + file_Name;
			try {
				file_stream.DeleteFile(filePath);
			} catch (IOException e) {
				new LogException(e);
			}

			File root = Environment.getExternalStorageDirectory();
			// The LogList instance is passed in, so the CSV can use this page's name, event,
			// hidden and time rules.
			String logFile = new Log_Service().WriteLogFile(file_Name,get_DID_Str, LogList.this);		
			String logPath=root.getAbsolutePath() + "/" + logFile;
			Infos.singleton().getEmail();

			File fLog = new File(logPath);
			Intent email = new Intent(Intent.ACTION_SEND); 
			email.setType("plain/text");
			email.putExtra(Intent.EXTRA_SUBJECT,  lockName + " log");

			Uri uri1 = Uri.parse("file://" + logPath);
			if (Build.VERSION.SDK_INT >= 23) {
				Uri photoURI = FileProvider.getUriForFile(fa, "com.melrato.ble.quaretor_plus.provider",fLog);
				email.putExtra(Intent.EXTRA_STREAM, photoURI);
			} else {
				email.putExtra(Intent.EXTRA_STREAM, uri1);
			}
			fa.startActivity(Intent.createChooser(email, "")); 
			LogShow = false;
		}
	};

	View.OnClickListener onBackPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
			MyApp.ListPage = "HomeLock";
		}
	};

	private void InitialSet() {

		// The main page's header is hidden while this page is shown.
		QuaretorMain_1.ll_head.setVisibility(View.GONE);

		rightMenuBtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		rightMenuBtn.setImageResource(R.drawable.icon_share);
		rightMenuBtn.setVisibility(View.VISIBLE);
		rightMenuBtn.setOnClickListener(onShareLog);

		ImageButton leftBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		leftBtn.setImageResource(R.drawable.a_back_n);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(onBackPress);

		TextView title = (TextView) ll.findViewById(R.id.titleText);
		// The local copy shadows the static field; a null or empty DID leaves the title unchanged.
		String get_DID_Str = LogList.get_DID_Str;
		if (get_DID_Str != null && !get_DID_Str.equals("")) {
			title.setText(Infos.singleton().getLockNameByDID(LogList.get_DID_Str));
		}
	}

	private void NotRecommand_DST(){
		// Reads the lock's parameter "33" as hex. An empty value, "00", or a value of 12+
		// characters that contains twelve zeros leaves Para empty, and the method returns without
		// setting anything.
		String para_string = new GetParam().GetValue(get_DID_Str,"33");
		byte[] Para={};
		if (para_string == null || para_string.equals("")) {
		} else {
			if (para_string.equals("00")||
					(para_string.length() >= 12 && para_string.contains("000000000000"))){
			} else {
				Para = String_Byte.HextoByteArray(para_string);
			}
		}

		if(Para==null ||Para.length<9)
			return;

		// Bytes 1-4 and 5-8 are read as the lock's DST start and end in seconds, then turned into
		// milliseconds.
		byte[] temp = new byte[4];
		for (int i = 0; i < 4; i++) {
			temp[i] = Para[i+1];
		}
		int Effect_Start_Time = (int) String_Byte.BytesToInt(temp);
		for (int i = 0; i < 4; i++) {
			temp[i] = Para[i + 4 +1];
		}
		int Effect_End_Time = (int) String_Byte.BytesToInt(temp);
		StartDate = (long) Effect_Start_Time*1000;
		EndDate = (long) Effect_End_Time*1000;

		//--Hornor Time Start---
		String mTimeZone_AD = Infos.singleton().getTimeZoneID(get_DID_Str);
		byte[] TimeZoneAD;
		// The time zone's own DST period: bytes 0-3 start, bytes 4-7 end, with byte 9 added to the
		// end as hours.
		TimeZoneAD = new time_zone_handle().getDST_Period(mTimeZone_AD);

		for (int i = 0; i < 4; i++) {
			temp[i] = TimeZoneAD[i];
		}
		int StartDate_Secend = (int) String_Byte.BytesToInt(temp);
		//--Hornor Time Ending---
		for (int i = 0; i < 4; i++) {
			temp[i] = TimeZoneAD[i + 4];
		}
		int EndDate_Secend = (int) String_Byte.BytesToInt(temp)+TimeZoneAD[9] * 3600;
		StartDate_std = (long) StartDate_Secend*1000;
		EndDate_std = (long) EndDate_Secend*1000;

		//JUDGE:Start_time_correct--------------------
		if(Math.abs(Effect_Start_Time-StartDate_Secend) < 86400){//略相差24小時
			StartDate = 0;
			StartDate_std = 0;
		}
		if(Math.abs(Effect_End_Time-EndDate_Secend) < 86400){//略相差24小時
			EndDate = 0;
			EndDate_std = 0;
		}
	}

	/**
	 * Returns an hour correction in ms for a time near a DST edge, where the lock's dates and the
	 * zone's dates disagree. The start edge is checked first and returns early. With StartDate
	 * 1000 and StartDate_std 5000, a time of 3000 gives +3600000; with StartDate 5000 and
	 * StartDate_std 1000, a time of 3000 gives -3600000; a time before both gives 0. A zeroed
	 * StartDate or EndDate skips its edge.
	 */
	private int NotRecommand_DST_Effect(long DateTime){
		if(StartDate>0){
			if(DateTime<=StartDate) {
				if (DateTime <= StartDate_std) {
					return 0;
				}else {
					return -1 * 3600 * 1000;//-- It's not sumer time ,only The time has not DST can to do reduce 3600 sec
				}
			}
			if(DateTime<StartDate_std) {//Locak:Summer, Standard:Winter
					return (1) * 3600 * 1000;
			}
		}
		if(EndDate>0){
			if(DateTime>=EndDate) {
				if (DateTime >= EndDate_std) {
					return 0;
				}else {
					return -1 * 3600 * 1000;//-- It's not sumer time ,only The time has not DST can to do reduce 3600 sec
				}
			}
			if(DateTime>=EndDate_std) {//Locak:Winter, Standard:Summer
				return (1) * 3600 * 1000;
			}
		}
		return 0;

	}

	public static void IsDID_Available(){
		// The result is discarded; only DID_Denounce's own effects remain.
		QuaretorMain_1.DID_Denounce(get_DID_Str);
	}
}

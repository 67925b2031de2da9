/*
 * Shows the stored events from VisibleEventKeeper as a swipe-refreshable list, and opens a
 * briefing fragment for the tapped row by passing that event as JSON. It also offers confirm
 * dialogs that mark all unread events as read or delete all events. onCreateView inflates the
 * layout, keeps the root view and activity in static fields, builds the list and registers this
 * instance in Controllers.eventList. initList is the shared rebuild path: it closes the previous
 * cursor, queries again, switches between list and placeholder texts, and installs a fresh
 * adapter. Creation, onRestart, refreshForNewEvent and both confirmations all rebuild through it.
 */
package com.melrato.keybutler.ota.controller;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.ui.NotificationSender;

import nfc.api.general_fun.file_stream;
import nfc.api.ui.SwipeExtend;

public class EventListController extends Fragment implements View.OnClickListener {
    private static final String TAG = "EventListController";

    /**
     * These are static so that the static UpdateUI can reach them. They hold the values from the
     * most recent onCreateView, so UpdateUI needs that call to have happened first.
     */
    static private SwipeRefreshLayout rootLayout;
    static private FragmentActivity activity;
    private ListView mList;
    /**
     * Owned by this fragment: initList closes it before replacing it, and onDestroy closes the
     * last one. The adapter and the click handler both read rows from it.
     */
    private Cursor mCursor;
    private CursorAdapter mAdapter;
    private VisibleEventKeeper mKeeper;

    /**
     * Scroll state that storePosition saves in onStop and restorePosition reapplies after
     * onRestart rebuilds the list.
     */
    private int mTopPosition;
    private int mTopY;

    private TextView displayText;
    private TextView displayText_cont;
    private TextView titleText;
    private SwipeExtend swipeExtend;

    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // The adapter is built on this same cursor, so the list position is a cursor row
            // index. Moving the cursor first makes inflateFromDB read the tapped row.
            mCursor.moveToPosition(position);

            Event e = EventInflater.inflateFromDB(activity.getApplicationContext(), mCursor);

            Bundle bundle = new Bundle();
            bundle.putString("EVENT", Json.toString(e));	// Save_into Bundle_content
            bundle.putString("BriefingHideHead", "Hide");	// Briefing Hide top area

            Fragment_Initial.Initial_FragParam(activity, new BriefingController(), bundle, true, "a_BriefingActivityFragment");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Captured before anything else because initList and InitialSet use it for the keeper
        // singleton and the adapter.
        activity = super.getActivity();
        MyLog.d(TAG, "onCreate");

        // The view is inflated without attaching, because the fragment framework attaches whatever
        // onCreateView returns.
        rootLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.ota_event_list,container,false);

        findViews();		// search rootLayout_ID
        initCaptionBar();	// base_caption
        file_stream.writeText_continue("Info1", "Event.txt", " before initList() \n", true);
        initList();			// list of view
                file_stream.writeText_continue("Info1", "Event.txt", " After initList() \n", true);

        // Lets other code reach this live instance; onDestroy sets it back to null.
        Controllers.eventList = this;

                InitialSet();
                file_stream.writeText_continue("Info1", "Event.txt", " After InitialSet() \n", true);
                // Queued on MyApp.handler_event_UI rather than run inline, so the refresh runs
                // after this method has finished building the views.
                MyApp.handler_event_UI.post(new CoreDB.RefreshUI("",true));	// Refresh_List_UI

        swipeExtend = new SwipeExtend(
                (SwipeRefreshLayout) rootLayout.findViewById(R.id.SwipeLayoutList),
                mList,
                activity,
                false);

        return rootLayout;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The list is rebuilt and the scroll position restored only when the shared page status
        // equals "Event_Brief". For any other status the existing cursor and adapter stay in
        // place.
        if(QuaretorMain_1.StatusPage.equals("Event_Brief")){
            onRestart();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MyLog.d(TAG, "onStart");
    }

    /**
     * Fragment has no onRestart callback; in this class it is called only from onResume.
     */
    public void onRestart() {
        MyLog.d(TAG, "onRestart");
        initList();
        restorePosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        MyLog.d(TAG, "onStop");
        // Saving here gives restorePosition the values to reapply when the list is rebuilt on the
        // next qualifying resume.
        storePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.d(TAG, "onDestroy");

        Controllers.eventList = null;
        // Releases the last cursor that initList opened.
        tryCloseCursor();
        rootLayout.findViewById(R.id.list_head).setVisibility(View.VISIBLE);
    }

    public void refreshForNewEvent() {
        MyLog.d(TAG, "refresh");

        // initList touches views and the adapter, so the call is posted to the UI thread, which
        // lets this method be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initList();
            }
        });

    }
	
	/* private function */
	private void findViews() {
		mList = (ListView) rootLayout.findViewById(R.id.dataList);
	}

    private void initCaptionBar() {
        // InitialSet later sets this same listener on the same view again.
        rootLayout.findViewById(R.id.markAllText).
                setOnClickListener(onMarkAllClick);


        ((TextView) rootLayout.findViewById(R.id.markAllText)).setTextColor(Color.parseColor("#0000FF"));
        ((TextView) rootLayout.findViewById(R.id.DelAllBtn)).setTextColor(Color.parseColor("#0000FF"));
    }

    public void initList() {
        MyLog.d(TAG, "initList");

        mKeeper = VisibleEventKeeper.singleton(activity);

        // The old cursor can be closed here because a new adapter, built on the new cursor,
        // replaces the old one below.
        tryCloseCursor();
        mCursor = mKeeper.getAllToCursor(false);
        file_stream.writeText_continue("Info1", "Event.txt", " After mKeeper.getAllToCursor \n", true);
        // An empty result shows the two placeholder texts and hides the list. A non-empty result
        // shows the list again and hides the texts.
        if(mCursor.getCount() == 0){
            displayText = (TextView) rootLayout.findViewById(R.id.displayText);
            displayText.setVisibility(View.VISIBLE);
            displayText_cont = (TextView) rootLayout.findViewById(R.id.displayText_cont);
            displayText_cont.setVisibility(View.VISIBLE);

            rootLayout.findViewById(R.id.dataList).setVisibility(View.GONE);



        }
        else {
            rootLayout.findViewById(R.id.dataList).setVisibility(View.VISIBLE);
            rootLayout.findViewById(R.id.displayText).setVisibility(View.GONE);
            rootLayout.findViewById(R.id.displayText_cont).setVisibility(View.GONE);
        }

        mAdapter = new EventCursorAdapter(activity, mCursor, 0);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mOnItemClick);
        file_stream.writeText_continue("Info1", "Event.txt", " After mList.setOnItemClickListener \n", true);
    }


    private void storePosition() {
        // For example, if item 5 is first visible and its top sits 40px above the list top, the
        // result is mTopPosition 5 and mTopY -40. An empty list has no child, so mTopY falls back
        // to 0.
        mTopPosition = mList.getFirstVisiblePosition();
        View firstChild = mList.getChildAt(0);
        mTopY = (firstChild == null ? 0 : firstChild.getTop());
    }

    private void restorePosition() {
        // Calling setSelectionFromTop(5, -40) puts item 5 back at the same offset that was saved.
        mList.setSelectionFromTop(mTopPosition, mTopY);
    }

    private void tryCloseCursor() {
        // The null check covers calls made before any query, and isClosed avoids closing twice.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }

    public void showMarkAllConfirmDialog() {
        final CustomDialog cd = new CustomDialog(activity);

        cd.show();
        cd.setTitleText(R.string.mark_all);
        cd.setMessageText(R.string.mark_all_content);
        cd.setPositiveButton(R.string.confirm, new CustomDialog.onPositiveClickListener() {
            @Override
            public void onClick(final boolean Status) {
                cd.dismiss();
                // The order is: dismiss the dialog, apply the change, then queue a UI refresh.
                onMarkAllConfirm();
                MyApp.handler_event_UI.post(new CoreDB.RefreshUI("", true));	// Refresh_List_UI
            }

        });
        cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cd.dismiss();
            }
        });
    }
    public void showDeleteAllConfirmDialog() {
        final CustomDialog cd = new CustomDialog(activity);

            cd.show();
            cd.setTitleText(R.string.del_all_event);
            cd.setMessageText(R.string.delete_all_content);
            cd.setPositiveButton(R.string.confirm, new CustomDialog.onPositiveClickListener() {
                @Override
                public void onClick(final boolean Status) {
                    cd.dismiss();
                    onDeleteAllConfirm();
                    MyApp.handler_event_UI.post(new CoreDB.RefreshUI("", true));	// Refresh_List_UI
                }

            });
            cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cd.dismiss();
                }
            });

    }

	private View.OnClickListener onMarkAllClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showMarkAllConfirmDialog();	
        }
    };
    private View.OnClickListener onDelAllClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDeleteAllConfirmDialog();
        }
    };

    @Override
    public void onClick(View v) {

    }

    private void onMarkAllConfirm() {
        VisibleEventKeeper keeper = VisibleEventKeeper.singleton(activity);

        // The unread IDs are read before setAll_UnreadAsRead runs, so the list reflects the state
        // before the change. Each notification is cancelled using the ID's hashCode as its
        // notification id.
        for (String id : keeper.getAllUnreadIDs()) {
            NotificationSender.cancel(activity, id.hashCode());
        }

        keeper.setAll_UnreadAsRead();
        Event.refreshUIForBadgeNumbers(activity);
        initList();
        // The button is hidden here because UpdateUI only ever makes the buttons visible and never
        // hides them.
        rootLayout.findViewById(R.id.markAllText).setVisibility(View.GONE);

        // Clears any remaining notifications, including ones that the per-ID loop above did not
        // match.
        NotificationSender.cancel_all(activity);

    }
    private void onDeleteAllConfirm() {
        VisibleEventKeeper keeper = VisibleEventKeeper.singleton(activity);

        // Everything is deleted first, so the badge refresh and the rebuilt list both see the
        // empty store.
        keeper.deleteAll();
        Event.refreshUIForBadgeNumbers(activity);
        initList();
        rootLayout.findViewById(R.id.DelAllBtn).setVisibility(View.GONE);

        NotificationSender.cancel_all(activity);
    }

    /**
     * Shows Delete All when the keeper has any events and Mark All when it has unread events. With
     * zero counts a button keeps whatever visibility it already had.
     */
    static public void UpdateUI(){
        Button badge_markAll = (Button)rootLayout.findViewById(R.id.markAllText);
        Button badge_DelAll = (Button)rootLayout.findViewById(R.id.DelAllBtn);
        VisibleEventKeeper keeper = VisibleEventKeeper.singleton(activity);

        if(keeper.getCountForAll() > 0){
            badge_DelAll.setVisibility(View.VISIBLE);
        }
        if(keeper.getCountForUnread()> 0 ){
            badge_markAll.setVisibility(View.VISIBLE);
        }
    }


    private void InitialSet(){
        // ll_head belongs to the main activity; hiding it leaves only this fragment's own caption
        // bar.
        QuaretorMain_1.ll_head.setVisibility(View.GONE);  // hide the main activity header
        rootLayout.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
        // Title_all
        ImageButton rightMenuButton = (ImageButton) rootLayout.findViewById(R.id.rightMenuBtn);
        ImageButton leftMenuButton = (ImageButton) rootLayout.findViewById(R.id.leftMenuBtn);
        leftMenuButton.setImageResource(R.drawable.a_back_n);
        // The left button is given the back image but stays invisible, as does the right menu
        // button.
        leftMenuButton.setVisibility(View.INVISIBLE);

        titleText = (TextView) rootLayout.findViewById(R.id.titleText);
        titleText.setText(R.string.menu_title_event);

        Button badge_markAll = (Button)rootLayout.findViewById(R.id.markAllText);
        Button badge_DelAll = (Button)rootLayout.findViewById(R.id.DelAllBtn);
        badge_markAll.setOnClickListener(onMarkAllClick);
        badge_DelAll.setOnClickListener(onDelAllClick);

        file_stream.writeText_continue("Info1", "Event.txt", " Before VisibleEventKeeper keeper \n", true);
        VisibleEventKeeper keeper = VisibleEventKeeper.singleton(activity);
        // Delete All is shown only when events exist, while Mark All below is shown
        // unconditionally, unlike in UpdateUI, which checks the unread count.
        if(keeper.getCountForAll() > 0){
            badge_DelAll.setVisibility(View.VISIBLE);
        }

        badge_markAll.setVisibility(View.VISIBLE);

        file_stream.writeText_continue("Info1", "Event.txt", " After VisibleEventKeeper keeper \n", true);
    }
}

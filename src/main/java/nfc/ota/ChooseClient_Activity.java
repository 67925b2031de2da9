/*
 * Lets the user pick a kind of client to add: a phone identified by email, a card, a password or
 * one of several code types. The choice is then handed to the next fragment in a Bundle that
 * carries an INPUT_MODE number. A selection dialog reports the chosen type to ClientHandler, which
 * sets ClientType and the visible fields, and InitialSet then binds the right title button to the
 * matching click listener. For a phone, GoLockList checks the typed email and starts GetPublicKey
 * on a worker thread, whose result reaches MyHandler. onCreateView must run before GoLockList
 * because it sets the static view, activity and handler that GoLockList uses, and onResume loads
 * mInfos.
 */
package nfc.ota;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.showMsg.ChooseUserDialog;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyButton;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.controller.RegisterInfoController_1;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.UI_Focus_Disable;

/**
 * Fragment where the user picks a client type and target before the flow moves on to
 * QuaretorActivity or Client_Email_List. Most state is static so that static GoLockList and the
 * worker thread can reach it, and each new instance overwrites it.
 */
public class ChooseClient_Activity extends Fragment {
	/**
	 * Key for the mode number that each target fragment receives; onCreateView reads the same key
	 * from the hosting activity's Intent.
	 */
	public static final String INPUT_MODE = "input_mode";
	public static final int MODE_Client_Email = 1;
	/**
	 * Static so the static GoLockList and the handlers can read the typed address; each
	 * onCreateView replaces it with the newest view.
	 */
	private static EditText email;
	/**
	 * Written by the GetPublicKey worker thread and read by MyHandler case 1.
	 */
	private static byte[] publicKey;
	/**
	 * Set in onResume and read by GoLockList, so GoLockList relies on onResume having run at least
	 * once.
	 */
	private static Infos mInfos;
	private static FragmentActivity fa;
	/**
	 * Receives GetPublicKey's result; it is created in onCreateView on the main thread, so
	 * handleMessage runs there and may touch views and the dialog.
	 */
	private static Handler mMsg;
	private Button ChooseClient;
	/**
	 * The dialog GoLockList opens; MyHandler updates or dismisses it, and onDestroy dismisses it
	 * if it is still showing.
	 */
	private static CustomDialog dlg;
	private MyButton btn_IPA_CardFob;
	private static String FID_Str;
	/**
	 * Passed on under the "SeesionKey" bundle key in MyHandler case 1.
	 */
	private static byte[] EnSessionKey;
	/**
	 * Starts at 1 and is overwritten with end_version when the FID lookup returns data; being
	 * static, a value from an earlier lookup stays until the next lookup replaces it.
	 */
	private static int NowVer=1;
	private int mode=0;	//0: not assign, 1: client
	private LinearLayout ll_clientType, ll_choose_client;
	/**
	 * Set on the right button only in MODE_Client_Email; passing "" makes GoLockList keep whatever
	 * is already typed. InitialSet, run from onResume, later sets a new listener on the same
	 * button.
	 */
	View.OnClickListener onNextClick=new View.OnClickListener() {
		public void onClick(View v) {
			GoLockList("");
		}
	};
	/**
	 * Opens QuaretorActivity in mode 11 through Fragment_Initial; InitialSet uses it as the right
	 * button action when ClientType is Card.
	 */
	View.OnClickListener onIPA_Card_Fob_Click=new View.OnClickListener() {
		public void onClick(View v) {
			Bundle mBundle=new Bundle();
			mBundle.putInt(INPUT_MODE, MODE_Client_Card_Fob);
			QuaretorActivity mBP_ac=new QuaretorActivity();
			Fragment_Initial.Initial_FragParam(fa, mBP_ac, mBundle,
					true,"QuaretorActivityFragment");
		}
	};
	/**
	 * Each tap builds a new ClientHandler and ChooseUserDialog; the dialog reports the picked type
	 * as a message code, which ClientHandler maps to a ClientType.
	 */
	View.OnClickListener onClientTypeClick=new View.OnClickListener() {
		public void onClick(View v) {
			mMsg_client = new ClientHandler();
			client_dlg = new ChooseUserDialog(mMsg_client,fa);
			client_dlg.show();
			client_dlg.setTitleText(R.string.UI_ClientType);
		}
	};
	/**
	 * Both the ChooseClient button and ClientBtn open Client_Email_List in mode 8.
	 */
	View.OnClickListener onChooseClient=new View.OnClickListener() {
		public void onClick(View v) {
			Bundle mBundle=new Bundle();
			mBundle.putInt(INPUT_MODE, MODE_Client_Email_List);
			Client_Email_List EL_fg=new Client_Email_List();
			Fragment_Initial.Initial_FragParam(fa, EL_fg, mBundle,
					true,"Client_Email_ListFragment");
		}
	};
	/**
	 * Card variant of the list, mode 15; CardBtn is visible only after ClientHandler picks Card.
	 */
	View.OnClickListener onChooseCard=new View.OnClickListener() {
		public void onClick(View v) {
			Bundle mBundle=new Bundle();
			mBundle.putInt(INPUT_MODE, MODE_Client_Email_List_4Card);
			Client_Email_List EL_fg=new Client_Email_List();
			Fragment_Initial.Initial_FragParam(fa, EL_fg, mBundle,
					true,"Client_Email_ListFragment");
		}
	};
	private MyButton ClientBtn,CardBtn;
	/**
	 * Default right-button action. With Wi-Fi connected and ClientType Phone, it tries GoLockList
	 * on the typed email and shows a field-error dialog when that returns false. Any other type
	 * does nothing here, and without Wi-Fi a connection-failed message is shown instead.
	 */
	View.OnClickListener onSelectLock=new View.OnClickListener() {
		public void onClick(View v) {
        	if(Check_Wifi.isWifiConnected(fa)){
        		if(ClientType!=null&&ClientType.equals("Phone"))
    			{
					if(email.getText().toString()==null
							|| !GoLockList(email.getText().toString()))
					{
						a_CustomDialog dlg=new a_CustomDialog(fa);
						dlg.show();	
						dlg.setProgressBar(false);
						dlg.setTitleText(R.string.Msg_FieldWrong_title);
						dlg.setMessageText(R.string.Msg_FieldWrong_cont);
					}
				}
			}else{
				new com.melrato.quaretor.showMsg.MyHandler(fa,null,"","");
				QuaretorMain_1.mMsg=com.melrato.quaretor.showMsg.MyHandler.getInstance();
				com.melrato.quaretor.showMsg.MyHandler.ShowMsg(getString(R.string.connection_failed),
						getString(R.string.check_network_availability),getString(R.string.cancel),
						true,fa);
			}
		}
	};
	private LinearLayout ll;
	private ChooseUserDialog client_dlg;
	/**
	 * Mode numbers sent under INPUT_MODE to the next fragment, whose code decides what each one
	 * means.
	 */
	private static final int MODE_Find_Connect_Lock_Exit = 7;
	private static final int MODE_Client_Email_List = 8;
	private static final int MODE_Client_Card_Fob = 11;
	private static final int MODE_Client_IPA_Password = 12;
	private static final int MODE_NetCode = 13;
	private static final int MODE_VariCode = 14;
	private static final int MODE_Client_Email_List_4Card = 15;
	private TextView tv_clientType, mDisplayText, tv_email;
	/**
	 * Decides which listener InitialSet puts on the right button; every onCreateView resets it to
	 * Phone.
	 */
	private String ClientType="Phone";
	private ClientHandler mMsg_client;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fa = super.getActivity();		//取得Activity
		ll=(LinearLayout)inflater.inflate(R.layout.ota_choose_client, container, false);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.VISIBLE);
		ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		ll_clientType=(LinearLayout)ll.findViewById(R.id.ll_clientType);
		ll_clientType.setOnClickListener(onClientTypeClick);
		tv_clientType=(TextView)ll.findViewById(R.id.tv_clientType);
		ChooseClient=(Button)ll.findViewById(R.id.ChooseClient);
		ChooseClient.setOnClickListener(onChooseClient);
		ll_choose_client=(LinearLayout)ll.findViewById(R.id.ll_choose_client);
		ll_choose_client.setVisibility(View.VISIBLE);
		
		mDisplayText = (TextView) ll.findViewById(R.id.titleText);
		
		tv_email=(TextView)ll.findViewById(R.id.tv_email);
		
	    email=(EditText)ll.findViewById(R.id.email);
	    
	    ClientBtn=(MyButton)ll.findViewById(R.id.ClientBtn);
	    ClientBtn.setOnClickListener(onChooseClient);
	    CardBtn=(MyButton)ll.findViewById(R.id.CardBtn);
	    CardBtn.setOnClickListener(onChooseCard);
	    
	    btn_IPA_CardFob=(MyButton)ll.findViewById(R.id.ipa_card_fob);
	    btn_IPA_CardFob.setOnClickListener(onIPA_Card_Fob_Click);
	    
		// The mode comes from the hosting activity's Intent, not from this fragment's arguments,
		// and is 0 when the extra is absent.
		Intent intent=fa.getIntent();
		if(intent!=null)
		{
			mode=intent.getIntExtra(INPUT_MODE, 0);
			if(mode==MODE_Client_Email)
			{
				ImageView btn=(ImageView)ll.findViewById(R.id.rightMenuBtn);
				btn.setImageResource(R.drawable.icon_next);
			    btn.setOnClickListener(onNextClick);
			    mDisplayText.setText(R.string.UI_OTA_access);
			}
		}
		
		ClientType="Phone";
		
		// Webservice用Handler
		mMsg=new MyHandler(fa);

		// Both static holders are cleared each time the view is built, so pending data from an
		// earlier flow does not carry into this one.
		AccessRight_4byte.temp_AccessData=null;	//存放要取代舊AccessData的資訊
		AccessRight.temp_AccessData=null;
		return ll;
	}
	
	@SuppressLint("NewApi") 
	public void onResume() {
		super.onResume();
		// ListPage is a shared navigation marker: HomeClient becomes ChooseClient_Activity on
		// resume, and onDestroy turns this page or IPA_Pass_Activity_007 back into HomeClient.
		if(MyApp.ListPage.equals("HomeClient"))
			MyApp.ListPage="ChooseClient_Activity";
		// mInfos must be set before InitialSet, which can reach GoLockList through onSelectLock.
		mInfos=Infos.singleton(fa);
		Setting();
		InitialSet();
	}
	
	@Override
    public void onStop() {
    	super.onStop();

		UI_Focus_Disable.FloatWindow_Disable(fa);  //有些Activity不可被其他的Activity蓋住
    }
    
    @Override
    public void onDestroy() {
        // The dialog is dismissed and the static cleared so that MyHandler's null checks skip a
        // dialog that belongs to a page that is gone.
        if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
			dlg=null;
        }
        super.onDestroy();
        
		if(MyApp.ListPage.equals("ChooseClient_Activity")|| 
				MyApp.ListPage.equals("IPA_Pass_Activity_007"))	
			MyApp.ListPage="HomeClient";
    }
	
	/**
	 * A non-empty d_Email first replaces the field text. If the device has no stored email,
	 * nothing happens and true is returned. Matching the device's own email shows the not-valid
	 * dialog. Otherwise an empty trimmed field returns false, and any other text starts
	 * GetPublicKey and shows a connecting dialog that waits for MyHandler.
	 */
	public static boolean GoLockList(String d_Email)
	{
		if(!d_Email.equals(""))
			email.setText(d_Email);
		if(mInfos.hasEmail())		//手機存在，是user，不能把自己加進來
		{
			//user自己
			if(mInfos.getEmail().equals(email.getText().toString().trim()))
			{
				dlg=new CustomDialog(fa);
				dlg.show();
				dlg.setProgressBar(false);
				dlg.setTitleText(R.string.UI_OTA_NoValid);
				dlg.setMessageText(R.string.UI_OTA_NoValid_cont);
			}
			else			//取得該email的public key，並進入lock_list畫面
			{
				if(email.getText().toString().trim().equals(""))
					return false;
				// When this is called from a click listener on the main thread, MyHandler handles
				// the reply only after this method returns, so dlg is already set by then.
				GetPublicKey(email.getText().toString().trim(),mMsg,fa);
				dlg=new CustomDialog(fa);
				dlg.show();
				dlg.setProgressBar(false);
				dlg.setTitleText(R.string.connecting);
				dlg.setMessageText(R.string.please_wait);
			}
		}
		return true;
	}
	
	/**
	 * A result with requestCode 0 and data carries an "Account" string, which is copied into the
	 * email field.
	 */
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(data!=null && requestCode==0)
		{
			Bundle extras = data.getExtras(); 
			String account = (String)extras.get("Account");
			email.setText(account);
		}
	}

	//Web service使用結束
	class MyHandler extends Handler {
		private Context mContext;

		public MyHandler(Context c) {
			mContext = c;
		}
		@Override
		public void handleMessage(Message msg) {
			// Here 1 means the account was found, 2 that it is unknown and 0 that the lookup
			// failed. The page may be gone by then, with dlg null.
			int what = msg.what;

			switch (what) {
			// Sends the values GetPublicKey stored in static fields, plus the trimmed email, and
			// opens QuaretorActivity in mode 7 with the CHANGE_EMAIL purpose.
			case 1:

				Bundle bundle = new Bundle();
				bundle.putInt(INPUT_MODE, MODE_Find_Connect_Lock_Exit);
				bundle.putString("email_mode", email.getText().toString().trim());
				bundle.putByteArray("PublicKey", publicKey);	//取得get_public_key期間存起來的PublicKey
				bundle.putByteArray("SeesionKey", EnSessionKey);	//B user的隨機碼
				bundle.putString("FID_Str", FID_Str);
				bundle.putString("ClientNM", ClientNM);
				bundle.putSerializable("PURPOSE", RegisterInfoController_1.Purpose.CHANGE_EMAIL);

				// NowVer is 1 unless the FID lookup updated it during this lookup or an earlier
				// one.
				bundle.putInt("ClientVer", NowVer);
				QuaretorActivity mBP_ac_1=new QuaretorActivity();
				Fragment_Initial.Initial_FragParam(fa, mBP_ac_1, bundle,
						true,"QuaretorActivityFragment");
			
					if(dlg!=null && dlg.isShowing())
					{
						dlg.dismiss();
						dlg=null;
					}
				break;
			case 0:
				// With no dialog there is no UI to update, so the failure message is dropped.
				if(dlg==null) break;
				dlg.setTitleText(R.string.connection_failed);
				dlg.setMessageText(R.string.check_network_availability);
				break;
			case 2:
				//不在名單內
				if(dlg==null) break;
				dlg.setProgressBar(false);
				dlg.setTitleText(R.string.UI_OTA_NoValid);
				dlg.setMessageText(R.string.UI_OTA_NoValid_cont);
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Username of the looked-up account, written by the worker thread before it sends message 1.
	 */
	private static String ClientNM;
	/**
	 * The network calls run on a worker thread because Android rejects network access on the main
	 * thread. Results go into static fields before sendMessage, so the handler reads them only
	 * after they are written. An exception sends what 0, as any other failed result does.
	 */
	private static void GetPublicKey(final String Email, final Handler mMsg, final Context context){
		new Thread(new Runnable(){
			public void run() {
				try {

					Message msg = new Message();
					ResultWithData rwd = AccountApi.getPublicInfo(Email);
					if(rwd.result == Result.SUCCESS){
						msg.what=1;
						publicKey=((PublicAccount)rwd.data).publicKey;
						FID_Str=((PublicAccount)rwd.data).FID;
						ClientNM=((PublicAccount)rwd.data).username;

						// 取出此FID的EndVer
						ResultWithData rwd1 = AccountApi.getPublicInfoByFIDs(new String[]{FID_Str});
						// Only one FID was sent, so only the first element's end_version is read.
						if(rwd1!=null)
						{
							NowVer = ((PublicAccount[])rwd1.data)[0].end_version;
						}
					}
					else if(rwd.result == Result.REQUEST_DATA_INVALID){	//查無此組E-mail
						msg.what=2;
					}
					mMsg.sendMessage(msg);
				} catch (Exception e) {
					new LogException(e);
					mMsg.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	/**
	 * Counts client emails in tbClientList, grouped so that each FID counts once, and non-empty
	 * entries in tbDeleteList. The client query leaves out this device's own FID, the listed
	 * SN_Str and IsCard values, and devices excluded by the HideLock and Otp1 filter on
	 * tbDeviceList. Only the row counts are used, so each cursor is closed right away.
	 */
	private void Setting() {
		// 取出所有Lock的Email
		String fid = Infos.singleton().getFid();
		Cursor mCur = Infos.singleton().
				W_db_Open("Run","SELECT Email FROM tbClientList where "
				+ "(SN_Str<>'00' and SN_Str<>'0000') and "
				+"Email<> ''  and IsCard <> 'P' and IsCard <>'F' "
				+ " and FID_Str<> ? and DID_Str in "
				+ "(select DID_Str from tbDeviceList where HideLock<>'0' and "
					+ "Otp1<>'0') "
				+ " group by FID_Str", 
				new String[]{fid}, MyApp.mContext, true,null,"");
		int count=mCur.getCount();
		mCur.close();

		Cursor mCur1 = Infos.singleton().
				W_db_Open("Run","SELECT DelEmail from tbDeleteList where "
				+ "DelEmail is not null and DelEmail<>'' ", 
				null, MyApp.mContext, true,null,"");
		int count1=mCur1.getCount();
		mCur1.close();
		
		// For example, two client rows sharing one FID and no deleted emails give 1 + 0 = 1, so
		// ClientBtn stays visible; only 0 + 0 hides it.
		if(count+count1==0)
		{
			ClientBtn.setAlpha(100);
			ClientBtn.setTextColor(ClientBtn.getTextColors().withAlpha(100));
			ClientBtn.setClickable(false);
			ClientBtn.setVisibility(View.GONE);
		}
		else
		{
			ClientBtn.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Maps the dialog's code to a client type: 1 Phone, 2 Card, 3 Password, 5 NetCode, 6 VariCode,
	 * 7 TadCode. Phone and Card show the selection row with either ClientBtn or CardBtn, and the
	 * other types hide the email input and the selection row. Any other code changes nothing, yet
	 * InitialSet still rebinds the right button for the current type.
	 */
	class ClientHandler extends Handler  {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case 1:
					tv_clientType.setText(R.string.ClientPhone);
					ClientType="Phone";
					email.setVisibility(View.VISIBLE);
					tv_email.setVisibility(View.VISIBLE);
					ll_choose_client.setVisibility(View.VISIBLE);
					ClientBtn.setVisibility(View.VISIBLE);
					CardBtn.setVisibility(View.GONE);
					break;
				case 2:
					tv_clientType.setText(R.string.ClientCard);
					ClientType="Card";
					email.setVisibility(View.GONE);
					tv_email.setVisibility(View.GONE);
					ll_choose_client.setVisibility(View.VISIBLE);
					ClientBtn.setVisibility(View.GONE);
					CardBtn.setVisibility(View.VISIBLE);
					break;
				case 3:
					tv_clientType.setText(R.string.ClientPassword);
					ClientType="Password";
					email.setVisibility(View.GONE);
					tv_email.setVisibility(View.GONE);
					ll_choose_client.setVisibility(View.GONE);
					break;
				case 5:
					tv_clientType.setText(R.string.NetCode);
					ClientType="NetCode";
					email.setVisibility(View.GONE);
					tv_email.setVisibility(View.GONE);
					ll_choose_client.setVisibility(View.GONE);
					break;
				case 6:
					tv_clientType.setText(R.string.VariCode);
					ClientType="VariCode";
					email.setVisibility(View.GONE);
					tv_email.setVisibility(View.GONE);
					ll_choose_client.setVisibility(View.GONE);
					break;
				case 7:
					tv_clientType.setText(R.string.TAD_Code_Choose);
					ClientType="TadCode";
					email.setVisibility(View.GONE);
					tv_email.setVisibility(View.GONE);
					ll_choose_client.setVisibility(View.GONE);
					break;
			}
			InitialSet();
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Back-arrow action that InitialSet sets; it pops the top entry off the activity's fragment
	 * back stack.
	 */
	View.OnClickListener onBackPress=new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
		}
	};
	
	/**
	 * Rebuilds the title bar on every resume and type change, and sets both the right button's
	 * listener and QuaretorMain_1.NowPage from ClientType. Phone, or any value that matches no
	 * branch, falls through to onSelectLock with an empty NowPage.
	 */
	private void InitialSet(){
		MyApp.fromIPA_Page=false;
		QuaretorMain_1.ll_head.setVisibility(View.GONE);	//預設不打開
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
	    ImageButton btn_r=(ImageButton)ll.findViewById(R.id.rightMenuBtn);
		ImageButton btn_l=(ImageButton)ll.findViewById(R.id.leftMenuBtn);
		btn_l.setImageResource(R.drawable.a_back_n);
		btn_l.setVisibility(View.VISIBLE);
		btn_l.setOnClickListener(onBackPress);
		TextView titleText=(TextView)ll.findViewById(R.id.titleText);
		titleText.setText(R.string.Tran_UI_AddNewClient_title);
		btn_r.setVisibility(View.VISIBLE);
		btn_r.setImageResource(R.drawable.a_next_n);
	     	
		// 如果前一個頁面是Client，選擇client自己的時候
		if(ClientType.equals("Client_ChooseEmail"))
		{
			// Runs the select action at once with a null view instead of waiting for a tap.
			onSelectLock.onClick(null);
		}
		else if(ClientType.equals("Card"))
		{
			QuaretorMain_1.NowPage="Client_ChooseC";
			btn_r.setOnClickListener(onIPA_Card_Fob_Click);
		}
		else if(ClientType.equals("Password"))
		{
			QuaretorMain_1.NowPage="Client_ChooseP";
			btn_r.setOnClickListener(onIPA_Password_Click);
		}
		else if(ClientType.equals("NetCode"))
		{
			QuaretorMain_1.NowPage="Client_ChooseNetCode";
			btn_r.setOnClickListener(onNetCode_Click);
		}
		else if(ClientType.equals("VariCode"))
		{
			QuaretorMain_1.NowPage="Client_ChooseVariCode";
			btn_r.setOnClickListener(onVariCode_Click);
		}
		else if(ClientType.equals("TadCode"))
		{
			QuaretorMain_1.NowPage="Client_ChooseTadCode";
			btn_r.setOnClickListener(onTadCode_Click);
		}
		else{
			QuaretorMain_1.NowPage="";
			btn_r.setOnClickListener(onSelectLock);
		}
	}
	
	/**
	 * Right button action for Password; it opens QuaretorActivity in mode 12.
	 */
	View.OnClickListener onIPA_Password_Click=new View.OnClickListener() {
		public void onClick(View v) {
			Bundle mBundle=new Bundle();
			mBundle.putInt(INPUT_MODE, MODE_Client_IPA_Password);
			QuaretorActivity mBP_ac=new QuaretorActivity();
			Fragment_Initial.Initial_FragParam(fa, mBP_ac, mBundle,
					true,"QuaretorActivityFragment");
		}
	};
	
	/**
	 * Right button action for NetCode; it opens QuaretorActivity in mode 13.
	 */
	View.OnClickListener onNetCode_Click=new View.OnClickListener() {
		public void onClick(View v) {
			Bundle mBundle=new Bundle();
			mBundle.putInt(INPUT_MODE, MODE_NetCode);
			QuaretorActivity mBP_ac=new QuaretorActivity();
			Fragment_Initial.Initial_FragParam(fa, mBP_ac, mBundle,
					true,"QuaretorActivityFragment");
		}
	};
	
	/**
	 * Right button action for VariCode; it opens QuaretorActivity in mode 14.
	 */
	View.OnClickListener onVariCode_Click=new View.OnClickListener() {
		public void onClick(View v) {
			Bundle mBundle=new Bundle();
			mBundle.putInt(INPUT_MODE, MODE_VariCode);
			QuaretorActivity mBP_ac=new QuaretorActivity();
			Fragment_Initial.Initial_FragParam(fa, mBP_ac, mBundle,
					true,"QuaretorActivityFragment");
		}
	};
	
	/**
	 * Bound for TadCode; it sends MODE_VariCode, 14, the same mode as onVariCode_Click.
	 */
	View.OnClickListener onTadCode_Click=new View.OnClickListener() {
		public void onClick(View v) {
			Bundle mBundle=new Bundle();
			mBundle.putInt(INPUT_MODE, MODE_VariCode);
			QuaretorActivity mBP_ac=new QuaretorActivity();
			Fragment_Initial.Initial_FragParam(fa, mBP_ac, mBundle,
					true,"QuaretorActivityFragment");
		}
	};
}

/*
 * Shows the add-lock page. On Android M and later it checks the coarse location permission, and on
 * N and later it also checks that GPS hardware exists and is turned on; a dialog then either
 * requests the permission or leaves the page. The name and DIN fields are published through
 * MyApp.pairing_nm and MyApp.pairing_din, and the save listener and onPause read them from there.
 * Factory models named in the Model_Mfg argument get fixed, non-focusable values. InitialSet wires
 * the top bar: back pops the back stack and sets MyApp.ListPage to HomeLock, and save starts a
 * pairing scan.
 */
package com.melrato.quaretor.tabpage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;

import nfc.api.GlobalVar;
import nfc.api.general_fun.UI_Focus_Disable;

public class a_ALDeviceSetup extends Fragment {
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
	private LinearLayout ll_empty,ll;
	private FragmentActivity fa;
	private TextView LockDIN;
	private CustomDialog dlg;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Cached activity used later by the dialogs and click listeners, after onCreateView has
		// returned.
		fa = super.getActivity();
		
		ll = (LinearLayout) inflater.inflate(
				R.layout.a_add_lock_setup, container, false);
		// 判斷是否開啟GPS
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			// Without the permission, the close button asks for it through the Fragment's
			// requestPermissions, so the answer arrives in this fragment's
			// onRequestPermissionsResult.
			if(fa.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
				dlg = new CustomDialog(fa);
				dlg.show();
				dlg.setMessageText(R.string.GPS_cont);
				dlg.setTitleText(R.string.GPS_title);
				dlg.setPositiveButton(R.string.close, new CustomDialog.onPositiveClickListener() {
					@Override
					public void onClick(boolean btnClick) {
						requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
								PERMISSION_REQUEST_COARSE_LOCATION);
						
					}
				}, false, 0);
			}else{
				// On M the check ends once the permission is held; only N and later also test for
				// GPS hardware and the provider.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					// GPS hardware must exist and the GPS provider must be on
					boolean hasGps = fa.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
					LocationManager locationManager = (LocationManager)fa.getSystemService(Context.LOCATION_SERVICE);
					boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if (!hasGps || !gpsEnabled) {
						dlg = new CustomDialog(fa);
						dlg.show();
						dlg.setMessageText(R.string.GPS_cont_NO_Enable);
						dlg.setTitleText(R.string.GPS_FailGetLocate_title);
						dlg.setPositiveButton(R.string.close, new CustomDialog.onPositiveClickListener() {
							@Override
							public void onClick(boolean btnClick) {
								onBackPress.onClick(null);
							}
						}, false, 0);
					}
				}
			}
		}
		// Stored in static fields so onPairSave and onPause can read this page's fields; they
		// point at the views of the latest created instance.
		MyApp.pairing_din = ((EditText) ll.findViewById(R.id.inputDIN)) ;
		MyApp.pairing_nm = ((EditText) ll.findViewById(R.id.inputDeviceName)) ;

		// Only the name field is filtered; watcher_din reacts to nothing.
		MyApp.pairing_nm.addTextChangedListener(watcher);
		MyApp.pairing_din.addTextChangedListener(watcher_din);


		LockDIN = (TextView)ll.findViewById(R.id.LockDIN);
		String Private_model = "";
		Bundle bundle = getArguments();
		if (bundle != null) {
			// getString may return null when the key is absent, hence the null checks below.
			Private_model = bundle.getString("Model_Mfg");
		}
		// Model 2100 or 7100 fills in a fixed DIN and name and blocks editing; any other or
		// missing model leaves both fields empty and editable.
		if(Private_model != null && Private_model.equals("2100")){

			MyApp.pairing_din.setText("rs2100");
			MyApp.pairing_nm.setText("RS2100_Factory");
			MyApp.pairing_din.setFocusable(false);
			MyApp.pairing_nm.setFocusable(false);
			
			LockDIN.setOnClickListener(onShowDIN);
		}else if(Private_model != null && Private_model.equals("7100")){
			MyApp.pairing_din.setText("pl7100");
			MyApp.pairing_nm.setText("PL7100_Factory");
			MyApp.pairing_din.setFocusable(false);
			MyApp.pairing_nm.setFocusable(false);
			
			LockDIN.setOnClickListener(onShowDIN);
		}

		ll_empty = (LinearLayout) (ll.findViewById(R.id.ll_empty));
		// Taps on the empty area are caught by onBackClick, whose handler does nothing.
		ll_empty.setOnClickListener(onBackClick);
		InitialSet();
		return ll;
	}

	/**
	 * Incremented on each tap of LockDIN, which only gets its listener for the two factory models.
	 */
	private int ShowDIN_int = 0;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_COARSE_LOCATION:{
				// An interrupted request comes back with no results, and counts as not granted.
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					// Denial shows a dialog whose close button leaves the page through
					// onBackPress.
					dlg = new CustomDialog(fa);
					dlg.show();
					dlg.setMessageText(R.string.GPS_cont_NO);
					dlg.setTitleText(R.string.GPS_title_NO);
					dlg.setPositiveButton(R.string.close, new CustomDialog.onPositiveClickListener() {
						@Override
						public void onClick(boolean btnClick) {
							onBackPress.onClick(null);
						}
					}, false, 0);
				}
			}
		}
	}

	View.OnClickListener onBackClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
		}
	};
	
	View.OnClickListener onShowDIN = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				ShowDIN_int++;
				}
		};
	
	
	TextWatcher watcher =new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Apostrophes are removed by replacing the whole text. The replace fires this watcher
			// again, and that pass finds none.
			if(s.toString().contains("\'")){
				SpannableStringBuilder str = new SpannableStringBuilder( s.toString().replace("\'", ""));
				s.replace(0, s.length(), str);
			}

			// The limit is 16 bytes in the platform's default encoding, not 16 characters. Each
			// delete fires the watcher again: pasting 20 ASCII characters trims the last character
			// four times, down to 16.
			byte[] nameBytes = s.toString().getBytes();
			if(nameBytes.length > 16 ){
				s.delete(s.length()-1, s.length());//新的字元
				return;
			} 
		}
	};
	
	TextWatcher watcher_din = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	View.OnClickListener onPairSave =new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing happens unless QuaretorMain_1.EnableBlueTooth returns true.
			if(QuaretorMain_1.EnableBlueTooth()){
				if(!MyApp.pairing_din.getText().toString().equals("")){
				// A ClearGlobal_Var is constructed before the pairing globals are set, so the
				// assignments below come after whatever it does.
				new ClearGlobal_Var();
				GlobalVar.ble_Comm = "Pairing";
				GlobalVar.ble_Comm_Scan = GlobalVar.ble_Comm;
				new MyHandler(fa, null,"","");
				// The new MyHandler instance becomes QuaretorMain_1.mMsg before the message is
				// shown and AutoScan_21 starts with the Pairing command.
				QuaretorMain_1.mMsg = MyHandler.getInstance();
				MyHandler.ShowMsg(fa.getString(R.string.ShowPair_title), fa.getString(R.string.ShowPair_cont), fa.getString(R.string.ShowPair_cont),false,fa);
				GlobalVar.ManualLock = true;
				new AutoScan_21(true, "", GlobalVar.ble_Comm);
				}else{
					// An empty DIN shows an error dialog with no progress bar and does not start a
					// scan.
					a_CustomDialog fieldDialog = new a_CustomDialog(fa);
					fieldDialog.show();
					fieldDialog.setProgressBar(false);
					fieldDialog.setTitleText(R.string.Msg_FieldWrong_title);
					fieldDialog.setMessageText(R.string.Msg_FieldWrong_DIN_cont);
				}
			}
		}
	};
	
	View.OnClickListener onBackPress= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
			MyApp.ListPage = "HomeLock";
		}
	};

	
	@Override
	public void onPause() {
		super.onPause();
		// The name is copied on every pause, so GlobalVar.SelectDeviceNM holds the last text typed
		// before leaving.
		GlobalVar.SelectDeviceNM = MyApp.pairing_nm.getText().toString();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MyApp.IsFront = true;
		MyApp.ListPage = "a_ALDeviceSetup";
	}
	
	@Override
	public void onStop() {
		super.onStop();
		UI_Focus_Disable.FloatWindow_Disable(fa);
	}
	
	@Override
	public void onDestroy() {
		// Only the most recent dialog is held in dlg, so only that one is dismissed here.
		if(dlg != null){
			dlg.dismiss();
		}
		super.onDestroy();
		// ListPage is reset only if it still names this page or is empty; a value set by another
		// page is left alone.
		if(MyApp.ListPage.equals("a_ALDeviceSetup") || MyApp.ListPage.equals("")){
			MyApp.ListPage = "HomeLock";
		}
	}
	
	private void InitialSet(){
		//top bar
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		ImageButton Btn_right = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		ImageButton Btn_left = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		Btn_left.setImageResource(R.drawable.a_back_n);
		Btn_left.setVisibility(View.VISIBLE);
		Btn_left.setOnClickListener(onBackPress);
		TextView titleText = (TextView) ll.findViewById(R.id.titleText);
	    
	    titleText.setText(R.string.add_lock);
		// The right button, first made invisible, ends up visible with the save icon and
		// onPairSave.
		Btn_right.setVisibility(View.VISIBLE);
		Btn_right.setImageResource(R.drawable.a_save_n);
		Btn_right.setOnClickListener(onPairSave);
	}
}

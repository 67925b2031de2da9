/*
 * A modal message box built from the message_box layout. onCreate binds the views, centres the
 * window and turns off back-key and outside-touch cancelling. The setters then fill in the text
 * and icons and show their views. Each button setter calls refreshButtonsLayout, which picks
 * rounded backgrounds to match the visible buttons. CallThread starts a worker that polls the
 * static log counters in API_Device_Oriented every 500 ms; either button dismisses the dialog and
 * interrupts that worker.
 */
package com.melrato.ble.quaretor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nfc.api.API_Device_Oriented;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

public class CustomDialog extends Dialog {

	/**
	 * These view references are bound in onCreate and are null before it runs, so every setter
	 * below must be called after the dialog has been created or shown.
	 */
	private TextView titleText;
	private TextView messageText;
	private Button positiveBtn;
	private Button negativeBtn;
	private TextView noteText;
	private CheckBox noAskBtn;
	private ImageView messageIcon;
	private ImageView img_granted;
	private View verticalSeperator;
	private ImageView titleIcon;
	/**
	 * Callback for the positive button; when it is null, the button only dismisses the dialog and
	 * stops the poll.
	 */
	private onPositiveClickListener mPositiveListener;
	/**
	 * Only the public constructor sets this; the protected constructors leave it null.
	 */
	private Context mContext;
	
	private MyTextView sub_msg;
	private ProgressBar ProBar;
	/**
	 * Shared by all instances; a Handler built this way binds to the Looper of the thread that
	 * first loads the class, and the poll runnables run there.
	 */
	static Handler mHandlerTime = new Handler(); 
	static int ProgressStatus=0;
	
	/**
	 * Counts consecutive polls in which GetLogQty stayed at its previous value while still short
	 * of Total_Log_Qty; it resets to 0 when GetLogQty moves.
	 */
	private int CountTime=0;
	/**
	 * The GetLogQty seen at the previous poll, used as the baseline for CountTime.
	 */
	private int Original_GetLogQty=0;
	private String GetSyncStr;
	public CustomDialog(Context context) {
		super(context,R.style.MyDialog);
		mContext = context;
	}
	
	protected CustomDialog(Context context, int theme) {
		super(context, theme);
	}
  
	protected CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_box);
		titleText = (TextView) findViewById(R.id.titleText);
		messageText = (TextView) findViewById(R.id.messageText);
		noteText = (TextView) findViewById(R.id.noteText);
		positiveBtn = (Button) findViewById(R.id.positiveBtn);
		negativeBtn = (Button) findViewById(R.id.negativeBtn);
		noAskBtn = (CheckBox) findViewById(R.id.noAskBtn);
		messageIcon = (ImageView) findViewById(R.id.messageIcon);
		img_granted = (ImageView) findViewById(R.id.img_granted);
		verticalSeperator = findViewById(R.id.verticalSeperator);
		titleIcon = (ImageView) findViewById(R.id.img_logo);
		sub_msg = (MyTextView) findViewById(R.id.sub_messageText);
		
		negativeBtn.setOnClickListener(onNegativeClick);
		positiveBtn.setOnClickListener(onPositiveClick);
		
		WindowManager.LayoutParams l = getWindow().getAttributes();
		l.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		getWindow().setAttributes(l);
		// Because of these two calls, the dialog closes only through the button listeners or an
		// explicit dismiss.
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}
	
	public interface onPositiveClickListener {
		public void onClick(boolean isChecked);
	}
	
	public void setTitleText(String msg) {
		titleText.setText(msg);
	}
	
	public void setTitleText(int msg) {
		titleText.setText(msg);
	}
	public void setMessageText(String msg) {
		messageText.setText(msg);
		messageText.setVisibility(View.VISIBLE);
		// Messages shorter than 20 characters are centred horizontally; longer ones keep the
		// layout's gravity.
		if (msg.length() < 20) {
			messageText.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}
	
	public void setMessageText(int msg) {
		messageText.setText(msg);
		messageText.setVisibility(View.VISIBLE);
		// The length is measured after the resource is resolved, and the threshold here is 16
		// characters, not the 20 used by the String overload.
		if (messageText.getText().toString().length() < 16) {
			messageText.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	
	}
	
	public void setNoteText(String msg) {
		noteText.setText(msg);
		noteText.setVisibility(View.VISIBLE);
	}
	
	public void setNoteText(int msg) {
		noteText.setText(msg);
		noteText.setVisibility(View.VISIBLE);
	}
	
	public void setSubMsgText(String msg) {
		sub_msg.setText(msg);
	}
	
	/**
	 * The checkbox's checked state is reported to the positive listener only while this visibility
	 * is VISIBLE.
	 */
	public void setNoAskButton(int visibility) {
		noAskBtn.setVisibility(visibility);
	}
	
	public void setPositiveButton(String btnName, onPositiveClickListener listener) {
		mPositiveListener = listener;
		positiveBtn.setText(btnName);
		positiveBtn.setVisibility(View.VISIBLE);
		refreshButtonsLayout();
	}
	
	public void setPositiveButton(int btnName, onPositiveClickListener listener) {
		mPositiveListener = listener;
		positiveBtn.setText(btnName);
		positiveBtn.setVisibility(View.VISIBLE);
		refreshButtonsLayout();
	}
	
	/**
	 * Passing false in is_DisbleNegative hides the negative button and passing true shows it; an
	 * Add_btnName of 0 keeps the negative button's current text.
	 */
	public void setPositiveButton(int btnName, onPositiveClickListener listener, boolean is_DisbleNegative, int Add_btnName) {
		mPositiveListener = listener;
		positiveBtn.setText(btnName);
		if (!is_DisbleNegative) {
		negativeBtn.setVisibility(View.GONE);
		}else{
			negativeBtn.setVisibility(View.VISIBLE);
		}
		if (Add_btnName != 0) {
			negativeBtn.setText(Add_btnName);
		}
		positiveBtn.setVisibility(View.VISIBLE);
		refreshButtonsLayout();
	}
	
	
	public void setNegativeButton(String btnName) {
		negativeBtn.setText(btnName);
		refreshButtonsLayout();
	}

	public void setNegativeButton(int btnName) {
		negativeBtn.setText(btnName);
		refreshButtonsLayout();
	}
	/**
	 * This replaces the default negative listener, so the given listener has to dismiss the dialog
	 * itself, and the negative button no longer interrupts the poll thread.
	 */
	public void setNegativeButton(int btnName, View.OnClickListener l) {
		negativeBtn.setText(btnName);
		onNegativeClick = l;
		negativeBtn.setOnClickListener(onNegativeClick);
		refreshButtonsLayout();
	}
	
	/**
	 * Passing false hides the button; passing true leaves its visibility as it was rather than
	 * showing it.
	 */
	public void setNegativeButton(int btnName, boolean is_Enable) {
		negativeBtn.setText(btnName);
		if (!is_Enable) {
			negativeBtn.setVisibility(View.GONE);
		}
		refreshButtonsLayout();
	}
	
	public void setMessageICon(int ImgICon) {
		messageIcon.setImageResource(ImgICon);
		messageIcon.setVisibility(View.VISIBLE);
	}
	
	public void setGrantedICon(int ImgICon, boolean is_Enable) {
		img_granted.setImageResource(ImgICon);
		if (is_Enable) {
			img_granted.setVisibility(View.VISIBLE);
		}
		else{
			img_granted.setVisibility(View.GONE);
		}
	}
	
	
	public void DisableLeftICon() {
		View v;
		v = findViewById(R.id.img_title_left);
		v.setVisibility(View.GONE);
	}
	
	public void setICon(int ImgICon) {
		titleIcon.setImageResource(ImgICon);
		titleIcon.setVisibility(View.VISIBLE);
	}

	
	/**
	 * The progress bar is looked up on each call, so ProBar stays null until the first call.
	 */
	public void setProgressBar(boolean is_Enable) {
		ProBar = (ProgressBar) findViewById(R.id.ProBar);
		if (is_Enable) {
				ProBar.setVisibility(View.VISIBLE);
		}
		else{
			ProBar.setVisibility(View.GONE);
		}
	}
 
	public void DisableNegativeButton() {
		negativeBtn.setVisibility(View.GONE);
		refreshButtonsLayout();
	}
	
	/**
	 * With both buttons visible, the separator is shown and the buttons get the right and left
	 * rounded halves. With only one visible, that button gets the fully rounded bottom.
	 */
	private void refreshButtonsLayout() {
		boolean hasPositiveBtn, hasNegativeBtn;
		hasPositiveBtn = (positiveBtn.getVisibility() == View.VISIBLE);
		hasNegativeBtn = (negativeBtn.getVisibility() == View.VISIBLE);
		if (hasPositiveBtn && hasNegativeBtn) {
			verticalSeperator.setVisibility(View.VISIBLE);
			positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_right_rounded_selector);
			negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_left_rounded_selector);
		}
		else if (hasPositiveBtn) {
			positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
		}
		else if (hasNegativeBtn) {
			negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
		}
	}
	
	
	/**
	 * Interrupting the worker while it sleeps makes its catch block return, which ends the poll.
	 */
	View.OnClickListener onNegativeClick = new View.OnClickListener() {
		public void onClick(View v) {
			CustomDialog.this.dismiss();
			if(dlg_thread !=null){
				dlg_thread.interrupt();
				file_stream.writeText_continue("Info", "log.txt", "onNegative: dlg_thread.interrupt()\n", true);
			}
		}
	};
	View.OnClickListener onPositiveClick = new View.OnClickListener() { 
		public void onClick(View v) {
			CustomDialog.this.dismiss();
			if (dlg_thread != null) {
				dlg_thread.interrupt();
				file_stream.writeText_continue("Info", "log.txt", "onPositive: dlg_thread.interrupt()\n", true);
			}
			// Setting this to 0 also makes the poll loop's condition false, so the loop ends even
			// if the interrupt arrives while the worker is not sleeping.
			API_Device_Oriented.Total_Log_Qty=0;
			if (mPositiveListener != null) {
				// The checked state counts only while the checkbox is visible, so a hidden
				// checkbox always reports false.
				mPositiveListener.onClick((noAskBtn.getVisibility()==Button.VISIBLE) && noAskBtn.isChecked());
			}
			
			
		}
	};
	
	/**
	 * This does not override any Dialog method, so it runs only when a caller invokes it; it stops
	 * the poll the same way the buttons do.
	 */
	public void onDismiss(CustomDialog comfirmDialog) {
		if(dlg_thread !=null){
			dlg_thread.interrupt();
			file_stream.writeText_continue("Info", "log.txt", "onDismiss: dlg_thread.interrupt()\n", true);
		}

		file_stream.writeText_continue("Info", "log.txt", "Out side Dismiss\n", true);
	}
	
	
	/**
	 * Null until CallThread runs. Each call replaces the reference, so the buttons interrupt only
	 * the latest worker.
	 */
	private Thread dlg_thread;
	public void CallThread() {
		dlg_thread = new Thread() {
			  @Override
			  public void run() {
				  CountTime=0;
				  Original_GetLogQty = API_Device_Oriented.GetLogQty;
				  
				 // The loop ends when Total_Log_Qty drops to 8 or less, or when the worker is
				 // interrupted during its sleep.
				 while (API_Device_Oriented.Total_Log_Qty > 8) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					new LogException(e);
					return;
				}
 
				// The update runs on mHandlerTime's thread, so the counters are read and written
				// there rather than on this worker.
				mHandlerTime.post(new Runnable(){
				 @Override
				 public void run() {
						// The value is checked again because it can drop between posting and
						// running, for example when the positive button resets it to 0.
						if (API_Device_Oriented.Total_Log_Qty > 8) {
							// GetLogQty within 2 of the total is treated as complete. For example,
							// GetLogQty 19 with Total_Log_Qty 20 gives 21 > 20, so GetLogQty
							// becomes 20 and stall counting stops.
							if (API_Device_Oriented.GetLogQty + 2 > API_Device_Oriented.Total_Log_Qty) {
								API_Device_Oriented.GetLogQty = API_Device_Oriented.Total_Log_Qty;
							}
							
							
							// count polls without progress in the log sync
							if (API_Device_Oriented.GetLogQty != API_Device_Oriented.Total_Log_Qty) {
								// For example, with a baseline of 10, a poll that still reads 10
								// makes CountTime 1 and the next makes it 2; a read of 12 resets
								// it to 0.
								if (API_Device_Oriented.GetLogQty == Original_GetLogQty) {
									CountTime++;
								}
								else{
									CountTime=0;
								}
							}
							
 						
							
						// The first branch is taken after two or more stalled polls (about a
						// second at 500 ms each) or when TapAgain is 100.
						if (API_Device_Oriented.TapAgain == 100 || CountTime>1) {

							}
						else{
							int getLogQty = API_Device_Oriented.GetLogQty;
							int totalLogQty = API_Device_Oriented.Total_Log_Qty;
						}
						}
						// The baseline is updated on every poll, including polls where the total
						// has already dropped to 8 or less.
						Original_GetLogQty = API_Device_Oriented.GetLogQty;
					}
				  });
				} 
			}
		};
		dlg_thread.start();
	}
	
	 
	
	
	}

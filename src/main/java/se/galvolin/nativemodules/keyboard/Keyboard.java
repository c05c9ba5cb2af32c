/*
 * Bridges game text input to the Android soft keyboard. showKeyboard adds a hidden text field to
 * the activity's root view and raises the keyboard, and each text change, send action and back
 * press is reported to the Unity object "AndroidKeyboard" through sendUnityMessage. The field and
 * the text live in static fields shared by all instances, while isKeyboardVisible belongs to each
 * instance. View work is posted with runOnUiThread, which runs at once when already on the UI
 * thread, so setup and removal nested inside other UI tasks finish in order. currentText keeps the
 * last typed text so that a new field can be filled from it.
 */
package se.galvolin.nativemodules.keyboard;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class Keyboard {
	/**
	 * Read and written only inside UI-thread tasks. It is null when no field is attached.
	 */
	protected static HiddenEditText hiddenEditText;
	/**
	 * Holds the last text typed or set. showKeyboard writes it on the calling thread, and the text
	 * watcher writes it on the UI thread.
	 */
	protected static String currentText;
	/**
	 * Set true only inside the UI-thread task of showKeyboard. hideKeyboard or a back press clears
	 * it.
	 */
	protected boolean isKeyboardVisible;
	
	public void showKeyboard(String text) {
		Log.i("Keyboard", "showKeyboard called!");
		
		if (isKeyboardVisible) {
                Log.w("Unity", "[Native keyboard plugin] showKeyboard() failed: Keyboard is already visible.");
                return;
        }

		// Stored before setup because the field created in setupHiddenEditText takes currentText
		// as its first text.
		currentText = text;
		
		// setupHiddenEditText posts its work. From another thread, the show task below is queued
		// after it, so the field exists when showSoftInput runs.
		setupHiddenEditText();
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {				
				InputMethodManager imm = (InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				
				imm.showSoftInputFromInputMethod(
						hiddenEditText.getWindowToken(),
						InputMethodManager.SHOW_IMPLICIT);	
				
				imm.showSoftInput(hiddenEditText, InputMethodManager.SHOW_IMPLICIT);
				
				isKeyboardVisible = true;
			}
		});
	}
	
	public void hideKeyboard() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
	            if (hiddenEditText != null) {
	            	InputMethodManager imm = (InputMethodManager) UnityPlayer.currentActivity
	                                .getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(
	                                hiddenEditText.getWindowToken(),
	                                InputMethodManager.HIDE_IMPLICIT_ONLY);
	            }
	            
	            // Runs even when the field was already null, because removeHiddenEditText does its
	            // own null check.
	            removeHiddenEditText();
	            
	            isKeyboardVisible = false;
			}
		});
	}
	
	public void clear() {
		 UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			 public void run() {
         		if (hiddenEditText == null) {
                     Log.w("Unity", "[Native keyboard plugin] clear() failed: EditText was null. Are you calling clear when the keyboard is not visible?");
                     return;
         		}
         		 
         		// Clearing currentText too keeps a later field from restoring old text.
         		// setText("") also fires the watcher, so Unity gets InputUpdated with an empty
         		// string.
         		currentText = "";
                hiddenEditText.setText("");
			}
		 });
	}
	
	protected void setupHiddenEditText() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
	            // On the UI thread this removal runs at once, so it cannot null the new field
	            // created just below.
	            if (hiddenEditText != null) {
	                    // Cleanup old edit text instance
	                    removeHiddenEditText();
	            }

	            hiddenEditText = new HiddenEditText(UnityPlayer.currentActivity, currentText);
	            
	            // On the UI thread this nested call runs at once, before the listeners below are
	            // attached, so restoring the text sends Unity no InputUpdated.
	            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	                    public void run() {
	                            ViewGroup contentView = (ViewGroup) UnityPlayer.currentActivity
	                                            .getWindow().getDecorView().getRootView();
	                            // Attaching the field gives it a window token, which the input
	                            // method calls in showKeyboard and hideKeyboard rely on.
	                            contentView.addView(hiddenEditText);

	                            // The constructor has already set this text. Setting it again
	                            // moves the caret to the end, so "hi" leaves the caret at 2.
	                            if (currentText != null && currentText.length() > 0) {
	                                    hiddenEditText.setText(currentText);

	                                    hiddenEditText.setSelection(currentText.length());
	                            }
	                    }
	            });

	            hiddenEditText.addTextChangedListener(new TextWatcher() {
	                    @Override
	                    public void onTextChanged(CharSequence s, int start, int before,
	                                    int count) {
	                            // Update the current text to the new text so that we can
	                            // preserve our text if you return
	                            // from a state where the native keyboard overlay is destroyed
	                            // and instantiated again (for example
	                            // switching to other apps and back to the app)

	                            currentText = s.toString();

	                            // Every change reaches Unity as the full text rather than a
	                            // difference, including the empty text after clear() or Send().
	                            sendUnityMessage("InputUpdated",s.toString());
	                    }

	                    @Override
	                    public void afterTextChanged(Editable s) {
	                    }

	                    @Override
	                    public void beforeTextChanged(CharSequence s, int start, int count,
	                                    int after) {
	                    }
	            });

	            hiddenEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	                    @Override
	                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                            Log.i("Keyboard", "Action sent: " + actionId);
	                            // Only the send key is consumed here. Other actions return false
	                            // and keep their default behaviour.
	                            if (actionId == EditorInfo.IME_ACTION_SEND)
	                            {
	                            	Send();
	                            	return true;
	                            }
	                            
	                            return false;
	                    }
	            });
	            
	            hiddenEditText.setKeyImeChangeListener(new HiddenEditText.KeyImeChange() {
	        	    @Override
	        	    public void onKeyIme(int keyCode, KeyEvent event) {
		        	   	  // onKeyPreIme sees both the down and the up event of one back press.
		        	   	  // Clearing the flag here means only the first of them sends
		        	   	  // KeyboardDismissed.
		        	   	  if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isKeyboardVisible)
		        	   	  {
		        	   		  isKeyboardVisible = false;
		        	   		
		        	   		  sendUnityMessage("KeyboardDismissed", "");
		        	   	  }
	        	    }
	        	});
			}
		});
	}

	/**
	 * Tells Unity first, then empties the field. Called from the editor action on the UI thread,
	 * the clear runs at once, so InputUpdated with an empty string follows KeyboardSend.
	 */
	private void Send()
	{
        sendUnityMessage("KeyboardSend", "");		 
        
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {

				if (hiddenEditText != null)
					hiddenEditText.setText("");	
			}
		});
	};
    
 // Returns the heigth of the navigation bar
    public int getNavigationBarHeight()
    {   
    	
    	// getRealMetrics needs API level 17, so older devices report no bar.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
    		return 0;
    	
    	DisplayMetrics metrics = new DisplayMetrics();   
    	UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);           
    	int usableHeight = metrics.heightPixels;  
    	UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);           
    	int realHeight = metrics.heightPixels;
      
    	// The real height includes system bars that the usable height leaves out. For example, a
    	// real height of 1920 and a usable height of 1794 gives 126.
    	if(realHeight > usableHeight)
    		return realHeight - usableHeight;
       
    	return 0;   
    }
   
    private void sendUnityMessage(String methodName, String message) {
		Log.i("Keyboard", "Send Unity Message: " + methodName + ":" + message);
    	// The Unity object named "AndroidKeyboard" receives methodName as the method to call, with
    	// message as its single string argument.
    	UnityPlayer.UnitySendMessage("AndroidKeyboard", methodName, message);
	}
    
    
    protected void removeHiddenEditText() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				
				if (hiddenEditText != null)
				{
					// Called on the UI thread, runOnUiThread runs this at once, so the view is removed
					// and hiddenEditText is null before the outer task ends.
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
	                        ViewGroup contentView = (ViewGroup) UnityPlayer.currentActivity
	                                        .getWindow().getDecorView().getRootView();
		                        contentView.removeView(hiddenEditText);
		                        // Nulling the field lets hideKeyboard, clear and Send see that no
		                        // field remains.
		                        hiddenEditText = null;
	                        }
	                });
				}
			}
		});
    }
}

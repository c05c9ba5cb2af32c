/*
 * An invisible one-line text field that gives the soft keyboard a focused target and passes the
 * key events it sees before the input method to one registered listener. The constructor sizes,
 * configures, focuses and, when given text, fills itself. onKeyPreIme forwards each event without
 * consuming it.
 */
package se.galvolin.nativemodules.keyboard;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class HiddenEditText extends EditText {

	/**
	 * Callback for key events seen before the input method handles them. Only one listener is held
	 * at a time.
	 */
	public interface KeyImeChange {
		void onKeyIme(int keyCode, KeyEvent event);
	}
	
    private KeyImeChange keyImeChangeListener;
	
    public HiddenEditText(Context context, String initialText) {
            super(context);

    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Small fixed height, shifted sideways from the left edge
            params.height = 10;
            params.leftMargin = 200;

            setLayoutParams(params);

            // The send action gives the keyboard a send key, whose press reaches an editor action
            // listener as IME_ACTION_SEND.
            setImeOptions(EditorInfo.IME_NULL | EditorInfo.IME_ACTION_SEND);
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
            setFocusable(true);
            setActivated(true);
            setMaxLines(1);
            // Fully transparent, so the field takes input while nothing of it shows.
            setAlpha(0.0f);

            requestFocus();
            requestFocusFromTouch();

            if (initialText != null) {
                    setText(initialText);
                    // The caret goes after the last character, so typing appends. For example,
                    // "abc" puts it at 3.
                    setSelection(initialText.length());
            }
    }

    public void setKeyImeChangeListener(KeyImeChange listener) {
            keyImeChangeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            if (keyImeChangeListener != null)
            	keyImeChangeListener.onKeyIme(keyCode, event);
            // Returning false leaves the event to normal handling, so the back key still closes
            // the keyboard after the listener has seen it.
            return false;
    }	
}

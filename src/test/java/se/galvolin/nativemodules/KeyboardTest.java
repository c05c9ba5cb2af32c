/*
 * Tests Keyboard against a Robolectric activity set as UnityPlayer.currentActivity. The input
 * field Keyboard adds is taken as the last child of the window's decor view. Messages to Unity are
 * read from ShadowLog entries tagged UnitySendMessage, and failures from the "Unity" tag. Editing
 * and submitting go through the field's own InputConnection and pre-IME key dispatch, as an input
 * method would drive them.
 */
package se.galvolin.nativemodules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import se.galvolin.nativemodules.keyboard.HiddenEditText;
import se.galvolin.nativemodules.keyboard.Keyboard;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    /**
     * A field initializer, so each test gets a fresh Keyboard because JUnit makes a new instance
     * per test.
     */
    private final Keyboard keyboard = new Keyboard();
    private Activity activity;
    private ViewGroup decor;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        decor = (ViewGroup) activity.getWindow().getDecorView();
    }

    /**
     * Reads the decor view's last child, where the shown field is expected; after hideKeyboard
     * this is some other view.
     */
    private Object field() {
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    /**
     * Returns message texts in the order they were logged.
     */
    private static List<String> sent(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private boolean softInputVisible() {
        return shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    @Test
    public void showKeyboardShowsTheFieldSendsEachEditAndRefusesASecondCall() {
        keyboard.showKeyboard("abc");
        HiddenEditText field = (HiddenEditText) field();
        assertEquals("abc", field.getText().toString());
        assertEquals(3, field.getSelectionStart());
        assertTrue(softInputVisible());

        // Committing "d" with the cursor at the end turns "abc" into "abcd"; the initial text from
        // showKeyboard sends nothing, so this is the only message.
        field.onCreateInputConnection(new EditorInfo()).commitText("d", 1);
        assertEquals(List.of("AndroidKeyboard.InputUpdated(abcd)"), sent("UnitySendMessage"));

        // A second call while the field is shown keeps the same field and text and logs a failure
        // instead.
        keyboard.showKeyboard("xyz");
        assertSame(field, field());
        assertEquals("abcd", field.getText().toString());
        assertTrue(sent("Unity").get(0).contains("showKeyboard() failed"));
    }

    @Test
    public void sendClearsTheFieldAndBackDismissesOnce() {
        keyboard.showKeyboard("hi");
        HiddenEditText field = (HiddenEditText) field();
        // The send action empties the field, so KeyboardSend is followed by InputUpdated with
        // empty text.
        field.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", field.getText().toString());
        // A full back press (down then up) must yield exactly one KeyboardDismissed, not one per
        // event.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            field.dispatchKeyEventPreIme(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        assertEquals(List.of("AndroidKeyboard.KeyboardSend()", "AndroidKeyboard.InputUpdated()",
                "AndroidKeyboard.KeyboardDismissed()"), sent("UnitySendMessage"));
    }

    @Test
    public void hideKeyboardRemovesTheFieldAndClearWithoutItWarns() {
        keyboard.showKeyboard("hi");
        HiddenEditText field = (HiddenEditText) field();
        keyboard.clear();
        assertEquals("", field.getText().toString());

        keyboard.hideKeyboard();
        assertFalse(softInputVisible());
        // After hiding, the field is no longer the decor view's last child.
        assertFalse(field() instanceof HiddenEditText);
        // With no field left, clear logs a failure as the first "Unity" message.
        keyboard.clear();
        assertTrue(sent("Unity").get(0).contains("clear() failed"));
    }

    @Test
    public void navigationBarHeightIsRealMinusUsableHeight() {
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        display.setRealHeight(600);
        display.setHeight(474);
        // The height is real minus usable display height: 600 − 474 = 126.
        assertEquals(126, keyboard.getNavigationBarHeight());
    }
}

package nfc.api.general_fun;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Called when a page stops: the page drops its focus and soft keyboard.
 */
public class UI_Focus_Disable {

    public static void FloatWindow_Disable(FragmentActivity fa) {
        View focus = fa.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) fa.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            focus.clearFocus();
        }
    }
}

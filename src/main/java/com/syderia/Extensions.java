/*
 * Lazily creates one shared Extensions instance and uses it to force the soft keyboard open
 * through the system input method service.
 */
package com.syderia;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class Extensions {

    private static Extensions instance;

    public static Extensions getInstance(){
        if (instance == null){
            instance = new Extensions();
        }
        return instance;
    }

    public void showKeyboard(Context context){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // If the service lookup returns null, nothing is toggled.
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}

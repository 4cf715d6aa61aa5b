// A small working replacement for the Android-PickerView library (com.bigkoo.pickerview,
// com.contrarywind), written for this app from how the app calls it; it is not the library's code.
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Called with the chosen position when the picker's submit button is pressed. */
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}

// A small working replacement for the Android-PickerView library (com.bigkoo.pickerview,
// com.contrarywind), written for this app from how the app calls it; it is not the library's code.
package com.contrarywind.interfaces;

/** An item that tells the picker the text to show for it. */
public interface IPickerViewData {
    String getPickerViewText();
}

package com.melbenor.amessage;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

public final class SaveProfileClickListener implements View.OnClickListener {
    public final Amessage amessage;
    public final EditText itemName;
    public final EditText itemPassword;
    public final EditText itemPasswordOld;
    public final EditText itemDateBirth;
    public final EditText itemCity;
    public final Spinner itemGender;

    public SaveProfileClickListener(final Amessage amessage, final EditText itemName, final EditText itemPassword, final EditText itemPasswordOld, final EditText itemDateBirth, final EditText itemCity, final Spinner itemGender) {
        this.amessage = amessage;
        this.itemName = itemName;
        this.itemPassword = itemPassword;
        this.itemPasswordOld = itemPasswordOld;
        this.itemDateBirth = itemDateBirth;
        this.itemCity = itemCity;
        this.itemGender = itemGender;
    }

    @Override
    public final void onClick(final View view) {
        // Passes the five EditTexts and the Spinner in constructor order, with the clicked view
        // last.
        this.amessage.onSaveProfileClick(this.itemName, this.itemPassword, this.itemPasswordOld, this.itemDateBirth, this.itemCity, this.itemGender, view);
    }
}

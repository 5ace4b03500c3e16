package com.melbenor.amessage;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

public final /* synthetic */ class _$$Lambda$Amessage$NDAepY_1kl0LZX15wTECfMVeOEk implements View.OnClickListener {
    public final /* synthetic */ Amessage f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ Spinner f$6;

    /**
     * Parameter names are shifted by one from the fields (f$2 goes into f$1, and so on), but
     * argument order still matches field order.
     */
    public /* synthetic */ _$$Lambda$Amessage$NDAepY_1kl0LZX15wTECfMVeOEk(final Amessage f$0, final EditText f$2, final EditText f$3, final EditText f$4, final EditText f$5, final EditText f$6, final Spinner f$7) {
        this.f$0 = f$0;
        this.f$1 = f$2;
        this.f$2 = f$3;
        this.f$3 = f$4;
        this.f$4 = f$5;
        this.f$5 = f$6;
        this.f$6 = f$7;
    }

    @Override
    public final void onClick(final View view) {
        // Passes the five EditTexts and the Spinner in constructor order, with the clicked view
        // last.
        this.f$0._lambda$showProfile$33$Amessage(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}

package com.melbenor.amessage;

import java.util.HashMap;

class  Amessage$7 extends HashMap<String, String> {
    final Amessage this$0;

    Amessage$7(final Amessage this$0) {
        this.this$0 = this$0;
        // The method name is the only entry; no other keys are sent.
        this.put("method", "getDialog");
    }
}

package com.melbenor.amessage;

import java.util.LinkedHashMap;

/**
 * Insertion-ordered, so sender, recipient, type and content are iterated in the order put here.
 */
class  Amessage$12 extends LinkedHashMap<String, String> {
    final Amessage this$0;
    final String val$finalMessageNewText;

    Amessage$12(final Amessage this$0, final String val$finalMessageNewText) {
        this.this$0 = this$0;
        this.val$finalMessageNewText = val$finalMessageNewText;
        this.put("sender", this$0.userId);
        this.put("recipient", this$0.dialogId);
        this.put("type", "text");
        this.put("content", val$finalMessageNewText);
    }
}

package com.melbenor.amessage;

import java.util.LinkedHashMap;

/**
 * Insertion-ordered like the other text message map, but recipient comes from talkerId rather than
 * the dialog id.
 */
class  Amessage$19 extends LinkedHashMap<String, String> {
    final Amessage this$0;
    final String val$messageCrypt;
    final String val$talkerId;

    Amessage$19(Amessage this$0, String talkerId, String messageCrypt) {
        this.this$0 = this$0;
        this.val$talkerId = talkerId;
        this.val$messageCrypt = messageCrypt;

        put("sender", this$0.userId);
        put("recipient", talkerId);
        put("type", "text");
        put("content", messageCrypt);
    }
}

package com.melbenor.amessage;

import java.util.HashMap;

/**
 * Plain HashMap, so iteration order of method, messageText and talkerId is not fixed.
 */
class  Amessage$18 extends HashMap<String, String> {
    final Amessage this$0;
    final String val$finalMessageText;
    final String val$talkerId;

    Amessage$18(Amessage this$0, String messageText, String talkerId) {
        this.this$0 = this$0;
        this.val$finalMessageText = messageText;
        this.val$talkerId = talkerId;

        put("method", "getSearchWriteSend");
        put("messageText", messageText);
        put("talkerId", val$talkerId);
    }
}

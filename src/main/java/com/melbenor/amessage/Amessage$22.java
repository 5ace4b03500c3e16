package com.melbenor.amessage;

import java.util.HashMap;

class  Amessage$22 extends HashMap<String, String> {
    final Amessage this$0;
    final String val$notificationPeriodNew;
    final String val$restUrlNew;

    Amessage$22(Amessage this$0, String restUrlNew, String notificationPeriodNew) {
        this.this$0 = this$0;
        this.val$restUrlNew = restUrlNew;
        this.val$notificationPeriodNew = notificationPeriodNew;

        // A URL of two characters or fewer falls back to the restUrl string resource.
        put("restUrl", restUrlNew.length() <= 2 ? this$0.resources.getString(R.string.restUrl) : restUrlNew);
        // Multiplied by 1000, e.g. "5" gives "5000"; non-integer text throws
        // NumberFormatException, and large values overflow int.
        put("notificationPeriod", String.valueOf(Integer.parseInt(notificationPeriodNew) * 1000));
    }
}

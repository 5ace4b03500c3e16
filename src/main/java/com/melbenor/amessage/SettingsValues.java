package com.melbenor.amessage;

import java.util.HashMap;

class SettingsValues extends HashMap<String, String> {
    final Amessage amessage;
    final String notificationPeriodNew;
    final String restUrlNew;

    SettingsValues(Amessage amessage, String restUrlNew, String notificationPeriodNew) {
        this.amessage = amessage;
        this.restUrlNew = restUrlNew;
        this.notificationPeriodNew = notificationPeriodNew;

        // A URL of two characters or fewer falls back to the restUrl string resource.
        put("restUrl", restUrlNew.length() <= 2 ? amessage.resources.getString(R.string.restUrl) : restUrlNew);
        // Multiplied by 1000, e.g. "5" gives "5000"; non-integer text throws
        // NumberFormatException, and large values overflow int.
        put("notificationPeriod", String.valueOf(Integer.parseInt(notificationPeriodNew) * 1000));
    }
}

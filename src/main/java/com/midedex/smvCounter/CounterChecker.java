package com.midedex.smvCounter;

import android.content.Context;

import com.midedex.smvCounter.smvModel.SmvDataModel;

/**
 * Counting goes on while the stored total stays under the data limit, the dataLimit preference
 * that SmvCounter writes (20000000 until it has).
 */
public class CounterChecker {
    public boolean isAllowed(Context context) {
        long limit = context.getSharedPreferences("SmvDataCountManager", Context.MODE_PRIVATE).getLong("dataLimit", 20000000L);
        SmvDataModel model = new CounterStorage().readModel(context);
        // A missing model or total allows counting, and a total equal to the limit stops it. For
        // example, 20000000 stored against the default limit is refused.
        return model == null || model.getTotal_data() == null || model.getTotal_data() < limit;
    }
}

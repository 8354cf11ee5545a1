/*
 * Checks LogUtil's output through Robolectric's captured log: which levels get through while the
 * global switch is off or on, and what tag the overload without a tag uses.
 */
package com.pelvovik.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Job 13: logging behind a switch. */
@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

    static List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void logsBelowErrorOnlyWhenSwitchedOnAndErrorsAlways() {
        // With the switch off, info is dropped, errors are kept, and a true last argument forces a
        // single debug message through.
        LogUtil.i("job13", "off");
        LogUtil.e("job13", "error");
        LogUtil.d("job13", "per call", true);
        LogUtil.getConfig().setLogSwitch(true);
        try {
            LogUtil.w("job13", "switched on");
        } finally {
            // The switch is global configuration, so it is turned back off even if logging throws.
            LogUtil.getConfig().setLogSwitch(false);
        }
        LogUtil.v("job13", "off again");

        assertEquals(List.of("error", "per call", "switched on"), messages("job13"));
    }

    @Test
    public void theTagIsTheCallersClassAndMethod() {
        LogUtil.e("tagged");

        assertEquals(List.of("tagged"), messages("com.pelvovik.utils.LogUtilTest.theTagIsTheCallersClassAndMethod"));
    }
}

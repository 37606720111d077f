package com.zalvavex.android.chcontrol.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A wheel scroll that ends on the offset the dialog gives a value picks that value, on the plain
 * and on the reversed wheel (the settings' pickers use the reversed one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WheelPickerDialogTest {
    @Test
    public void aScrollEndingOnAValuesOffsetPicksThatValue() {
        List<CharSequence> values = Arrays.asList("a", "b", "c", "d", "e");
        String[] picked = new String[1];
        for (boolean reverse : new boolean[] {false, true}) {
            WheelPickerDialog dialog = new WheelPickerDialog(RuntimeEnvironment.getApplication(), "Pick", values, 0, reverse, 1);
            dialog.setListener((sender, value, index) -> picked[0] = value);
            for (int i = 0; i < values.size(); i++) {
                dialog.onScrollFinished(dialog.wheel, dialog.valueFor(i), 0);
                dialog.onClick(dialog.wheel);
                assertEquals("reverse " + reverse, values.get(i), picked[0]);
            }
        }
    }
}

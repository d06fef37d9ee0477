package ch.brx.ldifviewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: `mvn test -Dtest=StartApp -Dcsv=FILE` opens FILE as a file manager
 * would, prints the list as the screen shows it, then taps each row and prints the contact.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String csv = System.getProperty("csv");
        assertNotNull("name the file: -Dcsv=FILE", csv);
        ActivityContactList list = open(new File(csv));
        String rows = waitForRows(list, "");
        System.out.println("== " + csv + "\n" + rows);
        int count = ((ListView) list.findViewById(R.id.list)).getAdapter().getCount();
        for (int ix = 0; ix < count; ix++) {
            System.out.println("== row " + ix + "\n" + contact(tap(list, ix)));
        }
    }

    static ActivityContactList open(File csv) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(csv), "text/csv");
        return Robolectric.buildActivity(ActivityContactList.class, view).setup().get();
    }

    /** Each row as the screen shows it, "name | info", one a line. */
    static String rows(ActivityContactList activity) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int ix = 0; ix < list.getAdapter().getCount(); ix++) {
            View row = list.getAdapter().getView(ix, null, list);
            rows.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(android.R.id.text2)).getText()).append('\n');
        }
        return rows.toString();
    }

    /** The rows once they differ from before: the list loads and filters in the background. */
    static String waitForRows(ActivityContactList activity, String before) throws InterruptedException {
        String rows = before;
        for (int tries = 0; tries < 1000 && rows.equals(before); tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            rows = rows(activity);
        }
        return rows;
    }

    static ActivityShowContact tap(ActivityContactList activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityShowContact.class, intent).setup().get();
    }

    /** The contact screen's text: each shown section's header and its lines. */
    static String contact(ActivityShowContact activity) {
        ViewGroup sections = (ViewGroup) activity.findViewById(R.id.sections);
        StringBuilder text = new StringBuilder();
        for (int ix = 0; ix < sections.getChildCount(); ix++) {
            text.append(((TextView) sections.getChildAt(ix)).getText()).append('\n');
        }
        return text.toString();
    }
}

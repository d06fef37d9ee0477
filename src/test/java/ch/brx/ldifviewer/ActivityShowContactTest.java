/*
 * Starts ActivityShowContact directly, with the intent extras ActivityContactList would send, on
 * the shared two-contact file. The tests check the rendered sections, an unknown dn, calling and
 * mailing through the menu and its dialog, and a contact with no menu items. The dn is a data
 * row's index as text, here "0" for Bruno and "1" for Anna.
 */
package ch.brx.ldifviewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityShowContactTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityShowContact show(String dn) throws IOException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityShowContact.class);
        intent.putExtra(FragmentShowContact.EXTRA_FILE, ActivityContactListTest.write(tmp, ActivityContactListTest.CSV).getPath());
        intent.putExtra(FragmentShowContact.EXTRA_TEMPLATE, ActivityContactList.TEMPLATE);
        intent.putExtra(FragmentShowContact.EXTRA_SCHEMA, ContactsReader.NameSchema.USE_NAME_FIRST_LAST);
        intent.putExtra(FragmentShowContact.EXTRA_DN, dn);
        // setup runs the whole start-up, so the fragment has built its sections before the test
        // reads them.
        return Robolectric.buildActivity(ActivityShowContact.class, intent).setup().get();
    }

    private static Menu menu(ActivityShowContact activity) {
        Menu menu = new RoboMenu(activity);
        // Going through the panel menu lets the fragment add its Call and Send e-mail items as it
        // would on a device.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Chooses the menu item with that title, then the dialog's item at that index. */
    private static Intent choose(ActivityShowContact activity, String title, int index) {
        Menu menu = menu(activity);
        for (int ix = 0; ix < menu.size(); ix++) {
            MenuItem item = menu.getItem(ix);
            if (item.getTitle().toString().equals(title)) {
                // Selecting the item makes the fragment show its chooser dialog, which the next
                // line fetches as the latest dialog.
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        // Clicking a dialog row starts the dial or mail intent, which is returned here without
        // running it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheRenderedSectionsOfTheEntry() throws IOException {
        // Sections appear in template order, and the Phone section labels each number with its
        // column.
        assertEquals("Name\nAnna Zeller\n(Anni)\nPhone\nWork: +41 44 123 45 67\nMobile: 079 123 45 67\n"
                + "E-mail\nanna@example.org\nAddress\nBern\n", StartApp.contact(show("1")));
    }

    @Test
    public void unknownDnShowsNoSectionsAndStaysOpen() throws IOException {
        // No row has index 7, so getEntry finds nothing.
        ActivityShowContact activity = show("7");
        assertEquals("", StartApp.contact(activity));
        assertFalse(activity.isFinishing());
        // With no parser the fragment adds neither item.
        assertEquals(0, menu(activity).size());
    }

    @Test
    public void callAndMailGoThroughTheMenuAndTheDialog() throws IOException {
        ActivityShowContact activity = show("1");
        // Dialog row 1 is the second phone, the mobile, and its bare value follows tel:.
        Intent dial = choose(activity, "Call", 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:079 123 45 67", dial.getDataString());
        assertEquals("Mobile: 079 123 45 67",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());

        // Anna has one mail address, so row 0 is the only choice.
        Intent mail = choose(activity, "Send e-mail", 0);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:anna@example.org", mail.getDataString());
    }

    @Test
    public void contactWithoutNumbersHasNoCallItem() throws IOException {
        Menu menu = menu(show("0"));
        assertEquals(0, menu.size());
        // Menu.FIRST is the fragment's call item id, so this confirms that call in particular is
        // absent.
        assertNull(menu.findItem(Menu.FIRST));
    }
}

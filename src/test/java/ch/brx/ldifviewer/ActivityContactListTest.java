/*
 * Drives ActivityContactList under Robolectric with a two-contact comma-separated file written to
 * a temporary folder. The tests check the sorted starting rows, search filtering, reloading after
 * a name-schema choice, opening a contact by tap, and a missing file. Loading and filtering run
 * off the main thread, so each check waits through StartApp.waitForRows for the rows to differ
 * from what they were before.
 */
package ch.brx.ldifviewer;

import android.view.MenuItem;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivityContactListTest {
    /**
     * Bruno comes before Anna in the file, yet the expected rows list Anna first, so the check
     * also covers sorting; Anna's row carries a nickname, a mail, a work and a mobile number, and
     * Bruno's only a display name, city and organization.
     */
    static final String CSV = "First Name,Last Name,Display Name,Nickname,Primary Email,Secondary Email,"
            + "Work Phone,Home Phone,Mobile Number,Home Address,Home City,Home ZipCode,Organization,"
            + "Birth Year,Birth Month,Birth Day,Notes\n"
            + "Bruno,Meier,Bruno M.,,,,,,,,Basel,,ACME,,,,\n"
            + "Anna,Zeller,,Anni,anna@example.org,,+41 44 123 45 67,,079 123 45 67,,Bern,,,,,,\n";
    /**
     * Rows in first-last form as "name | info"; the info shows the mobile number without spaces.
     */
    private static final String ROWS = "Anna Zeller | Anni Bern 0791234567 anna@example.org\nBruno Meier | ACME Basel\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Also used by the other test classes to write their files as UTF-8.
     */
    static File write(TemporaryFolder tmp, String csv) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), csv.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private ActivityContactList open() throws Exception {
        ActivityContactList activity = StartApp.open(write(tmp, CSV));
        // Waits for the rows to differ from an empty list, i.e. until the load has finished.
        assertEquals(ROWS, StartApp.waitForRows(activity, ""));
        return activity;
    }

    @Test
    public void listsTheRowsInOrderWithTheirInfo() throws Exception {
        open();
    }

    @Test
    public void searchKeepsRowsWithAWordThatStartsWithTheText() throws Exception {
        ActivityContactList activity = open();
        EditText search = (EditText) activity.findViewById(R.id.search);
        // "acm" matches the word ACME in Bruno's row regardless of case; each later wait passes
        // the rows shown before so it stops once the filter result changes.
        search.setText("acm");
        assertEquals("Bruno Meier | ACME Basel\n", StartApp.waitForRows(activity, ROWS));
        search.setText("zel");
        assertEquals("Anna Zeller | Anni Bern 0791234567 anna@example.org\n",
                StartApp.waitForRows(activity, "Bruno Meier | ACME Basel\n"));
        // Empty search text brings back every row.
        search.setText("");
        assertEquals(ROWS, StartApp.waitForRows(activity, "Anna Zeller | Anni Bern 0791234567 anna@example.org\n"));
    }

    @Test
    public void choosingANameSchemaReloadsTheList() throws Exception {
        ActivityContactList activity = open();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Index 1 is the second schema, last-first, so the names below turn around.
        MenuItem item = menu.getItem(1);
        assertEquals("Last First", item.getTitle().toString());
        activity.onOptionsItemSelected(item);
        assertEquals("Meier Bruno | ACME Basel\nZeller Anna | Anni Bern 0791234567 anna@example.org\n",
                StartApp.waitForRows(activity, ROWS));
    }

    @Test
    public void tapOpensTheContact() throws Exception {
        // After sorting, row 1 is Bruno; his contact has no phone or mail, so only the Name and
        // Address sections appear.
        String contact = StartApp.contact(StartApp.tap(open(), 1));
        assertEquals("Name\nBruno M.\nBruno Meier\nACME\nAddress\nBasel\n", contact);
    }

    @Test
    public void missingFileGivesAnEmptyListAndStaysOpen() throws Exception {
        ActivityContactList activity = StartApp.open(new File(tmp.getRoot(), "none.csv"));
        // Fetched by the id that ActivityContactList uses, and loaded directly so the result can
        // be checked without waiting.
        ContactLoader loader = (ContactLoader) activity.getSupportLoaderManager().<java.util.List<ContactsReader.ContactListEntry>>getLoader(0);
        assertTrue(loader.loadInBackground().isEmpty());
        assertEquals("", StartApp.rows(activity));
        // A missing file leaves the list empty and the activity open rather than finishing it.
        assertFalse(activity.isFinishing());
    }
}

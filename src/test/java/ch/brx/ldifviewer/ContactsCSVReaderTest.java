/*
 * Tests ContactsCSVReader through the factory on files written to a temporary folder: a semicolon
 * file with a byte order mark and its sort order in each name schema, repeated columns in
 * getEntry, an empty file or empty first header cell, and a template without name fields. rows
 * prints each entry as name|info|dn, one a line.
 */
package ch.brx.ldifviewer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ContactsCSVReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each reader starts with the first-last schema and the given template.
     */
    private ContactsReader reader(String csv, String template) throws IOException {
        File file = ActivityContactListTest.write(tmp, csv);
        return ContactsReader.getNewContactsReader(file.getPath(), ContactsReader.NameSchema.USE_NAME_FIRST_LAST,
                new TemplateReader(RuntimeEnvironment.getApplication(), template));
    }

    private static String rows(ContactsReader reader) throws IOException {
        StringBuilder rows = new StringBuilder();
        for (ContactsReader.ContactListEntry e : reader.getList()) {
            rows.append(e.name).append('|').append(e.info).append('|').append(e.dn).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void semicolonFileWithBomGivesSortedNamesInEachSchema() throws IOException {
        // Starts with a byte order mark and separates by semicolons; the data rows get dn 0 to 4
        // in file order.
        ContactsReader reader = reader("\uFEFFFirst Name;Last Name;Display Name;Home City;Mobile Number\n"
                + "Anna;Zeller;Anni Z;Zeller Bern Bern;079 123 45 67\n"
                + "Bruno;;;;\n"
                + ";Meier;Dr M;;\n"
                + ";Ruf;;;\n"
                + "carl;;;;\n", ActivityContactList.TEMPLATE);

        // Sorting ignores case, so "carl" falls between Bruno and Dr M, while each dn stays its
        // row's index in the file.
        assertEquals("Anna Zeller| Bern 0791234567|0\nBruno||1\ncarl||4\nDr M||2\nRuf||3\n", rows(reader));
        reader.setNameSchema(ContactsReader.NameSchema.USE_NAME_LAST_FIRST);
        // Only Anna's row has both names, so only it changes and moves to the end.
        assertEquals("Bruno||1\ncarl||4\nDr M||2\nRuf||3\nZeller Anna| Bern 0791234567|0\n", rows(reader));
        reader.setNameSchema(ContactsReader.NameSchema.USE_NAME_CALL);
        // The call schema names Anna's row by its display name, and her last name then shows in
        // the info.
        assertEquals("Anni Z| Zeller Bern 0791234567|0\nBruno||1\ncarl||4\nDr M||2\nRuf||3\n", rows(reader));
    }

    @Test
    public void entryCollectsRepeatedColumnsAndUnknownDnGivesNull() throws IOException {
        // Primary Email appears twice in the header, so both of Zoe's values are gathered under
        // one key.
        ContactsReader reader = reader("First Name,Primary Email,Primary Email\nZoe,z@x.org,y@x.org\nAl,,\n",
                ActivityContactList.TEMPLATE);

        Map<String, List<String>> zoe = reader.getEntry("0");
        // Values keep the order of their columns.
        assertEquals(Arrays.asList("z@x.org", "y@x.org"), zoe.get("Primary Email"));
        assertEquals(Arrays.asList("Zoe"), zoe.get("First Name"));
        // Al's empty cells leave no keys in his entry.
        assertEquals("{First Name=[Al]}", reader.getEntry("1").toString());
        // Index 2 is past the last data row, so the result is null instead of an exception.
        assertNull(reader.getEntry("2"));
    }

    @Test
    public void emptyFileOrEmptyFirstHeaderCellIsRead() throws IOException {
        // An empty file gives an empty list without an exception.
        assertEquals("", rows(reader("", ActivityContactList.TEMPLATE)));
        // The first column has no name, and Zoe is still found by the second.
        assertEquals("Zoe||0\n", rows(reader(",First Name\nx,Zoe\n", ActivityContactList.TEMPLATE)));
    }

    @Test
    public void unreadableTemplateGivesNoListAndAnEmptyLoad() throws IOException {
        // A template that can't be read names no name fields, so getList throws.
        ContactsReader reader = reader("First Name\nZoe\n", "missing.properties");
        try {
            reader.getList();
            fail("a template without name fields reads no list");
        } catch (IOException expected) {
        }

        ContactLoader loader = new ContactLoader(RuntimeEnvironment.getApplication());
        loader.setFile(tmp.getRoot() + "/none.csv", ContactsReader.NameSchema.USE_NAME_FIRST_LAST,
                ActivityContactList.TEMPLATE);
        // The loader turns a missing file into an empty list instead of passing on the error.
        assertTrue(loader.loadInBackground().isEmpty());
    }
}

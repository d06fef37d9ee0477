/*
 * Renders hand-built entries through the shipped template and checks the section text, phone
 * formatting, the phone and mail lists the contact menu uses, and the address section with its
 * birthday line when parts are missing. Entries are built as the column-to-values maps that
 * getEntry returns.
 */
package ch.brx.ldifviewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Renders entries through the shipped template; its section 1 holds the phones, 2 the mails, 3 the address. */
@RunWith(RobolectricTestRunner.class)
public class TemplateParserTest {

    /** Pairs of column and value; a column given twice gets both values. */
    private static TemplateParser parser(String... columnsAndValues) {
        Map<String, List<String>> entry = new HashMap<String, List<String>>();
        for (int ix = 0; ix < columnsAndValues.length; ix += 2) {
            // A column seen for the first time gets a new list; later pairs with that column add
            // to it.
            if (!entry.containsKey(columnsAndValues[ix])) {
                entry.put(columnsAndValues[ix], new ArrayList<String>());
            }
            entry.get(columnsAndValues[ix]).add(columnsAndValues[ix + 1]);
        }
        return new TemplateParser(RuntimeEnvironment.getApplication(),
                new TemplateReader(RuntimeEnvironment.getApplication(), ActivityContactList.TEMPLATE), entry);
    }

    private static String items(List<TemplateParser.DisplayItem> items) {
        StringBuilder text = new StringBuilder();
        for (TemplateParser.DisplayItem item : items) {
            text.append(item.display).append('=').append(item.value).append(';');
        }
        return text.toString();
    }

    @Test
    public void phonesAreFormattedAndGatheredWithMails() {
        TemplateParser parser = parser("Work Phone", "0800123456", "Home Phone", "0041441234567",
                "Mobile Number", "12345", "Mobile Number", "079 123 45 67",
                "Primary Email", "z@x.org", "Primary Email", "y@x.org");

        // Numbers get spaces inserted, e.g. "0800123456" becomes "0800 123 456", and both mobile
        // values appear, each on its own line with the label.
        assertEquals("Work: 0800 123 456\nHome: 0041 44 123 45 67\nMobile: 12345\nMobile: 079 123 45 67",
                parser.getField(1));
        assertEquals("z@x.org\ny@x.org", parser.getField(2));
        // Each phone item shows the labelled line but holds only the formatted number as its
        // value, which is what the dial intent uses.
        assertEquals("Work: 0800 123 456=0800 123 456;Home: 0041 44 123 45 67=0041 44 123 45 67;"
                + "Mobile: 12345=12345;Mobile: 079 123 45 67=079 123 45 67;", items(parser.getPhoneList()));
        assertEquals("z@x.org=z@x.org;y@x.org=y@x.org;", items(parser.getMailList()));
        // No header 5 in this template, so FragmentShowContact's section loop ends by then.
        assertEquals(null, parser.getHeader(5));
    }

    @Test
    public void addressLeavesEmptyLinesOutAndBuildsTheBirthday() {
        // Zip goes before the city, a blank line separates the birthday, and with day, month and
        // year the date reads month/day/two-digit year.
        assertEquals("Main St 1\n3000 Bern\n\nBorn: 4/3/80", parser("Home Address", "Main St 1",
                "Home City", "Bern", "Home ZipCode", "3000",
                "Birth Day", "3", "Birth Month", "4", "Birth Year", "1980").getField(3));
        // A month given as a word gives the form "3. April" when there is no year.
        assertEquals("Bern\n\nBorn: 3. April", parser("Home City", "Bern",
                "Birth Day", "3", "Birth Month", "April").getField(3));
        assertEquals("\nBorn: 12..4.1980", parser("Birth Day", "12.", "Birth Month", "4", "Birth Year", "1980")
                .getField(3));
        // Without a day the birthday shows month/year, and with only a year just the year.
        assertEquals("\nBorn: 4/1980", parser("Birth Month", "4", "Birth Year", "1980").getField(3));
        assertEquals("\nBorn: 1980", parser("Birth Year", "1980").getField(3));
        // Day and month without a year give no birthday line at all.
        assertEquals("Bern", parser("Home City", "Bern", "Birth Day", "3", "Birth Month", "4").getField(3));
        // A year of "0.0" leaves the whole section empty.
        assertEquals("", parser("Birth Year", "0.0").getField(3));
    }
}

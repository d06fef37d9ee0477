/*
 * Reads a delimited contacts file whose first row names the columns. Each later row becomes either
 * an entry in a sorted list, keyed by its row number, or, for one requested row number, a map from
 * column name to values. The first line's bytes decide the delimiter, then opencsv parses the file
 * in the template's character set. The list and the single entry are cached in fields, so getList
 * and getEntry reuse them until setNameSchema or a different row key clears them. cancel clears a
 * volatile flag that the row loop checks between rows.
 */
package ch.brx.ldifviewer;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsCSVReader extends ContactsReader {

    String filename;
    NameSchema schema;
    TemplateReader template;
    /**
     * Set true when a pass starts and false by cancel, possibly from another thread; the row loop
     * stops once it is false.
     */
    volatile boolean load;
    /**
     * Null until getList first loads and null again after unload, which makes the next getList
     * scan the file again.
     */
    ArrayList<ContactListEntry> list = null;
    /**
     * Values of the row whose number is dn, or null until a scan has found that row.
     */
    HashMap<String, List<String>> dnEntry;
    String dn;

    public ContactsCSVReader(String filename, NameSchema schema, TemplateReader template) {
        super();
        System.out.println("New ContactsCSVReader: " + toString());
        this.filename = filename;
        this.schema = schema;
        this.template = template;
    }


    @Override
    public void setNameSchema(NameSchema schema) {
        // change name schema for next load
        unload();
        // Drops the cached list and entry so the next getList rebuilds every name with this
        // schema.
        this.schema = schema;
    }

    @Override
    ArrayList<ContactListEntry> getList() throws IOException {
        // The list is created before load because load clears and fills this field; after a
        // cancelled pass it stays non-null with the rows read so far, and later calls return it
        // without reading again.
        if (list == null) {
            list = new ArrayList<ContactListEntry>();
            load(true, false);
        }
        return list;
    }

    @Override
    Map<String, List<String>> getEntry(String dn) throws IOException {
        // The row key is the row's index as a decimal string, so "0" is the first row after the
        // header; switching keys drops the cached map.
        if (!dn.equals(this.dn)) {
            // new dn
            this.dn = dn;
            dnEntry = null;
        }

        if (dnEntry == null) {
            // Scans only for this row; if no row has that number, dnEntry stays null, is returned,
            // and the next call scans again.
            load(false, true);
        }

        return dnEntry;
    }

    @Override
    void cancel() {
        load = false;
    }

    private void unload() {
        list = null;
        dnEntry = null;
        dn = null;
    }


    /**
     * A true loadList takes the list branch for every row, so with both flags set the entry map is
     * not built; getList passes (true, false) and getEntry (false, true).
     */
    private void load(boolean loadList, boolean loadEntry) throws IOException {
        int comaCnt = 0;
        int semicolonCnt = 0;
        int tabCnt = 0;

        if (loadList) {
            list.clear();
        }
        // Re-arms the cancel flag for this pass.
        load = true;

        TemplateReader.TemplateNameFields flds = template.getNameFields();

        if (flds == null) {
            throw new IOException("Template does not contain field names.");
        }

        List<String> searchfields = template.getSearchFields();

        FileInputStream f = null;
        CSVReader csvreader = null;
        try {

            // check delimiter of file
            // take first line and check for , ; and tab
            f = new FileInputStream(filename);
            int b;
            // Counts only up to the first CR or LF, so the header row alone decides the delimiter.
            while ((b = f.read()) >= 0) {
                if (b == ',') {
                    comaCnt++;
                } else if (b == ';') {
                    semicolonCnt++;
                } else if (b == '\t') {
                    tabCnt++;
                } else if (b == '\n' || b == '\r') {
                    break;
                }
            }
            f.close();


            char sep;
            // Comma wins only with a strict majority; otherwise semicolon beats tab. E.g. header
            // "a;b,c" gives comma 1, semicolon 1, tab 0, so ';'; a header with none of the three
            // falls through to tab.
            if (comaCnt > semicolonCnt && comaCnt > tabCnt) {
                sep = ',';
            } else if (semicolonCnt > tabCnt) {
                sep = ';';
            } else {
                sep = '\t';
            }

            csvreader = new CSVReader(new InputStreamReader(new FileInputStream(filename), template.getCharacterSet()), sep);
            String[] headerLine = csvreader.readNext();

            // remove bom
            if (headerLine != null && headerLine[0].length() > 0 && headerLine[0].charAt(0) > 127) {
                for (int ix = 0; ix < headerLine[0].length(); ix++) {
                    if (headerLine[0].charAt(ix) <= 127) {
                        headerLine[0] = headerLine[0].substring(ix);
                        break;
                    }
                }
            }

            HashMap<String, String> entry = new HashMap<String, String>();
            int recordIx = 0;
            String[] nextLine;

            // recordIx counts data rows from 0 and is the key stored in each list entry and
            // compared in getEntry; a cancel is seen only after the next row has been read.
            while ((nextLine = csvreader.readNext()) != null && load == true) {
                if (loadList) {
                    entry.clear();
                    // nextLine[] is an array of values from the line

                    // copy non empty columns to entry
                    for (int ix = 0; ix < nextLine.length && ix < headerLine.length; ix++) {
                        // Empty cells are left out, so entry.get returns null for blank and for
                        // missing columns alike; cells past the shorter of header and row are
                        // ignored, and a repeated header name keeps its last cell.
                        if (nextLine[ix].length() > 0) {
                            entry.put(headerLine[ix], nextLine[ix]);
                        }
                    }
                    // record in entry

                    String name = null;
                    // Default name: call name, else "first last", else whichever single part
                    // exists, else an empty string.
                    if (entry.get(flds.callName) != null) {
                        name = entry.get(flds.callName);
                    } else if (entry.get(flds.firstName) != null && entry.get(flds.lastName) != null) {
                        name = entry.get(flds.firstName) + " " + entry.get(flds.lastName);
                    } else if (entry.get(flds.lastName) != null) {
                        name = entry.get(flds.lastName);
                    } else if (entry.get(flds.firstName) != null) {
                        name = entry.get(flds.firstName);
                    }
                    if (name == null) {
                        name = "";
                    }

                    // The schema overrides the default only when the fields it needs are present.
                    // E.g. first Anna, last Muster, call name Ann: the default is "Ann",
                    // USE_NAME_FIRST_LAST gives "Anna Muster", USE_NAME_LAST_FIRST gives "Muster
                    // Anna". Any other schema keeps the default.
                    switch (schema) {
                        case USE_NAME_FIRST_LAST:
                            if (entry.get(flds.firstName) != null && entry.get(flds.lastName) != null) {
                                name = entry.get(flds.firstName) + " " + entry.get(flds.lastName);
                            }
                            break;
                        case USE_NAME_LAST_FIRST:
                            if (entry.get(flds.firstName) != null && entry.get(flds.lastName) != null) {
                                name = entry.get(flds.lastName) + " " + entry.get(flds.firstName);
                            }
                            break;
                        case USE_NAME_CALL:
                            if (entry.get(flds.callName) != null) {
                                name = entry.get(flds.callName);
                            }
                            break;
                    }


                    // Search text for the row, e.g. a value "044 123 45" adds " 04412345".
                    StringBuilder info = new StringBuilder(64);
                    // add search fields to string
                    for (String sfield : searchfields) {
                        String val = entry.get(sfield);
                        if (val != null) {
                            // if it does not contain letters, we assume it is
                            // a number an cut out any whitespace
                            boolean isNumber = true;
                            for (int cix = 0; cix < val.length(); cix++) {
                                if (Character.isLetter(val.charAt(cix)) == true) {
                                    isNumber = false;
                                    break;
                                }
                            }
                            if (isNumber) {
                                info.append(" ");
                                info.append(val.replace(" ", ""));
                            } else {
                                String[] words = val.split(" ");

                                for (String w : words) {
                                    // Both checks are substring matches, so the word "Ann" is
                                    // skipped when the name is "Anna".
                                    if (name.indexOf(w) < 0 && info.indexOf(w) < 0) {
                                        info.append(" ");
                                        info.append(w);
                                    }
                                }
                            }
                        }
                    }

                    // Every row gets an entry, even one whose name is empty.
                    list.add(new ContactListEntry(Integer.toString(recordIx), name, info.toString()));
                } else { // if loadList
                    if (loadEntry) {
                        // On the matching row, cells sharing a column name collect into one list
                        // in column order, and the scan stops.
                        if (dn.equals(Integer.toString(recordIx))) {
                            dnEntry = new HashMap<String, List<String>>();

                            for (int ix = 0; ix < nextLine.length && ix < headerLine.length; ix++) {
                                if (nextLine[ix].length() > 0) {
                                    List<String> values = dnEntry.get(headerLine[ix]);
                                    if (values == null) {
                                        values = new ArrayList<String>();
                                    }
                                    values.add(nextLine[ix]);
                                    dnEntry.put(headerLine[ix], values);
                                }
                            }
                            break;
                        }
                    }
                }
                recordIx++;
            }
        } catch (IOException ioe) {
            System.err.println("An I/O error occurred while attempting to read from the LDIF file:  " + ioe.getMessage());
            System.err.println("LDIF processing will be aborted.");
            // Rethrown after logging so the caller sees the failure; a list being built keeps the
            // rows added so far and is left unsorted.
            throw ioe;
        } finally {
            if (f != null) f.close();
            if (csvreader != null) csvreader.close();
        }
        // Runs after a full or cancelled pass and orders entries by ContactListEntry's natural
        // ordering.
        if (loadList) Collections.sort(list);
    }

}

package ch.brx.ldifviewer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Reads the contacts of one file: the sorted list of names and, by dn, a single entry.
 */
public abstract class ContactsReader {

    enum NameSchema {USE_NAME_FIRST_LAST, USE_NAME_LAST_FIRST, USE_NAME_CALL}

    static ContactsReader getNewContactsReader(String file, NameSchema schema, TemplateReader template) {
        return new ContactsCSVReader(file, schema, template);
    }

    public abstract void setNameSchema(NameSchema schema);

    abstract List<ContactListEntry> getList() throws IOException;

    abstract Map<String, List<String>> getEntry(String dn) throws IOException;

    abstract void cancel();

    /**
     * One row of the list. toString() holds the name and the info, so a list filter finds both.
     */
    static class ContactListEntry implements Comparable<ContactListEntry> {
        String dn;
        String name;
        String info;

        ContactListEntry(String dn, String name, String info) {
            this.dn = dn;
            this.name = name;
            this.info = info;
        }

        @Override
        public int compareTo(ContactListEntry other) {
            return name.compareToIgnoreCase(other.name);
        }

        @Override
        public String toString() {
            return name + info;
        }
    }
}

/*
 * Shows the contacts of the file named by the viewing intent's data as a two-line list that the
 * search field filters, loaded by loader 0. onCreate wires the adapter, row taps and the search
 * field, then starts the loader. onCreateLoader gives the loader the file, the current name schema
 * and the template, and onLoadFinished refills the adapter and applies the search text again. A
 * name schema chosen in the menu is stored and passed to the existing loader's setFile. A tapped
 * row opens ActivityShowContact with the file, template, schema and that row's dn.
 */
package ch.brx.ldifviewer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the contacts of the CSV file that the intent's data names, filtered by the search field.
 */
public class ActivityContactList extends FragmentActivity
        implements LoaderManager.LoaderCallbacks<List<ContactsReader.ContactListEntry>> {
    static final String TEMPLATE = "thunderbird.properties";
    /**
     * Indexed by NameSchema ordinal, so its order must follow the enum (first-last, last-first,
     * call); the menu ids and the range check in onOptionsItemSelected depend on that.
     */
    private static final int[] SCHEMA_TITLES = {R.string.name_first_last, R.string.name_last_first, R.string.name_call};

    /**
     * Stays null when the intent carries no data, and is then passed on as null to the loader and
     * the contact screen.
     */
    private String file;
    /**
     * Starts as first-last and is kept across menu choices, so each tap sends the contact screen
     * the schema the list currently uses.
     */
    private ContactsReader.NameSchema schema = ContactsReader.NameSchema.USE_NAME_FIRST_LAST;
    private ArrayAdapter<ContactsReader.ContactListEntry> adapter;
    private EditText search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        if (getIntent().getData() != null) {
            file = getIntent().getData().getPath();
        }

        // ArrayAdapter's filter matches text against each item's toString, which is name plus
        // info, so a search finds words in either line.
        adapter = new ArrayAdapter<ContactsReader.ContactListEntry>(this,
                android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ContactsReader.ContactListEntry entry = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(entry.name);
                ((TextView) view.findViewById(android.R.id.text2)).setText(entry.info.trim());
                return view;
            }
        };
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ActivityContactList.this, ActivityShowContact.class);
                intent.putExtra(FragmentShowContact.EXTRA_FILE, file);
                intent.putExtra(FragmentShowContact.EXTRA_TEMPLATE, TEMPLATE);
                intent.putExtra(FragmentShowContact.EXTRA_SCHEMA, schema);
                // position counts rows of the filtered list, which is what getItem indexes, so the
                // dn belongs to the row that was tapped.
                intent.putExtra(FragmentShowContact.EXTRA_DN, adapter.getItem(position).dn);
                startActivity(intent);
            }
        });

        search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter runs off the main thread and updates the list when it is done, not at
                // once.
                adapter.getFilter().filter(s);
            }
        });

        // Id 0 is the id that onOptionsItemSelected and the tests use to fetch this loader.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (ContactsReader.NameSchema s : ContactsReader.NameSchema.values()) {
            // Item ids are Menu.FIRST plus the ordinal, e.g. USE_NAME_CALL (ordinal 2) gets
            // Menu.FIRST + 2, so subtracting Menu.FIRST gives the index back.
            menu.add(Menu.NONE, Menu.FIRST + s.ordinal(), Menu.NONE, SCHEMA_TITLES[s.ordinal()]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int ix = item.getItemId() - Menu.FIRST;
        // Ids that are not schema items are handed to the default handling.
        if (ix < 0 || ix >= SCHEMA_TITLES.length) {
            return super.onOptionsItemSelected(item);
        }
        schema = ContactsReader.NameSchema.values()[ix];
        // The cast relies on loader 0 being the ContactLoader that onCreateLoader returns.
        Loader<List<ContactsReader.ContactListEntry>> loader = getSupportLoaderManager().getLoader(0);
        ((ContactLoader) loader).setFile(file, schema, TEMPLATE);
        return true;
    }

    @Override
    public Loader<List<ContactsReader.ContactListEntry>> onCreateLoader(int id, Bundle args) {
        ContactLoader loader = new ContactLoader(this);
        loader.setFile(file, schema, TEMPLATE);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<ContactsReader.ContactListEntry>> loader,
                               List<ContactsReader.ContactListEntry> data) {
        adapter.clear();
        // If a filter is active, new items are added to the unfiltered data and the shown rows
        // would stay stale.
        adapter.addAll(data);
        // Running the current search text again makes the new rows match a query typed before they
        // arrived.
        adapter.getFilter().filter(search.getText());
    }

    @Override
    public void onLoaderReset(Loader<List<ContactsReader.ContactListEntry>> loader) {
        // Drops the rows of data the loader no longer holds.
        adapter.clear();
    }
}

/*
 * Builds a read-only contact screen from the intent extras of its activity. It reads the entry
 * with the given dn from the file, renders it through TemplateParser, and adds a bold header and a
 * text view for each section whose field is not empty. The parser is kept so the options menu can
 * offer calling or mailing only when the entry has phones or mails. A chosen item opens a dialog
 * that lists them, and picking one starts a dial or mail intent for that value. When the entry
 * can't be read or the dn isn't found, parser stays null and the screen shows no sections and no
 * menu items.
 */
package ch.brx.ldifviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Shows the contact that the activity's intent names, rendered once through its template.
 */
public class FragmentShowContact extends Fragment {
    /**
     * These keys are shared with ActivityContactList and the tests, which put the extras under the
     * same names.
     */
    static final String EXTRA_FILE = "file";
    static final String EXTRA_TEMPLATE = "template";
    static final String EXTRA_SCHEMA = "schema";
    static final String EXTRA_DN = "dn";
    private static final int MENU_CALL = Menu.FIRST;
    private static final int MENU_MAIL = Menu.FIRST + 1;

    /**
     * Null when the entry couldn't be read; every use below checks it or is reached only through a
     * menu item that exists when it is set.
     */
    private TemplateParser parser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_show_contact, container, false);
        LinearLayout sections = (LinearLayout) view.findViewById(R.id.sections);
        Intent intent = getActivity().getIntent();
        TemplateReader tmpl = new TemplateReader(getActivity(), intent.getStringExtra(EXTRA_TEMPLATE));
        ContactsReader reader = ContactsReader.getNewContactsReader(intent.getStringExtra(EXTRA_FILE),
                (ContactsReader.NameSchema) intent.getSerializableExtra(EXTRA_SCHEMA), tmpl);

        try {
            // getEntry returns null for a dn that names no row, so parser is not built.
            Map<String, List<String>> entry = reader.getEntry(intent.getStringExtra(EXTRA_DN));
            if (entry != null) {
                parser = new TemplateParser(getActivity(), tmpl, entry);
            }
        } catch (IOException ioe) {
            // The screen stays open and shows no sections.
        }

        // Sections are numbered from 0, and the first id with no header ends the loop; the parser
        // check comes first so a missing entry adds nothing.
        for (int id = 0; parser != null && parser.getHeader(id) != null; id++) {
            String field = parser.getField(id);
            // Sections that render empty are left out with their header, e.g. no Phone section for
            // a contact without numbers.
            if (field.length() > 0) {
                TextView header = new TextView(getActivity());
                header.setText(parser.getHeader(id));
                header.setTypeface(Typeface.DEFAULT_BOLD);
                sections.addView(header);
                TextView text = new TextView(getActivity());
                text.setText(field);
                sections.addView(text);
            }
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (parser != null && !parser.getPhoneList().isEmpty()) {
            menu.add(Menu.NONE, MENU_CALL, Menu.NONE, R.string.call);
        }
        if (parser != null && !parser.getMailList().isEmpty()) {
            menu.add(Menu.NONE, MENU_MAIL, Menu.NONE, R.string.send_mail);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Final so the dialog's click listener can use them after this method returns.
        final List<TemplateParser.DisplayItem> items;
        final String action;
        final String scheme;
        if (item.getItemId() == MENU_CALL) {
            items = parser.getPhoneList();
            action = Intent.ACTION_DIAL;
            scheme = "tel:";
        } else if (item.getItemId() == MENU_MAIL) {
            items = parser.getMailList();
            action = Intent.ACTION_SENDTO;
            scheme = "mailto:";
        } else {
            return super.onOptionsItemSelected(item);
        }

        String[] displays = new String[items.size()];
        for (int ix = 0; ix < displays.length; ix++) {
            // The dialog shows each item's display text, e.g. "Mobile: 079 123 45 67", while the
            // intent below uses its bare value.
            displays[ix] = items.get(ix).display;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(item.getTitle())
                .setItems(displays, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the clicked dialog row, which matches the index in
                        // items; e.g. "tel:" plus "079 123 45 67" dials that number.
                        startActivity(new Intent(action, Uri.parse(scheme + items.get(which).value)));
                    }
                })
                .show();
        return true;
    }
}

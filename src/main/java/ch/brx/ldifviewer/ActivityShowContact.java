/*
 * Screen that shows one contact: it inflates the activity_show_contact layout and reports an
 * options menu without adding items.
 */
package ch.brx.ldifviewer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

public class ActivityShowContact extends FragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_contact);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}

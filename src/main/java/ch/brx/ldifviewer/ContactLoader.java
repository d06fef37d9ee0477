package ch.brx.ldifviewer;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Result is never null. A missing file or template, or a read error, gives an empty list.
 */
public class ContactLoader extends AsyncTaskLoader<List<ContactsReader.ContactListEntry>> {
    private List<ContactsReader.ContactListEntry> mData;
    private Object mLock = new Object();
    private String mFile = null;
    private String mTemplate = null;
    private ContactsReader.NameSchema mSchema;
    volatile ContactsReader reader = null;


    public ContactLoader(Context ctx) {
        super(ctx);
    }

    @Override
    public List<ContactsReader.ContactListEntry> loadInBackground() {
        List<ContactsReader.ContactListEntry> list = null;
        String file;
        ContactsReader.NameSchema schema;
        String template;


        // Copies the parameters under the lock, so a setFile call from another thread cannot mix
        // old and new values within one load.
        synchronized (mLock) {
            file = mFile;
            schema = mSchema;
            template = mTemplate;
        }

        if (file != null && template != null) {

            TemplateReader tmplReader = new TemplateReader(getContext(), template);

            // Kept in a field so that onCanceled can stop this reader's record loop.
            reader = ContactsReader.getNewContactsReader(file, schema, tmplReader);

            try {
                list = reader.getList();
            } catch (IOException ioe) {
                // Read errors are swallowed here, so the caller only ever sees an empty list.
                list = null;
            }
        }

        if (list == null) {
            list = new ArrayList<ContactsReader.ContactListEntry>();
        }

        return list;
    }

    @Override
    public void deliverResult(List<ContactsReader.ContactListEntry> data) {
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            releaseResources(data);
        } else {
            List<ContactsReader.ContactListEntry> oldData = mData;
            mData = data;


            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(data);
            }

            // At this point we can release the resources associated with
            // 'oldData' if needed; now that the new result is delivered we
            // know that it is no longer in use.
            if (oldData != null && oldData != data) {
                releaseResources(oldData);
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mData);
        }

        if (takeContentChanged() || mData == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mData'
        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }
    }

    @Override
    public void onCanceled(List<ContactsReader.ContactListEntry> data) {
        // Attempt to cancel the current asynchronous load.
        if (reader != null) reader.cancel();
        super.onCanceled(data);

        // The load has been canceled, so we can clean up.
        releaseResources(data);
    }

    private void releaseResources(List<ContactsReader.ContactListEntry> data) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    /**
     * Updates all three values together under the lock, then flags a content change. A started
     * loader reloads at once, and a stopped one reloads on its next start.
     */
    void setFile(String file, ContactsReader.NameSchema schema, String template) {
        synchronized (mLock) {
            mFile = file;
            mSchema = schema;
            mTemplate = template;
        }
        onContentChanged();
    }
}

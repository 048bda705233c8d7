/* Stand-in for NoNonsense-FilePicker (com.nononsenseapps:filepicker): the served 4.2.1 is built on
 * the old support library, whose Fragment an androidx activity cannot host. The picker fragment's
 * type and its listener, as the app's picker activity uses them. */
package com.nononsenseapps.filepicker;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.List;

public abstract class AbstractFilePickerFragment<T> extends Fragment {

    public interface OnFilePickedListener {
        void onFilePicked(Uri file);

        void onFilesPicked(List<Uri> files);

        void onCancelled();
    }

    protected OnFilePickedListener listener() {
        return (OnFilePickedListener) requireActivity();
    }
}

/* Stand-in for NoNonsense-FilePicker's Utils (see AbstractFilePickerFragment): reading a picker
 * result. */
package com.nononsenseapps.filepicker;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    /** The picked Uris: the clip data when several were allowed, else the result's data. */
    public static List<Uri> getSelectedFilesFromResult(Intent data) {
        List<Uri> result = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (data.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", false) && clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) result.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            result.add(data.getData());
        }
        return result;
    }

    public static File getFileForUri(Uri uri) {
        return new File(uri.getPath());
    }
}

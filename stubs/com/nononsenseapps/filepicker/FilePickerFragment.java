/* Stand-in for NoNonsense-FilePicker's FilePickerFragment (see AbstractFilePickerFragment): a
 * plain folder browser. It shows the current folder and its subfolders (tap one to enter it, ".."
 * to go up); "Choose" returns the current folder, "Cancel" nothing. */
package com.nononsenseapps.filepicker;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

public class FilePickerFragment extends AbstractFilePickerFragment<File> {

    private File current;
    private LinearLayout list;

    public void setArgs(String startPath, int mode, boolean allowMultiple, boolean allowDirCreate,
                        boolean allowExistingFile, boolean singleClick) {
        // This stub keeps only the start path and ignores the mode and the multiple-selection,
        // folder-creation, existing-file and single-click flags, which the library's picker obeys,
        // so here only a folder can be chosen.
        current = new File(startPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout buttons = new LinearLayout(requireContext());
        Button cancel = new Button(requireContext());
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> listener().onCancelled());
        Button choose = new Button(requireContext());
        choose.setText("Choose");
        choose.setOnClickListener(v -> listener().onFilePicked(Uri.fromFile(current)));
        buttons.addView(cancel);
        buttons.addView(choose);
        root.addView(buttons);
        show();
        return root;
    }

    private void show() {
        list.removeAllViews();
        addRow(current.getAbsolutePath(), null);
        if (current.getParentFile() != null) addRow("..", current.getParentFile());
        File[] dirs = current.listFiles(File::isDirectory);
        if (dirs == null) return;
        Arrays.sort(dirs);
        for (File dir : dirs) addRow(dir.getName(), dir);
    }

    private void addRow(String text, File target) {
        TextView row = new TextView(requireContext());
        row.setText(text);
        row.setPadding(32, 24, 32, 24);
        if (target != null) row.setOnClickListener(v -> {
            current = target;
            show();
        });
        list.addView(row);
    }
}

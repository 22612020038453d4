/*
 * Stand-in for StorageChooser (not served): a dialog that browses the device storage from a given path
 * and hands the chosen folder ("dir") or file ("file") to its listener.
 */
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageChooser {
    public static final String DIRECTORY_CHOOSER = "dir";
    public static final String FILE_PICKER = "file";

    public interface OnSelectListener {
        void onSelect(String path);
    }

    private final Builder config;
    private OnSelectListener listener;

    StorageChooser(Builder config) {
        this.config = config;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        String start = config.predefinedPath != null ? config.predefinedPath : "/";
        File dir = new File(start);
        showFolder(dir.isDirectory() ? dir : new File("/"));
    }

    private void showFolder(final File folder) {
        final List<File> entries = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory() || FILE_PICKER.equals(config.type)) entries.add(f);
            }
        }
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) names[i] = entries.get(i).getName() + (entries.get(i).isDirectory() ? "/" : "");
        AlertDialog.Builder dialog = new AlertDialog.Builder(config.activity)
                .setTitle(folder.getAbsolutePath())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        File chosen = entries.get(which);
                        if (chosen.isDirectory()) showFolder(chosen);
                        else if (listener != null) listener.onSelect(chosen.getAbsolutePath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (DIRECTORY_CHOOSER.equals(config.type)) {
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (listener != null) listener.onSelect(folder.getAbsolutePath());
                }
            });
        }
        if (folder.getParentFile() != null && config.allowCustomPath) {
            dialog.setNeutralButton("..", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    showFolder(folder.getParentFile());
                }
            });
        }
        dialog.show();
    }

    public static class Builder {
        Activity activity;
        String type = DIRECTORY_CHOOSER;
        String predefinedPath;
        boolean allowCustomPath;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /**
         * Ignored in this stub, which shows a plain AlertDialog from the activity; the library
         * shows its chooser as a dialog fragment through this manager.
         */
        public Builder withFragmentManager(FragmentManager fragmentManager) {
            return this;
        }

        /**
         * Ignored here; the library shows a bar of used and free space for each storage.
         */
        public Builder withMemoryBar(boolean memoryBar) {
            return this;
        }

        public Builder allowCustomPath(boolean allow) {
            allowCustomPath = allow;
            return this;
        }

        /**
         * Ignored here; the library adds a control for creating a new folder.
         */
        public Builder allowAddFolder(boolean allow) {
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder withPredefinedPath(String path) {
            predefinedPath = path;
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser(this);
        }
    }
}

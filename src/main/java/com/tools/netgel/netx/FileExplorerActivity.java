package com.tools.netgel.netx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileExplorerActivity extends BaseFragmentActivity {

    private TextView pathView;
    private File currentDir;
    private FileAdapter adapter;
    private ListView listView;

    private enum EntryType {Up, Directory, File}

    private class FileEntry implements Comparable<FileEntry> {
        private String name, detail, path;
        private EntryType type;
        private int iconRes;

        FileEntry(String name, String detail, String path, int resId, EntryType entryType) {
            this.name = name;
            this.detail = detail;
            this.path = path;
            this.iconRes = resId;
            this.type = entryType;
        }

        @Override
        public int compareTo(FileEntry other) {
            // Ordering ignores case; a null name on this side throws instead of sorting.
            if (this.name == null)
                throw new IllegalArgumentException();
            return this.name.toLowerCase().compareTo(other.getName().toLowerCase());
        }

        public String getDetail() {
            return detail;
        }

        EntryType getType() {
            return type;
        }

        int getIconRes() {
            return iconRes;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }
    }

    private class FileAdapter extends BaseAdapter {

        private Context context;
        private int layoutRes;
        private List<FileEntry> items;

        FileAdapter(Context c, int layout, List<FileEntry> fileEntries) {
            context = c;
            layoutRes = layout;
            items = fileEntries;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public FileEntry getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, so they change whenever the list is rebuilt.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {

            View v;
            ViewHolder holder;

            if(convertView == null) {
                // The cast requires the adapter to be built with an Activity as context.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                v = inflater.inflate(layoutRes, parent, false);
                holder = new ViewHolder();
                holder.container = v.findViewById(R.id.linearLayout);
                holder.icon = v.findViewById(R.id.fileImageView);
                holder.nameView = v.findViewById(R.id.fileTextView);
                holder.detailView = v.findViewById(R.id.itemTextView);
                holder.divider = v.findViewById(R.id.view);
                v.setTag(holder);
            }
            else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            FileEntry entry = getItem(i);
            // The divider is hidden on the first row only, so no line appears above the list.
            holder.divider.setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
            // Colours are reapplied on every bind because recycled rows keep whatever was set
            // before.
            holder.divider.setBackgroundColor(themeResources.dividerColor);
            holder.container.setBackgroundResource(themeResources.clickBackground);
            holder.icon.setColorFilter(themeResources.iconColor);
            holder.icon.setImageResource(entry.getIconRes());
            holder.nameView.setText(entry.getName());
            holder.nameView.setTextColor(themeResources.darkAccentColor);
            holder.detailView.setText(entry.getDetail());
            holder.detailView.setTextColor(themeResources.secondaryTextColor);
            return v;
        }

        class ViewHolder {
            LinearLayout container;
            ImageView icon;
            TextView nameView;
            TextView detailView;
            View divider;
        }
    }

    private void populateList(File directory) {

        File[] files = directory.listFiles();
        setTitle("Current Dir: " + directory.getName());
        List<FileEntry> dirs = new ArrayList<>();
        List<FileEntry> csvFiles = new ArrayList<>();

        try {

            // listFiles() returns null for an unreadable directory; the list is then empty apart
            // from any up entry.
            if (files != null) {

                for (File file : files) {

                    // Directory
                    if (file.isDirectory()) {

                        File[] subDirFiles = file.listFiles();
                        String detail;

                        // An unreadable or empty subdirectory shows "0" with the plural string;
                        // otherwise the child count, e.g. "1" with the singular, "12" with the plural.
                        if (subDirFiles != null && subDirFiles.length > 0) {
                            detail = getResources().getString(subDirFiles.length == 1 ? R.string.item : R.string.items);
                            detail = "" + subDirFiles.length + " " + detail;
                        } else {
                            detail = getResources().getString(R.string.items);
                            detail = "" + 0 + " " + detail;
                        }

                        dirs.add(new FileEntry(file.getName(), detail, file.getAbsolutePath(),  R.drawable.folder, EntryType.Directory));
                    }

                    // File: We display only csv files.
                    else {

                        // Only the exact suffixes ".csv" and ".CSV" match; mixed case such as
                        // ".Csv" is not listed.
                        if (file.getName().endsWith(".csv") || file.getName().endsWith(".CSV")) {
                            // Raw byte count from File.length(), followed by the size string.
                            String detail = "" + file.length();
                            detail = detail + " " + getResources().getString(R.string.size);
                            csvFiles.add(new FileEntry(file.getName(), detail, file.getAbsolutePath(), R.drawable.csv, EntryType.File));
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Exceptions are only logged; entries gathered before the failure are still shown.
            AppLogger.writeLog("FileChooser.fillFileChooser", e.getMessage());
        }

        // Directories and files are sorted separately and then joined, so all folders come before
        // all CSV files, each group by case-insensitive name.
        Collections.sort(dirs);
        Collections.sort(csvFiles);
        dirs.addAll(csvFiles);

        // No "up" entry at the external storage root
        if (!directory.getPath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath()))
            dirs.add(0, new FileEntry("..", "" , directory.getParent(), R.drawable.empty, EntryType.Up));

        adapter = new FileAdapter(this, R.layout.file, dirs);
        listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_explorer);

        this.networkScanner = NetworkScanner.getInstance(this);
        // The theme must be loaded before applyTheme and before any row is bound, since getView
        // reads it.
        this.themeResources = networkScanner.getThemeResources();
        String language = networkScanner.getLanguageTag();
        applyTheme(themeResources, language);
       ((LinearLayout) findViewById(R.id.linearLayoutMain)).setBackgroundColor(themeResources.backgroundColor);
        ((LinearLayout) findViewById(R.id.linearLayout)).setBackgroundColor(themeResources.darkAccentColor);
        ((ImageView) findViewById(R.id.imageViewBack)).setOnClickListener(v -> finish());
        pathView = findViewById(R.id.textViewPath);

        listView = findViewById(R.id.listView);
        // Dividers come from each row's own view, so the ListView's built-in divider is removed.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(themeResources.backgroundColor);
        listView.setOnItemClickListener((parent, v, position, id) -> {

            FileEntry entry = adapter.getItem(position);

            if (entry != null) {

                if (entry.getType() == EntryType.Directory || entry.getType() == EntryType.Up) {
                    // An entry with no path (".." where the parent is null) skips navigation and
                    // falls through to finish(), closing the explorer without a result.
                    if (entry.getPath() != null) {
                        currentDir = new File(entry.getPath());
                        pathView.setText(entry.getPath());
                        populateList(currentDir);
                        return;
                    }
                }

                else {
                    // Picking a file returns the directory and the bare name as separate extras,
                    // "path" and "fileName", with RESULT_OK; any other exit leaves the result
                    // unset.
                    Intent intent = new Intent();
                    intent.putExtra("path", currentDir.toString());
                    intent.putExtra("fileName", entry.getName());
                    setResult(Activity.RESULT_OK, intent);
                }

                finish();
            }
        });

        // Browsing starts at the external storage root, which is also the point where no up entry
        // is offered.
        currentDir = new File(Environment.getExternalStorageDirectory().getPath());
        pathView.setText(Environment.getExternalStorageDirectory().getPath());
        populateList(currentDir);
    }
}

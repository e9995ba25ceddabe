/*
 * Lists path strings as rows that show only the last path segment, and lets the user pick one of
 * them as the current path. getView binds each row and attaches a PathClickListener to its
 * background button. A click either refuses a path that FileSelectListener reports as a closed
 * folder, or moves the visible check icon to that row and reports the path. currentPath,
 * selectedButton and selectedIcon are shared by getView and the listeners so the check follows the
 * chosen path as rows are recycled.
 */
package com.velritia.collage.ui.main.filescan;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<String> {

    /**
     * Backing list for getCount and getItem; these overrides, not ArrayAdapter's own list, decide
     * the row count and contents.
     */
    private List<String> items = new ArrayList<>();
    private String currentPath;
    /**
     * Views of the row last shown as selected; a later click hides selectedIcon before showing its
     * own icon.
     */
    private View selectedButton;
    private View selectedIcon;
    private Context context;
    class ViewHolder {
        TextView titleText;
        ImageView logoView;
        ImageView selectIcon;
        ImageView backgroundButton;
    }

    FileSelectListener selectCallback;
    private HashMap<String, Boolean> checkedMap = new HashMap<String, Boolean>();

    SharedPreferences prefs;

    public FileListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    @Override
    public int getCount() {

        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    private void onDataChanged(){
    }

    /**
     * objects must really be an ArrayList, because the cast below throws ClassCastException for
     * any other List type.
     */
    public FileListAdapter(Context context, int textViewResourceId,
                             List<String> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = (ArrayList<String>) objects;
        this.onDataChanged();
    }

    @Override
    public String getItem(int position) {

        if (items == null) {
            return null;
        }
        return items.get(position);
    }

    /**
     * Takes the text after the last slash, so "/sdcard/DCIM/Camera" gives "Camera"; a string
     * without a slash comes back whole, since lastIndexOf returns -1 and the substring starts at
     * 0.
     */
    public String getFileName(String absolutePathString) {
        int length = absolutePathString.length();

        String tag = absolutePathString.substring(
                absolutePathString.lastIndexOf("/") + 1, length);
        return tag;
    }

    private class PathClickListener implements View.OnClickListener {
        private String fileName;
        private ImageView image;

        public PathClickListener(String fname, ImageView checkIconImage) {
            fileName = fname;
            image = checkIconImage;
        }

        @Override
        public void onClick(View v) {
            // A repeat click on the row that already holds the current path returns early, so the
            // callback is not fired twice for the same choice.
            if (selectedButton == v) {
                if (fileName.equals(currentPath)) {
                    return;
                }
            }

            if (selectCallback != null && selectCallback.isFolderClosed(fileName)) {
                Toast.makeText(context,
                        R.string.current_folder_not_open,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Both branches end with only the clicked row's icon made visible and its button
            // remembered; the first also hides the previous icon.
            if (selectedButton != null) {
                selectedIcon.setVisibility(View.INVISIBLE);
                image.setVisibility(View.VISIBLE);
                selectedIcon = image;
                selectedButton = v;
            } else {
                selectedIcon = image;
                selectedIcon.setVisibility(View.VISIBLE);
                selectedButton = v;
            }
            currentPath = fileName;

            if (selectCallback != null) {
                selectCallback.onPathSelected(currentPath);
            }
        }
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        String imagePath = getItem(pos);
        String fileName = getFileName(imagePath);

        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(
                    R.layout.file_scanned_item, parent, false);
            holder.titleText = view
                    .findViewById(R.id.txt_filepath);
            holder.logoView = view.findViewById(R.id.iv_logo);
            holder.selectIcon = view
                    .findViewById(R.id.select_picture);
            holder.backgroundButton = view
                    .findViewById(R.id.btn_bg_picture);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // set the click listener
        PathClickListener plistener = new PathClickListener(imagePath,
                holder.selectIcon);
        // A new listener on each bind ties the button to this row's present path and icon, because
        // recycled rows show other items.
        holder.backgroundButton.setOnClickListener(plistener);
        view.setTag(holder);

        // set the selected image
        if (currentPath != null && currentPath.equals(imagePath)) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            selectedButton = holder.backgroundButton;
            selectedIcon = holder.selectIcon;
        } else {

            holder.selectIcon.setVisibility(View.INVISIBLE);
        }

        holder.titleText.setText(fileName);
        return view;
    }

    public void setCurrentPath(String currentPathName) {
        currentPath = currentPathName;
    }

    public void setSelectCallback(FileSelectListener onSelectedBtnItemCall) {
        selectCallback = onSelectedBtnItemCall;
    }

    public interface FileSelectListener {
        void onPathSelected(String path);

        boolean isFolderClosed(String path);
    }

    /**
     * currentPath is kept across the swap, so a row with the same path shows as checked again
     * after the redraw.
     */
    public void setItems(ArrayList<String> items) {
        this.items = items;
        onDataChanged();
        this.notifyDataSetChanged();
    }
}

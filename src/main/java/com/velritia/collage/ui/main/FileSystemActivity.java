package com.velritia.collage.ui.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.main.filescan.FileListAdapter;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collagemaker.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The folder browser that SavePathActivity opens for the save path: it lists the folders beside
 * the current storage folder in a FileListAdapter, with the storage folder checked. A folder that
 * cannot be written to counts as closed and cannot be picked. A picked folder becomes the save path
 * (PhotoFileUtils.saveStorePath), which PhotoFileUtils.getStorageDir() returns from then on.
 */
public class FileSystemActivity extends BaseActivity implements FileListAdapter.FileSelectListener {
    private TextView currentPathView;
    private FileListAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_system);
        currentPathView = findViewById(R.id.tv_current_path);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String storageDir = PhotoFileUtils.getStorageDir();
        File current = storageDir == null ? null : new File(storageDir);
        adapter = new FileListAdapter(this, R.layout.file_scanned_item, listFolders(current == null ? null : current.getParentFile()));
        adapter.setSelectCallback(this);
        if (current != null) {
            adapter.setCurrentPath(current.getAbsolutePath());
            currentPathView.setText(current.getAbsolutePath());
        }
        ListView listView = findViewById(R.id.folder_list_view);
        listView.setAdapter(adapter);
    }

    private static ArrayList<String> listFolders(File parent) {
        ArrayList<String> folders = new ArrayList<>();
        File[] children = parent == null ? null : parent.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) {
                    folders.add(child.getAbsolutePath());
                }
            }
        }
        return folders;
    }

    @Override
    public void onPathSelected(String path) {
        currentPathView.setText(path);
        PhotoFileUtils.saveStorePath(path);
    }

    @Override
    public boolean isFolderClosed(String path) {
        return !new File(path).canWrite();
    }
}

/*
 * Applies the labels chosen in a labels dialog to a batch of files once the dialog reports a
 * change. For each file it loads the file's current labels, passes that set through
 * labelsHost.fillCheckedLabels, and writes the resulting set into the file's properties. After all
 * files are saved, the list page is refreshed once.
 */
package ru.mivevan.notepad;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeSet;

import util.FileUtils;
import storage.FileEntry;

public final class ApplyLabelsTask implements LabelsDialog.LabelsChangedListener
{
    public final ListFragment fragment;
    public final LabelsDialog labelsHost;
    public final ArrayList<FileEntry> files;

    public ApplyLabelsTask(ListFragment fragment_, LabelsDialog labelsHost_, ArrayList<FileEntry> files_)
    {
        fragment = fragment_;
        labelsHost = labelsHost_;
        files = files_;
    }

    @Override
    public void onLabelsChanged()
    {
        for (FileEntry file : files)
        {
            TreeSet<String> labels = new TreeSet<>();
            LabelsFragment.loadLabelsFor(labelsHost.activity, file, labels);
            labelsHost.fillCheckedLabels(labels);
            Activity activity = labelsHost.activity;
            Properties properties = FileUtils.loadProperties(activity, file);
            // A file with no stored properties still gets its labels, saved into a fresh empty
            // set.
            if (properties == null)
            {
                properties = new Properties();
            }
            LabelsFragment.saveLabels(properties, labels);
            FileUtils.saveProperties(activity, file, properties);
        }
        fragment.refreshCurrentPage();
    }
}

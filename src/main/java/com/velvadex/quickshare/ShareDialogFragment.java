/*
 * Collects the paths to share, writes them to a randomly named list file in the app cache, and
 * shows a dialog with the URL that serves that list. writeListAndShow has to run before the dialog
 * is built, because onCreateDialog reads the file name it sets. The path set, file name and close
 * flag are saved and restored across recreation. Dismissing the dialog while the fragment is
 * resumed can also finish the hosting activity.
 */
package com.velvadex.quickshare;

import android.app.Dialog;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.velvadex.HotspotUtils;
import com.velvadex.NdefPushCallback;
import com.velvadex.R;
import com.velvadex.UrlShareDialog;
import com.velvadex.settings.ServerSettings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

public class ShareDialogFragment extends DialogFragment {

    /**
     * A set, so adding a path twice keeps one entry; its iteration order, and so the list file's
     * line order, need not match insertion order.
     */
    private HashSet<String> sharedPaths = new HashSet<>();
    private String fileName;
    private boolean closeOnDismiss = false;
    private boolean paused = false;

    public ShareDialogFragment() {

    }

    public static ShareDialogFragment newInstance() {
        return new ShareDialogFragment();
    }

    private File createRandomFile(File parent) {

        // The file name is part of the share URL, so it must not be predictable

        Random r = new SecureRandom();
        // Draws 16 characters from a 36-symbol alphabet with SecureRandom, giving 36^16 possible
        // names, and draws again if a file with that name already exists.
        File path; do {
            String filename = "";
            for (int i = 0; i < 16; i++) {
                filename += "abcdefghijklmnopqrstuvwxyz0123456789".charAt(r.nextInt("abcdefghijklmnopqrstuvwxyz0123456789".length()));
            }
            path = new File(parent, filename);
        } while (path.exists());

        return path;
    }

    public void writeListAndShow(AppCompatActivity activity) {

        // Dump shared paths to a file in the cache

        File cacheDir = new File(activity.getCacheDir(), "");
        cacheDir.mkdirs();

        File listFile = createRandomFile(cacheDir);

        // Writes one path per line, each ending in a newline.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(listFile))) {
            for (String path : sharedPaths) {
                writer.write(path + "\n");
            }
        } catch (IOException e) {
            // The partial file is removed and the dialog is not shown, leaving fileName unchanged.
            listFile.delete();
            Toast.makeText(activity, R.string.share_list_failed, Toast.LENGTH_LONG).show();
            return;
        }

        // Set the filename and show

        fileName = listFile.getName();
        // fileName is set before show, so onCreateDialog formats the URL with this file's name.
        show(activity.getSupportFragmentManager(), "");
    }

    public void addSharedPath(String path) {
        sharedPaths.add(path);
    }

    public void setCloseOnDismiss(boolean close) {
        closeOnDismiss = close;
    }

    public int getSharedCount() {
        return sharedPaths.size();
    }

    public void removeSharedPath(String path) {
        sharedPaths.remove(path);
    }

    public boolean containsSharedPath(String path) {
        return sharedPaths.contains(path);
    }

    //
    // Support fragment methods
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore instance state

        if (savedInstanceState != null) {
            String[] instanceSharedPaths = savedInstanceState.getStringArray("sharedPaths");
            if (instanceSharedPaths != null) {
                // These keys match the ones written in onSaveInstanceState.
                sharedPaths = new HashSet<>(Arrays.asList(instanceSharedPaths));
            }
            fileName = savedInstanceState.getString("filename");
            closeOnDismiss = savedInstanceState.getBoolean("closeActivityOnDismiss");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get dialog strings

        String dialogTitle = getContext().getString(R.string.shared_files);
        String dialogContent = getContext().getString(R.string.shared_files_body);

        // Format the URL

        String shareUrl = String.format(Locale.US,
                "http://%s:%d/q/%s",
                HotspotUtils.getIpAddress(getContext()),
                new ServerSettings(getContext()).getHttpPort(),
                fileName);


        // Push the URL over NFC on supported devices

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
        // The adapter is null on devices without NFC; the URL is then only shown in the dialog.
        if (nfcAdapter != null) {
            nfcAdapter.setNdefPushMessageCallback(new NdefPushCallback(shareUrl),
                    getActivity());
        }

        return new UrlShareDialog(getContext(), dialogTitle, dialogContent, shareUrl);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The activity is finished only when closeOnDismiss is set and the dismissal arrives while
        // the fragment is resumed; one arriving while paused, as when the dialog is torn down
        // along with the fragment, leaves it open.
        if (!paused && closeOnDismiss) {
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read by onDismiss to tell a user dismissal from a teardown.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the shared paths
        String[] sharedPathsArray = new String[sharedPaths.size()];
        // Bundles store String arrays rather than sets, so the set is copied into an array of its
        // exact size.
        sharedPaths.toArray(sharedPathsArray);
        outState.putStringArray("sharedPaths", sharedPathsArray);

        // Save the filename and close on dismiss flag
        outState.putString("filename", fileName);
        outState.putBoolean("closeActivityOnDismiss", closeOnDismiss);
    }
}

/*
 * Shows a dialog grid of downloadable builds for a separate media player app, then downloads,
 * unpacks and records the build the user picks. Opening the dialog starts background tasks. They
 * fetch text lists of locations, titles, sizes and version numbers, one line per build, and
 * compare the versions with a local copy to mark builds that changed. A tap runs CheckVersion
 * against the stored ID and Version preferences. After the disclaimer, the chain runs
 * DownloadUpdate, DeleteOldfiles, update(), ExtractFiles, then DeleteCachedFiles and
 * PrepareSplash. The steps share the progress dialog pg, the list fields and the static 1-based
 * mSelectedBuildId.
 */
package com.cyvelin.max.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;

import com.cyvelin.max.DashboardActivity;
import com.cyvelin.max.R;
import com.cyvelin.max.utils.Constant;
import com.cyvelin.max.utils.Log;
import com.cyvelin.max.utils.Util;
import com.cyvelin.max.utils.WaitDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class BuildsFragment extends DialogFragment {

    /**
     * Local copy of the remote version list, one line per build. CheckAllBuilds reads it and
     * generateLocalUpdate rewrites it, so the new-build badge shows only for versions that rose
     * since the last check.
     */
    public static File localUpdateFilePath = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/update.txt");
    DashboardActivity mActivity;
    @Bind(R.id.gridView) GridView mGridView;
    /**
     * 1-based index of the highlighted build: grid position 0 is build 1, and 0 means nothing is
     * selected. List lookups subtract one, e.g. build 3 reads mLocationList.get(2). Because it is
     * static, it survives a new fragment instance.
     */
    private static int mSelectedBuildId = 0;
    public static String buildPref = "BuildPref";
    private SharedPreferences pre;
    /**
     * Static so the tasks and dialog listeners can refresh it. Several tasks replace it with a new
     * instance, and the highlight and badges are redrawn only through notifyDataSetChanged on
     * whichever instance is current.
     */
    private static BuildListAdapter adapter;
    @Bind(R.id.container_linearlayout) LinearLayout mLayoutContainer;
    public ProgressDialog pg;
    private File XBMCPath;

    /**
     * Lists filled by GetLocation, GetTitle and GetFileSize, one entry per line of the matching
     * remote file, so index i in each describes the same build. The grid's item count comes from
     * mLocationList alone.
     */
    private ArrayList<String> mLocationList = new ArrayList<>();
    private ArrayList<String> mTitleList = new ArrayList<>();
    private ArrayList<String> mDescriptionList = new ArrayList<>();
    private ArrayList<String> mSizeList = new ArrayList<>();

    /**
     * Remote version numbers as strings, with blank lines stored as "0". The next list holds the
     * matching local numbers read from localUpdateFilePath, and the last holds, per build, whether
     * the remote number is higher. All three share the build index.
     */
    private List<String> mListUpdateInfo = new ArrayList<>();
    private List<String> mListLocalUpdateInfo = new ArrayList<>();
    private List<Boolean> mListUpdateStatus = new ArrayList<>();

    public WaitDialog spinner;

    /**
     * Grid images are cached in memory only, and onCreateDialog clears that cache, so each new
     * dialog loads its images again.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(false)
            .cacheInMemory(true)
            .build();
    ImageLoader imageLoader = ImageLoader.getInstance();

    private File DownloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private String UpdateFileName = "update.zip";
    /**
     * Where DownloadUpdate saves the build archive and ExtractFiles reads it. deleteUpdate removes
     * it after a successful extraction.
     */
    private File updateFile = new File(DownloadFolder, UpdateFileName);

    private String localID = "";
    private String localVersion = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Created before any task starts, because the spinner is shown right away and the
        // download, delete and extract tasks all reuse pg.
        pg = new ProgressDialog(getActivity());
        spinner = new WaitDialog(getActivity());

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.fragment_builds);
        // Sizes the dialog to the Constant screen size minus a tenth on each axis, e.g. 1920 by
        // 1080 gives 1728 by 972.
        dialog.getWindow().setLayout(Constant.mWidth - Constant.mWidth / 10, Constant.mHeight - Constant.mHeight / 10);

        // Holds "ID" and "Version" of the last installed build. initUI and CheckVersion read them,
        // and ExtractFiles writes them.
        pre = getActivity().getSharedPreferences(buildPref, Context.MODE_PRIVATE);

        mLayoutContainer = (LinearLayout) dialog.findViewById(R.id.container_linearlayout);
        mGridView = (GridView) dialog.findViewById(R.id.gridView);

        // The loader is initialised with the default configuration here, before getView first asks
        // it to display a tile image.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        imageLoader.clearMemoryCache();

        mActivity = (DashboardActivity) getActivity();

        // Each fetch starts only while its list is still empty. The tasks run in the background,
        // so their results arrive after initUI has already run below.
        if(mTitleList.size() == 0)
            new GetTitle().execute();
        if(mListUpdateInfo.size() == 0)
            new GetUpdateInfo().execute();
        if(mSizeList.size() == 0)
            new GetFileSize().execute();
        // Only the location fetch shows the spinner, because the grid's adapter is attached once
        // mLocationList is known.
        if(mLocationList.size() == 0){
            spinner.show();
            new GetLocation().execute();
        }

        initUI();

        // Both branches return false, so every key, Back included, keeps the dialog's default
        // handling.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Prepares the player data folder path and the grid. It restores the highlighted build from
     * the "ID" preference, so the installed build starts highlighted, and wires the tap handler
     * that starts the install flow.
     */
    public void initUI(){

        XBMCPath = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE);
        adapter = new BuildListAdapter(getActivity(), mLocationList);
        // On first open mLocationList is still empty here, so GetLocation attaches the adapter
        // later instead.
        if(mLocationList.size() > 0)
            mGridView.setAdapter(adapter);
        localVersion = pre.getString("Version", "0");
        localID = pre.getString("ID", "0");
        // The default "0" from preferences means no build is highlighted.
        mSelectedBuildId = Integer.parseInt(localID);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Converts the 0-based grid position to the 1-based build id used everywhere else.
                // It is set before the checks so the tapped tile is highlighted.
                mSelectedBuildId = position + 1;
                if(isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE)) {
                    // A blank location line means there is nothing to download, so the tap stops
                    // here without a version check or a redraw.
                    if(mLocationList.get(position).isEmpty())
                        return;
                    new CheckVersion().execute();

                } else {
                    // Without the player installed, the selection is reset to 0 whether the prompt
                    // closes by OK or by cancel, which removes the highlight.
                    new AlertDialog.Builder(getActivity())
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mSelectedBuildId = 0;
                                    adapter.notifyDataSetChanged();

                                }
                            })
                            .setMessage("Please download and install our Media Player first.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mSelectedBuildId = 0;
                                    adapter.notifyDataSetChanged();
                                }
                            })
                            .show();

                }

                // Redraws the grid so the highlight follows mSelectedBuildId. CheckVersion and the
                // prompt may change it again later.
                adapter.notifyDataSetChanged();

            }
        });

    }

    /**
     * Asks PackageManager for the package's info. Only NameNotFoundException marks it as absent;
     * any other successful lookup counts as installed.
     */
    private boolean isPackageInstalled(String packagename) {
        boolean found = true;
        try {
            getActivity().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }


    /**
     * Writes the current remote version list to localUpdateFilePath. It creates the folder first
     * and deletes any old file, so nothing of the previous content remains. CheckAllBuilds calls
     * it after computing badges, so the next comparison runs against these values. IO failures are
     * only printed.
     */
    public void generateLocalUpdate() {
        try {
            File updateFolder = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/");
            if(!updateFolder.exists())
                updateFolder.mkdirs();

            if(localUpdateFilePath.exists())
                localUpdateFilePath.delete();

            FileWriter writer = new FileWriter(localUpdateFilePath);

            // One value and a newline per build, e.g. remote versions "3" and "0" give the body
            // "3\n0\n", which CheckAllBuilds later reads back line by line.
            String sBody = "";
            for(int i =0; i < mListUpdateInfo.size(); i++){
                sBody += mListUpdateInfo.get(i) + "\n";
            }

            writer.append(sBody);

            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after DeleteOldfiles. It proceeds only when the downloaded archive exists, creating the
     * player folder that ExtractFiles unpacks into, and does nothing otherwise.
     */
    private void update() {

        if(updateFile.exists()){
            if(!XBMCPath.exists())
                XBMCPath.mkdir();
            Util.exitMediaPlayer(getActivity());
            new ExtractFiles().execute();
        }
    }

    private void deleteUpdate(){

        updateFile.delete();
    }

    /**
     * Final install step: fetches a splash image, stores it in the player's media folder, then
     * offers to launch the player.
     */
    private class PrepareSplash extends AsyncTask<String, String, String> {


        /**
         * The download is decoded as a bitmap before anything on disk changes. Only after a
         * successful decode is the old Splash.png deleted and the new one written as PNG. IO
         * errors are printed and the task still returns "ok".
         */
        public void downloadSplashFromUrl() {
            try {
                URL url = new URL("http://builds.example/builds/splash.png");

                File mediaFolder = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/media/");
                // Util.checkOSVersion() returning 2 selects the second folder tree here and in
                // ExtractFiles. The delete tasks instead pick the second tree for any value other
                // than 1.
                if(Util.checkOSVersion() == 2)
                    mediaFolder = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.mygica/media/");
                URLConnection conn = url.openConnection();
                InputStream splashStream = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(splashStream);
                splashStream.close();
                // not an image: the player keeps its splash
                if(bitmap == null)
                    return;

                if(!mediaFolder.exists())
                    mediaFolder.mkdir();
                File splash = new File(mediaFolder, "Splash.png");
                if(splash.exists())
                    splash.delete();
                FileOutputStream out = new FileOutputStream(splash);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected String doInBackground(String... params) {

            downloadSplashFromUrl();

            return "ok";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg.setMessage("Preparing...");
            pg.show();

        }


        @Override
        protected void onPostExecute(String result) {
            pg.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // mSelectedBuildId still names the build just extracted, so subtracting one gives its
            // title index, e.g. build 2 shows mTitleList.get(1).
            builder.setMessage(mTitleList.get(mSelectedBuildId - 1) + " Build successfully installed. Would you like to launch it now?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Started for a result with request code 1 through the activity. The Launch
                    // buttons in CheckVersion use this fragment with code 0.
                    getActivity().startActivityForResult(getActivity().getPackageManager().getLaunchIntentForPackage(Constant.MEDIA_PLAYER_PACKAGE), 1);
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                }
            }).show();

        }
    }


    /**
     * Removes the player's addon package and thumbnail folders. It runs after an install and
     * behind every Launch button in CheckVersion.
     */
    private class DeleteCachedFiles extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Depth first: children are removed before their folder, since File.delete removes only
         * empty folders. A missing path is not a directory, so only the final delete runs and
         * returns false.
         */
        void DeleteRecursive(File fileOrDirectory) {

            if (fileOrDirectory.isDirectory())

                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);

            fileOrDirectory.delete();
        }

        /**
         * The two folders are in separate try blocks, so an exception in the first does not skip
         * the second. Exceptions are dropped without logging.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Util.checkOSVersion() returning 1 selects the first folder tree; any other value
                // selects the second.
                if(Util.checkOSVersion() == 1)
                    DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/addons/packages"));
                else
                    DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.mygica/addons/packages"));

            } catch (Exception e) {
            }
            try {

                if(Util.checkOSVersion() == 1)
                    DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/userdata/thumbnails"));
                else
                    DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.mygica/userdata/thumbnails"));

            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (pg != null) {
                if (pg.isShowing()) {
                }
            }
        }
    }

    // Extracting the downloaded build in background thread
    private class ExtractFiles extends AsyncTask<String, String, String> {

        /**
         * Set only after every entry was read and both zip handles were closed. onPostExecute
         * branches on it, since doInBackground returns "ok" either way.
         */
        protected boolean success = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg.setMessage("Extracting...0%");
            pg.setCancelable(false);
            pg.show();

        }

        @Override
        protected String doInBackground(String... arg) {

            try {

                // The archive is opened twice. The stream yields the entries and their bytes,
                // while the ZipFile is used only for its entry count in the progress percentage.
                ZipInputStream zin = new ZipInputStream(new FileInputStream(updateFile));
                String workingDir =  XBMCPath.getAbsolutePath() +  "/files/.kodi/";
                if(Util.checkOSVersion() == 2)
                    workingDir =  XBMCPath.getAbsolutePath() +  "/files/.mygica/";

                ZipFile zip = new ZipFile(updateFile);

                byte[] dat = new byte[4096];

                ZipEntry ze = null;

                int ctr = 0;

                // Canonical form with a trailing separator, so the containment test below rejects
                // a sibling folder whose name merely starts with the same text.
                String workingDirPath = new File(workingDir).getCanonicalPath() + File.separator;

                while ((ze = zin.getNextEntry()) != null) {
                    File f = new File(workingDir, ze.getName());

                    // skip entries that would land outside the working directory
                    if (!f.getCanonicalPath().startsWith(workingDirPath)) {
                        continue;
                    }

                    File dir = null;

                    if (ze.isDirectory()) {
                        dir = f;
                    } else {
                        dir = f.getParentFile();
                    }

                    // Creates the entry's folder, or a file's parent, on demand, since entries may
                    // arrive before or without their folders. A failed mkdirs throws into the
                    // catch, leaving success false so the failure prompt appears.
                    if (dir.isDirectory() == false) {
                        if (dir.mkdirs() == false) {
                            throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                        }
                    }

                    // Folder entries count toward progress but publish nothing and have no bytes
                    // to copy.
                    if (ze.isDirectory()) {
                        ctr++;
                        continue;
                    }

                    FileOutputStream fos = new FileOutputStream(workingDir + ze.getName());

                    int n;
                    // Copies in 4096-byte chunks until read returns -1, which ends the current
                    // entry rather than the whole archive. An existing file is overwritten.
                    while (true) {
                        n = zin.read(dat);
                        if (n == -1)
                            break;
                        fos.write(dat, 0, n);
                    }

                    fos.close();
                    ctr++;
                    // Percent of all entries, folders included, in integer math: after 50 of 200
                    // entries, 50 * 100 / 200 = 25.
                    onProgressUpdate((int) ((ctr) * 100 / zip.size()));
                }
                zin.close();
                zip.close();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // dismiss the dialog after updating process

            pg.dismiss();
            // After a successful extraction the archive is removed and the preferences record the
            // build id and its remote version, which CheckVersion and initUI read later.
            if(success){
                deleteUpdate();
                pre.edit().putString("ID",String.valueOf(mSelectedBuildId)).apply();

                // With no version line for this build, Version is stored as "0", e.g. build 5 when
                // mListUpdateInfo holds only 4 lines.
                if(mListUpdateInfo.size() < mSelectedBuildId)
                    pre.edit().putString("Version",String.valueOf(0)).apply();
                else
                    pre.edit().putString("Version",String.valueOf(mListUpdateInfo.get(mSelectedBuildId - 1))).apply();

                new DeleteCachedFiles().execute();
                new PrepareSplash().execute();
            }
            else{
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Failed to extract");
                builder.setMessage("Please ensure Media Player is closed down and not running in the background before trying again. \nIf the problem persists restart your device and try again.");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }

        /**
         * An overload, not the AsyncTask callback. doInBackground calls it directly on the worker
         * thread, so it posts the message change to the UI thread itself.
         */
        protected void onProgressUpdate(final int i) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    pg.setMessage("Extracting... " + i + "%");
                }
            });
        }
    }

    /**
     * Clears the player's addons and userdata folders so the new build is unpacked onto empty
     * folders, then continues through update(). pg stays showing and non-cancelable between
     * download and extraction.
     */
    private class DeleteOldfiles extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            pg.setMessage("Please wait...");
            pg.setCancelable(false);
            pg.show();

            super.onPreExecute();
        }

        void DeleteRecursive(File fileOrDirectory) {

            if (fileOrDirectory.isDirectory())

                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);

            fileOrDirectory.delete();
        }

        /**
         * Each folder is deleted inside its own try, so a failure in addons still lets userdata be
         * removed. Errors are swallowed, and update() runs regardless.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {

                if(Util.checkOSVersion() == 1)
                    DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/addons/"));
                else
                    DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.mygica/addons/"));

            } catch (Exception e) {
            }
            try {

                if(Util.checkOSVersion() == 1)
                    DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/userdata/"));
                else
                    DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.mygica/userdata/"));

            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (pg != null) {
                if (pg.isShowing()) {
                }
            }
            // Continues the chain: update() starts ExtractFiles only if the downloaded archive
            // exists.
            update();
        }
    }

    // Downloading file in background thread
    private class DownloadUpdate extends AsyncTask<String, String, String> {

        /**
         * Set only after the whole body was copied. onPostExecute branches on it, because the
         * returned text is either "ok" or an error message that is not read.
         */
        protected boolean success = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg.setMessage("Downloading Build... ");
            pg.setCancelable(false);
            pg.show();
        }

        @Override
        protected String doInBackground(String... arg) {

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            String updateURL = mLocationList.get(mSelectedBuildId - 1);

            if(!updateURL.contains("http://") && !updateURL.contains("https://"))
                updateURL = "http://" + updateURL;

            try {
                URL url = new URL(updateURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // When the server gives no Content-Length (-1), this build's entry from
                // GetFileSize is used instead, parsed as a double and truncated, e.g. "1048576.0"
                // becomes 1048576.
                if(fileLength == -1 && mSizeList.size() > (mSelectedBuildId - 1)){
                    Double temp = Double.parseDouble(mSizeList.get(mSelectedBuildId - 1));
                    fileLength = temp.intValue();
                }

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(updateFile);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Progress is computed in long before the cast, e.g. 1048576 of 4194304 bytes
                // gives 25. With a length that is not positive, each chunk reports 0, which shows
                // the message without a percentage.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        onProgressUpdate((int) (total * 100 / fileLength));
                    else{
                        onProgressUpdate(0);
                        Log.d("download status", "Downloading without knowing file size");
                    }
                    output.write(data, 0, count);
                }
                // Reached only when the stream ends without an exception. The finally block then
                // closes both streams and disconnects.
                success = true;
            } catch (Exception e) {
                // Any failure returns with success still false, so onPostExecute dismisses pg and
                // shows "Download failed".
                return e.getMessage();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (Exception ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return "ok";
        }

        /**
         * Same worker-thread overload as in ExtractFiles. A value of 0 stands for unknown progress
         * and shows the plain message.
         */
        protected void onProgressUpdate(final int i) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if(i == 0)
                        pg.setMessage("Downloading Build... ");
                    else
                        pg.setMessage("Downloading Build... " + i + "%");
                }
            });
        }

        @Override
        protected void onPostExecute(String result) {
            // On success pg stays open and DeleteOldfiles takes over its message. Only the failure
            // path dismisses it.
            if(success){
                new DeleteOldfiles().execute();
            }
            else{
                pg.dismiss();
                Util.Toast(getActivity(), "Download failed");
            }

        }
    }

    /**
     * Builds mListUpdateStatus, the per-build badge flag, by comparing remote versions with the
     * local copy from an earlier run. It then attaches a fresh adapter and refreshes the local
     * copy. GetUpdateInfo starts it only after a successful fetch.
     */
    private class CheckAllBuilds extends AsyncTask<String, String, String> {

        protected boolean success = false, isNotFindLocalFile = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mListLocalUpdateInfo.clear();
            mListUpdateStatus.clear();
        }

        @Override
        protected String doInBackground(String... arg) {

            try {

                BufferedReader br = new BufferedReader(new FileReader(localUpdateFilePath));

                // Reads one local line per remote entry. A shorter local file yields "0" for the
                // rest, so those builds are marked whenever their remote version is above 0.
                for(int i = 0; i < mListUpdateInfo.size(); i++){
                    String local = br.readLine();
                    if(local != null)
                        mListLocalUpdateInfo.add(local);
                    else
                        mListLocalUpdateInfo.add("0");
                }

                br.close();
                success = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // When the local file cannot be read, success stays false and onPostExecute marks
                // every build as new.
                isNotFindLocalFile = true;
            }

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            if(success){

                for(int i = 0; i < mListUpdateInfo.size(); i++) {
                    // A build is marked when its remote version is strictly higher, e.g. remote
                    // "3" against local "2" gives true, and "2" against "2" gives false. Both
                    // sides go through parseInt.
                    if (Integer.parseInt(mListUpdateInfo.get(i)) > Integer.parseInt(mListLocalUpdateInfo.get(i)))
                        mListUpdateStatus.add(true);
                    else
                        mListUpdateStatus.add(false);
                }
            }else{
                for(int i = 0; i < mListUpdateInfo.size(); i++){
                    mListUpdateStatus.add(true);
                }
            }

            adapter = new BuildListAdapter(getActivity(), mLocationList);
            mGridView.setAdapter(adapter);
            // Writing the remote list after the comparison makes it the next baseline, so badges
            // shown now clear on the next check unless the remote versions rise again.
            generateLocalUpdate();
        }
    }

    /**
     * Chooses the prompt for a tap by comparing the stored build id and version with the tapped
     * build's remote version. Each Install button shows the disclaimer before DownloadUpdate, and
     * each Launch button clears caches and starts the player without downloading.
     */
    private class CheckVersion extends AsyncTask<String, String, String> {

        protected boolean success = false, isNotFindLocalFile = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared so the comparison below uses the preferences as read again in
            // doInBackground, not the values initUI loaded.
            localVersion = "";
            localID = "";
            pg.setMessage("Checking for updates...");
            pg.setCancelable(false);
            pg.show();
        }

        @Override
        protected String doInBackground(String... arg) {

            localID = pre.getString("ID", "0");
            localVersion = pre.getString("Version", "0");
            success = true;
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {

            if (pg != null)
                if (pg.isShowing())
                    pg.dismiss();
            // Only the build stored as installed has its version compared. Any other build gets
            // the not-installed prompt.
            if(success && (Integer.parseInt(localID) == mSelectedBuildId)){
                // With no remote version line for this build there is nothing to compare, so it
                // gets the same prompt as a build that is not installed.
                if(mListUpdateInfo.size() < mSelectedBuildId){
                    new AlertDialog.Builder(getActivity())
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                // Cancelling any of these prompts resets the selection to 0 and
                                // redraws, so no tile stays highlighted.
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mSelectedBuildId = 0;
                                    adapter.notifyDataSetChanged();
                                }
                            })
                            .setMessage("This ‘build’ is not currently installed. Do you wish to install it or launch your current ‘build’?")
                            .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage("General disclaimer: By downloading or using you are agreeing that the author takes no responsibility for the content or reliability of any of the addons included. The author does not host, distribute or have any control over any of the content that may be provided by any addon. It is the users responsibility to ensure the legality of use within their country.");
                                    builder.setPositiveButton("I AGREE", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            new DownloadUpdate().execute();

                                        }
                                    }).show();

                                }
                            })
                            .setNegativeButton("Launch", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new DeleteCachedFiles().execute();
                                    // The launch intent gets NEW_TASK and CLEAR_TOP plus the HOME
                                    // category. The cache cleanup runs in the background while the
                                    // player starts.
                                    Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(Constant.MEDIA_PLAYER_PACKAGE);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.addCategory(Intent.CATEGORY_HOME);
                                    startActivityForResult(i, 0);

                                }
                            })
                            .show();

                } else if(Integer.parseInt(mListUpdateInfo.get(mSelectedBuildId - 1)) <= Integer.parseInt(localVersion)){
                    // Remote version not above the stored one, e.g. remote "4" with stored "4" or
                    // "5". Install here reinstalls the same build from a fresh download.
                    new AlertDialog.Builder(getActivity())
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mSelectedBuildId = 0;
                                    adapter.notifyDataSetChanged();
                                }
                            })
                            .setTitle("No updates are required")
                            .setMessage("Do you wish to launch current ‘build’ or install it again from a fresh start?")
                            .setNegativeButton("Install", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage("General disclaimer: By downloading or using you are agreeing that the author takes no responsibility for the content or reliability of any of the addons included. The author does not host, distribute or have any control over any of the content that may be provided by any addon. It is the users responsibility to ensure the legality of use within their country.");
                                    builder.setPositiveButton("I AGREE", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            new DownloadUpdate().execute();
                                        }
                                    }).show();
                                }
                            })
                            .setPositiveButton("Launch", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    new DeleteCachedFiles().execute();
                                    Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(Constant.MEDIA_PLAYER_PACKAGE);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.addCategory(Intent.CATEGORY_HOME);
                                    startActivityForResult(i, 0);
                                }
                            })
                            .show();

                } else {
                    // Remote version above the stored one, e.g. "5" against "4". It offers the
                    // same two choices without the "No updates" title.
                    new AlertDialog.Builder(getActivity())
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mSelectedBuildId = 0;
                                    adapter.notifyDataSetChanged();
                                }
                            })
                            .setMessage("Do you wish to launch current ‘build’ or install it again from a fresh start?")
                            .setNegativeButton("Install", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage("General disclaimer: By downloading or using you are agreeing that the author takes no responsibility for the content or reliability of any of the addons included. The author does not host, distribute or have any control over any of the content that may be provided by any addon. It is the users responsibility to ensure the legality of use within their country.");
                                    builder.setPositiveButton("I AGREE", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            new DownloadUpdate().execute();

                                        }
                                    }).show();


                                }
                            })
                            .setPositiveButton("Launch", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    new DeleteCachedFiles().execute();
                                    Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(Constant.MEDIA_PLAYER_PACKAGE);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.addCategory(Intent.CATEGORY_HOME);
                                    startActivityForResult(i, 0);
                                }
                            })
                            .show();

                }
            } else {
                new AlertDialog.Builder(getActivity())
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mSelectedBuildId = 0;
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setMessage("This ‘build’ is not currently installed. Do you wish to install it or launch your current ‘build’?")
                        .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage("General disclaimer: By downloading or using you are agreeing that the author takes no responsibility for the content or reliability of any of the addons included. The author does not host, distribute or have any control over any of the content that may be provided by any addon. It is the users responsibility to ensure the legality of use within their country.");
                                builder.setPositiveButton("I AGREE", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        new DownloadUpdate().execute();

                                    }
                                }).show();
                            }
                        })
                        .setNegativeButton("Launch", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new DeleteCachedFiles().execute();
                                Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(Constant.MEDIA_PLAYER_PACKAGE);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.addCategory(Intent.CATEGORY_HOME);
                                startActivityForResult(i, 0);
                            }
                        })
                        .show();

            }

        }
    }

    /**
     * Downloads the remote version list, one integer string per build, and on success hands off to
     * CheckAllBuilds. On failure only a toast is shown, and no badges are set.
     */
    private class GetUpdateInfo extends AsyncTask<String, String, String> {

        protected boolean success = false, isNotFindLocalFile = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before reading so a repeated run does not append a second copy.
            if(mListUpdateInfo.size() > 0)
                mListUpdateInfo.clear();
        }

        @Override
        protected String doInBackground(String... arg) {

            try {

                URL updateData = new URL("http://builds.example/builds/update2.txt");
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(updateData.openStream()));

                String strLine = null;
                while ((strLine = in.readLine()) != null) {
                    // Blank lines become "0" so every build keeps its slot and the parseInt calls
                    // in CheckAllBuilds and CheckVersion get a number.
                    if(strLine.isEmpty())
                        mListUpdateInfo.add("0");
                    else
                        mListUpdateInfo.add(strLine);
                }

                in.close();
                success = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                isNotFindLocalFile = true;
            }

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            if(success){
                new CheckAllBuilds().execute();
            }else{
                Util.Toast(getActivity(), "failed");
            }

        }
    }

    /**
     * Fetches per-build sizes, which DownloadUpdate uses only when the server sends no
     * Content-Length. Lines are stored unchanged, and the list is not cleared first.
     */
    private class GetFileSize extends AsyncTask<String, String, String> {

        protected boolean success = false, isNotFindLocalFile = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg) {

            try {

                URL updateData = new URL("http://builds.example/builds/size2.txt");
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(updateData.openStream()));

                String strLine = null;
                while ((strLine = in.readLine()) != null) {
                    mSizeList.add(strLine);
                }

                in.close();
                success = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "Url malformed");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "IO Exception");
                isNotFindLocalFile = true;
            }

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // Whichever of this task and GetLocation finishes first dismisses the spinner shown in
            // onCreateDialog.
            spinner.dismiss();
            if(!success){
                Util.Toast(getActivity(), "failed");
            }

        }
    }

    /**
     * Fetches one download location per build, and the number of lines sets how many tiles the
     * grid shows. On success a new adapter is attached, which is what first fills the grid of a
     * fresh dialog.
     */
    private class GetLocation extends AsyncTask<String, String, String> {

        protected boolean success = false, isNotFindLocalFile = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg) {

            try {

                URL updateData = new URL("http://builds.example/builds/location2.txt");
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(updateData.openStream()));

                String strLine = null;
                while ((strLine = in.readLine()) != null) {
                    mLocationList.add(strLine);
                }

                in.close();
                success = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "Url malformed");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "IO Exception");
                isNotFindLocalFile = true;
            }

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            spinner.dismiss();
            if(success){
                adapter = new BuildListAdapter(getActivity(), mLocationList);
                mGridView.setAdapter(adapter);
            }
            else{
                Util.Toast(getActivity(), "failed");
            }

        }
    }

    /**
     * Fetches the tile titles. On success it only redraws the current adapter, since getView reads
     * mTitleList directly and shows an empty title for positions not yet fetched.
     */
    private class GetTitle extends AsyncTask<String, String, String> {

        protected boolean success = false, isNotFindLocalFile = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg) {

            try {

                URL updateData = new URL("http://builds.example/builds/title2.txt");
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(updateData.openStream()));

                String strLine = null;
                while ((strLine = in.readLine()) != null) {
                    mTitleList.add(strLine);
                }

                in.close();
                success = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "Url malformed");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "IO Exception");
                isNotFindLocalFile = true;
            }

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            if(success){
                adapter.notifyDataSetChanged();
            }
            else{
                Util.Toast(getActivity(), "failed");
            }

        }
    }

    /**
     * Grid adapter whose item count is the location list. Each tile reads its title, description,
     * highlight and badge from the fragment's lists by the same position.
     */
    public class BuildListAdapter extends BaseAdapter {

        /**
         * Kept in the tile's tag, so the views are looked up only when a tile is first inflated.
         */
        public class ContentViewHolder {
            public RelativeLayout mLayout;
            public ImageView mImg, mImgNew;
            public TextView mTxtTitle, mTxtDescription;
            public LinearLayout mBgLayout;
        }

        private Activity activity;
        public ArrayList<String> mList;

        public BuildListAdapter(Activity context, ArrayList<String> list) {

            this.mList = list;
            this.activity = context;

        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            View v = convertView;
            ContentViewHolder holder;
            // A null convertView means there is no tile to recycle, so one is inflated and its
            // views cached. Otherwise the cached holder is reused, which is why every field below
            // is set again.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.gridview_element, null);

                holder = new ContentViewHolder();
                holder.mLayout = (RelativeLayout) v.findViewById(R.id.linearLayout);
                holder.mBgLayout = (LinearLayout) v.findViewById(R.id.bg_linearlayout);
                holder.mImg = (ImageView) v.findViewById(R.id.imageview);
                holder.mTxtTitle = (TextView) v.findViewById(R.id.title_textview);
                holder.mTxtDescription = (TextView) v.findViewById(R.id.description_textview);
                holder.mImgNew = (ImageView) v.findViewById(R.id.imageview_new);
                v.setTag(holder);
            } else {
                holder = (ContentViewHolder) v.getTag();
            }

            // Half the dialog's height. The int expression is evaluated before the float
            // conversion, e.g. a height of 1080 gives (1080 - 108) / 2 = 486.
            float elementHeight = (Constant.mHeight - Constant.mHeight / 10) / 2;

            holder.mLayout.getLayoutParams().height = (int)(elementHeight);

            holder.mLayout.requestLayout();

            // Image numbers are the 1-based build id plus 10, e.g. position 0 loads image11.png.
            int id = position+1;
            id += 10;
            imageLoader.displayImage("http://builds.example/builds/image"+ id +".png", holder.mImg, options);

            // The tile whose 1-based id equals mSelectedBuildId gets the highlight colour. All
            // other tiles are set transparent, which a recycled tile needs.
            if (mSelectedBuildId == position+1) {
                holder.mBgLayout.setBackgroundColor(Color.parseColor("#aa94eaed"));

            }
            else {
                holder.mBgLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            if(position < mTitleList.size())
                holder.mTxtTitle.setText(mTitleList.get(position));
            else
                holder.mTxtTitle.setText("");

            if(position < mDescriptionList.size())
                holder.mTxtDescription.setText(mDescriptionList.get(position));
            else
                holder.mTxtDescription.setText("");

            // The badge changes only when a status exists for this position. Before CheckAllBuilds
            // finishes, a tile keeps the visibility from its layout or recycled view.
            if(mListUpdateStatus.size() > position){
                if(mListUpdateStatus.get(position))
                    holder.mImgNew.setVisibility(View.VISIBLE);
                else
                    holder.mImgNew.setVisibility(View.INVISIBLE);
            }

            return v;
        }

        @Override
        public int getCount() {
            // A null list counts as zero tiles.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }
}

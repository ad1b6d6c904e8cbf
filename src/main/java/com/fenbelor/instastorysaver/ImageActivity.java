/*
 * Shows one full-screen image whose URL arrives in the launching intent, and lets the user save it
 * to storage, share it, or send it to one fixed target app through three floating buttons. Glide
 * decodes the image at original size into the bitmap field, and every button handler reads that
 * field, so nothing is written until loading finishes. Each button press also increments a counter
 * persisted in preferences, and displayInterstitial shows the preloaded interstitial ad once that
 * counter reaches three. Shared and reposted copies go into a hidden cache folder chosen in
 * onCreate, while saved copies go into a timestamped file from getFilename.
 */
package com.fenbelor.instastorysaver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageActivity extends AppCompatActivity {

    /**
     * Hidden ".data" folder for temporary copies used by share and repost; it is assigned in
     * onCreate after the listeners are set, which works because handlers only read it when a
     * button is pressed later.
     */
    public File myCacheDir;
    ImageView imgFull;
    ProgressBar progressBar;
    FloatingActionButton txtDownload;
    FloatingActionButton txtShare;
    FloatingActionButton txtRepost;
    FloatingActionMenu materialDesignFAM;
    /**
     * Read from the "url" and "username" extras of the launching intent; downloadURL must be set
     * before initView starts the Glide load.
     */
    public String downloadURL, strTitle;
    /**
     * Decoded image, null until Glide delivers it; every button checks it and shows the
     * wait-loading toast while it is still null.
     */
    Bitmap bitmap;
    SharedPreferences preferences, loadCounter, saveCounter;
    /**
     * Button presses since the last interstitial; read from and written to the "counterValue" key
     * so the count carries over between visits to this screen.
     */
    private int counter = 0;
    private InterstitialAd interstitial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image);

        // Must run before initView, which hands downloadURL to Glide.
        downloadURL = getIntent().getStringExtra("url");
        strTitle = getIntent().getStringExtra("username");

        initView();
        setClick();
        // Prefers the app-specific external cache when external storage is mounted, otherwise the
        // internal cache; in both cases the folder is ".data" inside it and getCacheFilename
        // creates it on first use.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            myCacheDir = new File(getExternalCacheDir() + "/.data");
        else
            myCacheDir = new File(getCacheDir() + "/.data");

    }

    /* Init View and all*/
    private void initView() {
        imgFull = (ImageView) findViewById(R.id.full_image);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_image);
        txtDownload = (FloatingActionButton) findViewById(R.id.txt_download);
        txtShare = (FloatingActionButton) findViewById(R.id.txt_share);
        txtRepost = (FloatingActionButton) findViewById(R.id.txt_repost);
        materialDesignFAM = (FloatingActionMenu) findViewById(R.id.material_design_android_floating_action_menu);

        // Loads asynchronously at the source's full size; onResourceReady runs on the main thread,
        // fills the bitmap field and hides the spinner. If loading fails nothing here reacts, so
        // the spinner stays visible and bitmap stays null.
        Glide.with(this)
                .load(downloadURL)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {

                    @Override
                    public void onResourceReady(Bitmap resource,
                                                GlideAnimation glideAnimation) {
                        bitmap = resource;
                        imgFull.setImageBitmap(bitmap);
                        progressBar.setVisibility(View.GONE);
                    }
                });

        // The ad is requested right away so that, by the third button press, isLoaded has a chance
        // to be true.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.interstitial_id_one));
        loadInterstitial();

        preferences = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        loadCounter = getSharedPreferences("myCounterValue", Context.MODE_PRIVATE);
        // Restores the press count written by saveCounter; 0 on first run.
        counter = loadCounter.getInt("counterValue", 0);
    }

    /* Load Interstitial Ad*/
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    /* Save Interstitial Counter*/
    private void saveCounter() {
        // Uses the same preferences file and key that initView reads; apply writes to disk
        // asynchronously while updating the in-memory value at once.
        saveCounter = getSharedPreferences("myCounterValue", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saveCounter.edit();
        editor.putInt("counterValue", counter);
        editor.apply();
    }

    /* Set Click Listener*/
    private void setClick() {

        /* Download File*/
        txtDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three handlers follows the same order: count the press, maybe show
                // the ad (which resets counter to 0), persist the count, then request a fresh ad.
                // Example: presses 1 and 2 only persist 1 and 2; on press 3 with an ad loaded,
                // counter drops to 0 and 0 is saved.
                counter++;
                displayInterstitial();
                Log.i("counter", Integer.toString(counter));
                saveCounter();
                loadInterstitial();
                // Without a decoded bitmap there is nothing to write, so the press still counts
                // toward the ad but only a wait toast appears.
                if (bitmap != null) {
                    try {
                        // getFilename creates the folder and an empty file before the stream
                        // opens; an IOException there lands in the outer handler and shows the
                        // error toast.
                        File filename = getFilename();
                        FileOutputStream out = new FileOutputStream(filename);
                        try {
                            // Always JPEG at quality 90, whatever format the source image had.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.flush();
                            out.close();
                            Helper.showToast(ImageActivity.this, "Saved", Toast.LENGTH_LONG);

                            // On API 19 and later the file is passed to the media scanner so
                            // gallery apps list it; older versions get a media-mounted broadcast
                            // pointing at the file instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                MediaScannerConnection.scanFile(ImageActivity.this, new String[]{filename.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.e("ExternalStorage", "Scanned " + path + ":");
                                    }
                                });
                            } else {
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(filename)));
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs even after the explicit close on success; closing an already
                            // closed FileOutputStream has no effect.
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Helper.showToast(ImageActivity.this, "Error while saving", Toast.LENGTH_LONG);
                    }
                } else {
                    Helper.showToast(ImageActivity.this, getString(R.string.wait_loading), Toast.LENGTH_LONG);
                }
            }
        });

        /* Share File*/
        txtShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                counter++;
                displayInterstitial();
                Log.i("counter", Integer.toString(counter));
                saveCounter();
                loadInterstitial();
                if (bitmap != null) {
                    // Named after the current time in milliseconds, e.g. 12345.jpg inside the
                    // .data folder, so each press gets its own file and the exists check normally
                    // passes, causing the bitmap to be written.
                    File filename = getCacheFilename(String.valueOf(System.currentTimeMillis()));
                    if (!filename.exists()) {
                        try {
                            FileOutputStream out = new FileOutputStream(filename);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                out.flush();
                                out.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("image/jpg");
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filename));
                                if (filename.exists()) {
                                    Helper.showToast(ImageActivity.this, "Error while sharing", Toast.LENGTH_LONG);
                                } else {
                                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                                }
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("image/jpg");
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filename));
                                if (filename.exists()) {
                                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                                } else {
                                    Helper.showToast(ImageActivity.this, getString(R.string.share_error), Toast.LENGTH_LONG);
                                }
                                return;
                            } finally {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("image/jpg");
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filename));
                            if (!filename.exists()) {
                                Helper.showToast(ImageActivity.this, getString(R.string.share_error), Toast.LENGTH_LONG);
                            } else {
                                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                            }
                            return;
                        }
                    }
                    // Wraps the cache file in a content URI from the app's FileProvider, whose
                    // authority is the package name plus ".provider"; the provider's configured
                    // paths must cover the .data cache folder or getUriForFile throws
                    // IllegalArgumentException.
                    Uri imageUri = FileProvider.getUriForFile(ImageActivity.this, getApplicationContext().getPackageName() + ".provider", filename);
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("image/jpg");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    // The chooser opens only when the file is on disk; otherwise the share-error
                    // toast is shown.
                    if (filename.exists()) {
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                    } else {
                        Helper.showToast(ImageActivity.this, getString(R.string.share_error), Toast.LENGTH_LONG);
                    }
                } else {
                    Helper.showToast(ImageActivity.this, getString(R.string.wait_loading), Toast.LENGTH_LONG);
                }
            }
        });


        /* Repost File*/
        txtRepost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                counter++;
                displayInterstitial();
                Log.i("counter", Integer.toString(counter));
                saveCounter();
                loadInterstitial();
                if (bitmap != null) {
                    // Same per-press cache file scheme as the share handler.
                    File filename = getCacheFilename(String.valueOf(System.currentTimeMillis()));
                    if (!filename.exists()) {
                        try {
                            FileOutputStream out = new FileOutputStream(filename);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                out.flush();
                                out.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Uri bmpUri = Uri.fromFile(filename);
                                if (bmpUri != null) {
                                    Helper.showToast(ImageActivity.this, getString(R.string.share_error), Toast.LENGTH_LONG);
                                } else {
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                    shareIntent.setType("image/*");
                                    shareIntent.setPackage("com.instagram.android");
                                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to_instagram)));
                                }
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                Uri bmpUri = Uri.fromFile(filename);
                                if (bmpUri != null) {
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                    shareIntent.setType("image/*");
                                    shareIntent.setPackage("com.instagram.android");
                                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to_instagram)));
                                } else {
                                    Helper.showToast(ImageActivity.this, getString(R.string.share_error), Toast.LENGTH_LONG);
                                }
                                return;
                            } finally {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Uri bmpUri = Uri.fromFile(filename);
                            if (bmpUri != null) {
                                Helper.showToast(ImageActivity.this, getString(R.string.share_error), Toast.LENGTH_LONG);
                            } else {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                shareIntent.setType("image/*");
                                shareIntent.setPackage("com.instagram.android");
                                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to_instagram)));
                            }
                            return;
                        }


                    }
                    Uri bmpUri = Uri.fromFile(filename);
                    if (bmpUri != null) {
                        // The intent carries the FileProvider URI and is limited by setPackage to
                        // one target app; bmpUri is only used for the null test above.
                        Uri imageUri = FileProvider.getUriForFile(ImageActivity.this, getApplicationContext().getPackageName() + ".provider", filename);
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        shareIntent.setType("image/*");
                        shareIntent.setPackage("com.instagram.android");
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to_instagram)));
                    } else {
                        Helper.showToast(ImageActivity.this, getString(R.string.share_error), Toast.LENGTH_LONG);
                    }
                } else {
                    Helper.showToast(ImageActivity.this, getString(R.string.wait_loading), Toast.LENGTH_LONG);
                }
            }
        });
    }

    private void displayInterstitial() {
        // Shows the ad only when one has finished loading and at least three presses have built
        // up. Because counter is reset here before the caller runs saveCounter, the reset is
        // persisted. If no ad is loaded, counter keeps growing past 3 and the first later press
        // with a loaded ad shows it.
        if (interstitial.isLoaded() && counter >= 3) {
            counter = 0;
            interstitial.show();
        }
    }

    public File getFilename() throws IOException {
        File file;
        // Timestamp has one-second precision, so two saves within the same second get the same
        // name and the second write replaces the first file.
        String fileName = "storysaver+" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // App-named folder at the root of external storage; mkdir creates only this one level.
            File mFolder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
            file = new File(mFolder.getAbsolutePath() + "/" + fileName);
            if (!mFolder.exists()) {
                mFolder.mkdir();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } else {
            // Without external storage the file lives under the app's private files directory;
            // mkdirs creates the app-named subfolder, and the file itself appears when the stream
            // opens it.
            file = new File(getFilesDir(), getString(R.string.app_name) + "/" + fileName);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
        }
        return file;

    }

    /**
     * Returns a File for mid plus ".jpg" inside myCacheDir without creating the file, creating the
     * folder on first use. Any exception is logged and null is returned, e.g. when myCacheDir is
     * still null.
     */
    public File getCacheFilename(String mid) {
        File file = null;
        try {
            if (!myCacheDir.exists())
                myCacheDir.mkdir();
            file = new File(myCacheDir.getAbsolutePath() + "/" + mid + ".jpg");
        } catch (Exception e) {
            Log.e("imgactivity", "Exception" + e);
        }
        return file;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean complete = true;
        // The toolbar's home arrow is routed to onBackPressed so it gets the same exit animation
        // as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                complete = super.onOptionsItemSelected(item);
                break;
        }
        return complete;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // super.onBackPressed finishes the activity by default, and the slide-right animation
            // is applied to that exit.
            overridePendingTransition(R.anim.trans_right_in,
                    R.anim.trans_right_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

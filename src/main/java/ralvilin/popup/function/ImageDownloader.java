/*
 * Loads images from URLs, caches them as PNG files in a folder on external storage, and delivers
 * them either into an ImageView or as a round, pinned icon on a Baidu or Google map marker.
 * display binds an ImageViewTask to the view through a PlaceholderDrawable, so a later call can
 * find, reuse or cancel the running task, and the task only updates the view if it is still the
 * one on it. The two marker methods start marker tasks on fresh thread pools and stamp each with
 * the current generation; calling incrementGeneration before a new batch makes older tasks drop
 * their icons. Every loader reads the cache file named from the URL hash when it exists, downloads
 * otherwise, and uses only the cache when offline; new downloads are written back through
 * DiskWriteTask. Each accepted request also restarts an idle timer on the creating thread's
 * Handler.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import ralvilin.popup.R;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

import webp.WebpDecoder;

public final class ImageDownloader {

        private static ImageDownloader instance = null;
        private AppSession appSession;

        /**
         * Absolute path of the image cache folder; every task builds its file name as cacheDir +
         * "/image" + url.hashCode() + ".PNG", and clearCache rebuilds the same folder path from a
         * Context.
         */
        private String cacheDir;
        private Context context = null;

        /**
         * Needs a Context that can reach the window service and package name; it is kept for
         * resources, preferences and animations for the life of this object.
         */
        public ImageDownloader( Context context )
        {
                super();
                this.context = context;
                // The folder sits under the external storage root, so whether it can be read or
                // written follows the state of that storage.
                this.cacheDir = Environment.getExternalStorageDirectory() + 
                                "/Android/data/" + context.getPackageName() +
                                "/files/image" ;
                
                // create the cache dir if needed
                File theCacheDir = new File( this.cacheDir );
                // mkdirs also creates any missing parent folders, so the first run on a device
                // builds the whole chain in one call.
                if (!theCacheDir.exists())
                {
                        theCacheDir.mkdirs();
                }
                
                // obtain screen size
                WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                // Metrics are in physical pixels, not dip.
                wm.getDefaultDisplay().getMetrics(metrics);
                this.screenWidth = metrics.widthPixels;
                this.screenHeight = metrics.heightPixels;
        }
        
        
        public static void touch() {
            // intentionally empty
        }

        /**
         * Built during field initialisation, which runs before the constructor body; the runnable
         * receives this object.
         */
        private final Runnable idleCallback = new IdleTouchRunnable(this);
        /**
         * The no-argument Handler binds to the Looper of the thread that constructs this object,
         * so construction must happen on a thread with a Looper, normally the main thread, and the
         * idle callback then runs there.
         */
        private final Handler handler = new Handler();
        
        /**
         * restarts the timer that runs the idle callback after IDLE_TIMEOUT
         */
        private void resetIdleTimer()
        {
                // Removing before posting keeps at most one pending run: with the 30000 ms
                // timeout, calls at 0 s and 10 s leave a single run due at 40 s.
                handler.removeCallbacks( idleCallback );
                handler.postDelayed( idleCallback, 
                                IDLE_TIMEOUT );
        }

        private int screenWidth, screenHeight;

        // tasks started before the last incrementGeneration() don't set marker icons
        private int generation = 0;
        
    /**
     * cancelable class that holds reference to imageview and allows cancelling
     * 
     */
    private final class ImageViewTask extends AsyncTask
    {
        // store urls so we can differentiate between old and new tasks
        private String url;
        /**
         * Read from preferences keyed by the URL at the start of loading; 0 when nothing is stored
         * under that key.
         */
        private int sampleSize = 0;
        /**
         * Written to preferences under the URL once a network connection opens; nothing in this
         * task changes it from -1.
         */
        private int reqSize = -1;
        /**
         * Nothing in this class sets it to true, so an existing cache file is always preferred and
         * onPostExecute saves only when the file is absent.
         */
        private boolean forceReload = false;
        /**
         * Set when the bitmap came from the cache file; onPostExecute then skips the slide-in
         * animation, which plays only for fresh downloads.
         */
        private boolean fromDisk = false;
        // a weak reference to the image view
        private final WeakReference imageViewRef;
        /**
         * Both stay null from the constructor, so onPostExecute always takes the unscaled branch.
         */
        private final Integer reqWidth, reqHeight;

        /**
         * The view is held weakly so a pending task does not keep a discarded view alive;
         * onPostExecute must cope with get() returning null.
         */
        public ImageViewTask(ImageView imageView)
        {
            imageViewRef = new WeakReference(imageView);
            this.reqWidth = null;
            this.reqHeight = null;
        }

        /**
         * Runs on the worker thread. With network it uses the cache file if present, else
         * downloads; without network it uses the cache file only. Returns null when cancelled,
         * when no cache file exists offline, or when any step of the download throws.
         */
        private Bitmap loadBitmap(String... params)
        {
            this.url = params[0];
            sampleSize = AppSession.getIntPrefOrZero(this.url, context);

            if (AppSession.isNetworkAvailable(context))
            {
                Uri.parse(this.url);
                // use the cached copy unless a reload is forced
                try
                {
                    // Example: a URL whose hashCode() is 97 maps to cacheDir + "/image97.PNG"; a
                    // negative hash gives a name such as image-5.PNG, and two URLs with equal hash
                    // codes share one file.
                    String imagePath = cacheDir + "/image" + String.valueOf(url.hashCode()) + ".PNG";
                    if (new File(imagePath).exists() && !forceReload)
                    {
                        this.fromDisk = true;
                        File cached = new File(imagePath);
                        // The whole file is read into one array sized by its length; a read or
                        // open error is only printed, leaving zeros in the array, and decoding
                        // still goes on.
                        byte[] bytes = new byte[(int) cached.length()];
                        try {
                            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(cached));
                            buf.read(bytes, 0, bytes.length);
                            buf.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // inPurgeable with inInputShareable lets older Android releases drop the
                        // pixels under memory pressure and re-decode them from the byte array.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inDither = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        // A cancelled task frees the decoded pixels at once instead of returning
                        // them.
                        if (!isCancelled())
                            return bitmap;
                        bitmap.recycle();
                        return null;
                    }
                }
                catch (Exception ex)
                {
                    // Any exception while checking or reading the cache ends the task with null;
                    // the network is not tried as a fallback.
                    ex.printStackTrace();
                    return null;
                }

                // else, load from network
                HttpURLConnection connection = null;
                try
                {
                    URL imageurl = new URL(this.url);
                    // setUseCaches(true) allows an installed HTTP response cache to answer the
                    // request; getInputStream throws for error responses, which the catch below
                    // turns into null.
                    connection = (HttpURLConnection) imageurl.openConnection();
                    connection.setUseCaches(true);
                    InputStream is = connection.getInputStream();
                    AppSession.setIntPref(url, reqSize, context);

                    // The whole response body is buffered in memory before decoding.
                    byte[] bytes = com.devsmart.android.IOUtils.toByteArray(is);

                    Bitmap bitmap = null;
                    // The WebP choice goes by the URL suffix only: at or above JELLY_BEAN_MR1
                    // BitmapFactory decodes it, below that the bundled WebpDecoder does.
                    if (url.endsWith("webp"))
                    {
                        if (AppSession.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        else bitmap = WebpDecoder.decode(bytes);
                    }
                    else bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                    // The cancel check comes after decoding, so a cancelled download still spends
                    // the full network and decode time but hands nothing to onPostExecute.
                    if (isCancelled()) return null;
                    return bitmap;
                }
                catch (Exception ex)
                {
                    // Failures here are silent: the view keeps its grey placeholder.
                    return null;
                }
                finally
                {
                    // disconnect runs on success, failure and cancellation alike, since finally
                    // follows each return.
                    if (connection != null)
                        connection.disconnect();
                }
            }
            // else load from disk
            else {
                // Offline path: no file means null; the file bytes are decoded the same way as a
                // download, including the WebP suffix check.
                this.fromDisk = true;
                String imagePath = cacheDir + "/image" + String.valueOf(url.hashCode()) + ".PNG";
                if (!new File(imagePath).exists()) return null;
                File f = new File(imagePath);
                byte[] bytes = new byte[(int) f.length()];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Bitmap bitmap = null;
                if (url.endsWith("webp"))
                {
                    if (AppSession.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    else bitmap = WebpDecoder.decode(bytes);
                }
                else
                {
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }

                if (isCancelled()) return null;
                return bitmap;
            }
        }

        @Override
        protected final Object doInBackground(Object... params)
        {
            // display passes a String[] as the whole varargs array, so params keeps that runtime
            // type and the cast holds; params[0] is the URL.
            return loadBitmap((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread after doInBackground, so changing the view is allowed here.
            Bitmap bitmap = (Bitmap) result;
            // A cancelled result is handled like a failure: nothing is saved or shown.
            if ( isCancelled() )
            {
                bitmap = null;
            }

            // save bitmap to the cache as well as display it
            if (bitmap != null)
            {
                // The check runs on the main thread but the write itself runs in a DiskWriteTask;
                // a bitmap read from the cache skips this because its file already exists.
                if (!new File(cacheDir + "/image" + String.valueOf(url.hashCode()) + ".PNG").exists() || forceReload) {
                    saveToDisk("/image" + String.valueOf(url.hashCode()) + ".PNG", bitmap);
                }

                if ( imageViewRef != null )
                {
                    // May be null if the view was collected; getTaskFromView(null) returns null,
                    // so the identity check below fails and nothing is touched.
                    ImageView view = (ImageView) imageViewRef.get();

                    // display puts a new placeholder on the view each time it starts a task, so if
                    // the view has since been bound to another URL its drawable points at a newer
                    // task and this result is dropped.
                    ImageViewTask task = getTaskFromView( view );
                    // if the same task, update, else assume we're obsolete
                    if ( this == task )
                    {
                        // Only this branch goes through AppSession.scaleBitmap; the other shows
                        // the bitmap at its decoded size.
                        if ( reqWidth != null && reqHeight != null )
                        {
                            view.setImageBitmap( AppSession.scaleBitmap(bitmap, reqWidth.intValue(), reqHeight.intValue()) );
                            ScaleType scaleType = (ScaleType) scaleTypes.get( view );
                            view.setVisibility( View.VISIBLE );

                            // LoadListener declares no callback to notify
                            if (listener != null && lastUrl != null)
                                lastUrl.equals(url);
                        }
                        else
                        {
                            // Setting the bitmap replaces the placeholder, so getTaskFromView no
                            // longer finds this task and a later display call for the same URL
                            // starts a new one, which then reads the cache file.
                            view.setImageBitmap( bitmap );
                            ScaleType scaleType = (ScaleType) scaleTypes.get( view );
                            view.setVisibility( View.VISIBLE );

                            // LoadListener declares no callback to notify
                            if (listener != null && lastUrl != null)
                                lastUrl.equals(url);
                        }

                        // slide in animation
                        if (!fromDisk && animations.containsKey( view ))
                        {
                            // Keys of animations are views and values are the RIGHT_TO_LEFT (1) or
                            // LEFT_TO_RIGHT (2) codes; any other value plays nothing.
                            int animType = (Integer) animations.get( view );
                            if (animType == RIGHT_TO_LEFT)
                            {
                                Animation anim = AnimationUtils.loadAnimation( context, R.anim.slide_in_right );
                                view.startAnimation( anim );
                            }
                            else if (animType == LEFT_TO_RIGHT)
                            {
                                Animation anim = AnimationUtils.loadAnimation( context, R.anim.slide_in_left );
                                view.startAnimation( anim );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * loads an image and sets it, made round with a pin, as the icon of a Baidu map marker
     * 
     */
    private final class MarkerIconTask extends AsyncTask
    {
        // store urls so we can differentiate between old and new tasks
        private String url;
        private int sampleSize = 0;
        private int reqSize = -1;
        private boolean forceReload = false;
        private boolean fromDisk = false;
        /**
         * Copy of the downloader's generation at creation; onPostExecute sets the icon only while
         * the outer counter still equals it.
         */
        private int generation = 0;
        // the marker whose icon is set
        private Marker marker;
        private final Integer reqWidth, reqHeight;

        /**
         * The generation is unboxed at once, so passing a null Integer would throw here.
         */
        public MarkerIconTask(Marker marker, Integer generation)
        {
            this.marker = marker;
            this.reqWidth = null;
            this.reqHeight = null;
            this.generation = generation.intValue();
        }

        /**
         * Loads like ImageViewTask but returns a map icon: the bitmap is scaled to a 40 dip
         * square, cropped round by makeCircle and given a pointer by makeMarkerPin. Example at
         * density 2.0: 80x80 px, 88x88 after makeCircle, 88x108 with the pointer.
         */
        private BitmapDescriptor loadIcon(String... params) {
            // Computed on the worker thread; dipToPx only reads display metrics.
            int sizeinpixel = dipToPx(40);
            this.url = params[0];
            sampleSize = AppSession.getIntPrefOrZero(this.url, context);

            if (AppSession.isNetworkAvailable(context)) {
                Uri.parse(this.url);
                // Assigned inside the first try; if that try throws the method has already
                // returned, so the download block below always sees it set.
                File imageFile;
                // use the cached copy unless a reload is forced
                try {
                    String imagePath = cacheDir + "/image" + String.valueOf(url.hashCode()) + ".PNG";
                    imageFile = new File(imagePath);
                    if (imageFile.exists() && !forceReload) {
                        this.fromDisk = true;
                        File cached = new File(imagePath);
                        byte[] bytes = new byte[(int) cached.length()];
                        try {
                            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(cached));
                            buf.read(bytes, 0, bytes.length);
                            buf.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inDither = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        if (!isCancelled())
                            return BitmapDescriptorFactory.fromBitmap(makeMarkerPin(ImageDownloader.makeCircle(Bitmap.createScaledBitmap(bitmap, sizeinpixel, sizeinpixel, false))));
                        bitmap.recycle();
                        return null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }

                // else, load from network
                HttpURLConnection connection = null;
                try {
                    URL u = new URL(this.url);
                    connection = (HttpURLConnection) u.openConnection();
                    connection.setUseCaches(true);
                    InputStream is = connection.getInputStream();
                    AppSession.setIntPref(url, reqSize, context);

                    byte[] bytes = com.devsmart.android.IOUtils.toByteArray(is);

                    Bitmap dlbitmap = null;
                    if (url.endsWith("webp"))
                    {
                        if (AppSession.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) dlbitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        else dlbitmap = WebpDecoder.decode(bytes);
                    }
                    else dlbitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                    // Checked before saving, so a cancelled task neither writes the cache nor
                    // builds an icon.
                    if (isCancelled()) return null;

                    // Unlike ImageViewTask, marker tasks start the cache write from the worker
                    // thread; exists() is asked again here, so a file written by another task in
                    // the meantime is not rewritten.
                    if (!imageFile.exists() || forceReload) {
                        // The full-size downloaded bitmap is cached, not the round icon, so every
                        // consumer can build its own form from the file.
                        saveToDisk("/image" + String.valueOf(url.hashCode()) + ".PNG", dlbitmap);
                    }
                    return BitmapDescriptorFactory.fromBitmap(makeMarkerPin(ImageDownloader.makeCircle(Bitmap.createScaledBitmap(dlbitmap, sizeinpixel, sizeinpixel, false))));
                } catch (Exception ex) {
                    // Any failure, including an exception while building the icon, yields null and
                    // the marker keeps its current icon.
                    return null;
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
            // else load from disk
            else {
                // Offline path: a missing cache file gives null and the marker keeps its icon.
                this.fromDisk = true;
                String imagePath = cacheDir + "/image" + String.valueOf(url.hashCode()) + ".PNG";
                if (!new File(imagePath).exists()) return null;
                File f = new File(imagePath);
                byte[] bytes = new byte[(int) f.length()];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Bitmap bitmap = null;
                if (url.endsWith("webp"))
                {
                    if (AppSession.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    else bitmap = WebpDecoder.decode(bytes);
                }
                else
                {
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }

                // An undecodable cache file (one still being written) gives no icon.
                if (isCancelled() || bitmap == null) return null;

                return BitmapDescriptorFactory.fromBitmap(makeMarkerPin(ImageDownloader.makeCircle(Bitmap.createScaledBitmap(bitmap, sizeinpixel, sizeinpixel, false))));
            }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // The cast holds because displayOnBaiduMarker passes a String[] as the whole varargs
            // array. The second, null element is never read.
            return loadIcon((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, where marker.setIcon is called.
            BitmapDescriptor bitmap = (BitmapDescriptor) result;
            if ( isCancelled() )
            {
                bitmap = null;
            }

            if (bitmap != null && marker != null) {
                // Example: a task created at generation 3 finishes after incrementGeneration
                // raised the counter to 4, so 3 != 4 and the icon is discarded.
                if ( marker != null && ImageDownloader.this.generation == generation )
                {
                    marker.setIcon(bitmap);
                }
            }

            // The reference is dropped in every case so a finished task no longer holds the
            // marker.
            if (marker != null)
                marker = null;
        }
    }

    /**
     * loads an image and sets it, made round with a pin, as the icon of a Google map marker
     * 
     */
    private final class GoogleMarkerIconTask extends AsyncTask
    {
        // store urls so we can differentiate between old and new tasks
        private String url;
        private int sampleSize = 0;
        private int reqSize = -1;
        private boolean forceReload = false;
        private boolean fromDisk = false;
        /**
         * Same rule as the Baidu task; both kinds share the one outer counter, so a single
         * incrementGeneration abandons pending tasks of both kinds.
         */
        private int generation = 0;
        // the marker whose icon is set
        private com.google.android.gms.maps.model.Marker marker;
        private final Integer reqWidth, reqHeight;

        /**
         * Takes a Google Maps marker; the rest of the constructor matches the Baidu version.
         */
        public GoogleMarkerIconTask(com.google.android.gms.maps.model.Marker marker, Integer generation)
        {
            this.marker = marker;
            this.reqWidth = null;
            this.reqHeight = null;
            this.generation = generation.intValue();
        }

        /**
         * Returns a Google Maps BitmapDescriptor built from the same circle-and-pointer bitmap as
         * the Baidu path; only the descriptor factory differs.
         */
        private com.google.android.gms.maps.model.BitmapDescriptor loadIcon(String... params) {
            int sizeinpixel = dipToPx(40);
            this.url = params[0];
            sampleSize = AppSession.getIntPrefOrZero(this.url, context);

            if (AppSession.isNetworkAvailable(context)) {
                Uri.parse(this.url);
                File imageFile;
                // use the cached copy unless a reload is forced
                try {
                    String imagePath = cacheDir + "/image" + String.valueOf(url.hashCode()) + ".PNG";
                    imageFile = new File(imagePath);
                    if (imageFile.exists() && !forceReload) {
                        this.fromDisk = true;
                        File cached = new File(imagePath);
                        byte[] bytes = new byte[(int) cached.length()];
                        try {
                            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(cached));
                            buf.read(bytes, 0, bytes.length);
                            buf.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inDither = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        if (!isCancelled())
                            return com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(makeMarkerPin(ImageDownloader.makeCircle(Bitmap.createScaledBitmap(bitmap, sizeinpixel, sizeinpixel, false))));
                        bitmap.recycle();
                        return null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }

                // else, load from network
                HttpURLConnection connection = null;
                try {
                    URL u = new URL(this.url);
                    connection = (HttpURLConnection) u.openConnection();
                    connection.setUseCaches(true);
                    InputStream is = connection.getInputStream();
                    AppSession.setIntPref(url, reqSize, context);

                    byte[] bytes = com.devsmart.android.IOUtils.toByteArray(is);

                    Bitmap dlbitmap = null;
                    if (url.endsWith("webp"))
                    {
                        if (AppSession.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) dlbitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        else dlbitmap = WebpDecoder.decode(bytes);
                    }
                    else dlbitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                    if (isCancelled()) return null;

                    // Saves the full download under the URL-hash name, so ImageView displays and
                    // both marker types reuse the same file later.
                    if (!imageFile.exists() || forceReload) {
                        saveToDisk("/image" + String.valueOf(url.hashCode()) + ".PNG", dlbitmap);
                    }
                    return com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(makeMarkerPin(ImageDownloader.makeCircle(Bitmap.createScaledBitmap(dlbitmap, sizeinpixel, sizeinpixel, false))));
                } catch (Exception ex) {
                    return null;
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
            // else load from disk
            else {
                // Offline path, decoded exactly as in the Baidu task.
                this.fromDisk = true;
                String imagePath = cacheDir + "/image" + String.valueOf(url.hashCode()) + ".PNG";
                if (!new File(imagePath).exists()) return null;
                File f = new File(imagePath);
                byte[] bytes = new byte[(int) f.length()];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Bitmap bitmap = null;
                if (url.endsWith("webp"))
                {
                    if (AppSession.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    else bitmap = WebpDecoder.decode(bytes);
                }
                else
                {
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }

                // An undecodable cache file (one still being written) gives no icon.
                if (isCancelled() || bitmap == null) return null;

                return com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(makeMarkerPin(ImageDownloader.makeCircle(Bitmap.createScaledBitmap(bitmap, sizeinpixel, sizeinpixel, false))));
            }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // displayOnGoogleMarker hands in a two-element String[]; loadIcon uses only the URL at
            // index 0.
            return loadIcon((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            com.google.android.gms.maps.model.BitmapDescriptor bitmap = (com.google.android.gms.maps.model.BitmapDescriptor) result;
            if ( isCancelled() )
            {
                bitmap = null;
            }

            if (bitmap != null && marker != null) {
                // Compares against the outer field through ImageDownloader.this because the task's
                // own field has the same name.
                if ( marker != null && ImageDownloader.this.generation == generation )
                {
                    marker.setIcon(bitmap);
                }
            }

            if (marker != null)
                marker = null;
        }
    }

        /**
         * before starting a new task, increase generation so that past marker tasks are abandoned
         */
        public final void incrementGeneration(){
            // Only tasks created after this call match the new value; tasks already running keep
            // the old value and drop their icons.
            this.generation++;    
        }

    /**
     * Maps an ImageView to an animation code; weak keys let views that are no longer referenced be
     * collected along with their entries.
     */
    private WeakHashMap animations = new WeakHashMap();
    /**
     * Maps an ImageView to the scale type it had before its first download through display.
     */
    private WeakHashMap scaleTypes = new WeakHashMap();

    private static final int LEFT_TO_RIGHT = 2;
    private static final int RIGHT_TO_LEFT = 1;

    /**
     * Delay before idleCallback runs after the latest accepted request.
     */
    private static final int IDLE_TIMEOUT = 30000; // in ms
    
    private LoadListener listener = null;
    private String lastUrl = null;

    /**
     * starts a download of the image into the view, or keeps the running
     * download if it is already loading the same url
     * 
     * @param u
     *            - actual image link
     * @param view
     *            - ImageView to populate
     */
    public final void display( String u, ImageView view )
    {
        // Null or empty URLs are ignored entirely: the view is not cleared and the timer is not
        // reset.
        if (!TextUtils.isEmpty(u)) {
        	// Only the first "http" is replaced, switching the scheme of this one prefix to https;
        	// other URLs pass unchanged.
        	if (u.startsWith("http://graph.facebook.com/")) {
        		u = u.replaceFirst("http", "https");
        	}
        // Each accepted call postpones the idle callback by IDLE_TIMEOUT.
        resetIdleTimer();
        
        if ( u == null )
        {
                view.setImageDrawable( null );
        }
        else
        {
                boolean needsDownload = false;
                // The task is found through the drawable currently on the view, which is the
                // placeholder while a download is pending.
                ImageViewTask oldTask = getTaskFromView( view );
                if ( oldTask != null )
                {
                        // check for new urls, reuse if already downloading
                        String oldUrl = oldTask.url;
                        // Example: calling twice with the same URL while the first load runs keeps
                        // the first task; calling with a different URL cancels it and starts
                        // another.
                        if ( oldUrl != null && oldUrl.equals( u ) )
                        {
                                // the same task is running, leave it be
                                needsDownload = false;
                        }
                        else
                        {
                                // else cancel old task and start new one
                                oldTask.cancel( true );
                                // cancel(true) may interrupt the worker thread; the cancelled task
                                // then returns null and does not touch the view.
                                needsDownload = true;
                        }
                }
                else
                {
                        needsDownload = true;
                }

                if ( needsDownload )
                {
                        // save prev scaletypes for later
                        ScaleType scaleType = view.getScaleType();
                        // Only the first scale type seen for a view is kept, so later calls do not
                        // overwrite it.
                        if ( !scaleTypes.containsKey( view ) )
                                scaleTypes.put( view, scaleType );
                    
                        // start the new task
                        ImageViewTask task = new ImageViewTask( view );
                        // the placeholder holds the task so it can be found and cancelled later
                        PlaceholderDrawable placeholderDrawable = new PlaceholderDrawable( task, context.getResources().getColor( R.color.light_grey ) );
                        // Setting the placeholder before execute lets getTaskFromView find the new
                        // task even if display is called again before it finishes.
                        view.setImageDrawable( placeholderDrawable );
                        // execute uses AsyncTask's default executor, which on Honeycomb and later
                        // runs these tasks one at a time, unlike the marker tasks.
                        task.execute( new String[] { u, null } );
                }
        }
        }
    }
    
    /**
     * starts a download of the image and sets it as the icon of the Google map marker
     * 
     * @param u
     *            - actual image link
     * @param marker
     *            - GoogleMap marker to add icon to
     */
    public final void displayOnGoogleMarker(String u, com.google.android.gms.maps.model.Marker marker)
    {
        // Logging happens before the empty check.
        Log.d("ImageDownloader", "Function Start");
        Log.d("ImageDownloader", u);
        if (!TextUtils.isEmpty(u)) {
            if (u.startsWith("http://graph.facebook.com/")) {
                u = u.replaceFirst("http", "https");
            }
            resetIdleTimer();

            if ( u != null )
            {
                // The current generation is captured here; a later incrementGeneration makes this
                // task skip setting the icon.
                GoogleMarkerIconTask task = new GoogleMarkerIconTask( marker, generation );
                // A new cached pool is built per call, so each marker download gets its own thread
                // and several run at once.
                task.executeOnExecutor( Executors.newCachedThreadPool(), new String[] { u, null } );
            }
        }
    }

    /**
     * starts a download of the image and sets it as the icon of the Baidu map marker
     */
    public final void displayOnBaiduMarker(String u, com.baidu.mapapi.map.Marker marker) {
        Log.d("ImageDownloader", "Function Start");
        Log.d("ImageDownloader", u);
        if (!TextUtils.isEmpty(u)) {
            if (u.startsWith("http://graph.facebook.com/")) {
                u = u.replaceFirst("http", "https");
            }
            resetIdleTimer();

            if ( u != null )
            {
                // Same flow as displayOnGoogleMarker, but with the Baidu marker task.
                MarkerIconTask task = new MarkerIconTask( marker, generation );
                task.executeOnExecutor( Executors.newCachedThreadPool(), new String[] { u, null } );
            }
        }
    }

    /**
     * writes the bitmap to the cache directory under the given file name
     */
    public final void saveToDisk(String fileName, Bitmap bitmap)
    {
        // The same Bitmap object is handed to the task and compressed later on a worker thread.
        DiskWriteTask task = new DiskWriteTask(fileName, bitmap);
        // On Honeycomb and later the write gets its own cached pool and starts at once; earlier
        // releases use execute instead.
        if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor( Executors.newCachedThreadPool() );
        else
            task.execute();
    }

    // adds a triangular pointer below the bitmap
    public final Bitmap makeMarkerPin(Bitmap bitmap)
    {
  	  // The result is taller than the input: for an 88x88 circle at density 2.0, pointer_size 14,
  	  // pointerWidth 28 and line_x 4 give an 88x108 bitmap.
  	  Paint line = new Paint();
  	  int pointer_size = dipToPx(7);
  	  int pointerWidth = dipToPx(14);
  	  int fwidth = bitmap.getWidth();
  	  int fheight = bitmap.getHeight();
  	  int line_x = dipToPx(2);
  	  // The extra 2 px below the pointer leave room for half of the 4 px stroke around the tip.
  	  Bitmap nbitmap = Bitmap.createBitmap(fwidth, fheight+line_x+pointer_size+2, Bitmap.Config.ARGB_8888);
  	  Canvas canvas = new Canvas(nbitmap);
  	  Paint p = new Paint();
  	  p.setAntiAlias(true);
  	  
  	  // drawARGB(0, 0, 0, 0) leaves the new bitmap fully transparent, so only the image and the
  	  // pointer show.
  	  canvas.drawARGB(0, 0, 0, 0);
  	  canvas.drawBitmap(bitmap, 0, 0, p);
  	  
  	  line.setColor(Color.TRANSPARENT);
  	  canvas.drawPaint(line);
  	  line.setStrokeWidth(4.0f);
  	  line.setColor(Color.parseColor("#19E474"));
  	  line.setStyle(Paint.Style.FILL_AND_STROKE);
  	  line.setAntiAlias(true);
  	  
  	  // top lies midway along the base between left and right, so the path traces a triangle.
  	  // Example: width 88, line_x 4, pointer 14, pointerWidth 28 give a base from (30,92) to
  	  // (58,92) and the tip at (44,106).
  	  Point top = new Point(fwidth/2, fheight+line_x);
  	  Point right = new Point((pointerWidth/2)+(fwidth/2), fheight+line_x);
  	  Point tip = new Point(fwidth/2, fheight+line_x+pointer_size);
  	  Point left = new Point((fwidth/2) - (pointerWidth/2), fheight+line_x);
  	  Path path = new Path();
  	  path.setFillType(Path.FillType.EVEN_ODD);
  	  path.moveTo(top.x, top.y);
  	  path.lineTo(right.x, right.y);
  	  path.lineTo(tip.x, tip.y);
  	  path.lineTo(left.x, left.y);
  	  path.close();
  	  // FILL_AND_STROKE with the same green as the circle border fills the triangle and widens it
  	  // by the stroke.
  	  canvas.drawPath(path, line);
  	  
  	  return nbitmap;
    }    
    
     // an async task that writes a bitmap to the cache directory as PNG
    private final class DiskWriteTask extends AsyncTask
    {
        /**
         * Cleared once written and again in onPostExecute, so the task stops holding the pixels.
         */
        Bitmap bitmap = null;
        /**
         * A name relative to cacheDir; callers build it starting with a slash.
         */
        String fileName;
        
        public DiskWriteTask(String fileName,Bitmap bitmap) {
            this.fileName = fileName;
            this.bitmap = bitmap;
        }
        
        /**
         * writes the bitmap to its file
         * @return "success", or null on failure
         */
        private String writeToFile() {
        
            // A null bitmap, such as a failed decode, writes nothing and yields null.
            if(bitmap !=null){
                    File f = new File(cacheDir, fileName);
                    OutputStream osf;
                    try {
                        osf = new FileOutputStream(f);
                            // PNG is lossless and ignores the quality argument of 100, so JPEG or
                            // WebP sources are also stored as PNG under the .PNG name.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, osf);
                            osf.flush();
                            osf.close();
                            bitmap = null;
                    return "success";
                    } catch (FileNotFoundException e) {
                            e.printStackTrace();
                    } catch (IOException e) {
                            e.printStackTrace();
                    }}
            
        return null;
        }
        
        @Override
        final protected Object doInBackground(Object... params)
        {
                // Runs on the worker thread; onPostExecute does not use the returned string.
                return writeToFile();
        }
        
        @Override
        final protected void onCancelled()
        {
                super.onCancelled();
        }
        
        @Override
        final protected void onPostExecute(Object result)
        {
                bitmap = null;
        }
    }
    
    
    /**
     * drawable that holds a reference to its task
     * 
     */
    final static class TaskBitmapDrawable extends BitmapDrawable
    {
        /**
         * Held weakly like the placeholder's reference; getTaskFromView checks for this type
         * before the placeholder type.
         */
        private WeakReference taskRef;

        public final ImageViewTask getTask()
        {
            return (ImageViewTask) taskRef.get();
        }
    }

    public static abstract class LoadListener
    {
    }
    
    /**
     * placeholder drawable that holds a reference to its task
     * 
     */
    final static class PlaceholderDrawable extends ColorDrawable
    {
        /**
         * Weak, so the drawable on a view does not keep a finished or cancelled task alive;
         * getTask returns null once the task is collected.
         */
        private final WeakReference taskRef;

        /**
         * The colour becomes the flat fill shown while the image loads; display passes
         * R.color.light_grey.
         */
        public PlaceholderDrawable(ImageViewTask task, int color)
        {
            super( color );

            taskRef = new WeakReference( task );
        }

        public final ImageViewTask getTask()
        {
            return (ImageViewTask) taskRef.get();
        }
    }

    /**
     * Returns the task bound to the view's current drawable, or null for a null view, a collected
     * task, or any other drawable such as a loaded bitmap.
     */
    private static ImageViewTask getTaskFromView(ImageView view)
    {
        if (view != null)
        {
            Drawable drawable = view.getDrawable();
            if (drawable instanceof TaskBitmapDrawable)
            {
                return ((TaskBitmapDrawable) drawable).getTask();
            }
            if (drawable instanceof PlaceholderDrawable)
            {
                return ((PlaceholderDrawable) drawable).getTask();
            }
        }

        return null;
    }

	 // deletes every file in the cache directory
	 private static final class CacheCleaner extends AsyncTask
	    {
	        String dir;
	        
	        public CacheCleaner( String dir )
	        {
	            this.dir = dir;
	        }
	                        
	        @Override
	        final protected Object doInBackground(Object... params)
	        {
	        	// Only direct children are deleted; a child folder that is not empty stays because
	        	// File.delete fails on it, and failures are ignored.
	        	File cacheOfImages = new File(dir);

	        	  // A missing folder is not a directory, so nothing is done and no error occurs.
	        	  if (cacheOfImages.isDirectory()){
	        	    String[] children = cacheOfImages.list();
	        	    for (int i = 0; i < children.length; i++){
	        	      new File(cacheOfImages, children[i]).delete();
	        	    }
	        	}
	        	return null;
	        }
	
	        @Override
	        final protected void onCancelled()
	        {
	                super.onCancelled();
	        }
	        
	        @Override
	        final protected void onPostExecute(Object result)
	        {
	        }
	    }

    /**
     * clean the disk cache
     * 
     * @param context
     *            - used to find the cache directory
     */
    public static void clearCache(Context context)
    {
            // Rebuilt from the Context instead of read from an instance, so it must match the
            // constructor's path for the clearing to reach the right folder.
            String cacheDir =   Environment.getExternalStorageDirectory() + 
                    "/Android/data/" + context.getPackageName() +
                    "/files/image" ;
            CacheCleaner task = new CacheCleaner(cacheDir);

            // Same executor choice as saveToDisk: its own pool on Honeycomb and later, execute
            // before that.
            if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor( Executors.newCachedThreadPool());
            else
                    task.execute();
    }

	// crops the bitmap to a circle with a green border
	public static Bitmap makeCircle(Bitmap bitmap)
    {
  	  // Example: an 80x80 input gives an 88x88 output, a circle of radius 40 centred at (44,44),
  	  // and the image drawn at offset (4,4) so it lines up with the circle.
  	  int width = bitmap.getWidth();
  	  int height = bitmap.getHeight();
  	  // The smaller half-side sets the radius, so for an 80x60 input the radius is 30 and the left
  	  // and right strips are cut off.
  	  int radius = Math.min(height/2, width/2);
  	  Bitmap output = Bitmap.createBitmap(width + 8, height + 8, Bitmap.Config.ARGB_8888);
  	  Paint p = new Paint();
  	  p.setAntiAlias(true);
  	  Canvas c = new Canvas(output);
  	  c.drawARGB(0, 0, 0, 0);
  	  p.setStyle(Paint.Style.FILL);
  	  // The filled circle is drawn first with the default opaque black paint; it serves only as
  	  // the mask.
  	  c.drawCircle((width/2)+4, (height/2)+4, radius, p);
  	  // SRC_IN keeps the image pixels only where the circle already has alpha, giving the round
  	  // crop.
  	  p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
  	  c.drawBitmap(bitmap, 4, 4, p);
  	  // Without resetting the mode, the border would also be drawn with SRC_IN and show only over
  	  // pixels already painted.
  	  p.setXfermode(null);
  	  p.setStyle(Paint.Style.STROKE);
  	  p.setColor(Color.parseColor("#19E474"));
  	  // A 3 px stroke centred on the radius spreads 1.5 px each way, which fits inside the 4 px
  	  // margin on every side.
  	  p.setStrokeWidth(3);
  	  c.drawCircle((width/2)+4, (height/2)+4, radius, p);
  	  return output;
    }
    
    // converts dip to pixels
    private int dipToPx(int dip){
        // applyDimension multiplies by the display density and the cast truncates: 7 dip at
        // density 1.5 is 10.5, returned as 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }
}

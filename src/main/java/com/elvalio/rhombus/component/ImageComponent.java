/*
 * Image view for React Native that downloads its bitmap on a thread pool shared by all instances.
 * It applies the bitmap on the UI thread only if the source still matches, then sends a
 * nativeOnLoad event to JavaScript. Setting a null source clears the image without a request.
 */
package com.elvalio.rhombus.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.elvalio.rhombus.network.NetworkService;
import com.elvalio.rhombus.util.ViewUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageComponent extends AppCompatImageView {

    public static final String LOG_TAG ="ImageComponent";
    /**
     * Two core threads; because the queue holds up to 1000 tasks, threads beyond two (up to six)
     * are added only once the queue is full. Past that, execute throws RejectedExecutionException.
     */
    private static ThreadPoolExecutor executor= new ThreadPoolExecutor(2, 6, 60L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(1000));

    private String source;

    public ImageComponent(Context context) {
        super(context);
    }
    public void setSource(String source) {
        Log.i(LOG_TAG, "setSource:" + source);
        boolean bothNull = source == null && this.source == null;
        boolean same = source != null && source.equals(this.source);
        // Example: "a" then "a" again, or null then null, does nothing; "a" then null clears the
        // bitmap without a download.
        if (!bothNull && !same) {
            this.source = source;
            if (source == null) {
                setImageBitmap(null);
            } else {
            	ImageComponent component = this;
	            executor.execute(() -> {
		            // Reads the field at run time, so it fetches whatever source is current when
		            // the task runs, not necessarily the one captured for this call.
		            final Bitmap bitmap = NetworkService.imageRequest(getContext(), this.source);

                     // Apply the bitmap on the main thread
                     ViewUtil.getActivity(component).runOnUiThread(() -> {
                         // Compares the source captured for this call with the current one,
                         // dropping a bitmap that arrives after the source changed.
                         if (!source.equals(component.source)) {
                             Log.i(LOG_TAG, "Not setting bitmap because source has been changed");
                         } else {
                             component.setImageBitmap(bitmap);
                         }
                     });

                     // Sent from the pool thread after the UI update is posted, whether or not the
                     // bitmap was applied or is null.
                     WritableMap event = Arguments.createMap();
                     ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class)
                             .receiveEvent(component.getId(), "nativeOnLoad", event);
	            });
            }
        }
    }
}

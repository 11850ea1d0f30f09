/*
 * Runs on the UI thread after setupTypeAndLive and prepares a query of the type named by the page.
 * In IMAGE_CAPTURE_ONLY mode it builds a camera image query itself through reflection and
 * initializes it at once. Otherwise it maps the type name to a query type, registers hint
 * broadcast receivers for the two audio types, and maps the live-mode name. It then asks the
 * shared service to create the query, and the result arrives in QueryCreateListener. Unknown type
 * names are reported to the page as an error, and no query is requested.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import android.content.IntentFilter;

import com.seltetec.vobilesyncapi.QueryParameter;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncQueryType;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.internal.CameraQuery;
import com.seltetec.vobilesyncapi.utilities.config.QueryConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class QueryStarter implements Runnable {
    /**
     * Plugin that receives the query, the receivers and the type name; the receivers and
     * QueryCreateListener reach it through this field.
     */
    final WebSyncPlugin owner;

    private String modeName;

    private String typeName;

    /**
     * typeName is expected to be image, video, audiohint or audiovisual; modeName is live, nonlive
     * or anything else for both.
     */
    QueryStarter(WebSyncPlugin owner, String typeName, String modeName) {
        this.owner = owner;
        this.typeName = typeName;
        this.modeName = modeName;
    }

    @Override
    public final void run() {
        // backup query type, used in JS events
        owner.queryType = typeName;

        // image-capture-only: build an image query directly via reflection
        if (this.owner.mode == WebSyncPlugin.CaptureMode.IMAGE_CAPTURE_ONLY) {
            try {
                // createDefault and the type field are reached with setAccessible, and the default
                // configuration's type is then overwritten with the image type.
                Method method = QueryConfiguration.class.getDeclaredMethod("createDefault");
                method.setAccessible(true);
                QueryConfiguration config = (QueryConfiguration) method
                        .invoke(null);

                Field field = QueryConfiguration.class.getDeclaredField("type");
                field.setAccessible(true);
                field
                        .set(config,
                                VobileSyncQueryType.VobileSyncQueryTypeImage);
                // The query is built directly, with an empty first argument and the plugin's
                // callbacks, so initialize is called here instead of through QueryCreateListener.
                owner.query = new CameraQuery("",
                        config, owner.callbacks);

                owner.query.initialize();
                return;
            } catch (NoSuchMethodException e1) {
                // If any reflection step throws, the stack trace is printed and execution falls
                // through to the normal path below, where "image" is requested from the service
                // like any image query.
                e1.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        }

        VobileSyncQueryType type;
        // Matching is exact and case-sensitive, and a null typeName throws a NullPointerException
        // here.
        if (typeName.equals("image")) {
            type = VobileSyncQueryType.VobileSyncQueryTypeImage;
        } else if (typeName.equals("video")) {
            type = VobileSyncQueryType.VobileSyncQueryTypeVideo;
        } else if (typeName.equals("audiohint")) {
            type = VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints;

            // Both audio types register receivers for the hint will-update and did-update
            // broadcasts. The receivers are kept in the plugin so that didStartQuery, didEndQuery
            // or clearPlugin can unregister them. Registering needs owner.instance to be set.
            IntentFilter willUpdateFilter = new IntentFilter();
            willUpdateFilter
                    .addAction(VobileSyncQueryActivityCallbacks.VobileSyncHintWillUpdateNotification);
            owner.willUpdateReceiver = new AudioHintWillUpdateReceiver(
                    this);
            owner.instance.getContext().registerReceiver(
                    owner.willUpdateReceiver, willUpdateFilter);

            IntentFilter didUpdateFilter = new IntentFilter();
            didUpdateFilter
                    .addAction(VobileSyncQueryActivityCallbacks.VobileSyncHintDidUpdateNotification);
            owner.didUpdateReceiver = new AudioHintDidUpdateReceiver(
                    this);
            owner.instance.getContext().registerReceiver(
                    owner.didUpdateReceiver, didUpdateFilter);
        }
        else if (typeName.equals("audiovisual")) {
            // Same registration as for audiohint, using the audio-visual receivers, which send the
            // same JS events.
            type = VobileSyncQueryType.VobileSyncQueryTypeVideoAndAudio;

            IntentFilter willUpdateFilter = new IntentFilter();
            willUpdateFilter
                    .addAction(VobileSyncQueryActivityCallbacks.VobileSyncHintWillUpdateNotification);
            owner.willUpdateReceiver = new AudioVisualWillUpdateReceiver(
                    this);
            owner.instance.getContext().registerReceiver(
                    owner.willUpdateReceiver, willUpdateFilter);

            IntentFilter didUpdateFilter = new IntentFilter();
            didUpdateFilter
                    .addAction(VobileSyncQueryActivityCallbacks.VobileSyncHintDidUpdateNotification);
            owner.didUpdateReceiver = new AudioVisualDidUpdateReceiver(
                    this);
            owner.instance.getContext().registerReceiver(
                    owner.didUpdateReceiver, didUpdateFilter);
        } else {
            // Any other name stops here with an error, before a query is requested.
            owner.notifyError(VobileSyncErrorCode.VobileSyncQueryTypeUndefined,
                    "Query type is not correct.");
            return;
        }

        // Both is the default for any mode name other than nonlive and live.
        VobileSyncQuery.LiveMode mode = VobileSyncQuery.LiveMode.Both;
        if (modeName.equals("nonlive")) {
            mode = VobileSyncQuery.LiveMode.NonLive;
        } else if (modeName.equals("live")) {
            mode = VobileSyncQuery.LiveMode.Live;
        }

        // Creation is asynchronous; the created query or the failure is delivered to
        // QueryCreateListener.
        VobileSyncService.sharedService().createQuery(type,
                owner.callbacks, new QueryParameter(mode),
                new QueryCreateListener(this));
    }
}

/*
 * Wraps parts of the platform MediaRouter API behind Object-typed parameters: each RouteInfoCompat
 * helper casts its argument to MediaRouter.RouteInfo, and PresentationCallbackBridge, built
 * through createPresentationCallback, turns the router's presentation-display callback into a call
 * on a PresentationListener. An argument that is not a RouteInfo fails with ClassCastException.
 */
package unnamed;

import android.media.MediaRouter;
import android.util.Log;
import android.view.Display;

/**
 * Helpers for the presentation display part of the JellyBean MR1 MediaRouter API.
 */
public abstract class MediaRouterJellybeanMr1Compat {
	
	public interface PresentationListener extends MediaRouterCallbackListener {
        void onPresentationDisplayChanged(Object routeInfo);
    }

    public static class PresentationCallbackBridge extends MediaRouterCallbackBridge {
        public PresentationCallbackBridge(PresentationListener listener) {
            super(listener);
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router,
                MediaRouter.RouteInfo route) {
            ((PresentationListener)callback).onPresentationDisplayChanged(route);
        }
    }

    public static Object createPresentationCallback(PresentationListener listener) {
        return new PresentationCallbackBridge(listener);
    }

    public static abstract class RouteInfoCompat {
        public static boolean isRouteEnabled(Object routeObj) {
            return ((MediaRouter.RouteInfo)routeObj).isEnabled();
        }

        public static Display getPresentationDisplay2(Object routeObj) {
            // On runtimes where RouteInfo has no getPresentationDisplay, the call throws
            // NoSuchMethodError; it is logged as a warning and the method falls through to return
            // null.
            try {
                return ((MediaRouter.RouteInfo)routeObj).getPresentationDisplay();
            } catch (NoSuchMethodError e) {
                Log.w("MediaRouterJellybeanMr1",
                        "Cannot get presentation display for the route.", e);
            }
            return null;
        }
    }
}

package unnamed;

import com.google.android.gms.maps.model.UrlTileProvider;
import com.velrinex.mobiletopographergis.MyApplication;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Map tiles from the WMS server set in the preferences ("wmsServer"). Each 256 px tile asks the
 * server's GetMap for its bounding box in web Mercator (EPSG:3857); the server URL carries the
 * layers and may carry any other GetMap parameter, and the standard ones it lacks are added.
 */
public class WmsTileProvider extends UrlTileProvider {

    private static final double ORIGIN = 20037508.34789244;
    private final String server;

    public WmsTileProvider(String server) {
        super(256, 256);
        this.server = server == null ? "" : server.trim();
    }

    /**
     * The provider for the server currently set in the preferences.
     */
    public static WmsTileProvider create() {
        return new WmsTileProvider(MapUtils.loadSettings(MyApplication.getAppContext()).wmsServer);
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        if (server.isEmpty()) return null;
        double size = 2 * ORIGIN / (1 << zoom);
        double minX = -ORIGIN + x * size;
        double maxY = ORIGIN - y * size;
        StringBuilder url = new StringBuilder(server);
        url.append(server.contains("?") ? (server.endsWith("?") || server.endsWith("&") ? "" : "&") : "?");
        String upper = server.toUpperCase(Locale.US);
        if (!upper.contains("SERVICE=")) url.append("SERVICE=WMS&");
        if (!upper.contains("VERSION=")) url.append("VERSION=1.1.1&");
        if (!upper.contains("REQUEST=")) url.append("REQUEST=GetMap&");
        if (!upper.contains("SRS=") && !upper.contains("CRS=")) url.append("SRS=EPSG:3857&");
        if (!upper.contains("STYLES=")) url.append("STYLES=&");
        if (!upper.contains("FORMAT=")) url.append("FORMAT=image/png&");
        if (!upper.contains("TRANSPARENT=")) url.append("TRANSPARENT=true&");
        if (!upper.contains("WIDTH=")) url.append("WIDTH=256&");
        if (!upper.contains("HEIGHT=")) url.append("HEIGHT=256&");
        url.append(String.format(Locale.US, "BBOX=%f,%f,%f,%f", minX, maxY - size, minX + size, maxY));
        try {
            return new URL(url.toString());
        } catch (MalformedURLException e) {
            return null;
        }
    }
}

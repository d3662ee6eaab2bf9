package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Singleton initialised by MainActivity just before it starts and binds MTGISService. It keeps
 * the application context of the activity that started the service.
 */
public class ServiceStarter {

    public static ServiceStarter instance;

    public Context appContext;

    public static ServiceStarter getInstance() {
        if (instance == null) {
            instance = new ServiceStarter();
        }
        return instance;
    }

    public void initialize(Activity activity) {
        appContext = activity.getApplicationContext();
    }
}

/*
 * Builder hook for a sign-in client: createClient logs the supplied API options, reads
 * ClientConstants.VALUE into a local, and then throws, so it never returns a client.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

public final class ClientFactory extends ServiceApi.ClientBuilder
{
    @Override
    public final ServiceApi.SignInClient createClient(
            Context context,
            Looper looper,
            ClientConfig clientSettings,
            Object apiOptions,
            ApiClient.ConnectionCallbacks connectionCallbacks,
            ApiClient.ConnectionFailedListener connectionFailedListener)
    {
        Logger.log(apiOptions);
        int clientConstant = ClientConstants.VALUE;
        throw null;
    }
}

/*
 * Joins a sign-in step to a connection. completeSignIn connects the sign-in client with the stored
 * account and scopes only after the ready flag is set and an account has arrived. That lets
 * setReady with runSignIn and onSignInSuccess happen in either order, with the later one
 * triggering the connect. A null account or null scopes is logged and reported as ConnectionStatus
 * 4 through onError.
 */
package unnamed;

import android.util.Log;

import java.util.Set;

public final class SignInResponder implements ServiceClient.OnConnectionFailedListener, SignInListener
{
	public final ApiClient client;
	public final ServiceApi.SignInClient signInClient;
	public final CacheKey key;
	public ConnectionAccount account;
	public Set scopes;
	public boolean ready;
	
	public SignInResponder(ApiClient client, ServiceApi.SignInClient signInClient, CacheKey key) {
		this.client = client;
		this.account = null;
		this.scopes = null;
		this.ready = false;
		this.signInClient = signInClient;
		this.key = key;
	}

	public static ServiceApi.SignInClient getSignInClient(SignInResponder responder) {
		return responder.signInClient;
	}

	public static CacheKey getKey(SignInResponder responder) {
		return responder.key;
	}

	// Always marks the responder as ready; the flag argument is not read.
	public static void setReady(SignInResponder responder, boolean ready) {
		responder.ready = true;
	}

	public static void runSignIn(SignInResponder responder) {
		responder.completeSignIn();
	}
	
	@Override
	public final void onSignInSuccess(ConnectionAccount account, Set scopes) {
		if (account == null || scopes == null) {
		  Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
		  this.onError(new ConnectionStatus(4));
		  return;
		} 
		this.account = account;
		this.scopes = scopes;
		this.completeSignIn();
	}

	public final void completeSignIn() {
		// Nothing clears ready or account, so each further call after both are set connects again.
		if (this.ready && this.account != null) {
	      signInClient.connectWithAccount(this.account, this.scopes);
		} 
	}

	@Override
	public final void onConnectionFailed(ConnectionStatus result) {
		// The report is deferred by posting a FailureReportTask to the handler from
		// ApiClient.getHandler instead of running on the calling thread.
		ApiClient.getHandler(client).post(new FailureReportTask(this, result));
	}

	@Override
	public final void onError(ConnectionStatus result) {
		// The failure handler is looked up by this responder's key; with no entry for the key, the
		// failure is not passed on.
		ErrorHandler handler = (ErrorHandler) ApiClient.getConnectionHandlers(client).get(this.key);
		if (handler != null) {
			handler.handleFailure(result);
		}
	}
}

/*
 * Forwards each response to the stored sink by wrapping it in a new BitmapLoader and passing that
 * to setResult.
 */
package unnamed;

public final class ResponseForwarder extends ResultObserver
{
	public final ResponseSink callback;
	
	public ResponseForwarder(Scheduler scheduler, ResponseSink sink) {
		super();
		this.callback = sink;
	}
	
	@Override
	public final void onResponse(final Response response) {
		this.callback.setResult(new BitmapLoader(response));
	}
}

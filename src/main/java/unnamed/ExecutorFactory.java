/*
 * Adapts an Android Handler to the Executor interface: fromHandler wraps the handler, and each
 * execute call posts the command to the handler's queue. When post returns false, usually because
 * the handler's looper is quitting, execute throws RejectedExecutionException.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public abstract class ExecutorFactory {

	public static Executor fromHandler(Handler handler) {
		return new HandlerExecutor(handler);
	}
	
	public static class HandlerExecutor implements Executor {
		public final Handler handler;
		
        public HandlerExecutor(Handler handler) {
        	this.handler = (Handler) Preconditions2.checkNotNull(handler);
        }		

		@Override
		public void execute(Runnable command) {
			if (!this.handler.post((Runnable) Preconditions2.checkNotNull(command))) {
				throw new RejectedExecutionException(this.handler + " is shutting down");
			}
		}
	}
}

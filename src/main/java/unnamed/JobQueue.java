package unnamed;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * A class to remove the interaction between jobs
 */
public class JobQueue {

	public final ArrayList jobs = new ArrayList();
	public JobCallback listener;

	public interface JobCallback {
		/**
		 * The job that is ready to be executed
		 */
		public void onJobReady(MapItem job);
	}

	public synchronized long addJobWithBundle(final int type, final String name, final Feature primary, final Feature secondary, final AbstractEntity object, final DialogAction action, final Bundle extras, final boolean canRunMultiple) 
	{
		final long id = nextJobId();
		final MapItem newJob = new MapItem(id, type, name, primary, secondary, object, action, extras, canRunMultiple);
		jobs.add(newJob);
		// The listener may receive the new job before its id is returned to the caller.
		dispatchJobs();
		return id;
	}

	public synchronized long addJob(final int type, final String name, final Feature primary, final Feature secondary, 
			final AbstractEntity object, final DialogAction action, final boolean canHaveMultiple) {
		final long id = nextJobId();
		final MapItem newJob = new MapItem(id, type, name, primary, secondary, object, action, canHaveMultiple);
		jobs.add(newJob);
		dispatchJobs();
		return id;
	}

	/**
	 * Evaluates if a job can be executed or if it has to wait
	 * @param job The job
	 * @return true if the job can be run...
	 */
	public final synchronized boolean canRun(final MapItem job) 
	{
		boolean run = true;
		final Feature primaryJob = job.getPrimary();
		final Feature secondaryJob = job.getSecondary();
		// Only jobs already marked running block. When called from dispatchJobs the job being
		// tested is not yet running, so it never blocks itself.
		switch (job.getType()) {

		// waits only for running jobs that are also enabled
		case 1:
		case 41:
		case 51:
		case 9999:
			for (Object element : jobs) {
				MapItem temp = (MapItem) element;
				if (temp.isSelected() && temp.isEnabled()) {
					run = false;
					break;
				}
			}
			break;

		// waits for running jobs on the primary feature
		case 2:
		case 3:
		case 4:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 21:
		case 22:
		case 52:
		case 53:
		case 111:
		case 112:
		case 1002:
			for (Object element : jobs) {
				MapItem temp = (MapItem) element;
				// isEnabled sits inside the isSelected check, so an enabled job blocks only while
				// it is running. A null feature on either side never matches.
				if (
					temp.isSelected() &&
					((temp.getPrimary() != null && primaryJob != null && temp.
							getPrimary().matches(primaryJob))
						|| (temp.getSecondary() != null && primaryJob != null && temp.getSecondary().matches(primaryJob)) || temp.isEnabled()) 
				) {
					run = false;
					break;
				}
			}
			break;

		// waits for running jobs on the secondary feature
		case 17:
		case 18:
		case 19:
		case 191:
		case 192:
			for (Object element : jobs) {
				MapItem temp = (MapItem) element;
				if (temp.isSelected() && (temp.getPrimary() != null && secondaryJob != null && temp.getPrimary().
						matches(secondaryJob) || temp.getSecondary() != null && secondaryJob != null && temp.getSecondary().matches(secondaryJob) || 
						temp.isEnabled()))
				{
					run = false;
					break;
				}
			}
			break;

		// waits for running jobs on either feature
		case 5:
		case 6:
		case 7:
		case 20:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 201:
		case 202:
		case 203:
		case 301:
		case 302:
		case 303:
		case 401:
		case 403:
		case 501:
		case 503:
		case 604:
			for (Object element : jobs) {
				MapItem temp = (MapItem) element;
				if (temp.isSelected() && (
					(temp.getPrimary() != null && primaryJob != null && temp.getPrimary().matches(primaryJob))
					|| (temp.getSecondary() != null && primaryJob != null && temp.getSecondary().matches(primaryJob)) 
					|| (temp.getPrimary() != null && secondaryJob != null && temp.getPrimary().matches(secondaryJob))
					|| (temp.getSecondary() != null && secondaryJob != null && temp.getSecondary().matches(secondaryJob)) 
					|| temp.isEnabled())) {
					run = false;
					break;
				}
			}
			break;

		// waits for running jobs whose primary feature matches
		case 33:
		case 34:
			for (Object element : jobs) {
				MapItem temp = (MapItem) element;
				if (temp.isSelected() && (temp.getPrimary() != null && primaryJob != null && temp.getPrimary().matches(primaryJob) || temp.isEnabled())) {
					run = false;
					break;
				}
			}
			break;

		// waits until no job is running
		case 8:
		case 9:
		case 16:
		case 161:
		case 162:
		case 163:
		case 508:
		case 509:
		case 510:
		case 511:
		case 700:
		case 701:
		case 702:
		case 801:
		case 802:
		case 803:
		case 804:
		case 805:
		case 806:
		case 1001:
			// Any running job blocks here, enabled or not.
			for (Object element : jobs) {
				final MapItem temp = (MapItem) element;
				if (temp.isSelected()) {
					run = false;
					break;
				}
			}
			break;

		// Unlisted types never wait.
		default:
			run = true;
		}
		return run;
	}

	/**
	 * Dispatches a job back to the client
	 */
	public final synchronized void dispatchJobs() {
		if (jobCount() == 0) {
			return;
		}
		for (Object element : jobs) {
			MapItem temp = (MapItem) element;
			if (temp.isSelected()) {
				continue;
			}
			if (canRun(temp)) {
				// Without a listener the job stays waiting and is offered again on the next
				// dispatch.
				if (listener != null) {
					// The job is marked running before the callback so that later jobs in this
					// same pass see it in canRun and wait on it. The listener must not add or
					// finish jobs synchronously from onJobReady, because the list is still being
					// iterated.
					temp.setSelected(true);
					listener.onJobReady(temp);
				}
			}
		}
	}

	public final synchronized boolean hasJobId(long id) {
		for (Object element : jobs) {
			MapItem temp = (MapItem) element;
			if (temp.getId() == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Indicates to the job queue that running job has been completed
	 * @param id
	 * @throws Exception
	 */
	public synchronized void finishJob(long id) throws Exception 
	{
		boolean erase = false;
		for (Object element : jobs) {
			MapItem temp = (MapItem) element;
			if (temp.getId() == id) {
				erase = true;
				// Only a job already handed to the listener may be finished.
				if (!temp.isSelected()) {
					throw new Exception(
					"Job queue Error! Cannot finish a non running job!");
				}
				// The break right after the removal is required, since continuing the for-each
				// after remove would throw ConcurrentModificationException.
				jobs.remove(temp);
				break;
			}
		}
		if (!erase) {
			throw new Exception("Job queue Error finishing job! Job not found!");
		}
		// Removing this job may unblock jobs that were waiting on it.
		dispatchJobs();
	}

	/**
	 * @return A job id based on the current time that is not yet in the queue
	 */
	public final synchronized long nextJobId() {
		// Ids are unique only among jobs still queued. For example, two jobs added in the same
		// millisecond T get T and T+1, and a finished job's id can be issued again.
		long id = System.currentTimeMillis();
		while (hasJobId(id)) {
			id += 1;
		}
		return id;
	}

	/**
	 * @return The number of jobs within the queue
	 */
	public int jobCount() {
		return jobs.size();
	}

	public void clearListener(JobCallback callback) {
		if (callback != null) {
			listener = null;
		}
	}

	public void setListener(JobCallback callback) {
		listener = callback;
	}
}

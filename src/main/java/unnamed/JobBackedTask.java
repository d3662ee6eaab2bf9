/*
 * Task base class tied to a Job set through setJob, which must be set before getJob, complete or
 * toString. complete() passes the task to that job's notifyCompletion, and toString names both by
 * identity. isActive returns true and getParentHandle returns null.
 */
package unnamed;

public abstract class JobBackedTask extends AbstractErrorHandler implements CompletionHandle, JobHandle {
   public Job job;

   public final Job getJob() {
      Job job = this.job;
      if (job == null) {
         Intrinsics.throwUninitializedPropertyAccessException("job");
         return null;
      } else {
         return job;
      }
   }

   public final void setJob(Job job) {
      this.job = job;
   }

   public boolean isActive() {
      return true;
   }

   public void complete() {
      this.getJob().notifyCompletion(this);
   }

   public ParentHandle getParentHandle() {
      return null;
   }

   public String toString() {
      String simpleName = IdentityUtil.getSimpleName(this);
      return simpleName + '@' + IdentityUtil.getIdentity(this) + "[job@" + IdentityUtil.getIdentity(this.getJob()) + ']';
   }
}

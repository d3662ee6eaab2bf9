/*
 * Abstract job whose subclasses build a request from task arguments, start it and supply its
 * result; stopping does nothing unless overridden.
 */
package unnamed;

public abstract class BaseRequestJob extends AbstractJob {

    public abstract Object getResult();
    public abstract AngleBracketText createRequest(TaskArgs taskArgs);
    public abstract void onStart();
    public void onStop() {}
}

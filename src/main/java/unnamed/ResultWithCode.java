/*
 * Holds a connection status and an integer code in final fields set only by the constructor. The
 * constructor first passes the status to Preconditions.checkNotNull.
 */
package unnamed;

public final class ResultWithCode {
  public final ConnectionStatus result;
  public final int code;
  
  public ResultWithCode(ConnectionStatus result, int code) {
    Preconditions.checkNotNull(result);
    this.result = result;
    this.code = code;
  }
  
  public final int getErrorCode() {
	  return this.code;
  }
  
  public final ConnectionStatus getResult() {
    return this.result;
  }
  
}

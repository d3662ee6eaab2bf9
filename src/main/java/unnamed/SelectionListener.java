/*
 * Callback interface notified with a selected ConnectionStatus option.
 */
package unnamed;

public interface SelectionListener {
  void onSelect(ConnectionStatus option);
}

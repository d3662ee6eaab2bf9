/*
 * Extends Definable without adding members, so implementing it brings only Definable's contract.
 */
package unnamed;

public interface Styleable
        extends Definable {

}

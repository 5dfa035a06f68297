/*
 * Declares one yes-or-no check, isSatisfied, which implementers supply.
 */
package unnamed;

public interface Condition {

	boolean isSatisfied();
	
}

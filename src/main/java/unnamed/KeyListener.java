/*
 * Receives key actions as integer type codes; TextInputScene acts only on type 1.
 */
package unnamed;

public interface KeyListener {

	public void onKeyAction(int type);
	
}

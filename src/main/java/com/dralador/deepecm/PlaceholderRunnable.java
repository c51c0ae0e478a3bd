/*
 * A Runnable whose run method does nothing when executed.
 */
package com.dralador.deepecm;

class PlaceholderRunnable  implements Runnable {
	public void run() {
	}
}

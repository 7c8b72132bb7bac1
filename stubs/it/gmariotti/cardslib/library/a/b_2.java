/* Stand-in for the card library's card, which no registry serves under this name: what a CardViewNative shows. */
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.ViewGroup;

public class b_2 {
	protected final Context v;

	public b_2(Context v) {
		this.v = v;
	}

	/** Adds this card's views to the card view. */
	public void show(ViewGroup cardView) {
	}
}

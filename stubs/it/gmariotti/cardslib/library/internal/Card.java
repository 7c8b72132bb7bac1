/* Stand-in for the card library's card, which no registry serves: what a CardViewNative shows. */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.ViewGroup;

public class Card {
	protected final Context mContext;

	public Card(Context mContext) {
		this.mContext = mContext;
	}

	/** Adds this card's views to the card view. */
	public void show(ViewGroup cardView) {
	}
}

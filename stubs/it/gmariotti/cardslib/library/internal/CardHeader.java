/* Stand-in for the card library's card header, which no registry serves. */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
	public String mTitle;
	private final int layoutId;

	public CardHeader(Context headerContext, int layoutId) {
		this.layoutId = layoutId;
	}

	/** Sets the header's view up. */
	public void setupInnerViewElements(View view) {
	}

	public View inflate(ViewGroup cardView) {
		View view = LayoutInflater.from(cardView.getContext()).inflate(layoutId, cardView, false);
		setupInnerViewElements(view);
		return view;
	}
}

/* Stand-in for the card library's card header, which no registry serves under this name. */
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class i {
	/** The title. */
	public String A;
	private final int layoutId;

	public i(Context headerContext, int layoutId) {
		this.layoutId = layoutId;
	}

	/** Sets the header's view up. */
	public void a(View view) {
	}

	public View inflate(ViewGroup cardView) {
		View view = LayoutInflater.from(cardView.getContext()).inflate(layoutId, cardView, false);
		a(view);
		return view;
	}
}

/*
 * Stand-in for the card library's card with a list, which no registry serves under this name: a header, then one
 * row per item from the card's row layout; a tap on a row calls the item's listener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

public abstract class a_2 extends b_2 {
	private i header;
	private List<c_2> rows;

	public interface c_2 {
	}

	public interface d_2 {
		void a(c_2 object);
	}

	public static class a_3 implements c_2 {
		private d_2 listener;

		public a_3(b_2 parent) {
		}

		public void a(d_2 listener) {
			this.listener = listener;
		}
	}

	public a_2(Context v) {
		super(v);
	}

	protected abstract i a();

	protected abstract void b();

	protected abstract List<c_2> c();

	/** Sets a row's view up for its item. */
	public abstract View a(c_2 object, View view);

	/** The row layout. */
	public abstract int d();

	/** The stand-in has no empty view to turn on or off: these cards always list a row. */
	public void a(boolean useEmptyView) {
	}

	/** Builds the card: its header, then its items. */
	public void w() {
		header = a();
		b();
		rows = c();
	}

	@Override
	public void show(ViewGroup cardView) {
		cardView.addView(header.inflate(cardView));
		for (final c_2 row : rows) {
			View view = a(row, LayoutInflater.from(cardView.getContext()).inflate(d(), cardView, false));
			if (row instanceof a_3 && ((a_3) row).listener != null) {
				view.setOnClickListener(clicked -> ((a_3) row).listener.a(row));
			}
			cardView.addView(view);
		}
	}
}

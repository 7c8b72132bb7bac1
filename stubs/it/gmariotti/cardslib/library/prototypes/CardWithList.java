/*
 * Stand-in for the card library's card with a list, which no registry serves: a header, then one row per item from
 * the card's row layout; a tap on a row calls the item's listener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
	private CardHeader header;
	private List<ListObject> rows;

	public interface ListObject {
	}

	public interface OnItemClickListener {
		void onItemClick(ListObject object);
	}

	public static class DefaultListObject implements ListObject {
		private OnItemClickListener listener;

		public DefaultListObject(Card parent) {
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			this.listener = listener;
		}
	}

	public CardWithList(Context mContext) {
		super(mContext);
	}

	protected abstract CardHeader initCardHeader();

	protected abstract void initCard();

	protected abstract List<ListObject> initChildren();

	public abstract View setupChildView(ListObject object, View view);

	public abstract int getChildLayoutId();

	/** The stand-in has no empty view to turn on or off: these cards always list a row. */
	public void setUseEmptyView(boolean useEmptyView) {
	}

	/** Builds the card: its header, then its items. */
	public void init() {
		header = initCardHeader();
		initCard();
		rows = initChildren();
	}

	@Override
	public void show(ViewGroup cardView) {
		cardView.addView(header.inflate(cardView));
		for (final ListObject row : rows) {
			View view = setupChildView(row, LayoutInflater.from(cardView.getContext()).inflate(getChildLayoutId(), cardView, false));
			if (row instanceof DefaultListObject && ((DefaultListObject) row).listener != null) {
				view.setOnClickListener(clicked -> ((DefaultListObject) row).listener.onItemClick(row));
			}
			cardView.addView(view);
		}
	}
}

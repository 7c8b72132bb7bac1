/* Stand-in for the card library's card view, which no registry serves: shows one card. */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;

public class CardViewNative extends LinearLayout {
	private Card card;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
		removeAllViews();
		card.show(this);
	}

	public void replaceCard(Card card) {
		setCard(card);
	}
}

/*
 * Stand-in for the support library's SearchView, which comes only as AAR archives that Maven puts on no class path:
 * the platform's SearchView does the work.
 */
package android.support.v7.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {
	public SearchView(Context context) {
		super(context);
	}
}

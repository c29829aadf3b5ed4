/*
 * Holder that caches one history row's child views and its latest position, so recycled rows skip
 * repeated findViewById lookups.
 */
package obratra.adfoc.us;

import android.widget.ProgressBar;
import android.widget.TextView;

public class HistoryViewHolder {

	final HistoryAdapter adapter;
	public Integer position;
	public TextView dateView;
	public TextView yearView;
	public TextView earningsView;
	public ProgressBar progressBar;

	public HistoryViewHolder(HistoryAdapter adapter) {
		this.adapter = adapter;
	}
}

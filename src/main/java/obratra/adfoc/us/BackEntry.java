/*
 * Holds two page numbers that can't change after construction, so an entry pushed on the back
 * stack restores exactly what was shown.
 */
package obratra.adfoc.us;

/**
 * One entry of App's back stack: the page and the pending page that were shown.
 */
class BackEntry {
	private final int page;
	private final int pendingPage;
	
	BackEntry(int page, int pendingPage) {
		this.page = page;
		this.pendingPage = pendingPage;
	}
	
	int getPage() {
		return page;
	}
	
	int getPendingPage() {
		return pendingPage;
	}
}

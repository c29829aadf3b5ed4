/*
 * Holds one WebView's saved scroll fraction and a once-only flag. PictureScrollListener sets the
 * flag, and HtmlViewerFragment.onPause checks it before saving.
 */
package obratra.adfoc.us;

class ScrollPosTag
{
	final HtmlViewerFragment fragment;
	private float scrollPos;
	private boolean restored;
	public ScrollPosTag(HtmlViewerFragment f, float value)
	{
		fragment = f;
		scrollPos = value;
		restored = false;
	}
	public float getScrollPos()
	{
		return scrollPos;
	}
	public void markRestored()
	{
		restored = true;
	}
	public boolean isRestored()
	{
		return restored;
	}
}

/*
 * Signs in to the account or reuses the current session, then downloads and scrapes eleven pages
 * one after another on a background thread, turning the HTML or JSON of each into strings kept in
 * the public fields. onPreExecute loads cached timestamps, bundled fallback texts and the stored
 * API id, then shows a busy fragment. syncAll runs the steps in a fixed order, and each step
 * writes `step` and calls publishProgress so showProgress can label it. Payments depend on the
 * balance row built one step earlier, and every step after the first relies on the session cookie
 * the first one sets up in the shared client. finishSync runs on the UI thread afterwards; only
 * when statusCode ends at 200 does it persist the results, some of them encrypted, and move the
 * navigation on.
 */
package obratra.adfoc.us;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import obratra.adfoc.us.crypto.CryptoException;

/**
 * One instance runs one sync; the AsyncTask framework moves data from doInBackground to
 * onPostExecute, so the fields are the only channel between the two threads.
 */
public class AccountSyncTask extends AsyncTask<Void, Void, Void>
{
	/**
	 * Holds the HTTP status of the latest response, -1 for a request or read failure, or -200 when
	 * the credentials are rejected or a page fails its content check or its parsing. finishSync
	 * treats only 200 as success.
	 */
	public int statusCode;
	public String statusMessage;
	/**
	 * The body of the latest response; the parsing steps cut it down in place as they consume it.
	 */
	public String responseBody;
	/**
	 * The caller must set email and password before execute(): syncAll calls length() on both, so
	 * a null value throws.
	 */
	public String email;
	public String password;
	public String apiId;
	/**
	 * Each result field below holds either scraped HTML or a JSON array serialised to a string,
	 * and stays null when its step does not run or does not finish.
	 */
	public String overview;
	public String news;
	public String rates;
	public String faq;
	public String terms;
	public String privacy;
	public String links;
	public String referrals;
	public String payments;
	public String history;
	public String accountInfo;
	/**
	 * HTTP-date strings sent as If-Modified-Since for the cached pages; a step replaces its value
	 * only after that page downloads and parses.
	 */
	public String ratesLastModified;
	public String faqLastModified;
	public String termsLastModified;
	public String privacyLastModified;

	/**
	 * Written by the background thread before each publishProgress call and read by showProgress
	 * on the UI thread to choose the label.
	 */
	private int step;
	BusyFragment progressFragment;

	protected void onPreExecute()
	{
		super.onPreExecute();

		SharedPreferences settings = App.getPrefs();

		// If nothing is stored yet, the fixed date is used, so the first conditional request asks
		// for any version newer than it.
		ratesLastModified = settings.getString("ratesLastModified", "Sun, 05 May 2013 00:00:00 +0000");
		faqLastModified = settings.getString("faqLastModified", "Sun, 05 May 2013 00:00:00 +0000");
		privacyLastModified = settings.getString("privacyLastModified", "Sun, 05 May 2013 00:00:00 +0000");	
		termsLastModified = settings.getString("termsLastModified", "Sun, 05 May 2013 00:00:00 +0000");

		// When no copy is stored, the bundled asset fills the field, so finishSync saves it even
		// if the download below is skipped as not modified.
		if (settings.getString("rates", "").length() == 0)
		{
			try
			{
				rates = App.readStream(App.getContext().getAssets().open("rates.txt"));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (settings.getString("faq", "").length() == 0)
		{
			try
			{
				faq = App.readStream(App.getContext().getAssets().open("faq.txt"));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (settings.getString("privacy", "").length() == 0)
		{
			try
			{
				privacy = App.readStream(App.getContext().getAssets().open("privacy.txt"));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (settings.getString("terms", "").length() == 0)
		{
			try
			{
				terms = App.readStream(App.getContext().getAssets().open("terms.txt"));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			// A stored API id lets step 10 skip its request. If decryption throws, apiId stays
			// null and the id is fetched again.
			apiId = App.getSession().decrypt(settings.getString("apiID", ""), "");
		} 
		catch (CryptoException e)
		{
			e.printStackTrace();
		}

		// The page numbers passed here are interpreted by App, not by this class.
		App.setCurrentPage(300);
		App.setPendingPage(0);

		progressFragment = new BusyFragment();
		// The busy fragment goes in the middle pane on two-pane layouts and in the left pane
		// otherwise, and it replaces whatever was there.
		App.getActivity().getSupportFragmentManager().beginTransaction().replace(App.isTwoPane() ? R.id.middle_pane : R.id.left_pane, progressFragment).commit();
	}

	/**
	 * Runs on the UI thread through onProgressUpdate. The labels follow the step order in syncAll,
	 * so adding or reordering a step means changing both switches.
	 */
	protected void showProgress(Void... values)
	{
		switch (step)
		{
			case 0:
				// Step 0 has two labels because it either checks an existing session or posts a
				// login.
				progressFragment.setStatus((App.isSignedIn()) ? "Getting stats" : "Signing in");
				break;
			case 1:
				progressFragment.setStatus("Getting payout rates");
				break;
			case 2:
				progressFragment.setStatus("Getting FAQ");
				break;
			case 3:
				progressFragment.setStatus("Getting terms & conditions");
				break;
			case 4:
				progressFragment.setStatus("Getting privacy policy");
				break;
			case 5:
				progressFragment.setStatus("Getting links");
				break;
			case 6:
				progressFragment.setStatus("Getting referrals");
				break;
			case 7:
				progressFragment.setStatus("Getting balance");
				break;
			case 8:
				progressFragment.setStatus("Getting payments");
				break;
			case 9:
				progressFragment.setStatus("Getting account information");
				break;
			case 10:
				progressFragment.setStatus("Finishing up");
				break;
		}
	}

	/**
	 * Sends a HEAD request with If-Modified-Since. It returns the server's Last-Modified value
	 * only when that value parses as strictly later than the given one. It returns null on 304, on
	 * a missing header, on a date that is not later, or on a parse error. If the request itself
	 * throws, it returns the old value, which is non-null, so callers that skip on null still
	 * download the page.
	 */
	private String fetchLastModified(String requestUrl, String lastModified)
	{
		String result = null;
		HttpClient client = App.getHttpClient();
		HttpHead request = new HttpHead(requestUrl);
		HttpResponse response;
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

		// An empty or null value becomes the formatted epoch, so the header is always well formed
		// and any real date compares as newer.
		if (lastModified == null || lastModified.length() == 0)
		{
			lastModified = dateFormat.format(new Date(0));
		}

		request.addHeader("If-Modified-Since", lastModified);

		try
		{
			response = client.execute(request);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Returning the old, non-null value makes the caller download anyway instead of
			// treating the page as unchanged.
			return lastModified;
		}

		// A 304 leaves result null, which callers read as unchanged.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_MODIFIED)
		{
			Header header = response.getFirstHeader("Last-Modified");

			if (header != null)
			{
				try
				{
					// Both dates parse with the same English-locale pattern. For example, a stored
					// "Sun, 05 May 2013 …" compared with a header dated a later day gives a
					// positive result, so the header is kept; an equal or earlier date keeps null.
					if (dateFormat.parse(header.getValue()).compareTo(dateFormat.parse(lastModified)) > 0)
					{
						result = header.getValue();
					}
				}
				catch (ParseException pe)
				{
					pe.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Runs on the worker thread. It returns no value; the outcome is left in statusCode,
	 * statusMessage and the result fields. Any failure returns at once, so statusCode stays 200
	 * only when all eleven steps finish and the last one sets it.
	 */
	protected Void syncAll(Void... params)
	{
		// Empty credentials fail without any network call. The one-second pause keeps the busy
		// screen up long enough to show the step-0 label before the error.
		if (email.length() == 0 || password.length() == 0)
		{
			step = 0;
			this.publishProgress();

			try
			{
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

            statusMessage = "You have entered incorrect login credentials";
            statusCode = -200;
            return null;
		}

		String newLastModified = "";
		HttpResponse response = null;
		HttpClient client = App.getHttpClient();

		// The loop index is the step number, and the same switch order appears in showProgress and
		// in the parsing switch below. Each step sends one request, then the shared block reads
		// the response and the second switch parses it.
		for (int i = 0; i < 11; i++)
		{
			step = i;
			this.publishProgress();

			// These defaults are reset on every step, so a request that throws returns with status
			// -1 and the generic connection message.
			statusMessage = "An error occurred. Please check your connection and try again";
			statusCode = -1;
			responseBody = "";

			switch (step)
			{
				case 0:

					// HTTP Get Session
					if (App.isSignedIn())
					{
						try
						{
							HttpGet request = new HttpGet(App.getBaseUrl() + App.getUserCenterPath());
                            response = client.execute(request);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							return null;
						}
					}

					// HTTP Post Login
					else
					{
						HttpPost request = new HttpPost(App.getBaseUrl() + App.getLoginPath());

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("email", email));
						nameValuePairs.add(new BasicNameValuePair("password", password));

						try
						{
							request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}

						try
						{
							response = client.execute(request); //login
						}
						catch (Exception e)
						{
							e.printStackTrace();
							return null;
						}
					}

					break;

				case 1:

					// Rates never skip on null, unlike steps 2 to 4: the HEAD result is only used
					// as the new timestamp, and the page is always fetched.
					newLastModified = fetchLastModified(App.getCacheUrl() + "adfocus-cache.php?page=rates", ratesLastModified);	

					try
					{
						response = client.execute(new HttpGet(App.getBaseUrl() + App.getRatesPath())); //rates
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return null;
					}

					break;

				case 2:

					newLastModified = fetchLastModified(App.getCacheUrl() + "adfocus-cache.php?page=faq", faqLastModified);	
					
					// Unchanged content skips the download and parsing; the 304 status set here is
					// overwritten when the next step starts.
					if (newLastModified == null)
					{
						statusMessage = "Sync OK";
						statusCode = HttpStatus.SC_NOT_MODIFIED;
						responseBody = "";
						continue;
					}

					try
					{
						response = client.execute(new HttpGet(App.getBaseUrl() + App.getFaqPath())); //faq
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return null;
					}

					break;

				case 3:

					newLastModified = fetchLastModified(App.getCacheUrl() + "adfocus-cache.php?page=terms", termsLastModified);
					
					if (newLastModified == null)
					{
						statusMessage = "Sync OK";
						statusCode = HttpStatus.SC_NOT_MODIFIED;
						responseBody = "";
						continue;
					}

					try
					{
						response = client.execute(new HttpGet(App.getBaseUrl() + App.getTermsPath())); //terms
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return null;
					}

					break;

				case 4:

					newLastModified = fetchLastModified(App.getCacheUrl() + "adfocus-cache.php?page=priv", privacyLastModified);

					if (newLastModified == null)
					{
						statusMessage = "Sync OK";
						statusCode = HttpStatus.SC_NOT_MODIFIED;
						responseBody = "";
						continue;
					}

					try
					{
						response = client.execute(new HttpGet(App.getBaseUrl() + App.getPrivacyPath())); //privacy
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return null;
					}

					break;

				case 5:

					try
					{
						response = client.execute(new HttpGet(App.getBaseUrl() + App.getLinksPath())); //links
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return null;
					}

					break;

				case 6:

					try
					{
						response = client.execute(new HttpGet(App.getBaseUrl() + App.getReferralsPath())); //referrals
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return null;
					}

					break;

				case 7:

					try
					{
						response = client.execute(new HttpGet(App.getBaseUrl() + App.getBalancePath())); //balance
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return null;
					}

					break;

				case 8:

					try
					{
						response = client.execute(new HttpGet(App.getBaseUrl() + App.getBalancePath() + App.getPaymentsPath())); //payments
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return null;
					}

					break;

				case 9:

					try
					{
						response = client.execute(new HttpGet(App.getBaseUrl() + App.getUserCenterPath() + App.getAccountSettingsPath())); //account info
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return null;
					}

					break;

				case 10:

					// A known API id ends the sync with 200 and no request, which is the only way
					// step 10 reaches success without a response.
					if (apiId != null && apiId.length() > 0)
					{
						statusMessage = "Sync OK";
						statusCode = HttpStatus.SC_OK;
						continue;
					}

					try
					{
						response = client.execute(new HttpGet(App.getBaseUrl() + App.getApiPath())); //api id
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return null;
					}

					break;
			}

			// Runs for every step that did not continue. The reason phrase becomes the message, so
			// a non-200 status reaches finishSync with text such as the server's phrase.
			try
			{
				statusCode = response.getStatusLine().getStatusCode();
				statusMessage = response.getStatusLine().getReasonPhrase();
				responseBody = App.readStream(response.getEntity().getContent());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				statusCode = -1;
				return null;
			}

			switch (step)
			{
				case 0:

					switch (statusCode)
					{
						case HttpStatus.SC_OK:

							// A 200 page that lacks the user-centre marker is a failed login. When
							// the page has an error block, the text after its image tag up to the
							// next '<' becomes the message shown to the user.
							if (!responseBody.contains("User Center"))
							{
								if (responseBody.contains("<div class='error-message'>"))
								{
									responseBody = responseBody.substring(responseBody.indexOf("border='0'>") + "border='0'>".length());
									statusMessage = responseBody.substring(0, responseBody.indexOf("<"));
								}
								else
								{
									statusMessage = "You have entered incorrect login credentials";
								}
								statusCode = -200;
								return null;
							}

							App.setSignedIn(true);

							JSONArray arrayOverview = new JSONArray();
							JSONArray arrayOverviewToday = new JSONArray();
							JSONArray arrayOverviewMonth = new JSONArray();
							JSONArray arrayOverviewLifetime = new JSONArray();
							JSONArray arrayHistory = new JSONArray();

							try
							{
								// Each overview row is built as [label, earnings, visits, earnings
								// per thousand visits]. Earnings are read first for today, this
								// month and lifetime, then visits in the same order, each by
								// moving past the next closing strong tag.
								String data = responseBody;
								String todayStartTag = "<strong>Today's Earnings:</strong> ";
								int todayStart = responseBody.indexOf(todayStartTag);
								responseBody = data.substring(todayStart + todayStartTag.length());

								int todayEnd = responseBody.indexOf("</div>");

								data = responseBody.substring(0, todayEnd);
								int index = data.indexOf("&nbsp");

								arrayOverviewToday.put("TODAY");
								arrayOverviewMonth.put("THIS MONTH");
								arrayOverviewLifetime.put("LIFETIME");

								// substring(1, …) drops the first character before the number, and
								// commas are removed so "1,234.50" parses as 1234.50.
								arrayOverviewToday.put(Float.valueOf(data.substring(1, index).replace(",", "")));
								data = data.substring(data.indexOf("</strong> ") + "</strong> ".length());

								arrayOverviewMonth.put(Float.valueOf(data.substring(1, data.indexOf("&nbsp")).replace(",", "")));
								data = data.substring(data.indexOf("</strong> ") + "</strong> ".length());

								arrayOverviewLifetime.put(Float.valueOf(data.substring(1, data.indexOf("<br/>")).replace(",", "")));
								data = data.substring(data.indexOf("</strong> ") + "</strong> ".length());

								// Visit counts start at index 0 and are parsed as integers, so a
								// decimal point here would throw and fail the step.
								arrayOverviewToday.put(Integer.valueOf(data.substring(0, data.indexOf("&nbsp")).replace(",", "")));
								data = data.substring(data.indexOf("</strong> ") + "</strong> ".length());

								arrayOverviewMonth.put(Integer.valueOf(data.substring(0, data.indexOf("&nbsp")).replace(",", "")));
								data = data.substring(data.indexOf("</strong> ") + "</strong> ".length());

								// The lifetime visits end at a space. If there is none, the
								// fallback is "</strong> ".length() - 1 = 9, so the first nine
								// characters are taken.
								index = data.indexOf(" ");
								if (index < 0) index = "</strong> ".length() -1;
								arrayOverviewLifetime.put(Integer.valueOf(data.substring(0, index).replace(",", "")));

								// Earnings per thousand visits, e.g. 2.50 earned over 500 visits
								// gives 2.50 / 500 * 1000 = 5.0. Zero earnings or zero visits
								// store 0.0 and avoid dividing by zero.
								if (arrayOverviewToday.getDouble(1) > 0 && arrayOverviewToday.getInt(2) > 0)
								{
									arrayOverviewToday.put(arrayOverviewToday.getDouble(1) / arrayOverviewToday.getInt(2) * 1000);
								}
								else arrayOverviewToday.put(0.0);

								if (arrayOverviewMonth.getDouble(1) > 0 && arrayOverviewMonth.getInt(2) > 0)
								{
									arrayOverviewMonth.put(arrayOverviewMonth.getDouble(1) / arrayOverviewMonth.getInt(2) * 1000);
								}
								else arrayOverviewMonth.put(0.0);

								if (arrayOverviewLifetime.getDouble(1) > 0 && arrayOverviewLifetime.getInt(2) > 0)
								{
									arrayOverviewLifetime.put(arrayOverviewLifetime.getDouble(1) / arrayOverviewLifetime.getInt(2) * 1000);
								}
								else arrayOverviewLifetime.put(0.0);

								arrayOverview.put(arrayOverviewToday);
								arrayOverview.put(arrayOverviewMonth);
								arrayOverview.put(arrayOverviewLifetime);

								overview = arrayOverview.toString();

								//
								// news messages
								//

								int startDate = responseBody.indexOf("<td class=\"date\">") + "<td class=\"date\">".length();
								responseBody = responseBody.substring(startDate);
								int endDate = responseBody.indexOf("</td>");

								JSONArray arrayNews = new JSONArray();

								// When indexOf misses it returns -1, so startDate becomes the tag
								// length minus one and the test fails, which ends the loop. Each
								// news item is [date cell text, info cell text].
								while (startDate > "<td class=\"date\">".length())
								{
									JSONArray arrayMessage = new JSONArray();
									arrayMessage.put(responseBody.substring(0, endDate));
									responseBody = responseBody.substring(endDate + "</td>".length());

									int startMessage = responseBody.indexOf("<td class=\"info\">") + "<td class=\"info\">".length();
									int endMessage = responseBody.indexOf("</td>");

									arrayMessage.put(responseBody.substring(startMessage, endMessage));

									startDate = responseBody.indexOf("<td class=\"date\">") + "<td class=\"date\">".length();
									responseBody = responseBody.substring(startDate);

									endDate = responseBody.indexOf("</td>");

									arrayNews.put(arrayMessage);
								}

								news = arrayNews.toString();

								//
								// get chart data
								//

								data = responseBody;

								// The chart array is taken from its opening text up to the first
								// ']' in the remaining body.
								int startChartData = responseBody.indexOf("var chartData = [") + "var chartData = [".length();
								int endChartData = responseBody.indexOf("]");

								data = data.substring(startChartData, endChartData);

								JSONArray arrayChartData = new JSONArray();
								double total1000 = 0;
								double highestTotal = 0;
								int ds = data.indexOf("date: \"");
								SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
								SimpleDateFormat sdfOutput = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);

								while (ds > -1)
								{
									JSONArray arrayDay = new JSONArray();
									data = data.substring(ds + "date: \"".length());

									// Dates like 2013-05-05 are rewritten as "May 05, 2013", and
									// each day row becomes [date, earnings string, earnings ×
									// 10000].
									arrayDay.put(sdfOutput.format(sdfInput.parse(data.substring(0, data.indexOf("\"")))));

									data = data.substring(data.indexOf("earnings: \"") + "earnings: \"".length());
									arrayDay.put(data.substring(0, data.indexOf("\"")));
									total1000 = arrayDay.getDouble(1) * 10000;

									arrayDay.put(total1000);

									if (total1000 > highestTotal) highestTotal = total1000;

									ds = data.indexOf("date: \"");

									arrayChartData.put(arrayDay);
								}

								for (int day = 0; day < arrayChartData.length(); day++)
								{
									JSONArray arrayDay = arrayChartData.getJSONArray(day);
									// Rescales the third column to 0–1000 against the highest day.
									// For example, 0.0250 earned gives 250, and with a peak of 500
									// it becomes round(1000.0 / 500 * 250) = 500. getInt truncates
									// the stored double first.
									arrayDay.put(2, Math.round(1000.0 / highestTotal * arrayDay.getInt(2)));
								}

								// Copies the days in reverse, so history lists the last chart
								// entry first.
								for (int day = 0; day < arrayChartData.length(); day++)
								{
									arrayHistory.put(arrayChartData.getJSONArray(arrayChartData.length() - 1 - day));
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							history = arrayHistory.toString();

							break;

						default:

							return null;
					}

					break;

				case 1:

					switch (statusCode)
					{
						case HttpStatus.SC_OK:
							
							if (!responseBody.contains("PAYOUT RATES"))
							{
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							try
							{
								// The timestamp is updated only after the page passed its content
								// check; the slice runs from the NOTE marker to just before the
								// first closing table tag.
								ratesLastModified = newLastModified;
								responseBody = responseBody.substring(responseBody.indexOf("<strong>NOTE:</strong>"));
								rates = responseBody.substring(0, responseBody.indexOf("</table>")) + "<br>";
							}
							catch (Exception e)
							{
								e.printStackTrace();
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							break;

						default:

							return null;
					}

					break;

				case 2:

					switch (statusCode)
					{
						case HttpStatus.SC_OK:

							if (!responseBody.contains("FREQUENTLY ASKED QUESTIONS"))
							{
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							try
							{
								faqLastModified = newLastModified;
								// The FAQ is cut from its intro block to the first closing cell,
								// then to the last closing div inside it. An inline style rule is
								// added at the front so the text is styled when shown.
								responseBody = responseBody.substring(responseBody.indexOf("<div>We've compiled"));
								responseBody = responseBody.substring(0, responseBody.indexOf("</td>"));
								faq = "<style TYPE=\"text/css\">#bold{font-weight: bold;padding-bottom:10px;}</style>";
								faq += responseBody.substring(0, responseBody.lastIndexOf("</div>")) + "<br>";
							}
							catch (Exception e)
							{
								e.printStackTrace();
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							break;

						default:

							return null;
					}

					break;

				case 3:

					switch (statusCode)
					{
						case HttpStatus.SC_OK:

							if (!responseBody.contains("TERMS AND CONDITIONS"))
							{
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							try
							{
								termsLastModified = newLastModified;
								responseBody = responseBody.substring(responseBody.indexOf("<span style=\"font-size 15px;\"><em>Last Modified"));
								terms = responseBody.substring(0, responseBody.indexOf("</table>") + "</table>".length()) + "<br>";
							}
							catch (Exception e)
							{
								e.printStackTrace();
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							break;

						default:

							return null;
					}

					break;

				case 4:

					switch (statusCode)
					{
						case HttpStatus.SC_OK:

							if (!responseBody.contains("PRIVACY POLICY"))
							{
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							try
							{
								privacyLastModified = newLastModified;
								responseBody = responseBody.substring(responseBody.indexOf("<span><em>Last Modified"));
								privacy = responseBody.substring(0, responseBody.indexOf("</td>")) + "<br>";
							}
							catch (Exception e)
							{
								e.printStackTrace();
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							break;

						default:

							return null;
					}

					break;

				case 5:

					//
					// return values for ad links
					//

					switch (statusCode)
					{
						case HttpStatus.SC_OK:

							if (!responseBody.contains("sEcho"))
							{
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							JSONArray arrayLinks;

							try
							{
								JSONArray arrayLink;
								JSONObject json = new JSONObject(responseBody);

								arrayLinks = json.getJSONArray("aaData");

								for (int j = 0; j < arrayLinks.length(); j++)
								{
									arrayLink = arrayLinks.getJSONArray(j);
									// Sets index 10 of every link row to false; org.json pads
									// shorter rows with nulls up to that index.
									arrayLink.put(10, false);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							links = arrayLinks.toString();

							break;

						default:

							return null;
					}

					break;

				case 6:

					//
					// return values for referrals
					//

					switch (statusCode)
					{
						case HttpStatus.SC_OK:

							if (!responseBody.contains("sEcho"))
							{
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							JSONArray arrayReferrals;

							try
							{
								JSONArray arrayReferral;
								JSONObject json = new JSONObject(responseBody);

								SimpleDateFormat sdfInput = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
								SimpleDateFormat sdfOutput = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);

								arrayReferrals = json.getJSONArray("aaData");

								for (int j = 0; j < arrayReferrals.length(); j++)
								{
									arrayReferral = arrayReferrals.getJSONArray(j);
									// Column 3 of each referral goes from a long month name such
									// as "May 5, 2013" to "May 05, 2013"; a date that does not
									// parse fails the whole step.
									arrayReferral.put(3, sdfOutput.format(sdfInput.parse(arrayReferral.getString(3))));
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							referrals = arrayReferrals.toString();

							break;

						default:

							return null;
					}

					break;

				case 7:

					//
					// return values for balance
					//

					switch (statusCode)
					{
						case HttpStatus.SC_OK:

							if (!responseBody.contains("Payment history"))
							{
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							// The red-flag state is set from this page before parsing, so it is
							// recorded even if the parsing below fails.
							App.setRedFlagged(responseBody.contains("Red Flag"));

							JSONArray arrayPayment;
							JSONArray arrayPayments;

							try
							{
								String minPay;

								arrayPayments = new JSONArray();
								arrayPayment = new JSONArray();

								// The minimum-payment note is set aside first because the balance
								// parsing that follows cuts responseBody past it. The single row
								// gets [balance after '$', next two strong values, minimum
								// payment, text after "Payments processed … by" up to the first
								// '.'].
								responseBody = responseBody.substring(responseBody.indexOf("<em>Minimum payment is"));
								minPay = responseBody.substring(0, responseBody.indexOf("</em>"));

								responseBody = responseBody.substring(responseBody.indexOf("<span class=\"balance\""));
								responseBody = responseBody.substring(responseBody.indexOf("$") + 1);
								arrayPayment.put(responseBody.substring(0, responseBody.indexOf("<")));

								responseBody = responseBody.substring(responseBody.indexOf("<strong>") + "<strong>".length());
								arrayPayment.put(responseBody.substring(0, responseBody.indexOf("<")));

								responseBody = responseBody.substring(responseBody.indexOf("<strong>") + "<strong>".length());
								arrayPayment.put(responseBody.substring(0, responseBody.indexOf("<")));

								minPay = minPay.substring(minPay.indexOf("<strong>") + "<strong>".length());
								arrayPayment.put(minPay.substring(0, minPay.indexOf("<")));

								minPay = minPay.substring(minPay.indexOf("Payments processed"));
								minPay = minPay.substring(minPay.indexOf("by") + "by".length() + 1);
								arrayPayment.put(minPay.substring(0, minPay.indexOf(".")));

								arrayPayments.put(arrayPayment);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							payments = arrayPayments.toString();

							break;

						default:

							return null;
					}

					break;

				case 8:

					switch (statusCode)
					{
						case HttpStatus.SC_OK:

							if (!responseBody.contains("sEcho"))
							{
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							JSONArray arrayPayments;

							try
							{
								JSONArray arrayPayment;
								JSONObject json = new JSONObject(responseBody);
								arrayPayments = json.getJSONArray("aaData");

								SimpleDateFormat sdfInput = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
								SimpleDateFormat sdfOutput = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);

								// Step 8 starts from the step-7 JSON in payments, so the order of
								// steps 7 and 8 matters. The result is the balance row followed by
								// the payment rows.
								JSONArray arrayBalance = new JSONArray(payments);

								// Iterating backwards appends the payments in reverse of server
								// order; each date is reformatted and '$' is removed from the
								// amount.
								for (int j = arrayPayments.length() - 1; j > -1; j--)
								{
									arrayPayment = arrayPayments.getJSONArray(j);
									arrayPayment.put(0, sdfOutput.format(sdfInput.parse(arrayPayment.getString(0))));
									arrayPayment.put(1, arrayPayment.getString(1).replace("$", ""));

									arrayBalance.put(arrayPayment);
								}

								arrayPayments = arrayBalance;
							}
							catch (Exception e)
							{
								e.printStackTrace();
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							payments = arrayPayments.toString();

							break;

						default:

							return null;
					}

					break;

				case 9:

					//
					// return values for account settings
					//

					switch (statusCode)
					{
						case HttpStatus.SC_OK:

							if (!responseBody.contains("Account Settings"))
							{
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							JSONArray arrayAccountInfo = new JSONArray();

							try
							{
								// Each field is found by its name, then the value between the
								// quotes after "value=" is taken. The +1 skips the opening quote.
								// The order fixes the indexes finishSync stores: csrf, name,
								// address 1, address 2, city, state, zip, selected country,
								// country list, phone, payment method, PayPal email, wallet,
								// auto-withdrawal.
								responseBody = responseBody.substring(responseBody.indexOf("csrf"));
								responseBody = responseBody.substring(responseBody.indexOf("value=") + "value=".length() + 1);
								arrayAccountInfo.put(responseBody.substring(0, responseBody.indexOf("\"")));

								responseBody = responseBody.substring(responseBody.indexOf("user[name]"));
								responseBody = responseBody.substring(responseBody.indexOf("value=") + "value=".length() + 1);
								arrayAccountInfo.put(responseBody.substring(0, responseBody.indexOf("\"")));

								responseBody = responseBody.substring(responseBody.indexOf("user[address1]"));
								responseBody = responseBody.substring(responseBody.indexOf("value=") + "value=".length() + 1);
								arrayAccountInfo.put(responseBody.substring(0, responseBody.indexOf("\"")));

								responseBody = responseBody.substring(responseBody.indexOf("user[address2]"));
								responseBody = responseBody.substring(responseBody.indexOf("value=") + "value=".length() + 1);
								arrayAccountInfo.put(responseBody.substring(0, responseBody.indexOf("\"")));

								responseBody = responseBody.substring(responseBody.indexOf("user[city]"));
								responseBody = responseBody.substring(responseBody.indexOf("value=") + "value=".length() + 1);
								arrayAccountInfo.put(responseBody.substring(0, responseBody.indexOf("\"")));

								responseBody = responseBody.substring(responseBody.indexOf("user[state]"));
								responseBody = responseBody.substring(responseBody.indexOf("value=") + "value=".length() + 1);
								arrayAccountInfo.put(responseBody.substring(0, responseBody.indexOf("\"")));

								responseBody = responseBody.substring(responseBody.indexOf("user[zipcode]"));
								responseBody = responseBody.substring(responseBody.indexOf("value=") + "value=".length() + 1);
								arrayAccountInfo.put(responseBody.substring(0, responseBody.indexOf("\"")));

								JSONArray arrayCountries = new JSONArray();

								responseBody = responseBody.substring(responseBody.indexOf("user[country]"));
								String responseBodyTemp = responseBody.substring(0, responseBody.indexOf("</select>"));
								String data;

								int startCountry = responseBodyTemp.indexOf("value=");
								int selected = 0;
								JSONArray arrayCountry;
								boolean chosen = false;

								// Each option becomes [text between single quotes, text between
								// '>' and the next '<']. The counter selected counts options until
								// one is chosen, and that count becomes the selected country
								// index.
								while (startCountry > -1)
								{
									arrayCountry = new JSONArray();

									data = responseBodyTemp.substring(responseBodyTemp.indexOf("'") + 1);
									arrayCountry.put(data.substring(0, data.indexOf("'")));

									startCountry = data.indexOf("value=");
									int selectedCheck = 0;

									if (!chosen)
									{
										selectedCheck = data.indexOf("selected>");

										// && binds before ||, so an option is chosen when
										// "selected>" appears before the next value attribute, or
										// when it is the last option. With options A, B
										// (selected), C, index 1 is stored; with no selected
										// option, the last index is stored.
										if (selectedCheck > -1 && startCountry > selectedCheck || startCountry == -1)
										{
											arrayAccountInfo.put(selected);
											chosen = true;
										}

										selected ++;
									}

									responseBodyTemp = data.substring(data.indexOf(">") + 1);
									data = responseBodyTemp;
									arrayCountry.put(data.substring(0, data.indexOf("<")));

									arrayCountries.put(arrayCountry);
								}

								arrayAccountInfo.put(arrayCountries);

								responseBody = responseBody.substring(responseBody.indexOf("user[phone]"));
								responseBody = responseBody.substring(responseBody.indexOf("value=") + "value=".length() + 1);
								arrayAccountInfo.put(responseBody.substring(0, responseBody.indexOf("\"")));

								// The payment method is stored as 0 when the PayPal radio is
								// checked and as 1 otherwise; the search covers only the text
								// after the phone field.
								if (responseBody.indexOf("name=\"user[payment_method]\" value=\"paypal\" checked") > -1)
								{
									arrayAccountInfo.put(0);
								}
								else arrayAccountInfo.put(1);

								responseBody = responseBody.substring(responseBody.indexOf("user[email_paypal]"));
								responseBody = responseBody.substring(responseBody.indexOf("value=") + "value=".length() + 1);
								arrayAccountInfo.put(responseBody.substring(0, responseBody.indexOf("\"")));

								responseBody = responseBody.substring(responseBody.indexOf("user[bitcoin_wallet]"));
								responseBody = responseBody.substring(responseBody.indexOf("value=") + "value=".length() + 1);
								arrayAccountInfo.put(responseBody.substring(0, responseBody.indexOf("\"")));

								// Two spacings of the checked attribute are accepted, and a match
								// stores 1, otherwise 0.
								if (responseBody.indexOf("name=\"user[automatic_withdrawal]\" value=\"1\"  checked") > -1 
										|| responseBody.indexOf("name=\"user[automatic_withdrawal]\" value=\"1\" checked") > -1)
								{
									arrayAccountInfo.put(1);
								}
								else arrayAccountInfo.put(0);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							accountInfo = arrayAccountInfo.toString();

							break;

						default:

							return null;
					}

					break;

				case 10:

					//
					// get api id
					//

					switch (statusCode)
					{
						case HttpStatus.SC_OK:

							if (!responseBody.contains("API"))
							{
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							try
							{
								// The id is the text between the key query parameter and the
								// following url parameter in the first API link on the page.
								responseBody = responseBody.substring(responseBody.indexOf("api/?key=") + "api/?key=".length());
								apiId = responseBody.substring(0, responseBody.indexOf("&url="));
							}
							catch (Exception e)
							{
								e.printStackTrace();
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}

							break;

						default:

							return null;
					}
			}
		}

		// Reaching here means every step finished, so statusCode is the 200 left by step 10.
		return null;
	}

	/**
	 * Does nothing when the task was cancelled. Otherwise it saves and navigates on success, or
	 * goes back with an error message, and it always shows a toast with the final message.
	 */
	protected void finishSync(Void result)
	{
		if (!isCancelled())
		{
			if (statusCode == HttpStatus.SC_OK)
			{
				App.setSignedIn(true);
				
				// If the entry on top of the back stack is page 100, it is removed so that going
				// back afterwards skips it.
				if (!App.getBackStack().empty() && ((BackEntry) App.getBackStack().peek()).getPage() == 100) App.getBackStack().pop();

				SharedPreferences.Editor settings = App.getPrefsEditor();
				settings.putBoolean("validUser", true);
				// The credentials are saved encrypted, and the temporary copies are removed only
				// after a successful sync.
				settings.putString("email", App.getSession().encrypt(email, ""));
				settings.putString("password", App.getSession().encrypt(password, ""));
				settings.remove("tempEmail");
				settings.remove("tempPassword");

				if (App.isRedFlagged())
				{
					settings.putBoolean("redFlag", true);
				}
				else
				{
					settings.remove("redFlag");
				}

				// Only non-empty results overwrite stored values, so a page skipped as unchanged
				// keeps its saved copy; writing new text also clears its saved scroll position.
				if (overview != null && overview.length() > 0) settings.putString("overview", overview);
				if (rates != null && rates.length() > 0)
				{
					settings.putString("rates", rates);
					settings.remove("ratesScrollPos");
				}
				if (faq != null && faq.length() > 0)
				{
					settings.putString("faq", faq);
					settings.remove("faqScrollPos");
				}
				if (privacy != null && privacy.length() > 0)
				{
					settings.putString("privacy", privacy);
					settings.remove("privacyScrollPos");
				}
				if (terms != null && terms.length() > 0)
				{
					settings.putString("terms", terms);
					settings.remove("termsScrollPos");
				}
				if (links != null && links.length() > 0) settings.putString("links", links);
				if (referrals != null && referrals.length() > 0) settings.putString("referrals", referrals);
				if (payments != null && payments.length() > 0) settings.putString("payments", payments);
				if (accountInfo != null && accountInfo.length() > 0) settings.putString("accountInfo", App.getSession().encrypt(accountInfo, ""));
				if (apiId != null && apiId.length() > 0) settings.putString("apiID", App.getSession().encrypt(apiId, ""));
				if (news != null && news.length() > 0) settings.putString("news", news);
				if (history != null && history.length() > 0) settings.putString("history", history);

				// The four timestamps are always written, including values carried over unchanged
				// from onPreExecute.
				settings.putString("ratesLastModified", ratesLastModified);
				settings.putString("faqLastModified", faqLastModified);
				settings.putString("privacyLastModified", privacyLastModified);
				settings.putString("termsLastModified", termsLastModified);
				settings.commit();

				App.setValidUser(true);
				App.setEmail(email);
				App.setPassword(password);

				statusMessage = "Sync OK";

				// A red-flagged account goes to page 107 with an empty back stack. Without an
				// activity, only a pending refresh is marked.
				if (App.isRedFlagged())
				{
					if (App.getActivity() != null)
					{
						App.navigateTo(1, 107, false);
						App.getBackStack().clear();
					}
					else App.setRefreshPending(true);
				}
				else
				{
					if (App.getActivity() != null)
					{
						if (!App.getBackStack().empty())
						{
							App.goBack();
						}
						else App.navigateTo(1, 0, false);
					}
					else App.setRefreshPending(true);
				}
			}
			else
			{
				// Only the server's exact "Bad Gateway" reason phrase is replaced with a clearer
				// message.
				if (statusMessage.contentEquals("Bad Gateway")) statusMessage = "(Bad Gateway) adfoc.us is offline or busy, try again in a few minutes";

				// On failure, navigation goes back if there is a back stack and an activity; with
				// an empty stack it goes to page 100.
				if (!App.getBackStack().empty())
				{
					if (App.getActivity() != null) App.goBack();
				}
				else App.navigateTo(100, 0, false);
			}

			App.showToast(statusMessage);
		}
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// The framework calls this on its worker thread; all network work is in syncAll.
		return syncAll(params);
	}

	@Override
	protected void onPostExecute(Void result)
	{
		// Runs on the UI thread after syncAll returns, so finishSync can touch fragments and
		// preferences.
		finishSync(result);
	}

	@Override
	 protected void onProgressUpdate(Void... values)
	{
		// Delivers each publishProgress call from syncAll to the busy fragment on the UI thread.
		showProgress(values);
	}
}

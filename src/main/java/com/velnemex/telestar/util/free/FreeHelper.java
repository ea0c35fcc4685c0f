/*
 * Connects to a subscriber account on a remote recorder web service and schedules recordings by
 * building query URLs for it. Login posts the credentials, takes the session id and idt from the
 * final redirected URL, then getDetails downloads the recorder page and cuts the channel and disk
 * arrays out of its script text as JSON. Each network call runs on its own new thread and reports
 * through a listener on that thread. The session ids, channel list and map, and disk list are
 * shared fields written by these threads and read by registerProgramAiring, so recording needs a
 * completed connect first. Saved credentials are kept on success and cleared on any failure or
 * disconnect.
 */
package com.velnemex.telestar.util.free;

import android.util.Log;
import android.util.SparseArray;

import com.velnemex.telestar.model.TVHttpClient;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.util.AccountConnectorHelper;
import com.velnemex.telestar.util.PVRHelper;
import com.velnemex.telestar.util.SecuredSettingsHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeHelper implements PVRHelper, AccountConnectorHelper {
	
	private static final String TAG = "FreeHelper";
	
	private static FreeHelper sInstance = null;
	
	/**
	 * Lazily creates the single instance; the first call also starts a background login with saved
	 * credentials, so isConnected stays false until that login and its detail fetch finish.
	 */
	public static FreeHelper getInstance() {
		if (sInstance == null) {
			sInstance = new FreeHelper();
			// Try connection with current credentials
			String login = sInstance.getLogin();
			String password = sInstance.getPassword();
			if(login != null && password != null) {
				// No listener, we don't need to know if it failed
				sInstance.doConnectWithLogin(login, password, null);
			}
		}
		return sInstance;
	}
	
	/**
	 * Set true only once both login and getDetails succeed.
	 */
	private boolean mConnected = false;
	
	/**
	 * Session identifiers parsed from the post-login URL and sent as id and idt on every later
	 * request.
	 */
	private String mID;
	private String mIDT;
	
	/**
	 * Channels keyed by their id, looked up with the airing's channel zap code when recording.
	 */
	private SparseArray<FreeChannel> mChannelsByIds;
	private List<FreeChannel> mChannels;
	private List<FreeDisk> mDisks;
	
	private FreeHelper() {}
	
	/**
	 * Reads the whole stream as text, adding a newline after each line, and always closes the
	 * stream; a read error is printed and whatever was read so far is returned.
	 */
	private static String convertStreamToString(InputStream is) {
	    BufferedReader br = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line;
	    try {
	        while ( (line = br.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e1) {
	        e1.printStackTrace();
	    } finally {
	        try {
	        	is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}

	
	@Override
	public boolean isConnected() {
		return this.mConnected;
	}
	
	@Override
	public void setConnected(boolean connected) {
		this.mConnected = connected;
		// Disconnecting drops the session ids; the channel and disk lists are left as they were.
		if(!connected) {
			this.mID = null;
			this.mIDT = null;
		}
	}
	
	@Override
	public String getLogin() {
		return SecuredSettingsHelper.getInstance().getFreeLogin();
	}
	
	@Override
	public String getPassword() {
		return SecuredSettingsHelper.getInstance().getFreePassword();
	}
	
	@Override
	public void doConnectWithLogin(String login, String password, AccountConnectorHelperListener listener) {
		final AccountConnectorHelperListener listener1 = listener;
		final String login1 = login;
		final String password1 = password;
		
		Thread t = new Thread() {
			@Override
			public void run() {
				// Login
				HttpClient client = new DefaultHttpClient();
				// The login form is posted with "login" and "pass" fields.
				HttpPost request = new HttpPost("https://subscribe.free.fr/login/login.pl");
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("login", login1));
				nameValuePairs.add(new BasicNameValuePair("pass", password1));
				
				try {
					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					// DefaultHttpClient follows redirects, and the context keeps the last request
					// sent, whose URL carries the session ids.
					HttpContext context = new BasicHttpContext();
					HttpResponse response = client.execute(request, context);
					
					int statusCode = response.getStatusLine().getStatusCode();
					Log.d(TAG, "statusCode = "+statusCode);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						
						// Rebuilds the final URL from the last request; a relative URI is prefixed
						// with the target host.
						HttpUriRequest currentReq =
								(HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
						HttpHost currentHost =
								(HttpHost)  context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
						
						final String currentUrl;
						if (currentReq.getURI().isAbsolute()) {
							currentUrl = currentReq.getURI().toString();
						} else {
							currentUrl = currentHost.toURI() + currentReq.getURI();
						}
						Log.d(TAG, "currentUrl = "+currentUrl);
						
						// Example: ".../page?id=abc&idt=xyz" splits at "&idt=" into
						// ".../page?id=abc" and "xyz", then at "?id=" giving id "abc"; a URL
						// lacking either marker makes the index access throw, which is handled as
						// a failed login.
						String idsArray1[] = currentUrl.split("\\&idt=");
						String idsArray2[] = idsArray1[0].split("\\?id=");
						mID = idsArray2[1];
						mIDT = idsArray1[1];
						Log.d(TAG, "ID = "+mID);
						Log.d(TAG, "IDT = "+mIDT);
					}
					else {
						throw new IOException(response.getStatusLine().toString());
					}
					
					// Credentials are saved only when the detail fetch yields at least one channel
					// and one disk; any other status resets the connection and clears them.
					getDetails(new AccountConnectorHelperListener() {
						@Override
						public void onCompletion(int status) {
							if(status == COMPLETION_NO_ERROR) {
								mConnected = true;
								SecuredSettingsHelper.getInstance().setFreeLogin(login1);
								SecuredSettingsHelper.getInstance().setFreePassword(password1);
								
								if(listener1 != null) {
									listener1.onCompletion(COMPLETION_NO_ERROR);
								}
							}
							else {
								setConnected(false);
								SecuredSettingsHelper.getInstance().setFreeLogin(null);
								SecuredSettingsHelper.getInstance().setFreePassword(null);
								
								if(listener1 != null) {
									listener1.onCompletion(status);
								}
							}
						}
					});
				}
				catch (Exception e) {
					e.printStackTrace();
					
					// Any failure before getDetails, such as a non-200 status or a URL without the
					// ids, clears saved credentials and reports COMPLETION_ERROR_DEFAULT.
					setConnected(false);
					SecuredSettingsHelper.getInstance().setFreeLogin(null);
					SecuredSettingsHelper.getInstance().setFreePassword(null);
					
					if(listener1 != null) {
						listener1.onCompletion(COMPLETION_ERROR_DEFAULT);
					}
				}
				finally {
					// Releases this client's connections either way; getDetails uses its own
					// client.
					client.getConnectionManager().shutdown();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Fetches the recorder page with the current session ids on a new thread, parses the channel
	 * and disk arrays and reports through the listener; network or parse errors report
	 * COMPLETION_ERROR_FAILURE.
	 */
	private void getDetails(final AccountConnectorHelperListener listener) {
		Thread t = new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				
				if(TVHttpClient.USER_AGENT != null) {
					client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, TVHttpClient.USER_AGENT);
				}
				
				String path =
						String.format("https://adsls.free.fr/magneto.pl?id=%s&idt=%s&detail=1", mID, mIDT);
				HttpGet request = new HttpGet(path);
				
				try {
					HttpResponse response =	client.execute(request);
					
					int statusCode = response.getStatusLine().getStatusCode();
					Log.d(TAG, "statusCode = "+statusCode);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String data = convertStreamToString(response.getEntity().getContent());
						// Each array starts after its "var ... = " marker and ends at the first
						// "}];", keeping "}]" so the cut text is a complete JSON array; text that
						// is not a valid array makes parsing throw.
						int posChannels = data.indexOf("var serv_a = ");
						int posDisks = data.indexOf("var disk_a = ");
						
						String strChannels = data.substring(posChannels + "var serv_a = ".length());
						strChannels = strChannels.substring(0, strChannels.indexOf("}];") + 2);
						Log.d(TAG, "strChannels = "+strChannels);
						parseChannels(strChannels);
						
						String strDisks = data.substring(posDisks + "var disk_a = ".length());
						strDisks = strDisks.substring(0, strDisks.indexOf("}];") + 2);
						Log.d(TAG, "strDisks = "+strDisks);
						parseDisks(strDisks);
						
						// Completion
						if(listener != null) {
							// Both lists must be non-empty for success, since recording needs a
							// channel and a target disk.
							int status =
									((mChannels.size() > 0) && (mDisks.size() > 0)) ? COMPLETION_NO_ERROR : COMPLETION_ERROR_DEFAULT;
							listener.onCompletion(status);
						}
					}
					else {
						throw new IOException(response.getStatusLine().toString());
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					if(listener != null) {
						listener.onCompletion(COMPLETION_ERROR_FAILURE);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Replaces the list and id map with fresh ones in array order; channels sharing an id leave
	 * only the last one in the map.
	 */
	private void parseChannels(String data) throws JSONException {
		JSONArray jsonArray = new JSONArray(data);
		int length = jsonArray.length();
		
		this.mChannels = new ArrayList<FreeChannel>(length);
		this.mChannelsByIds = new SparseArray<FreeChannel>(length);
		
		for(int i = 0; i < length; i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			FreeChannel channel = new FreeChannel(jsonObject);
			this.mChannels.add(channel);
			this.mChannelsByIds.put(channel.id, channel);
		}
	}
	/**
	 * Replaces the disk list with one entry per array element, in order.
	 */
	private void parseDisks(String data) throws JSONException {
		JSONArray jsonArray = new JSONArray(data);
		int length = jsonArray.length();
		
		this.mDisks = new ArrayList<FreeDisk>(length);
		
		for(int i = 0; i < length; i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			FreeDisk disk = new FreeDisk(jsonObject);
			this.mDisks.add(disk);
		}
	}
	
	@Override
	public void doDisconnect(AccountConnectorHelperListener listener) {
		// Local only: no request is sent, and success is reported at once on the calling thread.
		setConnected(false);
		
		SecuredSettingsHelper.getInstance().setFreeLogin(null);
		SecuredSettingsHelper.getInstance().setFreePassword(null);
		
		if(listener != null) {
			listener.onCompletion(COMPLETION_NO_ERROR);
		}
	}
	
	/**
	 * Returns the first service whose description contains "(auto)", otherwise the first service;
	 * a channel with no services makes get(0) throw.
	 */
	private FreeChannelService getAutoChannelServiceForChannel(FreeChannel channel) {
		for(FreeChannelService service : channel.services) {
			if(service.desc.indexOf("(auto)") != -1) {
				return service;
			}
		}
		
		return channel.services.get(0);
	}
	
	/**
	 * Matches runs of combining marks, which NFD decomposition splits off accented letters, so "é"
	 * ends up as "e".
	 */
	private static final Pattern DIACRITICS_AND_FRIENDS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
	private static String stripDiacritics(String str) {
	    String normalized = Normalizer.normalize(str, Normalizer.Form.NFD);
	    return DIACRITICS_AND_FRIENDS.matcher(normalized).replaceAll("");
	}
	
	/**
	 * Schedules a recording with one GET carrying channel, service, date, time, duration, title
	 * and target disk, on a new thread. Success needs a 200 response, a final URL without "error"
	 * and a page without the error phrase; any exception, including an unknown channel id, reports
	 * false.
	 */
	@Override
	public void registerProgramAiring(final TVProgramAiring programAiring,
			final long startDelta, final long endDelta,
			final PVRHelperListener listener) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// Params
					int channelId = programAiring.channel.zapCode;
					
					FreeChannel channel = mChannelsByIds.get(channelId);
					FreeChannelService serv = getAutoChannelServiceForChannel(channel);
					int serviceId = serv.id;
					
					SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
					
					// Times are in seconds. Example: start 72000, runtime 3600, startDelta -300,
					// endDelta 600 give newStart 71700 and newEnd 76200, so duration is 4500 / 60
					// = 75 minutes.
					long newStart = programAiring.start + startDelta;
					long newEnd = programAiring.start + programAiring.runtime + endDelta;
					
			        Date date = new Date(newStart * 1000L);
			        // Date, hour and minute follow the device's default time zone.
			        Calendar cal = Calendar.getInstance();
			        cal.setTime(date);
			        
			        String dateStr = formatter.format(date);
					int hour = cal.get(Calendar.HOUR_OF_DAY);
					int minutes = cal.get(Calendar.MINUTE);
					int duration = (int)((newEnd - newStart) / 60L);
					
					// Accents are stripped before URL-encoding so the title goes out as plain
					// letters.
					String showName = URLEncoder.encode(FreeHelper.stripDiacritics(programAiring.title), "UTF-8");
					
					// Prefers the disk labelled "internal-disk", ignoring case, and otherwise
					// falls back to the first disk.
					FreeDisk disk = mDisks.get(0);
					for(FreeDisk d : mDisks) {
						if(d.label.equalsIgnoreCase("internal-disk")) {
							disk = d;
							break;
						}
					}
					int whereId = disk.id;
					
					// "%02d" pads hour and minutes to two digits, and "%%27" yields a literal
					// "%27", an encoded apostrophe, in the submit value.
					String path =
						String.format("https://adsls.free.fr/magneto.pl?id=%s&idt=%s&chaine=%d&service=%d&date=%s&heure=%02d&minutes=%02d&duree=%d&emission=%s&where_id=%d&submit=PROGRAMMER+L%%27ENREGISTREMENT",
								mID, mIDT, channelId, serviceId, dateStr, hour, minutes, duration, showName, whereId);
					Log.d(TAG, "path = "+path);
					
					HttpClient client = new DefaultHttpClient();
					
					if(TVHttpClient.USER_AGENT != null) {
						client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, TVHttpClient.USER_AGENT);
					}
					
					HttpGet request = new HttpGet(path);
					
					HttpContext context = new BasicHttpContext();
					HttpResponse response = client.execute(request, context);
					
					int statusCode = response.getStatusLine().getStatusCode();
					Log.d(TAG, "statusCode = "+statusCode);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						
						HttpUriRequest currentReq =
								(HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
						HttpHost currentHost =
								(HttpHost)  context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
						
						final String currentUrl;
						if (currentReq.getURI().isAbsolute()) {
							currentUrl = currentReq.getURI().toString();
						} else {
							currentUrl = currentHost.toURI() + currentReq.getURI();
						}
						Log.d(TAG, "currentUrl = "+currentUrl);
						
						// A 200 status alone is not taken as success: the final URL and then the
						// page body are both checked for error markers.
						if(currentUrl.indexOf("error") != -1) {
							throw new Exception("Bad response url: " + currentUrl);
						}
						
						String data = convertStreamToString(response.getEntity().getContent());
						if(data.indexOf("Des erreurs sont survenues :") != -1) {
							throw new Exception("Bad response in data");
						}
					}
					else {
						throw new IOException(response.getStatusLine().toString());
					}
					
					if(listener != null) {
						listener.onCompletion(true);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					if(listener != null) {
						listener.onCompletion(false);
					}
				}
			}
		};
		t.start();
	}
	
	@Override
	public void cancelProgramAiring(TVProgramAiring programAiring, PVRHelperListener listener) {
		// Not supported
		if(listener != null) {
			listener.onCompletion(true);
		}
	}
	
	@Override
	public boolean supportsRecurrence() {
		return false;
	}
	
	@Override
	public List<String> getRecurrenceOptions() {
		// Null rather than a list, in line with supportsRecurrence returning false.
		return null;
	}
}

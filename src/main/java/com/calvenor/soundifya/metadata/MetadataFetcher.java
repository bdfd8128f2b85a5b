/*
 * Looks up track metadata, cover art and time-synced lyrics over HTTP, and publishes the results
 * into shared GlobalApp state. A request runs either as a JsonFetchThread (track info, iTunes or
 * Spotify search) or as a subtitle thread from fetchInBackground. Each one downloads JSON and
 * hands it to the matching parse method on the static instance, which is the most recently
 * constructed fetcher. parseTrackInfo fills lyricsModel, wakes a waiter on it, then moves on to an
 * artwork search and fetchSubtitles, whose result parseLyrics turns into trackInfoList and caches
 * in preferences. A failed download is stored as pendingRequest and replayed through
 * RequestDispatcher 60 s later by the UI-thread handler. cancel sets cancelled, which
 * parseTrackInfo, parseSubtitles, parseLyrics and parseSpotify check before touching shared state.
 */
package com.calvenor.soundifya.metadata;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.model.AudioModel;
import com.calvenor.soundifya.model.CachedTrackInfo;
import com.calvenor.soundifya.model.TagValue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataFetcher {
	/**
	 * Created on the UI thread by the runnable the constructor posts, so retryRunnable runs there.
	 * cancel checks it for null before use.
	 */
	Handler handler;
	/**
	 * Thread running fetchUrl for subtitles, kept so cancel and RequestDispatcher can interrupt
	 * it.
	 */
	Thread subsThread;
	/**
	 * Static, so these threads are shared by every fetcher: cancel on one instance stops threads
	 * another instance started.
	 */
	static RequestDispatcher dispatcher;
	static JsonFetchThread trackInfoThread, searchThread;
	/**
	 * track is the file the current request is for, or null after requestJson. originalTrack is
	 * currentTrack captured at construction and compared before any lyrics view update.
	 */
	AudioModel track, originalTrack;
	Context context;
	Activity activity;
	/**
	 * Playlist index captured at construction and passed to every recognition call and artwork
	 * update.
	 */
	int trackIndex;
	/**
	 * Set only by cancel and never cleared in this class, so a cancelled fetcher stays inert; the
	 * next track needs a new fetcher.
	 */
	Boolean cancelled = false;
	/**
	 * Last constructed fetcher. Background threads call back into it, not into the fetcher that
	 * started them.
	 */
	static MetadataFetcher instance;
	/**
	 * Captures currentTrack and lastPlayedIndex now, so later comparisons refer to the track
	 * playing at construction. The Handler is built inside runOnUiThread so it binds to the main
	 * looper even when the constructor runs on a background thread.
	 */
	public MetadataFetcher(Context context, Activity activity) {
		this.context = context;
		originalTrack = GlobalApp.currentTrack;
		trackIndex = GlobalApp.lastPlayedIndex;
		instance = this;
		this.activity = activity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handler = new Handler();				
			}
		});
	}	
	/**
	 * Replays pendingRequest on a fresh RequestDispatcher. The TagValue name, value and selected
	 * fields hold url, type and fromSearch, as written by storePending. Does nothing once cancel
	 * has cleared pendingRequest.
	 */
	public static void startPendingRequest() {
		if(pendingRequest != null) {
			dispatcher = new RequestDispatcher(pendingRequest.getName(), pendingRequest.getValue(), pendingRequest.isSelected());
			dispatcher.start();
		}		
	}
	/**
	 * Remembers track so parseTrackInfo can copy its path and display name and pass it to
	 * recognition. The reply is parsed on the static trackInfoThread.
	 */
	public void requestTrackInfo(String url, String type, Boolean fromSearch, AudioModel track) {
		this.track = track;
		trackInfoThread = new JsonFetchThread(url, type, fromSearch);
		trackInfoThread.start();		
	}
	/**
	 * Same as requestTrackInfo but without a file: clearing track makes parseTrackInfo fall back
	 * to currentTrack for recognition and leave the new model's path unset.
	 */
	public void requestJson(String url, String type, Boolean fromSearch) {
		track = null;
		trackInfoThread = new JsonFetchThread(url, type, fromSearch);
		trackInfoThread.start();
	}
	// last failed request, replayed by retryRunnable
	static TagValue pendingRequest;
	/**
	 * Posted by scheduleRefresh 60 s after a failure and removed by cancel.
	 */
	Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			startPendingRequest();
		}
	}; 
	/**
	 * Runs on the fetch thread. Status 200 with a track fills lyricsModel and moves on to artwork
	 * and subtitles. Status 200 without a track, and status 404, both mark the lookup failed and
	 * hand the track to recognition. Any other status code changes nothing. A missing key throws
	 * JSONException back to JsonFetchThread, which only prints it.
	 */
	public void parseTrackInfo(JSONObject json, Boolean fromSearch) throws JSONException {	
		if(!cancelled) {
			String status_code = json.getJSONObject("message").getJSONObject("header").getString("status_code");
	        if(status_code.equals("200")) {
	        	JSONObject trackJson = null;
	        	Boolean noTrackFound = true;
	            // A search reply holds a track_list array, and only its first entry is used; a
	            // matcher reply holds a single track object.
	            if(fromSearch) {
	            	if(json.getJSONObject("message").getJSONObject("body").getJSONArray("track_list").optJSONObject(0) != null) {
	            		trackJson = json.getJSONObject("message").getJSONObject("body").getJSONArray("track_list").getJSONObject(0).getJSONObject("track");
	            		noTrackFound = false;
	    			} else {
	    				System.err.println("Initialize gracenote now >> search");
	    				
	    				// mxmFetched and mxmFailed are set before notify so the thread waiting on
	    				// lyricsModel sees the outcome when it wakes.
	    				GlobalApp.mxmFetched = true;
	    				GlobalApp.mxmFailed = true;
	    				synchronized(GlobalApp.lyricsModel) {
	    					GlobalApp.lyricsModel.notify();
	    	    		}
	    				// originalTrack holds currentTrack as it was at construction. The lyrics
	    				// view is touched only while currentTrack still equals it, so a fetcher for
	    				// an older track leaves the view alone.
	    				if(!cancelled && GlobalApp.currentTrack.equals(originalTrack)) {
	    					GlobalApp.noSyncedLyrics = true;
	    					if(GlobalApp.playerActivity != null && GlobalApp.playerActivity.lyricsView != null) {
	    						GlobalApp.playerActivity.lyricsView.resumeSubtitle();
	    					}
	    				}
	    				// Recognition gets the requested file when there is one, otherwise
	    				// whatever is playing now.
	    				if(this.track != null) {
	    	            	GlobalApp.recognizer.startRecognition(this.track, trackIndex);	            		
	    	            } else {
	    	            	GlobalApp.recognizer.startRecognition(GlobalApp.currentTrack, trackIndex);
	    	            }
	    			}	            	
	            } else {
	            	if(json.getJSONObject("message").getJSONObject("body").optJSONObject("track") != null) {
	            		trackJson = json.getJSONObject("message").getJSONObject("body").getJSONObject("track");	            		
	            		noTrackFound = false;
	    			} else {
	    				System.err.println("Initialize gracenote now >> matcher");
	    				GlobalApp.mxmFetched = true;
	    				GlobalApp.mxmFailed = true;
	    				synchronized(GlobalApp.lyricsModel) {
	    					GlobalApp.lyricsModel.notify();
	    	    		}
	    				if(!cancelled && GlobalApp.currentTrack.equals(originalTrack)) {
	    					GlobalApp.noSyncedLyrics = true;
	    					if(GlobalApp.playerActivity != null && GlobalApp.playerActivity.lyricsView != null) {
	    						GlobalApp.playerActivity.lyricsView.resumeSubtitle();
	    					}
	    				}
	    				if(this.track != null) {
	    	            	GlobalApp.recognizer.startRecognition(this.track, trackIndex);	            		
	    	            } else {
	    	            	GlobalApp.recognizer.startRecognition(GlobalApp.currentTrack, trackIndex);
	    	            }
	    			}
	            }
	        	// The failure branches above have already notified the waiter and started
	        	// recognition, so nothing is left to do.
	        	if(noTrackFound) {return;}
	        	// track object
		    	String track_name = trackJson.getString("track_name");
		    	String album_name = trackJson.getString("album_name");
		        String artist_name = trackJson.getString("artist_name");
		        String cover_art;
		        
		        // On a fast network, the 500px cover is tried first, then the 350px one. If both
		        // are empty, mxmCoverMissing is set.
		        if(GlobalApp.networkFast) {
		        	cover_art = trackJson.getString("album_coverart_500x500");
		        	if(cover_art.equals("")) {
		        		cover_art = trackJson.getString("album_coverart_350x350");
		            }
		            if(cover_art.equals("")) {
		            	GlobalApp.mxmCoverMissing = true;	            	
		            }
		        } else {
		        	cover_art = trackJson.getString("album_coverart_350x350");
		            if(cover_art.equals("")) {
		            	GlobalApp.mxmCoverMissing = true;	            	
		            }	        	
		        }		            
		        
		        String track_id = trackJson.getString("track_id");
		        String spotify_id = trackJson.getString("track_spotify_id");
		        String release_date = trackJson.getString("first_release_date");
		        // Keeps only the year, e.g. "2013-05-20" becomes "2013"; an empty date stays
		        // empty.
		        if(release_date.length() > 0) {
		        	release_date = release_date.substring(0, 4);	
		        }
		        String genre_name = "";
		        // Genre is the first entry of music_genre_list, or empty when that entry is null
		        // or absent, since isNull is also true for a missing index.
		        if(!trackJson.getJSONObject("primary_genres").getJSONArray("music_genre_list").isNull(0)) {
		            genre_name = trackJson.getJSONObject("primary_genres").getJSONArray("music_genre_list").
		    				getJSONObject(0).getJSONObject("music_genre").getString("music_genre_name");	
		        }
		        String track_rating = trackJson.getString("track_rating");
		        String has_lyrics = trackJson.getString("has_lyrics");
				String has_subtitles = trackJson.getString("has_subtitles");
				String lyrics_id = trackJson.getString("lyrics_id");
				String subtitle_id = trackJson.getString("subtitle_id");
				String explicit = trackJson.getString("explicit");
		        
				
				// Separate model used for recognition; it carries the requested file's path and
				// display name when track is set.
				AudioModel audioModel = new AudioModel();
		        audioModel.setTitle(track_name);
		    	audioModel.setAlbum(album_name);
		        audioModel.setArtist(artist_name);		        
		        
		        if(this.track != null) {
			    	audioModel.setDataPath(this.track.getDataPath());
			        audioModel.setDisplayName(this.track.getDisplayName());		        	
		        }	

		        // lyricsModel is shared; its fields are written here before the notify below so a
		        // woken waiter reads the new values.
		        GlobalApp.lyricsModel.setTitle(track_name);
				GlobalApp.lyricsModel.setAlbum(album_name);
				GlobalApp.lyricsModel.setArtist(artist_name);			
				GlobalApp.lyricsModel.setCoverArtUrl(cover_art);
				GlobalApp.lyricsModel.setTrackId(track_id);
				GlobalApp.lyricsModel.setYear(release_date);
				GlobalApp.lyricsModel.setGenre(genre_name);
				GlobalApp.lyricsModel.setTrackRating(track_rating);
				GlobalApp.lyricsModel.setHasLyrics(has_lyrics);
				GlobalApp.lyricsModel.setHasSubtitles(has_subtitles);
				GlobalApp.lyricsModel.setLyricsId(lyrics_id);
				GlobalApp.lyricsModel.setSubtitleId(subtitle_id);
				GlobalApp.lyricsModel.setExplicit(explicit);
				GlobalApp.lyricsModel.setSpotifyId(spotify_id);
				
		        GlobalApp.mxmFetched = true;
		        // On the player screen the iTunes artwork search starts instead of recognition; on
		        // any other screen recognition starts now with the new model.
		        if(GlobalApp.playerActivity != null && GlobalApp.currentScreen.equals("player")) {
		            searchItunes();	            	
		        } else {
		            GlobalApp.recognizer.startRecognition(audioModel, trackIndex);
		        }	
		        
		        synchronized(GlobalApp.lyricsModel) {
					GlobalApp.lyricsModel.notify();
	    		}
		        
		        // Subtitles are requested by the metadata track_id, but fetchSubtitles takes its
		        // cache key and duration from currentTrack.
		        fetchSubtitles(track_id);
			} else if(status_code.equals("404")) {
				System.err.println("Error 404 >> gracenote service");
				
				GlobalApp.mxmFetched = true;
				GlobalApp.mxmFailed = true;
				synchronized(GlobalApp.lyricsModel) {
					GlobalApp.lyricsModel.notify();
	    		}
				if(!cancelled && GlobalApp.currentTrack.equals(originalTrack)) {
					GlobalApp.noSyncedLyrics = true;
					if(GlobalApp.playerActivity != null && GlobalApp.playerActivity.lyricsView != null) {
						GlobalApp.playerActivity.lyricsView.resumeSubtitle();
					}
				}
				if(this.track != null) {
	            	GlobalApp.recognizer.startRecognition(this.track, trackIndex);	            		
	            } else {
	            	GlobalApp.recognizer.startRecognition(GlobalApp.currentTrack, trackIndex);
	            }
			}
		} else {
			Log.i("JsonParserFYA", "trackinfo interrupted");
		}
	}
	
	/**
	 * Runs on subsThread. Uses the last entry of subtitle_list. A 200 without the nested body, a
	 * 404 and malformed JSON all fall back to unsynced lyrics for the same track. Other status
	 * codes change nothing.
	 */
	public void parseSubtitles(JSONObject json) {
        try {			
        	if(!cancelled) {
        		String status_code = json.getJSONObject("message").getJSONObject("header").getString("status_code");
                if(status_code.equals("200")) {
                	// optJSONObject guards the two body levels, but the keys between them must
                	// exist; otherwise JSONException sends control to the fallback below.
                	if(json.getJSONObject("message").optJSONObject("body") != null && json.getJSONObject("message").getJSONObject("body").getJSONObject("macro_calls").
                			getJSONObject("track.subtitles.get").getJSONObject("message").optJSONObject("body") != null) {			            	
		            	JSONArray jsonArray = json.getJSONObject("message").getJSONObject("body").getJSONObject("macro_calls").
		    			getJSONObject("track.subtitles.get").getJSONObject("message").getJSONObject("body").getJSONArray("subtitle_list");
						JSONObject object = jsonArray.getJSONObject(jsonArray.length()-1).getJSONObject("subtitle");
						
						String subtitle_body = object.getString("subtitle_body");
						String subtitle_id = object.getString("subtitle_id");								
			            Log.i("JsonParserFYA", "subs id " + subtitle_id);
			            parseLyrics(subtitle_body);
            		} else {
            			if(!cancelled && GlobalApp.currentTrack.equals(originalTrack)) {
                			System.err.println("No subtitles here Error 200 ><");
    						GlobalApp.noSyncedLyrics = true;
    						if(GlobalApp.playerActivity != null && GlobalApp.playerActivity.lyricsView != null) {
    							GlobalApp.playerActivity.lyricsView.resumeSubtitle();
    						}
    					}
            		}
                } else if(status_code.equals("404")) {
                	if(!cancelled && GlobalApp.currentTrack.equals(originalTrack)) {
	        			System.err.println("No subtitles here Error 404 ><");
	    				GlobalApp.noSyncedLyrics = true;
	    				if(GlobalApp.playerActivity != null && GlobalApp.playerActivity.lyricsView != null) {
	    					GlobalApp.playerActivity.lyricsView.resumeSubtitle();
	    				}
	    			}
                }
        	} else {
        		Log.i("JsonParserFYA", "subs interrupted");
        	}
		} catch (JSONException e) {
			e.printStackTrace();
			if(!cancelled && GlobalApp.currentTrack.equals(originalTrack)) {
    			System.err.println("No subtitles here Json Exception ><");
				GlobalApp.noSyncedLyrics = true;
				if(GlobalApp.playerActivity != null && GlobalApp.playerActivity.lyricsView != null) {
					GlobalApp.playerActivity.lyricsView.resumeSubtitle();
				}
			}
		}
    }
	/**
	 * Three gates: the subscription flag, not cancelled, and a non-empty user token. Without a
	 * token, a TokenWaiter thread calls this again once a token appears.
	 */
	public void fetchSubtitles(String track_id) {
		if(GlobalApp.checkUserToken) {
    		if(!cancelled) {
    			if(!GlobalApp.userToken.equals("")) {
	        		// parseLyrics caches lyrics in preferences under the currentTrack path key. If
	        		// that key exists, nothing is fetched.
	        		if(!(GlobalApp.preferences.contains(GlobalApp.currentTrack.getDataPath()))) {
		    			// Milliseconds to whole seconds, e.g. 215340 becomes 215; it is sent with
		    			// a maximum deviation of 1.
		    			long duration = (GlobalApp.currentTrack.getDuration())/1000L;
		    			// Country from the default locale, lower-cased with ENGLISH rules so the
		    			// result does not depend on the device language, e.g. "GB" becomes "gb".
		    			String countryCode = Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH);
		    			String url = "https://apic.musixmatch.com/ws/1.1/macro.subtitles.get?tags=playing&f_subtitle_length="+duration+"&f_subtitle_length_max_deviation=1&subtitle_format=lrc&page_size=1&usertoken="+GlobalApp.userToken+"&" +
		    				"track_id="+track_id+"&country="+countryCode+"&app_id=YOUR_APP_ID&part=lyrics_crowd%2Cuser&format=json";
		    			
		    			// The signed URL is what fetchUrl stores as pendingRequest on failure, so
		    			// a replay reuses it unchanged.
		    			fetchInBackground(MusixmatchClient.signUrl(url, true), "fetchsubs", false);
	        		}
    			} else {
    				new Thread(new TokenWaiter(track_id)).start();
    			}
    		} else {
    			Log.i("JsonParserFYA", "subs interrupted");
    		}	
    	} else {
    		Log.i("JsonParserFYA", "not a premium member");
    	}		
	}
	/**
	 * Runs off the caller's thread so fetchSubtitles can return at once; it holds the track id
	 * until a token arrives.
	 */
	public class TokenWaiter implements Runnable {
		String trackId = "";
		public TokenWaiter(String track_id) {
			trackId = track_id;
		}
		@Override
		public void run() {
			Log.i("JsonParserFYA", "waiting for token");
			// Polls every 2 s until a token appears or the fetcher is cancelled. An interrupt ends
			// the wait. fetchSubtitles then rechecks cancelled and the token.
			while (GlobalApp.userToken.equals("") && !cancelled) {
	    		// While waiting, asks MusixmatchClient to replay its own pending request whenever
	    		// it flags one.
	    		if(MusixmatchClient.restartPending) {
	    			MusixmatchClient.retryPendingRequest();
	    		}
	    		try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
			Log.i("JsonParserFYA", "token fetched");
			fetchSubtitles(trackId);
		}		
	}
    /**
     * Turns an LRC body into trackInfoList entries of (milliseconds, text). Each bracket tag on a
     * line yields one entry, and the text is everything after the first 10 characters, e.g.
     * "[01:23.50]Hello" gives (83500, "Hello"). Lines without a tag are skipped, and an empty body
     * changes nothing.
     */
    public void parseLyrics(String lyrics) {
    	if(lyrics.length() > 0) {
	    	String[] lines = lyrics.split("\n");
	    	// The shared list is cleared before refilling, even when the lyrics belong to a track
	    	// that is no longer playing.
	    	GlobalApp.trackInfoList.clear();
	    	for(String line : lines) {
	    		 Pattern p = Pattern.compile("\\[(.*?)\\]");
	             Matcher m = p.matcher(line);
	             while(m.find()){
	            	// LRC line: "[mm:ss.xx]" prefix followed by the text
	            	GlobalApp.trackInfoList.add(new CachedTrackInfo(String.valueOf(parseTimestamp(m.group(1))), line.substring(10)));
	            }
	    	}
	    	// The final entry keeps its time, but its text becomes "The End".
	    	String lastTime = GlobalApp.trackInfoList.get(GlobalApp.trackInfoList.size()-1).getTime();
	   	    GlobalApp.trackInfoList.set(GlobalApp.trackInfoList.size()-1, new CachedTrackInfo(lastTime,"The End"));    	    
	   	    
	   	    
	   	    // Only the fetcher for the track still playing updates the view and writes the cache.
	   	    if(!cancelled && GlobalApp.currentTrack.equals(originalTrack)) {
				GlobalApp.noSyncedLyrics = false;
	 			if(GlobalApp.playerActivity != null && GlobalApp.playerActivity.lyricsView != null) {
	 				GlobalApp.playerActivity.lyricsView.resumeSubtitle();
	 			}
	 	   	    // Lyrics are cached as Gson JSON under the currentTrack path key. This is the key
	 	   	    // fetchSubtitles checks before fetching again.
	 	   	    SharedPreferences.Editor prefsEditor = GlobalApp.preferences.edit();
	 	        Gson gson = new Gson();
	 	        String json = gson.toJson(GlobalApp.trackInfoList);
	 	        prefsEditor.putString(GlobalApp.currentTrack.getDataPath(), json);
	 	        prefsEditor.apply();
	        }
    	}   	    
    }
    // "mm:ss.xx" to milliseconds
    public long parseTimestamp(String timestamp) {
    	// Minutes before the colon, seconds with fraction after it; the cast truncates any
    	// fraction of a millisecond. E.g. "03:07.25" gives 180000 + 7250 = 187250.
    	String[] tokens = timestamp.split(":");
    	long minutesMillis = Long.parseLong(tokens[0]) * 60 * 1000;
    	return (long) (Double.parseDouble(tokens[1]) * 1000) + minutesMillis;
    }
	/**
	 * Clears pendingRequest first so a retry that has already fired finds nothing to replay.
	 * Handler callbacks are removed on the UI thread, where they were posted. stopRunning only
	 * clears a flag, so a download in flight still completes; parseTrackInfo and parseSpotify then
	 * drop its result through cancelled. Because the thread fields are static, this also stops
	 * threads started by other fetchers.
	 */
	public void cancel() {
		cancelled = true;
		pendingRequest = null;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(handler!=null) {handler.removeCallbacks(retryRunnable);}
			}
		});
		if(dispatcher!=null&&dispatcher.isAlive()) {dispatcher.stopRunning();}
		if(trackInfoThread!=null&&trackInfoThread.isAlive()) {trackInfoThread.stopRunning();}
		if(subsThread!=null&&subsThread.isAlive()) {subsThread.interrupt();}
		if(searchThread!=null&&searchThread.isAlive()) {searchThread.stopRunning();}
	}
	/**
	 * Posts retryRunnable on the UI thread 60 s from now. Removing it first keeps at most one
	 * retry queued, even after several failures.
	 */
	public void scheduleRefresh() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handler.removeCallbacks(retryRunnable);
				handler.postDelayed(retryRunnable, 60000);
			}
		});		
	}
	/**
	 * Packs a request into the static TagValue. A later failure overwrites an earlier one, so only
	 * the newest failed request is replayed.
	 */
	private void storePending(String url, String type, Boolean fromSearch) {
		pendingRequest = new TagValue();
		pendingRequest.setName(url);
		pendingRequest.setValue(type);
		pendingRequest.setSelected(fromSearch);
	}
	/**
	 * One GET per thread: the while loop runs once, because running is cleared at the end of its
	 * body. On success the JSON is dispatched by type to the static instance; on failure the
	 * request is stored and a retry is scheduled.
	 */
	private static class JsonFetchThread extends Thread {
		String result = "";
		String url = "";
		String type;
	    Boolean fromSearch = false;
	    JSONObject json;
	    private boolean running = false;
	    JsonFetchThread(String url, String type, Boolean fromSearch) {
	        this.url = url;
	        this.type = type;
	        this.fromSearch = fromSearch;
	    }
	    @Override
	    public void run() {
	        running = true;
	        while (running) {
	            HttpURLConnection httpUrlConnection = null;
	            InputStream inputStream = null;
	            try {
	                URL url = new URL(this.url);
	                httpUrlConnection = (HttpURLConnection) url.openConnection();                
	                // The 20 s connect and read timeouts bound how long a dead network can hold
	                // this thread.
	                httpUrlConnection.setReadTimeout(20000);
	                httpUrlConnection.setConnectTimeout(20000);
	                httpUrlConnection.setRequestMethod("GET");
	                httpUrlConnection.setDoInput(true);
	                httpUrlConnection.connect();
	                int responseCode = httpUrlConnection.getResponseCode();
	                // Any code other than 200 goes through the same retry path as a network error.
	                if (responseCode == HttpURLConnection.HTTP_OK) {
	                    inputStream = httpUrlConnection.getInputStream();
	                } else throw new IOException("HTTP error code: " + responseCode);
	                if (inputStream != null) {
	                	InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
	                	BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	                	StringBuilder stringBuilder = new StringBuilder();
	                	String line = "";
	                	while ((line = bufferedReader.readLine()) != null)
	                		stringBuilder.append(line);

	                	if (stringBuilder.length() > 0) {
	                		json = new JSONObject(stringBuilder.toString());
	                	} else {
	                    	// An empty body is treated as a failure and retried.
	                    	throw new Exception("Null Data");
	                	}
	                }
	            } catch (Exception e) {
	                // Here url is the String field, because the URL local is out of scope, so the
	                // stored retry repeats the same address.
	                Log.e(e.getClass().getName(), e.getMessage(), e);
	                result = "fail";
	                Log.i("JsonParserFYA", "restarting " + type);
	                instance.scheduleRefresh();
	                instance.storePending(url, type, fromSearch);
	            } finally {
	            	if (inputStream != null) {
	                    try {
	                        inputStream.close();
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }
	                }
	                if (httpUrlConnection != null) {
	                	httpUrlConnection.disconnect();
	                }
	            }
	            // result is "fail" only after an exception; then the parse is skipped and only the
	            // scheduled retry follows.
	            if(!result.equals("fail")) {
	            	try {
		            	// trackinfo goes to parseTrackInfo, fetchspotify to parseSpotify and
		            	// fetchitunes to parseItunesArtwork; a reply of any other type is
		            	// downloaded and dropped.
		            	if(type.equals("trackinfo")) {
		            		instance.parseTrackInfo(json, fromSearch);
		            	} else if(type.equals("fetchspotify")) {
		            		instance.parseSpotify(json);
		            	} else if(type.equals("fetchitunes")) {
		            		System.out.println(json.toString());
		            		instance.parseItunesArtwork(json);
		            	}
	            	} catch (JSONException e) {
		    			System.err.println(e.getMessage());
		    		}
	            }
	            running = false;
	        }
	        System.err.println("jsondata thread stopped");
	    }			    
	    public void stopRunning() {
	        running = false;
	    }
	}
	
	/**
	 * Replays a stored request once, chosen by type. trackinfo and fetchspotify replace the static
	 * thread after stopping the old one. fetchsubs interrupts subsThread and goes through
	 * fetchInBackground, which still requires checkUserToken. Any other type, including
	 * fetchitunes, starts nothing.
	 */
	private static class RequestDispatcher extends Thread {
		String url = "";
		String type = "";
	    Boolean fromSearch = false;
	    private boolean running = false;
	    private RequestDispatcher(String url, String type, Boolean fromSearch) {
	        this.url = url;
	        this.type = type;
	        this.fromSearch = fromSearch;
	    }
	    @Override
	    public void run() {
	        running = true;
	        while (running) {
	        	if(type.equals("trackinfo")) {
					if(trackInfoThread != null && trackInfoThread.isAlive()) {
	            		trackInfoThread.stopRunning();
	            	}
	            	trackInfoThread = new JsonFetchThread(url, type, fromSearch);
	            	trackInfoThread.start();
				} else if(type.equals("fetchsubs")) {
					if(instance.subsThread != null) {
						instance.subsThread.interrupt();
					}
					instance.fetchInBackground(url, type, fromSearch);
				} else if(type.equals("fetchspotify")) {
					if(searchThread != null) {
						searchThread.stopRunning();
					}
					searchThread = new JsonFetchThread(url, type, fromSearch);
					searchThread.start();
				}
	            running = false;
	        }
	        System.err.println("restart thread stopped");
	    }
	    public void stopRunning() {
	        running = false;
	    }
	}
	
	/**
	 * Runs only with checkUserToken set. subsThread is overwritten, so cancel interrupts the
	 * newest subtitle download.
	 */
	public void fetchInBackground(final String url, final String type, final boolean fromSearch) {
		if(GlobalApp.checkUserToken) {
			subsThread = new Thread(new Runnable() {
				@Override
				public void run() {
					fetchUrl(url, type, fromSearch);
				}
			});
			subsThread.start();
		}
	}
	/**
	 * Runs on subsThread. A non-2xx reply surfaces as IOException from getInputStream. That, like
	 * any other exception while connecting or building the JSON, stores the request and schedules
	 * a retry in 60 s. An empty body is only logged and is not retried.
	 */
	private void fetchUrl(String url, String type, boolean fromSearch) {
		HttpURLConnection connection = null;
		try {
			URL downloadUrl = new URL(url);
			Log.i("JsonParserFYA", "opening connection");
            connection = (HttpURLConnection) downloadUrl.openConnection();
            configureConnection(connection, true, null);
            Log.i("JsonParserFYA", "connection opened");
			InputStream inputStream = new BufferedInputStream(connection.getInputStream());
			Log.i("JsonParserFYA", "got input stream");
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
         	BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
         	String line = "";
         	StringBuilder stringBuilder = new StringBuilder();
        		 while ((line = bufferedReader.readLine()) != null)
        			 stringBuilder.append(line);
        		 if (stringBuilder.length() > 0) {
        			 JSONObject json = new JSONObject(stringBuilder.toString());
        			 parseSubtitles(json);
        		 } else {
        			 Log.i("JsonParserFYA", "null subs");
        		 }			
		} catch (IOException e) {
			scheduleRefresh();
			storePending(url, type, fromSearch);
			Log.i("JsonParserFYA", "Error Open Conn " + e.getMessage());
		} catch (Exception e) {
			scheduleRefresh();
			storePending(url, type, fromSearch);
			Log.i("JsonParserFYA", "error conn ");
			e.printStackTrace();
		} finally {
			// disconnect also closes the response stream and releases the socket.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	/**
	 * Applies Content-Type only when ctype is non-empty, and null counts as empty. Always sets the
	 * x-mxm-endpoint header and follows redirects; with useGet it also selects GET with no request
	 * body. Unlike JsonFetchThread, no timeouts are set here.
	 */
	private void configureConnection(HttpURLConnection connection, boolean useGet, String ctype) {
        if (!TextUtils.isEmpty(ctype))
            connection.setRequestProperty("Content-Type", ctype);
        connection.setRequestProperty("x-mxm-endpoint", "foreground");
        if(useGet) {
        	connection.setDoOutput(false);
        	try {
				connection.setRequestMethod("GET");
			} catch (ProtocolException e) {
				Log.i("JsonParserFYA", e.getMessage());
			}
        }
        connection.setDoInput(true);
        connection.setInstanceFollowRedirects(true);
    }
	/**
	 * Builds an iTunes search for title plus artist, or for the title alone when the artist is
	 * null or empty, limited to one result. With no title, nothing is searched. The reply reaches
	 * parseItunesArtwork through the static searchThread.
	 */
	public void searchItunes() {
		try {			
			String urlString  = null;
    		if(GlobalApp.lyricsModel!=null) {
     			if(GlobalApp.lyricsModel.getTitle()!=null&&GlobalApp.lyricsModel.getArtist()!=null&&
     					!GlobalApp.lyricsModel.getTitle().equalsIgnoreCase("")&&!GlobalApp.lyricsModel.getArtist().equalsIgnoreCase("")) {
    				urlString = "https://itunes.apple.com/search?term="+URLEncoder.encode(GlobalApp.lyricsModel.getTitle(), "UTF-8")+"+"+URLEncoder.encode(GlobalApp.lyricsModel.getArtist(), "UTF-8")+"&limit=1";    		    				            				
     			} else if(GlobalApp.lyricsModel.getTitle()!=null&&!GlobalApp.lyricsModel.getTitle().equalsIgnoreCase("")) {
     				urlString = "https://itunes.apple.com/search?term="+URLEncoder.encode(GlobalApp.lyricsModel.getTitle(), "UTF-8")+"&limit=1";
     			}
    			
    			if(urlString != null) {
    				// The title and artist are URL-encoded above, so '&', '#' or '+' in them stay
    				// part of the term.
    				String encodedUrl = urlString.replaceAll(" ", "+");
    	    		searchThread = new JsonFetchThread(encodedUrl, "fetchitunes", false);
    	    		searchThread.start();
    			}
             }
		} catch(NullPointerException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	private void parseItunesArtwork(JSONObject json) {
		try {
			if(json!=null) {
				if(json.getInt("resultCount") != 0) {
					// Asks for a larger image by rewriting the size in the 100 px URL, e.g.
					// ".../100x100bb.jpg" becomes ".../600x600bb.jpg".
					String artworkUrl = json.getJSONArray("results").getJSONObject(0).getString("artworkUrl100").replace("100x100", "600x600");
		            // The player only gets the cover while it is the current screen;
		            // audioTagActivity gets it regardless of the screen.
		            if(GlobalApp.playerActivity != null && GlobalApp.currentScreen.equals("player")) {
		            	GlobalApp.lyricsModel.setCoverArtUrl(artworkUrl);
			            if(!artworkUrl.equalsIgnoreCase("")) {
			            	GlobalApp.playerActivity.updateArtwork("mxm", trackIndex);
			            } else {
			            	// The listener gets currentTrack when the result has an empty artwork
			            	// URL.
			            	GlobalApp.recognizer.startRecognition(GlobalApp.currentTrack, trackIndex);
			            }
			        }
					
					if(GlobalApp.audioTagActivity != null) {
		            	GlobalApp.audioTagActivity.onCoverFetched(artworkUrl);
		            }
				} else {
					// Zero results tell audioTagActivity that no cover was found; a null json does
					// nothing.
					if(GlobalApp.audioTagActivity != null) {
		            	GlobalApp.audioTagActivity.showCoverNotFound();
		            }
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Uses the same query rules as searchItunes, against the Spotify search endpoint; the reply
	 * goes to parseSpotify.
	 */
	public void searchSpotify() {
		try {
			String urlString  = null;
    		if(GlobalApp.lyricsModel != null) {
     			if(GlobalApp.lyricsModel.getTitle() != null && GlobalApp.lyricsModel.getArtist() != null && 
     					!GlobalApp.lyricsModel.getTitle().equalsIgnoreCase("") && !GlobalApp.lyricsModel.getArtist().equalsIgnoreCase("")) {
    				urlString = "https://api.spotify.com/v1/search?query="+URLEncoder.encode(GlobalApp.lyricsModel.getTitle(), "UTF-8")+"+"+URLEncoder.encode(GlobalApp.lyricsModel.getArtist(), "UTF-8")+"&type=track&offset=0&limit=1";    		    				            				
     			} else if(GlobalApp.lyricsModel.getTitle() != null && !GlobalApp.lyricsModel.getTitle().equalsIgnoreCase("")) {
     				urlString = "https://api.spotify.com/v1/search?query="+URLEncoder.encode(GlobalApp.lyricsModel.getTitle(), "UTF-8")+"&type=track&offset=0&limit=1";
     			}
    			
    			if(urlString != null) {
    				String encodedUrl = urlString.replaceAll(" ", "+");
    				System.out.println("spotify url " + encodedUrl);
    				searchThread = new JsonFetchThread(encodedUrl, "fetchspotify", false);
    				searchThread.start();
    			}
             }
		} catch(NullPointerException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Takes the first image of the first track's album, falling back to the second image when the
	 * first URL is empty. Any missing element throws JSONException, which reports no cover to
	 * audioTagActivity.
	 */
	private void parseSpotify(JSONObject json) {
		if(!cancelled) {
			try {
				GlobalApp.spotifyCoverUrl = json.getJSONObject("tracks").getJSONArray("items").
						getJSONObject(0).getJSONObject("album").getJSONArray("images").getJSONObject(0).getString("url");
				if(GlobalApp.spotifyCoverUrl.equals("")) {
					GlobalApp.spotifyCoverUrl = json.getJSONObject("tracks").getJSONArray("items").
							getJSONObject(0).getJSONObject("album").getJSONArray("images").getJSONObject(1).getString("url");	
				}			
				if(GlobalApp.audioTagActivity != null) {
	            	GlobalApp.audioTagActivity.onCoverFetched(GlobalApp.spotifyCoverUrl);
	            }		
			} catch (JSONException e) {
				e.printStackTrace();
				if(GlobalApp.audioTagActivity != null) {
	            	GlobalApp.audioTagActivity.showCoverNotFound();
	            }
			}
		} else {
			Log.i("JsonParserFYA", "spotify interrupted");
		}
	}
}

/*
 * Runs one cast playback on a TV for the host player screen. It first does a handshake with the
 * receiver over a custom message channel, then asks the server for a playback grant and stream
 * URL. Matroska content is loaded through custom "load" messages; other content goes through the
 * Cast RemoteMediaClient. Receiver "state" messages and media client callbacks both feed update(),
 * which copies position, duration, play state and tracks into the host's controls and saved
 * progress. Flags such as hello, ticketRequested, submitted, mkv, ready and closed gate each step,
 * and posted timeouts turn a stalled step into fail(); close() cancels everything and revokes the
 * grant.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.os.SystemClock;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobileCastPlayback {
  /**
   * Namespace for every custom playback message passed to send() and command(), and for the
   * message callback registered in start().
   */
  private static final String NS = "urn:x-cast:app.frame.mkv.v1";
  private static final String CHAT = "urn:x-cast:app.frame.party-chat.v1";
  final CastSession session;
  private final MobilePlayerActivity host;private final RemoteMediaClient client;
  /**
   * Random for each instance and put in every custom message; onMessage drops any message whose
   * "id" differs, so replies meant for another playback are ignored. It also serves as loadId and
   * chatId.
   */
  private final String id = UUID.randomUUID().toString();
  /**
   * delivery stays "relay" until the server answers; fail() offers the direct-delivery flag only
   * when it became "direct" and relay was not forced.
   */
  private final boolean forceRelay;private String grant,delivery="relay",overlayRequest;private boolean mkv,submitted,hello,closed,reportedEnd,ticketRequested,preferredTracks,overlayChecks;boolean ready,playing,buffering;
  private JSONObject tracks=new JSONObject();
  long duration,position;
  float level=1;
  float audible=1;
  private Float pendingVolume;
  private android.app.AlertDialog overlayDialog;
  /**
   * start() posts timeout after 16 s, the "released" branch re-posts it at 65 s, and the first
   * ready update removes it. poll re-posts itself every 800 ms while sending "hello", then every
   * 1500 ms once hello is set. checkTimeout backs the 5 s subtitle check, and sendVolume is the
   * debounced volume write.
   */
  private final Runnable timeout=()->fail(FrameLocale.text("The TV did not finish opening this stream.")),poll=new Runnable(){@Override public void run(){if(closed)return;if(!hello)command("hello");else if(mkv&&submitted)command("status");else if(submitted)standardStatus();host.main.postDelayed(this,hello?1500:800);} },
  checkTimeout=()->finishOverlay(null,FrameLocale.text("The TV did not return this check. Try again during dialogue.")),
  sendVolume=this::writeReceiverVolume;
  /**
   * Reads the receiver volume back whenever the session reports a change, so the slider follows
   * changes made elsewhere.
   */
  private final Cast.Listener volumeListener=new Cast.Listener(){@Override public void onVolumeChanged(){readReceiverVolume();}};
  /**
   * Both callbacks go to standardStatus(), which returns early unless this instance owns the
   * loaded media.
   */
  private final RemoteMediaClient.Callback callback=new RemoteMediaClient.Callback(){@Override public void onStatusUpdated(){standardStatus();}@Override public void onMetadataUpdated(){standardStatus();}};

  /**
   * Starts from the local player's position, so casting resumes where the phone was unless the
   * server's resumeSeconds replaces it in request().
   */
  MobileCastPlayback(MobilePlayerActivity host,CastSession session,boolean forceRelay){this.host=host;this.session=session;this.forceRelay=forceRelay;client=session.getRemoteMediaClient();position=host.positionMs;}
  /**
   * Takes alternating keys and values, e.g. object("type","hello","id",id) gives
   * {"type":"hello","id":…}. Keys must be Strings, and an odd count reads past the array end. A
   * JSONException, as for a non-finite double, is rethrown as IllegalArgumentException.
   */
  static JSONObject object(Object... values){JSONObject object=new JSONObject();try{for(int i=0;i<values.length;i+=2)object.put((String)values[i],values[i+1]);}catch(JSONException shouldNotHappen){throw new IllegalArgumentException(shouldNotHappen);}return object;}
  // Only stream tickets for the cast endpoint with a single "t" token are accepted.
  static boolean protectedUrl(String value){try{Uri uri=Uri.parse(value);String token=uri.getQueryParameter("t");return FrameLinks.ORIGIN.equals("https://"+uri.getEncodedAuthority())&&"https".equals(uri.getScheme())&&"/api/cast/stream".equals(uri.getPath())&&uri.getFragment()==null&&uri.getQueryParameterNames().size()==1&&uri.getQueryParameters("t").size()==1&&token!=null&&!token.isEmpty()&&token.length()<=12000;}catch(RuntimeException unsafe){return false;}}

  /**
   * The volume listener, message callback and media callback are registered before poll first
   * runs, so the reply to the first "hello" can be received. Any IOException or RuntimeException
   * during setup ends in fail().
   */
  void start(){try{session.addCastListener(volumeListener);readReceiverVolume();session.setMessageReceivedCallbacks(NS,(device,namespace,message)->onMessage(message));if(client!=null)client.registerCallback(callback);host.main.postDelayed(timeout,16000);host.main.post(poll);}catch(IOException|RuntimeException unavailable){fail(FrameLocale.text("Reconnect to your TV and try again."));}}

  // Receiver handshake: "ready" answers hello, then "released" allows requesting a ticket.
  private void onMessage(String raw){if(closed||raw==null||raw.length()>65536)return;try{JSONObject message=new JSONObject(raw);if(!id.equals(message.optString("id")))return;switch(message.optString("type")){case "ready":JSONArray capabilities=message.optJSONArray("capabilities");for(int i=0;capabilities!=null&&i<capabilities.length();i++)if("overlay-diagnostics".equals(capabilities.optString(i)))overlayChecks=true;if(!hello){hello=true;command("release");}return;case "released":if(!hello||ticketRequested)return;if(!message.optBoolean("stopped")){fail(FrameLocale.text("The previous TV stream is still closing."));return;}ticketRequested=true;host.main.removeCallbacks(timeout);host.main.postDelayed(timeout,65000);request();return;case "state":if(mkv&&submitted){JSONObject value=message.optJSONObject("tracks");if(value!=null){tracks=value;host.controls.trackCodes(trackLanguage("audio","audioId",""),trackLanguage("subtitles","subtitleId",FrameLocale.text("Off")));}update(message.optString("status"),TvPlayerActivity.safePosition(message.optDouble("position")),TvPlayerActivity.safePosition(message.optDouble("duration")));}return;case "overlay-diagnostics":case "overlay-diagnostics-error":if(overlayRequest!=null&&overlayRequest.equals(message.optString("requestId")))finishOverlay(message.optJSONObject("diagnostics"),FrameLocale.text("The TV could not complete this check."));return;default:return;}}catch(JSONException ignored){}}

  /**
   * includeResume is asked for only when no resume point was loaded and the stream is not live. If
   * close() ran while the request was in flight, the new grant is revoked at once. The URL must
   * pass protectedUrl() and the grant must be non-empty. The title defaults to "FRAME" and is cut
   * to 500 chars. Matroska sends position in seconds (90500 ms gives 90.5). Other types carry the
   * grant in customData, which ownsStandard() later compares; live streams skip setCurrentTime.
   */
  private void request(){host.api.post("/api/cast",object("profileId",host.profileId,"contentId",host.contentId,"receiver","frame-mkv-v1","delivery",forceRelay?"relay":"auto","includeResume",!host.resumeLoaded&&!host.live),(response,error)->{if(response==null||error!=null){if(!closed)fail(error!=null?error:FrameLocale.text("Could not authorize casting."));return;}String nextGrant=response.optString("grant");if(closed){revoke(nextGrant);return;}grant=nextGrant;String url=response.optString("url"),contentType=response.optString("contentType");if(!protectedUrl(url)||grant.isEmpty()){fail(FrameLocale.text("Invalid TV playback ticket."));return;}if(!host.resumeLoaded&&!host.live&&response.has("resumeSeconds"))position=TvPlayerActivity.safePosition(response.optDouble("resumeSeconds"));host.resumeLoaded=true;String title=host.getIntent().getStringExtra("title");if(title==null)title="FRAME";if(title.length()>500)title=title.substring(0,500);delivery=response.optString("delivery","relay");mkv="video/x-matroska".equals(contentType);submitted=true;send(CHAT,object("type","bind","loadId",id));if(mkv)send(NS,object("type","load","id",id,"url",url,"title",title,"position",position/1000.0,"preferences",object("audio",host.audioLanguage,"subtitles",host.subtitleLanguage),"subtitleSize",host.subtitleSize(),"bufferLength",host.playbackBuffer.key,"delivery",delivery));else{if(client==null){fail(FrameLocale.text("The TV media controls are unavailable."));return;}MediaMetadata metadata=new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);metadata.putString(MediaMetadata.KEY_TITLE,title);MediaInfo info=new MediaInfo.Builder(url).setContentType(contentType).setStreamType(host.live?MediaInfo.STREAM_TYPE_LIVE:MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(metadata).setTextTrackStyle(style(host.subtitleSize())).setCustomData(object("frame",object("profileId",host.profileId,"contentId",host.contentId,"grant",grant,"delivery",delivery,"bufferLength",host.playbackBuffer.key,"chatId",id))).build();MediaLoadRequestData.Builder load=new MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(host.playWhenReady);if(!host.live)load.setCurrentTime(position);client.load(load.build()).setResultCallback(result->{if(!closed&&!result.getStatus().isSuccess())fail(FrameLocale.text("The TV could not load this version."));});}});}
  /**
   * True only when the client's current media carries custom data whose frame.grant equals this
   * grant. Every standard-mode control checks this, so media loaded by something else is never
   * driven.
   */
  private boolean ownsStandard(){JSONObject data;return!mkv&&client!=null&&grant!=null&&client.getMediaInfo()!=null&&(data=client.getMediaInfo().getCustomData())!=null&&data.optJSONObject("frame")!=null&&grant.equals(data.optJSONObject("frame").optString("grant"));}
  /**
   * Finds the entry in the group array whose id equals the selection key and returns its language,
   * or "" if that entry has none. With no match it returns the fallback, e.g. "Off" for subtitles.
   */
  private String trackLanguage(String group,String selectionKey,String fallback){JSONArray values=tracks.optJSONArray(group);String selected=tracks.optString(selectionKey);for(int i=0;values!=null&&i<values.length();i++){JSONObject value=values.optJSONObject(i);if(value!=null&&selected.equals(value.optString("id")))return value.optString("language","");}return fallback;}

  private void standardStatus(){
    // Skips updates after close, before load, and for media this instance did not load.
    if(closed||!submitted||!ownsStandard())return;
    MediaStatus status=client.getMediaStatus();
    if(status==null)return;
    String subtitle=FrameLocale.text("Off"),audio="";
    long[] active=status.getActiveTrackIds();
    List<MediaTrack> known=client.getMediaInfo().getMediaTracks();
    // Compares every known track with every active id; a text type with no active track leaves
    // subtitle at "Off".
    if(active!=null&&known!=null)for(MediaTrack track:known)for(long identifier:active)if(track.getId()==identifier){if(track.getType()==MediaTrack.TYPE_AUDIO)audio=track.getLanguage();if(track.getType()==MediaTrack.TYPE_TEXT)subtitle=track.getLanguage();}
    host.controls.trackCodes(audio,subtitle);
    // Maps Cast player states to the same words the custom receiver sends, so update() handles
    // both paths. Idle becomes "ended" when finished, "error" on error, and otherwise "idle";
    // unknown states count as "loading".
    String state;switch(status.getPlayerState()){case MediaStatus.PLAYER_STATE_PLAYING:state="playing";break;case MediaStatus.PLAYER_STATE_PAUSED:state="paused";break;case MediaStatus.PLAYER_STATE_BUFFERING:state="buffering";break;case MediaStatus.PLAYER_STATE_LOADING:state="loading";break;case MediaStatus.PLAYER_STATE_IDLE:state=status.getIdleReason()==MediaStatus.IDLE_REASON_FINISHED?"ended":status.getIdleReason()==MediaStatus.IDLE_REASON_ERROR?"error":"idle";break;default:state="loading";break;}
    // Runs once, after tracks are known and playback is playing or paused. Audio falls back to the
    // first audio track, while text is chosen only on a language match; "off" adds nothing for
    // that type. Example: audio en(1) and de(2) with desired "de" selects 2, and text tracks with
    // no match leave subtitles off.
    if(!preferredTracks&&("playing".equals(state)||"paused".equals(state))){List<MediaTrack> tracks=client.getMediaInfo().getMediaTracks();if(tracks!=null&&!tracks.isEmpty()){preferredTracks=true;List<Long> selected=new ArrayList<>();for(int type:new int[]{MediaTrack.TYPE_AUDIO,MediaTrack.TYPE_TEXT}){String desired=type==MediaTrack.TYPE_AUDIO?host.audioLanguage:host.subtitleLanguage;long first=-1,match=-1;for(MediaTrack track:tracks){if(track.getType()!=type)continue;if(type==MediaTrack.TYPE_AUDIO&&first<0)first=track.getId();if(languageMatches(track.getLanguage(),desired)){match=track.getId();break;}}if(match>=0)first=match;if(first>=0&&!"off".equalsIgnoreCase(desired))selected.add(first);}setActive(selected);}}
    // Negative position or duration from the client is clamped to 0.
    update(state,Math.max(0,client.getApproximateStreamPosition()),Math.max(0,client.getStreamDuration()));
  }
  /**
   * Matches exact tags, equal ISO 639-2 codes ("en" and "eng" both give "eng"), or a wanted
   * English display name such as "English". If a locale has no three-letter code, only exact text
   * equality counts.
   */
  private static boolean languageMatches(String actual,String wanted){if(actual==null||wanted==null||wanted.equalsIgnoreCase("off"))return false;try{Locale actualLocale=Locale.forLanguageTag(actual),wantedLocale=Locale.forLanguageTag(wanted);return actual.equalsIgnoreCase(wanted)||actualLocale.getISO3Language().equalsIgnoreCase(wantedLocale.getISO3Language())||wanted.equalsIgnoreCase(actualLocale.getDisplayLanguage(Locale.ENGLISH));}catch(java.util.MissingResourceException unknown){return actual.equalsIgnoreCase(wanted);}}
  /**
   * An empty list clears every active track on the receiver.
   */
  private void setActive(List<Long> values){long[] result=new long[values.size()];for(int i=0;i<result.length;i++)result[i]=values.get(i);client.setActiveMediaTracks(result);}
  /**
   * "error" fails. "idle" fails only after playback was ready and is ignored before. Loading or
   * buffering stores the position, shows buffering and stops there. A repeated "ended" is dropped,
   * and an end with known duration snaps position to it. The first ready state cancels the open
   * timeout, pauses Matroska if the host did not want autoplay, and sends receiver volume 1.
   * Progress is saved when play stops, at end, or once more than 15 s have passed since
   * host.lastSaveTime.
   */
  private void update(String state,long nextPosition,long nextDuration){if("error".equals(state)){fail(FrameLocale.text("The TV could not play this version."));return;}if("idle".equals(state)&&ready){fail(FrameLocale.text("TV playback ended on another device."));return;}if("idle".equals(state))return;position=nextPosition;duration=nextDuration;buffering="loading".equals(state)||"buffering".equals(state);if(buffering){host.controls.buffering();return;}if(!("paused".equals(state)||"playing".equals(state)||"ended".equals(state)))return;boolean wasReady=ready,wasPlaying=playing;boolean ended="ended".equals(state);if(ended&&reportedEnd)return;if(ended&&duration>0)position=duration;if(!ended)reportedEnd=false;ready=true;playing="playing".equals(state);if(wasReady!=ready||wasPlaying!=playing)MobileCast.changed();host.positionMs=position;host.controls.update(position,duration,!host.live);host.controls.playing(playing);host.controls.ready();if(!wasReady){host.main.removeCallbacks(timeout);if(mkv&&!host.playWhenReady&&playing)play(false);if(mkv)send(NS,object("type","volume","id",id,"volume",1));readReceiverVolume();host.mediaReady();}if(wasPlaying&&!playing||ended||SystemClock.elapsedRealtime()-host.lastSaveTime>15000)host.recordProgress(position,duration,ended);if(ended&&!reportedEnd){reportedEnd=true;host.mediaEnded();}}
  /**
   * Does nothing once closed, so late callbacks cannot report a second failure.
   */
  private void fail(String message){if(!closed)host.castFailure(this,message,!forceRelay&&"direct".equals(delivery));}
  /**
   * Messages are dropped silently when the session is disconnected or sending throws a
   * RuntimeException.
   */
  private void send(String namespace,JSONObject message){try{if(session.isConnected())session.sendMessage(namespace,message.toString());}catch(RuntimeException ignored){}}
  private void command(String type){send(NS,object("type",type,"id",id));}

  void play(boolean value){if(mkv)command(value?"play":"pause");else if(ownsStandard()){if(value)client.play();else client.pause();}}
  /**
   * Ignored for live streams. Clamps to [0, duration] when duration is known: with duration
   * 600000, 700000 becomes 600000 and -5 becomes 0. Matroska receives seconds.
   */
  void seek(long target){if(host.live)return;target=Math.max(0,duration>0?Math.min(duration,target):target);if(mkv)send(NS,object("type","seek","id",id,"position",target/1000.0));else if(ownsStandard())client.seek(new MediaSeekOptions.Builder().setPosition(target).build());}
  /**
   * The first call posts sendVolume 45 ms ahead; later calls only replace pendingVolume, so just
   * the latest level is written. audible keeps the last non-zero level. A write of a non-zero
   * level also unmutes, and a failed write reads the real value back. Reads are skipped while a
   * write is pending, so they cannot move the slider back, and values outside 0–1 are ignored.
   */
  void volume(float value){if(closed||!Float.isFinite(value))return;level=Math.max(0,Math.min(1,value));if(level>0)audible=level;host.controls.volumeChanged(level);boolean scheduled=pendingVolume!=null;pendingVolume=level;if(!scheduled)host.main.postDelayed(sendVolume,45);}private void writeReceiverVolume(){Float value=pendingVolume;pendingVolume=null;if(!closed&&value!=null){try{session.setVolume(value);if(value>0&&session.isMute())session.setMute(false);}catch(IOException|IllegalStateException unavailable){readReceiverVolume();}}}private void readReceiverVolume(){if(closed||pendingVolume!=null)return;try{double current=session.getVolume();if(!Double.isFinite(current)||current<0||current>1)return;if(current>0)audible=(float)current;level=session.isMute()?0:(float)current;host.controls.volumeChanged(level);}catch(IllegalStateException unavailable){}}
 private static TextTrackStyle style(String size){TextTrackStyle value=new TextTrackStyle();value.setFontScale(MobilePlayerActivity.subtitleScale(size));return value;}
 /**
  * Matroska gets the size name as a message; standard playback gets a TextTrackStyle with the
  * scale for that size.
  */
 void subtitles(String size){if(mkv)send(NS,object("type","subtitle-size","id",id,"size",size));else if(ownsStandard())client.setTextTrackStyle(style(size));}
 /**
  * Sent only after load and with non-empty text; names are cut to 40 chars, messages to 1000, and
  * each carries a fresh UUID.
  */
 void chat(String name,String message){if(submitted&&name!=null&&message!=null&&!name.isEmpty()&&!message.isEmpty())send(CHAT,object("type","chat","loadId",id,"message",object("id",UUID.randomUUID().toString(),"name",name.substring(0,Math.min(40,name.length())),"message",message.substring(0,Math.min(1000,message.length())))));}
 /**
  * The subtitle list starts with an "Off" entry whose id is null and which is checked by default;
  * audio starts with nothing checked (-1). Labels fall back from name to language to "Track n". In
  * standard mode the number leaves out the Off entry, so the first text track is "Track 1".
  */
 void tracks(Activity activity,boolean subtitles){List<String> ids=new ArrayList<>();List<String> labels=new ArrayList<>();int type=subtitles?MediaTrack.TYPE_TEXT:MediaTrack.TYPE_AUDIO,selected=subtitles?0:-1;if(subtitles){ids.add(null);labels.add(FrameLocale.text("Off"));}if(mkv){JSONArray values=tracks.optJSONArray(subtitles?"subtitles":"audio");String active=tracks.optString(subtitles?"subtitleId":"audioId","");for(int i=0;values!=null&&i<values.length();i++){JSONObject value=values.optJSONObject(i);if(value!=null){String identifier=value.optString("id");if(identifier.equals(active))selected=ids.size();ids.add(identifier);labels.add(value.optString("name",value.optString("language",FrameLocale.format("Track {0}",i+1))));}}}else if(ownsStandard()){List<MediaTrack> values=client.getMediaInfo().getMediaTracks();long[] active=client.getMediaStatus()==null?null:client.getMediaStatus().getActiveTrackIds();if(values!=null)for(MediaTrack track:values)if(track.getType()==type){if(active!=null)for(long identifier:active)if(track.getId()==identifier)selected=ids.size();ids.add(Long.toString(track.getId()));labels.add(track.getName()!=null?track.getName():(track.getLanguage()!=null?track.getLanguage():FrameLocale.format("Track {0}",ids.size()-(subtitles?1:0))));}}
// Choices appear only when at least one real track exists. Matroska sends the chosen id, or JSON
// null for Off. Standard mode keeps active ids of other track types and swaps in the chosen one.
// The check button exists only for Matroska subtitles.
AlertDialog.Builder dialog=new PlayerMenu(activity).setTitle(FrameLocale.text(subtitles?"TV subtitles":"TV audio")).setNegativeButton(FrameLocale.text("Close"),null);if(ids.size()>(subtitles?1:0))dialog.setSingleChoiceItems(labels.toArray(new String[0]),selected,(picker,which)->{if(closed){picker.dismiss();return;}String value=ids.get(which);if(mkv)send(NS,object("type",subtitles?"subtitle":"audio","id",id,"track",value==null?JSONObject.NULL:value));else if(ownsStandard()){List<Long> active=new ArrayList<>();long[] previous=client.getMediaStatus()==null?null:client.getMediaStatus().getActiveTrackIds();List<MediaTrack> values=client.getMediaInfo().getMediaTracks();if(previous!=null&&values!=null)for(long identifier:previous)for(MediaTrack known:values)if(known.getId()==identifier&&known.getType()!=type)active.add(identifier);if(value!=null)active.add(Long.parseLong(value));setActive(active);}picker.dismiss();});else dialog.setMessage(FrameLocale.text("No selectable tracks are available."));if(mkv&&subtitles)dialog.setNeutralButton(FrameLocale.text("Check TV subtitles"),(picker,which)->checkSubtitles(activity));dialog.show();}

 private void checkSubtitles(Activity activity){
  if(overlayDialog!=null)overlayDialog.dismiss();
  overlayDialog=new PlayerMenu(activity)
   .setTitle(FrameLocale.text("TV subtitle check"))
   .setMessage(overlayChecks?FrameLocale.text("Checking TV…"):FrameLocale.text("Reconnect to the latest FRAME receiver and try again."))
   .setPositiveButton(FrameLocale.text("Copy check"),null)
   .setNegativeButton(FrameLocale.text("Close"),null)
   .show();
  // Copy stays hidden until finishOverlay() has a report to copy.
  overlayDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setVisibility(android.view.View.GONE);
  // Clearing overlayRequest makes onMessage ignore a reply that arrives after the dialog closes.
  overlayDialog.setOnDismissListener(dialog->{
   host.main.removeCallbacks(checkTimeout);
   overlayRequest=null;
   overlayDialog=null;
  });
  // Receivers that never listed the diagnostics capability in "ready" only see the reconnect
  // message.
  if(!overlayChecks)return;
  overlayRequest=UUID.randomUUID().toString();
  send(NS,object("type","diagnose","id",id,"requestId",overlayRequest,"details","engine"));
  // If no matching reply comes within 5 s, checkTimeout shows the timeout text.
  host.main.postDelayed(checkTimeout,5000);
 }

 private void finishOverlay(JSONObject diagnostics,String failure){
  host.main.removeCallbacks(checkTimeout);overlayRequest=null;
  // Results that arrive after the dialog closed are dropped.
  if(overlayDialog==null||!overlayDialog.isShowing())return;
  JSONObject subtitles=diagnostics==null?null:diagnostics.optJSONObject("subtitles");
  // An error reply without diagnostics and a timeout both show the failure text.
  if(subtitles==null){overlayDialog.setMessage(failure);return;}
  int tracks=Math.max(0,subtitles.optInt("trackCount")),cues=Math.max(0,subtitles.optInt("cues")),visible=Math.max(0,subtitles.optInt("visibleCues"));
  // Subtitles must be both enabled and selected; otherwise they are reported off. Example:
  // trackCount 2, cues 1, visible 0 gives the hidden-layer message.
  String verdict=subtitles.optBoolean("enabled")&&subtitles.optBoolean("selected")?cues==0?FrameLocale.text("No subtitle cue is being drawn at this instant. Try during dialogue."):visible==0?FrameLocale.text("The TV is receiving subtitles, but their display layer is hidden."):FrameLocale.text("The TV reports visible subtitles."):FrameLocale.text("Subtitles are off on the TV.");
  String summary=FrameLocale.format("Selected tracks: {0} available · Captions at this instant: {1} · Visible: {2}",tracks,cues,visible);
  String report=verdict+"\n\n"+summary;
  overlayDialog.setMessage(report);
  android.widget.Button copy=overlayDialog.getButton(AlertDialog.BUTTON_POSITIVE);
  copy.setVisibility(android.view.View.VISIBLE);
  // The copied text joins verdict and summary with one newline instead of the blank line shown.
  copy.setOnClickListener(ignored->{ClipboardManager manager=(ClipboardManager)host.getSystemService(Activity.CLIPBOARD_SERVICE);if(manager!=null)manager.setPrimaryClip(ClipData.newPlainText(FrameLocale.text("FRAME TV subtitles"),verdict+"\n"+summary));});
 }

 /**
  * Uses its own TvHttp client and closes it once the delete answers; null or empty grants are
  * skipped.
  */
 private static void revoke(String value){if(value==null||value.isEmpty())return;TvHttp api=new TvHttp();api.delete("/api/cast",object("grant",value),(ignored,error)->api.close());}
 void close(boolean stopMedia){
  // Posted runnables, listeners and the dialog are cleared first, so nothing fires after close.
  // Progress is saved only if playback was ready and the end was not already reported, since that
  // path saved it already.
  if(closed)return;closed=true;pendingVolume=null;host.main.removeCallbacks(sendVolume);session.removeCastListener(volumeListener);if(overlayDialog!=null)overlayDialog.dismiss();host.main.removeCallbacks(checkTimeout);host.main.removeCallbacks(timeout);host.main.removeCallbacks(poll);if(ready&&!reportedEnd)host.recordProgress(position,duration,false);
  // Playback is stopped on the TV only when asked and after a load was sent. The grant is then
  // revoked and cleared.
  if(stopMedia&&submitted){if(mkv)command("stop");else if(ownsStandard())client.stop();}try{session.removeMessageReceivedCallbacks(NS);}catch(IOException|RuntimeException ignored){}if(client!=null)client.unregisterCallback(callback);revoke(grant);grant=null;
 }
}

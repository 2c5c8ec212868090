/*
 * Builds the settings panel, switching between pages by route and sending each edit to the server.
 * `route` strips the query from the route and picks a page; most pages start with `tabPage`, which
 * draws the header and the tab strip, then adds that page's rows and the shared utility rows. Form
 * saves go out through `http`, and success usually calls `saved`, which closes the panel and
 * reloads the host at the current `tab`. Single preference changes go through `preference`, which
 * allows one save at a time, writes the value into the local `prefs`, then redraws the same tab at
 * its old scroll position.
 */
package app.dalnodor.android;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobileSettings extends SourceSettingsPanel {
    /**
     * Opens at the settings root: the path "/app/settings" matches no case in `route`, so it falls
     * to `index`, the source list.
     */
    static void show(FrameActivity host, JSONObject home, JSONObject profile, TvHttp http) { open(host,home,profile,http,"/app/settings"); }
    static void open(FrameActivity host, JSONObject home, JSONObject profile, TvHttp http, String route) {
        // Any route under "/app/settings" is inline; other routes get modal bounds of 720 by 800,
        // unless they mention subscription or are the admin route. For example, "/app/help" is not
        // inline and gets the bounds.
        MobileSettings settings = new MobileSettings(host, home, profile, http, route.startsWith("/app/settings")); if (!settings.inline && !route.contains("subscription") && !route.equals("/app/admin")) settings.modalBounds(720, 800); settings.route(route);
    }
    /**
     * Parallel to TABS by index; each id becomes the route "/app/settings/<id>" when its tab is
     * picked.
     */
    private static final String[] IDS = { "sources","household","categories","profiles","appearance","playback","subscription","changelog" };
    /**
     * Labels are localized when each instance is built, and must stay the same length and order as
     * IDS.
     */
    private final String[] TABS = { FrameLocale.text("Your sources"),FrameLocale.text("Household"),FrameLocale.text("Categories"),FrameLocale.text("Profiles"),FrameLocale.text("Appearance"),FrameLocale.text("Playback"),FrameLocale.text("Subscription"),FrameLocale.text("Changelog") };
    final FrameActivity host;
    /**
     * The profile's preferences object; `preference` writes saved values into it and puts it back
     * on `profile`.
     */
    final JSONObject prefs;
    /**
     * Id of the active profile, sent with every profile update and used to mark its card as the
     * one watching now.
     */
    final String profileId;
    /**
     * The last tab drawn by `tabPage`; `saved`, `preference` and the language picker use it to
     * come back to the same tab.
     */
    String tab = "sources";

    private MobileSettings(FrameActivity host, JSONObject home, JSONObject profile, TvHttp http, boolean inline) { super(host,home,profile,http,inline); this.host=host; prefs=object(profile,"preferences"); profileId=string(profile,"id"); }

    void route(String route) {
        // Drops the query and fragment, so "/app/settings/sources?source=7" switches on
        // "/app/settings/sources" while `Uri` still reads the full route.
        String path = route.split("[?#]", 2)[0];
        switch (path) {
            // Shows one source's details when the source query id matches a source in `home`; the
            // `return` stops `list` from drawing over it. A missing or unmatched id shows the
            // list.
            case "/app/settings/sources" -> { MobileSources sources = new MobileSources(this); String id = Uri.parse(route).getQueryParameter("source"); if (id != null) { JSONArray sourcesArray = array(home,"sources"); for (int i=0;i<sourcesArray.length();i++) { JSONObject source=sourcesArray.optJSONObject(i); if (source!=null && id.equals(string(source,"id"))) { sources.details(source); return; } } } sources.list(); }
            case "/app/settings/household" -> household(); case "/app/settings/categories" -> categories(); case "/app/settings/category-groups" -> categoryGroups();
            case "/app/settings/profiles","/app/settings/profile" -> profiles(); case "/app/settings/appearance" -> appearance(); case "/app/settings/playback" -> playback();
            case "/subscription","/app/subscription" -> new MobileMembership(this).show(); case "/app/settings/subscription" -> subscriptionTab(); case "/app/chat","/app/global-chat" -> new MobileCommunity(this).chat(true);
            case "/app/support" -> new MobileCommunity(this).chat(false); case "/app/help","/help" -> new MobileCommunity(this).compose(); case "/app/notifications" -> new MobileCommunity(this).notifications("");
            // The external admin page opens only with `adminAccess`, but the panel closes in both
            // cases.
            case "/app/settings/changelog" -> changelog(); case "/app/admin" -> { if (home.optBoolean("adminAccess")) host.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://console.example/admin"))); closePanel(); }
            // Any other path, including the bare "/app/settings" root, shows the source list.
            default -> index();
        }
    }
    /**
     * The settings root is the source list, which draws its header through `sourcesHeader`.
     */
    void index() { new MobileSources(this).list(); }

    void tabPage(String active) {
        // Passing null to `screen` leaves tab pages with no back action, unlike sub-screens such
        // as `licenses`.
        tab = active; screen(FrameLocale.text("Settings"), null); pageTitle("MAKE IT YOURS","settings.title","A home, the way you like it."); ArrayList<String> tabs=new ArrayList<>(); ArrayList<String> labels=new ArrayList<>();
        // The subscription tab is left out only when `home.subscription.enabled` is explicitly
        // false; if it is absent, the default is true.
        for (int i=0;i<IDS.length;i++) if (!IDS[i].equals("subscription") || object(home,"subscription").optBoolean("enabled",true)) { tabs.add(IDS[i]); labels.add(TABS[i]); }
        // A picked index is mapped through the filtered `tabs` list, not IDS, so positions stay
        // right when a tab is hidden. For example, with subscription hidden, index 6 routes to
        // "changelog".
        tabs(labels.toArray(new String[0]), tabs.indexOf(active), index -> route("/app/settings/"+tabs.get(index))); utilities();
    }
    /**
     * Gives the source pages the same header and tab strip as the other tabs.
     */
    @Override void sourcesHeader() { tabPage("sources"); }

    private void utilities() {
        // Notes the body's child count before adding rows so the footer move below takes only
        // these rows. Language names are built in `CHOICES` order, so the picked index maps
        // straight back to its choice. The reload route keeps the current tab.
        int start=body.getChildCount(); MobileCopy.bind(section(""),"settings.install","FRAME on your device"); row(FrameLocale.text("Interface language")+" · "+FrameLocale.name(FrameLocale.choice(host)),()->{ String[] names=new String[FrameLocale.CHOICES.length]; for(int i=0;i<names.length;i++) names[i]=FrameLocale.name(FrameLocale.CHOICES[i]); pick(FrameLocale.text("Interface language"),names,i->host.changeInterfaceLanguage(FrameLocale.CHOICES[i],"/app/settings/"+tab)); }); row(FrameLocale.text("Check for updates"),()->AndroidUpdates.check(host,true)); nav(FrameLocale.text("Pair an Android TV"),R.drawable.frame_scan_line,()->{closePanel();host.scanTv();});
        // The empty `optional` container is added now to hold a spot. Rows from the later
        // notifications reply go into it, so they sit in this position even though the container
        // has been moved to the footer by then.
        MobileCopy.bind(section(""),"settings.help","Help & support"); note(FrameLocale.text("Open a ticket or catch up on a conversation with FRAME support.")); nav(FrameLocale.text("Help and tickets"),R.drawable.frame_life_buoy,()->host.openRoute("/app/help")); nav(FrameLocale.text("Notifications"),R.drawable.frame_bell,()->host.openRoute("/app/notifications")); nav(FrameLocale.text("Watch party"),R.drawable.frame_popcorn,()->{closePanel();MobileParty.show(host);}); LinearLayout optional=new LinearLayout(host); optional.setOrientation(LinearLayout.VERTICAL); body.addView(optional); http.get("/api/notifications?profile="+profileId,result(j->{ if(j.optBoolean("liveSupportEnabled")) moveRow(optional,FrameLocale.text("Live support"),R.drawable.frame_message_circle,()->host.openRoute("/app/support")); if(j.optBoolean("globalChatEnabled")) moveRow(optional,FrameLocale.text("Global chat"),R.drawable.frame_messages_square,()->host.openRoute("/app/chat")); }));
        // The administration section appears only when `home` grants `adminAccess`.
        if(home.optBoolean("adminAccess")){section(FrameLocale.text("Administration"));nav(FrameLocale.text("Admin panel ↗"),R.drawable.frame_shield_check,()->host.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://console.example/admin"))));}
        // After confirmation, posts an empty JSON body to the recovery endpoint; the toast shows
        // only when the result succeeds.
        section(FrameLocale.text("Your account")); note(FrameLocale.text("Your profiles, library and saved progress will be here when you return.")); nav(FrameLocale.text("Software licenses"),R.drawable.frame_bookmark,this::licenses); nav(FrameLocale.text("Reset password"),R.drawable.frame_key_round,()->confirm(FrameLocale.text("Reset password"), FrameLocale.format("Send a password reset email to {0}?",string(home,"email")),FrameLocale.text("Send email"),()->http.post("/api/auth/recovery",json(),result(ignored->toast(FrameLocale.text("Check your email for your reset link."))))));
        // Closes the panel before the host asks to confirm sign-out.
        nav(FrameLocale.text("Sign out"),R.drawable.frame_log_out,()->{closePanel();host.confirmSignout();});
        // Everything added by this method moves from the body into the footer.
        while(body.getChildCount()>start){View child=body.getChildAt(start); body.removeViewAt(start); footer.addView(child);}
    }
    /**
     * `nav` adds the button to `body`, so it is taken back out and put into `parent` instead.
     */
    private void moveRow(LinearLayout parent, String label, int icon, Runnable action) { Button view=nav(label,icon,action); body.removeView(view); parent.addView(view); }
    /**
     * Back returns to the source list, not to a tab.
     */
    private void licenses(){ screen(FrameLocale.text("Software licenses"),this::index); section(FrameLocale.text("Playback software")); note(FrameLocale.text("FRAME for Android uses AndroidX Media3.")); row("Media3",()->host.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://developer.android.com/media/media3")))); section(FrameLocale.text("Interface icons")); note(FrameLocale.text("Lucide · ISC license")); }
    /**
     * Reloads the host at the current tab, so after a save the user lands where they were.
     */
    @Override void saved(){closePanel();host.reloadSettings("/app/settings/"+tab);}

    void categories() {
        // The host draws the category list into a container placed after the note.
        tabPage("categories"); note(FrameLocale.format("Choose what {0} sees. Rename categories or arrange them your way.",string(profile,"name"))); LinearLayout container=new LinearLayout(host); container.setOrientation(LinearLayout.VERTICAL); body.addView(container); host.renderCategories(container);
    }
    /**
     * Same tab as `categories`, with a Back row to that page; the host draws the groups.
     */
    void categoryGroups() { tabPage("categories"); row(FrameLocale.text("Back"),this::categories); LinearLayout container=new LinearLayout(host); container.setOrientation(LinearLayout.VERTICAL); body.addView(container); host.renderCategoryGroups(container); }

    void subscriptionTab() {
        // Maps the tier to a plan name; the "household" tier is shown as "Extra", and any other or
        // missing tier shows a generic "Subscription".
        tabPage("subscription"); JSONObject subscription=object(home,"subscription"); String tier=string(subscription,"tier"), name=switch(tier){case "essential"->FrameLocale.text("Essential");case "plus"->FrameLocale.text("Plus");case "founder"->FrameLocale.text("Founder");case "household"->FrameLocale.text("Extra");default->FrameLocale.text("Subscription");}, period=string(subscription,"period");
        // The period adds a suffix. For example, tier "plus" with period "trial" gives "Plus
        // trial", and "early_access" adds " · early access" and uses the no-end-date text.
        intro("",name + (period.equals("early_access") ? FrameLocale.text(" · early access") : period.equals("trial") ? FrameLocale.text(" trial") : ""),period.equals("early_access") ? FrameLocale.text("Complimentary, with no scheduled end date.") : FrameLocale.text("Profiles, sources and lists are kept when you change plans.")); primary(FrameLocale.text("Manage subscription"),()->host.openRoute("/subscription"));
    }

    void household() {
        // Non-owners see the name but can't edit it; the filter caps input at 80 characters.
        tabPage("household"); intro("settings.household","A name for your shared space.",FrameLocale.text("This name appears for everyone in your household.")); EditText name=field(FrameLocale.text("Household name"),string(household,"name"),InputType.TYPE_CLASS_TEXT); name.setEnabled(owner); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        // A blank or all-space name sets a field error and sends nothing; otherwise the trimmed
        // name is patched with `householdId`.
        if (owner) primary(FrameLocale.text("Save household name"),()->{ if(value(name).trim().isEmpty()){name.setError(FrameLocale.text("Enter a household name.")); return;} http.patch("/api/household",json("householdId",householdId,"name",value(name).trim()),result(j->saved())); }); else note(FrameLocale.text("Only the household owner can rename this household."));
    }

    /**
     * Parallel to PALETTE: a picker index selects both the label and the color value sent to the
     * server.
     */
    private static final String[] COLORS = { "#bce66b","#e5ab81","#9bb5ee","#c2a4d5" };
    private final String[] PALETTE = { FrameLocale.text("Meadow"),FrameLocale.text("Apricot"),FrameLocale.text("Blue hour"),FrameLocale.text("Orchid") };
    void profiles() {
        tabPage("profiles"); intro("settings.profiles","Everyone has their own taste.",FrameLocale.text("Each profile keeps its own lists, favorites, and history.")); JSONObject limits=object(object(home,"subscription"),"limits"); JSONArray profiles=array(home,"profiles");
        // Only owners get the row. It stays enabled when the limit is missing or null, or while
        // there are fewer profiles than the limit; a limit of 3 with 3 profiles disables it.
        if (owner) row(FrameLocale.text("Add profile"),this::createProfile).setEnabled(limits.isNull("profiles") || profiles.length()<limits.optInt("profiles"));
        // Re-flows the profile cards into as many equal columns as fit the new width.
        GridLayout grid=new GridLayout(host); grid.setOrientation(GridLayout.HORIZONTAL); int gap=dp(10); body.addView(grid,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); grid.addOnLayoutChangeListener((view,l,t,r,b,ol,ot,or,ob)->{ int available=r-l; if(available<=0||available==(or-ol)||grid.getChildCount()==0)return; int columns=Math.max(1,Math.min(grid.getChildCount(),(available+gap)/(dp(115)+gap))); for(int i=0;i<grid.getChildCount();i++){ GridLayout.LayoutParams layout=new GridLayout.LayoutParams(GridLayout.spec(i/columns),GridLayout.spec(i%columns)); layout.width=(available-gap*(columns-1))/columns; layout.height=ViewGroup.LayoutParams.WRAP_CONTENT; layout.topMargin=gap; if(i%columns>0) layout.setMarginStart(gap); grid.getChildAt(i).setLayoutParams(layout); }});
        // In the listener above, with dp(10) equal to 10 pixels, a width of 400 gives (400+10)/125
        // = 3 columns, each (400-20)/3 = 126 wide. An unchanged width returns early, so resetting
        // the children's layout params does not loop.
        JSONArray sources=array(home,"sources");
        // Null entries are skipped. The initial is the name's first code point, so a leading emoji
        // is not split, and an empty name shows no initial. When an avatar URL is set, the image
        // is laid over the initial in the same frame.
        for (int index=0;index<profiles.length();index++) { JSONObject item=profiles.optJSONObject(index); if(item==null) continue; LinearLayout card=new LinearLayout(host); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setPadding(dp(8),dp(13),dp(8),dp(13)); card.setBackground(outline(theme.surface,theme.border,12)); grid.addView(card); int color=MobileTheme.color(item,"color",theme.accent); FrameLayout avatar=new FrameLayout(host); avatar.setBackground(outline(color,color,12)); avatar.setClipToOutline(true); card.addView(avatar,dp(62),dp(62)); String name=string(item,"name"); TextView initial=new TextView(host); initial.setGravity(Gravity.CENTER); initial.setTextSize(24); initial.setTextColor(0xff142012); initial.setText(name.isEmpty()?"":name.substring(0,name.offsetByCodePoints(0,1))); avatar.addView(initial,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); String picture=string(object(item,"preferences"),"avatarUrl"); if(!picture.isEmpty()){ ImageView image=new ImageView(host); image.setScaleType(ImageView.ScaleType.CENTER_CROP); avatar.addView(image,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); host.bindAvatar(image,picture); }
            // The label falls back to all household sources when no source id matches the
            // profile's `source_id`, which includes a profile with no `source_id`.
            String sourceLabel=FrameLocale.text("All household sources"); for(int i=0;i<sources.length();i++){JSONObject source=sources.optJSONObject(i); if(source!=null&&string(source,"id").equals(string(item,"source_id"))){sourceLabel=string(source,"name");break;}}
            // Size and color are chosen by comparing each text with the name, so a status or
            // source label equal to the name is styled like the name.
            String status=profileId.equals(string(item,"id"))?FrameLocale.text("Watching now"):FrameLocale.text("Personal profile"); String[] labels={name,status,sourceLabel}; for(String text:labels){ TextView view=new TextView(host); view.setText(text); view.setGravity(Gravity.CENTER); view.setTextSize(text.equals(name)?16:11); view.setTextColor(text.equals(name)?theme.text:theme.muted); card.addView(view); } }

        // Starts with the active profile's name and caps input at 40 characters; both color and
        // save actions read this field.
        EditText name=field(FrameLocale.text("Name for your current profile"),string(profile,"name"),InputType.TYPE_CLASS_TEXT); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        // A color not in COLORS is shown as its raw value. Picking a color also sends the name
        // field as currently typed, which must not be blank.
        String colorId=string(profile,"color"); int colorIndex=Arrays.asList(COLORS).indexOf(colorId); row(FrameLocale.format("Current profile color · {0}",colorIndex>=0?PALETTE[colorIndex]:colorId),()->{ if(value(name).trim().isEmpty()){name.setError(FrameLocale.text("Enter a name."));return;} pick(FrameLocale.text("Current profile color"),PALETTE,index->http.patch("/api/profiles",json("profileId",profileId,"name",value(name).trim(),"color",COLORS[index]),result(j->saved()))); }); primary(FrameLocale.text("Save profile"),()->{ if(value(name).trim().isEmpty()){name.setError(FrameLocale.text("Enter a name."));return;} http.patch("/api/profiles",json("profileId",profileId,"name",value(name).trim()),result(j->saved())); });
        // A saved URL is trimmed and reloads the panel; removing sends JSON null. The remove row
        // appears only when the stored URL is not empty.
        section(FrameLocale.text("Profile picture")); EditText avatar=field(FrameLocale.text("Profile picture URL"),string(prefs,"avatarUrl"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI); note(FrameLocale.text("Use a direct HTTPS image link ending in .jpg, .jpeg, .png, .webp, .gif or .avif. You can host a picture on Imgur.")); row(FrameLocale.text("Save picture"),()->preference("avatarUrl",value(avatar).trim(),true)); if(!string(prefs,"avatarUrl").isEmpty())row(FrameLocale.text("Remove picture"),()->preference("avatarUrl",JSONObject.NULL,true));
        // Closes the panel before handing onboarding or profile switching to the host.
        row(FrameLocale.text("Assign IPTV source"),this::chooseSource); note(FrameLocale.text("Profiles can share a source or choose different ones. Favorites and progress are kept when you switch back.")); languageRows(); row(FrameLocale.text("Profile PIN"),()->pin(false)); row(FrameLocale.text("Revisit onboarding"),()->{closePanel();host.onboarding();}); row(FrameLocale.text("Switch profile"),()->{closePanel();host.switchProfile();});
    }
    private void createProfile(){
        // The one-element array lets the picker lambda change the chosen index. It starts at 0,
        // which matches the initial Meadow label.
        screen(FrameLocale.text("Add profile"),this::profiles); EditText name=field(FrameLocale.text("Profile name"),"",InputType.TYPE_CLASS_TEXT); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)}); int[] color={0}; Button choose=row(FrameLocale.text("Profile color · Meadow"),()->{}); choose.setOnClickListener(view->pick(FrameLocale.text("Profile color"),PALETTE,index->{color[0]=index;choose.setText(FrameLocale.format("Profile color · {0}",PALETTE[index]));}));
        // The new profile is posted with the palette index's color; on success the panel closes
        // and the host opens profile switching.
        primary(FrameLocale.text("Create profile"),()->{ if(value(name).trim().isEmpty()){name.setError(FrameLocale.text("Enter a profile name."));return;} http.post("/api/profiles",json("householdId",householdId,"name",value(name).trim(),"color",COLORS[color[0]]),result(j->{closePanel();host.switchProfile();})); });
    }

    /**
     * Index -1 adds an "All household sources" option tagged with an empty id, which is checked
     * when the profile has no `source_id`. Sources locked by plan are shown but disabled. Save
     * stays disabled until a different option is checked, and an empty tag is saved as null.
     */
    void chooseSource() { screen(FrameLocale.text("Assign IPTV source"),this::profiles); JSONArray sources=array(home,"sources"); String current=string(profile,"source_id"); RadioGroup group=new RadioGroup(host); body.addView(group); for(int i=-1;i<sources.length();i++){ JSONObject source=i<0?null:sources.optJSONObject(i); if(i>=0&&source==null)continue; String id=source==null?"":string(source,"id"); boolean locked=source!=null&&source.optBoolean("plan_locked"); RadioButton button=new RadioButton(host); button.setId(View.generateViewId()); button.setTag(id); button.setText(source==null?FrameLocale.text("All household sources"):string(source,"name")+(locked?FrameLocale.text(" · Locked by plan"):"")); button.setTextColor(locked?theme.muted:theme.text); button.setButtonTintList(ColorStateList.valueOf(theme.accent)); button.setEnabled(!locked); group.addView(button,ViewGroup.LayoutParams.MATCH_PARENT,dp(48)); if(id.equals(current)) group.check(button.getId()); } note(FrameLocale.text("Choose which library this profile uses. Profiles can share a source or choose different ones. Favorites and progress are kept when you switch back. Saving stops any open stream.")); Button save=primary(FrameLocale.text("Save profile source"),()->{RadioButton selected=group.findViewById(group.getCheckedRadioButtonId()); if(selected!=null){String id=(String)selected.getTag();assign(id.isEmpty()?null:id);}}); save.setEnabled(false); group.setOnCheckedChangeListener((parent,checked)->{RadioButton selected=group.findViewById(checked);save.setEnabled(selected!=null&&!current.equals(selected.getTag()));}); }
    /**
     * A null id is sent as JSON null, which clears the profile's source.
     */
    void assign(String sourceId){ http.patch("/api/profiles",json("profileId",profileId,"source_id",sourceId==null?JSONObject.NULL:sourceId),result(j->saved())); }

    void pin(boolean reset) {
        // Reset mode asks for the owner's password instead of the current PIN. The current PIN is
        // asked for only when a PIN is set and this is not a reset.
        screen(FrameLocale.text(reset?"Reset profile PIN":"Profile PIN"),this::profiles); boolean enabled=profile.optBoolean("pin_enabled"); EditText password=reset?field(FrameLocale.text("Household owner password"),"", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD):null; EditText pin=enabled&&!reset?field(FrameLocale.text("Current PIN"),"",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD):null; EditText newPin=field(FrameLocale.text("New PIN (4–6 digits)"),"",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD); note(FrameLocale.text("Leave the new PIN empty to remove your PIN."));
        // An empty new PIN is sent as JSON null to remove it. The action is "reset" or "set" by
        // mode. If adding the password or PIN to the body throws, nothing is posted.
        primary(FrameLocale.text("Save PIN"),()->{JSONObject body=json("profileId",profileId,"action",reset?"reset":"set","newPin",value(newPin).isEmpty()?JSONObject.NULL:value(newPin)); if(password!=null)try{body.put("password",value(password));}catch(JSONException ignored){return;} if(pin!=null)try{body.put("pin",value(pin));}catch(JSONException ignored){return;} http.post("/api/profile-pin",body,result(j->saved()));});
        // The reset path is offered only to owners on a profile whose PIN is on.
        if(owner&&enabled&&!reset)row(FrameLocale.text("Forgot PIN"),()->pin(true));
    }

    /**
     * Drawing of the appearance options is left to `MobileAppearance`, which shares this panel's
     * state.
     */
    void appearance() { tabPage("appearance"); intro("settings.appearance","A little cinema magic.",FrameLocale.format("The finishing touches for {0}.",string(profile,"name"))); new MobileAppearance(this).render(); }
    /**
     * The buffer row shows the label for the stored key, and a picked index is mapped through
     * `values()`, so `labels()` must list them in the same order. Autoplay defaults to off, and
     * its changes save without a reload.
     */
    void playback() { tabPage("playback"); intro("settings.playback","Settle in.",FrameLocale.format("Playback preferences for {0}.",string(profile,"name"))); toggle(FrameLocale.text("Play the next episode automatically"),FrameLocale.text("When an episode finishes, continue with the next one."),"autoplay",false); String buffer=FrameLocale.text("Playback buffer"); row(buffer+" · "+PlaybackBuffer.from(prefs.optString("bufferLength")).label(),()->pick(buffer,PlaybackBuffer.labels(),index->preference("bufferLength",PlaybackBuffer.values()[index].key,false))); note(FrameLocale.text("Applies the next time you start a stream. Longer buffers can help on uneven connections.")); languageRows(); section("Google Cast"); note(FrameLocale.text("Open the Cast button in the player to watch on Chromecast, Google TV or a TV with Google Cast. Connect both devices to the same Wi-Fi.")); section(FrameLocale.text("Resume and watched state")); note(FrameLocale.text("Your position is saved as you watch. At 93% completion, a title is marked watched.")); }
    /**
     * The box starts from the stored value or `fallback`; each tick saves at once through
     * `preference` without a reload.
     */
    void toggle(String title,String detail,String key,boolean fallback){CheckBox box=check(title,prefs.optBoolean(key,fallback));note(detail);box.setOnCheckedChangeListener((button,checked)->preference(key,checked,false));}
    /**
     * Subtitles get "off" as the first option. The stored code is normalized, defaults to "en",
     * and is added at the end when it is not in CODES, so the current value is always one of the
     * choices.
     */
    void languageRows(){section(FrameLocale.text("Audio & subtitles")); note(FrameLocale.text("English is the default for both. You can switch tracks in the player for each title."));for(String key:new String[]{"language","subtitles"}){boolean subtitles=key.equals("subtitles");ArrayList<String>values=new ArrayList<>();if(subtitles)values.add("off");Collections.addAll(values,MobileLanguages.CODES);String current=MobileLanguages.normalize(prefs.optString(key,"en"));if(!values.contains(current))values.add(current);String[] labels=new String[values.size()];for(int i=0;i<labels.length;i++)labels[i]=MobileLanguages.name(values.get(i));String title=FrameLocale.text(subtitles?"Preferred subtitle language":"Preferred audio language");row(title+" · "+MobileLanguages.name(current),()->pick(title,labels,index->preference(key,values.get(index),false)));}}
    /**
     * True while a preference update is in flight; set and cleared only by `preference`.
     */
    private boolean savingPreference;
    void preference(String key,Object value,boolean reload){
        // A second change during a save is refused with a toast, not queued.
        if(savingPreference){toast(FrameLocale.text("Saving your preference…"));return;}
        // Captures the page and scroll position so the reply can check it still belongs to this
        // page and restore the scroll.
        savingPreference=true; int page=this.page; int position=scroll.getScrollY();
        // The local `prefs` change only on success. If another page is showing by then, nothing
        // more happens. With `reload`, success goes through `saved`; otherwise the tab is redrawn,
        // and the scroll is restored in a posted task so it runs after the new layout.
        http.patch("/api/profiles",json("profileId",profileId,"preferences",json(key,value)),(response,error)->{savingPreference=false;if(error==null)try{prefs.put(key,value);profile.put("preferences",prefs);}catch(JSONException ignored){}if(!current(page))return;if(error!=null)toast(error);if(reload&&error==null){saved();return;}route("/app/settings/"+tab);scroll.post(()->scroll.scrollTo(0,position));});
    }
    /**
     * Each release gets a section with its summary, then one section per change group with a note
     * for each change line, in the order the server sends them.
     */
    void changelog(){ tabPage("changelog"); http.get("/api/mobile/config",result(j->{ JSONArray releases=array(j,"releases"); for(int i=0;i<releases.length();i++){JSONObject release=releases.optJSONObject(i); section(string(release,"label")); note(string(release,"summary")); JSONArray groups=array(release,"groups"); for(int g=0;g<groups.length();g++){JSONObject group=groups.optJSONObject(g); section(string(group,"title")); JSONArray changes=array(group,"changes");for(int c=0;c<changes.length();c++)note(changes.optString(c));}}})); }
}

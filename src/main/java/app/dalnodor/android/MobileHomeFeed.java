/*
 * Builds a vertically scrolling home screen made of a hero area, a profile heading and a series of
 * horizontal shelves, and loads each shelf only once it scrolls within reach of the viewport.
 * populate adds the shelves with skeleton placeholders and queues their loads in pending.
 * loadVisible runs those loads on scroll and on layout, and each fillShelf callback either
 * replaces the placeholders with up to five tiles or hides the shelf. While shelves fill, the most
 * suitable item seen so far becomes the hero through feature, unless hero has already installed an
 * editorial hero. If every shelf comes back empty and no hero exists, fillFeature tries other
 * shelves or falls back to a setup prompt.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileHomeFeed extends ScrollView {
    /**
     * Callbacks the feed needs from its owner. action must return a TextView wherever the result
     * is cast, as in textLink, feature and, when possible, the hero buttons. page reports a page
     * or an exception through a two-argument callback.
     */
    interface Host {
        boolean active();
        String profileName();
        void editHome();
        void setup();
        void onScroll(int delta);
        void openShelf(String id, String title);
        void page(String key, TvCatalog.Result result);
        void open(JSONObject item, List<JSONObject> row);
        View tile(JSONObject item, boolean landscape);
        void markAllUpdates();
        void party();
        void route(String href);
        View action(String text, Runnable run);
        void initialFocus(View view);
    }
    private final Activity activity;
    private final Host host;
    private final Typeface display;
    private final TvCatalogArt art;
    private final MobileTheme theme;
    private final boolean hasSources;
    private final boolean tv;
    private final LinearLayout feed, hero;
    /**
     * Shelf view mapped to the runnable that loads it; insertion order keeps loads in feed order.
     * Entries are removed once started, so each shelf loads once per queueing.
     */
    private final Map<View,Runnable> pending = new LinkedHashMap<>();
    /**
     * rowCount counts shelves added and emptyRows counts shelves that came back empty; the two are
     * compared to detect an all-empty feed. featuredRank holds the best automatic hero rank so
     * far, starting at -1 so any item beats it, and Integer.MAX_VALUE means an editorial hero owns
     * the slot.
     */
    private int rowCount, emptyRows, featuredRank=-1;
    private boolean hasHero;
    /**
     * Shelf keys already requested; fillFeature skips them so it never re-asks for a page a
     * visible shelf already got.
     */
    private final Set<String> attempted = new HashSet<>();
    /**
     * Shelf key to display label. Keys are either built-in names or prefixed "list:" or
     * "category:" ids added in updateLabels.
     */
    private final Map<String,String> labels = new LinkedHashMap<>();

    MobileHomeFeed(Activity activity, Host host, Typeface display, TvCatalogArt art, boolean hasSources, boolean tv) {
        super(activity); this.activity=activity; this.host=host; this.display=display; this.art=art;
        theme = MobileTheme.of(activity); this.hasSources=hasSources; this.tv=tv;
        setFillViewport(false); setVerticalScrollBarEnabled(false);
        // feed is the ScrollView's only child, so a shelf's getTop inside feed lines up with
        // getScrollY in loadVisible.
        feed = column(); addView(feed);
        hero = column(); feed.addView(hero);
        LinearLayout heading = new LinearLayout(activity);
        heading.setGravity(Gravity.CENTER_VERTICAL); heading.setPadding(0,dp(9),0,0);
        heading.addView(text(FrameLocale.format("{0}’s home", host.profileName()),12,theme.muted), new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        if (!tv) heading.addView(textLink(FrameLocale.text("Edit Home"), host::editHome, R.drawable.library_edit));
        feed.addView(heading);
        labels.put("continue","Continue watching"); labels.put("recent","Recently added movies");
        labels.put("series","Recently added series"); labels.put("live","Live TV"); labels.put("favorites","Favorites");
        labels.put("favorite-live","Favorite channels"); labels.put("updates","New episodes");
        // Every scroll may bring queued shelves into range; the host only hears about real
        // vertical movement, as a signed delta such as 40 when y goes from 100 to 140.
        setOnScrollChangeListener((v,x,y,ox,oy)->{loadVisible(); if(y!=oy)host.onScroll(y-oy);});
    }

    /**
     * Refreshes labels from the home config and category list, then rebinds the header texts of
     * shelves already on screen, so it can be called after populate.
     */
    void updateLabels(JSONObject home, JSONArray lists) {
        if (home != null) for (JSONObject list : TvCatalog.objects(home.optJSONArray("lists")))
            labels.put("list:" + TvCatalog.value(list,"id"), TvCatalog.value(list,"name"));
        // Category overlays are indexed by category_id so each category in lists finds its
        // overlay, or null, when its name is computed.
        Map<String,JSONObject> overlays=new HashMap<>();
        if (home != null) for (JSONObject item : TvCatalog.objects(home.optJSONArray("overlays")))
            overlays.put(TvCatalog.value(item,"category_id"), item);
        for (JSONObject list : TvCatalog.objects(lists)) {
            String id=TvCatalog.value(list,"id"), name=MobileShelfSettings.categoryName(list, overlays.get(id));
            labels.put("category:" + id, name);
        }
        for (int child=0; child<feed.getChildCount(); child++) {
            // Only shelf containers carry a String tag that matches a label key; the heading, hero
            // and party views are skipped here.
            Object tag = feed.getChildAt(child).getTag(); if (!(tag instanceof String key) || !labels.containsKey(key)) continue;
            TextView title = feed.getChildAt(child).findViewWithTag("row-title");
            if (title != null) MobileCopy.bind(title, shelfCopy(key,"title"), rowTitle(key));
            View more = feed.getChildAt(child).findViewWithTag("row-link");
            // The updates shelf keeps its "Dismiss these updates" description; every other shelf
            // gets the refreshed "View all" text.
            if (more != null && !"updates".equals(tag)) more.setContentDescription(FrameLocale.format("View all {0}", displayName(key)));
            TextView caption = feed.getChildAt(child).findViewWithTag("row-caption");
            if (caption != null) bindCaption(caption, key);
        }
    }

    /**
     * Built-in shelves get a fixed headline that differs from their label; favorite-live, lists
     * and categories fall through to their label.
     */
    private String rowTitle(String key) {
        switch (key) {
            case "recent": return "An evening of discovery";
            case "series": return "Something to get into";
            case "live": return "Your front row seat";
            case "continue": return "A story worth coming back to";
            case "updates": return "New episodes for you";
            case "favorites": return "Always a good choice";
            default: return shelfLabel(key);
        }
    }

    /**
     * Unknown keys fall back to a generic localized word chosen by the "list:" prefix, so a list
     * id with no label still reads "Saved list".
     */
    private String shelfLabel(String key) {
        String label = labels.get(key);
        if (label != null) return label;
        return FrameLocale.text(key.startsWith("list:") ? "Saved list" : "Category");
    }

    /**
     * Built-in keys (those with a copy key) hold English labels that are passed through
     * FrameLocale. List and category names come from user data and are returned as stored.
     */
    private String displayName(String key) {
        String label = shelfLabel(key);
        if (shelfCopy(key, "title").isEmpty()) return label;
        return FrameLocale.text(label);
    }

    private void bindCaption(TextView caption, String key) {
        // The updates shelf shows a fixed caption in place of its "New episodes" label.
        String fallback = key.equals("updates") ? "YOUR SERIES" : shelfLabel(key);
        MobileCopy.bind(caption, shelfCopy(key,"caption"), fallback, true);
    }

    private View textLink(String text, Runnable action, int icon) {
        // The cast requires host.action to return a TextView here.
        TextView view=(TextView)host.action(text, action); view.setTextColor(theme.muted); view.setTextSize(13);
        GradientDrawable focus=new GradientDrawable(); focus.setColor(theme.raised); focus.setStroke(dp(2),theme.accent); focus.setCornerRadius(dp(6));
        // The focused state is added before the empty-state catch-all because StateListDrawable
        // uses the first matching entry; reversed, the focus outline would never show.
        StateListDrawable states=new StateListDrawable(); states.addState(new int[]{android.R.attr.state_focused},focus); states.addState(new int[0],new ColorDrawable(0)); view.setBackground(states);
        if(icon!=0){Drawable drawable=activity.getDrawable(icon).mutate();drawable.setTint(theme.muted);drawable.setBounds(0,0,dp(14),dp(14));view.setCompoundDrawables(drawable,null,null,null);view.setCompoundDrawablePadding(dp(5));}
        return view; 
    
    }

    /**
     * Maps a key and suffix to a copy key for MobileCopy, e.g. ("live","title") gives
     * "home.live.title" and ("updates","caption") gives "updates.caption"; lists and categories
     * get "", which displayName treats as "not localizable".
     */
    private String shelfCopy(String key,String suffix){switch(key){case "continue":case "recent":case "series":case "live":case "favorites":case "favorite-live":return "home."+key+"."+suffix;case "updates":return "updates."+suffix;default:return "";}}

    /**
     * Builds the feed body once, below the hero and heading. Without sources a setup panel
     * replaces all shelves; otherwise the updates shelf is always first, followed by the given
     * category shelves in order.
     */
    void populate(List<String> categoryShelves) {
        if (!hasSources) {
            LinearLayout empty=column(); int pad=dp(tv?24:20); empty.setPadding(pad,pad,pad,pad);
            GradientDrawable panel=new GradientDrawable(); panel.setColor(theme.raised); panel.setCornerRadius(dp(14)); empty.setBackground(panel);
            TextView title=text(FrameLocale.text("Make this space your own."),tv?34:28,theme.text); title.setTypeface(display); empty.addView(title);
            empty.addView(text(tv?FrameLocale.text("Choose an IPTV source for this profile in Settings."):FrameLocale.text("Connect a subscription and import your library, or enable more categories in Settings."),15,theme.muted));
            View action=host.action(FrameLocale.text(tv?"Your sources":"Connect your source"),host::setup);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin=dp(12); empty.addView(action,params);
            feed.addView(empty);
        } else {
            addShelf("updates");
            for (String id : categoryShelves) addShelf(id);
        }
        if (!tv) {
            LinearLayout party=column();
            party.setBackground(new GradientDrawable(){{setColor(theme.surface);setCornerRadius(dp(10));setStroke(dp(1),theme.border);}});
            party.setPadding(dp(20),dp(20),dp(20),dp(20));
            TextView question=text(FrameLocale.text("Watch together. Chat as you go."),18,theme.text); question.setTypeface(Typeface.DEFAULT_BOLD); party.addView(question);
            TextView explanation=text(FrameLocale.text("Join with an invitation before choosing your source, or host a movie night with Extra."),14,theme.muted); explanation.setPadding(0,dp(7),0,dp(13)); party.addView(explanation);
            party.addView(host.action(FrameLocale.text("Watch party  ↗"), host::party),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0,dp(28),0,dp(18)); feed.addView(party,params);
        }
        // Posted rather than called because the new shelves have no height or position until the
        // next layout pass, and loadVisible returns early while getHeight is 0.
        post(this::loadVisible);
    }

    private void addShelf(String key) {
        // Each shelf counts toward rowCount and is marked attempted even before it loads, so
        // fillFeature will not request this key again.
        rowCount++; attempted.add(key); LinearLayout shelf=column(); shelf.setTag(key); feed.addView(shelf,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout header=new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL); shelf.addView(header);
        LinearLayout titles=column(); header.addView(titles,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // Caption and title are tagged so updateLabels can find and rebind them later with
        // findViewWithTag.
        TextView caption=text("",9,theme.muted); caption.setLetterSpacing(.18f); caption.setTypeface(Typeface.DEFAULT_BOLD); caption.setTag("row-caption"); bindCaption(caption,key); titles.addView(caption);
        TextView title=text("",tv?21:22,theme.text); title.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); title.setTag("row-title");
        title.setPadding(0,dp(5),0,0); MobileCopy.bind(title,shelfCopy(key,"title"),rowTitle(key)); titles.addView(title);
        header.setPadding(0,dp(tv?19:25),0,dp(14));
        // The updates shelf's link dismisses all updates; every other shelf opens its full listing
        // under its display name.
        View view = key.equals("updates") ? textLink(FrameLocale.text("Dismiss these updates"), host::markAllUpdates, 0):
                textLink(FrameLocale.text("View all  ↗"), ()->host.openShelf(key,displayName(key)), 0);
        view.setContentDescription(key.equals("updates") ? FrameLocale.text("Dismiss these updates") : FrameLocale.format("View all {0}", displayName(key))); view.setTag("row-link");
        header.addView(view);
        // The body starts at a fixed 132dp so the skeletons reserve space; fillShelf switches it
        // to WRAP_CONTENT once real tiles arrive.
        LinearLayout body=column(); shelf.addView(body,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(132)));
        LinearLayout skeletons=new LinearLayout(activity); body.addView(skeletons);
        skeletons.setContentDescription(FrameLocale.format("Loading {0}", displayName(key)));
        // Placeholder cards, six on TV and four otherwise, each a diagonal surface-to-raised
        // gradient with a faint accent tint.
        for(int card=0; card<(tv?6:4); card++){View box=new View(activity); GradientDrawable gradient=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{theme.surface,theme.raised,CatalogArtwork.mix(theme.raised,theme.accent,.08f)});gradient.setCornerRadius(dp(9));box.setBackground(gradient);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(dp(116),dp(119));params.rightMargin=dp(8);skeletons.addView(box,params);}
        // The load is deferred; loadVisible starts it when this shelf's top comes within reach of
        // the viewport.
        pending.put(shelf,()->fillShelf(key,shelf,body));
    }

    /**
     * Requests the shelf's page and renders it; also re-entered from the "Try again" button, which
     * is why the body is cleared first in every callback.
     */
    private void fillShelf(String key, LinearLayout shelf, LinearLayout body) {
        host.page(key,(page,ex)->{
            // Replies arriving after the host is inactive are dropped so no views are built for a
            // gone screen.
            if(!host.active()) return; body.removeAllViews();
            if(ex!=null||page==null){body.addView(host.action(FrameLocale.text("Try again"),()->fillShelf(key,shelf,body))); return;}
            List<JSONObject> items=TvCatalog.objects(page.optJSONArray("items"));
            // Items with artwork rank higher, then by shelf: recent, series, continue
            if(featuredRank!=Integer.MAX_VALUE && !hero.hasFocus())for(JSONObject item:items){int rank=(TvCatalog.value(item,"backdrop").isEmpty()&&TvCatalog.value(item,"poster").isEmpty()?0:5)+(key.equals("recent")?3:key.equals("series")?2:key.equals("continue")?1:0);if(rank>featuredRank){featuredRank=rank;feature(item,items);}}
            // An empty shelf is hidden; when it is the last of rowCount to come back empty and
            // nothing became the hero, fillFeature looks elsewhere for one. Hiding shifts later
            // shelves up, hence the new loadVisible.
            if(items.isEmpty()){shelf.setVisibility(View.GONE); emptyRows++; if(emptyRows==rowCount&&!hasHero) fillFeature(); post(this::loadVisible); return;}
            HorizontalScrollView scroller=new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false); scroller.setClipToPadding(false);
            LinearLayout row=new LinearLayout(activity); row.setClipChildren(false); row.setClipToPadding(false); row.setPadding(dp(6),dp(7),dp(6),0);
            scroller.addView(row); body.setGravity(Gravity.TOP); body.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); body.addView(scroller);
            if(!tv){scroller.setAlpha(.15f);scroller.animate().alpha(1f).setDuration(170).start();}
            // At most five tiles are shown and clicks pass that same five-item sublist as the row.
            // Width is the larger of a floor and a fifth of the feed width minus 60dp: on a 360dp
            // phone at density 3, (1080-180)/5 is 180px against a 160dp floor of 480px, so tiles
            // are 480px wide.
            for(int index=0;index<Math.min(5,items.size());index++){JSONObject item=items.get(index); View card=host.tile(item,false); card.setOnClickListener(v->host.open(item,items.subList(0,Math.min(5,items.size())))); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(Math.max(dp(tv?126:activity.getResources().getConfiguration().screenWidthDp<=760?160:140),(getWidth()-dp(60))/5),ViewGroup.LayoutParams.WRAP_CONTENT); params.rightMargin=dp(15); row.addView(card,params);}
            post(this::loadVisible);
        });
    }

    /**
     * Tries "recent", "series" and "live" in order, skipping keys already attempted, and issues
     * only one request at a time by returning right after it. An empty reply recurses to the next
     * key; an error shows a retry that un-marks the key and starts over. Only when every key has
     * been attempted does execution reach the static prompt below.
     */
    private void fillFeature(){ if(!host.active()||hasHero)return; for(String key:Arrays.asList("recent","series","live")){ if(!attempted.add(key))continue; host.page(key,(page,ex)->{ if(!host.active()||hasHero)return; if(ex!=null){hero.addView(host.action(FrameLocale.text("Try again"),()->{attempted.remove(key);hero.removeAllViews();fillFeature();}));return;} List<JSONObject>items=TvCatalog.objects(page==null?null:page.optJSONArray("items")); if(!items.isEmpty()) feature(items.get(0),items); else fillFeature();}); return; }
        TextView title=text(FrameLocale.text("Make this space your own."),24,theme.text); title.setTypeface(display); hero.addView(title); hero.addView(text(FrameLocale.text("Connect a subscription and import your library, or enable more categories in Settings."),14,theme.muted)); if(!tv)hero.addView(host.action(FrameLocale.text("Connect your source"),host::setup),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Queued shelves whose top lies above the viewport bottom plus a 150dp lookahead are removed
     * and started. For example, with scrollY 0, height 2000px and density 3, shelves with top up
     * to 2450px load. Loads run only after the iterator finishes, so nothing they trigger runs
     * while pending is being walked.
     */
    private void loadVisible(){ if(!host.active()||getHeight()==0)return; List<Runnable>ready=new ArrayList<>(); Iterator<Map.Entry<View,Runnable>>it=pending.entrySet().iterator(); int bottom=getScrollY()+getHeight()+dp(150); while(it.hasNext()){Map.Entry<View,Runnable>entry=it.next(); if(entry.getKey().getTop()<=bottom){ready.add(entry.getValue());it.remove();}} for(Runnable action:ready)action.run(); }
    /**
     * Shelf positions change whenever layout runs (tiles arrive, shelves hide), so queued shelves
     * are rechecked after each pass.
     */
    @Override protected void onLayout(boolean changed,int l,int t,int r,int b){super.onLayout(changed,l,t,r,b); if(!pending.isEmpty())post(this::loadVisible);}

    /**
     * Installs an editorial hero from configuration when it is marked enabled. Setting
     * featuredRank to MAX_VALUE makes fillShelf stop proposing library items for the slot.
     */
    void hero(JSONObject feature) {
        if(!host.active()||feature==null||!feature.optBoolean("enabled"))return; hasHero=true; featuredRank=Integer.MAX_VALUE; hero.removeAllViews(); RelativeLayout hostView=new RelativeLayout(activity); hostView.setClipToOutline(true); hero.addView(hostView);
        // Shade is clamped to 20..90 percent and scaled to an alpha byte: the default 65 gives
        // round(165.75)=166 on the left edge and 166/2=83 on the right, over a fixed dark tint.
        // The layer needs a generated id before the artwork can align to it.
        LinearLayout layer=column(); layer.setId(View.generateViewId()); int shade=Math.round(Math.min(90,Math.max(20,feature.optInt("shade",65)))*255/100f); ImageView art=shadedArtwork(shade<<24|0x080c0a,shade/2<<24|0x080c0a);
        // The artwork is added first so it draws behind the text layer, and it is stretched
        // between the layer's top and bottom so it always matches the text's height.
        RelativeLayout.LayoutParams imageParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); imageParams.addRule(RelativeLayout.ALIGN_TOP,layer.getId()); imageParams.addRule(RelativeLayout.ALIGN_BOTTOM,layer.getId()); hostView.addView(art,imageParams);
        // Each named background picks a two-color fallback gradient; any other value, including
        // "upload", uses the third pair.
        String background=TvCatalog.value(feature,"background"); int[]fallback=background.equals("spring")?new int[]{0xff354b35,0xff82975b}:background.equals("cinema")?new int[]{0xff201821,0xff965652}:new int[]{0xff14262b,0xff425942};
        GradientDrawable backdrop=new GradientDrawable(GradientDrawable.Orientation.TL_BR,fallback); backdrop.setCornerRadius(dp(12)); hostView.setBackground(backdrop);
        // The radial vignette sits toward the upper right and is used as the image for every
        // background except "upload"; an upload with no assetId shows only the fallback gradient.
        GradientDrawable vignette=new GradientDrawable(); vignette.setGradientType(GradientDrawable.RADIAL_GRADIENT); vignette.setGradientCenter(.78f,.23f); vignette.setGradientRadius(dp(240)); vignette.setColors(new int[]{background.equals("spring")?0xffbce66b:background.equals("cinema")?0xff965652:0xff425942,0x00425942}); if(!background.equals("upload"))art.setImageDrawable(vignette);
        if("upload".equals(background)&&!TvCatalog.value(feature,"assetId").isEmpty()) this.art.bindHero(art,TvCatalog.value(feature,"assetId"));
        // Centered alignment centers both axes; otherwise TV and screens wider than 760dp center
        // vertically and phones pin text to the bottom, always starting at the leading edge.
        int pad=dp(tv?27:28); layer.setPadding(pad,pad,pad,pad); boolean center="center".equals(TvCatalog.value(feature,"align")); layer.setGravity(center?Gravity.CENTER:(tv||activity.getResources().getConfiguration().screenWidthDp>760?Gravity.CENTER_VERTICAL:Gravity.BOTTOM)|Gravity.START); layer.setMinimumHeight(dp(heroHeight())); hostView.addView(layer,new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        if(!TvCatalog.value(feature,"eyebrow").isEmpty()){TextView eyebrow=text(TvCatalog.value(feature,"eyebrow"),10,0xffd0d8c7); eyebrow.setLetterSpacing(.18f); eyebrow.setTypeface(Typeface.DEFAULT_BOLD); MobileCopy.bind(eyebrow,"hero.eyebrow",TvCatalog.value(feature,"eyebrow")); layer.addView(eyebrow);}
        TextView title=text(TvCatalog.value(feature,"title"),tv?44:46,Color.WHITE); title.setPadding(0,dp(12),0,dp(12)); title.setTypeface(display); MobileCopy.bind(title,"hero.title",TvCatalog.value(feature,"title")); layer.addView(title);
        if(!TvCatalog.value(feature,"text").isEmpty()){TextView body=text(TvCatalog.value(feature,"text"),15,0xfff1f4ef); MobileCopy.bind(body,"hero.description",TvCatalog.value(feature,"text")); layer.addView(body);}
        // Buttons stack vertically on narrow screens or when they do not fit in one row
        int gap=dp(8); LinearLayout actions=new LinearLayout(activity){@Override protected void onMeasure(int wSpec,int hSpec){int unspecified=MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED);int total=0;for(int i=0;i<getChildCount();i++){View child=getChildAt(i);child.measure(unspecified,unspecified);total+=child.getMeasuredWidth()+(i==0?0:gap);}setOrientation(getResources().getConfiguration().screenWidthDp<=460||total>MeasureSpec.getSize(wSpec)?VERTICAL:HORIZONTAL);for(int i=0;i<getChildCount();i++)((LinearLayout.LayoutParams)getChildAt(i).getLayoutParams()).rightMargin=getOrientation()==HORIZONTAL&&i+1<getChildCount()?gap:0;super.onMeasure(wSpec,hSpec);}}; actions.setGravity((center?Gravity.CENTER_HORIZONTAL:Gravity.START)|Gravity.TOP); layer.addView(actions);
        // Buttons route to their href. Primary uses the accent color and accent text, secondary a
        // dark translucent fill, and any other style a faint one, with "outline" adding a light
        // stroke. The ripple wraps the fill so touches keep the rounded shape, and each button
        // added on TV is handed to initialFocus.
        for(JSONObject button:TvCatalog.objects(feature.optJSONArray("buttons"))){View view=host.action(TvCatalog.value(button,"label"),()->host.route(TvCatalog.value(button,"href"))); String style=TvCatalog.value(button,"style"); GradientDrawable back=new GradientDrawable(); back.setCornerRadius(dp(8)); back.setColor(style.equals("primary")?theme.accent:style.equals("secondary")?0xd43b413d:0x22000000); if(style.equals("outline"))back.setStroke(dp(1),0xffe3eae0); view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x45ffffff),back,null)); if(view instanceof TextView){TextView label=(TextView)view;label.setSingleLine(false);label.setEllipsize(null);label.setTextColor(style.equals("primary")?theme.accentText:Color.WHITE);} LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin=dp(6); actions.addView(view,params); if(tv)host.initialFocus(view);}
    }

    /**
     * Replaces the hero with a library item, called from fillShelf's ranking and from fillFeature.
     * Tapping "Explore this title" opens the item with row as its surrounding list.
     */
    private void feature(JSONObject item, List<JSONObject> row) {
        hasHero = true;
        hero.removeAllViews();
        RelativeLayout heroLayer = new RelativeLayout(activity);
        LinearLayout content = column();
        content.setId(View.generateViewId());
        content.setMinimumHeight(dp(heroHeight()));
        GradientDrawable background = new GradientDrawable();
        background.setColor(theme.raised);
        background.setCornerRadius(dp(14));
        heroLayer.setBackground(background);
        heroLayer.setClipToOutline(true);
        // The poster and the shaded backdrop both align to the content's top and bottom, so the
        // artwork grows with the text; the poster is added first, then the shaded image, then the
        // content on top.
        CatalogArtwork poster = new CatalogArtwork(activity, theme);
        poster.bind(TvCatalog.value(item, "kind"), TvCatalog.value(item, "id"));
        RelativeLayout.LayoutParams posterParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        posterParams.addRule(RelativeLayout.ALIGN_TOP, content.getId());
        posterParams.addRule(RelativeLayout.ALIGN_BOTTOM, content.getId());
        heroLayer.addView(poster, posterParams);
        // Three-stop left-to-right shade, darkest at the leading edge where the text sits.
        ImageView backdrop = shadedArtwork(0xeb0c1110, 0xa00b0e0d, 0x330b0e0d);
        heroLayer.addView(backdrop, new RelativeLayout.LayoutParams(posterParams));
        String heroBackdrop = TvCatalog.value(item,"backdrop");
        String heroPoster = TvCatalog.value(item,"poster");
        // The backdrop is preferred for the large image, with the poster passed as well and used
        // in place of a missing backdrop.
        art.bindFeature(backdrop, heroBackdrop.isEmpty() ? heroPoster : heroBackdrop, heroPoster);
        content.setGravity(Gravity.START | ((tv || activity.getResources().getConfiguration().screenWidthDp > 760) ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM));
        int pad = dp(tv ? 29 : 28);
        content.setPadding(pad, dp(24), pad, dp(28));
        heroLayer.addView(content, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView eyebrow = text(FrameLocale.text("FROM YOUR LIBRARY"), tv ? 11 : 10, 0xffdce9d1);
        eyebrow.setLetterSpacing(0.13f);
        eyebrow.setTypeface(Typeface.DEFAULT_BOLD);
        MobileCopy.bind(eyebrow,"home.eyebrow","FROM YOUR LIBRARY");
        content.addView(eyebrow);
        TextView title = text(TvCatalog.value(item,"title"), tv ? 46 : 48, Color.WHITE);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setTypeface(display); title.setPadding(0, dp(12), 0, dp(14)); title.setMaxWidth(dp(490));
        content.addView(title);
        // A missing description is replaced by a fixed localized line, so a body text is always
        // shown.
        String detail = TvCatalog.value(item,"description"); if(detail.isEmpty()) detail=FrameLocale.text("A little time for something you love.");
        if(!detail.isEmpty()){TextView body=text(detail,14,0xffe0e6df); body.setMaxLines(4); body.setLineSpacing(dp(3),1); body.setMaxWidth(dp(415)); body.setEllipsize(TextUtils.TruncateAt.END); content.addView(body);}
        View playButton = host.action(FrameLocale.text("Explore this title"), ()->host.open(item,row));
        // The focused drawable adds a white 3dp stroke over the same accent fill, and is added
        // before the default state so it wins when focused.
        if(playButton instanceof TextView){TextView button=(TextView)playButton;GradientDrawable buttonBackground=new GradientDrawable(); buttonBackground.setColor(theme.accent); buttonBackground.setCornerRadius(dp(9)); GradientDrawable buttonFocus=new GradientDrawable(); buttonFocus.setColor(theme.accent); buttonFocus.setCornerRadius(dp(9)); buttonFocus.setStroke(dp(3),Color.WHITE); StateListDrawable buttonState=new StateListDrawable(); buttonState.addState(new int[]{android.R.attr.state_focused},buttonFocus);buttonState.addState(new int[0],buttonBackground);button.setTextColor(theme.accentText);button.setBackground(buttonState);}        LinearLayout action = new LinearLayout(activity);
        action.setGravity(Gravity.CENTER_VERTICAL); action.setPadding(0,dp(20),0,0); content.addView(action);
        // This cast runs regardless of the instanceof check above, so it requires host.action to
        // return a TextView.
        Drawable play=activity.getDrawable(R.drawable.library_play).mutate();play.setTint(theme.accentText);play.setBounds(0,0,dp(15),dp(15));((TextView)playButton).setCompoundDrawables(play,null,null,null);((TextView)playButton).setCompoundDrawablePadding(dp(8));
        action.addView(playButton,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only very wide screens, over 1150dp, get the side caption and the spotlight card in the
        // bottom end corner.
        if(activity.getResources().getConfiguration().screenWidthDp>1150){
            TextView link=text(FrameLocale.text("CURATED FOR A QUIET EVENING"),9,0xffc8d0c3);link.setLetterSpacing(.12f);MobileCopy.bind(link,"home.caption","CURATED FOR A QUIET EVENING");link.setPadding(dp(14),0,0,0);action.addView(link,new LinearLayout.LayoutParams(dp(110),ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout card=column();card.setPadding(0,0,dp(28),dp(28));
            TextView eyebrow2=text(FrameLocale.text("IN THE SPOTLIGHT"),9,0xffd0d8c7);eyebrow2.setLetterSpacing(.13f);MobileCopy.bind(eyebrow2,"home.spotlight","IN THE SPOTLIGHT");card.addView(eyebrow2);
            TextView spotlightTitle=text(TvCatalog.value(item,"title"),25,Color.WHITE);spotlightTitle.setTypeface(display);card.addView(spotlightTitle);
            // Duration is divided by 60 and rounded for the minutes label, e.g. 5430 gives "91
            // min"; zero or missing durations show the year alone.
            card.addView(text(TvCatalog.value(item,"year") + (item.optInt("duration")>0?FrameLocale.format("  ·  {0} min", Math.round(item.optInt("duration")/60f)):""),12,0xffc4cec3));
            RelativeLayout.LayoutParams cardParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);cardParams.addRule(RelativeLayout.ALIGN_BOTTOM, content.getId());cardParams.addRule(RelativeLayout.ALIGN_PARENT_END);heroLayer.addView(card,cardParams);
        }
        hero.addView(heroLayer,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // On TV, focus goes to the button only for items with artwork, matching the items
        // fillShelf ranks highest.
        if(tv&&(!heroBackdrop.isEmpty()||!heroPoster.isEmpty()))host.initialFocus(playButton);
    }
    /**
     * Minimum hero height in dp by screen width: TV 260, up to 760dp 430, up to 1150dp 410, then
     * 460, or 560 from 1600dp.
     */
    private int heroHeight(){int width=activity.getResources().getConfiguration().screenWidthDp;if(tv)return 260;if(width<=760)return 430;if(width<=1150)return 410;return width>=1600?560:460;}
    /**
     * Converts dp to pixels with rounding, e.g. 9dp at density 2.75 gives 24.75, rounded to 25px.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    private LinearLayout column(){LinearLayout view=new LinearLayout(activity);view.setOrientation(LinearLayout.VERTICAL);return view;}
    private TextView text(String value,int size,int color){TextView view=new TextView(activity);view.setText(value);view.setTextSize(size);view.setTextColor(color);return view;}
    /**
     * The gradient foreground fills the whole view above the center-cropped image, so the shade
     * covers any artwork bound later; the image is decorative and hidden from accessibility.
     */
    private ImageView shadedArtwork(int... colors){ImageView view=new ImageView(activity);view.setScaleType(ImageView.ScaleType.CENTER_CROP);view.setForegroundGravity(Gravity.FILL);view.setForeground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,colors));view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);return view;}
}

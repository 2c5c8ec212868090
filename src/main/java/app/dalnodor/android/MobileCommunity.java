/*
 * Builds the panel screens for notifications, help tickets and live chat by drawing rows into the
 * shared settings body and loading data through its HTTP client. Each screen captures
 * settings.page as a token, and every callback and repeating poll checks settings.current(page)
 * first, so work begun for a replaced screen stops. Notifications and chat poll every few seconds
 * while the activity is at least STARTED, and an open ticket polls its thread every six seconds.
 * Ticket compose captures the view tree with inputs and video masked, encodes it as JPEG and
 * uploads it with the ticket. The notification feed, cursor and unread count, plus the compose
 * category and attachment, are fields shared across calls.
 */
package app.dalnodor.android;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.lifecycle.Lifecycle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Mobile support, community and account-message surfaces.
final class MobileCommunity {
  /**
   * Input type for every multi-line field here: the text class combined with the multi-line flag.
   */
  static final int MULTI = InputType.TYPE_CLASS_TEXT |
      InputType.TYPE_TEXT_FLAG_MULTI_LINE;
  final MobileSettings settings;
  /**
   * Category key sent with a new ticket; compose resets it to "playback" and the picker overwrites
   * it with one of the six keys.
   */
  String category = "playback";
  /**
   * JPEG bytes sent with the next ticket, or null for none; compose fills it from the capture or a
   * chosen image, and Remove or a successful send clears it.
   */
  byte[] attachment;

  MobileCommunity(MobileSettings settings) { this.settings = settings; }

  /**
   * Notifications keyed by id in arrival order, so a repeated id replaces its entry in place and
   * rendering follows server order.
   */
  private final LinkedHashMap<String, JSONObject> feed =
    new LinkedHashMap<>();
  /**
   * nextCursor from the latest response; an empty value hides the "Load older" row.
   */
  private String olderCursor = "";
  /**
   * True when the feed includes an older page, which makes the live poll merge instead of replace
   * and keep this cursor.
   */
  private boolean loadedOlder;
  private int unread;

  /**
   * An empty cursor starts fresh by clearing feed and history, while a non-empty one appends that
   * older page to the existing feed. After the first reply a 4-second poll of the first-page URL
   * starts, and it reschedules itself until the page token changes.
   */
  void notifications(String cursor) {
    if (cursor.isEmpty()) {
      feed.clear();
      olderCursor = "";
      loadedOlder = false;
    }
    settings.screen(FrameLocale.text("Notifications"),
      settings.inline ? settings::index : null);
    int page = settings.page;
    String live = "/api/notifications?view=mobile&profile=" +
      settings.profileId;
    // The retry action repeats the request with the same cursor.
    settings.fetch(settings.http, live + (cursor.isEmpty() ? "" :
      "&before=" + Uri.encode(cursor)), () -> notifications(cursor), response -> {
      // Entries that are not objects are skipped, and a later item with a known id overwrites the
      // stored one.
      for (int i = 0; i < MobilePanel.array(response, "items").length(); i++) {
        JSONObject item = MobilePanel.array(response, "items").optJSONObject(i);
        if (item != null) feed.put(MobilePanel.string(item, "id"), item);
      }
      unread = response.optInt("unread");
      olderCursor = MobilePanel.string(response, "nextCursor");
      // Only a request for an older page marks the feed as extended.
      loadedOlder = !cursor.isEmpty();
      renderNotifications();
      settings.main.postDelayed(new Runnable() { public void run() {
        if (!settings.current(page)) return;
        // Wait while an inline panel has no window focus or the activity is not started.
        if (!settings.host.hasWindowFocus() && settings.inline ||
            !settings.host.getLifecycle().getCurrentState().isAtLeast(
              Lifecycle.State.STARTED)) {
          settings.main.postDelayed(this, 4_000);
          return;
        }
        // The poll always asks for the newest page, without the before cursor.
        settings.http.get(live, (poll, error) -> {
          if (!settings.current(page)) return;
          if (poll != null && error == null) {
            JSONArray array = MobilePanel.array(poll, "items");
            LinkedHashMap<String, JSONObject> latest = new LinkedHashMap<>();
            for (int i = 0; i < array.length(); i++) {
              JSONObject item = array.optJSONObject(i);
              if (item != null) latest.put(MobilePanel.string(item, "id"), item);
            }
            // Keep already loaded older items, up to 100 in total, and the
            // existing history cursor.
            if (loadedOlder) {
              // Older items not in the fresh page are appended until the map holds 100. For
              // example, 20 fresh items plus a feed of 60 that shares 20 ids gives 60 entries,
              // with the 40 old ones after the fresh ones.
              for (Map.Entry<String, JSONObject> old : feed.entrySet()) {
                if (!latest.containsKey(old.getKey()) && latest.size() < 100)
                  latest.put(old.getKey(), old.getValue());
              }
            }
            // Without an older page the cursor follows each poll, so "Load older" stays current.
            if (!loadedOlder)
              olderCursor = MobilePanel.string(poll, "nextCursor");
            // Maps are compared through their JSON text, which also catches reordering; rows are
            // only rebuilt on a change, so unchanged polls don't reset the screen.
            boolean changed = unread != poll.optInt("unread") ||
              !latest.toString().equals(feed.toString());
            feed.clear();
            feed.putAll(latest);
            unread = poll.optInt("unread");
            if (changed) renderNotifications();
          }
          // Rescheduled after every reply, failed or not, so one network error doesn't end
          // polling.
          settings.main.postDelayed(this, 4_000);
        });
      }}, 4_000);
    });
  }

  /**
   * Rebuilds the whole body from the feed, remembering the scroll offset and restoring it once the
   * new rows are laid out.
   */
  private void renderNotifications() {
    int y = settings.scroll.getScrollY();
    settings.body.removeAllViews();
    settings.note(unread > 0 ? FrameLocale.format("{0} unread", unread) :
      FrameLocale.text("You're all caught up"));
    // Finds the greatest updated_at by plain string order; it stays empty when no item has one.
    String newest = "";
    for (JSONObject item : feed.values()) {
      String updated = MobilePanel.string(item, "updated_at");
      if (updated.compareTo(newest) > 0) newest = updated;
    }
    if (unread > 0) {
      // A copy is needed because newest is reassigned, and a lambda may only capture effectively
      // final locals.
      String through = newest;
      // read_all marks everything up to the newest timestamp shown; on success the host badge
      // refreshes and the feed reloads from scratch.
      settings.row(FrameLocale.text("Mark all as read"), () -> settings.http.post(
        "/api/notifications", MobilePanel.json("action", "read_all",
        "profileId", settings.profileId, "through", through),
        settings.result(ignored -> { settings.host.refreshNotifications(); notifications(""); })));
    }
    for (JSONObject item : feed.values()) {
      // isNull is true for both a JSON null and a missing key, so an item without read_at counts
      // as unread.
      boolean fresh = item.isNull("read_at");
      String title = MobilePanel.string(item, "title");
      LinearLayout row = new LinearLayout(settings.host);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(settings.dp(11), settings.dp(10), settings.dp(10), settings.dp(10));
      // Unread rows blend 7% accent into the surface fill and 38% accent into the border.
      int fill = fresh ? ColorUtils.blendARGB(
        settings.theme.surface, settings.theme.accent, .07f) : settings.theme.surface;
      int outline = fresh ? ColorUtils.blendARGB(
        settings.theme.border, settings.theme.accent, .38f) : settings.theme.border;
      row.setBackground(settings.outline(fill, outline, 14));
      LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      spacing.bottomMargin = settings.dp(8);
      settings.body.addView(row, spacing);
      String kind = MobilePanel.string(item, "target_kind");
      ImageView icon = new ImageView(settings.host);
      // A recommendation event always gets the user icon; otherwise the icon follows target_kind,
      // and tickets and unknown kinds share the message icon.
      icon.setImageDrawable(settings.icon(MobilePanel.string(item, "event")
          .equals("recommendation") ? R.drawable.frame_user_round :
        (switch(kind){case "tickets"->R.drawable.frame_message_circle;
          case "sources"->R.drawable.frame_database;
          case "subscription"->R.drawable.frame_credit_card;
          default->R.drawable.frame_message_circle;}), settings.theme.accent, 18));
      icon.setScaleType(ImageView.ScaleType.CENTER);
      row.addView(icon, settings.dp(31), settings.dp(31));
      LinearLayout copy = new LinearLayout(settings.host);
      copy.setOrientation(LinearLayout.VERTICAL);
      copy.setPadding(settings.dp(8), 0, settings.dp(6), 0);
      row.addView(copy, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      // Title, body and local time each become a line, with empty ones skipped; the title line is
      // bold, larger and in the main text color.
      for (String text : new String[] { title,
        MobilePanel.string(item, "body"),
        MobilePanel.localTime(MobilePanel.string(item, "updated_at")) }) {
        if (text.isEmpty()) continue;
        TextView line = new TextView(settings.host);
        line.setText(text);
        line.setTextSize(text.equals(title) ? 14 : 12);
        line.setPadding(0, settings.dp(3), 0, settings.dp(3));
        line.setTextColor(text.equals(title) ? settings.theme.text : settings.theme.muted);
        if (text.equals(title)) line.setTypeface(Typeface.DEFAULT_BOLD);
        copy.addView(line);
      }
      row.setFocusable(true);
      // Tapping a row marks it read and then navigates.
      row.setOnClickListener(click -> openNotification(item));
      // Only unread rows get a 44dp check button, which marks the item read without navigating and
      // then reloads the feed.
      if (fresh) {
        ImageButton read = new ImageButton(settings.host);
        read.setImageDrawable(settings.icon(R.drawable.frame_check, settings.theme.accent, 18));
        read.setBackgroundColor(Color.TRANSPARENT);
        read.setContentDescription(FrameLocale.format("Mark as read: {0}", title));
        row.addView(read, settings.dp(44), settings.dp(44));
        read.setOnClickListener(click -> settings.http.post("/api/notifications",
          MobilePanel.json("action", "read", "profileId", settings.profileId,
          "id", MobilePanel.string(item, "id"), "through", MobilePanel.string(item, "updated_at")),
          settings.result(ignored -> { settings.host.refreshNotifications(); notifications(""); })));
      }
    }
    // The row passes the stored cursor, which appends the next older page.
    if (!olderCursor.isEmpty())
      settings.row(FrameLocale.text("Load older notifications"),
        () -> notifications(olderCursor));
    settings.note(FrameLocale.text("Your latest 100 updates are kept for 30 days."));
    // Posted so the scroll runs after the new children are measured.
    settings.scroll.post(() -> settings.scroll.scrollTo(0, y));
  }

  /**
   * Navigation runs only after the read request succeeds. Sources, content and subscription
   * targets close the panel and open a route; tickets open one ticket or the list; chat opens
   * support chat; any other kind reloads notifications.
   */
  private void openNotification(JSONObject item) {
    JSONObject request = MobilePanel.json("action", "read", "profileId",
      settings.profileId, "id", MobilePanel.string(item, "id"), "through",
      MobilePanel.string(item, "updated_at"));
    settings.http.post("/api/notifications", request, settings.result(ignored -> {
      settings.host.refreshNotifications();
      String kind = MobilePanel.string(item, "target_kind");
      switch (kind) {
        // When target_id is null, the plain sources route opens; otherwise the id is URL-encoded
        // into the query.
        case "sources" -> { settings.closePanel(); settings.host.openRoute(
          "/app/settings/sources" + (item.isNull("target_id") ? "" :
          "?source=" + Uri.encode(MobilePanel.string(item, "target_id")))); }
        case "content" -> { settings.closePanel(); settings.host.openRoute(
          "/app/content/" + MobilePanel.string(item, "target_id")); }
        case "subscription" -> { settings.closePanel();
          settings.host.openRoute("/subscription"); }
        case "tickets" -> {
          if (item.isNull("target_id")) tickets();
          else ticket(MobilePanel.string(item, "target_id"));
        }
        case "chat" -> chat(false);
        default -> notifications("");
      }
    }));
  }

  /**
   * Draws the header and two tabs, index 0 for a new ticket and 1 for the ticket list.
   */
  private void helpTabs(boolean create) {
    settings.screen(FrameLocale.text("Help and tickets"),
      settings.inline ? settings::index : null);
    settings.tabs(new String[] {
      FrameLocale.text("New ticket"), FrameLocale.text("Your tickets")
    }, create ? 0 : 1, index -> {
      // The expression is true when the tapped tab is already shown, so reselecting it does
      // nothing.
      if ((index == 0) == create) return;
      if (index == 0) compose();
      else tickets();
    });
  }

  /**
   * Lists tickets as "subject · status" rows, each opening that ticket by id, with a note when
   * none are returned.
   */
  void tickets() {
    helpTabs(false);
    settings.fetch(settings.http, "/api/help", this::tickets, response -> {
      JSONArray items = MobilePanel.array(response, "items");
      if (items.length() == 0)
        settings.note(FrameLocale.text("You have no open tickets."));
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i);
        settings.row(MobilePanel.string(item, "subject") + " · " +
          MobilePanel.string(item, "status"),
          () -> ticket(MobilePanel.string(item, "id")));
      }
    });
  }

  /**
   * Shows the subject, "category · status", the message thread, a row per screenshot and a reply
   * field, then refreshes the thread every 6 seconds while the activity is started.
   */
  void ticket(String id) {
    settings.screen(FrameLocale.text("Ticket"), this::tickets);
    settings.fetch(settings.http, "/api/help?id=" + id, () -> ticket(id),
      response -> {
      JSONObject ticket = MobilePanel.object(response, "ticket");
      settings.section(MobilePanel.string(ticket, "subject"));
      settings.note(MobilePanel.string(ticket, "category") + " · " +
        MobilePanel.string(ticket, "status"));
      LinearLayout thread = new LinearLayout(settings.host);
      thread.setOrientation(LinearLayout.VERTICAL);
      settings.body.addView(thread);
      renderReplies(thread, MobilePanel.array(response, "messages"));
      // The token is read after rendering, so the poll ends once this screen is replaced.
      int page = settings.page;
      settings.main.postDelayed(new Runnable() { public void run() {
        if (!settings.current(page)) return;
        if (!settings.host.getLifecycle()
            .getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
          settings.main.postDelayed(this, 6_000);
          return;
        }
        settings.http.get("/api/help?id=" + id, (poll, error) -> {
          if (!settings.current(page)) return;
          if (poll != null && error == null)
            renderReplies(thread, MobilePanel.array(poll, "messages"));
          settings.main.postDelayed(this, 6_000);
        });
      }}, 6_000);
      JSONArray assets = MobilePanel.array(response, "assets");
      for (int i = 0; i < assets.length(); i++) {
        // Each asset id gets its own row, which loads that image on tap.
        String asset = MobilePanel.string(assets.optJSONObject(i), "id");
        settings.row(FrameLocale.text("View screenshot"), () -> loadAsset(asset));
      }
      var reply = settings.field(FrameLocale.text("Reply"), "", MULTI);
      // The reply is sent with PATCH, and on success the ticket screen is reloaded.
      settings.primary(FrameLocale.text("Send reply"), () -> settings.http.patch(
        "/api/help", MobilePanel.json("id", id, "body", MobilePanel.value(reply)),
        settings.result(ignored -> ticket(id))));
    });
  }

  private void renderReplies(LinearLayout thread, JSONArray messages) {
    // Rebuild only when the messages changed, so focus on the rows is kept.
    String fingerprint = messages.toString();
    if (fingerprint.equals(thread.getTag())) return;
    thread.setTag(fingerprint);
    thread.removeAllViews();
    for (int i = 0; i < messages.length(); i++) {
      JSONObject message = messages.optJSONObject(i);
      if (message == null) continue;
      // Messages from non-admins are passed true and admin messages false, separating the two
      // sides of the thread.
      settings.bubble(thread, MobilePanel.string(message, "sender"),
        MobilePanel.string(message, "body"), !message.optBoolean("is_admin"), " · ");
    }
  }

  /**
   * Streams the asset: read decodes it on the stream callback, and done shows it in a dialog or a
   * toast. Results for a replaced screen are dropped.
   */
  void loadAsset(String assetId) {
    int page = settings.page;
    settings.http.events("/api/assets?id=" + assetId, new TvHttp.Stream() {
      Bitmap bitmap;
      public void read(InputStream in) throws Exception {
        // The limit is 2 × 1024 × 1024 bytes; any exception from read or sample leaves bitmap
        // null, so done reports the failure.
        bitmap = sample(readLimited(in, 2_097_152));
      }
      public void done(String error) {
        if (!settings.current(page)) return;
        if (bitmap == null || error != null) {
          settings.toast(FrameLocale.text("The screenshot could not be opened."));
          return;
        }
        ImageView image = new ImageView(settings.host);
        image.setAdjustViewBounds(true);
        image.setImageBitmap(bitmap);
        new AlertDialog.Builder(settings.host)
          .setTitle(FrameLocale.text("Ticket screenshot")).setView(image)
          .setPositiveButton(FrameLocale.text("Close"), null).show();
      }
    });
  }

  /**
   * Buffers the stream and throws as soon as the total would pass limit, so exactly limit bytes
   * are accepted. With 2,097,152, a final chunk that brings the total to exactly 2,097,152 passes,
   * and one more byte throws.
   */
  static byte[] readLimited(InputStream in, int limit) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8_192];
    for (int n; (n = in.read(buffer)) != -1; ) {
      if (bytes.size() + n > limit) throw new IOException("Image too large");
      bytes.write(buffer, 0, n);
    }
    return bytes.toByteArray();
  }

  /**
   * A first pass decodes only the bounds; undecodable data leaves them below 1, and images over 20
   * million pixels are refused, with the product taken in long so it can't overflow.
   */
  static Bitmap sample(byte[] data) throws IOException {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
    // Read the size first, then decode downsampled to at most 1600 px.
    if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
        (long) bounds.outWidth * bounds.outHeight > 20_000_000L)
      throw new IOException("Unsupported image");
    // inSampleSize doubles until the longer side, in integer division, is at most 1600. For
    // 4000×3000: 4000, then 2000, then 1000, so the size is 4.
    bounds.inSampleSize = 1;
    while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1_600)
      bounds.inSampleSize *= 2;
    bounds.inJustDecodeBounds = false;
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
    if (bitmap == null) throw new IOException("Unsupported image");
    return bitmap;
  }

  /**
   * One worker shared by all instances, so chosen images decode one at a time off the main thread.
   */
  private static final ExecutorService images =
    Executors.newSingleThreadExecutor();

  /**
   * Quality 83; returns null when the result exceeds 2,097,152 bytes, and callers treat null as no
   * attachment.
   */
  static byte[] jpeg(Bitmap bitmap) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 83, out);
    return out.size() <= 2_097_152 ? out.toByteArray() : null;
  }

  // Captures the page below the panel, scaled to at most 1100 px, with text
  // inputs and video surfaces masked.
  private Bitmap captureUnderlyingPage() {
    // The activity content root is required; it returns null when missing or not yet laid out.
    View root = settings.host.findViewById(android.R.id.content);
    if (root == null || root.getWidth() < 1 || root.getHeight() < 1) return null;
    int max = 1_100;
    // Only shrinks: the longer side maps to 1100. A 1080×2400 root gets about 0.458, giving
    // roughly 495×1100; smaller roots keep scale 1.
    float scale = Math.min(1f, max / (float) Math.max(root.getWidth(), root.getHeight()));
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (root.getWidth() * scale)),
      Math.max(1, (int) (root.getHeight() * scale)), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // With the canvas scaled, the draw and the mask rectangles can use unscaled view coordinates.
    canvas.scale(scale, scale);
    try {
      root.draw(canvas);
      // The root's screen position is the origin, so each masked view's rectangle is relative to
      // the root.
      int[] origin = new int[2];
      root.getLocationOnScreen(origin);
      Paint mask = new Paint();
      mask.setColor(settings.theme.surface);
      redactInputs(root, canvas, mask, origin);
      return bitmap;
    } catch (RuntimeException e) {
      bitmap.recycle();
      return null;
    }
  }

  /**
   * Walks depth-first, skipping any subtree that isn't VISIBLE; EditText, TextureView and
   * SurfaceView views are painted over with the surface color, and their children are not visited.
   */
  private void redactInputs(View view, Canvas canvas, Paint mask, int[] origin) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof EditText || view instanceof TextureView ||
        view instanceof SurfaceView) {
      int[] at = new int[2];
      view.getLocationOnScreen(at);
      // Screen positions are made relative to the root; the canvas scale then maps them into the
      // smaller bitmap.
      int x = at[0] - origin[0], y = at[1] - origin[1];
      canvas.drawRect(x, y, x + view.getWidth(), y + view.getHeight(), mask);
    } else if (view instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++)
        redactInputs(group.getChildAt(i), canvas, mask, origin);
    }
  }

  void compose() {
    // The capture runs before the ticket screen is built, so it shows the views as they were when
    // compose was called.
    Bitmap screenshot = captureUnderlyingPage();
    helpTabs(true);
    settings.note(FrameLocale.text("Tell us what happened. Your conversation is private between you and FRAME support."));
    // Each compose starts with no attachment and the first category.
    attachment = null;
    category = "playback";
    String[] keys = { "playback", "library", "account", "billing", "bug", "other" };
    String[] labels = { FrameLocale.text("Playback"), FrameLocale.text("Library"),
      FrameLocale.text("Account"), FrameLocale.text("Billing"),
      FrameLocale.text("Bug"), FrameLocale.text("Other") };
    // Created with a no-op action and then given a listener, so the lambda can reference the
    // button and relabel it.
    Button categoryPicker = settings.row(FrameLocale.format("Category · {0}", labels[0]), () -> {});
    categoryPicker.setOnClickListener(v -> settings.pick(
      FrameLocale.text("Category"), labels, index -> {
        category = keys[index];
        categoryPicker.setText(FrameLocale.format("Category · {0}", labels[index]));
      }));
    var subject = settings.field(FrameLocale.text("Subject"), "",
      InputType.TYPE_CLASS_TEXT);
    var body = settings.field(FrameLocale.text("Message"), "", MULTI);
    // setFilters replaces any existing filters, capping the subject at 140 and the message at
    // 6,000 characters.
    subject.setFilters(new InputFilter[] { new InputFilter.LengthFilter(140) });
    body.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6_000) });
    ImageView preview = new ImageView(settings.host);
    preview.setAdjustViewBounds(true);
    preview.setMaxHeight(settings.dp(140));
    preview.setContentDescription(FrameLocale.text("Screenshot attached to this ticket"));
    settings.body.addView(preview);
    // screenshot holds the captured bitmap, while page is the panel's page token used to drop late
    // callbacks.
    int page = settings.page;
    // attachment is assigned inside the condition, and the preview appears only when the capture
    // encodes within the size limit; otherwise attachment stays null.
    if (screenshot != null && (attachment = jpeg(screenshot)) != null) preview.setImageBitmap(screenshot);
    settings.row(FrameLocale.text("Choose screenshot"), () -> MobileDeviceRequest.photo(settings.host,
      uri -> {
        if (uri == null) return;
        // Decoding runs on the shared worker, and its result is posted back to the main thread.
        images.execute(() -> {
          byte[] selected = null;
          Bitmap selectedPreview = null;
          try (InputStream input = settings.host.getContentResolver().openInputStream(uri)) {
            if (input != null) {
              selectedPreview = sample(readLimited(input, 2_097_152));
              selected = jpeg(selectedPreview);
            }
          } catch (Exception ignored) {}
          // Final copies, so the posted lambda can capture them.
          byte[] output = selected;
          Bitmap outputPreview = selectedPreview;
          settings.main.post(() -> {
            // The result is dropped if the compose screen has been replaced meanwhile.
            if (!settings.current(page)) return;
            if (output == null) {
              settings.toast(FrameLocale.text("Choose a JPEG, PNG or WebP image under 2 MB."));
              return;
            }
            attachment = output;
            preview.setImageBitmap(outputPreview);
          });
        });
      }));
    settings.row(FrameLocale.text("Remove screenshot"), () -> {
      attachment = null;
      preview.setImageDrawable(null);
    });
    // Same no-op pattern, so the listener can disable its own button.
    Button send = settings.row(FrameLocale.text("Send ticket"), () -> {});
    send.setOnClickListener(v -> {
      // Both fields must be non-blank after trimming, but the untrimmed text is what gets sent.
      if (MobilePanel.value(subject).trim().isEmpty() ||
          MobilePanel.value(body).trim().isEmpty()) {
        settings.toast(FrameLocale.text("Enter a subject and message."));
        return;
      }
      // Disabled during the request to stop double sends, and re-enabled on reply if the screen is
      // still current.
      send.setEnabled(false);
      settings.http.ticket(MobilePanel.json("category", category, "subject",
        MobilePanel.value(subject), "body", MobilePanel.value(body), "page", "/app"),
        attachment, (response, error) -> {
          if (!settings.current(page)) return;
          send.setEnabled(true);
          if (error != null) { settings.toast(error); return; }
          // On success the attachment is cleared, and the new ticket opens by its returned id.
          attachment = null;
          ticket(MobilePanel.string(response, "id"));
        });
    });
  }

  /**
   * A true value opens global chat and false opens support chat; both use one transcript, a
   * 4.5-second poll and a send button, differing in endpoint, field names and message options.
   */
  void chat(boolean global) {
    settings.screen(FrameLocale.text(global ? "Global chat" : "Live support"),
      settings.inline ? settings::index : null);
    if (global) {
      TextView masthead = settings.label(FrameLocale.text("THE FRAME COMMUNITY"), 10, settings.theme.accent);
      masthead.setTypeface(Typeface.DEFAULT_BOLD);
      masthead.setLetterSpacing(.18f);
      settings.note(FrameLocale.text("A shared space for every FRAME household. Keep it friendly and leave private details out."));
    } else {
      settings.note(FrameLocale.text("Ask FRAME Admin a question or catch up on your conversation."));
    }
    Button earlier = settings.row(FrameLocale.text("Earlier messages"), () -> {});
    earlier.setVisibility(View.GONE);
    // A one-element array, so the poll lambda can update the oldest loaded sequence that the
    // Earlier button reads.
    long[] oldest = {0};
    earlier.setOnClickListener(v -> olderSupport(oldest[0]));
    LinearLayout transcript = new LinearLayout(settings.host);
    transcript.setOrientation(LinearLayout.VERTICAL);
    settings.body.addView(transcript);
    var input = settings.field(FrameLocale.text("Message"), "", MULTI);
    if (global) {
      input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1_000) });
    }
    input.setHint(FrameLocale.text(global ? "Say something…" : "Message FRAME support"));
    var admin = settings.check(FrameLocale.text("Show my name as Admin"), false);
    admin.setVisibility(View.GONE);
    Button send = settings.row(FrameLocale.text("Send message"), () -> {});
    // Kept disabled until the first poll reports that chat is open.
    send.setEnabled(false);
    String endpoint = global ? "/api/global-chat" : "/api/support/chat";
    // Only global chat adds the profile to the poll URL, which lets the since parameter be
    // appended with &.
    String live = endpoint + (global ? "?profile=" + settings.profileId : "");
    int page = settings.page;
    Runnable poll = new Runnable() {
      // -1 means there is no snapshot yet; global polls then fetch the full list, and later ones
      // send since=revision so the server can reply unchanged.
      long revision = -1;
      public void run() {
        if (!settings.current(page)) return;
      // Wait while the activity is not started.
      if (!settings.host.getLifecycle()
          .getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
        settings.main.postDelayed(this, 4_500);
        return;
      }
      String url = live + (global && revision >= 0 ? "&since=" + revision : "");
        settings.http.get(url, (response, error) -> {
          if (!settings.current(page)) return;
          if (error == null && response != null) {
            boolean enabled = response.optBoolean("enabled");
            boolean closed = response.optBoolean("muted") || response.optBoolean("banned");
            // Input accepts text only when chat is enabled and the user is neither muted nor
            // banned; send uses the same test.
            input.setEnabled(enabled && !closed);
            send.setEnabled(enabled && !response.optBoolean("muted") &&
              !response.optBoolean("banned"));
            admin.setVisibility(response.optBoolean("asAdminAllowed") ? View.VISIBLE : View.GONE);
            if (response.optBoolean("banned")) {
              transcript.removeAllViews();
              line(transcript, FrameLocale.text("Chat access is restricted. Contact FRAME support if you need help."));
            } else if (!enabled) {
              transcript.removeAllViews();
              line(transcript, FrameLocale.text("Chat is currently closed."));
            } else if (!response.optBoolean("unchanged")) {
              transcript.removeAllViews();
              JSONArray rows = MobilePanel.array(response, "messages");
              // Only support chat records the first row's sequence as the oldest, used for the
              // earlier-messages page.
              if (!global && rows.length() > 0) {
                oldest[0] = rows.optJSONObject(0).optLong("sequence");
                earlier.setVisibility(response.optBoolean("hasMore") ?
                  View.VISIBLE : View.GONE);
              }
              for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.optJSONObject(i);
                // Global chat labels rows by identity and puts the user's own rows on the right;
                // support chat shows admin or You, with the user's rows on the right.
                String who = global ? MobilePanel.string(item, "identity") :
                  item.optBoolean("is_admin") ? "FRAME Admin" : FrameLocale.text("You");
                boolean right = global ? item.optBoolean("mine") : !item.optBoolean("is_admin");
                TextView bubble = settings.bubble(transcript, who,
                  MobilePanel.string(item, "body"), right, ": ");
                if (global && item.optBoolean("mine")) {
                  // serverNow is paired with elapsedRealtime at render time, so a later tap
                  // estimates server time without the device clock: a serverNow of 12:00:00 tapped
                  // 30 s later gives 12:00:30.
                  long timingServer = MobileParty.iso(MobilePanel.string(response, "serverNow"));
                  long timingClient = SystemClock.elapsedRealtime();
                  bubble.setOnClickListener(v -> manageMessage(item,
                    timingServer + (SystemClock.elapsedRealtime() - timingClient),
                    !response.optBoolean("muted")));
                  bubble.setContentDescription(FrameLocale.format("{0}. Message options", bubble.getText()));
                }
                // Global rows use createdAt and support rows use created_at; an empty local time
                // adds no timestamp line.
                String when = MobilePanel.localTime(MobilePanel.string(item, global ? "createdAt" : "created_at"));
                if (!when.isEmpty()) {
                  TextView timestamp = line(transcript, when +
                    (global && !MobilePanel.string(item, "editedAt").isEmpty() ?
                      FrameLocale.text(" · Edited") : ""));
                  timestamp.setTextSize(11);
                  timestamp.setTextColor(settings.theme.muted);
                  timestamp.setPadding(settings.dp(5), 0, settings.dp(5), settings.dp(6));
                }
              }
              if (response.optBoolean("muted") || response.optBoolean("banned"))
                line(transcript, FrameLocale.text("Your chat access is restricted."));
              if (rows.length() == 0) line(transcript, FrameLocale.text("No messages yet."));
            }
            // This is stored after every successful reply; banned or closed ones and a missing
            // field reset it to -1, so the messages come back in full once access returns.
            revision = response.optBoolean("banned") || !enabled ? -1 : response.optLong("revision", -1);
          } else if (revision < 0 && transcript.getChildCount() == 0) {
            line(transcript, error == null ? FrameLocale.text("Trying to reconnect…") : error);
          }
          // The poll reschedules after every reply until the page token changes.
          settings.main.postDelayed(this, 4_500);
        });
      }
    };
    send.setOnClickListener(v -> {
      String text = MobilePanel.value(input).trim();
      if (text.isEmpty()) return;
      send.setEnabled(false);
      // Each send carries a fresh random clientId.
      String clientId = UUID.randomUUID().toString();
      // Global sends add the action, profile and admin-name checkbox; support sends only clientId
      // and body.
      JSONObject bodyJson = global ? MobilePanel.json("action", "send", "profileId",
        settings.profileId, "clientId", clientId, "asAdmin", admin.isChecked(),
        "body", text) : MobilePanel.json("clientId", clientId, "body", text);
      settings.http.post(endpoint, bodyJson, (response, error) -> {
        if (!settings.current(page)) return;
        if (error != null) { settings.toast(error); send.setEnabled(true); return; }
        // On success the whole screen is rebuilt, which starts a fresh poll. The old loop ends
        // once settings.current(page) turns false.
        chat(global);
      });
    });
    // The first poll runs at once instead of after the delay.
    poll.run();
  }

  /**
   * Shows the support messages before the given sequence as plain notes, with back returning to
   * support chat. When hasMore is set, a row loads the page before this page's first sequence.
   */
  private void olderSupport(long before) {
    settings.screen(FrameLocale.text("Earlier messages"), () -> chat(false));
    settings.http.get("/api/support/chat?before=" + before, settings.result(response -> {
      JSONArray rows = MobilePanel.array(response, "messages");
      if (rows.length() == 0) {
        settings.note(FrameLocale.text("You’ve reached the first message."));
        return;
      }
      if (response.optBoolean("hasMore")) settings.row(FrameLocale.text("Earlier messages"),
        () -> olderSupport(rows.optJSONObject(0).optLong("sequence")));
      for (int i = 0; i < rows.length(); i++) {
        JSONObject item = rows.optJSONObject(i);
        settings.note((item.optBoolean("is_admin") ? "FRAME Admin" :
          FrameLocale.text("You")) + ": " + MobilePanel.string(item, "body"));
      }
    }));
  }

  /**
   * Appends a 16sp text line to layout and returns it so callers can restyle it, as timestamps do.
   */
  TextView line(LinearLayout layout, String text) {
    TextView view = new TextView(settings.host);
    view.setText(text);
    view.setTextColor(settings.theme.text);
    view.setTextSize(16);
    view.setPadding(settings.dp(5), settings.dp(9), settings.dp(5), settings.dp(9));
    layout.addView(view);
    return view;
  }

  /**
   * now is the estimated server time in ms. Editing is offered only when not muted, now is
   * positive and editableUntil is later; otherwise Delete is the only action.
   */
  void manageMessage(JSONObject item, long now, boolean notMuted) {
    String expires = MobilePanel.string(item, "editableUntil");
    boolean editable = notMuted && now > 0 && MobileParty.iso(expires) > now;
    String[] actions = editable ? new String[] {
      FrameLocale.text("Edit"), FrameLocale.text("Delete")
    } : new String[] { FrameLocale.text("Delete") };
    settings.pick(FrameLocale.text("Message options"), actions, choice -> {
      // With two actions index 1 is Delete, and with one action index 0 is Delete, so this picks
      // Edit only when it was listed.
      if (editable && choice != 1) {
        settings.screen(FrameLocale.text("Edit message"), () -> chat(true));
        var edit = settings.field(FrameLocale.text("Message"), MobilePanel.string(item, "body"), MULTI);
        settings.primary(FrameLocale.text("Save"), () -> settings.http.post(
          "/api/global-chat", MobilePanel.json("action", "edit", "profileId",
          settings.profileId, "messageId", MobilePanel.string(item, "id"),
          "body", MobilePanel.value(edit)), settings.result(ignored -> chat(true))));
      } else {
        settings.confirm(FrameLocale.text("Delete message?"),
          FrameLocale.text("This removes your message from global chat."),
          FrameLocale.text("Delete"), () -> settings.http.post(
            "/api/global-chat", MobilePanel.json("action", "delete",
            "profileId", settings.profileId, "messageId",
            MobilePanel.string(item, "id")), settings.result(ignored -> chat(true))));
      }
    });
  }

}

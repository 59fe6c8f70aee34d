/*
 * Builds a single-screen, tabbed dashboard that combines public feeds with a private summary. The
 * public feeds are USGS earthquakes, a Mastodon hashtag timeline and one NOAA water gauge; the
 * private summary is fetched with a stored pairing token. The pool `io` fetches every source in
 * the background, builds fresh lists off the main thread and posts them to `main`, where the
 * shared fields are swapped and the current tab is rebuilt through `show`. Every tab, filter,
 * toggle and expansion is drawn by clearing `body` and re-rendering from fields, so state changes
 * only take effect after `show(tab)` runs. The `Globe` view reads the same pin lists and toggles
 * to draw and hit-test markers on an orthographic sphere.
 */
package eu.galvivo.creator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Nothing is cached beyond the activity's lifetime; all data arrives through `loadSources` and
 * `loadNexus` after `onCreate`, and `onDestroy` stops further background delivery.
 */
public final class NexusWorldActivity extends Activity {
    /**
     * Public feed addresses are fixed; `getJson` and `getJsonArray` refuse them unless the
     * protocol is https.
     */
    private static final String USGS = "https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/2.5_day.geojson";
    private static final String FEDIVERSE = "https://mastodon.social/api/v1/timelines/tag/Amsterdam?only_media=true&limit=35";
    private static final String NOAA = "https://api.tidesandcurrents.noaa.gov/api/prod/datagetter?date=latest&station=9414290&product=water_level&datum=MLLW&units=metric&time_zone=gmt&format=json";
    /**
     * All UI mutation is funnelled through this handler, because the fetch tasks run on pool
     * threads and must not touch views or the lists the globe iterates.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Three threads let the three public fetches in `loadSources` run side by side; `loadNexus`
     * and every `fetchImage` call queue on the same pool.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    private final ArrayList<Pin> pins = new ArrayList<>();
    /**
     * Holds public Mastodon image posts from `loadSources`; `social` falls back to it when no
     * private photo matches the selected cluster.
     */
    private final ArrayList<Photo> photos = new ArrayList<>();

    /**
     * Immutable marker shared by earthquakes, private sensor readings and social clusters. `kind`
     * selects colour and tap behaviour in `Globe`. `value` is the magnitude, the reading or the
     * author count, depending on the source.
     */
    static final class Pin {
        final String title, description, source, url, kind; final double latitude, longitude, value;
        Pin(String title, String description, String source, String url, String kind, double latitude, double longitude, double value) { this.title = title; this.description = description; this.source = source; this.url = url; this.kind = kind; this.latitude = latitude; this.longitude = longitude; this.value = value; }
    }
    /**
     * Immutable image post. `topic` is either a display tag such as "#Amsterdam" for public posts,
     * or a "city|topic" key for private photos, which `social` matches against the selected
     * cluster.
     */
    static final class Photo {
        final String post, preview, alt, when, topic; Photo(String post, String preview, String alt, String when, String topic) { this.post = post; this.preview = preview; this.alt = alt; this.when = when; this.topic = topic; }
    }

    /**
     * Replaced by a new instance on every `world()` render, so the rotation is not kept across
     * re-renders.
     */
    private Globe globe;
    private TextView status;
    private LinearLayout body;
    /**
     * Quake pins come only from USGS. Sensor and social pins come only from the private summary
     * and are cleared whenever `loadNexus` fails.
     */
    private final ArrayList<Pin> quakePins = new ArrayList<>(), sensorPins = new ArrayList<>(), socialPins = new ArrayList<>();
    private final ArrayList<Photo> nexusPhotos = new ArrayList<>();
    /**
     * Last accepted private summary, or null when unpaired or on error. Most tabs branch on this
     * null check to decide between the connected and offline layouts.
     */
    private org.json.JSONObject nexusSnapshot = null;
    private String nexusStatus = "Mobiele HIVE-koppeling niet gecontroleerd";
    /**
     * Empty city means no cluster is selected; either a cluster button or a tap on a red globe
     * marker sets both values together.
     */
    private String selectedSocialCity = "", selectedSocialTopic = "";
    private boolean showSensors = true, showSocial = true;
    /**
     * `tab` remembers the visible tab so background callbacks can redraw it. `expandedIncidentId`
     * is empty (auto-expand the first visible report), a report id, or a value that matches no id
     * so that every report stays collapsed.
     */
    private String tab = "world", reportFilter = "all", newsFilter = "all", expandedIncidentId = "";
    private HorizontalScrollView tabScroller;
    private final LinkedHashMap<String, TextView> tabChips = new LinkedHashMap<>();
    private int bg = 0xff060e19, card = 0xff112638, edge = 0xff345367;
    private int mint = 0xffa6f4d9, fg = 0xffe8f8fb, muted = 0xffa2bbca, gold = 0xfff4c184, red = 0xffff8c90;
    private String language = "en"; private boolean destroyed = false;
    /**
     * Human-readable outcome of each public fetch, shown on the sensors and social tabs; the
     * main-thread callbacks overwrite it on both success and failure.
     */
    private String earthquakeStatus = "Not loaded", socialStatus = "Not loaded", waterStatus = "Not loaded";
    private long earthquakeAt = 0, socialAt = 0, waterAt = 0;

    /**
     * Picks one of three literal translations: "nl" and "pl" choose their own text, and any other
     * language value falls back to English.
     */
    private String tr(String nl,String en,String pl){ return language.equals("nl")?nl:(language.equals("pl")?pl:en); }
    /**
     * Converts density-independent units to pixels with rounding. For example, 48 at density 2.625
     * gives 126.0 + 0.5 = 126.5, which truncates to 126.
     */
    private int dp(float v){ return (int)(v * getResources().getDisplayMetrics().density + .5f); }
    /**
     * Common text factory: size is in scale-independent units and a small fixed padding is
     * applied, so callers that need other padding override it afterwards.
     */
    private TextView text(String s,int spp,int color,boolean bold){ TextView t=new TextView(this); t.setText(s); t.setTextSize(spp); t.setTextColor(color); if(bold) t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); t.setPadding(dp(2),dp(4),dp(2),dp(4)); return t; }
    /**
     * Rounded rectangle background; a stroke of 0 means no border rather than a transparent one.
     */
    private GradientDrawable shape(int fill,int stroke,int radius){ GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius)); if(stroke!=0)d.setStroke(dp(1),stroke); return d; }
    private LinearLayout col(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row(){ LinearLayout l=new LinearLayout(this); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    private void gap(LinearLayout parent,int h){ parent.addView(new View(this),new LinearLayout.LayoutParams(1,dp(h))); }
    /**
     * Creates a gradient panel and appends it to `body` straight away. Cards therefore stack in
     * the order they are created, even when the caller only adds children to them later.
     */
    private LinearLayout card(){ LinearLayout c=col(); GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xff152d40,0xff0b1a2b}); d.setCornerRadius(dp(18));d.setStroke(dp(1),edge);c.setBackground(d);c.setPadding(dp(15),dp(14),dp(15),dp(14));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=dp(12);body.addView(c,lp);return c;}
    /**
     * Clickable label with a 48dp minimum height and its own text as the accessibility
     * description. The runnable runs on the main thread from the click listener.
     */
    private void button(LinearLayout parent,String label,Runnable action){ TextView b=text(label,12,mint,true); b.setGravity(Gravity.CENTER); b.setMinHeight(dp(48)); b.setPadding(dp(14),dp(11),dp(14),dp(11)); b.setBackground(shape(0xff183c50,0xff376879,12)); b.setClickable(true); b.setFocusable(true); b.setOnClickListener(v->action.run()); b.setContentDescription(label); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.rightMargin=dp(8);lp.bottomMargin=dp(8);parent.addView(b,lp);}
    /**
     * Registers the chip in `tabChips` so `show` can restyle it. After switching tabs it scrolls
     * the strip so the chip sits 12dp from the left edge, clamped at 0 for chips near the start.
     */
    private void tabChip(LinearLayout parent,String id,String label){ TextView b=text(label,12,mint,false); b.setGravity(Gravity.CENTER); b.setMinHeight(dp(48)); b.setPadding(dp(16),dp(10),dp(16),dp(10)); b.setBackground(shape(0xff142b3e,edge,13)); b.setClickable(true); b.setFocusable(true); b.setContentDescription(label); tabChips.put(id,b); b.setOnClickListener(v->{show(id); if(tabScroller!=null)tabScroller.smoothScrollTo(Math.max(0,b.getLeft()-dp(12)),0);}); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.rightMargin=dp(7);parent.addView(b,lp);}
    /**
     * Wraps a horizontal row in a scroll view so long button sets do not wrap or squeeze. Callers
     * add buttons to the returned inner row, not to `parent`.
     */
    private LinearLayout horizontalActions(LinearLayout parent){ HorizontalScrollView scroll=new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false); scroll.setFillViewport(false); LinearLayout line=row(); line.setBaselineAligned(false); scroll.addView(line,new FrameLayout.LayoutParams(-2,-2)); parent.addView(scroll,new LinearLayout.LayoutParams(-1,-2)); return line; }
    /**
     * Width 0 with weight 1 makes every cell in a row share the width equally; the value is
     * clipped to one line with an ellipsis so large numbers cannot grow the fixed 86dp height.
     */
    private void metricCell(LinearLayout parent,String label,String value,int color){ LinearLayout c=col(); c.setPadding(dp(12),dp(10),dp(10),dp(10)); c.setBackground(shape(0xff0d2435,edge,13)); c.addView(text(label,10,muted,true)); TextView v=text(value,22,color,true); v.setMaxLines(1); v.setEllipsize(android.text.TextUtils.TruncateAt.END); c.addView(v); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(86),1); lp.rightMargin=dp(7); lp.bottomMargin=dp(8); parent.addView(c,lp); }
    /**
     * Formats a counter from the summary, using a dash when the object or key is missing or
     * explicitly null. For example, {"sensorAlarms": 3} gives "3", while a non-numeric value gives
     * "0" through optInt.
     */
    private String count(org.json.JSONObject data,String key){ return data==null||data.isNull(key)||!data.has(key)?"—":String.valueOf(data.optInt(key)); }
    private void sectionTitle(String title,String sub){ body.addView(text(title,17,fg,true)); body.addView(text(sub,11,muted,false)); gap(body,10); }

    /**
     * Builds the fixed header and tab strip once, then relies on `show` for everything below them.
     * Both loaders start immediately, so the first render shows "Not loaded" states until their
     * callbacks arrive.
     */
    @Override public void onCreate(Bundle s){ super.onCreate(s); AppTheme.window(this);
        // Clears two bits from the current system UI visibility flags and keeps every other flag
        // as it was.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~0x00002010);
        // The language passed by the caller is normalised by `AppNavigation.language` before any
        // `tr` call, so every label below uses it.
        language = AppNavigation.language(getIntent().getStringExtra("language"));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(bg); LinearLayout root=col(); root.setPadding(dp(14),dp(16),dp(14),dp(22)); scroll.addView(root); scroll.setClipToPadding(false);
        // Re-applies padding whenever insets change so content clears the status and navigation
        // bars. API 30 and later read typed insets; older releases use the system-window inset
        // getters.
        scroll.setOnApplyWindowInsetsListener((v,insets)->{int nav=android.os.Build.VERSION.SDK_INT>=30?insets.getInsets(android.view.WindowInsets.Type.navigationBars()).bottom:insets.getSystemWindowInsetBottom();int top=android.os.Build.VERSION.SDK_INT>=30?insets.getInsets(android.view.WindowInsets.Type.statusBars()).top:insets.getSystemWindowInsetTop();root.setPadding(dp(14),dp(16)+top,dp(14),dp(28)+nav);return insets;});
        LinearLayout head=row(); head.addView(text("◈ HIVE  /  NEXUS WORLD",20,mint,true),new LinearLayout.LayoutParams(0,-2,1)); TextView close=text("✕",24,fg,true); close.setGravity(Gravity.RIGHT); close.setContentDescription(tr("Sluiten","Close","Zamknij")); close.setOnClickListener(v->finish()); head.addView(close,new LinearLayout.LayoutParams(dp(44),dp(45))); root.addView(head);
        root.addView(text(tr("Wereldcentrum · monitoring en kennis","World center · monitoring and knowledge","Centrum świata · monitoring i wiedza"),12,muted,false));
        status = text(tr("Live openbare bronnen · HIVE-private koppelingen apart","Live public sources · private HIVE links separate","Publiczne źródła · prywatne połączenia oddzielnie"),10,muted,false); root.addView(status);
        // Tab ids double as keys for `tabChips` and the `show` switch; the nested ternary gives
        // "manage" the final label, because every id not matched earlier reaches the last branch.
        gap(root,12); tabScroller = new HorizontalScrollView(this); tabScroller.setHorizontalScrollBarEnabled(false); LinearLayout tabs=row(); for(String id:new String[]{"world","news","sensors","reports","social","knowledge","hive","manage"}){ String label=id.equals("world")?"◎ "+tr("Wereld","World","Świat"):(id.equals("news")?"◉ "+tr("Nieuws","News","Wiadomości"):(id.equals("sensors")?"◈ "+tr("Sensoren","Sensors","Czujniki"):(id.equals("reports")?"◉ "+tr("Alarmcontrole","Alert checks","Alarmy"):(id.equals("social")?"● Social":(id.equals("knowledge")?"◇ "+tr("Kennis","Knowledge","Wiedza"):(id.equals("hive")?"⌘ HIVE":"⚙ "+tr("Beheer","Manage","Zarządzaj")))))));tabChip(tabs,id,label);}tabScroller.addView(tabs);root.addView(tabScroller); gap(root,10); body=col(); root.addView(body); setContentView(scroll); show("world"); loadSources(); loadNexus(); }

    /**
     * Central re-render: records the tab, restyles every chip so exactly the one matching `id`
     * looks selected, empties `body` and rebuilds the chosen tab. Unknown ids fall through to
     * `manage`.
     */
    private void show(String id){
        tab=id;for(Map.Entry<String,TextView> e:tabChips.entrySet()){boolean on=e.getKey().equals(id);TextView b=e.getValue();b.setBackground(shape(on?mint:0xff142b3e,on?mint:edge,13));b.setTextColor(on?0xff062e32:muted);b.setTypeface(Typeface.DEFAULT,on?Typeface.BOLD:Typeface.NORMAL);b.setSelected(on);}body.removeAllViews(); switch(id){case "world":world();break;case "news":news();break;case "sensors":sensors();break;case "reports":reports();break;case "social":social();break;case "knowledge":knowledge();break;case "hive":hive();break;default:manage();}
    }

    /**
     * Map tab: four summary counters, the rotating globe with its legend and action rows, then a
     * connection status card.
     */
    private void world(){
        sectionTitle(tr("HIVE World Intelligence","HIVE World Intelligence","HIVE World Intelligence"),tr("Live sensoren en openbare berichten in één overzicht.","Live sensor data and public context in one view.","Czujniki i publiczne informacje w jednym widoku."));
        // When there is no summary, `counts` stays null and every metric shows a dash through
        // `count`.
        org.json.JSONObject counts=nexusSnapshot==null?null:nexusSnapshot.optJSONObject("counts");
        LinearLayout m=row();body.addView(m);metricCell(m,"◈ "+tr("SENSOREN","SENSORS","CZUJNIKI"),count(counts,"sensorReadings"),mint);metricCell(m,"◉ "+tr("ALARMEN","ALERTS","ALARMY"),count(counts,"sensorAlarms"),gold);m=row();body.addView(m);metricCell(m,"● SOCIAL",count(counts,"socialClusters"),red);metricCell(m,"◇ "+tr("ONDERZOEKEN","INVESTIGATIONS","BADANIA"),count(counts,"incidentInvestigations"),0xff92cdff);
        // The globe is rebuilt here each time, so after a refresh or a toggle it starts again at
        // its initial yaw and redraws the current pin lists.
        LinearLayout atlas=card();LinearLayout top=row();top.addView(text("GLOBAL SIGNAL ATLAS",14,fg,true),new LinearLayout.LayoutParams(0,-2,1));top.addView(text(nexusSnapshot==null?"○ PUBLIC ONLY":"● HIVE LIVE",10,nexusSnapshot==null?gold:mint,true));atlas.addView(top);FrameLayout gf=new FrameLayout(this);gf.setBackground(shape(0xff081624,edge,14));globe=new Globe();gf.addView(globe,new FrameLayout.LayoutParams(-1,dp(325)));TextView drag=text(tr("↔ Draai · tik op signaal","↔ Rotate · tap a signal","↔ Obróć · wybierz sygnał"),10,0xffc2dfed,true);drag.setPadding(dp(10),dp(5),dp(10),dp(5));drag.setBackground(shape(0xd7112b3a,0,9));FrameLayout.LayoutParams dl=new FrameLayout.LayoutParams(-2,-2,Gravity.START|Gravity.TOP);dl.setMargins(dp(12),dp(11),0,0);gf.addView(drag,dl);LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(-1,dp(325));gp.topMargin=dp(10);atlas.addView(gf,gp);atlas.addView(text(tr("Oranje: aardbevingen · blauw/groen: metingen · rood: sociale onderwerpclusters.","Orange: earthquakes · blue/green: measurements · red: public social topic clusters.","Pomarańczowy: trzęsienia · niebieski/zielony: pomiary · czerwony: wpisy publiczne."),11,muted,false));
        // Refresh restarts both the public and the private loads; each posts its own re-render
        // when done.
        LinearLayout actions=horizontalActions(atlas);button(actions,"↻ "+tr("Verversen","Refresh","Odśwież"),()->{loadSources();loadNexus();});button(actions,"◉ "+tr("Wereldnieuws","World news","Wiadomości świata"),()->show("news"));button(actions,"◉ "+tr("Alarmcontrole","Alert checks","Alarmy"),()->show("reports"));button(actions,"◈ "+tr("Sensoren","Sensors","Czujniki"),()->show("sensors"));
        // Toggles only flip the flag and re-render; `Globe` reads `showSensors` and `showSocial`
        // both when drawing and when hit-testing taps.
        actions=horizontalActions(atlas);button(actions,showSensors?"◈ "+tr("Metingen aan","Sensors on","Czujniki włączone"):"◈ "+tr("Metingen uit","Sensors off","Czujniki wyłączone"),()->{showSensors=!showSensors;show("world");});button(actions,showSocial?"● Social ON":"○ Social OFF",()->{showSocial=!showSocial;show("world");});
        // The secondary line depends on the snapshot: a pairing hint when it is absent, or its
        // `collectedAt` time when present.
        LinearLayout st=card();st.addView(text("HIVE-MIND / SOURCE STATUS",13,mint,true));st.addView(text(nexusStatus,12,nexusSnapshot==null?gold:fg,false));if(nexusSnapshot==null)st.addView(text(tr("Openbare USGS-data blijft werken. Koppel HIVE Creator voor private sensormetingen.","Public USGS data is still available. Pair HIVE Creator to see private sensor sources.","USGS jest publiczny. Sparuj HIVE Creator, aby zobaczyć prywatne źródła."),11,muted,false));else st.addView(text(tr("Laatste beveiligde synchronisatie: ","Secure synchronization: ","Synchronizacja: ")+nexusSnapshot.optString("collectedAt","—"),10,muted,false));st.addView(text(tr("Dit zijn indicatieve signalen, geen officiële waarschuwingen.","These signals do not replace official warnings.","Sygnały nie zastępują oficjalnych ostrzeżeń."),11,gold,false));
    }

    /**
     * News tab: needs a summary whose `sources.worldnews.connected` is true, then lists stories
     * under the current severity filter.
     */
    private void news(){
        sectionTitle(tr("World Intelligence 2.0","World Intelligence 2.0","World Intelligence 2.0"),tr("Eigen AI-nieuws uit sensoren, meetreeksen en officiële aardobservaties.","Independent data-first news from sensors, time series and earth observations.","Wiadomości z danych czujników i obserwacji Ziemi."));
        LinearLayout head=card();head.addView(text("◉ HIVE DATA-FIRST NEWSROOM",14,mint,true));head.addView(text(tr("AI classificeert brongegevens en schrijft feitelijke berichten. Dat is niet hetzelfde als een officieel rampbericht.","AI classifies primary-source data and composes factual briefs. This is not an official emergency alert.","AI klasyfikuje dane źródłowe i tworzy raporty. To nie są oficjalne ostrzeżenia."),12,fg,false));LinearLayout actions=horizontalActions(head);button(actions,"↻ "+tr("Actualiseren","Refresh","Odśwież"),this::loadNexus);button(actions,"◎ "+tr("Wereldkaart","World map","Mapa"),()->show("world"));
        org.json.JSONObject sources=nexusSnapshot==null?null:nexusSnapshot.optJSONObject("sources"), newsroom=sources==null?null:sources.optJSONObject("worldnews");
        // Any missing level (no snapshot, no newsroom entry, or connected false) shows the offline
        // card and stops before the counters.
        if(nexusSnapshot==null||newsroom==null||!newsroom.optBoolean("connected",false)){LinearLayout offline=card();offline.addView(text(nexusStatus,12,gold,true));offline.addView(text(tr("De nieuwsfeed vereist een beveiligde HIVE-MIND-koppeling met desktop:read. Open HIVE Creator om te koppelen.","The newsroom requires an authenticated HIVE-MIND pairing with desktop:read. Pair with HIVE Creator.","Redakcja wymaga bezpiecznego połączenia HIVE-MIND z desktop:read."),11,muted,false));return;}
        // Filter buttons mark the active choice with a filled dot and re-render through
        // `show("news")`.
        org.json.JSONObject c=nexusSnapshot.optJSONObject("counts");LinearLayout m=row();body.addView(m);metricCell(m,tr("ARTIKELEN","STORIES","ARTYKUŁY"),count(c,"newsroomStories"),mint);metricCell(m,tr("ACTIEVE BRONNEN","ACTIVE SOURCES","ŹRÓDŁA"),count(c,"newsroomSourcesHealthy"),0xff8fcffa);LinearLayout filters=horizontalActions(body);button(filters,(newsFilter.equals("all")?"● ":"○ ")+tr("Alles","All","Wszystko"),()->{newsFilter="all";show("news");});button(filters,(newsFilter.equals("alerts")?"● ":"○ ")+tr("Waarschuwingen","Warnings","Ostrzeżenia"),()->{newsFilter="alerts";show("news");});button(filters,(newsFilter.equals("observations")?"● ":"○ ")+tr("Observaties","Observations","Obserwacje"),()->{newsFilter="observations";show("news");});
        // An absent or empty story array ends the tab with a single notice card and no footer.
        org.json.JSONArray stories=nexusSnapshot.optJSONArray("newsStories");if(stories==null||stories.length()==0){LinearLayout empty=card();empty.addView(text(tr("Nog geen recente brongebeurtenissen in deze selectie.","No recent source-linked stories in this feed.","Brak aktualnych zdarzeń."),12,muted,false));return;}
        // Stories with severity "warning" or "critical", matched case-insensitively, count as
        // alerts; the filter decides which side is kept. At most 24 cards are drawn, but all
        // entries may be scanned to fill them. Only the first limitation is shown, and evidence
        // links come from entries 1 and 2 only, each needing an https url.
        int shown=0;for(int i=0;i<stories.length()&&shown<24;i++){org.json.JSONObject s=stories.optJSONObject(i);if(s==null)continue;String severity=s.optString("severity"),category=s.optString("category");boolean alert="warning".equalsIgnoreCase(severity)||"critical".equalsIgnoreCase(severity);if(newsFilter.equals("alerts")&&!alert)continue;if(newsFilter.equals("observations")&&alert)continue;shown++;LinearLayout b=card();b.addView(text((alert?"◉ ":"◇ ")+category.toUpperCase(Locale.ROOT)+" / "+severity.toUpperCase(Locale.ROOT),10,alert?gold:mint,true));b.addView(text(s.optString("headline"),15,fg,true));b.addView(text(s.optString("source")+" · "+s.optString("observedAt")+" · "+tr("revisie ","revision ","wersja ")+s.optInt("revision"),10,muted,false));b.addView(text(s.optString(language.equals("nl")?"summaryNl":(language.equals("pl")?"summaryPl":"summaryEn")),12,fg,false));b.addView(text(tr("Bronzekerheid: ","Source status: ","Stan źródła: ")+s.optString("confidence")+" · "+s.optString("sourceType"),10,muted,false));org.json.JSONArray limits=s.optJSONArray("limitations");if(limits!=null&&limits.length()>0){String f=limits.optString(0);if(!f.isEmpty())b.addView(text(tr("Opmerking: ","Note: ","Uwaga: ")+f,10,gold,false));}String url=s.optString("sourceUrl");if(url.startsWith("https://"))button(b,tr("Bekijk originele gegevens ↗","Open original source ↗","Otwórz oryginalne dane ↗"),()->open(url));org.json.JSONArray ev=s.optJSONArray("evidence");if(ev!=null&&ev.length()>1){LinearLayout links=horizontalActions(b);for(int j=1;j<ev.length()&&j<3;j++){org.json.JSONObject e=ev.optJSONObject(j);if(e!=null){String safe=e.optString("url");if(safe.startsWith("https://"))button(links,e.optString("provider","Source"),()->open(safe));}}}}
        // Fires when every story was filtered out or null, as distinct from the empty-array case
        // above.
        if(shown==0)card().addView(text(tr("Geen berichten voor dit filter.","No articles match this filter.","Brak wyników dla filtra."),12,muted,false));
        LinearLayout foot=card();foot.addView(text(tr("BRONNEN ≠ BEVESTIGDE GEVOLGEN","SOURCES ≠ VERIFIED IMPACT","ŹRÓDŁA ≠ POTWIERDZONE SKUTKI"),11,gold,true));foot.addView(text(tr("De AI verzint geen schade of slachtoffers. Metingen zijn controleerbare feiten, maar oorzaken en gevolgtrekkingen vereisen extra bewijs.","AI does not invent damage or casualties. Measurements are sourced, but causes and impacts require additional evidence.","AI nie wymyśla szkód ani ofiar. Pomiary pochodzą ze źródeł, lecz skutki wymagają dalszych dowodów."),11,muted,false));
    }

    /**
     * Sensors tab: public USGS and NOAA status cards, the private reading list when a snapshot
     * exists, and a closing network status card.
     */
    private void sensors(){
        sectionTitle(tr("Wereldsensoren","World sensors","Czujniki świata"),tr("Brongegevens, tijd en status; geen verzonnen sensoren.","Source, time and status; no invented stations.","Źródło, czas i stan pomiaru."));
        LinearLayout q=card();q.addView(text("USGS  /  EARTHQUAKES",14,mint,true));q.addView(text(earthquakeStatus,12,fg,false));q.addView(text(tr("Wereldwijde M2.5+-gebeurtenissen uit de laatste 24 uur.","Global M2.5+ events from the past 24 hours.","Globalne zdarzenia M2.5+ z ostatnich 24 godzin."),11,muted,false));button(q,tr("Kaart openen","Open map","Otwórz mapę"),()->show("world"));button(q,tr("Afwijkingen onderzoeken","Check anomalies","Sprawdź anomalie"),()->show("reports"));
        LinearLayout n=card();n.addView(text("NOAA  /  WATER LEVEL",14,mint,true));n.addView(text(waterStatus,12,fg,false));n.addView(text(tr("Eén gecontroleerd station. Volledig HIVE-netwerk heeft meer meetbronnen; mobiele synchronisatie is nog niet verbonden.","One public coastal station. The HIVE laptop monitors more sources; mobile syncing is not yet connected.","Jedna stacja wybrzeża. Synchronizacja HIVE jeszcze niepołączona."),11,muted,false));button(n,tr("Originele NOAA-bron","Original NOAA source","Źródło NOAA"),()->open(NOAA));
        // Lists at most 14 readings whose category is water_level, pressure or earthquake;
        // readings in other categories are skipped and do not count toward the limit.
        if(nexusSnapshot!=null){LinearLayout live=card();live.addView(text("HIVE-MIND / LIVE SENSOR FEED",14,mint,true));live.addView(text(nexusStatus,11,muted,false));org.json.JSONArray arr=nexusSnapshot.optJSONArray("readings");if(arr!=null){int shown=0;for(int i=0;i<arr.length()&&shown<14;i++){org.json.JSONObject r=arr.optJSONObject(i);if(r!=null&&("water_level".equals(r.optString("category"))||"pressure".equals(r.optString("category"))||"earthquake".equals(r.optString("category")))){shown++;String source=r.optString("source"),title=r.optString("title"),unit=r.optString("unit");live.addView(text(title+" · "+r.optString("value")+" "+unit,11,fg,true));live.addView(text(source+" · "+r.optString("measuredAt")+" · "+r.optString("status"),10,muted,false));}}}}
        LinearLayout h=card();h.addView(text("HIVE GLOBAL SENSOR NETWORK",14,mint,true));h.addView(text(nexusStatus,12,muted,false));
    }

    /**
     * Reports tab: requires a summary whose `sources.incidents.connected` is true, then shows
     * investigation cards under the current filter with at most one expanded at a time.
     */
    private void reports(){
        sectionTitle(tr("Sensoralarm & broncontrole","Sensor Alerts & Evidence","Alarmy i źródła"),tr("Meetafwijkingen gekoppeld aan relevante openbare bronnen.","Sensor anomalies connected to possible public reports.","Anomalie czujników i możliwe publiczne doniesienia."));
        LinearLayout hero=card();hero.addView(text("SENSOR → PUBLIC SOURCE CORRELATION",12,mint,true));hero.addView(text(tr("HIVE zoekt automatisch naar berichten rond hetzelfde tijdstip, onderwerp en plaats. Berichten bewijzen geen gebeurtenis of GPS-locatie.","HIVE searches public reports around the same place, subject and time. A match is not proof of an event or GPS location.","HIVE wyszukuje publiczne wpisy na ten sam temat, w podobnym miejscu i czasie. Wpis nie jest dowodem."),11,muted,false));LinearLayout actions=horizontalActions(hero);button(actions,"↻ "+tr("Opnieuw laden","Refresh","Odśwież"),this::loadNexus);button(actions,"◎ "+tr("Naar kaart","World map","Mapa"),()->show("world"));
        // Without a snapshot it shows a pairing hint only; the filters and the footer are not
        // drawn.
        if(nexusSnapshot==null){LinearLayout card=card();card.addView(text(nexusStatus,12,gold,true));card.addView(text(tr("Koppel dit toestel via HIVE Creator met desktop:read om HIVE-MIND-onderzoeken te zien.","Pair with HIVE Creator (desktop:read) to view HIVE-MIND investigations.","Sparuj urządzenie z HIVE Creator (desktop:read)."),11,fg,false));return;}
        org.json.JSONObject sources=nexusSnapshot.optJSONObject("sources"),incidents=sources==null?null:sources.optJSONObject("incidents");if(incidents==null||!incidents.optBoolean("connected",false)){card().addView(text(tr("De onderzoeksbron is momenteel niet bereikbaar.","The investigation source is currently unavailable.","Źródło analiz jest niedostępne."),12,gold,true));return;}
        // Severity and match-count filters re-render through `show("reports")`, which keeps
        // `expandedIncidentId` unchanged.
        org.json.JSONArray reportsArr=nexusSnapshot.optJSONArray("incidentReports");org.json.JSONObject c=nexusSnapshot.optJSONObject("counts");LinearLayout m=row();body.addView(m);metricCell(m,tr("ONDERZOCHT","CHECKED","SPRAWDZONE"),count(c,"incidentInvestigations"),mint);metricCell(m,tr("MET BERICHTEN","WITH REPORTS","Z WPISAMI"),count(c,"incidentReportsMatched"),gold);LinearLayout f=horizontalActions(body);button(f,(reportFilter.equals("all")?"● ":"○ ")+tr("Alles","All","Wszystko"),()->{reportFilter="all";show("reports");});button(f,(reportFilter.equals("critical")?"● ":"○ ")+tr("Belangrijk","Important","Ważne"),()->{reportFilter="critical";show("reports");});button(f,(reportFilter.equals("matched")?"● ":"○ ")+tr("Met bronnen","With sources","Ze źródłami"),()->{reportFilter="matched";show("reports");});if(reportsArr==null||reportsArr.length()==0){LinearLayout empty=card();empty.addView(text(tr("Nog geen recente onderzoeken beschikbaar.","No recent investigations are available.","Brak ostatnich analiz."),12,muted,false));return;}
        // Only the first 16 array entries are considered, so a strict filter may show fewer than
        // 16 cards. A card is open if its id was chosen, or if nothing was chosen and it is the
        // first visible card. Tapping an open card stores "__none__", so none auto-expands. Each
        // report shows up to five evidence entries; a preview image needs both a valid image url
        // and an https report url.
        int shown=0;for(int i=0;i<reportsArr.length()&&i<16;i++){org.json.JSONObject r=reportsArr.optJSONObject(i);if(r==null)continue;org.json.JSONArray ev=r.optJSONArray("reports");int count=ev==null?0:ev.length();boolean critical="critical".equalsIgnoreCase(r.optString("severity"))||"warning".equalsIgnoreCase(r.optString("severity"));if(reportFilter.equals("critical")&&!critical)continue;if(reportFilter.equals("matched")&&count==0)continue;shown++;final String id=r.optString("id",String.valueOf(i));boolean open=expandedIncidentId.equals(id)||(expandedIncidentId.isEmpty()&&shown==1);LinearLayout b=card();LinearLayout h=row();h.addView(text((critical?"◉ ":"○ ")+r.optString("title","Sensor event"),13,fg,true),new LinearLayout.LayoutParams(0,-2,1));TextView chevron=text(open?"⌃":"⌄",22,mint,true);chevron.setPadding(dp(10),dp(4),dp(4),dp(4));h.addView(chevron);h.setMinimumHeight(dp(48));h.setContentDescription(r.optString("title")+(open?" expanded":" collapsed"));h.setClickable(true);h.setFocusable(true);h.setOnClickListener(v->{expandedIncidentId=open?"__none__":id;show("reports");});b.addView(h);b.addView(text(r.optString("source")+"  •  "+r.optString("eventTime"),10,muted,false));LinearLayout meta=row();TextView sev=text(r.optString("severity").toUpperCase(Locale.ROOT),10,critical?gold:mint,true);sev.setPadding(dp(7),dp(4),dp(7),dp(4));sev.setBackground(shape(0xff1c3042,0,8));meta.addView(sev);meta.addView(text("  "+count+" "+tr("bronnen","sources","źródeł"),10,count>0?mint:muted,true));b.addView(meta);if(open){b.addView(text(tr("Status: ","Status: ","Status: ")+r.optString("status"),11,muted,false));if(count==0)b.addView(text(tr("Geen voldoende relevante openbare berichten gevonden. Dat sluit een gebeurtenis niet uit.","No sufficiently related public reports found. This does not rule out a real event.","Nie znaleziono wystarczających doniesień. To nie wyklucza zdarzenia."),11,gold,false));for(int j=0;j<count&&j<5;j++){org.json.JSONObject rep=ev.optJSONObject(j);if(rep==null)continue;String safe=rep.optString("url"),image=rep.optString("preview");LinearLayout entry=col();entry.setPadding(dp(8),dp(9),dp(8),dp(9));entry.setBackground(shape(0xff0c2233,edge,11));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(9);b.addView(entry,lp);entry.addView(text("◇ "+rep.optString("provider")+"  •  "+rep.optString("publishedAt"),10,mint,true));entry.addView(text(rep.optString("title"),12,fg,true));entry.addView(text(tr("Locatie-indicatie: ","Inferred place: ","Możliwa lokalizacja: ")+rep.optString("locationBasis"),10,muted,false));if(validImage(image)&&safe.startsWith("https://")){ImageView pv=new ImageView(this);pv.setContentDescription(tr("Openbare berichtfoto","Public post image","Publiczne zdjęcie"));pv.setScaleType(ImageView.ScaleType.CENTER_CROP);entry.addView(pv,new LinearLayout.LayoutParams(-1,dp(135)));fetchImage(image,pv);}if(safe.startsWith("https://"))button(entry,tr("Bron bekijken ↗","Open original ↗","Otwórz źródło ↗"),()->open(safe));}org.json.JSONArray missing=r.optJSONArray("sourceLimitations");if(missing!=null&&missing.length()>0)b.addView(text(tr("Enkele bronnen waren tijdelijk niet beschikbaar.","Some providers were unavailable during this check.","Niektóre źródła były niedostępne."),10,gold,false));}}
        // The "no match" card appears only when the filter removed every considered entry; the
        // priority footer follows in every case that reaches here.
        if(shown==0)card().addView(text(tr("Geen onderzoeken met dit filter.","No investigations match this filter.","Brak wyników dla filtra."),12,muted,false));LinearLayout f2=card();f2.addView(text(tr("OFFICIËLE WAARSCHUWINGEN GAAN VOOR","OFFICIAL ALERTS TAKE PRIORITY","OFICJALNE OSTRZEŻENIA SĄ WAŻNIEJSZE"),10,gold,true));f2.addView(text(tr("Sociale berichten zijn aanvullend en worden niet als bevestigde feiten gemarkeerd.","Social signals are supplementary information, not verified facts.","Wpisy społecznościowe są informacją dodatkową, nie zweryfikowanym faktem."),11,muted,false));
    }

    /**
     * Social tab: private cluster buttons when a snapshot exists, then up to eight photos for the
     * selected cluster, or the public hashtag feed as a fallback.
     */
    private void social(){
        sectionTitle(tr("Sociale fotosignalen","Social photo signals","Sygnały zdjęć społecznościowych"),tr("Openbare foto's, originele links en hashtags; geen GPS-bewijs.","Public images, source links and hashtags; not proof of GPS location.","Publiczne zdjęcia i hashtagi, bez potwierdzonej geolokalizacji."));
        // Each button captures its cluster's city and topic and re-renders, so the selection
        // drives the photo filter below.
        if(nexusSnapshot!=null){LinearLayout cluster=card();cluster.addView(text("HIVE-MIND / RED SOCIAL SIGNALS",14,mint,true));org.json.JSONArray arr=nexusSnapshot.optJSONArray("clusters");if(arr!=null&&arr.length()>0)for(int i=0;i<arr.length();i++){org.json.JSONObject cl=arr.optJSONObject(i);if(cl==null)continue;String city=cl.optString("city"),topic=cl.optString("topic");button(cluster,"● "+city+" #"+topic+" · "+cl.optInt("authors")+" accounts",()->{selectedSocialCity=city;selectedSocialTopic=topic;show("social");});}else cluster.addView(text("Geen clusters boven de ingestelde drempel.",11,muted,false));}
        // Private photos match when their topic equals "city|topic". If none match, the public
        // list is shown, although the header still names the selected cluster. `shown++>=8` tests
        // before incrementing, so items 0 to 7 are displayed.
        LinearLayout photos=card();photos.addView(text(selectedSocialCity.isEmpty()?"MASTODON / PIXELFED  #AMSTERDAM":"HIVE PHOTOS / "+selectedSocialCity+" #"+selectedSocialTopic,14,mint,true));photos.addView(text(socialStatus,12,muted,false));java.util.ArrayList<Photo> visible=new java.util.ArrayList<>();if(!selectedSocialCity.isEmpty())for(Photo p:nexusPhotos)if(p.topic.equals(selectedSocialCity+"|"+selectedSocialTopic))visible.add(p);if(visible.isEmpty())visible.addAll(this.photos);int shown=0;for(Photo p:visible){if(shown++>=8)break;LinearLayout item=card();item.addView(text(p.topic+" · "+p.when,11,mint,true));if(p.preview!=null&&p.preview.startsWith("https://")){ImageView iv=new ImageView(this);iv.setScaleType(ImageView.ScaleType.CENTER_CROP);iv.setBackground(shape(0xff071622,edge,8));item.addView(iv,new LinearLayout.LayoutParams(-1,dp(155)));fetchImage(p.preview,iv);}item.addView(text(p.alt.isEmpty()?tr("Publieke foto","Public photo","Zdjęcie publiczne"):p.alt,11,muted,false));button(item,tr("Open origineel bericht","Open original post","Otwórz wpis"),()->open(p.post));}
        // The empty notice checks only the public list, so it can appear alongside private photos
        // that were shown.
        if(this.photos.isEmpty())photos.addView(text(tr("Geen openbare afbeeldingen geladen.","No public image previews loaded.","Brak publicznych zdjęć."),11,muted,false));photos.addView(text(tr("De locatie is afgeleid uit een stadshashtag, niet uit GPS. Klik op het originele bericht voor meer context.","City location comes from a hashtag, not GPS. Open the original post for context.","Lokalizacja wynika z hashtagu, nie z GPS."),11,muted,false));
    }

    private void knowledge(){
        // Place and research counts appear only when the snapshot has `counts`; the links open
        // fixed addresses through `open`.
        sectionTitle(tr("Wereldkennis","World knowledge","Wiedza światowa"),tr("Steden, landen, bronnen en onderzoeksnetwerk.","Cities, countries, sources and research graph.","Miasta, kraje, źródła i sieć badań."));LinearLayout k=card();k.addView(text("HIVE WORLD KNOWLEDGE ATLAS",15,mint,true));org.json.JSONObject counts=nexusSnapshot==null?null:nexusSnapshot.optJSONObject("counts");if(counts!=null){k.addView(text(counts.optInt("indexedCities")+" places · "+counts.optInt("countries")+" countries/territories",18,mint,true));k.addView(text(counts.optInt("researchResults")+" research records available in the local index",12,fg,false));}k.addView(text(tr("HIVE-MIND heeft een GeoNames-index en een onderzoeksnetwerk opgebouwd. Dit is nog geen volledige mobiele kopie of online synchronisatie.","HIVE-MIND has a GeoNames index and a research graph. This is not yet a complete mobile replica or synchronized feed.","HIVE-MIND ma indeks GeoNames i graf badań. Synchronizacja mobilna wymaga połączenia."),12,muted,false));button(k,tr("Open HIVE onderzoek","Open HIVE research","Badania HIVE"),()->open("https://portal.example/onderzoek"));LinearLayout s=card();s.addView(text(tr("Open geografische bron","Open geographic source","Źródło geograficzne"),13,mint,true));button(s,"GeoNames",()->open("https://www.geonames.org/"));button(s,"Wikidata",()->open("https://www.wikidata.org/"));
    }

    private void hive(){
        // For each named source, the dot is filled only when `sources.<id>.connected` is true; the
        // tool cards below are fixed text and do not depend on the snapshot.
        sectionTitle(tr("HIVE-monitoring","HIVE monitoring","Monitoring HIVE"),tr("Lokale tools en lopende activiteiten.","Local tools and active operations.","Lokalne narzędzia i działania."));LinearLayout h=card();h.addView(text("HIVE NEXUS / AUTHENTICATED READ-ONLY",14,mint,true));h.addView(text(nexusStatus,12,nexusSnapshot==null?0xfff4ba89:mint,false));org.json.JSONObject counts=nexusSnapshot==null?null:nexusSnapshot.optJSONObject("counts");org.json.JSONObject sources=nexusSnapshot==null?null:nexusSnapshot.optJSONObject("sources");if(counts!=null)h.addView(text("Sensors: "+counts.optInt("sensorReadings")+" · alerts: "+counts.optInt("sensorAlarms")+" · knowledge: "+counts.optInt("indexedCities")+" · social: "+counts.optInt("socialClusters"),12,fg,false));if(sources!=null)for(String id:new String[]{"health","research","sensors","knowledge","social"})h.addView(text((sources.optJSONObject(id)!=null&&sources.optJSONObject(id).optBoolean("connected")?"● ":"○ ")+id,11,muted,false));for(String[] item:new String[][]{{"ALI AI / MIND CORE","14 AI layers · private laptop telemetry"},{"HIVE CREATOR","Development, tool execution and trace auditing"},{"HIVE 2 / DEVBUS","Development queue and registered tasks"},{"MISSION CONTROL","3D globe and network activities"},{"SIMULATION LABS","Finance, routes and research"},{"KNOWLEDGE BRAIN","34k+ city records and knowledge sources"}}){LinearLayout c=card();c.addView(text(item[0],13,mint,true));c.addView(text(item[1],11,muted,false));c.addView(text(tr("Detailbesturing blijft op HIVE-MIND; mobiele toegang is momenteel uitlezen.","Detailed controls remain on HIVE-MIND; mobile access is currently read-only.","Szczegółowe sterowanie pozostaje na HIVE-MIND."),10,muted,false));}
    }

    private void manage(){
        // Offers a re-check that reruns `loadNexus` and a pairing button that starts
        // `HiveCreatorActivity`.
        sectionTitle(tr("NEXUS beheer","NEXUS management","Zarządzanie NEXUS"),tr("Beheerrechten blijven server-side gecontroleerd.","Permissions stay enforced on the HIVE server.","Uprawnienia pozostają po stronie serwera."));LinearLayout admin=card();admin.addView(text("TOTAL MANAGEMENT CENTER",14,mint,true));admin.addView(text(tr("Het laptopdashboard beheert momenteel een beperkte set services met expliciete bevestiging. Deze mobiele versie geeft geen extra administratorrechten en opent geen lokale netwerkpoort.","The laptop dashboard manages a limited set of confirmed actions. This mobile app does not elevate permissions or expose the private LAN control port.","Panel laptopa obsługuje ograniczony zestaw czynności. Aplikacja nie zwiększa uprawnień."),12,muted,false));button(admin,tr("Open websitebeheer","Open website administration","Otwórz administrację"),()->open("https://portal.example/beheer"));LinearLayout connector=card();connector.addView(text("NEXUS / CONNECTOR STATUS",14,mint,true));connector.addView(text(nexusStatus+"\n"+tr("Rechten: desktop:read (mobiele telemetrie). Wijzigingen en ALI-uitvoering vereisen aanvullende serverrechten.","Scope: desktop:read for telemetry. Changes and ALI commands require separate server permissions.","Zakres: desktop:read. Zmiany wymagają osobnych uprawnień."),11,muted,false));button(connector,tr("Koppeling opnieuw controleren","Recheck secure connection","Sprawdź połączenie"),this::loadNexus);button(connector,tr("Koppelen","Pair device","Połącz urządzenie"),()->startActivity(new Intent(this,HiveCreatorActivity.class)));
    }

    /**
     * Runs on the pool: reads the stored token, calls the summary endpoint and rejects any
     * `schema` other than the expected value. It then builds fresh pin and photo lists, so the
     * shared lists are only replaced on the main thread. Readings need finite coordinates within
     * ±90/±180; clusters need only finite ones. On failure it clears all private data, and the
     * message is chosen in order: IllegalStateException (unpaired or wrong schema) gives the
     * pairing hint, then remote status 403 or 401, then other remote failures, and anything else
     * reports the gateway as unreachable.
     */
    private void loadNexus(){io.submit(()->{try{String token=new SecretStore(this).read();if(token.isEmpty())throw new IllegalStateException("Apparaat niet gekoppeld. Koppel via HIVE Creator.");String endpoint=getSharedPreferences("hive-mobile",MODE_PRIVATE).getString("endpoint","https://192.168.68.107:8943");org.json.JSONObject summary=new HiveHttp(this,endpoint,token).request("GET","/v1/mobile/nexus/summary",null,null).json();if(!"hive.nexus.mobile/v1".equals(summary.optString("schema")))throw new IllegalStateException("NEXUS schema onbekend");java.util.ArrayList<Pin> nextSensors=new java.util.ArrayList<>(),nextSocial=new java.util.ArrayList<>();java.util.ArrayList<Photo> nextPhotos=new java.util.ArrayList<>();org.json.JSONArray readings=summary.optJSONArray("readings");if(readings!=null)for(int i=0;i<readings.length();i++){org.json.JSONObject r=readings.optJSONObject(i);if(r==null)continue;double lat=r.optDouble("lat",Double.NaN),lon=r.optDouble("lon",Double.NaN),value=r.optDouble("value",0);if(!Double.isFinite(lat)||!Double.isFinite(lon)||lat<-90||lat>90||lon<-180||lon>180)continue;String category=r.optString("category");nextSensors.add(new Pin(r.optString("title"),value+" "+r.optString("unit")+" · "+r.optString("measuredAt"),r.optString("source"),r.optString("url"),category,lat,lon,value));}org.json.JSONArray clusters=summary.optJSONArray("clusters");if(clusters!=null)for(int i=0;i<clusters.length();i++){org.json.JSONObject c=clusters.optJSONObject(i);if(c==null)continue;double lat=c.optDouble("lat",Double.NaN),lon=c.optDouble("lon",Double.NaN);if(Double.isFinite(lat)&&Double.isFinite(lon))nextSocial.add(new Pin(c.optString("city"),c.optString("topic"),"social","","social",lat,lon,c.optInt("authors")));}org.json.JSONArray socialPhotos=summary.optJSONArray("socialPhotos");if(socialPhotos!=null)for(int i=0;i<socialPhotos.length();i++){org.json.JSONObject p=socialPhotos.optJSONObject(i);if(p==null)continue;String preview=p.optString("preview"),post=p.optString("url");if(validImage(preview)&&post.startsWith("https://"))nextPhotos.add(new Photo(post,preview,p.optString("alt"),p.optString("at"),p.optString("city")+"|"+p.optString("topic")));}main.post(()->{if(destroyed)return;nexusSnapshot=summary;nexusStatus="● HIVE-MIND beveiligd verbonden · "+summary.optString("collectedAt");sensorPins.clear();sensorPins.addAll(nextSensors);socialPins.clear();socialPins.addAll(nextSocial);nexusPhotos.clear();nexusPhotos.addAll(nextPhotos);status.setText(nexusStatus);show(tab);});}catch(Exception e){main.post(()->{if(destroyed)return;nexusSnapshot=null;sensorPins.clear();socialPins.clear();nexusPhotos.clear();String reason=e instanceof IllegalStateException?tr("Koppel dit apparaat via HIVE Creator","Pair this device using HIVE Creator","Sparuj urządzenie w HIVE Creator"):(e instanceof HiveHttp.RemoteFailure&&((HiveHttp.RemoteFailure)e).status==403?tr("Geen desktop:read-recht","Missing desktop:read permission","Brak uprawnień desktop:read"):(e instanceof HiveHttp.RemoteFailure&&((HiveHttp.RemoteFailure)e).status==401?tr("Koppeling verlopen, opnieuw koppelen","Pairing expired, pair again","Połączenie wygasło"):tr("Beveiligde HIVE-bron niet beschikbaar","Secure HIVE source unavailable","Źródło HIVE niedostępne")));if(!(e instanceof IllegalStateException)&&!(e instanceof HiveHttp.RemoteFailure))reason=tr("Gateway niet bereikbaar; openbare bronnen blijven beschikbaar","Gateway unavailable; public sources still work","Brama niedostępna");nexusStatus="○ "+reason;status.setText(nexusStatus);show(tab);});}});}
    /**
     * Does nothing when `WebChatPolicy.external` rejects the url. The BROWSABLE category limits
     * matching to activities that accept browsable links, and a failed launch produces a toast
     * instead of a crash.
     */
    private void open(String url){ if(!WebChatPolicy.external(url))return; try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));}catch(Exception e){Toast.makeText(this,tr("Geen browser beschikbaar","No browser available","Brak przeglądarki"),Toast.LENGTH_SHORT).show();} }

    /**
     * Fetches one JSON object over https: 9s connect and 11s read timeouts, no redirect following,
     * and any status other than 200 rejected. The body is read in 4KB chunks and aborted before a
     * write would exceed `maxBytes`; with a 1,500,000 cap, 1,498,000 buffered plus a 4,096 read
     * gives 1,502,096 and throws.
     */
    private static org.json.JSONObject getJson(String address,int maxBytes)throws Exception{URL url=new URL(address);if(!url.getProtocol().equals("https"))throw new SecurityException("HTTPS required");HttpURLConnection c=(HttpURLConnection)url.openConnection();c.setConnectTimeout(9000);c.setReadTimeout(11000);c.setInstanceFollowRedirects(false);c.setRequestProperty("User-Agent","HiveNexusMobile/1.4.1");try(InputStream in=c.getInputStream()){if(c.getResponseCode()!=200)throw new IllegalStateException("HTTP "+c.getResponseCode());ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buf=new byte[4096];int r;while((r=in.read(buf))!=-1){if(out.size()+r>maxBytes)throw new IllegalStateException("Response too large");out.write(buf,0,r);}return new org.json.JSONObject(out.toString("UTF-8"));}finally{c.disconnect();}}

    /**
     * Starts three independent tasks. Each reports success or failure only through its own status
     * field and a conditional re-render, so one failing feed never blocks the others.
     */
    private void loadSources(){
        // Takes at most 200 features, reading coordinates in GeoJSON order (index 0 is longitude,
        // index 1 is latitude). Success redraws the world or sensors tab, while failure redraws
        // only sensors, where the status text is shown. Pins get kind "quake", which the globe
        // treats as tappable.
        io.submit(()->{try{int maxQuakeBytes=1500000;org.json.JSONObject root=getJson(USGS,maxQuakeBytes);org.json.JSONArray f=root.getJSONArray("features");java.util.ArrayList<Pin> next=new java.util.ArrayList<>();for(int i=0;i<Math.min(f.length(),200);i++){org.json.JSONObject p=f.getJSONObject(i).getJSONObject("properties");org.json.JSONArray coords=f.getJSONObject(i).getJSONObject("geometry").getJSONArray("coordinates");double lat=coords.getDouble(1),lon=coords.getDouble(0),mag=p.optDouble("mag",0);if(!Double.isFinite(lat)||!Double.isFinite(lon))continue;next.add(new Pin(p.optString("place","Earthquake"),"Magnitude "+mag,"USGS",p.optString("url","https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/2.5_day.geojson"),"quake",lat,lon,mag));}main.post(()->{quakePins.clear();quakePins.addAll(next);earthquakeAt=System.currentTimeMillis();earthquakeStatus=next.size()+" recorded events · "+new Date(earthquakeAt);if(tab.equals("world")||tab.equals("sensors"))show(tab);});}catch(Exception e){main.post(()->{earthquakeStatus="USGS unavailable ("+e.getClass().getSimpleName()+")";if(tab.equals("sensors"))show(tab);});}});
        // Skips posts marked sensitive or carrying spoiler text, and posts whose own url is not
        // https. Up to two image attachments per post are kept when their preview passes
        // `validImage`. A response that is not a JSON array fails the whole feed.
        io.submit(()->{try{org.json.JSONArray arr=getJsonArray(FEDIVERSE,900000);java.util.ArrayList<Photo> items=new java.util.ArrayList<>();for(int i=0;i<Math.min(arr.length(),35);i++){org.json.JSONObject s=arr.getJSONObject(i);if(s.optBoolean("sensitive",false)||!s.optString("spoiler_text","").isEmpty())continue;org.json.JSONArray media=s.optJSONArray("media_attachments");if(media==null)continue;String post=s.optString("url","");if(!post.startsWith("https://"))continue;String at=s.optString("created_at","");for(int m=0;m<Math.min(media.length(),2);m++){org.json.JSONObject a=media.optJSONObject(m);if(a!=null&&a.optString("type").equals("image")){String preview=a.optString("preview_url","");if(validImage(preview))items.add(new Photo(post,preview,a.optString("description",""),at,"#Amsterdam"));}}}main.post(()->{photos.clear();photos.addAll(items);socialAt=System.currentTimeMillis();socialStatus=items.size()+" public photo previews · "+new Date(socialAt);if(tab.equals("social"))show("social");});}catch(Exception e){main.post(()->{socialStatus="Public social feed unavailable ("+e.getClass().getSimpleName()+")";if(tab.equals("social"))show("social");});}});
        // Keeps only the first sample's value and time; an absent or empty `data` array yields a
        // "No current sample" status rather than an error.
        io.submit(()->{try{org.json.JSONObject root=getJson(NOAA,150000);org.json.JSONArray arr=root.optJSONArray("data");String sample=arr!=null&&arr.length()>0?arr.getJSONObject(0).optString("v")+" m · "+arr.getJSONObject(0).optString("t"):"No current sample";main.post(()->{waterStatus="NOAA San Francisco: "+sample;waterAt=System.currentTimeMillis();if(tab.equals("sensors"))show("sensors");});}catch(Exception e){main.post(()->{waterStatus="NOAA unavailable ("+e.getClass().getSimpleName()+")";if(tab.equals("sensors"))show("sensors");});}});
    }
    /**
     * Array counterpart of `getJson` with the same https check, timeouts, redirect refusal, status
     * check and size cap, but it sends no User-Agent.
     */
    private static org.json.JSONArray getJsonArray(String address,int maxBytes)throws Exception{URL url=new URL(address);if(!"https".equals(url.getProtocol()))throw new SecurityException();HttpURLConnection c=(HttpURLConnection)url.openConnection();c.setConnectTimeout(9000);c.setReadTimeout(11000);c.setInstanceFollowRedirects(false);try(InputStream in=c.getInputStream()){if(c.getResponseCode()!=200)throw new IllegalStateException("HTTP "+c.getResponseCode());ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] b=new byte[4096];int read;while((read=in.read(b))!=-1){if(out.size()+read>maxBytes)throw new IllegalStateException("Too large");out.write(b,0,read);}return new org.json.JSONArray(out.toString("UTF-8"));}finally{c.disconnect();}}
    private static boolean validImage(String raw){try{URI u=new URI(raw);if(!"https".equalsIgnoreCase(u.getScheme())||u.getUserInfo()!=null||u.getPort()!=-1)return false;String host=u.getHost();return host!=null&&host.length()<=180&&host.contains(".")&&!host.endsWith(".local")&&!host.equals("localhost")&&!host.matches("[0-9.]+")&&raw.length()<900;}catch(Exception ignored){return false;}}
    /**
     * Re-checks the url, then downloads with 5s/8s timeouts and no redirects. It rejects non-200
     * responses or a declared length above 1,500,000; an unknown length (-1) passes. The decoded
     * bitmap is posted only while the activity is alive, and any failure leaves the view empty.
     */
    private void fetchImage(String raw,ImageView view){io.submit(()->{try{if(!validImage(raw))return;HttpURLConnection c=(HttpURLConnection)new URL(raw).openConnection();c.setConnectTimeout(5000);c.setReadTimeout(8000);c.setInstanceFollowRedirects(false);Bitmap b;try{if(c.getResponseCode()!=200||c.getContentLength()>1_500_000)throw new IllegalStateException();try(InputStream in=c.getInputStream()){b=BitmapFactory.decodeStream(new BufferedInputStream(in));}}finally{c.disconnect();}if(b!=null)main.post(()->{if(!destroyed)view.setImageBitmap(b);});}catch(Exception ignored){}});}
    /**
     * Sets the flag checked by the `loadNexus` and `fetchImage` callbacks, then interrupts the
     * pool so queued fetches do not start.
     */
    @Override protected void onDestroy(){destroyed=true;io.shutdownNow();super.onDestroy();}

    /**
     * Software-rendered globe drawn from the activity's pin lists and toggles. Horizontal drags
     * change `yaw`, and a tap either selects a social cluster or offers to open a pin's source.
     */
    private class Globe extends View {
        /**
         * `yaw` is a longitude offset in degrees added before projection, starting at -20; `lastX`
         * holds the previous touch x so each move applies only its delta.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final NexusWorldCoastlines coastlines; private float yaw=-20, lastX;
        /**
         * Software layering is set on the view before anything is drawn; the coastline helper is
         * created once per globe instance.
         */
        Globe(){ super(NexusWorldActivity.this); setLayerType(LAYER_TYPE_SOFTWARE,null); coastlines = new NexusWorldCoastlines(NexusWorldActivity.this); }
        /**
         * Radius is 37% of the shorter side. Parallels at -60..60 and meridians every 30° are
         * sampled and broken wherever `project` returns null, so no line crosses the hidden
         * hemisphere. Sensor dots are coloured by category and skip "earthquake", social rings
         * come next, and quakes are drawn last on top: red at 5dp from magnitude 6, otherwise
         * orange at 3dp. The footer counts hidden layers as 0.
         */
        @Override protected void onDraw(Canvas c){ super.onDraw(c); int w=getWidth(),h=getHeight(); float cx=w/2f,cy=h/2f,r=Math.min(w,h)*.37f; paint.setStyle(Paint.Style.FILL); paint.setShader(new android.graphics.RadialGradient(cx-r*.30f,cy-r*.35f,r*1.7f,new int[]{0xff1a6576,0xff092c42,0xff06131f},null,android.graphics.Shader.TileMode.CLAMP)); c.drawCircle(cx,cy,r,paint); paint.setShader(null); paint.setStrokeWidth(dp(1)); paint.setColor(0x444caac6); paint.setStyle(Paint.Style.STROKE); for(int lat=-60;lat<=60;lat+=30){Path path=new Path();boolean on=false;for(int lon=-180;lon<=180;lon+=5){float[] s=project(lat,lon,cx,cy,r);if(s==null)on=false;else if(!on){path.moveTo(s[0],s[1]);on=true;}else path.lineTo(s[0],s[1]);}c.drawPath(path,paint);} for(int lon=-180;lon<180;lon+=30){Path path=new Path();boolean on=false;for(int lat=-90;lat<=90;lat+=3){float[] s=project(lat,lon,cx,cy,r);if(s==null)on=false;else if(!on){path.moveTo(s[0],s[1]);on=true;}else path.lineTo(s[0],s[1]);}c.drawPath(path,paint);} coastlines.draw(c,paint,yaw,cx,cy,r); paint.setStyle(Paint.Style.FILL); if(showSensors)for(Pin p:sensorPins){if(p.kind.equals("earthquake"))continue;float[] s=project(p.latitude,p.longitude,cx,cy,r);if(s!=null){paint.setColor(p.kind.equals("water_level")?0xff60e2c8:(p.kind.equals("pressure")?0xff68adf1:0xffab8bfa));c.drawCircle(s[0],s[1],dp(2.7f),paint);}} if(showSocial)for(Pin p:socialPins){float[] s=project(p.latitude,p.longitude,cx,cy,r);if(s==null)continue;paint.setColor(0xffff4055);c.drawCircle(s[0],s[1],dp(6),paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(2));c.drawCircle(s[0],s[1],dp(10),paint);paint.setStyle(Paint.Style.FILL);} for(Pin p:quakePins){float[] s=project(p.latitude,p.longitude,cx,cy,r);if(s==null)continue;paint.setColor(p.value>=6?0xffff6d63:0xffeeb66e);c.drawCircle(s[0],s[1],dp(p.value>=6?5:3),paint);} paint.setColor(mint);paint.setTextSize(dp(11));c.drawText("USGS "+quakePins.size()+" · HIVE "+(showSensors?sensorPins.size():0)+" · Social "+(showSocial?socialPins.size():0),dp(10),h-dp(12),paint); }
        // Orthographic projection; points on the far hemisphere return null.
        private float[] project(double lat,double lon,float cx,float cy,float r){double phi=Math.toRadians(lat),theta=Math.toRadians(lon+yaw);double x=Math.cos(phi)*Math.sin(theta),y=Math.sin(phi),z=Math.cos(phi)*Math.cos(theta);if(z<0)return null;return new float[]{cx+(float)x*r,cy-(float)y*r};}
        /**
         * A drag of 100px rotates by 45°. On release, the nearest visible pin within 19dp is
         * chosen from social, sensor and quake lists, respecting the toggles and skipping
         * "earthquake" readings. A social pin selects its city and topic and jumps to the social
         * tab; any other pin opens a dialog whose positive button passes its url to `open`. Every
         * event is consumed.
         */
        @Override public boolean onTouchEvent(MotionEvent e){ if(e.getAction()==MotionEvent.ACTION_DOWN){lastX=e.getX();return true;} if(e.getAction()==MotionEvent.ACTION_MOVE){yaw+=(e.getX()-lastX)*.45f;lastX=e.getX();invalidate();return true;} if(e.getAction()==MotionEvent.ACTION_UP){float cx=getWidth()/2f,cy=getHeight()/2f,r=Math.min(getWidth(),getHeight())*.37f;Pin best=null;float bestDistance=dp(19);java.util.ArrayList<Pin> all=new java.util.ArrayList<>();if(showSocial)all.addAll(socialPins);if(showSensors)all.addAll(sensorPins);all.addAll(quakePins);for(Pin p:all){if(p.kind.equals("earthquake"))continue;float[] s=project(p.latitude,p.longitude,cx,cy,r);if(s==null)continue;float d=(float)Math.hypot(e.getX()-s[0],e.getY()-s[1]);if(d<bestDistance){bestDistance=d;best=p;}} if(best!=null&&best.kind.equals("social")){selectedSocialCity=best.title;selectedSocialTopic=best.description;show("social");return true;}if(best!=null){Pin chosen=best;new AlertDialog.Builder(NexusWorldActivity.this,AppTheme.dialogStyle(NexusWorldActivity.this)).setTitle(best.title).setMessage(best.description+" · "+best.source+"\n"+tr("Bron bekijken?","View source?","Zobacz źródło?")).setPositiveButton(tr("Bron openen","Open source","Otwórz źródło"),(dialog,which)->open(chosen.url)).setNegativeButton(tr("Sluiten","Close","Zamknij"),null).show();}return true;} return true; }
    }
}

/*
 * Runs a multi-page settings screen where a player edits their minimap and target-info HUD
 * options, with a live preview. Each client event arrives as a SettingsData, is merged into this
 * page's staged fields and dispatched on its Action string. Toggles mostly save at once, while
 * sliders and colour pickers stay staged until Apply commits that page's subset of fields. After
 * each event a PreviewRequest snapshot is rebuilt, and a throttled background render turns it into
 * a map image and overlay markup, which is then pushed to the open page. Dismissing or closing
 * sets the shared closed flag, and every preview path checks it before doing work.
 */
package com.Calredor.plugin.ui.pages;

import com.Calredor.plugin.MinimapPlugin;
import com.Calredor.plugin.config.MinimapConfig;
import com.Calredor.plugin.enumeration.MinimapPosition;
import com.Calredor.plugin.enumeration.TimePosition;
import com.Calredor.plugin.render.AssetPaths;
import com.Calredor.plugin.render.AssetPublisher;
import com.Calredor.plugin.render.MinimapEncoder;
import com.Calredor.plugin.render.SettingsPreviewRenderer;
import com.Calredor.plugin.session.PlayerTracker;
import com.Calredor.plugin.ui.logic.MinimapHudLayout;
import com.Calredor.plugin.ui.logic.SettingsPreviewOverlay;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Page state lives in instance fields that outlast page switches, so values edited on one sub-page
 * are still staged when another is shown or applied. The preview fields are written by scheduled
 * render tasks and read while building pages, which is why most of them are volatile.
 */
public class MinimapSettingsPage extends InteractiveCustomUIPage<MinimapSettingsPage.SettingsData> {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Label and background for the reset button in its idle state; resetAll and handleDataEvent
     * swap between these and the armed look.
     */
    private static final String RESET_TEXT = "Reset All";
    private static final String RESET_BACKGROUND = "#2B2F35";
    private static final String RESET_BACKGROUND_ARMED = "#8C3A2E";

    /**
     * Backgrounds for toggle labels: on, off, and the locked look used when coordinates are
     * disabled server-wide.
     */
    private static final String TOGGLE_ON_COLOR = "#4C8C5A";
    private static final String TOGGLE_OFF_COLOR = "#4A4F57";
    private static final String TOGGLE_LOCKED_COLOR = "#33363C";

    /**
     * Width and height of the square preview stage; renderPreview centres the HUD layout inside
     * it, e.g. a 300px-wide layout starts at (448 - 300) / 2 = 74.
     */
    private static final int STAGE_SIZE = 448;
    /**
     * Scales the 1920x1080 reference screen to the thumbnail: 1920 becomes 240 and 1080 becomes
     * 135.
     */
    private static final double SCREEN_SCALE = 0.125;
    /**
     * Minimum gap between preview renders; queuePreviewRender delays a new render until this long
     * after lastPreviewMs.
     */
    private static final long PREVIEW_MIN_INTERVAL_MS = 100L;
    /**
     * Period of the background ticker that keeps asking for preview renders while the page is
     * open.
     */
    private static final long PREVIEW_TICK_MS = 500L;
    /**
     * Number of discrete headings the preview arrow snaps to in one full turn.
     */
    private static final int ARROW_STEPS = 32;
    /**
     * Width of the time bucket mixed into the render signature, so an otherwise unchanged preview
     * still renders again once per bucket.
     */
    private static final long TERRAIN_REFRESH_MS = 2000L;

    private final MinimapPlugin plugin;
    private final PlayerRef playerRef;

    /**
     * Selects which layout file and bindings buildCurrentPage produces, and which subset of fields
     * applySettings commits.
     */
    private enum Page {
        HUB,
        ENEMY,
        WAILA,
        POSITION,
        STYLE,
        COMPASS,
        PERFORMANCE
    }

    /**
     * Starts on the hub, and since a page instance is built on open, every fresh open lands on the
     * hub.
     */
    private Page currentPage = Page.HUB;
    private final SettingsPreviewRenderer previewRenderer = new SettingsPreviewRenderer();
    /**
     * True while a render task is scheduled and not yet started; a compare-and-set on it keeps at
     * most one pending render.
     */
    private final AtomicBoolean previewQueued = new AtomicBoolean();
    /**
     * Serialises renderPreview so the signature fields and overlay state are only touched by one
     * render at a time.
     */
    private final Object previewLock = new Object();
    /**
     * Latest snapshot of staged settings for the renderer; it is replaced wholesale so the render
     * thread always reads one consistent set.
     */
    private volatile PreviewRequest previewRequest;
    /**
     * Set once by stopPreview and never cleared; render, ticker and event paths all bail out when
     * it is true.
     */
    private volatile boolean closed;
    /**
     * Output of the last render, read by applyPreview; empty strings mean nothing to show, and
     * replaceInline then only clears the container.
     */
    private volatile String previewMapPath = "";
    private volatile String previewBelowMarkup = "";
    private volatile String previewAboveMarkup = "";
    private volatile String previewCardMarkup = "";
    private volatile int previewMapLeft;
    private volatile int previewMapTop;
    private volatile int previewCanvasSize;
    /**
     * Hash of the render inputs from the last render attempt; equal inputs make renderPreview
     * return before doing any work.
     */
    private int previewSignature;
    /**
     * Hash of the last set of values pushed to the client, so an identical result is not sent
     * twice.
     */
    private int previewApplied;
    /**
     * Time of the last actual render, used by queuePreviewRender to work out the throttle delay.
     */
    private long lastPreviewMs;
    private ScheduledFuture<?> previewTicker;

    /**
     * True after the first reset press; the next resetAll event performs the reset, and any other
     * action disarms it.
     */
    private boolean resetArmed;

    /**
     * Numeric settings kept as strings and read back through parseIntSafe with a per-field
     * default, so an unparsable value falls back rather than failing.
     */
    private String displaySizePx;
    private String detail;
    private String sharpness;
    private String maskRadius;
    private String updateRate;
    private String playerMarkerColor;
    private boolean showPointer;
    private boolean showCoordinates;
    private boolean showTime;
    private boolean use24HourTime;
    private boolean showCompass;
    private boolean showWaypoints;
    private boolean showEnemies;
    private boolean showDayNightTint;
    private MinimapPosition minimapPosition;
    private TimePosition timePosition;
    private int marginTop;
    private int marginBottom;
    private int marginLeft;
    private int marginRight;
    private int enemyRange;
    private int enemyDotSize;
    private int scanInterval;
    private String enemyColor;
    private boolean enemyFaceIcons;
    private boolean enemyFaceOutline;
    private String enemyOutlineColor;
    private int enemyOutlineThickness;
    private int waypointMarkerSize;
    private String hudTextColor;
    private int hudTextSize;
    private String nightTintColor;
    private int nightTintStrength;
    private boolean compassBackground;
    private String compassBackgroundShape;
    private String compassBackgroundColor;
    private int compassOffset;
    private int mapBorderThickness;
    private String mapBorderColor;
    private boolean wailaEnabled;
    private boolean wailaShowIcon;
    private boolean wailaShowProducer;
    private boolean wailaShowPath;
    private String wailaSize;
    private int wailaBackgroundOpacity;

    /**
     * Loads both the minimap and target-info configs into the staged fields before the first
     * build, so every page opens showing stored values.
     */
    public MinimapSettingsPage(PlayerRef playerRef, MinimapPlugin plugin) {
        super(playerRef, CustomPageLifetime.CanDismiss, SettingsData.CODEC);
        this.playerRef = playerRef;
        this.plugin = plugin;
        loadCurrentConfig();
        loadWailaConfig();
    }

    /**
     * Called to produce the initial page: it builds whichever page is current, then starts the
     * preview ticker, which guards itself against being started twice.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {

        buildCurrentPage(cmd, events);
        startPreviewTicker();
        LOGGER.atInfo().log("Minimap settings UI built for player %s on page %s", playerRef.getUuid(), currentPage);
    }

    /**
     * Each client event first merges any values it carries, then disarms a pending reset, runs the
     * action, and finally asks for a new preview from the updated fields.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull SettingsData data) {
        // Events that arrive after dismissal or close are ignored so nothing is saved or sent to a
        // finished page.
        if (closed) return;
        // Only fields present in the event are copied; toggle buttons send just an Action, so
        // their events leave staged slider and colour values untouched.
        updateFieldValues(data);

        // Any action other than resetAll cancels the armed confirmation, including the preview
        // events fired while dragging a slider, and the button label is restored at once.
        if (!"resetAll".equals(data.action) && resetArmed) {
            resetArmed = false;
            UICommandBuilder undo = new UICommandBuilder();
            undo.set("#ResetLabel.Text", RESET_TEXT);
            undo.set("#ResetLabel.Background", RESET_BACKGROUND);
            sendUpdate(undo, null, false);
        }

        // A null action is treated as empty and falls to the default branch, which still reaches
        // requestPreview.
        switch (data.action == null ? "" : data.action) {
            case "close" -> close();
            case "back" -> navigateToHub();
            case "apply" -> applySettings();
            case "reload" -> reloadMinimap();
            case "resetAll" -> resetAll();
            case "navEnemy" -> navigateToEnemy();
            case "navWaila" -> navigateToWaila();
            case "navPosition" -> navigateToPosition();
            case "navStyle" -> navigateToStyle();
            case "navCompass" -> navigateToCompass();
            case "navPerformance" -> navigateToPerformance();
            case "cyclePosition" -> cyclePosition();
            case "cycleTimePosition" -> cycleTimePosition();
            case "toggleMinimap" -> toggleMinimap();
            case "toggleCoords" -> toggleCoordinates();
            case "toggleTime" -> toggleTime();
            case "toggle24HourTime" -> toggle24HourTime();
            case "toggleCompass" -> toggleCompass();
            case "toggleWaypoints" -> toggleWaypoints();
            case "toggleEnemies" -> toggleEnemies();
            case "toggleNight" -> toggleNightTint();
            case "toggleEnemyFaces" -> toggleEnemyFaces();
            case "toggleEnemyOutline" -> toggleEnemyOutline();
            case "toggleCompassBg" -> toggleCompassBg();
            case "cycleCompassBgShape" -> cycleCompassBgShape();
            case "togglePointer" -> togglePointer();
            case "toggleWaila" -> toggleWaila();
            case "toggleWailaIcon" -> toggleWailaIcon();
            case "toggleWailaProducer" -> toggleWailaProducer();
            case "toggleWailaPath" -> toggleWailaPath();
            case "cycleWailaSize" -> cycleWailaSize();
            // Sliders fire preview events while they move; only the numeric labels are refreshed
            // here, the preview itself comes from requestPreview below.
            case "preview" -> refreshSliderLabels();
            default -> {}
        }

        // Actions such as close, apply, reload and a confirmed reset set closed, so no preview is
        // queued after the page has gone.
        if (!closed) {
            requestPreview();
        }
    }

    /**
     * Stops the preview before the framework's own dismissal so no ticker or pending render sends
     * updates to a dismissed page.
     */
    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref,
                          @Nonnull Store<EntityStore> store) {
        stopPreview();
        super.onDismiss(ref, store);
    }

    /**
     * Shared by close, apply, reload and reset; it stops the preview first for the same reason as
     * onDismiss.
     */
    @Override
    protected void close() {
        stopPreview();
        super.close();
    }

    /**
     * Refreshes the preview snapshot before building so applyPreview shows the section that
     * matches the new page, e.g. the target-info card section on WAILA.
     */
    private void buildCurrentPage(UICommandBuilder cmd, UIEventBuilder events) {
        previewRequest = newPreviewRequest();
        switch (currentPage) {
            case HUB -> buildHub(cmd, events);
            case ENEMY -> buildEnemy(cmd, events);
            case WAILA -> buildWaila(cmd, events);
            case POSITION -> buildPosition(cmd, events);
            case STYLE -> buildStyle(cmd, events);
            case COMPASS -> buildCompass(cmd, events);
            case PERFORMANCE -> buildPerformance(cmd, events);
        }
        // Applies whatever the last render produced; before the first render the map path is
        // empty, so only the visibility toggles are set.
        applyPreview(cmd);
    }

    /**
     * Builds the hub: general sliders and toggles, navigation to sub-pages, and the global
     * buttons, with most rows hidden while the minimap is off.
     */
    private void buildHub(UICommandBuilder cmd, UIEventBuilder events) {
        cmd.append("Pages/minimap_settings_hub.ui");
        // Read from the plugin rather than a staged field, since toggleMinimap changes it directly
        // and then rebuilds this page.
        boolean enabled = plugin.isMinimapEnabled(playerRef);

        updateToggleButton(cmd, "#ToggleMinimapLabel", enabled);
        setSlider(cmd, "#DisplaySize", parseIntSafe(displaySizePx, 250));
        setSlider(cmd, "#Detail", parseIntSafe(detail, 50));
        updateToggleButton(cmd, "#TogglePointerLabel", showPointer);
        // With coordinates disabled server-wide the label is forced off with a locked look, and
        // the click binding below is skipped, so the button does nothing.
        if (plugin.isCoordinatesGloballyDisabled()) {
            updateToggleButton(cmd, "#ToggleCoordsLabel", false);
            cmd.set("#ToggleCoordsLabel.TextSpans", Message.raw("Locked"));
            cmd.set("#ToggleCoordsLabel.Background", TOGGLE_LOCKED_COLOR);
        } else {
            updateToggleButton(cmd, "#ToggleCoordsLabel", showCoordinates);
        }
        updateToggleButton(cmd, "#ToggleTimeLabel", showTime);
        cmd.set("#TimePositionLabel.Text", timePosition.getDisplayName());
        updateToggleButton(cmd, "#Toggle24HourLabel", use24HourTime);
        updateToggleButton(cmd, "#ToggleCompassLabel", showCompass);
        updateToggleButton(cmd, "#ToggleWaypointsLabel", showWaypoints);
        updateToggleButton(cmd, "#ToggleEnemiesLabel", showEnemies);
        // The target-info navigation depends only on the server-wide switch, so it can show even
        // when this player's minimap is off.
        boolean wailaNav = plugin.isWailaGloballyEnabled();
        cmd.set("#EnemyButton.Visible", enabled);
        cmd.set("#PerformanceButton.Visible", enabled);
        cmd.set("#NavRowTop.Visible", enabled);
        cmd.set("#WailaButton.Visible", wailaNav);
        cmd.set("#HdrMap.Visible", enabled);
        cmd.set("#RowMapSize.Visible", enabled);
        cmd.set("#RowZoom.Visible", enabled);
        cmd.set("#HdrDisplay.Visible", enabled);
        cmd.set("#TogglesArea.Visible", enabled);
        cmd.set("#HdrTime.Visible", enabled);
        cmd.set("#RowTimePosition.Visible", enabled);
        cmd.set("#RowClock.Visible", enabled);
        // The More header and bottom navigation row stay visible when either the minimap is on or
        // target info is available, so the target-info button is never left without its row.
        cmd.set("#HdrMore.Visible", enabled || wailaNav);
        cmd.set("#NavRowBottom.Visible", enabled || wailaNav);
        cmd.set("#ApplyButton.Visible", enabled);
        cmd.set("#ReloadButton.Visible", enabled);
        cmd.set("#ResetAllButton.Visible", enabled);

        // Toggle buttons carry only the Action key; their changes are staged or saved by the
        // toggle methods, not read from the page.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleMinimap",
            EventData.of("Action", "toggleMinimap"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#TogglePointer",
            EventData.of("Action", "togglePointer"));
        if (!plugin.isCoordinatesGloballyDisabled()) {
            events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleCoords",
                EventData.of("Action", "toggleCoords"));
        }
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleTime",
            EventData.of("Action", "toggleTime"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CycleTimePosition",
            EventData.of("Action", "cycleTimePosition"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Toggle24Hour",
            EventData.of("Action", "toggle24HourTime"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleCompass",
            EventData.of("Action", "toggleCompass"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleWaypoints",
            EventData.of("Action", "toggleWaypoints"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleEnemies",
            EventData.of("Action", "toggleEnemies"));
        // Navigation and Apply carry the hub slider values, so moving a slider and then leaving or
        // applying still records the latest position.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#EnemyButton", hubValues("navEnemy"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#WailaButton", hubValues("navWaila"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#PositionButton", hubValues("navPosition"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#StyleButton", hubValues("navStyle"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CompassButton", hubValues("navCompass"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#PerformanceButton", hubValues("navPerformance"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
            EventData.of("Action", "close"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ReloadButton",
            EventData.of("Action", "reload"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ResetAllButton",
            EventData.of("Action", "resetAll"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ApplyButton", hubValues("apply"));

        // Both hub sliders send a preview event with the hub values whenever they change.
        bindLivePreview(events, this::hubValues, "#DisplaySize", "#Detail");
    }

    /**
     * Binds each control's ValueChanged event to the page's value-gathering function with action
     * "preview", so handleDataEvent merges the values and refreshes labels and preview.
     */
    private void bindLivePreview(UIEventBuilder events,
                                 Function<String, EventData> values, String... controls) {
        for (String control : controls) {
            events.addEventBinding(CustomUIEventBindingType.ValueChanged, control,
                values.apply("preview"), false);
        }
    }

    /**
     * Each page's values function pairs an action with the page's control values; the @ keys must
     * match the keys decoded by SettingsData.CODEC.
     */
    private EventData hubValues(String action) {
        return EventData.of("Action", action)
            .append("@DisplaySize", "#DisplaySize.Value")
            .append("@Detail", "#Detail.Value");
    }

    /**
     * Builds the enemy page: range, dot size, colours and outline settings, with rows shown or
     * hidden by the enemy toggles.
     */
    private void buildEnemy(UICommandBuilder cmd, UIEventBuilder events) {
        cmd.append("Pages/minimap_settings_enemy.ui");

        setSlider(cmd, "#EnemyRange", enemyRange);
        setSlider(cmd, "#EnemyDotSize", enemyDotSize);
        cmd.set("#EnemyColor.Color", normalizeColor(enemyColor));
        cmd.set("#EnemyOutlineColor.Color", normalizeColor(enemyOutlineColor));
        setSlider(cmd, "#EnemyOutlineThickness", enemyOutlineThickness);
        updateToggleButton(cmd, "#ToggleEnemiesLabel", showEnemies);
        updateToggleButton(cmd, "#ToggleEnemyFacesLabel", enemyFaceIcons);
        updateToggleButton(cmd, "#ToggleEnemyOutlineLabel", enemyFaceOutline);
        // Row visibility depends on three toggles together, so it goes through the same helper the
        // toggle handlers use.
        applyEnemyStyleRowVisibility(cmd);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleEnemies",
            EventData.of("Action", "toggleEnemies"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleEnemyFaces",
            EventData.of("Action", "toggleEnemyFaces"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleEnemyOutline",
            EventData.of("Action", "toggleEnemyOutline"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton",
            EventData.of("Action", "back"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
            EventData.of("Action", "close"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ApplyButton", enemyValues("apply"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ResetButton",
            EventData.of("Action", "resetAll"));

        // Colour pickers are bound like sliders, so changing a colour stages it and triggers a
        // preview without needing Apply.
        bindLivePreview(events, this::enemyValues, "#EnemyRange", "#EnemyDotSize", "#EnemyColor",
            "#EnemyOutlineColor", "#EnemyOutlineThickness");
    }

    /**
     * Colours are read from each picker's Color property and numbers from Value; updateFieldValues
     * normalises colours and rounds numbers on arrival.
     */
    private EventData enemyValues(String action) {
        return EventData.of("Action", action)
            .append("@EnemyRange", "#EnemyRange.Value")
            .append("@EnemyDotSize", "#EnemyDotSize.Value")
            .append("@EnemyColor", "#EnemyColor.Color")
            .append("@EnemyOutlineColor", "#EnemyOutlineColor.Color")
            .append("@EnemyOutlineThickness", "#EnemyOutlineThickness.Value");
    }

    /**
     * Builds the target-info page: its toggles save at once through the plugin, while the opacity
     * slider is only committed by Apply on this page.
     */
    private void buildWaila(UICommandBuilder cmd, UIEventBuilder events) {
        cmd.append("Pages/minimap_settings_waila.ui");
        updateToggleButton(cmd, "#ToggleWailaLabel", wailaEnabled);
        updateToggleButton(cmd, "#ToggleWailaIconLabel", wailaShowIcon);
        updateToggleButton(cmd, "#ToggleWailaProducerLabel", wailaShowProducer);
        updateToggleButton(cmd, "#ToggleWailaPathLabel", wailaShowPath);
        // The size label is formatted from the staged size, e.g. MEDIUM shows as Medium.
        cmd.set("#WailaSizeLabel.Text", sizeDisplay());
        setSlider(cmd, "#WailaBackgroundOpacity", wailaBackgroundOpacity);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleWaila", EventData.of("Action", "toggleWaila"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleWailaIcon", EventData.of("Action", "toggleWailaIcon"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleWailaProducer", EventData.of("Action", "toggleWailaProducer"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleWailaPath", EventData.of("Action", "toggleWailaPath"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CycleWailaSize", EventData.of("Action", "cycleWailaSize"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton", EventData.of("Action", "back"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Action", "close"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ApplyButton", wailaValues("apply"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ResetButton", EventData.of("Action", "resetAll"));
        bindLivePreview(events, this::wailaValues, "#WailaBackgroundOpacity");
    }

    /**
     * Only the opacity slider is sent with Apply or preview events here; the other target-info
     * settings are pushed by their toggle handlers.
     */
    private EventData wailaValues(String action) {
        return EventData.of("Action", action)
            .append("@WailaBackgroundOpacity", "#WailaBackgroundOpacity.Value");
    }

    /**
     * Builds the style page: HUD text, markers, night tint, mask radius and map border.
     */
    private void buildStyle(UICommandBuilder cmd, UIEventBuilder events) {
        cmd.append("Pages/minimap_settings_style.ui");
        cmd.set("#HudTextColor.Color", normalizeColor(hudTextColor));
        setSlider(cmd, "#HudTextSize", hudTextSize);
        setSlider(cmd, "#WaypointMarkerSize", waypointMarkerSize);
        cmd.set("#PlayerMarkerColor.Color", normalizeColor(playerMarkerColor));
        updateToggleButton(cmd, "#ToggleNightLabel", showDayNightTint);
        cmd.set("#NightTintColor.Color", normalizeColor(nightTintColor));
        setSlider(cmd, "#NightTintStrength", nightTintStrength);
        setSlider(cmd, "#MaskRadius", parseIntSafe(maskRadius, 100));
        setSlider(cmd, "#MapBorderThickness", mapBorderThickness);
        // The border colour picker is given only the #RRGGBB part of the stored colour, while the
        // stored value keeps any alpha until a new colour comes back from the picker.
        cmd.set("#MapBorderColor.Color", rgbOnly(mapBorderColor));
        applyNightTintRowVisibility(cmd);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton", EventData.of("Action", "back"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Action", "close"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleNight", EventData.of("Action", "toggleNight"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ApplyButton", styleValues("apply"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ResetButton", EventData.of("Action", "resetAll"));

        bindLivePreview(events, this::styleValues, "#HudTextColor", "#HudTextSize",
            "#WaypointMarkerSize", "#PlayerMarkerColor", "#NightTintColor",
            "#NightTintStrength", "#MaskRadius", "#MapBorderThickness", "#MapBorderColor");
    }

    private EventData styleValues(String action) {
        return EventData.of("Action", action)
            .append("@HudTextColor", "#HudTextColor.Color")
            .append("@HudTextSize", "#HudTextSize.Value")
            .append("@WaypointMarkerSize", "#WaypointMarkerSize.Value")
            .append("@PlayerMarkerColor", "#PlayerMarkerColor.Color")
            .append("@NightTintColor", "#NightTintColor.Color")
            .append("@NightTintStrength", "#NightTintStrength.Value")
            .append("@MaskRadius", "#MaskRadius.Value")
            .append("@BorderThickness", "#MapBorderThickness.Value")
            .append("@BorderColor", "#MapBorderColor.Color");
    }

    /**
     * Builds the compass page; its background toggle and shape cycle only change staged fields,
     * which Apply on this page saves.
     */
    private void buildCompass(UICommandBuilder cmd, UIEventBuilder events) {
        cmd.append("Pages/minimap_settings_compass.ui");
        setSlider(cmd, "#CompassOffset", compassOffset);
        updateToggleButton(cmd, "#ToggleCompassBgLabel", compassBackground);
        cmd.set("#CompassBgShapeLabel.Text", compassBgShapeDisplay());
        // Like the border colour, the compass background colour is trimmed to #RRGGBB for the
        // picker.
        cmd.set("#CompassBgColor.Color", rgbOnly(compassBackgroundColor));
        applyCompassBgRowVisibility(cmd);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton", EventData.of("Action", "back"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Action", "close"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleCompassBg",
            EventData.of("Action", "toggleCompassBg"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CycleCompassBgShape",
            EventData.of("Action", "cycleCompassBgShape"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ApplyButton", compassValues("apply"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ResetButton", EventData.of("Action", "resetAll"));

        bindLivePreview(events, this::compassValues, "#CompassBgColor", "#CompassOffset");
    }

    /**
     * Carries the compass colour and offset; background on/off and shape travel through staged
     * fields rather than page values.
     */
    private EventData compassValues(String action) {
        return EventData.of("Action", action)
            .append("@CompassBgColor", "#CompassBgColor.Color")
            .append("@CompassOffset", "#CompassOffset.Value");
    }

    /**
     * Builds the performance page with sharpness, update rate and scan interval sliders, all
     * committed only by Apply here.
     */
    private void buildPerformance(UICommandBuilder cmd, UIEventBuilder events) {
        cmd.append("Pages/minimap_settings_performance.ui");
        setSlider(cmd, "#Sharpness", parseIntSafe(sharpness, 50));
        setSlider(cmd, "#UpdateRate", parseIntSafe(updateRate, 100));
        setSlider(cmd, "#ScanInterval", scanInterval);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton", EventData.of("Action", "back"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Action", "close"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ApplyButton", performanceValues("apply"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ResetButton", EventData.of("Action", "resetAll"));

        bindLivePreview(events, this::performanceValues, "#Sharpness", "#UpdateRate", "#ScanInterval");
    }

    private EventData performanceValues(String action) {
        return EventData.of("Action", action)
            .append("@Sharpness", "#Sharpness.Value")
            .append("@UpdateRate", "#UpdateRate.Value")
            .append("@ScanInterval", "#ScanInterval.Value");
    }

    /**
     * Capitalises the first letter and lowercases the rest, e.g. LARGE becomes Large; null shows
     * as Medium.
     */
    private String sizeDisplay() {
        String w = wailaSize == null ? "MEDIUM" : wailaSize;
        return w.charAt(0) + w.substring(1).toLowerCase();
    }

    /**
     * Any shape other than SQUARE, ignoring case, including null, shows as Round.
     */
    private String compassBgShapeDisplay() {
        return "SQUARE".equalsIgnoreCase(compassBackgroundShape) ? "Square" : "Round";
    }

    /**
     * Builds the position page; only the two margin rows that apply to the chosen corner are
     * shown.
     */
    private void buildPosition(UICommandBuilder cmd, UIEventBuilder events) {
        cmd.append("Pages/minimap_settings_position.ui");
        cmd.set("#CornerLabel.Text", minimapPosition.getDisplayName());
        setSlider(cmd, "#MarginTop", marginTop);
        setSlider(cmd, "#MarginBottom", marginBottom);
        setSlider(cmd, "#MarginLeft", marginLeft);
        setSlider(cmd, "#MarginRight", marginRight);
        applyMarginRowVisibility(cmd);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#CycleCorner",
            EventData.of("Action", "cyclePosition"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton", EventData.of("Action", "back"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Action", "close"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ApplyButton", positionValues("apply"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ResetButton", EventData.of("Action", "resetAll"));

        bindLivePreview(events, this::positionValues, "#MarginTop", "#MarginBottom",
            "#MarginLeft", "#MarginRight");
    }

    /**
     * All four margins are sent even when two rows are hidden, so hidden margins keep whatever the
     * sliders hold.
     */
    private EventData positionValues(String action) {
        return EventData.of("Action", action)
            .append("@MarginTop", "#MarginTop.Value")
            .append("@MarginBottom", "#MarginBottom.Value")
            .append("@MarginLeft", "#MarginLeft.Value")
            .append("@MarginRight", "#MarginRight.Value");
    }

    /**
     * Each navigation sets the page and rebuilds the whole screen, keeping all staged field
     * values.
     */
    private void navigateToHub() { currentPage = Page.HUB; rebuild(); }
    private void navigateToEnemy() { currentPage = Page.ENEMY; rebuild(); }

    /**
     * Falls back to the hub when target info is disabled server-wide, and reloads the target-info
     * fields so the page shows what is stored now.
     */
    private void navigateToWaila() {
        if (!plugin.isWailaGloballyEnabled()) { navigateToHub(); return; }
        currentPage = Page.WAILA;
        loadWailaConfig();
        rebuild();
    }

    private void navigateToPosition() { currentPage = Page.POSITION; rebuild(); }
    private void navigateToStyle() { currentPage = Page.STYLE; rebuild(); }
    private void navigateToCompass() { currentPage = Page.COMPASS; rebuild(); }
    private void navigateToPerformance() { currentPage = Page.PERFORMANCE; rebuild(); }

    /**
     * Moves to the next corner, saves it at once with the other visual toggles, then updates the
     * label and margin rows without a full rebuild.
     */
    private void cyclePosition() {
        minimapPosition = minimapPosition.next();
        pushVisualSettings();
        UICommandBuilder cmd = new UICommandBuilder();
        cmd.set("#CornerLabel.Text", minimapPosition.getDisplayName());
        applyMarginRowVisibility(cmd);
        sendUpdate(cmd, null, false);
    }

    /**
     * Only changes the staged value and label; the new time position is saved by Apply on the hub.
     */
    private void cycleTimePosition() {
        timePosition = timePosition.next();
        UICommandBuilder cmd = new UICommandBuilder();
        cmd.set("#TimePositionLabel.Text", timePosition.getDisplayName());
        sendUpdate(cmd, null, false);
    }

    /**
     * Shows the margins for the two edges the map touches, e.g. a bottom-left corner shows the
     * bottom and left rows and hides top and right.
     */
    private void applyMarginRowVisibility(UICommandBuilder cmd) {
        cmd.set("#RowMarginTop.Visible", minimapPosition.isTop());
        cmd.set("#RowMarginBottom.Visible", !minimapPosition.isTop());
        cmd.set("#RowMarginLeft.Visible", minimapPosition.isLeft());
        cmd.set("#RowMarginRight.Visible", !minimapPosition.isLeft());
    }

    /**
     * Builds the current page into fresh builders and sends it with the true flag, which only this
     * full-page path uses; partial updates elsewhere pass false.
     */
    public void rebuild() {
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();

        buildCurrentPage(cmd, events);
        sendUpdate(cmd, events, true);
    }

    /**
     * Switches the minimap in the plugin and rebuilds the hub, since many hub rows depend on
     * whether it is enabled.
     */
    private void toggleMinimap() {
        if (plugin.isMinimapEnabled(playerRef)) {
            plugin.disableMinimap(playerRef);
        } else {
            plugin.enableMinimap(playerRef);
        }
        navigateToHub();
    }

    /**
     * Does nothing while coordinates are disabled server-wide, which backs up the missing click
     * binding on the hub.
     */
    private void toggleCoordinates() {
        if (plugin.isCoordinatesGloballyDisabled()) return;
        showCoordinates = !showCoordinates;
        pushVisualSettings();
        refreshToggle("#ToggleCoordsLabel", showCoordinates);
    }

    private void toggleTime() {
        showTime = !showTime;
        pushVisualSettings();
        refreshToggle("#ToggleTimeLabel", showTime);
    }

    private void toggle24HourTime() {
        use24HourTime = !use24HourTime;
        pushVisualSettings();
        refreshToggle("#Toggle24HourLabel", use24HourTime);
    }

    private void toggleCompass() {
        showCompass = !showCompass;
        pushVisualSettings();
        refreshToggle("#ToggleCompassLabel", showCompass);
    }

    private void toggleWaypoints() {
        showWaypoints = !showWaypoints;
        pushVisualSettings();
        refreshToggle("#ToggleWaypointsLabel", showWaypoints);
    }

    /**
     * Saves like the other visual toggles, and on the enemy page also updates the style rows,
     * which all depend on this setting.
     */
    private void toggleEnemies() {
        showEnemies = !showEnemies;
        pushVisualSettings();
        UICommandBuilder cmd = new UICommandBuilder();
        updateToggleButton(cmd, "#ToggleEnemiesLabel", showEnemies);
        if (currentPage == Page.ENEMY) {
            applyEnemyStyleRowVisibility(cmd);
        }
        sendUpdate(cmd, null, false);
    }

    /**
     * Saves only the night tint flag on top of the stored config, so other staged style values
     * stay unsaved until Apply.
     */
    private void toggleNightTint() {
        showDayNightTint = !showDayNightTint;
        MinimapConfig newConfig =
            plugin.getPlayerConfig(playerRef).toBuilder().showDayNightTint(showDayNightTint).build();
        plugin.savePlayerConfig(playerRef, newConfig);
        plugin.refreshMinimapHud(playerRef);
        UICommandBuilder cmd = new UICommandBuilder();
        updateToggleButton(cmd, "#ToggleNightLabel", showDayNightTint);
        applyNightTintRowVisibility(cmd);
        sendUpdate(cmd, null, false);
    }

    /**
     * Tint colour and strength rows are shown only while the tint is on.
     */
    private void applyNightTintRowVisibility(UICommandBuilder cmd) {
        cmd.set("#RowTintColor.Visible", showDayNightTint);
        cmd.set("#RowTintStrength.Visible", showDayNightTint);
    }

    /**
     * Saves only the face-icon flag; the style rows change because dot colour and outline rows
     * depend on it.
     */
    private void toggleEnemyFaces() {
        enemyFaceIcons = !enemyFaceIcons;
        MinimapConfig newConfig =
            plugin.getPlayerConfig(playerRef).toBuilder().enemyFaceIcons(enemyFaceIcons).build();
        plugin.savePlayerConfig(playerRef, newConfig);
        plugin.refreshMinimapHud(playerRef);
        UICommandBuilder cmd = new UICommandBuilder();
        updateToggleButton(cmd, "#ToggleEnemyFacesLabel", enemyFaceIcons);
        applyEnemyStyleRowVisibility(cmd);
        sendUpdate(cmd, null, false);
    }

    private void toggleEnemyOutline() {
        enemyFaceOutline = !enemyFaceOutline;
        MinimapConfig newConfig =
            plugin.getPlayerConfig(playerRef).toBuilder().enemyFaceOutline(enemyFaceOutline).build();
        plugin.savePlayerConfig(playerRef, newConfig);
        plugin.refreshMinimapHud(playerRef);
        UICommandBuilder cmd = new UICommandBuilder();
        updateToggleButton(cmd, "#ToggleEnemyOutlineLabel", enemyFaceOutline);
        applyEnemyStyleRowVisibility(cmd);
        sendUpdate(cmd, null, false);
    }

    /**
     * Range, size and faces rows need enemies on; dot colour shows only without face icons, the
     * outline toggle only with them, and outline colour and thickness need all three toggles on.
     */
    private void applyEnemyStyleRowVisibility(UICommandBuilder cmd) {
        boolean outlineRows = showEnemies && enemyFaceIcons && enemyFaceOutline;
        cmd.set("#RowRange.Visible", showEnemies);
        cmd.set("#RowMarkerSize.Visible", showEnemies);
        cmd.set("#RowFaces.Visible", showEnemies);
        cmd.set("#RowDotColor.Visible", showEnemies && !enemyFaceIcons);
        cmd.set("#RowOutline.Visible", showEnemies && enemyFaceIcons);
        cmd.set("#RowOutlineColor.Visible", outlineRows);
        cmd.set("#RowOutlineThickness.Visible", outlineRows);
    }

    private void togglePointer() {
        showPointer = !showPointer;
        pushVisualSettings();
        refreshToggle("#TogglePointerLabel", showPointer);
    }

    /**
     * Stages the compass background flag and shows or hides its shape and colour rows; nothing is
     * saved until Apply on the compass page.
     */
    private void toggleCompassBg() {
        compassBackground = !compassBackground;
        UICommandBuilder cmd = new UICommandBuilder();
        updateToggleButton(cmd, "#ToggleCompassBgLabel", compassBackground);
        applyCompassBgRowVisibility(cmd);
        sendUpdate(cmd, null, false);
    }

    private void applyCompassBgRowVisibility(UICommandBuilder cmd) {
        cmd.set("#RowCompassShape.Visible", compassBackground);
        cmd.set("#RowCompassBgColor.Visible", compassBackground);
    }

    /**
     * Alternates between SQUARE and CIRCLE; any other stored value, including null, becomes SQUARE
     * on the first press.
     */
    private void cycleCompassBgShape() {
        compassBackgroundShape = "SQUARE".equalsIgnoreCase(compassBackgroundShape) ? "CIRCLE" : "SQUARE";
        UICommandBuilder cmd = new UICommandBuilder();
        cmd.set("#CompassBgShapeLabel.Text", compassBgShapeDisplay());
        sendUpdate(cmd, null, false);
    }

    /**
     * Sends a small update for one toggle label instead of rebuilding the page.
     */
    private void refreshToggle(String labelId, boolean state) {
        UICommandBuilder cmd = new UICommandBuilder();
        updateToggleButton(cmd, labelId, state);
        sendUpdate(cmd, null, false);
    }

    /**
     * Writes the staged hub toggles, night tint and corner over the stored config, saves it and
     * refreshes the HUD; staged slider and colour values are not included.
     */
    private void pushVisualSettings() {
        MinimapConfig newConfig =
            plugin.getPlayerConfig(playerRef).toBuilder()
                .showCoordinates(showCoordinates)
                .showTime(showTime)
                .use24HourTime(use24HourTime)
                .showCompass(showCompass)
                .showWaypoints(showWaypoints)
                .showEnemies(showEnemies)
                .showDayNightTint(showDayNightTint)
                .minimapPosition(minimapPosition)
                .showPointer(showPointer)
                .build();
        plugin.savePlayerConfig(playerRef, newConfig);
        plugin.refreshMinimapHud(playerRef);
    }

    /**
     * The target-info on/off state is held by the plugin rather than the target-info config, so it
     * is flipped through enableWaila or disableWaila.
     */
    private void toggleWaila() {
        wailaEnabled = !wailaEnabled;
        if (wailaEnabled) plugin.enableWaila(playerRef); else plugin.disableWaila(playerRef);
        UICommandBuilder cmd = new UICommandBuilder();
        updateToggleButton(cmd, "#ToggleWailaLabel", wailaEnabled);
        sendUpdate(cmd, null, false);
    }

    private void toggleWailaIcon() {
        wailaShowIcon = !wailaShowIcon;
        pushWailaSettings();
        refreshToggle("#ToggleWailaIconLabel", wailaShowIcon);
    }

    private void toggleWailaProducer() {
        wailaShowProducer = !wailaShowProducer;
        pushWailaSettings();
        refreshToggle("#ToggleWailaProducerLabel", wailaShowProducer);
    }

    private void toggleWailaPath() {
        wailaShowPath = !wailaShowPath;
        pushWailaSettings();
        refreshToggle("#ToggleWailaPathLabel", wailaShowPath);
    }

    /**
     * Cycles SMALL to MEDIUM to LARGE and back to SMALL; null counts as MEDIUM and any unknown
     * value becomes SMALL.
     */
    private void cycleWailaSize() {
        String s = wailaSize == null ? "MEDIUM" : wailaSize;
        wailaSize = switch (s) {
            case "SMALL" -> "MEDIUM";
            case "MEDIUM" -> "LARGE";
            default -> "SMALL";
        };
        pushWailaSettings();
        UICommandBuilder cmd = new UICommandBuilder();
        cmd.set("#WailaSizeLabel.Text", sizeDisplay());
        sendUpdate(cmd, null, false);
    }

    /**
     * Saves the target-info display toggles and size over the stored target-info config and
     * refreshes that HUD; opacity is left to Apply.
     */
    private void pushWailaSettings() {
        MinimapConfig newConfig =
            plugin.getWailaConfig(playerRef).toBuilder()
                .showIcon(wailaShowIcon)
                .showProducer(wailaShowProducer)
                .showPath(wailaShowPath)
                .wailaSize(wailaSize)
                .build();
        plugin.saveWailaConfig(playerRef, newConfig);
        plugin.refreshWailaHud(playerRef);
    }

    /**
     * Commits only the fields edited on the current page, built on top of the stored config so
     * other pages' staged edits are not written here, then closes the page.
     */
    private void applySettings() {
        try {
            // On the target-info page Apply saves only the background opacity and does not refresh
            // the HUD.
            if (currentPage == Page.WAILA) {
                plugin.saveWailaConfig(playerRef,
                    plugin.getWailaConfig(playerRef).toBuilder()
                        .opacity(wailaBackgroundOpacity)
                        .build());
            } else if (currentPage == Page.ENEMY) {
                MinimapConfig newConfig =
                    plugin.getPlayerConfig(playerRef).toBuilder()
                        .enemyRange(enemyRange)
                        .enemyDotSize(enemyDotSize)
                        .enemyColor(enemyColor)
                        .enemyFaceOutlineColor(enemyOutlineColor)
                        .enemyFaceOutlineThickness(enemyOutlineThickness)
                        .build();
                plugin.applyPlayerConfigSynchronous(playerRef, newConfig);
                plugin.refreshMinimapHud(playerRef);
            } else if (currentPage == Page.STYLE) {
                MinimapConfig newConfig =
                    plugin.getPlayerConfig(playerRef).toBuilder()
                        .waypointMarkerSize(waypointMarkerSize)
                        .playerMarkerColor(playerMarkerColor)
                        .hudTextColor(hudTextColor)
                        .hudTextSize(hudTextSize)
                        .nightTintColor(nightTintColor)
                        .nightTintStrength(nightTintStrength)
                        .maskRadius(parseIntSafe(maskRadius, 100))
                        .mapBorderThickness(mapBorderThickness)
                        .mapBorderColor(mapBorderColor)
                        .build();
                plugin.applyPlayerConfigSynchronous(playerRef, newConfig);
                plugin.refreshMinimapHud(playerRef);
            } else if (currentPage == Page.COMPASS) {
                MinimapConfig newConfig =
                    plugin.getPlayerConfig(playerRef).toBuilder()
                        .compassBackground(compassBackground)
                        .compassBackgroundShape(compassBackgroundShape)
                        .compassBackgroundColor(compassBackgroundColor)
                        .compassOffset(compassOffset)
                        .build();
                plugin.applyPlayerConfigSynchronous(playerRef, newConfig);
                plugin.refreshMinimapHud(playerRef);
            } else if (currentPage == Page.PERFORMANCE) {
                MinimapConfig newConfig =
                    plugin.getPlayerConfig(playerRef).toBuilder()
                        .sharpness(parseIntSafe(sharpness, 50))
                        .updateRateMs(parseIntSafe(updateRate, 100))
                        .scanIntervalMs(scanInterval)
                        .build();
                plugin.applyPlayerConfigSynchronous(playerRef, newConfig);
                plugin.refreshMinimapHud(playerRef);
            } else if (currentPage == Page.POSITION) {
                MinimapConfig newConfig =
                    plugin.getPlayerConfig(playerRef).toBuilder()
                        .minimapPosition(minimapPosition)
                        .marginTop(marginTop)
                        .marginBottom(marginBottom)
                        .marginLeft(marginLeft)
                        .marginRight(marginRight)
                        .build();
                plugin.applyPlayerConfigSynchronous(playerRef, newConfig);
                plugin.refreshMinimapHud(playerRef);
            } else {
                MinimapConfig newConfig =
                    plugin.getPlayerConfig(playerRef).toBuilder()
                        .displaySizePx(parseIntSafe(displaySizePx, 250))
                        .detail(parseIntSafe(detail, 50))
                        .timePosition(timePosition)
                        .showCoordinates(showCoordinates)
                        .showTime(showTime)
                        .use24HourTime(use24HourTime)
                        .showCompass(showCompass)
                        .showWaypoints(showWaypoints)
                        .showEnemies(showEnemies)
                        .minimapPosition(minimapPosition)
                        .showPointer(showPointer)
                        .build();
                plugin.applyPlayerConfigSynchronous(playerRef, newConfig);
                plugin.refreshMinimapHud(playerRef);
            }
            // Closing only after a successful save means a failure leaves the page open with its
            // staged values.
            close();
        } catch (Exception ex) {
            // Any failure while saving is logged with the player id and not rethrown, so the event
            // handler returns normally.
            LOGGER.atSevere().withCause(ex)
                .log("Error applying settings for player %s", playerRef.getUuid());
        }
    }

    /**
     * A reload only makes sense with the minimap on; in both cases the page closes afterwards.
     */
    private void reloadMinimap() {
        if (!plugin.isMinimapEnabled(playerRef)) { close(); return; }
        plugin.reloadMinimap(playerRef);
        LOGGER.atInfo().log("Manual minimap reload requested by player %s", playerRef.getUuid());
        close();
    }

    /**
     * Two-step reset: the first press arms the button and changes its label, and only a second
     * press in a row resets anything.
     */
    private void resetAll() {
        if (!resetArmed) {
            resetArmed = true;
            UICommandBuilder cmd = new UICommandBuilder();
            cmd.set("#ResetLabel.Text", "Confirm?");
            cmd.set("#ResetLabel.Background", RESET_BACKGROUND_ARMED);
            sendUpdate(cmd, null, false);
            return;
        }
        // Resets the minimap config through the plugin and overwrites the target-info config with
        // defaults, then reloads both into the staged fields before closing.
        resetArmed = false;
        plugin.resetPlayerConfig(playerRef);
        plugin.saveWailaConfig(playerRef, MinimapConfig.createDefault());
        plugin.refreshWailaHud(playerRef);
        loadCurrentConfig();
        loadWailaConfig();
        LOGGER.atInfo().log("Reset all settings to defaults for player %s", playerRef.getUuid());
        close();
    }

    /**
     * Immutable snapshot of everything a preview render needs, built on the event thread and read
     * on the render thread; the target* fields come from the target-info page state.
     */
    private record PreviewRequest(
        MinimapConfig config,
        boolean mapEnabled, boolean showCoords,
        boolean targetInfoPage, boolean targetInfoOn,
        String targetSize, boolean targetIcon, boolean targetMod,
        boolean targetId, int targetOpacity,
        int screenLeft, int screenTop, int screenSize) {}

    /**
     * Builds the snapshot from staged values, including the map's position and size on the
     * scaled-down screen thumbnail.
     */
    private PreviewRequest newPreviewRequest() {
        MinimapConfig c = stagedConfig();
        int size = c.getDisplaySize();
        // Only the margins of the edges the map touches are used. Example: bottom-right, right
        // margin 20, bottom margin 30, size 250 gives left 1920-20-250 = 1650 and top 1080-30-250
        // = 800, which scale to 206 and 100.
        int vMargin = minimapPosition.isTop() ? marginTop : marginBottom;
        int hMargin = minimapPosition.isLeft() ? marginLeft : marginRight;
        // Position on a 1920x1080 reference screen, scaled down for the screen thumbnail
        int left = minimapPosition.isLeft() ? hMargin : 1920 - hMargin - size;
        int top = minimapPosition.isTop() ? vMargin : 1080 - vMargin - size;
        // Coordinates show in the preview only when the player has them on and they are not
        // disabled server-wide.
        return new PreviewRequest(c, plugin.isMinimapEnabled(playerRef),
            showCoordinates && !plugin.isCoordinatesGloballyDisabled(),
            currentPage == Page.WAILA, wailaEnabled, wailaSize, wailaShowIcon,
            wailaShowProducer, wailaShowPath, wailaBackgroundOpacity,
            (int) (left * SCREEN_SCALE), (int) (top * SCREEN_SCALE),
            (int) (size * SCREEN_SCALE));
    }

    /**
     * Layers every staged value over the stored config, so the preview reflects unsaved edits from
     * all pages without saving anything.
     */
    private MinimapConfig stagedConfig() {
        return plugin.getPlayerConfig(playerRef).toBuilder()
            .displaySizePx(parseIntSafe(displaySizePx, 250))
            .detail(parseIntSafe(detail, 50))
            .maskRadius(parseIntSafe(maskRadius, 100))
            .playerMarkerColor(playerMarkerColor)
            .showPointer(showPointer)
            .showCoordinates(showCoordinates)
            .showTime(showTime)
            .use24HourTime(use24HourTime)
            .showCompass(showCompass)
            .showWaypoints(showWaypoints)
            .showEnemies(showEnemies)
            .showDayNightTint(showDayNightTint)
            .minimapPosition(minimapPosition)
            .timePosition(timePosition)
            .enemyDotSize(enemyDotSize)
            .enemyColor(enemyColor)
            .enemyFaceIcons(enemyFaceIcons)
            .enemyFaceOutline(enemyFaceOutline)
            .enemyFaceOutlineColor(enemyOutlineColor)
            .enemyFaceOutlineThickness(enemyOutlineThickness)
            .waypointMarkerSize(waypointMarkerSize)
            .hudTextColor(hudTextColor)
            .hudTextSize(hudTextSize)
            .nightTintColor(nightTintColor)
            .nightTintStrength(nightTintStrength)
            .compassBackground(compassBackground)
            .compassBackgroundShape(compassBackgroundShape)
            .compassBackgroundColor(compassBackgroundColor)
            .compassOffset(compassOffset)
            .mapBorderThickness(mapBorderThickness)
            .mapBorderColor(mapBorderColor)
            .build();
    }

    /**
     * Replaces the snapshot first so whichever render runs next reads the newest values.
     */
    private void requestPreview() {
        previewRequest = newPreviewRequest();
        queuePreviewRender();
    }

    /**
     * Schedules at most one render at a time; further calls return while one is pending, and the
     * pending render picks up the newest snapshot anyway.
     */
    private void queuePreviewRender() {
        if (closed || !previewQueued.compareAndSet(false, true)) return;
        // Delay is whatever remains of the minimum interval since the last render. Example:
        // lastPreviewMs 1000 and now 1040 gives 60 ms; now 1200 gives a negative value, clamped to
        // 0.
        long delay = Math.max(0L, lastPreviewMs + PREVIEW_MIN_INTERVAL_MS - System.currentTimeMillis());
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            // When tryExecuteHud returns false the pending flag is cleared, so the next ticker
            // pass or event can queue again instead of waiting forever.
            if (!MinimapEncoder.tryExecuteHud(this::renderPreview)) previewQueued.set(false);
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts a fixed-delay ticker that asks for a render every tick; together with the time bucket
     * in the signature this keeps the map current as the player moves.
     */
    private void startPreviewTicker() {
        if (previewTicker != null || closed) return;
        previewTicker = HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(() -> {
            // A null reference stops the preview, so the ticker ends once the player's entity
            // reference is gone.
            if (playerRef.getReference() == null) {
                stopPreview();
                return;
            }
            queuePreviewRender();
        }, 0L, PREVIEW_TICK_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Marks the page closed, then cancels the ticker without interrupting a tick already running;
     * one-shot render tasks still pending see the closed flag and return.
     */
    private void stopPreview() {
        closed = true;
        ScheduledFuture<?> ticker = previewTicker;
        if (ticker != null) ticker.cancel(false);
    }

    /**
     * Renders one preview: it builds a signature of all inputs, skips if unchanged, renders and
     * publishes the map image, builds overlay markup, and sends an update only if the visible
     * result changed.
     */
    private void renderPreview() {
        // Cleared before taking the lock so a request made during this render queues another pass
        // rather than being lost.
        previewQueued.set(false);
        synchronized (previewLock) {
            PreviewRequest r = previewRequest;
            // Checked inside the lock so a close that happened while waiting stops the render.
            if (closed || r == null) return;
            try {
                MinimapConfig c = r.config();
                // Positions are truncated to whole blocks for the signature and overlays, while
                // the renderer gets the exact x and z.
                Vector3d pos = PlayerTracker.getPosition(playerRef);
                int x = (int) pos.x;
                int y = (int) pos.y;
                int z = (int) pos.z;
                float yaw = 0f;
                // Yaw stays 0 if head rotation cannot be read. With 32 steps each step is about
                // 0.196 rad, so a yaw of 0.25 becomes round(0.25 / 6.283 * 32) = 1 step, about
                // 0.196.
                try { yaw = -playerRef.getHeadRotation().yaw(); } catch (Throwable ignored) {}
                // Snap the heading to a fixed number of arrow steps so small turns don't re-render
                yaw = (float) (Math.round((yaw / (2 * Math.PI)) * ARROW_STEPS)
                    * (2 * Math.PI) / ARROW_STEPS);
                // Covers the snapshot, the config's visual fields, the block position, the snapped
                // yaw and the current time bucket; e.g. times 3999 and 4000 fall in buckets 1 and
                // 2, forcing a new render.
                int signature = Objects.hash(r.mapEnabled(), r.showCoords(),
                    r.targetInfoPage(), r.targetInfoOn(), r.targetSize(),
                    r.targetIcon(), r.targetMod(), r.targetId(), r.targetOpacity(),
                    r.screenLeft(), r.screenTop(), r.screenSize(),
                    signatureOf(c), x, y, z, yaw, System.currentTimeMillis() / TERRAIN_REFRESH_MS);
                // The signature is stored before rendering, so if the render gives nothing the
                // same inputs are not retried until something in the signature changes.
                if (signature == previewSignature) return;
                previewSignature = signature;
                // Marks the render start; queuePreviewRender throttles from this time.
                lastPreviewMs = System.currentTimeMillis();

                int size = c.getDisplaySize();
                MinimapHudLayout.TimeLayout tl = SettingsPreviewOverlay.layoutOf(c);
                // Centres the HUD layout on the stage, and the map's offset within the layout
                // gives its stage position.
                int originX = (STAGE_SIZE - tl.rootW()) / 2;
                int originY = (STAGE_SIZE - tl.rootH()) / 2;
                int left = originX + tl.mapLeft(), top = originY + tl.mapTop();
                // With the minimap off the map and overlays are cleared, but the target-info card
                // below is still built.
                if (r.mapEnabled()) {
                    byte[] png = previewRenderer.render(c, worldMap(), pos.x, pos.z, yaw);
                    // An empty image ends the render and leaves the previous preview on screen.
                    if (png.length == 0) return;
                    String hash = AssetPublisher.hashOf(png);
                    String path = AssetPaths.preview(playerRef.getUuid(), hash);
                    // The asset path includes the image hash, so a changed image gets a new path
                    // and the client does not keep an old one.
                    AssetPublisher.deliver(playerRef, path, png, hash);
                    previewMapPath = path;
                    previewBelowMarkup = SettingsPreviewOverlay.below(c, originX, originY);
                    previewAboveMarkup = SettingsPreviewOverlay.above(c, originX, originY,
                        r.showCoords(), x, y, z);
                } else {
                    previewMapPath = "";
                    previewBelowMarkup = "";
                    previewAboveMarkup = "";
                }
                // The card is only built on the target-info page with target info turned on;
                // elsewhere it is empty and replaceInline just clears it.
                previewCardMarkup = r.targetInfoPage() && r.targetInfoOn()
                    ? SettingsPreviewOverlay.targetInfoCard(r.targetSize(), r.targetIcon(),
                        r.targetMod(), r.targetId(), r.targetOpacity()) : "";
                // The rendered image carries a 24px border around the map on every side
                previewMapLeft = left - SettingsPreviewRenderer.PAD;
                previewMapTop = top - SettingsPreviewRenderer.PAD;
                // The canvas spans the map plus the padding on both sides, e.g. a 250px map
                // becomes 250 + 2 * PAD.
                previewCanvasSize = size + SettingsPreviewRenderer.PAD * 2;
                // Hashes what applyPreview would send, so a new signature that yields the same
                // visible result, such as a new time bucket with an identical image, is not
                // re-sent.
                int applied = Objects.hash(previewMapPath, previewBelowMarkup,
                    previewAboveMarkup, previewCardMarkup, previewMapLeft, previewMapTop,
                    previewCanvasSize, r.targetInfoPage(), r.mapEnabled(), r.screenLeft(),
                    r.screenTop(), r.screenSize());
                // Closed is checked again because rendering can take long enough for the page to
                // close in between.
                if (closed || applied == previewApplied) return;
                previewApplied = applied;
                UICommandBuilder cmd = new UICommandBuilder();
                applyPreview(cmd);
                sendUpdate(cmd, null, false);
            } catch (Throwable t) {
                LOGGER.atWarning().withCause(t).log("Settings preview render failed for %s", playerRef.getUuid());
            }
        }
    }

    /**
     * Hashes only the config fields the preview draws; changes to other fields do not trigger a
     * re-render by themselves.
     */
    private static int signatureOf(MinimapConfig c) {
        return Objects.hash(
            c.getDisplaySize(), c.getTileZoom(), c.getMaskRadius(),
            c.getPlayerMarkerColor(), c.getShowPointer(), c.getShowCoordinates(),
            c.getShowTime(), c.getUse24HourTime(), c.getShowCompass(),
            c.getShowWaypoints(), c.getShowEnemies(), c.getShowDayNightTint(),
            c.getMinimapPosition(), c.getEnemyDotSize(), c.getEnemyColor(),
            c.getEnemyFaceIcons(), c.getEnemyFaceOutline(), c.getEnemyFaceOutlineColor(),
            c.getEnemyFaceOutlineThickness(), c.getWaypointMarkerSize(), c.getHudTextColor(),
            c.getHudTextSize(), c.getNightTintColor(), c.getNightTintStrength(),
            c.getCompassBackground(), c.getCompassBackgroundShape(), c.getCompassBackgroundColor(),
            c.getCompassOffset(), c.getMapBorderThickness(), c.getMapBorderColor());
    }

    /**
     * Returns null when the player has no world id or the world is not loaded.
     */
    private WorldMapManager worldMap() {
        UUID worldId = playerRef.getWorldUuid();
        World world = worldId != null ? Universe.get().getWorld(worldId) : null;
        return world != null ? world.getWorldMapManager() : null;
    }

    /**
     * Writes the current preview into a command builder; used both by page builds and by
     * renderPreview, so both paths show the same state.
     */
    private void applyPreview(UICommandBuilder cmd) {
        PreviewRequest r = previewRequest;
        // With no snapshot yet the map is treated as enabled, so the off placeholder is not
        // flashed before the first request.
        boolean mapEnabled = r == null || r.mapEnabled();
        String path = previewMapPath;
        // The map image only shows once a render has produced a path; until then only the
        // placeholder visibility is set.
        boolean hasMap = mapEnabled && !path.isEmpty();
        cmd.set("#PreviewOff.Visible", !mapEnabled);
        cmd.set("#PreviewMap.Visible", hasMap);
        if (hasMap) {
            cmd.set("#PreviewMap.AssetPath", path);
            cmd.setObject("#PreviewMap.Anchor",
                anchor(previewMapLeft, previewMapTop, previewCanvasSize, previewCanvasSize));
        }
        replaceInline(cmd, "#PreviewBelow", previewBelowMarkup);
        replaceInline(cmd, "#PreviewAbove", previewAboveMarkup);
        // On the target-info page the screen thumbnail section is swapped for the card section.
        boolean targetPage = r != null && r.targetInfoPage();
        cmd.set("#PreviewScreenSection.Visible", !targetPage);
        cmd.set("#PreviewTargetSection.Visible", targetPage);
        replaceInline(cmd, "#PreviewTargetCard", previewCardMarkup);
        // The thumbnail anchor uses the scaled screen rectangle computed in newPreviewRequest.
        if (r != null) {
            cmd.setObject("#PreviewScreenMap.Anchor",
                anchor(r.screenLeft(), r.screenTop(), r.screenSize(), r.screenSize()));
            cmd.set("#PreviewScreenMap.Visible", r.mapEnabled());
        }
    }

    /**
     * Clears the container first, so an empty markup string removes the old overlay.
     */
    private static void replaceInline(UICommandBuilder cmd, String target, String markup) {
        cmd.clear(target);
        if (!markup.isEmpty()) cmd.appendInline(target, markup);
    }

    /**
     * Copies every stored minimap setting into the staged fields, turning numeric ones held as
     * strings into text; used at construction and after a reset.
     */
    private void loadCurrentConfig() {
        MinimapConfig c = plugin.getPlayerConfig(playerRef);
        displaySizePx = String.valueOf(c.getDisplaySizePx());
        detail = String.valueOf(c.getDetail());
        sharpness = String.valueOf(c.getSharpness());
        maskRadius = String.valueOf(c.getMaskRadius());
        updateRate = String.valueOf(c.getUpdateRateMs());
        playerMarkerColor = c.getPlayerMarkerColor();
        showPointer = c.getShowPointer();
        showCoordinates = c.getShowCoordinates();
        showTime = c.getShowTime();
        use24HourTime = c.getUse24HourTime();
        showCompass = c.getShowCompass();
        showWaypoints = c.getShowWaypoints();
        showEnemies = c.getShowEnemies();
        showDayNightTint = c.getShowDayNightTint();
        minimapPosition = c.getMinimapPosition();
        timePosition = c.getTimePosition();
        marginTop = c.getMarginTop();
        marginBottom = c.getMarginBottom();
        marginLeft = c.getMarginLeft();
        marginRight = c.getMarginRight();
        enemyRange = c.getEnemyRange();
        enemyDotSize = c.getEnemyDotSize();
        scanInterval = c.getScanIntervalMs();
        enemyColor = c.getEnemyColor();
        enemyFaceIcons = c.getEnemyFaceIcons();
        enemyFaceOutline = c.getEnemyFaceOutline();
        enemyOutlineColor = c.getEnemyFaceOutlineColor();
        enemyOutlineThickness = c.getEnemyFaceOutlineThickness();
        waypointMarkerSize = c.getWaypointMarkerSize();
        hudTextColor = c.getHudTextColor();
        hudTextSize = c.getHudTextSize();
        nightTintColor = c.getNightTintColor();
        nightTintStrength = c.getNightTintStrength();
        compassBackground = c.getCompassBackground();
        compassBackgroundShape = c.getCompassBackgroundShape();
        compassBackgroundColor = c.getCompassBackgroundColor();
        compassOffset = c.getCompassOffset();
        mapBorderThickness = c.getMapBorderThickness();
        mapBorderColor = c.getMapBorderColor();
    }

    /**
     * Target-info on/off comes from the plugin, the rest from the target-info config; a null size
     * is stored as MEDIUM.
     */
    private void loadWailaConfig() {
        wailaEnabled = plugin.isWailaEnabled(playerRef);
        MinimapConfig wc = plugin.getWailaConfig(playerRef);
        wailaShowIcon = wc.getShowIcon();
        wailaShowProducer = wc.getShowProducer();
        wailaShowPath = wc.getShowPath();
        wailaSize = wc.getWailaSize() != null ? wc.getWailaSize() : "MEDIUM";
        wailaBackgroundOpacity = wc.getOpacity();
    }

    /**
     * Null means the event did not carry that control, so the staged value is kept; colours are
     * stripped of surrounding quotes as they arrive.
     */
    private void updateFieldValues(SettingsData data) {
        if (data.displaySize != null) displaySizePx = String.valueOf(data.displaySize);
        if (data.detail != null) detail = String.valueOf(data.detail);
        if (data.sharpness != null) sharpness = String.valueOf(data.sharpness);
        if (data.maskRadius != null) maskRadius = String.valueOf(data.maskRadius);
        if (data.updateRate != null) updateRate = String.valueOf(data.updateRate);
        if (data.playerMarkerColor != null) playerMarkerColor = normalizeColor(data.playerMarkerColor);
        if (data.marginTop != null) marginTop = data.marginTop;
        if (data.marginBottom != null) marginBottom = data.marginBottom;
        if (data.marginLeft != null) marginLeft = data.marginLeft;
        if (data.marginRight != null) marginRight = data.marginRight;
        if (data.enemyRange != null) enemyRange = data.enemyRange;
        if (data.enemyDotSize != null) enemyDotSize = data.enemyDotSize;
        if (data.scanInterval != null) scanInterval = data.scanInterval;
        if (data.enemyColor != null) enemyColor = normalizeColor(data.enemyColor);
        if (data.enemyOutlineColor != null) enemyOutlineColor = normalizeColor(data.enemyOutlineColor);
        if (data.enemyOutlineThickness != null) enemyOutlineThickness = data.enemyOutlineThickness;
        if (data.wailaBackgroundOpacity != null) wailaBackgroundOpacity = data.wailaBackgroundOpacity;
        if (data.waypointMarkerSize != null) waypointMarkerSize = data.waypointMarkerSize;
        if (data.hudTextColor != null) hudTextColor = normalizeColor(data.hudTextColor);
        if (data.hudTextSize != null) hudTextSize = data.hudTextSize;
        if (data.nightTintColor != null) nightTintColor = normalizeColor(data.nightTintColor);
        if (data.nightTintStrength != null) nightTintStrength = data.nightTintStrength;
        if (data.compassBgColor != null) compassBackgroundColor = normalizeColor(data.compassBgColor);
        if (data.compassOffset != null) compassOffset = data.compassOffset;
        if (data.borderThickness != null) mapBorderThickness = data.borderThickness;
        if (data.borderColor != null) mapBorderColor = normalizeColor(data.borderColor);
    }

    /**
     * Sets both the On/Off text and the matching background for a toggle label.
     */
    private void updateToggleButton(UICommandBuilder cmd, String labelId, boolean state) {
        cmd.set(labelId + ".TextSpans", Message.raw(state ? "On" : "Off"));
        cmd.set(labelId + ".Background", state ? TOGGLE_ON_COLOR : TOGGLE_OFF_COLOR);
    }

    /**
     * Sets the slider position and its text label, which by convention has the slider id plus
     * Value, e.g. #DisplaySize gets #DisplaySizeValue.Text.
     */
    private static void setSlider(UICommandBuilder cmd, String sliderId, int value) {
        cmd.set(sliderId + ".Value", value);
        setSliderLabel(cmd, sliderId, value);
    }

    private static void setSliderLabel(UICommandBuilder cmd, String sliderId, int value) {
        cmd.set(sliderId + "Value.Text", String.valueOf(value));
    }

    /**
     * Updates only the number labels of the current page's sliders, using staged values already
     * merged from the event, without moving the sliders themselves.
     */
    private void refreshSliderLabels() {
        UICommandBuilder cmd = new UICommandBuilder();
        switch (currentPage) {
            case HUB -> {
                setSliderLabel(cmd, "#DisplaySize", parseIntSafe(displaySizePx, 250));
                setSliderLabel(cmd, "#Detail", parseIntSafe(detail, 50));
            }
            case ENEMY -> {
                setSliderLabel(cmd, "#EnemyRange", enemyRange);
                setSliderLabel(cmd, "#EnemyDotSize", enemyDotSize);
                setSliderLabel(cmd, "#EnemyOutlineThickness", enemyOutlineThickness);
            }
            case WAILA -> setSliderLabel(cmd, "#WailaBackgroundOpacity", wailaBackgroundOpacity);
            case POSITION -> {
                setSliderLabel(cmd, "#MarginTop", marginTop);
                setSliderLabel(cmd, "#MarginBottom", marginBottom);
                setSliderLabel(cmd, "#MarginLeft", marginLeft);
                setSliderLabel(cmd, "#MarginRight", marginRight);
            }
            case STYLE -> {
                setSliderLabel(cmd, "#HudTextSize", hudTextSize);
                setSliderLabel(cmd, "#WaypointMarkerSize", waypointMarkerSize);
                setSliderLabel(cmd, "#NightTintStrength", nightTintStrength);
                setSliderLabel(cmd, "#MaskRadius", parseIntSafe(maskRadius, 100));
                setSliderLabel(cmd, "#MapBorderThickness", mapBorderThickness);
            }
            case COMPASS -> setSliderLabel(cmd, "#CompassOffset", compassOffset);
            case PERFORMANCE -> {
                setSliderLabel(cmd, "#Sharpness", parseIntSafe(sharpness, 50));
                setSliderLabel(cmd, "#UpdateRate", parseIntSafe(updateRate, 100));
                setSliderLabel(cmd, "#ScanInterval", scanInterval);
            }
        }
        sendUpdate(cmd, null, false);
    }

    /**
     * Builds an absolute anchor rectangle for the preview map and the screen thumbnail.
     */
    private static Anchor anchor(int left, int top, int width, int height) {
        Anchor a = new Anchor();
        a.setLeft(Value.of(left));
        a.setTop(Value.of(top));
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        return a;
    }

    /**
     * Null, blank or non-numeric text gives the default; surrounding spaces are allowed, e.g. " 42
     * " gives 42 and "abc" gives def.
     */
    private int parseIntSafe(String value, int def) {
        if (value == null || value.isBlank()) return def;
        try { return Integer.parseInt(value.trim()); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Returns the empty string for null; otherwise trims and removes one pair of surrounding
     * double quotes, e.g. "\"#RRGGBB\"" becomes #RRGGBB.
     */
    private String normalizeColor(String color) {
        if (color == null) return "";
        String s = color.trim();
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Drops the alpha pair from a nine-character colour, e.g. #RRGGBBAA becomes #RRGGBB; any other
     * form is returned as normalised.
     */
    private String rgbOnly(String color) {
        String s = normalizeColor(color);
        if (s.length() == 9 && s.charAt(0) == '#') return s.substring(0, 7);
        return s;
    }

    /**
     * Payload of one client event: Action plus whichever control values that binding sent; every
     * field absent from the event stays null.
     */
    public static class SettingsData {
        public String action;
        public Integer displaySize, detail, sharpness, maskRadius, updateRate;
        public String playerMarkerColor;
        public Integer enemyRange, enemyDotSize, scanInterval;
        public String enemyColor;
        public String enemyOutlineColor;
        public Integer enemyOutlineThickness;
        public Integer marginTop, marginBottom, marginLeft, marginRight;

        public Integer waypointMarkerSize;
        public String hudTextColor;
        public Integer hudTextSize;
        public String nightTintColor;
        public Integer nightTintStrength;
        public String compassBgColor;
        public Integer compassOffset;
        public Integer borderThickness;
        public String borderColor;
        public Integer wailaBackgroundOpacity;

        /**
         * Maps each event key to a field. Slider values arrive as floats and are rounded, e.g.
         * 12.6 becomes 13; colours and Action arrive as strings. Keys with @ must match those
         * built by the page's values functions.
         */
        public static final BuilderCodec<SettingsData> CODEC = BuilderCodec.builder(SettingsData.class, SettingsData::new)
            .append(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action).add()
            .append(new KeyedCodec<>("@DisplaySize", Codec.FLOAT), (d, v) -> d.displaySize = Math.round(v), d -> toFloat(d.displaySize)).add()
            .append(new KeyedCodec<>("@Detail", Codec.FLOAT), (d, v) -> d.detail = Math.round(v), d -> toFloat(d.detail)).add()
            .append(new KeyedCodec<>("@Sharpness", Codec.FLOAT), (d, v) -> d.sharpness = Math.round(v), d -> toFloat(d.sharpness)).add()
            .append(new KeyedCodec<>("@MaskRadius", Codec.FLOAT), (d, v) -> d.maskRadius = Math.round(v), d -> toFloat(d.maskRadius)).add()
            .append(new KeyedCodec<>("@UpdateRate", Codec.FLOAT), (d, v) -> d.updateRate = Math.round(v), d -> toFloat(d.updateRate)).add()
            .append(new KeyedCodec<>("@PlayerMarkerColor", Codec.STRING), (d, v) -> d.playerMarkerColor = v, d -> d.playerMarkerColor).add()
            .append(new KeyedCodec<>("@EnemyRange", Codec.FLOAT), (d, v) -> d.enemyRange = Math.round(v), d -> toFloat(d.enemyRange)).add()
            .append(new KeyedCodec<>("@EnemyDotSize", Codec.FLOAT), (d, v) -> d.enemyDotSize = Math.round(v), d -> toFloat(d.enemyDotSize)).add()
            .append(new KeyedCodec<>("@ScanInterval", Codec.FLOAT), (d, v) -> d.scanInterval = Math.round(v), d -> toFloat(d.scanInterval)).add()
            .append(new KeyedCodec<>("@EnemyColor", Codec.STRING), (d, v) -> d.enemyColor = v, d -> d.enemyColor).add()
            .append(new KeyedCodec<>("@EnemyOutlineColor", Codec.STRING), (d, v) -> d.enemyOutlineColor = v, d -> d.enemyOutlineColor).add()
            .append(new KeyedCodec<>("@EnemyOutlineThickness", Codec.FLOAT), (d, v) -> d.enemyOutlineThickness = Math.round(v), d -> toFloat(d.enemyOutlineThickness)).add()
            .append(new KeyedCodec<>("@MarginTop", Codec.FLOAT), (d, v) -> d.marginTop = Math.round(v), d -> toFloat(d.marginTop)).add()
            .append(new KeyedCodec<>("@MarginBottom", Codec.FLOAT), (d, v) -> d.marginBottom = Math.round(v), d -> toFloat(d.marginBottom)).add()
            .append(new KeyedCodec<>("@MarginLeft", Codec.FLOAT), (d, v) -> d.marginLeft = Math.round(v), d -> toFloat(d.marginLeft)).add()
            .append(new KeyedCodec<>("@MarginRight", Codec.FLOAT), (d, v) -> d.marginRight = Math.round(v), d -> toFloat(d.marginRight)).add()
            .append(new KeyedCodec<>("@WaypointMarkerSize", Codec.FLOAT), (d, v) -> d.waypointMarkerSize = Math.round(v), d -> toFloat(d.waypointMarkerSize)).add()
            .append(new KeyedCodec<>("@HudTextColor", Codec.STRING), (d, v) -> d.hudTextColor = v, d -> d.hudTextColor).add()
            .append(new KeyedCodec<>("@HudTextSize", Codec.FLOAT), (d, v) -> d.hudTextSize = Math.round(v), d -> toFloat(d.hudTextSize)).add()
            .append(new KeyedCodec<>("@NightTintColor", Codec.STRING), (d, v) -> d.nightTintColor = v, d -> d.nightTintColor).add()
            .append(new KeyedCodec<>("@NightTintStrength", Codec.FLOAT), (d, v) -> d.nightTintStrength = Math.round(v), d -> toFloat(d.nightTintStrength)).add()
            .append(new KeyedCodec<>("@CompassBgColor", Codec.STRING), (d, v) -> d.compassBgColor = v, d -> d.compassBgColor).add()
            .append(new KeyedCodec<>("@CompassOffset", Codec.FLOAT), (d, v) -> d.compassOffset = Math.round(v), d -> toFloat(d.compassOffset)).add()
            .append(new KeyedCodec<>("@BorderThickness", Codec.FLOAT), (d, v) -> d.borderThickness = Math.round(v), d -> toFloat(d.borderThickness)).add()
            .append(new KeyedCodec<>("@WailaBackgroundOpacity", Codec.FLOAT), (d, v) -> d.wailaBackgroundOpacity = Math.round(v), d -> toFloat(d.wailaBackgroundOpacity)).add()
            .append(new KeyedCodec<>("@BorderColor", Codec.STRING), (d, v) -> d.borderColor = v, d -> d.borderColor).add()
            .build();

        /**
         * Encodes a missing integer as a missing float so an absent field stays absent when
         * encoded.
         */
        private static Float toFloat(Integer i) { return i == null ? null : i.floatValue(); }

        /**
         * Plain accessors for every payload field; decoding assigns the fields directly through
         * the codec lambdas.
         */
        public String getAction() { return action; }
        public void setAction(String v) { action = v; }

        public Integer getDisplaySize() { return displaySize; }
        public void setDisplaySize(Integer v) { displaySize = v; }

        public Integer getDetail() { return detail; }
        public void setDetail(Integer v) { detail = v; }

        public Integer getSharpness() { return sharpness; }
        public void setSharpness(Integer v) { sharpness = v; }

        public Integer getMaskRadius() { return maskRadius; }
        public void setMaskRadius(Integer v) { maskRadius = v; }

        public Integer getUpdateRate() { return updateRate; }
        public void setUpdateRate(Integer v) { updateRate = v; }

        public String getPlayerMarkerColor() { return playerMarkerColor; }
        public void setPlayerMarkerColor(String v) { playerMarkerColor = v; }

        public Integer getEnemyRange() { return enemyRange; }
        public void setEnemyRange(Integer v) { enemyRange = v; }

        public Integer getEnemyDotSize() { return enemyDotSize; }
        public void setEnemyDotSize(Integer v) { enemyDotSize = v; }

        public Integer getScanInterval() { return scanInterval; }
        public void setScanInterval(Integer v) { scanInterval = v; }

        public String getEnemyColor() { return enemyColor; }
        public void setEnemyColor(String v) { enemyColor = v; }

        public String getEnemyOutlineColor() { return enemyOutlineColor; }
        public void setEnemyOutlineColor(String v) { enemyOutlineColor = v; }

        public Integer getEnemyOutlineThickness() { return enemyOutlineThickness; }
        public void setEnemyOutlineThickness(Integer v) { enemyOutlineThickness = v; }

        public Integer getMarginTop() { return marginTop; }
        public void setMarginTop(Integer v) { marginTop = v; }

        public Integer getMarginBottom() { return marginBottom; }
        public void setMarginBottom(Integer v) { marginBottom = v; }

        public Integer getMarginLeft() { return marginLeft; }
        public void setMarginLeft(Integer v) { marginLeft = v; }

        public Integer getMarginRight() { return marginRight; }
        public void setMarginRight(Integer v) { marginRight = v; }

        public Integer getWaypointMarkerSize() { return waypointMarkerSize; }
        public void setWaypointMarkerSize(Integer v) { waypointMarkerSize = v; }

        public String getHudTextColor() { return hudTextColor; }
        public void setHudTextColor(String v) { hudTextColor = v; }

        public Integer getHudTextSize() { return hudTextSize; }
        public void setHudTextSize(Integer v) { hudTextSize = v; }

        public String getNightTintColor() { return nightTintColor; }
        public void setNightTintColor(String v) { nightTintColor = v; }

        public Integer getNightTintStrength() { return nightTintStrength; }
        public void setNightTintStrength(Integer v) { nightTintStrength = v; }

        public String getCompassBgColor() { return compassBgColor; }
        public void setCompassBgColor(String v) { compassBgColor = v; }

        public Integer getCompassOffset() { return compassOffset; }
        public void setCompassOffset(Integer v) { compassOffset = v; }

        public Integer getBorderThickness() { return borderThickness; }
        public void setBorderThickness(Integer v) { borderThickness = v; }

        public String getBorderColor() { return borderColor; }
        public void setBorderColor(String v) { borderColor = v; }

        public Integer getWailaBackgroundOpacity() { return wailaBackgroundOpacity; }
        public void setWailaBackgroundOpacity(Integer v) { wailaBackgroundOpacity = v; }
    }
}

// Stand-in of a player's game client, for the game server stand-in (not the real client): it
// applies what the server sends and lets a person or a test act as the player.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.setup.AssetFinalize;
import com.hypixel.hytale.protocol.packets.setup.AssetInitialize;
import com.hypixel.hytale.protocol.packets.setup.AssetPart;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the delivered assets (and writes each under its folder), and per HUD and for the open page
 * the documents appended, the ids they declare and each element property's last value. A command on
 * an id that no appended document declares is an error, printed and kept.
 */
public final class StandInClient {
    private static final Pattern DECLARED = Pattern.compile("[A-Za-z]+\\s+#([A-Za-z0-9_]+)\\s*\\{");
    private static final Pattern CONTROL_VALUE = Pattern.compile("#[A-Za-z0-9_]+\\.(Value|Color)");

    private final String name;
    private final Path folder;
    private final Map<String, byte[]> assets = new ConcurrentHashMap<>();
    private final Map<String, Ui> huds = new LinkedHashMap<>();
    private final List<String> chat = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private String incomingName;
    private ByteArrayOutputStream incoming;
    private Ui page;
    private InteractiveCustomUIPage<?> openPage;

    /** folder: where delivered assets are written, or null to keep them in memory only. */
    public StandInClient(String name, Path folder) {
        this.name = name;
        this.folder = folder;
    }

    // ---- what the server sends ----

    synchronized void receive(Packet packet) {
        if (packet instanceof AssetInitialize init) {
            incomingName = init.asset.name();
            incoming = new ByteArrayOutputStream(init.totalSize);
        } else if (packet instanceof AssetPart part) {
            incoming.writeBytes(part.data);
        } else if (packet instanceof AssetFinalize) {
            byte[] bytes = incoming.toByteArray();
            assets.put(incomingName, bytes);
            if (folder != null) write(incomingName, bytes);
        }
    }

    private void write(String assetName, byte[] bytes) {
        boolean png = bytes.length > 4 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        Path file = folder.resolve(assetName + (png && !assetName.endsWith(".png") ? ".png" : ""));
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException e) {
            error("could not write asset " + file + ": " + e);
        }
    }

    public void chat(String text) {
        chat.add(text);
        System.out.println("[chat " + name + "] " + text);
    }

    public synchronized void showHud(String id, UICommandBuilder commands) {
        Ui hud = new Ui("HUD " + id);
        huds.put(id, hud);
        hud.apply(commands);
    }

    public synchronized void updateHud(String id, boolean clear, UICommandBuilder commands) {
        Ui hud = huds.get(id);
        if (hud == null || clear) huds.put(id, hud = new Ui("HUD " + id));
        hud.apply(commands);
    }

    public synchronized void openPage(InteractiveCustomUIPage<?> newPage, UICommandBuilder commands, UIEventBuilder events) {
        openPage = newPage;
        page = new Ui("page");
        page.apply(commands);
        page.bindings.addAll(events.getBindings());
    }

    public synchronized void updatePage(InteractiveCustomUIPage<?> from, UICommandBuilder commands, UIEventBuilder events, boolean clear) {
        if (from != openPage) return;
        if (clear) page = new Ui("page");
        page.apply(commands);
        if (events != null) page.bindings.addAll(events.getBindings());
    }

    public synchronized void closePage(InteractiveCustomUIPage<?> from) {
        if (from != openPage) return;
        openPage = null;
        page = null;
    }

    public synchronized void disconnected() {
        huds.clear();
        openPage = null;
        page = null;
    }

    // ---- what the player does ----

    /** Activates an element of the open page; null when nothing there is bound to it. */
    public CompletableFuture<Void> click(String selector) {
        return fire(CustomUIEventBindingType.Activating, selector);
    }

    /** Changes a slider's value or a colour picker's colour on the open page. */
    public CompletableFuture<Void> setValue(String selector, String value) {
        synchronized (this) {
            if (page == null) return null;
            String property = page.props.containsKey(selector + ".Color") ? ".Color" : ".Value";
            if (!page.check(selector, "set") || !page.shown(selector)) return null;
            Object v;
            try {
                v = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                v = value;
            }
            page.props.put(selector + property, v);
        }
        CompletableFuture<Void> fired = fire(CustomUIEventBindingType.ValueChanged, selector);
        return fired != null ? fired : CompletableFuture.completedFuture(null);
    }

    /** The player presses escape on the open page. */
    public void dismiss() {
        InteractiveCustomUIPage<?> p;
        synchronized (this) {
            p = openPage;
        }
        if (p == null) return;
        p.dismiss();
        closePage(p);
    }

    private CompletableFuture<Void> fire(CustomUIEventBindingType type, String selector) {
        InteractiveCustomUIPage<?> target;
        Map<String, Object> values = new LinkedHashMap<>();
        synchronized (this) {
            if (page == null) return null;
            UIEventBuilder.Binding binding = null;
            for (UIEventBuilder.Binding b : page.bindings) {
                if (b.type() == type && b.selector().equals(selector)) binding = b;
            }
            if (binding == null || !page.shown(selector)) return null;
            for (Map.Entry<String, String> e : binding.data().entries().entrySet()) {
                String v = e.getValue();
                if (e.getKey().startsWith("@") && CONTROL_VALUE.matcher(v).matches()) {
                    Object current = page.props.get(v);
                    if (current != null) values.put(e.getKey(), current);
                } else {
                    values.put(e.getKey(), v);
                }
            }
            target = openPage;
        }
        return target.receiveEvent(values);
    }

    // ---- what the client shows ----

    public synchronized Map<String, Object> hudState(String id) {
        Ui hud = huds.get(id);
        return hud == null ? null : new TreeMap<>(hud.props);
    }

    public synchronized List<String> hudDocuments(String id) {
        Ui hud = huds.get(id);
        return hud == null ? null : List.copyOf(hud.documents);
    }

    public synchronized Map<String, Object> pageState() { return page == null ? null : new TreeMap<>(page.props); }

    /** The markup appended inline into an element of a HUD, in order. */
    public synchronized List<String> hudInline(String id, String selector) {
        Ui hud = huds.get(id);
        return hud == null ? List.of() : List.copyOf(hud.inlineMarkup.getOrDefault(selector, List.of()));
    }

    public synchronized List<String> pageDocuments() { return page == null ? null : List.copyOf(page.documents); }

    public Map<String, byte[]> assets() { return assets; }

    public List<String> chat() { return chat; }

    public List<String> errors() { return errors; }

    public synchronized String describe() {
        StringBuilder sb = new StringBuilder();
        huds.values().forEach(h -> h.describe(sb));
        if (page != null) page.describe(sb);
        if (sb.length() == 0) sb.append("(nothing shown)\n");
        return sb.toString();
    }

    private void error(String text) {
        errors.add(text);
        System.out.println("[client " + name + "] error: " + text);
    }

    private String document(String path) {
        byte[] delivered = assets.get("UI/Custom/" + path);
        if (delivered != null) return new String(delivered, StandardCharsets.UTF_8);
        try (InputStream in = StandInClient.class.getResourceAsStream("/Common/UI/Custom/" + path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** The ids an element tree declares; each id's enclosing element id goes into parents (root: root). */
    private static Set<String> ids(String markup, String root, Map<String, String> parents) {
        Map<Integer, String> idAtBrace = new HashMap<>();
        Matcher m = DECLARED.matcher(markup);
        while (m.find()) idAtBrace.put(m.end() - 1, "#" + m.group(1));
        Set<String> ids = new HashSet<>();
        java.util.Deque<String> open = new java.util.ArrayDeque<>();
        for (int i = 0; i < markup.length(); i++) {
            char ch = markup.charAt(i);
            if (ch == '{') {
                String id = idAtBrace.getOrDefault(i, "");
                if (!id.isEmpty()) {
                    ids.add(id);
                    String enclosing = open.stream().filter(e -> !e.isEmpty()).findFirst().orElse(root);
                    if (enclosing != null) parents.put(id, enclosing);
                }
                open.push(id);
            } else if (ch == '}' && !open.isEmpty()) {
                open.pop();
            }
        }
        return ids;
    }

    private final class Ui {
        final String label;
        final List<String> documents = new ArrayList<>();
        final Set<String> declared = new HashSet<>();
        final Map<String, List<String>> inlineMarkup = new TreeMap<>();
        final Map<String, Object> props = new HashMap<>();
        final Map<String, String> parents = new HashMap<>();
        final List<UIEventBuilder.Binding> bindings = new ArrayList<>();

        Ui(String label) { this.label = label; }

        void apply(UICommandBuilder builder) {
            for (UICommandBuilder.Command c : builder.getCommands()) {
                String target = c.target();
                switch (c.kind()) {
                    case APPEND -> {
                        String text = document(target);
                        if (text == null) {
                            error(label + ": append of " + target + ", which is neither a plugin resource nor a delivered asset");
                        } else {
                            documents.add(target);
                            declared.addAll(ids(text, null, parents));
                        }
                    }
                    case APPEND_INLINE -> {
                        if (!check(target, "append inline")) continue;
                        Set<String> added = ids(String.valueOf(c.value()), target, parents);
                        inlineMarkup.computeIfAbsent(target, t -> new ArrayList<>()).add(String.valueOf(c.value()));
                        declared.addAll(added);
                    }
                    case CLEAR -> {
                        if (!check(target, "clear")) continue;
                        List<String> removed = inlineMarkup.remove(target);
                        if (removed != null) {
                            Set<String> gone = new HashSet<>();
                            removed.forEach(markup -> gone.addAll(ids(markup, target, parents)));
                            declared.removeAll(gone);
                            props.keySet().removeIf(k -> gone.contains(k.substring(0, k.indexOf('.'))));
                        }
                    }
                    case SET -> {
                        int dot = target.indexOf('.');
                        if (dot > 0 && check(target.substring(0, dot), "set of " + target)) props.put(target, c.value());
                    }
                }
            }
        }

        /** Shown unless it or an element around it was set invisible. */
        boolean shown(String id) {
            for (String e = id; e != null; e = parents.get(e)) {
                if (Boolean.FALSE.equals(props.get(e + ".Visible"))) return false;
            }
            return true;
        }

        boolean check(String id, String what) {
            if (declared.contains(id)) return true;
            error(label + ": " + what + " on " + id + ", which no appended document declares");
            return false;
        }

        void describe(StringBuilder sb) {
            sb.append(label).append(": documents ").append(documents).append('\n');
            new TreeMap<>(props).forEach((k, v) -> sb.append("  ").append(k).append(" = ").append(v).append('\n'));
            inlineMarkup.forEach((k, list) -> list.forEach(m -> sb.append("  ").append(k).append(" <- ").append(m.trim()).append('\n')));
        }
    }
}

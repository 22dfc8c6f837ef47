package ru.soldavik.cerberus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Drives the stand-in game server and the stand-in client, built by `mvn package`, as processes. */
final class Standin implements AutoCloseable {
    private static final String LIBS = Path.of("target/lib").toAbsolutePath() + "/*";
    private static final String MOD = Path.of("target/cerberus-1.0.0.jar").toAbsolutePath().toString();
    private static final String STANDIN = Path.of("target/cerberus-1.0.0-standin.jar").toAbsolutePath().toString();

    private final Process process;
    private final Writer input;
    private final List<String> lines = new ArrayList<>();
    private int mark;

    private Standin(List<String> command) throws IOException {
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = output.readLine()) != null; ) {
                    synchronized (lines) { lines.add(line); lines.notifyAll(); }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static Standin server(Path dir) throws IOException {
        Standin server = new Standin(List.of("java", "-cp", MOD + ":" + STANDIN + ":" + LIBS, "standin.server.GameServer",
                "--dir", dir.toString(), "--port", "0", "--session-port", "0"));
        server.await("servers.json:");
        return server;
    }

    /** The servers.json entry the server printed. */
    String entry() { return find("servers.json: (.*)"); }
    String address() { return find("готов на ([^,]+),"); }
    String sessionHost() { return find("сервис входа (\\S+)"); }

    /**
     * A client for that name in that game folder, configured with the server's entry unless it has one, connecting at
     * once; extra arguments starting with -D are the JVM's.
     */
    static Standin client(Standin server, Path game, String name, String... extra) throws IOException {
        Path config = Files.createDirectories(game.resolve("config/cerberus")).resolve("servers.json");
        if (!Files.exists(config)) Files.writeString(config, server.entry());
        List<String> command = new ArrayList<>(System.getenv("DISPLAY") == null ? List.of("xvfb-run", "-a", "java") : List.of("java"));
        Stream.of(extra).filter(argument -> argument.startsWith("-D")).forEach(command::add);
        command.addAll(List.of("-cp", STANDIN + ":" + LIBS, "standin.boot.ClientBoot", "--mod", MOD, "--username", name,
                "--gameDir", game.toString(), "--sessionHost", server.sessionHost(), "--quickPlayMultiplayer", server.address()));
        Stream.of(extra).filter(argument -> !argument.startsWith("-D")).forEach(command::add);
        return new Standin(command);
    }

    /** On the password screen of a new name: the password twice, then «Войти», up to the welcome screen. */
    void register(String password) {
        run("type " + password);
        click("Повтори пароль");
        run("type " + password);
        click("Войти");
        await("[Экран] AccountSuccessScreen");
    }

    /** Leaves the world through the pause menu and connects to that server again. */
    void reconnect(Standin server) {
        for (int tries = 0; run("pause").contains("pause") && !run("screen").contains("кнопка «Отключиться»"); tries++) {
            if (tries == 40) throw new AssertionError("not in a world");
            try { Thread.sleep(250); } catch (InterruptedException exception) { throw new AssertionError(exception); }
        }
        click("Отключиться");
        run("connect " + server.address());
    }

    private String find(String regex) {
        synchronized (lines) {
            for (String line : lines) {
                Matcher matcher = Pattern.compile(regex).matcher(line);
                if (matcher.find()) return matcher.group(1);
            }
        }
        throw new AssertionError("no line matches " + regex);
    }

    /** Waits for a line holding that text after the last one awaited, and returns it. */
    String await(String text) {
        long deadline = System.currentTimeMillis() + 60_000L;
        synchronized (lines) {
            while (true) {
                for (int index = mark; index < lines.size(); index++) {
                    if (lines.get(index).contains(text)) {
                        mark = index + 1;
                        return lines.get(index);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("no \"" + text + "\" in:\n" + String.join("\n", lines));
                try { lines.wait(left); } catch (InterruptedException exception) { throw new AssertionError(exception); }
            }
        }
    }

    /** All the process printed so far. */
    String output() {
        synchronized (lines) { return String.join("\n", lines); }
    }

    /** Runs a console command and returns what it printed. */
    String run(String command) {
        int from;
        synchronized (lines) { from = lines.size(); }
        try {
            input.write(command + "\n");
            input.flush();
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
        await("[Консоль] готово: " + command);
        synchronized (lines) { return String.join("\n", lines.subList(from, mark)); }
    }

    /** Clicks the widget of the current screen whose label is that text. */
    String click(String label) {
        String screen = run("screen");
        Matcher widget = Pattern.compile("\\[Виджет (\\d+)] \\S+ «" + Pattern.quote(label) + "»").matcher(screen);
        if (!widget.find()) throw new AssertionError("no widget «" + label + "» in:\n" + screen);
        return run("click " + widget.group(1));
    }

    /** Asserts the current screen shows that text, waiting a few seconds for work off the client thread. */
    String shows(String text) {
        String screen = "";
        for (int tries = 0; tries < 40 && !screen.contains(text); tries++) {
            if (tries > 0) try { Thread.sleep(250); } catch (InterruptedException exception) { throw new AssertionError(exception); }
            screen = run("screen");
        }
        if (!screen.contains(text)) throw new AssertionError("no \"" + text + "\" in:\n" + screen);
        return screen;
    }

    /** Waits until that screen shows and returns what it shows. */
    String screen(String type) {
        await("[Экран] " + type);
        return run("screen");
    }

    @Override
    public void close() {
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
    }
}
